/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * The camera sees what a run tells it: showTarget puts a named target in
 * view, hideTarget takes it away (the camera's part, for tests and the start).
 */
package com.qualcomm.vuforia;

public final class CameraDevice {
    public static final class CAMERA {
        public static final int CAMERA_DEFAULT = 0;
        public static final int CAMERA_BACK = 1;
        public static final int CAMERA_FRONT = 2;
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice INSTANCE = new CameraDevice();

    private int mCamera = -1;
    private boolean mStarted;
    private String mTargetInView;

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    public synchronized boolean init(int camera) {
        if (mCamera != -1) {
            return false;
        }
        mCamera = camera == CAMERA.CAMERA_FRONT ? CAMERA.CAMERA_FRONT : CAMERA.CAMERA_BACK;
        return true;
    }

    public synchronized boolean deinit() {
        boolean wasOpen = mCamera != -1;
        mStarted = false;
        mCamera = -1;
        return wasOpen;
    }

    public synchronized boolean start() {
        mStarted = mCamera != -1;
        return mStarted;
    }

    public synchronized boolean stop() {
        boolean wasStarted = mStarted;
        mStarted = false;
        return wasStarted;
    }

    /**
     * Only the started rear camera has a torch.
     */
    public synchronized boolean setFlashTorchMode(boolean on) {
        // Decided by camera and state here, not by device hardware as in Vuforia.
        return mStarted && mCamera == CAMERA.CAMERA_BACK;
    }

    /**
     * The front camera has a fixed focus and takes only the normal mode.
     */
    public synchronized boolean setFocusMode(int focusMode) {
        return mStarted && (mCamera == CAMERA.CAMERA_BACK || focusMode == FOCUS_MODE.FOCUS_MODE_NORMAL);
    }

    public CameraCalibration getCameraCalibration() {
        return new CameraCalibration();
    }

    /**
     * Vuforia has no such call: a run names the target in view, seen only while started.
     */
    public synchronized void showTarget(String targetName) {
        mTargetInView = targetName;
    }

    public synchronized void hideTarget() {
        mTargetInView = null;
    }

    synchronized String targetInView() {
        return mStarted ? mTargetInView : null;
    }
}
