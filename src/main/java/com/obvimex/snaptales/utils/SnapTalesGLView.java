/*
 * Sets up the EGL surface before rendering: always an OpenGL ES 2 context, with an 8-bit RGBA
 * surface when translucent and RGB565 without alpha otherwise.
 */
package com.obvimex.snaptales.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL ES 2 surface the camera image and the videos are drawn on.
 */
public class SnapTalesGLView extends GLSurfaceView {

    public SnapTalesGLView(Context context) {
        super(context);
    }

    /**
     * Must run before setRenderer, since GLSurfaceView refuses these settings once a renderer is
     * set. depth and stencil are bit counts.
     */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextClientVersion(2);
        if (translucent) {
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
