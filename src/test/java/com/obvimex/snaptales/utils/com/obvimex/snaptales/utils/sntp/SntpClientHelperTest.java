/*
 * Points SntpClientHelper.checkSystemTime at a local NtpServer with a chosen clock offset, set
 * through the snaptales.ntp property, and checks its reaction: an offset of 30 minutes 15 seconds
 * shows a warning dialog and sends a TIME_MISMATCH_ERROR hit, one minute changes nothing, and a
 * stopped server gives only a CHECK_TIME_FAILED hit. The check finishes in the background, so each
 * test waits before asserting.
 */
package com.obvimex.snaptales.utils.com.obvimex.snaptales.utils.sntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obvimex.snaptales.R;
import com.obvimex.snaptales.SnapTalesTestCase;
import com.obvimex.snaptales.app.AlbumSubscriptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NtpServer;

public class SntpClientHelperTest extends SnapTalesTestCase {

    /**
     * Replaces the shared server so the activity built next checks against the new offset.
     */
    private AlbumSubscriptionActivity checkAgainst(long serverOffsetMs) throws Exception {
        ntp.stop();
        ntp = new NtpServer(serverOffsetMs);
        System.setProperty("snaptales.ntp", ntp.address());
        AlbumSubscriptionActivity activity = Robolectric.buildActivity(AlbumSubscriptionActivity.class).setup().get();
        SntpClientHelper.checkSystemTime(activity);
        return activity;
    }

    @Test
    public void aClockFarOffIsReportedAndThePersonWarned() throws Exception {
        AlbumSubscriptionActivity activity = checkAgainst(-(30 * 60 + 15) * 1000);

        waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.time_mismatch_title), shadowOf(warning).getTitle().toString());
        // Formatted with 30, the whole minutes of the 30 minute 15 second offset.
        assertEquals(activity.getString(R.string.time_mismatch_message, 30), shadowOf(warning).getMessage().toString());
        assertTrue(hasHit("TIME_MISMATCH_ERROR", "&el=-181"));
    }

    @Test
    public void aClockWithinTheToleranceIsLeftAlone() throws Exception {
        checkAgainst(60 * 1000);

        // Nothing is expected to appear, so a fixed pause gives the background check time to
        // finish first.
        Thread.sleep(500);
        waitFor("the check", () -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(hasHit("TIME_MISMATCH_ERROR"));
        assertFalse(hasHit("CHECK_TIME_FAILED"));
    }

    @Test
    public void aFailedQueryIsReported() throws Exception {
        ntp.stop();
        SntpClientHelper.checkSystemTime(app);

        waitFor("the failure", () -> hasHit("CHECK_TIME_FAILED"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
