/*
 * Decodes a drawable resource at its stored size and repacks its pixels into a direct buffer of 4
 * bytes per pixel, row by row from the top, with the width and height kept beside it.
 */
package com.obvimex.snaptales.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image's RGBA pixels, ready to be handed to OpenGL; mTextureID holds its GL name once made.
 */
public class Texture {
    public int mWidth;
    public int mHeight;
    public ByteBuffer mData;
    public int[] mTextureID = new int[1];

    public static Texture loadTextureFromResources(Resources resources, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, decoding scales the image to the screen density, and the texture size
        // would differ from device to device.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        Texture texture = new Texture();
        texture.mWidth = bitmap.getWidth();
        texture.mHeight = bitmap.getHeight();
        // Direct, so native GL calls can read it. Four bytes per pixel means a 16 × 16 image takes
        // 1024 bytes.
        texture.mData = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            // Android packs each pixel as ARGB; this writes R, G, B, then A. For example,
            // 0x80FF4020 becomes the bytes FF 40 20 80.
            texture.mData.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
        }
        // Sets the position back to 0 so a reader starts at the first pixel.
        texture.mData.rewind();
        return texture;
    }
}
