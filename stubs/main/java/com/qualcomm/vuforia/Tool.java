/*
 * Stand-in for the Vuforia AR engine (com.qualcomm.vuforia), which no reachable registry serves
 * and which needs a camera and a device: a plain engine that lets the app run.
 * The engine's matrix helpers.
 */
package com.qualcomm.vuforia;

public final class Tool {
    private Tool() {
    }

    /**
     * The 3x4 row-major pose as a 4x4 column-major OpenGL model-view matrix.
     */
    public static Matrix44F convertPose2GLMatrix(Matrix34F pose) {
        float[] p = pose.getData();
        float[] m = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 4; column++) {
                m[column * 4 + row] = p[row * 4 + column];
            }
        }
        m[15] = 1;
        Matrix44F result = new Matrix44F();
        result.setData(m);
        return result;
    }

    /**
     * Projects camera coordinates (x right, y down, z forward) into OpenGL clip space.
     */
    public static Matrix44F getProjectionGL(CameraCalibration calibration, float near, float far) {
        // Built from the vertical field of view and aspect alone, with the image centre on the
        // axis, whereas Vuforia uses the calibration's focal lengths and principal point.
        float f = (float) (1 / Math.tan(calibration.mFieldOfViewY / 2));
        float[] m = new float[16];
        m[0] = f / calibration.mAspect;
        m[5] = -f;
        m[10] = (far + near) / (far - near);
        m[11] = 1;
        m[14] = -2 * far * near / (far - near);
        Matrix44F result = new Matrix44F();
        result.setData(m);
        return result;
    }
}
