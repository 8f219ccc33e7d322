/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * A target in view and its pose relative to the camera.
 */
package com.qualcomm.vuforia;

public class TrackableResult {
    private final Trackable mTrackable;
    private final Matrix34F mPose;

    TrackableResult(Trackable trackable, Matrix34F pose) {
        mTrackable = trackable;
        mPose = pose;
    }

    public Trackable getTrackable() {
        return mTrackable;
    }

    public Matrix34F getPose() {
        return mPose;
    }
}
