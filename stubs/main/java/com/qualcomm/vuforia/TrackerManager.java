/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * Holds the one object tracker.
 */
package com.qualcomm.vuforia;

public final class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();

    private ObjectTracker mObjectTracker;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    public synchronized Tracker initTracker(int type) {
        if (type != ObjectTracker.getClassType() || !Vuforia.isInitialized()) {
            return null;
        }
        // A second call returns the tracker already made, whereas Vuforia gives null for a tracker
        // that is already initialised.
        if (mObjectTracker == null) {
            mObjectTracker = new ObjectTracker();
        }
        return mObjectTracker;
    }

    public synchronized Tracker getTracker(int type) {
        return type == ObjectTracker.getClassType() ? mObjectTracker : null;
    }

    public synchronized boolean deinitTracker(int type) {
        if (type != ObjectTracker.getClassType() || mObjectTracker == null) {
            return false;
        }
        mObjectTracker.stop();
        mObjectTracker = null;
        return true;
    }
}
