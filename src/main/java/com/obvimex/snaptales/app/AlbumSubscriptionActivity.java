/*
 * Entry screen that skips straight to the AR viewer when a subscribed album is already stored.
 * Otherwise it shows a form for an album name, with suggestions from names used before. Tapping
 * subscribe runs the request in a background task that locks the button and shows progress. On
 * success it records the name, sends analytics and opens the viewer; on failure the form stays
 * open with the message shown.
 */
package com.obvimex.snaptales.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvimex.snaptales.R;
import com.obvimex.snaptales.VideoPlayback.VideoPlayback;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.analytics.TimingEvent;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.satlujrest.http.SubscribeAlbum;
import com.obvimex.snaptales.utils.Utils;

/**
 * The launcher: with a stored subscription it goes on to the viewer, else it asks for an album's
 * name and subscribes to it.
 */
public class AlbumSubscriptionActivity extends Activity {

    private AutoCompleteTextView mAlbumName;
    private Button mSubscribeButton;
    private View mProgress;
    private TextView mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a person with a subscription never sees the form.
        if (SnapTalesPreferences.getSubscribedAlbum() != null) {
            openViewer();
            return;
        }

        setContentView(R.layout.activity_album_subscription);
        mAlbumName = (AutoCompleteTextView) findViewById(R.id.album_name);
        mSubscribeButton = (Button) findViewById(R.id.subscribe_button);
        mProgress = findViewById(R.id.subscribe_progress);
        mResult = (TextView) findViewById(R.id.subscribe_result);

        mAlbumName.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                SnapTalesPreferences.getPreUsedAlbumNames(this)));
        mSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace is trimmed, and an empty name sends nothing.
                String albumName = mAlbumName.getText().toString().trim();
                if (!albumName.isEmpty()) {
                    new SubscriptionTask(albumName).execute();
                }
            }
        });
    }

    private void openViewer() {
        startActivity(new Intent(this, VideoPlayback.class));
        // Finishing removes this screen, so pressing back in the viewer does not return here.
        finish();
    }

    private class SubscriptionTask extends AsyncTask<Void, Void, SubscribeAlbum.SubscribeAlbumResult> {
        private final String mName;
        private long mStartTime;

        SubscriptionTask(String name) {
            mName = name;
        }

        @Override
        protected void onPreExecute() {
            mStartTime = System.currentTimeMillis();
            // Disabled while the request runs so a second tap cannot start a duplicate.
            mSubscribeButton.setEnabled(false);
            mProgress.setVisibility(View.VISIBLE);
            mResult.setText("");
        }

        @Override
        protected SubscribeAlbum.SubscribeAlbumResult doInBackground(Void... params) {
            // Network call made off the UI thread; the result carries a success flag and a
            // message.
            return new SubscribeAlbum(AlbumSubscriptionActivity.this).subscribeAlbum(mName);
        }

        @Override
        protected void onPostExecute(SubscribeAlbum.SubscribeAlbumResult result) {
            mProgress.setVisibility(View.GONE);
            mSubscribeButton.setEnabled(true);
            mResult.setText(result.resultStr);
            Toast.makeText(AlbumSubscriptionActivity.this, result.resultStr, Toast.LENGTH_LONG).show();
            if (result.result) {
                // Only a name that succeeded joins the suggestions for next time.
                SnapTalesPreferences.updatePreUsedAlbumNames(AlbumSubscriptionActivity.this, mName);
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.ENTER_NEW_ALBUM_SUCCESS, mName, 1L);
                // Time from the tap to the reply: a start of 1000 and an end of 3500 ms gives
                // 2500.
                SnapTalesAnalytics.sendTimings(TimingEvent.TIME_TO_SUBSCRIBE_ALBUM, mName, Utils.getElapsedTimeInMS(mStartTime));
                openViewer();
            } else {
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.ENTER_NEW_ALBUM_FAILURE, mName, 1L);
            }
        }
    }
}
