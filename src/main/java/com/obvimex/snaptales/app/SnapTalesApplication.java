/*
 * Process-wide start-up, run once before any activity.
 */
package com.obvimex.snaptales.app;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;

import timber.log.Timber;

/**
 * Starts the parts every screen relies on: the settings database, analytics and logging.
 */
public class SnapTalesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        ActiveAndroid.initialize(this);
        // Analytics is initialised before its first event is sent, so these two calls must stay in
        // this order.
        SnapTalesAnalytics.init(this);
        SnapTalesAnalytics.sendEvent(AnalyticsEvent.APP_STARTED);
    }
}
