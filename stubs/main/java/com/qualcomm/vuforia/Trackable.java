/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * An image target of a data set: its name and its size in scene units.
 */
package com.qualcomm.vuforia;

public class Trackable {
    private final String mName;
    private final float mWidth;
    private final float mHeight;

    Trackable(String name, float width, float height) {
        mName = name;
        mWidth = width;
        mHeight = height;
    }

    public String getName() {
        return mName;
    }

    public Vec3F getSize() {
        Vec3F size = new Vec3F();
        size.setData(new float[]{mWidth, mHeight, 0});
        return size;
    }
}
