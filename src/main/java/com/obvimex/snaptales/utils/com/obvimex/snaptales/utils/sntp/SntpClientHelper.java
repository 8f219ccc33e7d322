/*
 * checkSystemTime runs the NTP query on a new thread, so the caller's thread never waits on the
 * network. A large offset is reported to analytics; when the context is an Activity, a dialog
 * follows, posted to the UI thread. A failed query is logged and reported, with no dialog.
 */
package com.obvimex.snaptales.utils.com.obvimex.snaptales.utils.sntp;

import android.app.Activity;
import android.content.Context;

import com.obvimex.snaptales.R;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.utils.AlertCreator;

import java.io.IOException;

import timber.log.Timber;

/**
 * Storage requests are signed with the device's date, so a clock that is far off makes them fail.
 * This compares the clock with an NTP server's and tells the person when it is off.
 */
public class SntpClientHelper {

    /**
     * The NTP server; the snaptales.ntp system property (host[:port]) points it elsewhere.
     */
    private static final String NTP_SERVER = "pool.ntp.org";
    /**
     * Used when the property names no port.
     */
    private static final int NTP_PORT = 123;
    /**
     * Limit for the wait on one answer.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * The largest clock offset the storage service accepts in a signed request.
     */
    private static final long MAX_OFFSET_MS = 15 * 60 * 1000;

    public static void checkSystemTime(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // "localhost:1230" gives host localhost and port 1230; a plain host keeps port
                // 123.
                String[] server = System.getProperty("snaptales.ntp", NTP_SERVER).split(":");
                int port = server.length > 1 ? Integer.parseInt(server[1]) : NTP_PORT;
                try {
                    final long offset = new SntpClient().requestClockOffset(server[0], port, TIMEOUT_MS);
                    // Compares the absolute value, so a clock ahead and a clock behind both count.
                    // An offset of -1,000,000 ms exceeds the 900,000 ms limit.
                    if (Math.abs(offset) > MAX_OFFSET_MS) {
                        // Sends the signed offset as text, such as "-1000000 ms", with the value
                        // 1.
                        SnapTalesAnalytics.sendEvent(AnalyticsEvent.TIME_MISMATCH_ERROR, offset + " ms", 1L);
                        // With any other context, such as the application, the mismatch is only
                        // reported.
                        if (context instanceof Activity) {
                            final Activity activity = (Activity) context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The message gets whole minutes, truncated: 1,000,000 ms
                                    // shows as 16.
                                    AlertCreator.showAlertDialogWithNeutralButton(
                                            activity.getString(R.string.time_mismatch_title),
                                            activity.getString(R.string.time_mismatch_message, Math.abs(offset) / 60000),
                                            activity);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    Timber.e(e, "Checking the time failed");
                    SnapTalesAnalytics.sendEvent(AnalyticsEvent.CHECK_TIME_FAILED);
                }
            }
        }).start();
    }
}
