/*
 * Drives the offline-view switch in the viewer's menu, which fetches every video of the album with
 * DownloadManager. The tests check that the videos land in the app's external Movies directory,
 * that the progress wheel and the tool tip report the outcome, and that turning the switch off
 * removes the files. Helpers find the switch by its label in the window's view tree and read the
 * wheel's mText and the handler's toolTip field through the base class's get. The first three
 * tests start the viewer on the "holiday" album before touching the switch. The last two work on
 * download completion and notification broadcasts with no viewer started.
 */
package com.obvimex.snaptales.VideoPlayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.obvimex.snaptales.R;
import com.obvimex.snaptales.VideoPlayback.VideoPlayerHelper.MEDIA_STATE;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.utils.StorageUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Offline view through the menu: the videos download one after another through DownloadManager.
 */
public class OfflineViewTest extends ViewerTestCase {

    /**
     * Downloaded videos are looked up by the bare target name in the external Movies directory, so
     * movie("beach") is the file the download of beach.mp4 is expected to write.
     */
    private File movie(String name) {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name);
    }

    private CompoundButton offlineSwitch() {
        return (CompoundButton) find(viewer.getWindow().getDecorView(), viewer.getString(R.string.offline_view_check));
    }

    /**
     * Depth-first, in layout order, and returns the first CompoundButton whose text equals the
     * label, so a plain TextView with the same text never matches. It returns null when nothing
     * matches, and offlineSwitch().performClick() then fails with a NullPointerException.
     */
    private static View find(View view, String text) {
        if (view instanceof CompoundButton && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view runs no iterations and is
        // never cast to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String wheelText() {
        return get(viewer.loadingDialogHandler.mDownloadProgressWheel, "mText");
    }

    /**
     * The handler's toolTip field stays null until a tool tip is first shown; returning "" lets
     * the wait in turnOfflineViewOn keep polling instead of throwing.
     */
    private String toolTipText() {
        ToolTip toolTip = get(viewer.loadingDialogHandler, "toolTip");
        return toolTip == null ? "" : toolTip.getText().toString();
    }

    /**
     * The preference changes as soon as the switch is clicked, but the downloads finish later. The
     * wait therefore needs the wheel at "2/2" for the album's two videos and also a non-empty tool
     * tip, so that the test never reads the tool tip before it is set. In the failure test the
     * wheel still reaches 2/2 with one video missing, so the count covers finished attempts, not
     * successes.
     */
    private void turnOfflineViewOn() {
        offlineSwitch().performClick();
        assertTrue(SnapTalesPreferences.getEnableOfflineView());
        waitFor("the downloads", () -> "2/2".equals(wheelText()) && !toolTipText().isEmpty());
    }

    @Test
    public void offlineViewDownloadsEveryVideoAndPlaysTheLocalFile() throws Exception {
        // With fullscreen off, seeing a target plays its video on the texture instead of starting
        // fullscreen playback.
        SnapTalesPreferences.setPlayFullscreen(false);
        startViewer("holiday");

        turnOfflineViewOn();

        assertTrue(movie("beach").isFile());
        assertTrue(movie("harbour").isFile());
        assertEquals(viewer.getString(R.string.download_success), toolTipText());
        assertTrue(hasHit("CACHE_ENABLED", "&el=holiday"));
        assertTrue(hasHit("CACHE_ALBUM_SUCCESS", "harbour.mp4"));

        // No remote media info is registered in this test, so only the local path can be prepared
        // by the shadow player. Reaching PLAYING therefore shows that the helper opened the
        // downloaded file, here 30000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie("beach").getPath()), new ShadowMediaPlayer.MediaInfo(30000, 100));
        see("beach");
        waitFor("the local video", () -> helper().getStatus() == MEDIA_STATE.PLAYING);
        assertTrue(hasHit("PLAYING_FROM_LOCAL", "holiday-beach"));
    }

    @Test
    public void aVideoMissingAtTheBucketEndsWithTheErrorToolTip() throws Exception {
        // Deleting harbour.mp4 from the served album folder before the viewer starts makes beach
        // succeed and harbour fail.
        new File(albums, "holiday/harbour.mp4").delete();
        startViewer("holiday");

        turnOfflineViewOn();

        assertTrue(movie("beach").isFile());
        assertFalse(movie("harbour").isFile());
        // The tool tip text is passed as the message, so a failed check prints what was actually
        // shown.
        assertTrue(toolTipText(), toolTipText().contains(viewer.getString(R.string.download_failure)));
        assertTrue(toolTipText().contains(viewer.getString(R.string.download_finished_with_failure)));
        assertTrue(hasHit("CACHE_ALBUM_FAILURE", "harbour.mp4"));
    }

    @Test
    public void turningOfflineViewOffAfterTheWarningRemovesTheVideos() throws Exception {
        startViewer("holiday");
        turnOfflineViewOn();

        // Clicking the switch while it is on shows the warning. Confirm keeps offline view on, and
        // no further dialog opens after it; it is the second click, answered with cancel, that
        // disables the view and deletes the files.
        offlineSwitch().performClick();
        SweetAlertDialog warning = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.offline_view_alert_title), warning.getTitleText());
        warning.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertTrue(SnapTalesPreferences.getEnableOfflineView());
        assertTrue(offlineSwitch().isChecked());
        assertEquals(warning, ShadowDialog.getLatestDialog());

        offlineSwitch().performClick();
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CANCEL).performClick();
        waitFor("the removal", () -> !movie("beach").exists() && !movie("harbour").exists());
        assertFalse(SnapTalesPreferences.getEnableOfflineView());
        assertTrue(hasHit("CACHE_DISABLED", "&el=holiday"));
    }

    @Test
    public void aCompletedDownloadIsIgnoredWhenTheAlbumConfigCannotBeRead() throws Exception {
        // Only subscribes, with no viewer, then overwrites the album config with unparsable
        // content and enqueues one download directly. The completion must then produce no
        // CACHE_ALBUM hit.
        subscribe("holiday");
        Files.write(new File(StorageUtils.getAppDirectory(app), "hol2026.xml").toPath(), "corrupted".getBytes());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.enqueue(new DownloadManager.Request(Uri.parse(bucket.url() + "/snaptales-albums/hol2026/beach.mp4"))
                .setDestinationUri(Uri.fromFile(movie("beach"))));

        // A log under the crash-report tag marks the completion as handled, and idleFor(100) then
        // gives any late hit time to be recorded before the check.
        waitFor("the completion", () -> !ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        idleFor(100);
        assertFalse(hasHit("CACHE_ALBUM"));
    }

    @Test
    public void aTapOnTheDownloadNotificationOpensTheViewer() {
        // setPackage limits the broadcast to the app's own receivers. The started intent must
        // carry FLAG_ACTIVITY_NEW_TASK, because Android needs that flag to start an activity from
        // a context that is not an activity.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName()));
        idleFor(50);

        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayback.class.getName(), viewer.getComponent().getClassName());
        assertTrue((viewer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
