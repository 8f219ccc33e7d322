/*
 * Runs SubscribeAlbum.subscribeAlbum into each way it refuses and checks the false result with its
 * message: an album that is disabled or past its end date, no active network, a stopped album
 * server, and a storage bucket that rejects the request signature. Extra albums are written as
 * folders under the shared albums directory, and refused subscriptions leave no album stored.
 */
package com.obvimex.snaptales.satlujrest.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obvimex.snaptales.R;
import com.obvimex.snaptales.SnapTalesTestCase;
import com.obvimex.snaptales.database.SnapTalesPreferences;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import standin.StorageBucket;

public class SubscribeAlbumTest extends SnapTalesTestCase {

    /**
     * Writes album.json with the given enabled flag and end date, and copies holiday's hol2026.xml
     * as <name>-id.xml, so each new album has a target file named after its albumId; it needs the
     * holiday folder to exist.
     */
    private void addAlbum(String name, int enabled, String endDate) throws Exception {
        File folder = new File(albums, name);
        folder.mkdirs();
        Files.write(new File(folder, "album.json").toPath(), ("{\"albumName\":\"" + name + "\",\"albumId\":\"" + name
                + "-id\",\"description\":\"\",\"enabled\":" + enabled + ",\"endDateString\":\"" + endDate
                + "\",\"storageBucket\":\"snaptales-albums\"}").getBytes());
        Files.copy(new File(albums, "holiday/hol2026.xml").toPath(), new File(folder, name + "-id.xml").toPath());
    }

    private SubscribeAlbum.SubscribeAlbumResult subscribeTo(String name) {
        return new SubscribeAlbum(app).subscribeAlbum(name);
    }

    @Test
    public void disabledAndExpiredAlbumsAreNotActive() throws Exception {
        addAlbum("disabled", 0, "2099-12-31");
        addAlbum("expired", 1, "2001-01-01");

        // Disabled and expired albums share one message; the test tells them apart only by the
        // ALBUM_EXPIRED hit carrying the expired album's name.
        for (String name : new String[]{"disabled", "expired"}) {
            SubscribeAlbum.SubscribeAlbumResult result = subscribeTo(name);
            assertFalse(result.result);
            assertEquals("Album not active", result.resultStr);
        }
        assertNull(SnapTalesPreferences.getSubscribedAlbum());
        assertEquals(true, hasHit("ALBUM_EXPIRED", "expired"));
    }

    @Test
    public void offlineAsksToCheckTheConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric reports the device as offline here.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SubscribeAlbum.SubscribeAlbumResult result = subscribeTo("holiday");
        assertFalse(result.result);
        assertEquals(app.getString(R.string.check_connection_message), result.resultStr);
    }

    @Test
    public void anUnreachableServerGivesTheNoNetworkMessage() {
        // With the album server down the request cannot connect, and the app reports that as no
        // network rather than as offline.
        albumServer.stop();

        SubscribeAlbum.SubscribeAlbumResult result = subscribeTo("holiday");
        assertFalse(result.result);
        assertEquals(app.getString(R.string.album_subscribed_unsuccesfully_nonetwork), result.resultStr);
    }

    @Test
    public void aBucketThatRefusesTheSignatureGivesTheDownloadError() throws Exception {
        StorageBucket otherAccount = new StorageBucket(albums, "AWS_ACCESS_KEY_ID", "another secret");
        // Points the app's storage at a bucket over the same albums whose signing secret differs,
        // so the download is refused.
        System.setProperty("snaptales.storage", otherAccount.url());
        try {
            SubscribeAlbum.SubscribeAlbumResult result = subscribeTo("holiday");
            assertFalse(result.result);
            assertEquals(app.getString(R.string.error_field_download), result.resultStr);
            assertNull(SnapTalesPreferences.getSubscribedAlbum());
        } finally {
            otherAccount.stop();
        }
    }
}
