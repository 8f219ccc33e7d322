/*
 * Checks SnapTalesPreferences on the shared test setup: two flags keep their swapped values once
 * their cache is cleared, a repeated subscription replaces the stored album, and used album names
 * come back once each, in first-use order, without blanks.
 */
package com.obvimex.snaptales.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvimex.snaptales.SnapTalesTestCase;
import com.obvimex.snaptales.database.dao.Album;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class SnapTalesPreferencesTest extends SnapTalesTestCase {

    @Test
    public void flagsAreTableRowsWithTheirDefaultsAndSurviveTheCache() {
        assertTrue(SnapTalesPreferences.getPlayFullscreen());
        assertFalse(SnapTalesPreferences.getEnableOfflineView());

        SnapTalesPreferences.swapPlayFullscreen();
        SnapTalesPreferences.swapEnableOfflineView();
        set(SnapTalesPreferences.class, "mFullScreenSettings", null);

        // With mFullScreenSettings set to null, these reads cannot use the cached object, so the
        // swapped values must come back from storage.
        assertFalse(SnapTalesPreferences.getPlayFullscreen());
        assertTrue(SnapTalesPreferences.getEnableOfflineView());
    }

    @Test
    public void aNewSubscriptionReplacesTheStoredAlbum() throws Exception {
        subscribe("holiday");
        Album stored = SnapTalesPreferences.getSubscribedAlbum();
        assertEquals("2099-12-31", stored.getEndDateString());

        File json = new File(albums, "holiday/album.json");
        // Moves the end date in holiday's album.json so the second subscribe reads a different
        // album; seeing 2098-01-31 afterwards shows the stored album was overwritten, not kept.
        Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath())).replace("2099-12-31", "2098-01-31").getBytes());
        subscribe("holiday");
        assertEquals("2098-01-31", SnapTalesPreferences.getSubscribedAlbum().getEndDateString());

        SnapTalesPreferences.removeSubscribedAlbum();
        assertNull(SnapTalesPreferences.getSubscribedAlbum());
        // Removing the subscription also leaves no Album row for holiday.
        assertNull(Album.getAlbum("holiday"));
    }

    @Test
    public void usedAlbumNamesAreKeptOnceEach() {
        SnapTalesPreferences.updatePreUsedAlbumNames(app, "holiday");
        SnapTalesPreferences.updatePreUsedAlbumNames(app, "wedding");
        SnapTalesPreferences.updatePreUsedAlbumNames(app, "holiday");
        // The empty name adds nothing, and the repeated holiday keeps its first place.
        SnapTalesPreferences.updatePreUsedAlbumNames(app, "");

        assertArrayEquals(new String[]{"holiday", "wedding"}, SnapTalesPreferences.getPreUsedAlbumNames(app));
    }
}
