/*
 * Wraps an Android MediaPlayer that decodes a video into a SurfaceTexture for on-texture
 * rendering. It can instead hand playback to a FullscreenPlayback activity, or open a
 * WebViewActivity when the movie name maps to a string resource holding a URL. Callers run init,
 * setActivity and setupSurfaceTexture before load. load prepares the player asynchronously, and
 * onPrepared marks it READY and may start it; after that, play, pause, stop, seekTo and
 * updateVideoData drive it. A shared mCurrentState gates most methods, two locks guard the player
 * and the texture, and MediaPlayer callbacks feed buffering counters and timings that unload
 * reports to analytics.
 */
package com.obvimex.snaptales.VideoPlayback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.crashlytics.android.Crashlytics;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.analytics.TimingEvent;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.utils.ConnectionState;
import com.obvimex.snaptales.utils.OfflineViewManager;
import com.obvimex.snaptales.utils.Utils;
import com.obvimex.snaptales.utils.awsauth.ComputeAWSAuthorizationHeader;
import com.obvimex.snaptales.utils.com.obvimex.snaptales.utils.sntp.SntpClientHelper;

import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

// This is essentially an extended media player
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, ConnectionState.ConnectionStateChangeNotifier {

    /**
     * Lifecycle states held in mCurrentState. Most on-texture methods refuse while it is NOT_READY
     * or ERROR. getNumericType exposes each state as an int code.
     */
    public enum MEDIA_STATE {
        REACHED_END(0),
        PAUSED(1),
        STOPPED(2),
        PLAYING(3),
        READY(4),
        NOT_READY(5),
        ERROR(6),
        BUFFERING(7);

        private int type;

        MEDIA_STATE(int type) {
            this.type = type;
        }

        public int getNumericType() {
            return type;
        }
    }

    /**
     * Playback modes: load stores the requested mode and derives the mode it could actually set up
     * into mVideoType, which isPlayableOnTexture and isPlayableFullscreen test.
     */
    public enum MEDIA_TYPE {
        ON_TEXTURE(0),
        FULLSCREEN(1),
        ON_TEXTURE_FULLSCREEN(2),
        UNKNOWN(3);

        private int type;

        MEDIA_TYPE(int type) {
            this.type = type;
        }

        public int getNumericType() {
            return type;
        }
    }

    private static final String LOGTAG = "VIDEO_PLAYER_HELPER";

    /**
     * Kept from load to play so play can add extras before starting FullscreenPlayback; it stays
     * null unless a fullscreen mode was set up.
     */
    Intent mPlayerHelperActivityIntent = null;
    private MediaPlayer mMediaPlayer = null;
    private MEDIA_TYPE mVideoType = MEDIA_TYPE.UNKNOWN;
    private SurfaceTexture mSurfaceTexture = null;
    private Surface mSurface = null;
    /**
     * Last percentage onBufferingUpdate accepted from the current player; unload sends it as the
     * streaming percentage.
     */
    private int mCurrentBufferingPercentage = 0;
    /**
     * Counts stalls that began while PLAYING; load resets it to zero and unload reports it.
     */
    private int mCurrentBufferingTimes = 0;
    /**
     * Wall-clock time when prepareAsync was issued; onPrepared turns the elapsed time into the
     * prepare-time metric.
     */
    private long timeElapsedPrepareTime;
    /**
     * Sum of milliseconds between BUFFERING_START and BUFFERING_END. onPrepared clears it and
     * unload sends it in whole seconds, so 4500 ms is reported as 4.
     */
    private long timeBufferTime;
    /**
     * Start of the stall in progress; onInfo subtracts it from the time at BUFFERING_END.
     */
    private long timeBufferTimeCounter;
    /**
     * Set when preparation finishes; onBufferingUpdate reports the time elapsed since then once
     * buffering passes 99 percent.
     */
    private long timeStreamingTime;
    private String mMovieName = "";
    /**
     * This and the next two fields keep load's arguments so networkStateChanged can repeat the
     * same load after an error.
     */
    private MEDIA_TYPE mMediaTypeRequested = MEDIA_TYPE.UNKNOWN;
    private Boolean mPlayOnTextureImmediatelyRequested = false;
    private int mSeekPositionRequested = 0;
    private String mGAMovieNameLabel = "";
    /**
     * Texture name passed to setupSurfaceTexture, narrowed to a byte; updateVideoData hands it
     * back to the caller.
     */
    private byte mTextureID = 0;
    private Activity mParentActivity = null;
    /**
     * Starts NOT_READY. onPrepared sets READY, play sets PLAYING, and the callbacks move it to
     * BUFFERING, REACHED_END or ERROR. unload returns it to NOT_READY.
     */
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    /**
     * Copied from load's argument; onPrepared reads it to decide whether to start playback as soon
     * as preparation ends.
     */
    private boolean mShouldPlayImmediately = false;

    /**
     * Both locks stay null until init runs, so every method that locks them throws a
     * NullPointerException if called before init.
     */
    private ReentrantLock mMediaPlayerLock = null;
    private ReentrantLock mSurfaceTextureLock = null;

    public VideoPlayerHelper() {
    }

    /**
     * Creates the player and texture locks. It must run before load, unload, deinit or any
     * accessor that locks, and it always returns true.
     */
    public boolean init() {
        // thread synchronization
        mMediaPlayerLock = new ReentrantLock();
        mSurfaceTextureLock = new ReentrantLock();

        return true;
    }

    /**
     * The player is released first, then the texture is released and dropped.
     */
    public boolean deinit() {
        // unload takes and drops the player lock before the texture lock is taken here, so the two
        // locks are never held together in this method.
        unload();

        mSurfaceTextureLock.lock();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = null;
        mSurfaceTextureLock.unlock();

        return true;
    }

    /**
     * Returns true when it opens a web page, starts fullscreen playback, or sets up a player or
     * intent. Returns false when the player cannot be built or something is already loaded. Both
     * locks are taken in player-then-texture order and released on every return path.
     */
    @SuppressLint("NewApi")
    public boolean load(String filename, MEDIA_TYPE requestedType, boolean playOnTextureImmediately, int seekPosition, String movieNameLabel) {
        Boolean canBeOnTexture = false;
        Boolean canBeFullscreen = false;

        mMediaPlayerLock.lock();
        mSurfaceTextureLock.lock();
        boolean retVal = false;
        mMediaTypeRequested = requestedType;
        mPlayOnTextureImmediatelyRequested = playOnTextureImmediately;
        mGAMovieNameLabel = movieNameLabel;
        this.mCurrentBufferingTimes = 0;
        this.mSeekPositionRequested = seekPosition;
        mMovieName = filename;
        String url;
        // The movie name is looked up as a string resource name. getIdentifier returns 0 when no
        // such resource exists, which leaves url null.
        int uri = mParentActivity.getResources().getIdentifier(mMovieName, "string", mParentActivity.getPackageName());
        if (uri != 0)
            url = mParentActivity.getString(uri);
        else
            url = null;

        // A resource value longer than five characters is sent to WebViewActivity in the else
        // branch. A missing or shorter value means the name is treated as a video.
        if (url == null || url.length() <= 5) {
            // With the fullscreen preference on, on-texture setup is skipped entirely.
            // FullscreenPlayback starts at once with the seek position, and mCurrentState and
            // mVideoType are left as they were.
            if (SnapTalesPreferences.getPlayFullscreen()) {
                mPlayerHelperActivityIntent = new Intent(mParentActivity, FullscreenPlayback.class);
                mPlayerHelperActivityIntent.setAction(Intent.ACTION_VIEW);

                mPlayerHelperActivityIntent.putExtra("shouldPlayImmediately", true);
                mPlayerHelperActivityIntent.putExtra("currentSeekPosition", seekPosition);
                mPlayerHelperActivityIntent.putExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mPlayerHelperActivityIntent.putExtra("movieName", mMovieName);
                mPlayerHelperActivityIntent.putExtra("mGAMovieNameLabel", mGAMovieNameLabel);
                mParentActivity.startActivityForResult(mPlayerHelperActivityIntent, 1);
                retVal = true;

                // No finally block releases the locks, so every early return must unlock both
                // itself.
                mSurfaceTextureLock.unlock();
                mMediaPlayerLock.unlock();
                return retVal;
            }

            // A READY state or an existing player means a video is already set up. load then only
            // logs and returns false, so unload has to run before a new video can be loaded.
            if (mCurrentState != MEDIA_STATE.READY) {
                // create a new MediaPlayer if it wasn't already done
                if ((mMediaPlayer == null)) {
                    // only create media player and play if a surface texture is available and on texture playback was requested
                    if ((MEDIA_TYPE.ON_TEXTURE == requestedType) || (MEDIA_TYPE.ON_TEXTURE_FULLSCREEN == requestedType)) {
                        if (null == mSurfaceTexture) {
                            Timber.d("Can't load file to ON_TEXTURE because the Surface Texture is not ready");
                        } else {
                            try {
                                mMediaPlayer = new MediaPlayer();

                                Boolean tryOpenFromAsset = false;
                                AssetFileDescriptor afd = null;
                                if ((tryOpenFromAsset) && (null != afd)) {
                                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                } else {
                                    // OfflineViewManager.getVideoPath resolves the name to a path
                                    // or URL. A missing scheme, or one not starting with "http",
                                    // is read as a local file, so a plain file path is opened
                                    // directly. An https URL is streamed with the header
                                    // ComputeAWSAuthorizationHeader builds for that exact URL.
                                    String strFileUrl = OfflineViewManager.getVideoPath(mParentActivity, filename);
                                    Uri videoUri = Uri.parse(strFileUrl);
                                    if (TextUtils.isEmpty(videoUri.getScheme()) || !videoUri.getScheme().startsWith("http"))
                                    {
                                        // we have a local file
                                        mMediaPlayer.setDataSource(strFileUrl);
                                    }
                                    else {
                                        // stream with an authorization header
                                        mMediaPlayer.setDataSource(mParentActivity, videoUri, ComputeAWSAuthorizationHeader.getAuthorizationHeader(strFileUrl));
                                    }
                                }

                                // The stream type has to be set before preparation to take effect.
                                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                // async preparation
                                mMediaPlayer.prepareAsync();
                                // onPrepared is what moves the state to READY; until it fires,
                                // play and the accessors refuse to act.
                                mMediaPlayer.setOnPreparedListener(this);
                                mMediaPlayer.setOnBufferingUpdateListener(this);
                                mMediaPlayer.setOnCompletionListener(this);
                                mMediaPlayer.setOnErrorListener(this);
                                mMediaPlayer.setOnInfoListener(this);
                                // use surface texture as our surface, if one exists
                                mSurface = new Surface(mSurfaceTexture);
                                mMediaPlayer.setSurface(mSurface);
                                canBeOnTexture = true;
                                mShouldPlayImmediately = playOnTextureImmediately;
                                // Start point for the prepare-time metric, which is sent only when
                                // immediate playback was requested.
                                this.timeElapsedPrepareTime = System.currentTimeMillis();

                            } catch (Exception ex) {
                                Timber.e("Error while creating the MediaPlayer: " + ex.toString());
                                Crashlytics.logException(ex);
                                // The half-built player is dropped, so a later load starts afresh.
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.release();
                                    mMediaPlayer = null;
                                }

                                // ERROR leaves mVideoType unchanged and makes play and the
                                // accessors refuse until unload or networkStateChanged resets the
                                // state; load returns false here.
                                mCurrentState = MEDIA_STATE.ERROR;

                                mMediaPlayerLock.unlock();
                                mSurfaceTextureLock.unlock();
                                return retVal;
                            }
                        }
                    }

                    // if requested, use Android MediaPlayer to play fullscreen
                    if ((MEDIA_TYPE.FULLSCREEN == requestedType) || (MEDIA_TYPE.ON_TEXTURE_FULLSCREEN == requestedType)) {
                        mPlayerHelperActivityIntent = new Intent(mParentActivity, FullscreenPlayback.class);
                        mPlayerHelperActivityIntent.setAction(Intent.ACTION_VIEW);

                        canBeFullscreen = true;
                    }

                    // update the video type
                    if ((true == canBeFullscreen) && (true == canBeOnTexture)) {
                        mVideoType = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
                    } else if (true == canBeFullscreen) {
                        mVideoType = MEDIA_TYPE.FULLSCREEN;
                        // there is no feedback for fullscreen playback right now, assume it always works and directly set state to READY
                        mCurrentState = MEDIA_STATE.READY;
                    } else if (true == canBeOnTexture) {
                        mVideoType = MEDIA_TYPE.ON_TEXTURE;
                    } else {
                        mVideoType = MEDIA_TYPE.UNKNOWN;
                    }
                    retVal = true;

                } else {
                    Timber.d("Already loaded");
                }
            } else {
                Timber.d("Already loaded");
            }

            mSurfaceTextureLock.unlock();
            mMediaPlayerLock.unlock();
        } else {
            // The resource value is passed unchanged as the "url" extra, and no player is created.
            Intent webViewIntent = new Intent(mParentActivity, WebViewActivity.class);
            webViewIntent.putExtra("url", url);
            mParentActivity.startActivity(webViewIntent);
            retVal = true;
            mSurfaceTextureLock.unlock();
            mMediaPlayerLock.unlock();
        }
        return retVal;
    }

    // Unload the video
    public boolean unload() {
        // getCurrentPosition below takes this lock again, which works because a ReentrantLock lets
        // the holding thread re-enter. It returns -1 when the state is NOT_READY or ERROR, so the
        // watched length is then -1/1000 = 0. A position of 95000 ms is reported as 95.
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            try {
                SnapTalesAnalytics.sendTimings(TimingEvent.VIDEO_BUFFER_TIME, mGAMovieNameLabel, timeBufferTime / 1000);
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.VIDEO_LENGTH_WATCHED_TRACKING, mGAMovieNameLabel, getCurrentPosition() / 1000L);
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.VIDEO_BUFFER_TIMES, mGAMovieNameLabel, (long) getCurrentBufferingTimes());
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.VIDEO_STREAMING_PERCENTAGE, mGAMovieNameLabel, (long) getCurrentBufferingPercentage());
                // Any exception from the analytics calls or from stop is logged, and release still
                // runs afterwards.
                mMediaPlayer.stop();
            } catch (Exception ex) {
                Timber.e("Could not start playback");
                Crashlytics.logException(ex);
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        mMediaPlayerLock.unlock();

        // The state and type are reset after the lock is dropped. From then on, every gated method
        // refuses until a new load and prepare.
        mCurrentState = MEDIA_STATE.NOT_READY;

        // update the video type
        mVideoType = MEDIA_TYPE.UNKNOWN;

        return true;
    }

    // Returns whether this video can be played on texture.
    public boolean isPlayableOnTexture() {
        return ((MEDIA_TYPE.ON_TEXTURE == mVideoType) || (MEDIA_TYPE.ON_TEXTURE_FULLSCREEN == mVideoType));
    }

    // Returns whether this video can be played fullscreen.
    public boolean isPlayableFullscreen() {
        return ((MEDIA_TYPE.FULLSCREEN == mVideoType) || (MEDIA_TYPE.ON_TEXTURE_FULLSCREEN == mVideoType));
    }

    /**
     * Package-private read of the lifecycle state without locking.
     */
    MEDIA_STATE getStatus() {
        return mCurrentState;
    }

    // Returns the movie width.
    public int getVideoWidth() {
        int result = -1;

        // Returns -1 when the video is not on texture, is NOT_READY or ERROR, or has no player.
        if (!isPlayableOnTexture() || mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
            return result;
        }

        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            result = mMediaPlayer.getVideoWidth();
        }
        mMediaPlayerLock.unlock();

        return result;
    }

    // Returns the movie height.
    public int getVideoHeight() {
        int result = -1;

        if (!isPlayableOnTexture() || mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
            return result;
        }

        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            result = mMediaPlayer.getVideoHeight();
        }
        mMediaPlayerLock.unlock();

        return result;
    }

    // Returns the movie length
    public float getLength() {
        int result = -1;

        if (!isPlayableOnTexture() || mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
            return result;
        }

        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            // the following code converts msec to sec
            result = mMediaPlayer.getDuration() / 1000;
        }
        mMediaPlayerLock.unlock();

        return (float) result;
    }

    /**
     * currentPosition is in milliseconds. Fullscreen playback pauses any on-texture player and
     * passes the position to FullscreenPlayback. On-texture playback seeks and starts the player
     * directly.
     */
    public boolean play(boolean fullScreen, int currentPosition) {
        boolean result = false;

        if (fullScreen) {
            if (!isPlayableFullscreen()) {
                Timber.d("Cannot play this video fullscreen, it was not requested on load");
            } else {
                if (isPlayableOnTexture()) {
                    mMediaPlayerLock.lock();
                    if (mMediaPlayer == null) {
                        mMediaPlayerLock.unlock();
                        return result;
                    }

                    // The extras are added while the player lock is held, so the pause and the
                    // handoff to the activity happen together.
                    mPlayerHelperActivityIntent.putExtra("shouldPlayImmediately", true);
                    try {
                        mMediaPlayer.pause();
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        Timber.e("Could not pause playback");
                    }

                    mPlayerHelperActivityIntent.putExtra("currentSeekPosition", currentPosition);
                    mMediaPlayerLock.unlock();
                } else {
                    mPlayerHelperActivityIntent.putExtra("shouldPlayImmediately", true);
                    mPlayerHelperActivityIntent.putExtra("currentSeekPosition", currentPosition);
                }

                mPlayerHelperActivityIntent.putExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mPlayerHelperActivityIntent.putExtra("movieName", mMovieName);
                mPlayerHelperActivityIntent.putExtra("mGAMovieNameLabel", mGAMovieNameLabel);

                // Below Honeycomb the activity is started without a result; otherwise request code
                // 1 is used, matching load's fullscreen path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mParentActivity.startActivity(mPlayerHelperActivityIntent);
                } else {
                    mParentActivity.startActivityForResult(mPlayerHelperActivityIntent, 1);
                }

                result = true;
            }
        } else {
            if (!isPlayableOnTexture()) {
                Timber.d("Cannot play this video on texture, it was either not requested on load or is not supported on this plattform");

            } else {
                // READY, PAUSED, STOPPED, BUFFERING and REACHED_END all get through to the start
                // attempt.
                if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
                    Timber.d("Cannot play this video if it is not ready");
                    return result;
                } else {

                    mMediaPlayerLock.lock();

                    // After REACHED_END the requested position is ignored and playback restarts
                    // from zero, so play(false, 30000) after completion seeks to 0.
                    int savedPosition = 0;
                    if (mCurrentState != MEDIA_STATE.REACHED_END) {
                        savedPosition = currentPosition;
                    }

                    // A failed seek is only logged; the start is still attempted.
                    try {
                        mMediaPlayer.seekTo(savedPosition);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        Timber.e("Could not seek to position");
                    }

                    try {
                        mMediaPlayer.start();
                        // The state becomes PLAYING and the result true only if start did not
                        // throw.
                        mCurrentState = MEDIA_STATE.PLAYING;
                        result = true;
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        Timber.e("Could not start playback");
                    }
                    mMediaPlayerLock.unlock();
                    Timber.d("On Play ");
                }
            }
        }
        return result;
    }

    public boolean pause() {
        boolean result = false;

        if (!isPlayableOnTexture()) {
            return result;
        } else {
            if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
                return result;
            }

            result = false;

            mMediaPlayerLock.lock();

            // Nothing happens and false is returned unless the player reports that it is playing.
            if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
                try {
                    mMediaPlayer.pause();
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    Timber.e("Could not pause playback");
                }

                // PAUSED and true are set even when pause threw, because only the exception is
                // logged.
                result = true;
                mCurrentState = MEDIA_STATE.PAUSED;
            }

            mMediaPlayerLock.unlock();
            Timber.d("On Pause ");
        }

        return result;
    }

    public boolean stop() {
        boolean result = false;

        if (!isPlayableOnTexture()) {
            return result;
        } else {
            if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
                return result;
            }

            result = false;

            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                // STOPPED is set before stop is called, and true is returned even if stop throws.
                mCurrentState = MEDIA_STATE.STOPPED;

                try {
                    mMediaPlayer.stop();
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    Timber.e("Could not stop playback");
                }

                result = true;
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }

    @SuppressLint("NewApi")
    public byte updateVideoData() {
        byte result = -1;

        if (!isPlayableOnTexture()) {
            return result;
        } else {
            result = -1;
            mSurfaceTextureLock.lock();
            if (mSurfaceTexture != null) {
                if (mCurrentState == MEDIA_STATE.PLAYING) {
                    mSurfaceTexture.updateTexImage();
                }
                result = mTextureID;
            }
            mSurfaceTextureLock.unlock();
        }

        return result;
    }

    /**
     * Position in milliseconds. Returns true whenever a player exists, even if seekTo threw.
     */
    public boolean seekTo(int ms) {
        boolean result = false;

        if (!isPlayableOnTexture()) {
            return result;
        } else {
            if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
                return result;
            }

            result = false;

            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {

                try {
                    mMediaPlayer.seekTo(ms);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    Timber.e("Could not seek to position");
                }
                result = true;
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }

    /**
     * Playback position in milliseconds, or -1 when not on texture, NOT_READY, ERROR or without a
     * player.
     */
    public int getCurrentPosition() {
        int result = -1;

        if (!isPlayableOnTexture()) {
            return result;
        } else {
            if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
                return result;
            }

            result = -1;

            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                result = mMediaPlayer.getCurrentPosition();
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }

    // set volume for the media player
    public boolean setVolume(float volume) {
        boolean result = false;

        if (!isPlayableOnTexture()) {
            return result;
        } else {
            if (mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR) {
                return result;
            }

            result = false;

            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                mMediaPlayer.setVolume(volume, volume);
                result = true;
            }

            mMediaPlayerLock.unlock();
        }

        return result;
    }

    // current buffering percentage from the media player
    public int getCurrentBufferingPercentage() {
        return mCurrentBufferingPercentage;
    }

    // onBufferingUpdate callback
    public void onBufferingUpdate(MediaPlayer mp, int percentage) {
        Timber.d("onBufferingUpdate " + percentage);
        mMediaPlayerLock.lock();

        if (mMediaPlayer != null) {
            if (mp == mMediaPlayer) {
                mCurrentBufferingPercentage = percentage;
            }

            if ((mCurrentBufferingPercentage > 99)) {
                SnapTalesAnalytics.sendTimings(TimingEvent.VIDEO_STREAMING_TIME, mGAMovieNameLabel, Utils.getElapsedTimeInMS(timeStreamingTime));
            }
        }

        mMediaPlayerLock.unlock();
    }

    // Activity
    public void setActivity(Activity newActivity) {
        mParentActivity = newActivity;
    }

    // onCompletion callback
    public void onCompletion(MediaPlayer mp) {
        // Runs without a lock. REACHED_END makes the next on-texture play restart from zero.
        mCurrentState = MEDIA_STATE.REACHED_END;
    }

    @SuppressLint("NewApi")
    public boolean setupSurfaceTexture(int textureID) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mSurfaceTextureLock.lock();
            mSurfaceTexture = new SurfaceTexture(textureID);
            mTextureID = (byte) textureID;
            mSurfaceTextureLock.unlock();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @SuppressLint("NewApi")
    public void getSurfaceTextureTransformMatrix(float[] mtx) {
        mSurfaceTextureLock.lock();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.getTransformMatrix(mtx);
        }
        mSurfaceTextureLock.unlock();
    }

    // onPrepared callback
    public void onPrepared(MediaPlayer mp) {
        mCurrentState = MEDIA_STATE.READY;
        this.timeBufferTime = 0;
        this.timeStreamingTime = System.currentTimeMillis();
        if (mShouldPlayImmediately) {
            SnapTalesAnalytics.sendTimings(TimingEvent.VIDEO_PREPARE_TIME, mGAMovieNameLabel, Utils.getElapsedTimeInMS(timeElapsedPrepareTime));
            play(SnapTalesPreferences.getPlayFullscreen(), mSeekPositionRequested);
        }
    }

    // onError callback
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from other players are ignored and return false. Returning true marks the error
        // handled, so MediaPlayer does not go on to call onCompletion.
        boolean result = false;

        if ((mp == mMediaPlayer)) {
            String msg;

            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    msg = "Unspecified media player error";
                    break;

                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    msg = "Media server died";
                    break;

                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    msg = "The video is streamed and its container is not valid for progressive playback";
                    break;

                default:
                    msg = "Unknown error " + what;

            }

            Timber.e("Error while opening the file. Unloading the media player (" + msg + ", " + extra + ")");
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.VIDEO_STREAMING_ERROR, mGAMovieNameLabel + " - " + what, 1L);
            SntpClientHelper.checkSystemTime(mParentActivity);

            // unload resets the state to NOT_READY and clears the player. ERROR is set only after
            // it, so networkStateChanged can tell a failed load apart.
            unload();

            try {
                // Registers this helper for network changes only when the device is offline and
                // the source is an http(s) stream; local files are not retried.
                if (!ConnectionState.isOnline(mParentActivity)) {
                    String fileToPlay = OfflineViewManager.getVideoPath(mParentActivity, mMovieName);
                    Uri mUri = Uri.parse(fileToPlay);
                    if (null != mUri.getScheme() && mUri.getScheme().startsWith("http")) {
                        ConnectionState.setNWStateChangeNotifier(this);
                    }
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }

            mCurrentState = MEDIA_STATE.ERROR;
            result = true;
        }

        return result;
    }

    public int getCurrentBufferingTimes() {
        return mCurrentBufferingTimes;
    }

    /**
     * A stall is counted only if it began while PLAYING, so buffering before the first start adds
     * nothing. BUFFERING_END returns the state to PLAYING only if it is still BUFFERING. Always
     * returns false.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        mMediaPlayerLock.lock();

        if (mMediaPlayer != null) {
            if (mp == mMediaPlayer) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    this.timeBufferTimeCounter = System.currentTimeMillis();
                    if (mCurrentState == MEDIA_STATE.PLAYING) {
                        mCurrentBufferingTimes++;
                    }
                    mCurrentState = MEDIA_STATE.BUFFERING;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    timeBufferTime += System.currentTimeMillis() - timeBufferTimeCounter;
                    if (mCurrentState == MEDIA_STATE.BUFFERING) {
                        mCurrentState = MEDIA_STATE.PLAYING;
                    }
                }
            }
        }

        mMediaPlayerLock.unlock();
        return false;
    }

    // called when the network state changes
    public void networkStateChanged() {
        // reload the video if it previously failed with an error
        if (!TextUtils.isEmpty(mMovieName) && (mCurrentState == MEDIA_STATE.ERROR)) {
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.NETWORK_CONNECTION_RESET, mGAMovieNameLabel, 1L);
            mCurrentState = MEDIA_STATE.NOT_READY;
            load(mMovieName, mMediaTypeRequested, mPlayOnTextureImmediatelyRequested, getCurrentPosition(), mGAMovieNameLabel);
        }
    }
}
