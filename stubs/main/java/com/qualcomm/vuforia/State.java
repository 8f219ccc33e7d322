/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * What one camera frame shows: the targets in view.
 */
package com.qualcomm.vuforia;

import java.util.List;

public class State {
    private final List<TrackableResult> mResults;

    State(List<TrackableResult> results) {
        mResults = results;
    }

    public int getNumTrackableResults() {
        return mResults.size();
    }

    public TrackableResult getTrackableResult(int index) {
        return mResults.get(index);
    }
}
