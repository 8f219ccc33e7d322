/*
 * Vibrates for 300 ms on an image detection and 20 ms on a button press, running each request on
 * its own new thread.
 */
package com.obvimex.snaptales.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Provide app-wide Haptic Feedback easily by simply calling methods of this class
 * 
 */
public class HapticFeedback {

    private static final long VIBRATE_BUTTON_PRESSED_DURATION_MILLISECONDS = 20;
    private static final long VIBRATE_DURATION_MILLISECONDS = 300;

    public static void performImageDetection(final Context context) {
        vibrate(context, VIBRATE_DURATION_MILLISECONDS);
    }

    public static void performButtonPressed(final Context context) {
        vibrate(context, VIBRATE_BUTTON_PRESSED_DURATION_MILLISECONDS);
    }

    private static void vibrate(final Context context, final long durationMillis) {
        // A new thread is started per call, so the caller's thread never waits on the vibrator
        // service.
        new Thread(new Runnable() {
            @Override
            public void run() {
            	Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            	// When no vibrator service is returned, the call does nothing rather than failing.
            	if (vibrator != null)
                vibrator.vibrate(durationMillis);
            }
        }).start();
    }
}
