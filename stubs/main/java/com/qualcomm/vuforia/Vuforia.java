/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * Initialises in steps to 100, takes no licence key, and hands each
 * rendered frame's State to the registered callback.
 */
package com.qualcomm.vuforia;

import android.app.Activity;

public final class Vuforia {
    public static final int GL_20 = 2;
    public static final int INIT_ERROR = -1;

    public static final class HINT {
        public static final int HINT_NUM_SIMULTANEOUS_IMAGE_TARGETS = 0;
    }

    public interface UpdateCallbackInterface {
        void QCAR_onUpdate(State state);
    }

    private static Activity sActivity;
    private static int sProgress;
    private static int sMaxSimultaneousTargets = 1;
    private static UpdateCallbackInterface sCallback;

    private Vuforia() {
    }

    public static void setInitParameters(Activity activity, int flags) {
        sActivity = activity;
        // The flags, which Vuforia reads for the OpenGL ES version, are ignored here.
        sProgress = 0;
    }

    /**
     * Each call does one step of the initialisation and returns the progress, 100 when done.
     */
    public static synchronized int init() {
        if (sActivity == null) {
            return INIT_ERROR;
        }
        sProgress = Math.min(100, sProgress + 25);
        return sProgress;
    }

    public static synchronized void deinit() {
        sActivity = null;
        sProgress = 0;
        sCallback = null;
    }

    public static boolean isInitialized() {
        return sProgress == 100;
    }

    /**
     * Empty here, whereas Vuforia resumes the engine and camera with the activity; onPause,
     * onSurfaceCreated and onSurfaceChanged are likewise empty.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }

    public static boolean requiresAlpha() {
        return false;
    }

    public static boolean setHint(int hint, int value) {
        if (hint != HINT.HINT_NUM_SIMULTANEOUS_IMAGE_TARGETS || value < 1) {
            return false;
        }
        sMaxSimultaneousTargets = value;
        return true;
    }

    static int maxSimultaneousTargets() {
        return sMaxSimultaneousTargets;
    }

    public static void registerCallback(UpdateCallbackInterface callback) {
        sCallback = callback;
    }

    static void onUpdate(State state) {
        UpdateCallbackInterface callback = sCallback;
        if (callback != null) {
            callback.QCAR_onUpdate(state);
        }
    }
}
