package com.obvimex.snaptales.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        waitFor("the subscription", activity::isFinishing);

        assertTrue(new File(StorageUtils.getAppDirectory(app), "hol2026.xml").isFile());
        assertEquals("hol2026", SnapTalesPreferences.getSubscribedAlbum().getAlbumId());
        assertEquals("holiday", SnapTalesPreferences.getPreUsedAlbumNames(app)[0]);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayback.class.getName(), next.getComponent().getClassName());
        assertTrue(hasHit("ENTER_NEW_ALBUM_SUCCESS", "holiday"));
        assertTrue(hasHit("TIME_TO_SUBSCRIBE_ALBUM"));
    }
}
