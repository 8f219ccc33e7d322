/*
 * Starts VideoPlayback directly from Robolectric, without the renderer set-up of ViewerTestCase.
 * It checks the loading overlay, the ways the menu opens and closes, the exit button, and the
 * return to subscription when the stored album config is corrupt.
 */
package com.obvimex.snaptales.VideoPlayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obvimex.snaptales.R;
import com.obvimex.snaptales.SnapTalesTestCase;
import com.obvimex.snaptales.app.AlbumSubscriptionActivity;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.navigationmenu.SnapTalesMenu;
import com.obvimex.snaptales.utils.StorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class VideoPlaybackTest extends SnapTalesTestCase {

    @Test
    public void aSubscribedAlbumOpensTheViewerWithItsOverlayAndMenu() throws Exception {
        subscribe("holiday");
        VideoPlayback activity = Robolectric.buildActivity(VideoPlayback.class).setup().get();
        TextView albumName = activity.findViewById(R.id.loading_indicator_album_name);
        assertEquals("holiday", albumName.getText().toString());
        // The album name is shown while loading and becomes GONE once the session is initialized.
        waitFor("the AR session", () -> activity.mIsInitialized);
        assertEquals(View.GONE, albumName.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_view_top_buttons).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_overlay_fullscreen_image).getVisibility());

        SnapTalesMenu menu = get(activity, "mSnapTalesMenu");
        activity.findViewById(R.id.camera_overlay_top_settings_ll).performClick();
        assertTrue(menu.isMenuDisplaying());
        assertTrue(hasHit("VIEWER_SETTINGS"));
        // The menu key toggles the menu: the first press closes it and the second reopens it.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertFalse(menu.isMenuDisplaying());
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(menu.isMenuDisplaying());
        // A touch at the right edge, width minus one pixel, lands outside the menu; a down and an
        // up 10 ms apart there close it.
        float besideTheMenu = activity.getResources().getDisplayMetrics().widthPixels - 1;
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, besideTheMenu, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, besideTheMenu, 100, 0));
        assertFalse(menu.isMenuDisplaying());

        activity.findViewById(R.id.camera_overlay_top_exit_ll).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCorruptedAlbumGoesBackToSubscription() throws Exception {
        subscribe("holiday");
        Files.write(new File(StorageUtils.getAppDirectory(app), "hol2026.xml").toPath(), "<broken".getBytes());

        // Only create() runs: the corrupt config is detected during creation, so the activity is
        // already finishing without being resumed.
        VideoPlayback activity = Robolectric.buildActivity(VideoPlayback.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(AlbumSubscriptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("corrupted"));
        assertNull(SnapTalesPreferences.getSubscribedAlbum());
    }
}
