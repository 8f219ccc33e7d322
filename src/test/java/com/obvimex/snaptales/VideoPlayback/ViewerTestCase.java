/*
 * Base class for the viewer tests. startViewer subscribes, builds VideoPlayback through setup,
 * waits for initialization and calls the renderer's surface callbacks with a 720×1280 surface. see
 * and lookAway change what the camera reports and then draw one frame, so the renderer reacts
 * right away. see, lookAway, helper and tap read the fields startViewer sets, so it must run
 * first.
 */
package com.obvimex.snaptales.VideoPlayback;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obvimex.snaptales.SnapTalesTestCase;
import com.qualcomm.vuforia.CameraDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Opens the viewer on the subscribed sample album and plays the display's and the camera's part:
 * the renderer's surface and frame callbacks, and the target the camera sees.
 */
public abstract class ViewerTestCase extends SnapTalesTestCase {
    static final int WIDTH = 720;
    static final int HEIGHT = 1280;

    ActivityController<VideoPlayback> controller;
    VideoPlayback viewer;
    VideoPlaybackRenderer renderer;

    void startViewer(String albumName) throws Exception {
        subscribe(albumName);
        controller = Robolectric.buildActivity(VideoPlayback.class).setup();
        viewer = controller.get();
        waitFor("the AR session", () -> viewer.mIsInitialized);
        renderer = get(viewer, "mRenderer");
        // The GL arguments are null. The size given here defines the screen that tap coordinates
        // refer to, so WIDTH / 2, HEIGHT / 2 is the centre (360, 640).
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
    }

    /**
     * The media player's part: the sample videos as the bucket serves them, 30 s long.
     */
    void addRemoteVideos(String... names) {
        // The data source must match the URL the helper streams from exactly, or the shadow player
        // finds no media info; each video is 30000 ms long.
        for (String name : names) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bucket.url() + "/snaptales-albums/hol2026/" + name + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(30000, 100));
        }
    }

    void see(String target) {
        CameraDevice.getInstance().showTarget(target);
        renderer.onDrawFrame(null);
    }

    void lookAway() {
        CameraDevice.getInstance().hideTarget();
        renderer.onDrawFrame(null);
    }

    VideoPlayerHelper helper() {
        return get(viewer, "mVideoPlayerHelper");
    }

    /**
     * Moves the clock on in small steps, so that what a step starts sees the time of that step.
     */
    void idleFor(long ms) {
        // Steps are at most 50 ms, and the last step takes the remainder: idleFor(120) idles 50,
        // 50, then 20 ms.
        for (long step = 0; step < ms; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - step)));
        }
    }

    void tap(float x, float y) {
        // Both events take their times from the current uptime clock, with the up 50 ms after the
        // down, so the gesture code sees a short tap. The clock itself only advances in idleFor.
        long now = SystemClock.uptimeMillis();
        viewer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        viewer.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
