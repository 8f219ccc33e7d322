/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no reachable registry
 * serves. Trackers queue their hits here; dispatchLocalHits hands the queue to the log, in place
 * of the analytics service, and empties it.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    public static final String LOG_TAG = "GAv4";

    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mLocalHits = new ArrayList<Map<String, String>>();
    private boolean mAppOptOut = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public synchronized boolean getAppOptOut() {
        return mAppOptOut;
    }

    synchronized void queue(Map<String, String> hit) {
        if (!mAppOptOut) {
            mLocalHits.add(hit);
        }
    }

    public synchronized void dispatchLocalHits() {
        // Only writes each hit to the log and drops it; Google Analytics sends queued hits to its
        // service.
        for (Map<String, String> hit : mLocalHits) {
            Log.i(LOG_TAG, "hit " + hit);
        }
        mLocalHits.clear();
    }
}
