/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no reachable registry
 * serves: a tracker adds its fields to each hit and queues it, unless the app opted out.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        // Only adds an &aat field to hits, where Google Analytics tracks activity screens.
        mFields.put("&aat", Boolean.toString(enabled));
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        mAnalytics.queue(hit);
    }
}
