/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no reachable registry serves: a
 * logged exception goes to the log instead of the crash-report service.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String LOG_TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Logged only; Crashlytics would send a non-fatal report.
        Log.w(LOG_TAG, "logged exception", throwable);
    }
}
