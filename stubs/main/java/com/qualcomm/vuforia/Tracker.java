/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * A tracker, which finds targets only while started.
 */
package com.qualcomm.vuforia;

public abstract class Tracker {
    private boolean mStarted;

    public synchronized boolean start() {
        // Always succeeds here, whereas Vuforia can return false when the tracker fails to start.
        mStarted = true;
        return true;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    synchronized boolean isStarted() {
        return mStarted;
    }
}
