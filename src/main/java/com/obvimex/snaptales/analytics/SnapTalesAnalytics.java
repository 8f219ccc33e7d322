/*
 * Sends event and timing hits to Google Analytics through one lazily created tracker per tracker
 * name, held by a single static instance. init must supply the Application before any send, since
 * tracker creation and dispatch both use it. Each send builds a hit map, picks the tracker name
 * and passes the hit to that tracker. setGAStatus clears opt-out for a time so that the opt-out
 * change itself can be reported.
 */
package com.obvimex.snaptales.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obvimex.snaptales.database.SnapTalesPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SnapTalesAnalytics {

    public enum TrackerName {
        SNAPTALES_APP_TRACKER,
        SNAPTALES_APP_TRACKER_DEBUG,
        SNAPTALES_APP_TRACKER_STAGING,
        SNAPTALES_APP_TRACKER_DEMO
    }

    private Application app;

    private static WeakReference<Context> mContextReference;

    /**
     * Created in the static block, so it exists before init and every static method reaches the
     * same tracker cache.
     */
    private static SnapTalesAnalytics mSnapTalesAnalytics;

    static {
        mSnapTalesAnalytics = new SnapTalesAnalytics();
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private SnapTalesAnalytics() {
    }

    public static void init(Application app) {
        mSnapTalesAnalytics.app = app;
    }

    /**
     * A null label or value is left unset on the hit rather than sent empty.
     */
    public static void sendEvent(AnalyticsEvent analyticsEvent, String label, Long value) {
        HitBuilders.EventBuilder eventBuilder =
                new HitBuilders.EventBuilder()
                    .setCategory(analyticsEvent.category)
                    .setAction(analyticsEvent.action);

        if (label != null) {
            eventBuilder.setLabel(label);
        }

        if (value != null) {
            eventBuilder.setValue(value);
        }

        Map<String, String> hit = eventBuilder.build();
        mSnapTalesAnalytics
                .getTracker(getSnaptalesAppTracker())
                .send(hit);
    }

    private static TrackerName getSnaptalesAppTracker() {
        // Compares a fixed string against three environment names; as written none match, so the
        // production tracker name is returned. For example, "DCDEMO" against "demo" fails because
        // the lengths differ.
        return "DCDEMO".equalsIgnoreCase("debug")
                ? TrackerName.SNAPTALES_APP_TRACKER_DEBUG
                : "DCDEMO".equalsIgnoreCase("staging")
                ? TrackerName.SNAPTALES_APP_TRACKER_STAGING
                : "DCDEMO".equalsIgnoreCase("demo")
                ? TrackerName.SNAPTALES_APP_TRACKER_DEMO
                : TrackerName.SNAPTALES_APP_TRACKER;
    }

    public static void sendEvent(AnalyticsEvent analyticsEvent) {
        sendEvent(analyticsEvent, analyticsEvent.label, analyticsEvent.value);
    }

    public static void sendTimings(TimingEvent timingEvent,
                                   String label,
                                   Long value) {
        // Unlike sendEvent, label and value are passed to the builder as given, with no null
        // check.
        HitBuilders.TimingBuilder timingBuilder =
                new HitBuilders.TimingBuilder()
                        .setCategory(timingEvent.category)
                        .setVariable(timingEvent.variable)
                        .setLabel(label)
                        .setValue(value);
        Map<String, String> hit = timingBuilder.build();
        mSnapTalesAnalytics
                .getTracker(getSnaptalesAppTracker())
                .send(hit);
    }

    public static void dispatchHits() {
        GoogleAnalytics.getInstance(mSnapTalesAnalytics.app).dispatchLocalHits();
    }

    public static void setGAStatus(Boolean optedOut) {
        final Boolean allowAnalytics = !optedOut;

        // Opt-out is lifted first so that the GA_OPTED_OUT event, whose label is the
        // allowAnalytics value, can be sent and dispatched. The final flag is applied 5000 ms
        // later by a Handler, which needs the calling thread to have a Looper.
        GoogleAnalytics.getInstance(mSnapTalesAnalytics.app).setAppOptOut(false);
        sendEvent(AnalyticsEvent.GA_OPTED_OUT, allowAnalytics.toString(), 1L);
        dispatchHits();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GoogleAnalytics.getInstance(mSnapTalesAnalytics.app).setAppOptOut(allowAnalytics);
            }
        }, 5000L);
    }

    /**
     * Synchronized so that concurrent senders create at most one tracker per name. A new tracker
     * tags every hit with the device id and re-applies opt-out if the stored analytics preference
     * is off.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(app)
                    .newTracker("UA-XXXXXXXX-X");
            t.enableAutoActivityTracking(true);

            /* Identify the user by the device's Android ID */
            String id = Settings.Secure.getString(
                    app.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            t.set("&uid", id);
            mTrackers.put(trackerId, t);
            if (!SnapTalesPreferences.getAnalyticStatus(app)) {
                GoogleAnalytics.getInstance(mSnapTalesAnalytics.app).setAppOptOut(true);
            }
        }
        return mTrackers.get(trackerId);
    }
}
