/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * The camera's field of view: 60 degrees high, in a 9:16 portrait image.
 */
package com.qualcomm.vuforia;

public class CameraCalibration {
    /**
     * Fixed, unlike Vuforia, which reads the device camera.
     */
    final float mFieldOfViewY = (float) Math.toRadians(60);
    final float mAspect = 9f / 16f;
}
