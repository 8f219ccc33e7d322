/*
 * Drives the AR engine's life cycle for one screen and hands each frame's state to that screen's
 * ISnapTalesControl. initAR sets up the engine and the control's trackers off the UI thread and
 * reports through onInitARDone. After that, startAR opens the camera and starts tracking, and also
 * computes the projection matrix the renderer reads. resumeAR and pauseAR restart or stop the
 * camera only after startAR has succeeded, and stopAR undoes everything, including an init still
 * in progress.
 */
package com.obvimex.snaptales.app;

import android.app.Activity;
import android.os.AsyncTask;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.Matrix44F;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tool;
import com.qualcomm.vuforia.Vuforia;

/**
 * Runs the AR engine for a screen: initialisation, the camera, and the hand-over of each frame's
 * state to the screen's control.
 */
public class SnapTalesSession implements Vuforia.UpdateCallbackInterface {
    /**
     * Near and far clip distances for the projection matrix, in the engine's scene units.
     */
    private static final float NEAR_PLANE = 10f;
    private static final float FAR_PLANE = 5000f;

    private final ISnapTalesControl mSessionControl;
    private InitVuforiaTask mInitVuforiaTask;
    /**
     * Set only after startAR fully succeeds; pause, resume and configuration changes check it.
     */
    private boolean mStarted = false;
    private int mCamera = CameraDevice.CAMERA.CAMERA_DEFAULT;
    /**
     * Null until startAR succeeds; the renderer checks for null before mapping taps.
     */
    private Matrix44F mProjectionMatrix;

    public SnapTalesSession(ISnapTalesControl sessionControl) {
        mSessionControl = sessionControl;
    }

    /**
     * Initialises the engine, then the control's trackers and their data, off the UI thread; the
     * control hears the outcome through onInitARDone.
     */
    public void initAR(Activity activity, int screenOrientation) {
        activity.setRequestedOrientation(screenOrientation);
        // GL_20 selects OpenGL ES 2.0, matching the renderer's GLES20 calls.
        Vuforia.setInitParameters(activity, Vuforia.GL_20);
        mInitVuforiaTask = new InitVuforiaTask();
        mInitVuforiaTask.execute();
    }

    /**
     * Opens and starts the camera, then the trackers.
     */
    public void startAR(int camera) throws SnapTalesException {
        mCamera = camera;
        // Each failure throws with the camera id, before mStarted or the projection matrix change.
        if (!CameraDevice.getInstance().init(camera)) {
            throw new SnapTalesException("Unable to open the camera device: " + camera);
        }
        if (!CameraDevice.getInstance().start()) {
            throw new SnapTalesException("Unable to start the camera device: " + camera);
        }
        // Built from the running camera's calibration.
        mProjectionMatrix = Tool.getProjectionGL(CameraDevice.getInstance().getCameraCalibration(), NEAR_PLANE, FAR_PLANE);
        // Trackers start only once the camera is running.
        mSessionControl.doStartTrackers();
        mStarted = true;
    }

    public void resumeAR() throws SnapTalesException {
        Vuforia.onResume();
        // Restarts the last camera used, and only if it was started before the pause.
        if (mStarted) {
            startAR(mCamera);
        }
    }

    public void pauseAR() throws SnapTalesException {
        if (mStarted) {
            stopCamera();
        }
        Vuforia.onPause();
    }

    /**
     * Stops the camera, unloads and deinitialises the trackers, and shuts the engine down.
     */
    public void stopAR() throws SnapTalesException {
        // Cancels an init that is still running. AsyncTask then calls onCancelled instead of
        // onPostExecute, so the callback is not registered and onInitARDone is not called.
        if (mInitVuforiaTask != null && mInitVuforiaTask.getStatus() != AsyncTask.Status.FINISHED) {
            mInitVuforiaTask.cancel(true);
        }
        mInitVuforiaTask = null;
        stopCamera();
        mStarted = false;
        // Both steps run before either failure is thrown, so a failed unload still lets the
        // trackers and the engine be deinitialised.
        boolean unloaded = mSessionControl.doUnloadTrackersData();
        boolean deinitialized = mSessionControl.doDeinitTrackers();
        Vuforia.deinit();
        if (!unloaded) {
            throw new SnapTalesException("Failed to unload the trackers' data.");
        }
        if (!deinitialized) {
            throw new SnapTalesException("Failed to deinitialise the trackers.");
        }
    }

    public void onConfigurationChanged() {
        // Recomputed from the current calibration; skipped when the camera is not running.
        if (mStarted) {
            mProjectionMatrix = Tool.getProjectionGL(CameraDevice.getInstance().getCameraCalibration(), NEAR_PLANE, FAR_PLANE);
        }
    }

    public Matrix44F getProjectionMatrix() {
        return mProjectionMatrix;
    }

    @Override
    public void QCAR_onUpdate(State state) {
        mSessionControl.onQCARUpdate(state);
    }

    private void stopCamera() {
        // Trackers stop before the camera closes.
        mSessionControl.doStopTrackers();
        CameraDevice.getInstance().stop();
        CameraDevice.getInstance().deinit();
    }

    private class InitVuforiaTask extends AsyncTask<Void, Void, SnapTalesException> {

        @Override
        protected SnapTalesException doInBackground(Void... params) {
            int progress;
            // init() returns progress up to 100, and the code treats a negative value as failure,
            // so it is called repeatedly until it finishes, fails or is cancelled.
            do {
                progress = Vuforia.init();
            } while (!isCancelled() && progress >= 0 && progress < 100);
            if (progress < 0) {
                return new SnapTalesException("Failed to initialise the AR engine.");
            }
            // Tracker set-up runs on this background thread, not the UI thread.
            if (!mSessionControl.doInitTrackers()) {
                return new SnapTalesException("Failed to initialise the trackers.");
            }
            if (!mSessionControl.doLoadTrackersData()) {
                return new SnapTalesException("Failed to load the album's tracking data.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(SnapTalesException result) {
            // Frame callbacks are registered only after success; the control hears the outcome
            // either way, with null meaning success.
            if (result == null) {
                Vuforia.registerCallback(SnapTalesSession.this);
            }
            mSessionControl.onInitARDone(result);
        }
    }
}
