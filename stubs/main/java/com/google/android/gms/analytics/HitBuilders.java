/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no reachable registry
 * serves: builders of event and timing hits, keyed by the measurement protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder() {
            mHit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }

    public static class TimingBuilder {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public TimingBuilder() {
            mHit.put("&t", "timing");
        }

        public TimingBuilder setCategory(String category) {
            mHit.put("&utc", category);
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            mHit.put("&utv", variable);
            return this;
        }

        public TimingBuilder setLabel(String label) {
            mHit.put("&utl", label);
            return this;
        }

        public TimingBuilder setValue(long value) {
            mHit.put("&utt", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
