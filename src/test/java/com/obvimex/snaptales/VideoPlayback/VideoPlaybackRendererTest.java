/*
 * Drives VideoPlaybackRenderer frame by frame, showing or hiding targets on CameraDevice, and
 * checks playback state, analytics hits, the hand-off to fullscreen and back, tap gestures,
 * recovery after a network loss, and targets that open a web page. playOnTexture is the common
 * start: fullscreen off, both remote videos registered, beach seen, then a wait until the helper
 * reports PLAYING.
 */
package com.obvimex.snaptales.VideoPlayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;

import com.obvimex.snaptales.VideoPlayback.VideoPlayerHelper.MEDIA_STATE;
import com.obvimex.snaptales.database.SnapTalesPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

public class VideoPlaybackRendererTest extends ViewerTestCase {

    /**
     * Remote media info is registered before the viewer starts, because the shadow player needs
     * info for each source it opens.
     */
    private void playOnTexture() throws Exception {
        SnapTalesPreferences.setPlayFullscreen(false);
        addRemoteVideos("beach", "harbour");
        startViewer("holiday");
        see("beach");
        waitFor("the video to play", () -> helper().getStatus() == MEDIA_STATE.PLAYING);
    }

    @Test
    public void aRecognisedTargetPlaysItsVideoOnTheTexture() throws Exception {
        playOnTexture();

        assertTrue(hasHit("IMAGE_DETECTED", "&el=beach"));
        assertTrue(hasHit("PLAYING_FROM_REMOTE", "holiday-beach"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration happens after detection rather than within the frame call, so it is polled
        // for.
        waitFor("the vibration", () -> shadowOf(vibrator).getMilliseconds() == 300);
        assertEquals(123.5f, renderer.targetPositiveDimensions.getData()[0], 0.01f);

        // Hiding beach and drawing a frame first lets the renderer lose the current target before
        // harbour is seen.
        lookAway();
        see("harbour");
        waitFor("the other video to play", () -> helper().getStatus() == MEDIA_STATE.PLAYING);
        assertTrue(hasHit("IMAGE_DETECTED", "&el=harbour"));
    }

    @Test
    public void withFullScreenOnATargetOpensFullscreenPlaybackWhichReturnsItsPosition() throws Exception {
        // Fullscreen stays at its default (on), so seeing beach starts FullscreenPlayback for a
        // result instead of texture playback. The viewer is paused as it would be behind the new
        // activity.
        addRemoteVideos("beach");
        startViewer("holiday");
        see("beach");
        ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(FullscreenPlayback.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("beach", request.intent.getStringExtra("movieName"));
        controller.pause();

        // Built from the captured intent, so the activity receives movieName. Running it for 5.1 s
        // makes the returned position at least 5000 ms. Seeing beach again after the result is
        // delivered passes that same position as currentSeekPosition.
        ActivityController<FullscreenPlayback> fullscreen = Robolectric.buildActivity(FullscreenPlayback.class, request.intent).setup();
        idleFor(5100);
        fullscreen.get().onBackPressed();
        assertTrue(fullscreen.get().isFinishing());
        ShadowActivity shadowFullscreen = shadowOf(fullscreen.get());
        assertEquals(Activity.RESULT_OK, shadowFullscreen.getResultCode());
        Intent result = shadowFullscreen.getResultIntent();
        assertEquals("beach", result.getStringExtra("movieName"));
        int position = result.getIntExtra("currentSeekPosition", 0);
        assertTrue("position " + position, position >= 5000);
        assertTrue(hasHit("TOTAL_VIDEO_LENGTH_WATCHED_FULLSCREEN", "&el=beach"));

        shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.resume();
        lookAway();
        see("beach");
        Intent again = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(position, again.getIntExtra("currentSeekPosition", 0));
    }

    @Test
    public void tapsInsideTheTargetPauseAndPlayAndDoubleTapSwitchesFullScreen() throws Exception {
        playOnTexture();

        // The screen centre (360, 640) falls inside the target and (10, 10) does not, so only
        // centre taps toggle play and pause. The 400 ms after each tap lets it resolve as a single
        // tap, while two taps 100 ms apart count as a double tap, which turns fullscreen on and
        // starts FullscreenPlayback.
        tap(WIDTH / 2f, HEIGHT / 2f);
        idleFor(400);
        assertEquals(MEDIA_STATE.PAUSED, helper().getStatus());
        tap(10, 10);
        idleFor(400);
        assertEquals(MEDIA_STATE.PAUSED, helper().getStatus());
        tap(WIDTH / 2f, HEIGHT / 2f);
        idleFor(400);
        assertEquals(MEDIA_STATE.PLAYING, helper().getStatus());

        tap(WIDTH / 2f, HEIGHT / 2f);
        idleFor(100);
        tap(WIDTH / 2f, HEIGHT / 2f);
        idleFor(400);
        assertTrue(SnapTalesPreferences.getPlayFullscreen());
        assertEquals(FullscreenPlayback.class.getName(),
                shadowOf(viewer).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aTargetTakenOutOfViewPausesItsVideo() throws Exception {
        playOnTexture();

        // Losing the target pauses the video within that one frame, with no idling needed.
        lookAway();

        assertEquals(MEDIA_STATE.PAUSED, helper().getStatus());
        assertTrue(hasHit("VIDEO_PAUSED_DURING_TRACKING", "&el=beach"));
    }

    @Test
    public void regainedNetworkReloadsAVideoThatFailedToStream() throws Exception {
        playOnTexture();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, a player error leaves the helper in ERROR and waiting for
        // connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) get(helper(), "mMediaPlayer"));
        player.invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(MEDIA_STATE.ERROR, helper().getStatus());
        assertTrue(hasHit("VIDEO_STREAMING_ERROR", "beach - 1"));

        // The first reload fails to open the video; the next network change still reloads it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bucket.url() + "/snaptales-albums/hol2026/beach.mp4"), new IOException("unreachable"));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(100);
        assertEquals(MEDIA_STATE.ERROR, helper().getStatus());
        // resetStaticState also clears all registered media info, so beach is added again before
        // the second broadcast.
        ShadowMediaPlayer.resetStaticState();
        addRemoteVideos("beach");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the reload", () -> helper().getStatus() == MEDIA_STATE.PLAYING);
        assertTrue(hasHit("NETWORK_CONNECTION_RESET", "&el=beach"));
    }

    @Test
    public void aTargetNamedAfterAStringHoldingAUrlOpensThatPage() throws Exception {
        // Builds a separate "links" album in the served folder with a single image target whose
        // name matches a string resource holding a URL. Seeing that target starts WebViewActivity,
        // which loads that URL.
        java.io.File folder = new java.io.File(albums, "links");
        folder.mkdirs();
        java.nio.file.Files.write(new java.io.File(folder, "album.json").toPath(), ("{\"albumName\":\"links\",\"albumId\":\"links1\","
                + "\"description\":\"\",\"enabled\":1,\"endDateString\":\"2099-12-31\",\"storageBucket\":\"snaptales-albums\"}").getBytes());
        java.nio.file.Files.write(new java.io.File(folder, "links1.xml").toPath(), ("<QCARConfig xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"qcar_config.xsd\"><Tracking>"
                + "<ImageTarget name=\"library_retrofit_libraryWebsite\" size=\"100 100\"/></Tracking></QCARConfig>").getBytes());
        startViewer("links");

        see("library_retrofit_libraryWebsite");

        Intent page = shadowOf(viewer).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The web view is taken as the first child of the activity's content frame.
        android.webkit.WebView webView = (android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://square.github.io/retrofit/", shadowOf(webView).getLastLoadedUrl());
    }
}
