/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no reachable registry
 * serves: builders of event and timing hits, keyed by the measurement protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the measurement-protocol maps for event and timing hits, with each typed setter storing
 * its one parameter; unlike Google Analytics, where HitBuilder.set is public, this stub keeps set
 * package-private, so callers outside the package have only the typed setters.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mHit = new HashMap<String, String>();

        HitBuilder(String type) {
            mHit.put("&t", type);
        }

        @SuppressWarnings("unchecked")
        final T set(String key, String value) {
            mHit.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("&utc", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("&utv", variable);
        }

        public TimingBuilder setLabel(String label) {
            return set("&utl", label);
        }

        public TimingBuilder setValue(long value) {
            return set("&utt", Long.toString(value));
        }
    }
}
