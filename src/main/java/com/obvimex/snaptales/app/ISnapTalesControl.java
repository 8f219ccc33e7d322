/*
 * Callbacks that SnapTalesSession makes into its screen for setting up trackers, tearing them down
 * and handling each frame.
 */
package com.obvimex.snaptales.app;

import com.qualcomm.vuforia.State;

/**
 * The screen's part of the AR session: its trackers, and the session's callbacks.
 */
public interface ISnapTalesControl {

    /**
     * doInitTrackers and doLoadTrackersData run on a background thread during init, and stopAR
     * calls unload before deinit; each of these returns false on failure.
     */
    boolean doInitTrackers();

    boolean doLoadTrackersData();

    boolean doStartTrackers();

    boolean doStopTrackers();

    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    /**
     * Called on the UI thread when initialisation ends: null on success, else the failure.
     */
    void onInitARDone(SnapTalesException e);

    /**
     * Called with each camera frame's state.
     */
    void onQCARUpdate(State state);
}
