/*
 * Drives the album subscription form against the sample album server. A known album name stores
 * the subscription, saves the album config in the app directory, records the name and starts the
 * viewer. An unknown name shows an error, re-enables the button and keeps the form open. When a
 * subscription is already stored the form goes straight on to the viewer, and names used before
 * are offered as suggestions.
 */
package com.obvimex.snaptales.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.obvimex.snaptales.R;
import com.obvimex.snaptales.SnapTalesTestCase;
import com.obvimex.snaptales.VideoPlayback.VideoPlayback;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.utils.StorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class AlbumSubscriptionActivityTest extends SnapTalesTestCase {

    @Test
    public void subscribingToALiveAlbumStoresItAndOpensTheViewer() {
        ActivityController<AlbumSubscriptionActivity> controller =
                Robolectric.buildActivity(AlbumSubscriptionActivity.class).setup();
        AlbumSubscriptionActivity activity = controller.get();

        ((AutoCompleteTextView) activity.findViewById(R.id.album_name)).setText("holiday");
        activity.findViewById(R.id.subscribe_button).performClick();
        // The subscription completes later, so the test polls until the form finishes.
        waitFor("the subscription", activity::isFinishing);

        assertTrue(new File(StorageUtils.getAppDirectory(app), "hol2026.xml").isFile());
        assertEquals("hol2026", SnapTalesPreferences.getSubscribedAlbum().getAlbumId());
        // The name just used is first in the stored list.
        assertEquals("holiday", SnapTalesPreferences.getPreUsedAlbumNames(app)[0]);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayback.class.getName(), next.getComponent().getClassName());
        assertTrue(hasHit("ENTER_NEW_ALBUM_SUCCESS", "holiday"));
        assertTrue(hasHit("TIME_TO_SUBSCRIBE_ALBUM"));
    }

    @Test
    public void anUnknownAlbumIsRefusedAndTheFormStays() {
        AlbumSubscriptionActivity activity = Robolectric.buildActivity(AlbumSubscriptionActivity.class).setup().get();

        ((AutoCompleteTextView) activity.findViewById(R.id.album_name)).setText("no-such-album");
        activity.findViewById(R.id.subscribe_button).performClick();
        // The wait treats the button being enabled again as the end of the refused request.
        waitFor("the refusal", () -> activity.findViewById(R.id.subscribe_button).isEnabled());

        assertEquals(activity.getString(R.string.error_invalid_subscribe, "no-such-album"),
                ((TextView) activity.findViewById(R.id.subscribe_result)).getText().toString());
        assertTrue(!activity.isFinishing());
        assertEquals(null, SnapTalesPreferences.getSubscribedAlbum());
        assertTrue(hasHit("ENTER_NEW_ALBUM_FAILURE", "no-such-album"));
    }

    @Test
    public void aStoredSubscriptionGoesOnToTheViewerAndUsedNamesAreSuggested() {
        AlbumSubscriptionActivity form = Robolectric.buildActivity(AlbumSubscriptionActivity.class).setup().get();
        // With no names recorded, the suggestion list starts empty.
        assertEquals(0, ((AutoCompleteTextView) form.findViewById(R.id.album_name)).getAdapter().getCount());

        subscribe("holiday");
        // subscribe does not record the name, so it is added here. After the subscription is
        // removed, a new form stays open and suggests it first.
        SnapTalesPreferences.updatePreUsedAlbumNames(app, "holiday");
        AlbumSubscriptionActivity activity = Robolectric.buildActivity(AlbumSubscriptionActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(VideoPlayback.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SnapTalesPreferences.removeSubscribedAlbum();
        AlbumSubscriptionActivity again = Robolectric.buildActivity(AlbumSubscriptionActivity.class).setup().get();
        assertEquals("holiday", ((AutoCompleteTextView) again.findViewById(R.id.album_name)).getAdapter().getItem(0));
    }
}
