/*
 * Reads a tracking configuration XML, a list of image targets, with the Simple XML framework and
 * keeps the last one loaded in static state. setQcarConfig is the single place that installs a
 * config: it stores it, derives x and y for each target and rebuilds the shared name-to-index map.
 * The context-based getters load lazily from <albumId>.xml in the app directory of the subscribed
 * album. Background threads use the cached config to start or undo offline video caching, logging
 * any failure instead of throwing.
 */
package com.obvimex.snaptales.Vuforia;

import android.app.Activity;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.obvimex.snaptales.VideoPlayback.VideoPlayback;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.database.dao.Album;
import com.obvimex.snaptales.utils.OfflineViewManager;
import com.obvimex.snaptales.utils.StorageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import timber.log.Timber;

@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi")
@Root
public class QCARConfig {

    private static final String LOGTAG = "QCARConfig";
    private static QCARConfig qcarConfig = null;
    private static String ENTRY = "ImageTarget";
    @ElementList(name = "Tracking")
    public List<ImageTarget> tracking;
    @Attribute
    @Namespace(prefix = "xsi")
    public String noNamespaceSchemaLocation;
    /**
     * setMap assigns a fully built map here rather than filling this one in place.
     */
    private static volatile HashMap<String, Integer> targetMap = null;

    public static QCARConfig getPojo(File file) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(QCARConfig.class, file);
    }

    /**
     * Order matters: the config is stored first, then setXY parses each target's size, and setMap
     * runs last. A malformed size throws after the config is already cached, leaving the map
     * unbuilt.
     */
    public static void setQcarConfig(QCARConfig qcarConfig) {
        QCARConfig.qcarConfig = qcarConfig;
        qcarConfig.setXY();
        qcarConfig.setMap();
    }

    public static QCARConfig getPojo(Context context) throws Exception {

        // Loads only when nothing is cached, so a later subscription change is not picked up here
        // until setQcarConfig installs another config.
        if (qcarConfig == null) {
            Album subscribedAlbum = SnapTalesPreferences.getSubscribedAlbum();
            if (subscribedAlbum == null) {
                return null;
            }
            // For example, album id 42 reads 42.xml from the app directory; a missing or invalid
            // file makes getPojo throw to the caller.
            File xmlFile = new File(StorageUtils.getAppDirectory(context), subscribedAlbum.getAlbumId() + ".xml");
            setQcarConfig(getPojo(xmlFile));
        }
        return qcarConfig;
    }

    /**
     * A reload here also replaces the cached config returned by getPojo. With no subscribed album
     * it returns null, as getPojo does.
     */
    public static HashMap<String, Integer> getTargetMap(Context context) throws Exception {
        if (targetMap == null) {
            Album subscribedAlbum = SnapTalesPreferences.getSubscribedAlbum();
            if (subscribedAlbum == null) {
                return null;
            }
            File xmlFile = new File(StorageUtils.getAppDirectory(context), subscribedAlbum.getAlbumId() + ".xml");
            setQcarConfig(getPojo(xmlFile));
        }
        return targetMap;
    }

    public static void startCaching(final Activity activity) {
        // Runs off the calling thread; the activity must be a VideoPlayback, otherwise the cast
        // throws and the exception is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OfflineViewManager.setActivity((VideoPlayback)activity);
                    OfflineViewManager.initiateCaching(activity,
                            QCARConfig.getPojo(activity));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Timber.e(e, "Exception while downloading videos: " + e.toString());
                }
            }
        }).start();
    }

    public static void removeCaching(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    QCARConfig qcarConfig = QCARConfig.getPojo(context);
                    if (qcarConfig != null) {
                        // Deletes the downloaded video of each target by its name; with no
                        // subscribed album nothing is deleted, but the downloading record is still
                        // cleared below.
                        for (ImageTarget imageTarget : qcarConfig.tracking) {
                            OfflineViewManager.removeDownloadedVideo(
                                    context, imageTarget.getName());
                        }
                    }
                    SnapTalesPreferences.removeCurrentDownloadingVideo(context);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Timber.e(e, "Exception while removing downloaded videos: " + e.toString());
                }
            }
        }).start();
    }

    @Override
    public String toString() {
        return "QCARConfig{" +
                "tracking=" + tracking +
                '}';
    }

    /**
     * Parses each target's size into x and y; the first malformed size stops the loop with an
     * exception.
     */
    public void setXY() {
        for (ImageTarget imageTarget : tracking) {
            imageTarget.setXY();
        }
    }

    /**
     * Indexes start at 0 in document order, e.g. targets a, b give {a=0, b=1}. A repeated name
     * keeps its later index. The map is shared only once it is complete.
     */
    private void setMap() {
        int index = 0;
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (ImageTarget imageTarget : tracking) {
            map.put(imageTarget.getName(), index++);
        }
        targetMap = map;
    }
}
