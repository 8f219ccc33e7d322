/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * Each begin() takes a camera frame: the target the camera sees, when it belongs to the started
 * tracker's active data set, faces the camera at twice its larger side's distance. The frame's
 * State also goes to the engine's update callback.
 */
package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

public final class Renderer {
    private static final Renderer INSTANCE = new Renderer();

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    public State begin() {
        List<TrackableResult> results = new ArrayList<TrackableResult>();
        String inView = CameraDevice.getInstance().targetInView();
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        DataSet dataSet = tracker != null && tracker.isStarted() ? tracker.activeDataSet() : null;
        for (int i = 0; inView != null && dataSet != null && i < dataSet.getNumTrackables()
                && results.size() < Vuforia.maxSimultaneousTargets(); i++) {
            Trackable trackable = dataSet.getTrackable(i);
            if (trackable.getName().equals(inView)) {
                float[] size = trackable.getSize().getData();
                Matrix34F pose = new Matrix34F();
                pose.setData(new float[]{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 2 * Math.max(size[0], size[1])});
                results.add(new TrackableResult(trackable, pose));
            }
        }
        State state = new State(results);
        // Vuforia calls this callback on its own thread as camera frames arrive; here it runs
        // inside begin(), once for each frame drawn.
        Vuforia.onUpdate(state);
        return state;
    }

    public void end() {
    }
}
