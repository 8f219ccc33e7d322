/*
 * Small shared helpers: the storage URL of an album's bucket, elapsed wall-clock time, and whether
 * the device has a camera flash.
 */
package com.obvimex.snaptales.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obvimex.snaptales.database.dao.Album;

public class Utils {

    /**
     * The storage host the album buckets are on; the snaptales.storage system property points it
     * elsewhere.
     */
    private static final String STORAGE_HOST = "https://s3.amazonaws.com";

    /**
     * The album's bucket on the storage host, ending in "/".
     */
    public static String getBucketUrl(Album album) {
        // With the property unset and bucket "b", this gives the storage host followed by "/b/".
        return System.getProperty("snaptales.storage", STORAGE_HOST) + "/" + album.getStorageBucket() + "/";
    }

    /**
     * A wall-clock difference, so a clock change between the two readings skews it.
     */
    public static Long getElapsedTimeInMS(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    public static boolean flashPresent(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
