/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * A 3x4 row-major matrix.
 */
package com.qualcomm.vuforia;

public class Matrix34F {
    private float[] mData = new float[12];

    public float[] getData() {
        return mData.clone();
    }

    public void setData(float[] data) {
        mData = data.clone();
    }
}
