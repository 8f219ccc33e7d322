/*
 * Gives each test a fresh copy of stubs/albums, local servers over that copy, and system
 * properties pointing the app at them. After the test it stops the servers and returns app
 * singletons, Vuforia and logging to an empty state, mostly through reflection. The helpers drive
 * the main looper until a condition holds, read analytics hits from the log, subscribe to an
 * album, and read or write private fields by name. get and set treat a Class owner as a request
 * for a static field.
 */
package com.obvimex.snaptales;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obvimex.snaptales.Vuforia.QCARConfig;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.satlujrest.http.SubscribeAlbum;
import com.obvimex.snaptales.utils.ConnectionState;
import com.obvimex.snaptales.utils.OfflineViewManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.ObjectTracker;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vuforia;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.AlbumServer;
import standin.NtpServer;
import standin.StorageBucket;
import timber.log.Timber;

/**
 * Starts the album server, the bucket and the NTP server on local ports over a copy of the sample
 * albums, points the app at them, and clears the statics that outlive a test in the sandbox.
 */
@RunWith(SnapTalesTestRunner.class)
public abstract class SnapTalesTestCase {
    protected Application app;
    protected File albums;
    protected AlbumServer albumServer;
    protected StorageBucket bucket;
    protected NtpServer ntp;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // View animations run as on a device, only while the view is drawn: the loading
        // indicator's rotation never ends.
        ShadowView.setUseRealViewAnimations(true);
        // A new temp folder for each test, so a test that changes album files leaves stubs/albums
        // untouched.
        albums = Files.createTempDirectory("albums").toFile();
        try (Stream<Path> files = Files.walk(new File("stubs/albums").toPath())) {
            // Files.walk lists a folder before its contents, so each folder is copied, empty,
            // before its files. The root maps to albums itself, which exists and is skipped.
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = albums.toPath().resolve(new File("stubs/albums").toPath().relativize(source).toString());
                if (!Files.exists(target)) {
                    Files.copy(source, target);
                }
            }
        }
        albumServer = new AlbumServer(albums);
        // Given the same key pair that the signing code signs with.
        bucket = new StorageBucket(albums, "AWS_ACCESS_KEY_ID", "AWS_SECRET_ACCESS_KEY");
        ntp = new NtpServer(0);
        // Set after the servers are up, since each property needs their url or address.
        System.setProperty("snaptales.server", albumServer.url());
        System.setProperty("snaptales.storage", bucket.url());
        System.setProperty("snaptales.ntp", ntp.address());
    }

    @After
    public void stopStandIns() {
        albumServer.stop();
        bucket.stop();
        ntp.stop();
        OfflineViewManager.unload();
        set(SnapTalesPreferences.class, "mFullScreenSettings", null);
        set(SnapTalesPreferences.class, "mAlbum", null);
        SnapTalesPreferences.setRefreshAlbum(false);
        set(QCARConfig.class, "qcarConfig", null);
        set(QCARConfig.class, "targetMap", null);
        set(OfflineViewManager.class, "downloadManager", null);
        set(ConnectionState.class, "mReference", null);
        set(GoogleAnalytics.class, "sInstance", null);
        // The analytics singleton stays; only its tracker map is emptied.
        Object analytics = get(SnapTalesAnalytics.class, "mSnapTalesAnalytics");
        ((java.util.Map<?, ?>) get(analytics, "mTrackers")).clear();
        // Vuforia is shut down in order: camera first, then the tracker, then the library.
        CameraDevice.getInstance().hideTarget();
        CameraDevice.getInstance().deinit();
        TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
        Vuforia.deinit();
        // Removes every logging tree planted during the test, so trees don't pile up from test to
        // test.
        Timber.uprootAll();
    }

    /**
     * Subscribes through SubscribeAlbum, as the launcher does.
     */
    protected void subscribe(String albumName) {
        SubscribeAlbum.SubscribeAlbumResult result = new SubscribeAlbum(app).subscribeAlbum(albumName);
        // Fails with the result's text as the message.
        assertTrue(result.resultStr, result.result);
    }

    /**
     * Runs the main looper a frame at a time until the condition holds, letting background
     * threads work between frames.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Advances the main looper by one 16 ms frame, running its due tasks, before each
            // check. Even a condition that is already true costs one frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads time to do their work and post results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * The analytics hits sent so far, as the stand-in's dispatch logs them.
     */
    public static List<String> hits() {
        // Flushes queued hits first, so hits sent just before the call are in the log.
        SnapTalesAnalytics.dispatchHits();
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GoogleAnalytics.LOG_TAG)) {
            hits.add(item.msg);
        }
        return hits;
    }

    /**
     * True when a single hit contains every part. With no parts, it is true as soon as any hit
     * exists.
     */
    public static boolean hasHit(String... parts) {
        for (String hit : hits()) {
            boolean all = true;
            for (String part : parts) {
                all &= hit.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) {
        try {
            // A Class owner reads that class's static field; any other owner reads the instance
            // field of its runtime class.
            return (T) field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object owner, String name) {
        try {
            // getDeclaredField looks only in that exact class, so a field declared in a superclass
            // ends in IllegalStateException. setAccessible opens private fields.
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
