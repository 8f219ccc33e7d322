/*
 * Opens the viewer's settings menu on the sample album and checks what each entry does: dialogs
 * shown, activities started, preferences changed and analytics hits sent, plus the camera results
 * that menuProcess returns for flash and focus. Entries are found by their label text in the decor
 * view tree. Plain items match any TextView, and toggles match only CompoundButton. texts flattens
 * a screen into newline-separated text, so the licences screen can be checked as one string.
 */
package com.obvimex.snaptales.VideoPlayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.obvimex.snaptales.R;
import com.obvimex.snaptales.app.AlbumSubscriptionActivity;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.qualcomm.vuforia.CameraDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VideoPlaybackMenuTest extends ViewerTestCase {

    /**
     * A CompoundButton is also a TextView, so item() could match a toggle that has the same label;
     * check() narrows the match to CompoundButton. The search is pre-order, so the first match in
     * layout order wins.
     */
    private static View find(View view, String text, Class<?> type) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View item(int textId) {
        return find(viewer.getWindow().getDecorView(), viewer.getString(textId), TextView.class);
    }

    private CompoundButton check(int textId) {
        return (CompoundButton) find(viewer.getWindow().getDecorView(), viewer.getString(textId), CompoundButton.class);
    }

    /**
     * Appends each TextView's text followed by a newline, in pre-order. A library entry therefore
     * reads as consecutive lines (name, author, licence), which the contains check on the licences
     * screen relies on.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void theMenuItemsDoWhatTheySay() throws Exception {
        startViewer("holiday");
        // The settings button opens the menu before its items are clicked.
        viewer.findViewById(R.id.camera_overlay_top_settings_ll).performClick();

        item(R.string.menu_eula).performClick();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.eula_text), shadowOf(eula).getMessage().toString());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the main looper time to process the dismissal before isShowing is checked.
        idleFor(50);
        assertFalse(eula.isShowing());

        item(R.string.menu_opensource).performClick();
        Intent licences = shadowOf(viewer).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), licences.getComponent().getClassName());
        // Robolectric only records the started intent, so the intent is replayed into a built
        // LibsActivity to check the text it actually renders.
        LibsActivity libs = Robolectric.buildActivity(LibsActivity.class, licences).setup().get();
        String shown = texts(libs.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Retrofit 1.9.0\nSquare, Inc.\nApache License 2.0"));
        assertTrue(shown.contains(viewer.getString(R.string.app_description)));
        assertTrue(hasHit("OPEN_SOURCE_SETTINGS"));

        // Fullscreen is on at this point, since one click turns it off. Unchecking sends
        // SWAP_TO_TRACK_SCREEN; the overlay's fullscreen image then turns it back on, and the menu
        // check follows the preference.
        check(R.string.menu_playFullscreenVideo).performClick();
        assertFalse(SnapTalesPreferences.getPlayFullscreen());
        assertTrue(hasHit("SWAP_TO_TRACK_SCREEN"));
        viewer.findViewById(R.id.camera_overlay_fullscreen_image).performClick();
        assertTrue(SnapTalesPreferences.getPlayFullscreen());
        assertTrue(check(R.string.menu_playFullscreenVideo).isChecked());

        item(R.string.menu_back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void turningAnalyticsOffStopsLaterHits() throws Exception {
        startViewer("holiday");
        // Analytics start enabled. The opt-out hit itself, labelled true, is still recorded, but
        // the two taps that open and close the menu afterwards must send no VIEWER_SETTINGS hit;
        // after re-enabling, one tap sends it.
        CompoundButton analytics = check(R.string.menu_allowAnalytics);
        assertTrue(analytics.isChecked());

        analytics.performClick();
        assertFalse(SnapTalesPreferences.getAnalyticStatus(viewer));
        assertTrue(hasHit("GA_OPTED_OUT", "&el=true"));
        idleFor(5100);
        viewer.findViewById(R.id.camera_overlay_top_settings_ll).performClick();
        viewer.findViewById(R.id.camera_overlay_top_settings_ll).performClick();
        assertFalse(hasHit("VIEWER_SETTINGS"));

        analytics.performClick();
        idleFor(5100);
        viewer.findViewById(R.id.camera_overlay_top_settings_ll).performClick();
        assertTrue(hasHit("VIEWER_SETTINGS"));
    }

    @Test
    public void refreshingTheAlbumDownloadsItAgainAndOpensTheViewer() throws Exception {
        startViewer("holiday");
        // Replaces the running bucket with a new one over the same albums folder and points the
        // storage system property at its URL, so the refresh downloads from a live server.
        bucket.stop();
        bucket = new standin.StorageBucket(albums, "AWS_ACCESS_KEY_ID", "AWS_SECRET_ACCESS_KEY");
        System.setProperty("snaptales.storage", bucket.url());

        item(R.string.menu_album_refresh).performClick();
        // A refresh replaces the viewer, so controller.get() returns a new VideoPlayback; the wait
        // lasts until that new instance has initialized.
        waitFor("the refreshed viewer", () -> controller.get() != viewer && controller.get().mIsInitialized);
        assertFalse(SnapTalesPreferences.getRefreshAlbum());
        assertEquals(viewer.getString(R.string.album_subscribed_succesfully, "holiday"), ShadowToast.getTextOfLatestToast());
        assertTrue(hasHit("REFRESH_ALBUM_SETTINGS", "&el=holiday"));
    }

    @Test
    public void refreshingWithTheServerDownGoesBackToSubscription() throws Exception {
        startViewer("holiday");
        // With the album server stopped, the refreshed instance finishes, shows the no-network
        // toast, starts the subscription screen and clears the subscribed album.
        albumServer.stop();

        item(R.string.menu_album_refresh).performClick();
        waitFor("the refusal", () -> controller.get() != viewer && controller.get().isFinishing());
        VideoPlayback refreshed = controller.get();

        assertEquals(viewer.getString(R.string.album_subscribed_unsuccesfully_nonetwork), ShadowToast.getTextOfLatestToast());
        assertEquals(AlbumSubscriptionActivity.class.getName(),
                shadowOf(refreshed).getNextStartedActivity().getComponent().getClassName());
        assertNull(SnapTalesPreferences.getSubscribedAlbum());
    }

    @Test
    public void flashAndFocusFollowTheCameraAndARefusalShowsTheToast() throws Exception {
        // The flash feature is declared before startViewer, so the viewer starts on a device that
        // reports a flash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        startViewer("holiday");

        viewer.findViewById(R.id.camera_overlay_top_flash_ll).performClick();
        assertTrue(check(R.string.menu_flash).isChecked());
        assertTrue(hasHit("FLASH_ACTIVATED"));

        // menuProcess is called directly with numeric codes and its boolean result is checked.
        // After code 5 the flash check is unchecked, and a later flash-button tap shows the error
        // toast. Code 2 succeeds once, then returns false with the autofocus error toast, and
        // succeeds again after code 6.
        assertTrue(viewer.menuProcess(5));
        assertFalse(check(R.string.menu_flash).isChecked());
        viewer.findViewById(R.id.camera_overlay_top_flash_ll).performClick();
        assertEquals(viewer.getString(R.string.menu_flash_error_on), ShadowToast.getTextOfLatestToast());

        assertTrue(viewer.menuProcess(2));
        assertFalse(viewer.menuProcess(2));
        assertEquals(viewer.getString(R.string.menu_contAutofocus_error_on), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.menuProcess(6));
        assertTrue(viewer.menuProcess(2));
    }

    @Test
    public void aNewAlbumGoesBackToSubscription() throws Exception {
        startViewer("holiday");

        // Code 9 drops the subscription: the viewer finishes, the album is cleared and the
        // subscription screen starts.
        viewer.menuProcess(9);

        assertTrue(viewer.isFinishing());
        assertNull(SnapTalesPreferences.getSubscribedAlbum());
        assertEquals(AlbumSubscriptionActivity.class.getName(),
                shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hasHit("NEW_ALBUM_SETTINGS", "&el=holiday"));
    }
}
