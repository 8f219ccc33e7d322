/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * A vector of three floats.
 */
package com.qualcomm.vuforia;

public class Vec3F {
    private float[] mData = new float[3];

    public float[] getData() {
        return mData.clone();
    }

    public void setData(float[] data) {
        mData = data.clone();
    }
}
