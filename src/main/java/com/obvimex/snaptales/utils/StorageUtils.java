/*
 * Handles the app's local storage: two private directories for cache and data, created when
 * missing, and the external Movies location that offline video downloads are written to.
 * saveTempFile copies a stream into a ".zip" file in the cache directory. cleanCache and cleanData
 * empty the top level of their directories.
 */
package com.obvimex.snaptales.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.database.SnapTalesPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class StorageUtils {

    private final static String TEMP_PATH = "/snap-tales";

    /**
     * Copies the stream in 1024-byte chunks into fileName plus ".zip". The output is closed before
     * returning, and the input stream is closed in every case. A failure is logged at both catch
     * levels and then rethrown.
     */
    public static File saveTempFile(Context context, InputStream is, String fileName) throws Exception {
        try {
            File tempFile = new File(getTempDirectory(context), fileName + ".zip");
            OutputStream fos = new FileOutputStream(tempFile);
            try {
                try {

                    int size = 0;
                    byte[] buffer = new byte[1024];

                    while ((size = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, size);
                    }

                    fos.flush();

                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                throw e;
            }
            return tempFile;
        } catch (Exception e) {
            Crashlytics.logException(e);
            throw e;
        } finally {
            is.close();
        }
    }

    public static void cleanCache(Context context) {
        try {
            File cacheDirectory = getTempDirectory(context);
            // Deletes only the direct entries; delete fails without error on a non-empty
            // subdirectory, and a null listing is caught and logged.
            for (File file : cacheDirectory.listFiles()) {
                file.delete();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void cleanData(Context context) {
        try {
            File dataDirectory = getAppDirectory(context);
            for (File file : dataDirectory.listFiles()) {
                file.delete();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static File getTempDirectory(Context context) {
        File cacheDir = context.getDir("SnapTalesCache", Context.MODE_PRIVATE);
        if (!cacheDir.isDirectory()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static File getAppDirectory(Context context) {
        File dataDir = context.getDir("SnapTalesData", Context.MODE_PRIVATE);
        if (!dataDir.isDirectory()) {
            dataDir.mkdirs();
        }
        return dataDir;
    }

    /**
     * Returns a file Uri named by videoId in the app's external Movies directory, or null with an
     * analytics event when external storage is not available.
     */
    public static Uri getStorageFile(Context context, String videoId) {
        File downloadDirectory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        Uri uri = null;
        if (downloadDirectory == null) {
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.NO_EXTERNAL_DIRECTORY_AVAILABLE, SnapTalesPreferences.getSubscribedAlbum() != null ? SnapTalesPreferences.getSubscribedAlbum().getAlbumName() : "New Album", 1l);
        } else {
            File videoFile = new File(downloadDirectory, videoId);
            Timber.d("Download directory : " + videoFile.getAbsolutePath());
            uri = Uri.fromFile(videoFile);
        }
        return uri;
    }


}
