/*
 * Full-screen player that continues a movie from a position passed in the intent and hands back
 * where it stopped. onCreate reads the extras, builds a SurfaceView and a MediaPlayer, and
 * prepares the source asynchronously. onPrepared then seeks and optionally starts, while
 * surfaceCreated attaches the display whenever the surface is ready. Back, completion or a failure
 * to open all end through finishWithPosition, which reports the seconds watched and returns the
 * name and position as the activity result.
 */
package com.obvimex.snaptales.VideoPlayback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.crashlytics.android.Crashlytics;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.utils.OfflineViewManager;
import com.obvimex.snaptales.utils.awsauth.ComputeAWSAuthorizationHeader;

import timber.log.Timber;

/**
 * Plays a movie full screen from the given position, from the local copy or the signed URL. On
 * back or at the end it returns the movie's name and the position it stopped at.
 */
public class FullscreenPlayback extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    private MediaPlayer mMediaPlayer;
    private String mMovieName;
    private String mGAMovieNameLabel;
    /**
     * Start position in milliseconds; it is also what gets returned when the player never got
     * prepared.
     */
    private int mSeekPosition;
    private boolean mShouldPlayImmediately;
    /**
     * Set by onPrepared; until then finishWithPosition returns mSeekPosition instead of asking the
     * player.
     */
    private boolean mPrepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults when an extra is absent: landscape, start at 0, and not started after
        // preparing.
        setRequestedOrientation(intent.getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        mMovieName = intent.getStringExtra("movieName");
        mGAMovieNameLabel = intent.getStringExtra("mGAMovieNameLabel");
        mSeekPosition = intent.getIntExtra("currentSeekPosition", 0);
        mShouldPlayImmediately = intent.getBooleanExtra("shouldPlayImmediately", false);

        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        try {
            String path = OfflineViewManager.getVideoPath(this, mMovieName);
            Uri uri = Uri.parse(path);
            // http and https sources get request headers from the authorisation helper; anything
            // else is opened as a local file path.
            if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
                mMediaPlayer.setDataSource(this, uri, ComputeAWSAuthorizationHeader.getAuthorizationHeader(path));
            } else {
                mMediaPlayer.setDataSource(path);
            }
            // Returns at once; onPrepared runs when the source is ready.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Timber.e(e, "Could not open the movie " + mMovieName);
            Crashlytics.logException(e);
            finishWithPosition();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // The seek comes before start so playback begins at the saved point.
        mMediaPlayer.seekTo(mSeekPosition);
        if (mShouldPlayImmediately) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishWithPosition();
    }

    @Override
    public void onBackPressed() {
        finishWithPosition();
    }

    private void finishWithPosition() {
        // For example, stopping at 95400 ms reports 95 seconds watched, since the division is
        // whole-number.
        int position = mPrepared ? mMediaPlayer.getCurrentPosition() : mSeekPosition;
        SnapTalesAnalytics.sendEvent(AnalyticsEvent.VIDEO_LENGTH_WATCHED_FULLSCREEN, mGAMovieNameLabel, position / 1000L);
        Intent result = new Intent();
        // Uses the same extra keys as the incoming intent, so the caller can pass the result
        // straight into a later launch.
        result.putExtra("movieName", mMovieName);
        result.putExtra("currentSeekPosition", position);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player whichever way the screen ended.
        mMediaPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display can attach before or after preparation, as the two happen independently.
        mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
