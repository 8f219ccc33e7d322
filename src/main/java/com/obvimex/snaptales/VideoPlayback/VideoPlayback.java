/*
 * Runs the camera augmented-reality screen for the subscribed album: it reads the album's tracking
 * configuration, starts the tracking session, and plays each target's movie either on the tracked
 * image or full screen. onCreate parses the album XML and sets NUM_TARGETS, then either
 * re-subscribes the album in an AsyncTask or goes straight to initializeSnapTales, which starts
 * the session and builds the video helper, movie names and tap handling. When onInitARDone reports
 * success, it creates the GL view, renderer, camera and options menu, and the overlay turns
 * transparent. mSeekPosition, the fullscreen preference and the overlay's LoadingDialogHandler are
 * shared by the tap handlers, lifecycle methods, menu commands and the download-progress methods.
 */
package com.obvimex.snaptales.VideoPlayback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.DataSet;
import com.qualcomm.vuforia.ObjectTracker;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tracker;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vuforia;
import com.obvimex.snaptales.R;
import com.obvimex.snaptales.VideoPlayback.VideoPlayerHelper.MEDIA_STATE;
import com.obvimex.snaptales.Vuforia.QCARConfig;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.analytics.TimingEvent;
import com.obvimex.snaptales.app.AlbumSubscriptionActivity;
import com.obvimex.snaptales.app.AppEula;
import com.obvimex.snaptales.app.ISnapTalesControl;
import com.obvimex.snaptales.app.SnapTalesException;
import com.obvimex.snaptales.app.SnapTalesSession;
import com.obvimex.snaptales.customview.ProgressWheel;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.database.dao.Album;
import com.obvimex.snaptales.navigationmenu.SnapTalesMenu;
import com.obvimex.snaptales.navigationmenu.SnapTalesMenuGroup;
import com.obvimex.snaptales.navigationmenu.SnapTalesMenuInterface;
import com.obvimex.snaptales.satlujrest.http.SubscribeAlbum;
import com.obvimex.snaptales.utils.HapticFeedback;
import com.obvimex.snaptales.utils.LoadingDialogHandler;
import com.obvimex.snaptales.utils.OfflineViewManager;
import com.obvimex.snaptales.utils.OfflineViewManager.DOWNLOAD_STATE;
import com.obvimex.snaptales.utils.SnapTalesGLView;
import com.obvimex.snaptales.utils.StorageUtils;
import com.obvimex.snaptales.utils.Texture;
import com.obvimex.snaptales.utils.Utils;
import com.obvimex.snaptales.utils.com.obvimex.snaptales.utils.sntp.SntpClientHelper;

import java.io.File;
import java.util.Vector;

import timber.log.Timber;

/**
 * This class renders video augmentation (including on-texture playback) on the
 * targets of the subscribed album.
 */
public class VideoPlayback extends Activity implements ISnapTalesControl, SnapTalesMenuInterface {
    /**
     * Command ids given to the menu items in setSnapTalesMenuSettings and dispatched in
     * menuProcess; each must be distinct, because the switch there matches on the id alone.
     */
    private static final int CMD_BACK = -1;
    private static final int CMD_AUTOFOCUS = 2;
    private static final int CMD_FLASH = 3;
    private static final int CMD_FULLSCREEN_VIDEO = 4;
    private static final int CMD_CAMERA_FRONT = 5;
    private static final int CMD_CAMERA_REAR = 6;
    private static final int CMD_ANALYTICS_STATUS = 10;
    private static final int CMD_OFFLINE_VIEW = 11;
    private static final int CMD_EULA = 12;
    private static final int CMD_OPENSOURCE = 7;

    private static final int CMD_ALBUM_REFRESH = 8;
    private static final int CMD_ALBUM_NEW = 9;

    private static final String LOGTAG = "Video_Playback";

    /**
     * Same object as this; kept so that anonymous listeners, the AsyncTask and the background
     * reload thread can reach the activity.
     */
    Activity mActivity;

    private SnapTalesGLView mGlView;
    private VideoPlaybackRenderer mRenderer;

    /**
     * Resume position for the on-texture movie. pauseVideo, onPause, the single-tap handler and
     * the full-screen result write it, and it is read when movies are reloaded in onResume or
     * replayed in swapFullScreen.
     */
    public int mSeekPosition = 0;

    /**
     * Icons for the renderer, loaded in a fixed order by loadTextures; the renderer receives this
     * same vector, so reordering loadTextures changes which icon sits at each index.
     */
    private Vector<Texture> mTextures;

    /**
     * Tracking data set built from the album XML in doLoadTrackersData and released in
     * doUnloadTrackersData; null while none is loaded.
     */
    DataSet albumTracker = null;

    boolean mIsDroidDevice = false;

    // Called when the activity first starts or the user navigates back to an
    // activity.
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);

        mActivity = this;

        // The album's XML is parsed once here. Any exception while reading it wipes the
        // subscription and sends the user back to subscribe, and the return skips session setup
        // entirely. NUM_TARGETS, the number of tracking entries, sizes the movie-name and
        // texture-id arrays used later.
        try {
            Album album = SnapTalesPreferences.getSubscribedAlbum();
            QCARConfig qcarConfig = QCARConfig.getPojo(new File(StorageUtils.getAppDirectory(mActivity), album.getAlbumId() + ".xml"));
            QCARConfig.setQcarConfig(qcarConfig);
            NUM_TARGETS = qcarConfig.tracking.size();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

            Toast.makeText(this, "Stored album properties is corrupted. Please subscribe again.", Toast.LENGTH_LONG).show();
            startOver();
            return;
        }
        initializeSnapTalesSession();
    }

    private void initializeSnapTalesSession() {

        // Start timestamp for the viewer-start timing sent in onInitARDone, so the measured time
        // also covers any album refresh done first.
        timeElapsed = System.currentTimeMillis();
        vuforiaAppSession = new SnapTalesSession(this);

        // The overlay is inflated before either branch, so the loading or refresh indicator is on
        // screen while the subscription task or AR start-up runs.
        startLoadingAnimation();

        // A pending refresh, set by the album-refresh menu command before recreate, first
        // re-subscribes the album; initializeSnapTales then runs only from the task's success
        // path.
        if (SnapTalesPreferences.getRefreshAlbum()) {
            AlbumSubscriptionTask refreshAlbumTask = new AlbumSubscriptionTask(
                    SnapTalesPreferences.getSubscribedAlbum().getAlbumName());
            refreshAlbumTask.execute();
        } else {
            initializeSnapTales();
        }

    }

    private void initializeSnapTales() {
        // Starts the session with this activity as its control object. initApplicationAR later
        // reads mTextures, mVideoPlayerHelper and mMovieName, which the rest of this method fills.
        vuforiaAppSession.initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mTextures = new Vector<Texture>();
        loadTextures();

        // We register a gesture listener in order to capture taps over the
        // video; specifically we want to capture double tap, so that we can
        // enter full-screen mode

        GestureDetector.SimpleOnGestureListener mSimpleListener = new GestureDetector.SimpleOnGestureListener();
        // Until this runs mGestureDetector is null, and onTouchEvent then consumes every touch
        // without acting on it.
        mGestureDetector = new GestureDetector(getApplicationContext(), mSimpleListener);

        // Create the video player helper that handles the playback of the movie
        // for the targets:
        mVideoPlayerHelper = new VideoPlayerHelper();
        mVideoPlayerHelper.init();
        mVideoPlayerHelper.setActivity(this);

        // Read the movie names of the targets from the album configuration:
        mMovieName = new String[NUM_TARGETS];
        // One movie name per target, taken in order from the album's tracking entries; index i
        // here is the target index later passed to requestLoad. If reading the config fails, the
        // remaining entries stay null.
        try {
            QCARConfig qcarConfig = QCARConfig.getPojo(this);
            for (int i = 0; i < NUM_TARGETS; i++) {
                mMovieName[i] = qcarConfig.tracking.get(i).getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Set the double tap listener:
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            public boolean onDoubleTap(MotionEvent e) {
                boolean result = false;
                // A double tap inside the tracked target toggles full-screen playback through the
                // menu's fullscreen checkbox. Before onInitARDone builds the menu that checkbox is
                // null, so the tap is still consumed but nothing changes.
                if (mRenderer != null && mRenderer.isTapOnScreenInsideTarget(e.getX(), e.getY())) {
                    // Handle double tap: toggle the full screen setting
                    if (mFullScreenCheck != null) {
                        mFullScreenCheck.setChecked(!SnapTalesPreferences.getPlayFullscreen());
                    }
                    result = true;
                }
                return result;
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                // We do not react to this event
                return false;
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap inside the target plays or pauses the movie on the texture. PAUSED, READY,
                // STOPPED and REACHED_END all start playback in the mode given by the fullscreen
                // preference, and PLAYING pauses and saves the position. A movie that can only
                // play full screen opens there from the helper's current position.
                boolean result = false;
                // Handle on tap
                if (mRenderer != null && mRenderer.isTapOnScreenInsideTarget(e.getX(), e.getY())) {
                    // Check how we need to handle the tap

                    if (mVideoPlayerHelper.isPlayableOnTexture()) {
                        // If the movie is not playing we start it,
                        // otherwise we pause it
                        if ((mVideoPlayerHelper.getStatus() == MEDIA_STATE.PAUSED)
                                || (mVideoPlayerHelper.getStatus() == MEDIA_STATE.READY)
                                || (mVideoPlayerHelper.getStatus() == MEDIA_STATE.STOPPED)
                                || (mVideoPlayerHelper.getStatus() == MEDIA_STATE.REACHED_END)) {
                            // Play the video
                            // First we need to check if the video has reached
                            // the end of the media on playback, in which case
                            // we restart from the beginning
                            if (mVideoPlayerHelper.getStatus() == MEDIA_STATE.REACHED_END) {
                                // Example: a movie that ended at position 95000 is reset to 0
                                // here, so the next tap replays it from the start instead of
                                // seeking to its end.
                                mSeekPosition = 0;
                            }
                            Timber.d("mSeekPosition : " + mSeekPosition);

                            // After play starts, the position is read back from the helper and
                            // kept in mSeekPosition for later resumes.
                            mVideoPlayerHelper.play(SnapTalesPreferences.getPlayFullscreen(), mSeekPosition);
                            // Remember the current seek position to resume
                            // video play
                            mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                        } else if (mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING) {
                            pauseVideo();

                        }
                    } else
                    // If the movie can only be played in full screen, play it there
                    if (mVideoPlayerHelper.isPlayableFullscreen()) {
                        mVideoPlayerHelper.play(true, mVideoPlayerHelper.getCurrentPosition());
                    }

                    result = true;
                }
                return result;
            }

        });
    }

    // We want to load specific textures from the APK, which we will later
    // use for rendering.
    private void loadTextures() {
        // Load order fixes each icon's index in mTextures: 0 play, 1 busy, 2 error.
        mTextures.add(Texture.loadTextureFromResources(getResources(), R.drawable.play));
        mTextures.add(Texture.loadTextureFromResources(getResources(), R.drawable.busy));
        mTextures.add(Texture.loadTextureFromResources(getResources(), R.drawable.error));
    }

    // Called when the activity will start interacting with the user.
    @Override
    protected void onResume() {
        Timber.d("onResume");
        super.onResume();

        // This is needed for some Droid devices to force portrait
        if (mIsDroidDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // If resumeAR throws, the focus restore is skipped, but the GL view and movies are still
        // resumed below. Continuous autofocus is reapplied only after onInitARDone has finished
        // (mIsInitialized) and only if it was successfully enabled there or by the menu.
        try {
            vuforiaAppSession.resumeAR();
            if (mIsInitialized && mContAutofocus) {
                // Restore the continuous auto-focus mode if it was enabled
                // before:
                CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
            }

        } catch (SnapTalesException e) {
            Timber.e(e.getString());
            Crashlytics.logException(e);
        }

        // Resume the GL view:
        if (mGlView != null) {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }

        // Each target's movie is reloaded, because onPause unloads the helper. Normally every
        // target gets mSeekPosition. After a return from full screen, only the movie that played
        // there resumes at the returned position and the others restart at 0. Example: with three
        // targets and the index-1 movie returned at 12000, index 1 loads at 12000 and indexes 0
        // and 2 load at 0. On the first resume the renderer does not exist yet, and
        // initApplicationAR issues the initial loads instead.
        if (mRenderer != null) {
            for (int i = 0; i < NUM_TARGETS; i++) {
                // If a media player is available, resume playback if it is
                // currently suspended, else initialize it:

                if (!mReturningFromFullScreen) {
                    mRenderer.requestLoad(i, mMovieName[i], mSeekPosition, true);
                } else {
                    if (movieBeingPlayedInFullScreen != null && movieBeingPlayedInFullScreen.compareTo(mMovieName[i]) == 0) {
                        mRenderer.requestLoad(i, mMovieName[i], mSeekPosition, true);
                    } else {
                        mRenderer.requestLoad(i, mMovieName[i], 0, true);
                    }
                }
            }
        }

        // Cleared so that a later resume without a full-screen round trip takes the normal path.
        // Android delivers onActivityResult after onPause and before onResume, so the flag set
        // there survives until here even though onPause also clears it.
        mReturningFromFullScreen = false;

        // The offline video reload runs off the UI thread; OfflineViewManager.unload in onPause
        // undoes it, and its failures are only logged.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    OfflineViewManager.reload((VideoPlayback) mActivity);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Timber.e(e, "Exception while downloading videos: " + e.toString());
                }
            }
        }).start();

    }

    /**
     * Re-subscribes the named album off the UI thread during an album refresh. The result text is
     * shown whatever the outcome. Success continues to initializeSnapTales and failure drops the
     * subscription through startOver. The refresh flag is cleared in both cases, so the next start
     * does not refresh again.
     */
    public class AlbumSubscriptionTask extends AsyncTask<Void, Void, Boolean> {
        private final String mAlbumName;
        private String returnVal;

        AlbumSubscriptionTask(String albumName) {
            mAlbumName = albumName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SubscribeAlbum subscribeAlbum = new SubscribeAlbum(mActivity);
            SubscribeAlbum.SubscribeAlbumResult ret = subscribeAlbum.subscribeAlbum(mAlbumName);
            returnVal = ret.resultStr;
            return ret.result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Toast.makeText(mActivity, returnVal, Toast.LENGTH_LONG).show();
            if (success) {
                initializeSnapTales();
            } else {
                startOver();
            }
            SnapTalesPreferences.setRefreshAlbum(false);
        }

    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the full-screen playback result. The orientation is forced back to
        // portrait for any result code. Only RESULT_OK carries the movie name and seek position,
        // which defaults to 0; onResume uses them to resume that one movie.
        switch (requestCode) {
            case 1: {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                {
                    if (resultCode == RESULT_OK) {
                        movieBeingPlayedInFullScreen = data.getStringExtra("movieName");
                        mReturningFromFullScreen = true;
                        mSeekPosition = data.getIntExtra("currentSeekPosition", 0);
                        Timber.d("On return seek position : " + mSeekPosition);
                    }
                }
                break;
            }
        }
    }


    // Callback for configuration changes the activity handles itself
    @Override
    public void onConfigurationChanged(Configuration config) {
        Timber.d("onConfigurationChanged");
        super.onConfigurationChanged(config);

        vuforiaAppSession.onConfigurationChanged();
    }

    // Called when the system is about to start resuming a previous activity.
    @Override
    protected void onPause() {
        Timber.d("onPause");
        super.onPause();
        // Mirrors onResume: background downloads stop and the GL view is hidden and paused. The
        // on-texture movie position is saved before the player is unloaded, so onResume can reload
        // the movie at the same spot.
        OfflineViewManager.unload();

        if (mGlView != null) {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }

        // store the current seek position of the video
        if (mVideoPlayerHelper != null && mVideoPlayerHelper.isPlayableOnTexture()) {
            mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
            mVideoPlayerHelper.unload();
        }

        mReturningFromFullScreen = false;

        // The flash is switched off through its menu item on every pause. The item is handled as a
        // CheckBox before Jelly Bean MR1 and from Lollipop on, and as a Switch in between, so the
        // cast follows that split.
        if (mFlashOptionView != null && mFlash) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((CheckBox) mFlashOptionView).setChecked(false);
            } else {
                ((Switch) mFlashOptionView).setChecked(false);
            }
        }

        // vuforiaAppSession is null when onCreate returned early on a bad album config, hence the
        // check.
        try {
            if (vuforiaAppSession != null) {
                vuforiaAppSession.pauseAR();
            }
        } catch (SnapTalesException e) {
            Timber.e(e.getString());
            Crashlytics.logException(e);
        }
    }

    // The final call you receive before your activity is destroyed.
    @Override
    protected void onDestroy() {
        Timber.d("onDestroy");
        super.onDestroy();

        // Teardown releases the video player, stops the AR session, then drops the textures. Each
        // step checks for null, so it tolerates onCreate having bailed out before these objects
        // were created.
        if (mVideoPlayerHelper != null) {
            mVideoPlayerHelper.deinit();
        }
        mVideoPlayerHelper = null;

        try {
            if (vuforiaAppSession != null) {
                vuforiaAppSession.stopAR();
            }
        } catch (SnapTalesException e) {
            Timber.e(e.getString());
            Crashlytics.logException(e);
        }

        // Unload texture:
        if (mTextures != null) {
            mTextures.clear();
            mTextures = null;
        }

        // Only a request; the runtime may ignore it.
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Pausing first saves the current position in mSeekPosition before the activity is left.
        if (mVideoPlayerHelper != null) {
            pauseVideo();
        }

        super.onBackPressed();
    }

    /**
     * Builds the camera overlay shown before and during AR start-up: the fullscreen icon chosen
     * from the preference, the loading handler's view references, and a black background that
     * onInitARDone later makes transparent. The handler's views must be set here before any method
     * messages it or touches mDownloadProgressWheel or mFullScreenButton.
     */
    private void startLoadingAnimation() {

        mUILayout = (RelativeLayout) View.inflate(this, R.layout.camera_overlay, null);


        ImageView fullScreenButton = (ImageView) mUILayout
                .findViewById(R.id.camera_overlay_fullscreen_image);

        if (SnapTalesPreferences.getPlayFullscreen()) {
            fullScreenButton.setImageResource(R.drawable.fullscreenon);
        } else {
            fullScreenButton.setImageResource(R.drawable.fullscreenoff);
        }

        mUILayout.setVisibility(View.VISIBLE);
        mUILayout.setBackgroundColor(Color.BLACK);

        // Gets a reference to the loading dialog
        loadingDialogHandler.mLoadingDialogContainer = mUILayout.findViewById(R.id.loading_indicator);
        loadingDialogHandler.mLoadingDescriptionTextView = (TextView) mUILayout.findViewById(R.id.loading_indicator_text);
        loadingDialogHandler.mLoadingAlbumNameTextView = (TextView) mUILayout.findViewById(R.id.loading_indicator_album_name);
        loadingDialogHandler.mTopButtons = mUILayout.findViewById(R.id.camera_view_top_buttons);
        loadingDialogHandler.mFullScreenButton = fullScreenButton;
        loadingDialogHandler.mDownloadProgressWheel = (ProgressWheel) mUILayout.findViewById(R.id.progressBarWheel);
        loadingDialogHandler.mToolTipRelativeLayout = (ToolTipRelativeLayout) mUILayout.findViewById(R.id.download_tooltip_id);
        // Shows the loading indicator at start

        if (SnapTalesPreferences.getRefreshAlbum()) {
            // During an album re-subscription the refresh text is shown instead of the generic
            // loading dialog.
            loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_REFRESH_TEXT);
        } else {
            loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_LOADING_DIALOG);
        }

        // Adds the inflated layout to the view
        addContentView(mUILayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addTopButtonHandlers();

    }

    private void addTopButtonHandlers() {
        mUILayout.findViewById(R.id.camera_overlay_top_settings_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HapticFeedback.performButtonPressed(getApplicationContext());
                flipMenu();
            }
        });

        // Without a flash the button is hidden but keeps its space (INVISIBLE, not GONE). With a
        // flash, a tap sets the flash menu item to the opposite of mFlash; nothing happens until
        // the menu exists.
        if (Utils.flashPresent(mActivity)) {
            mUILayout.findViewById(R.id.camera_overlay_top_flash_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFlashOptionView!=null) {
                        HapticFeedback.performButtonPressed(getApplicationContext());
                        // True when the item's class is Switch or one of its supertypes; any other
                        // class is treated as a CheckBox.
                        if (mFlashOptionView.getClass().isAssignableFrom(Switch.class)) {
                            ((Switch) mFlashOptionView).setChecked(!mFlash);
                        } else {
                            ((CheckBox) mFlashOptionView).setChecked(!mFlash);
                        }
                    }
                }
            });
        } else {
            mUILayout.findViewById(R.id.camera_overlay_top_flash_ll).setVisibility(View.INVISIBLE);
        }

        mUILayout.findViewById(R.id.camera_overlay_top_exit_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HapticFeedback.performButtonPressed(getApplicationContext());
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.POWER_OFF);
                finish();
            }
        });
        // The fullscreen icon toggles the same menu checkbox as a double tap on the target.
        mUILayout.findViewById(R.id.camera_overlay_fullscreen_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullScreenCheck!=null) {
                    HapticFeedback.performButtonPressed(getApplicationContext());
                    mFullScreenCheck.setChecked(!SnapTalesPreferences.getPlayFullscreen());
                }
            }
        });
    }


    /**
     * Shows or hides the options menu and sends the settings analytics event only when opening it;
     * returns false when the menu has not been built yet.
     */
    private boolean flipMenu() {
        boolean result;
        if (mSnapTalesMenu != null) {
            if (mSnapTalesMenu.isMenuDisplaying()) {
                mSnapTalesMenu.hideMenu();
            } else {
                mSnapTalesMenu.showMenu();
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.VIEWER_SETTINGS);
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds the GL view and renderer once the session is up. It requests a 16-bit depth buffer
     * and no stencil, and the surface is translucent only when Vuforia requires alpha. Each
     * target's movie is queued at position 0 and starts at once only if the start-immediately
     * preference is set. Every entry of videoPlaybackTextureID is reset to -1.
     */
    private void initApplicationAR() {
        // Create OpenGL ES view:
        int depthSize = 16;
        int stencilSize = 0;
        boolean translucent = Vuforia.requiresAlpha();

        mGlView = new SnapTalesGLView(this);
        mGlView.init(translucent, depthSize, stencilSize);

        mRenderer = new VideoPlaybackRenderer(this, vuforiaAppSession);
        mRenderer.setTextures(mTextures);
        mRenderer.setVideoPlayerHelper(mVideoPlayerHelper);

        for (int i = 0; i < NUM_TARGETS; i++) {
            mRenderer.requestLoad(i, mMovieName[i], 0,SnapTalesPreferences.getStartImmediately(mActivity));
        }

        mGlView.setRenderer(mRenderer);

        mRenderer.targetPositiveDimensions.setData(new float[]{0.0f, 0.0f, 0.0f});

        for (int i = 0; i < NUM_TARGETS; i++) {
            mRenderer.videoPlaybackTextureID[i] = -1;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Process the Gestures
        boolean result = false;

        // Before initializeSnapTales has created the detector, all touches are swallowed.
        // Afterwards taps go to the gesture detector first, and the menu only gets events the
        // detector did not consume.
        if (mGestureDetector == null) result = true;
        else {
            result = mGestureDetector.onTouchEvent(event);
            if (!result && mSnapTalesMenu != null) {
                result = mSnapTalesMenu.processEvent(event);
            }
        }

        return result;
    }

    @Override
    public boolean doInitTrackers() {
        // Initialize the image tracker:

        TrackerManager trackerManager = TrackerManager.getInstance();
        // Creating the object tracker is a precondition for doLoadTrackersData, doStartTrackers
        // and doStopTrackers. Each of them looks it up again through TrackerManager and fails when
        // it is missing.
        Tracker tracker = trackerManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            Timber.d("Failed to initialize ImageTracker.");
            return false;
        }

        return true;
    }


    @Override
    public boolean doLoadTrackersData() {

        TrackerManager trackerManager = TrackerManager.getInstance();
        // Returns true only when the tracker exists, a data set is created, the album XML loads
        // from its absolute path, and the set is activated; this is the same <albumId>.xml file
        // parsed in onCreate. A failed load or activation leaves albumTracker set, so
        // doUnloadTrackersData still releases it.
        ObjectTracker imageTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        if (imageTracker == null) {
            Timber.d("Failed to load tracking data set because the ObjectTracker has not" + " been initialized.");
            return false;
        } else {
            // Create the data sets:
            albumTracker = imageTracker.createDataSet();

            if (albumTracker == null) {
                Timber.d("Failed to create a new tracking data.");
                return false;
            } else {
                Album subscribedAlbum = SnapTalesPreferences.getSubscribedAlbum();
                boolean result = false;
                if (!albumTracker.load(new File(StorageUtils.getAppDirectory(this), subscribedAlbum.getAlbumId()+".xml").getAbsolutePath(), DataSet.STORAGE_TYPE.STORAGE_ABSOLUTE)) {
                    Timber.d("Failed to load data set.");
                } else if (!imageTracker.activateDataSet(albumTracker)) {
                    Timber.d("Failed to activate data set.");
                } else {
                    Timber.d("Successfully loaded and activated data set.");
                    result = true;
                }
                return result;
            }
        }
    }


    @Override
    public boolean doStartTrackers() {
        // Start the tracker:
        boolean result = true;
        Tracker imageTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (imageTracker != null) {
            // One image target is tracked at a time, matching the single mVideoPlayerHelper this
            // activity holds.
            imageTracker.start();
            // Track one image target at a time
            Vuforia.setHint(Vuforia.HINT.HINT_NUM_SIMULTANEOUS_IMAGE_TARGETS, 1);
        } else
            result = false;

        return result;
    }


    @Override
    public boolean doStopTrackers() {

        boolean result = true;

        // Stop the tracker:
        Tracker imageTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (imageTracker != null)
            imageTracker.stop();
        else
            result = false;

        return result;
    }


    @Override
    public boolean doUnloadTrackersData() {
        // Indicate if the trackers were unloaded correctly
        boolean result = true;

        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker imageTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        if (imageTracker == null) {
            Timber.d("Failed to destroy the tracking data set because the ObjectTracker has not" + " been initialized.");
            return false;
        }

        if (albumTracker != null) {
            // The data set is deactivated before it is destroyed, and destruction is attempted
            // even if deactivation fails.
            if (!imageTracker.deactivateDataSet(albumTracker)) {
                Timber.d("Failed to destroy the tracking data set because the data set could not be"
                        + " deactivated.");
                result = false;
            }
            if (!imageTracker.destroyDataSet(albumTracker)) {
                Timber.d("Failed to destroy the tracking data set.");
                result = false;
            }
            // The reference is dropped even when deactivation or destruction failed; in that
            // case the result reports false.
            albumTracker = null;
        }

        return result;
    }


    @Override
    public boolean doDeinitTrackers() {
        // Indicate if the trackers were deinitialized correctly
        boolean result;

        TrackerManager tManager = TrackerManager.getInstance();
        result = tManager.deinitTracker(ObjectTracker.getClassType());

        return result;
    }


    @Override
    public void onInitARDone(SnapTalesException e) {

        // On success the order is: build the renderer, add the GL view, bring the overlay in
        // front, start the camera, set focus and build the menu. mIsInitialized is set last, so
        // onResume restores focus only after all of that has happened. On failure the error is
        // logged and the activity finishes.
        if (e == null) {
            initApplicationAR();

            mRenderer.mIsActive = true;

            // Now add the GL surface view. It is important
            // that the OpenGL ES surface view gets added
            // BEFORE the camera is started and video
            // background is configured.
            addContentView(mGlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Sets the UILayout to be drawn in front of the camera
            mUILayout.bringToFront();

            // Elapsed time runs from initializeSnapTalesSession, so it covers the album refresh as
            // well as AR start-up.
            SnapTalesAnalytics.sendTimings(TimingEvent.VIEWER_START_TIME,
                    SnapTalesPreferences.getSubscribedAlbum().getAlbumName(),
                    Utils.getElapsedTimeInMS(timeElapsed));

            loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.HIDE_LOADING_DIALOG);

            loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_TOP_BUTTONS);

            // Sets the layout background to transparent
            mUILayout.setBackgroundColor(Color.TRANSPARENT);

            try {
                // A camera start failure is only logged; the focus setup and menu creation still
                // go ahead.
                vuforiaAppSession.startAR(CameraDevice.CAMERA.CAMERA_DEFAULT);
            } catch (SnapTalesException ex) {
                Timber.e(ex.getString());
                Crashlytics.logException(ex);
            }

            // mContAutofocus records whether continuous autofocus took effect; onResume and the
            // autofocus command check it.
            boolean result = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);

            if (result)
                mContAutofocus = true;
            else
                Timber.e("Unable to enable continuous autofocus");

            // The menu is built only here, so mFullScreenCheck, mFlashOptionView and
            // mCompoundButton stay null until this point, and the tap and button handlers check
            // for that.
            mSnapTalesMenu = new SnapTalesMenu(this, this, getString(R.string.display_app_name_onstart) + " Options", mGlView, mUILayout, null);

            setSnapTalesMenuSettings();

            // Caching starts once the session is running; the refresh and new-album commands
            // remove it before leaving this album.
            QCARConfig.startCaching(mActivity);

            mIsInitialized = true;
            showToast(String.format(getString(R.string.album_subscribed_succesfully), SnapTalesPreferences.getSubscribedAlbum().getAlbumName()));

        } else {
            Timber.e(e.getString());
            finish();
        }
    }


    @Override
    public void onQCARUpdate(State state) {
    }


    /**
     * Menu checkbox for full-screen playback, registered under CMD_FULLSCREEN_VIDEO; the double
     * tap and the fullscreen icon toggle it.
     */
    CompoundButton mFullScreenCheck;

    private void setSnapTalesMenuSettings() {
        // The menu has three groups: album actions (refresh, offline view), settings (flash,
        // fullscreen), and an untitled group with licences, EULA, analytics opt-in and back.
        // Initial checked states come from the stored preferences. The flash item always starts
        // unchecked, matching mFlash.
        SnapTalesMenuGroup group = mSnapTalesMenu.addGroup("Album \"" + SnapTalesPreferences.getSubscribedAlbum().getAlbumName() + "\"", true);
        group.addTextItem(getString(R.string.menu_album_refresh), CMD_ALBUM_REFRESH);
        mCompoundButton = (CompoundButton) group.addSelectionItem(getString(R.string.offline_view_check),
                getString(R.string.offline_view_check_help),
                CMD_OFFLINE_VIEW, SnapTalesPreferences.getEnableOfflineView(), false);

        group = mSnapTalesMenu.addGroup("Settings", true);
        mFlashOptionView = group.addSelectionItem(getString(R.string.menu_flash), CMD_FLASH, false);
        mFullScreenCheck = (CompoundButton) group.addSelectionItem(getString(R.string.menu_playFullscreenVideo), CMD_FULLSCREEN_VIDEO, SnapTalesPreferences.getPlayFullscreen());

        group = mSnapTalesMenu.addGroup("", false);
        group.addTextItem(getString(R.string.menu_opensource), CMD_OPENSOURCE);
        group.addTextItem(getString(R.string.menu_eula), CMD_EULA);
        group.addSelectionItem(getString(R.string.menu_allowAnalytics), CMD_ANALYTICS_STATUS, SnapTalesPreferences.getAnalyticStatus(this));
        group.addTextItem(getString(R.string.menu_back), CMD_BACK);

        mSnapTalesMenu.attachMenu();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // Once the menu exists, the hardware menu key opens or closes it; other keys, and menu
        // presses before then, go to the default handling.
        if (mSnapTalesMenu != null && keyCode == KeyEvent.KEYCODE_MENU) {
            result = flipMenu();
        } else result = super.onKeyUp(keyCode, event);

        return result;

    }

    /**
     * Runs the action for a menu command id. The result is true except when a focus, flash or
     * camera change fails; unknown ids do nothing and return true.
     */
    public boolean menuProcess(int command) {

        boolean result = true;

        switch (command) {
            case CMD_BACK:
                finish();
                break;

            case CMD_FLASH:
                result = flipFlash();
                break;

            case CMD_AUTOFOCUS:

                // Toggles between normal and continuous autofocus. mContAutofocus changes only
                // when the camera accepts the new mode; on failure the old mode stays and a toast
                // explains it.
                if (mContAutofocus) {
                    result = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL);

                    if (result) {
                        mContAutofocus = false;
                    } else {
                        showToast(getString(R.string.menu_contAutofocus_error_off));
                        Timber.e(getString(R.string.menu_contAutofocus_error_off));
                    }
                } else {
                    result = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);

                    if (result) {
                        mContAutofocus = true;
                    } else {
                        showToast(getString(R.string.menu_contAutofocus_error_on));
                        Timber.e(getString(R.string.menu_contAutofocus_error_on));
                    }
                }

                break;


            case CMD_FULLSCREEN_VIDEO:
                swapFullScreen();
                break;

            // Switching camera first turns the flash off through its menu item. It then stops
            // tracking and fully releases the current camera before startAR opens the chosen one.
            // Trackers are restarted even if that start failed, and the failure is reported
            // through the result.
            case CMD_CAMERA_FRONT:
            case CMD_CAMERA_REAR:

                // Turn off the flash
                if (mFlashOptionView != null && mFlash) {

                    ((CompoundButton) mFlashOptionView).setChecked(false);
                }

                doStopTrackers();

                CameraDevice.getInstance().stop();
                CameraDevice.getInstance().deinit();

                try {
                    vuforiaAppSession.startAR(command == CMD_CAMERA_FRONT ? CameraDevice.CAMERA.CAMERA_FRONT : CameraDevice.CAMERA.CAMERA_BACK);
                } catch (SnapTalesException e) {
                    showToast(e.getString());
                    Timber.e(e.getString());
                    Crashlytics.logException(e);
                    result = false;
                }

                doStartTrackers();

                break;
            case CMD_OPENSOURCE: {
                Intent i = new Intent(getApplicationContext(), LibsActivity.class);
                // Passes the app's string resource fields to the about-libraries screen, along
                // with the title, theme and app details it shows.
                i.putExtra("ABOUT_LIBRARIES_FIELDS", Libs.toStringArray(R.string.class.getFields()));
                i.putExtra("ABOUT_LIBRARIES_VERSION", true);
                i.putExtra("ABOUT_LIBRARIES_LICENSE", true);

                i.putExtra("ABOUT_LIBRARIES_TITLE", getResources().getString(R.string.menu_opensource));
                i.putExtra("ABOUT_LIBRARIES_THEME", R.style.Theme_AppCompat);

                i.putExtra("ABOUT_LIBRARIES_APP_ABOUT_ICON", true);
                i.putExtra("ABOUT_LIBRARIES_APP_ABOUT_VERSION", true);
                i.putExtra("ABOUT_LIBRARIES_APP_ABOUT_DESCRIPTION", getResources().getString(R.string.app_description));

                startActivity(i);
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.OPEN_SOURCE_SETTINGS);
                break;
            }

            // Marks the album for refresh, drops caching and recreates the activity; the new
            // onCreate sees the flag and re-subscribes through AlbumSubscriptionTask before AR
            // starts.
            case CMD_ALBUM_REFRESH:
                mSnapTalesMenu.hideMenu();

                SnapTalesPreferences.setRefreshAlbum(true);
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.REFRESH_ALBUM_SETTINGS,
                        SnapTalesPreferences.getSubscribedAlbum().getAlbumName(),
                        1l);
                QCARConfig.removeCaching(mActivity);
                recreate();
                break;

            // Drops caching and, through startOver, the subscription, then returns to the album
            // subscription screen.
            case CMD_ALBUM_NEW:
                mSnapTalesMenu.hideMenu();

                QCARConfig.removeCaching(mActivity);

                SnapTalesAnalytics.sendEvent(AnalyticsEvent.NEW_ALBUM_SETTINGS,
                        SnapTalesPreferences.getSubscribedAlbum().getAlbumName(),
                        1l);
                startOver();
                break;

            // The stored opt-in is toggled first, then read back and applied to analytics, so
            // analytics follows the stored value.
            case CMD_ANALYTICS_STATUS:
                SnapTalesPreferences.swapAnalyticStatus(this);

                Boolean analyticsStatus = SnapTalesPreferences.getAnalyticStatus(this);
                SnapTalesAnalytics.setGAStatus(analyticsStatus);
                break;

            // Offline viewing is toggled by the manager, which is handed the offline-view menu
            // checkbox kept from setSnapTalesMenuSettings.
            case CMD_OFFLINE_VIEW:
                OfflineViewManager.swapOfflineView(mActivity, mCompoundButton);
                break;

            case CMD_EULA:
                new AppEula(this).show();
                break;
        }

        return result;
    }


    /**
     * Whether the torch is on, as last confirmed by the camera; it starts false, like the flash
     * menu item.
     */
    private boolean mFlash = false;

    /**
     * Asks for the opposite torch state and flips mFlash only if the camera accepts. The error
     * text follows the state before the attempt: with mFlash false, a failure means turning the
     * torch on failed, which gives menu_flash_error_on.
     */
    private boolean flipFlash() {
        boolean result = CameraDevice.getInstance().setFlashTorchMode(!mFlash);

        if (result) {
            mFlash = !mFlash;
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.FLASH_ACTIVATED);
        } else {
            showToast(getString(mFlash ? R.string.menu_flash_error_off : R.string.menu_flash_error_on));
            Timber.e(getString(mFlash ? R.string.menu_flash_error_off : R.string.menu_flash_error_on));
        }

        return result;
    }

    /**
     * The analytics event reflects the direction of the swap, read before the preference flips.
     * After the flip, the icon and tooltip show the new mode. A playing movie is paused, which
     * saves mSeekPosition, and restarted in the new mode from that same position.
     */
    private void swapFullScreen() {

        if (SnapTalesPreferences.getPlayFullscreen()) {
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.SWAP_TO_TRACK_SCREEN);
        } else {
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.SWAP_TO_FULL_SCREEN);
        }

        SnapTalesPreferences.swapPlayFullscreen();

        if (SnapTalesPreferences.getPlayFullscreen()) {
            loadingDialogHandler.mFullScreenButton.setImageResource(R.drawable.fullscreenon);
            loadingDialogHandler.showFullScreenToolTip(true);
        } else {
            loadingDialogHandler.mFullScreenButton.setImageResource(R.drawable.fullscreenoff);
            loadingDialogHandler.showFullScreenToolTip(false);
        }

        if (mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING) {
            pauseVideo();
            mVideoPlayerHelper.play(SnapTalesPreferences.getPlayFullscreen(), mSeekPosition);
        }
    }


    /**
     * The position is read before pausing, so a later play, reload or mode switch resumes where
     * playback stopped.
     */
    public boolean pauseVideo() {
        mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
        return mVideoPlayerHelper.pause();

    }

    /**
     * Clears the stored subscription, opens the subscription screen on a cleared task, and
     * finishes this activity. It runs when the album config is unreadable, when a refresh fails,
     * or when a new album is chosen.
     */
    private void startOver() {
        SnapTalesPreferences.removeSubscribedAlbum();
        Intent intent = new Intent(mActivity, AlbumSubscriptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Resets the wheel and shows it after initialDelay ms. The optional STARTED tooltip goes
     * through showToolTip and so appears 500 ms after the wheel. With the default
     * INITIAL_DELAY_DOWNLOADBAR of 1000, the wheel shows at 1000 ms and the tooltip at 1500 ms.
     */
    public void showDownloadProgressWheel(Boolean showToolTip, int initialDelay) {
        loadingDialogHandler.mDownloadProgressWheel.setProgress(0);
        loadingDialogHandler.mDownloadProgressWheel.setText("D");
        loadingDialogHandler.sendEmptyMessageDelayed(LoadingDialogHandler.SHOW_DOWNLOAD_PROGRESSBAR, initialDelay);

        if (showToolTip) {
            showToolTip(DOWNLOAD_STATE.STARTED, initialDelay);
        }
    }

    public void showDownloadProgressWheel() {
        showDownloadProgressWheel(true, INITIAL_DELAY_DOWNLOADBAR);
    }

    /**
     * Delays in milliseconds for the download wheel: when it first appears, and how long the
     * finished state stays before it is hidden.
     */
    public static final int INITIAL_DELAY_DOWNLOADBAR = 1000;//1sec
    public static final int DOWNLOAD_FINISHED_DELAY = 6500;//6.5sec
    /**
     * Number of tracking entries in the album config, set in onCreate. It is static, so it holds
     * the value from the last album loaded by any instance.
     */
    public static int NUM_TARGETS;

    /**
     * Ends the download display. If the wheel never became visible, it is shown at once without
     * the start tooltip so the final state is seen. With noCaching the wheel gets 0 and "0/N".
     * Otherwise it gets 360 and "N/N" (for four targets, "4/4"), with the error tooltip if any
     * download failed earlier. The wheel is hidden 6500 ms later.
     */
    public void hideDownloadProgressWheel(Boolean noCaching) {
        if (loadingDialogHandler.mDownloadProgressWheel.getVisibility() != View.VISIBLE) {
            showDownloadProgressWheel(false, 0);
        }

        if (noCaching) {
            updateDownloadProgressWheel(0, "0/" + NUM_TARGETS);
            showToolTip(DOWNLOAD_STATE.NO_CACHING, 0);
        } else {
            updateDownloadProgressWheel(360, NUM_TARGETS + "/" + NUM_TARGETS);
            if (mDownloadFailed) {
                showToolTip(DOWNLOAD_STATE.FINISHED_WITH_ERROR, 0);
            } else {
                showToolTip(DOWNLOAD_STATE.FINISHED, 0);
            }
        }
        loadingDialogHandler.sendEmptyMessageDelayed(LoadingDialogHandler.HIDE_DOWNLOAD_PROGRESSBAR, DOWNLOAD_FINISHED_DELAY);
    }

    /**
     * Packs the value and label into a Bundle on an UPDATE message, so the handler applies them to
     * the wheel instead of this method touching the view.
     */
    public void updateDownloadProgressWheel(int downloadPercentage, String progressText) {
        Bundle b = new Bundle();
        b.putInt(LoadingDialogHandler.DOWNLOAD_PERCENTAGE, downloadPercentage);
        b.putString(LoadingDialogHandler.DOWNLOAD_PROGRESS_TEXT, progressText);
        Message msg = new Message();

        msg.what = LoadingDialogHandler.UPDATE_DOWNLOAD_PROGRESSBAR;
        msg.setData(b);
        loadingDialogHandler.sendMessage(msg);
    }

    /**
     * Set at the end of onInitARDone; until then onResume does not reapply continuous focus.
     */
    boolean mIsInitialized = false;
    private boolean mContAutofocus = false;
    /**
     * Set by errorDownloadProgressWheel and never cleared in this class, so one error makes the
     * final tooltip FINISHED_WITH_ERROR for the rest of this instance's life.
     */
    private boolean mDownloadFailed = false;

    /**
     * Puts the wheel at 0 with the given text, records the failure for hideDownloadProgressWheel,
     * and shows the ERROR tooltip 500 ms later.
     */
    public void errorDownloadProgressWheel(String progressText) {
        SntpClientHelper.checkSystemTime(this);
        Bundle b = new Bundle();
        b.putInt(LoadingDialogHandler.DOWNLOAD_PERCENTAGE, 0);
        b.putString(LoadingDialogHandler.DOWNLOAD_PROGRESS_TEXT, progressText);
        Message msg = new Message();

        msg.what = LoadingDialogHandler.UPDATE_DOWNLOAD_PROGRESSBAR;
        msg.setData(b);
        loadingDialogHandler.sendMessage(msg);

        mDownloadFailed = true;

        showToolTip(DOWNLOAD_STATE.ERROR, 0);
    }

    /**
     * Every tooltip is delayed by an extra 500 ms on top of initialDelay; the state's id goes to
     * the handler as a text resource id.
     */
    void showToolTip(DOWNLOAD_STATE downloadState, int initialDelay) {
        Bundle b = new Bundle();
        b.putInt(LoadingDialogHandler.TOOLTIP_TXT_RESID, downloadState.id);
        Message msg = new Message();

        msg.what = LoadingDialogHandler.SHOW_DOWNLOAD_TOOLTIP;
        msg.setData(b);
        loadingDialogHandler.sendMessageDelayed(msg, initialDelay + 500);
    }

    /**
     * Name of the movie last returned from full-screen playback; onResume compares it with each
     * target's movie to pick which one resumes at mSeekPosition.
     */
    private String movieBeingPlayedInFullScreen = null;

    /**
     * Created in initializeSnapTalesSession; stays null if onCreate bailed out on a bad album
     * config.
     */
    SnapTalesSession vuforiaAppSession;
    // Movie for the Targets:
    private String[] mMovieName = null;

    // A boolean to indicate whether we come from full screen:
    private boolean mReturningFromFullScreen = false;

    // Gesture detection
    private GestureDetector mGestureDetector = null;

    // The view to display the special UI controls (controls, focus)

    private RelativeLayout mUILayout;

    // The helper class used to control the playback of movies:
    private VideoPlayerHelper mVideoPlayerHelper = null;

    private SnapTalesMenu mSnapTalesMenu;

    private View mFlashOptionView;

    private CompoundButton mCompoundButton;

    /**
     * Created with the activity, but its view fields are only assigned in startLoadingAnimation.
     */
    LoadingDialogHandler loadingDialogHandler = new LoadingDialogHandler(this);

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Start time from System.currentTimeMillis taken in initializeSnapTalesSession;
     * Utils.getElapsedTimeInMS turns it into the reported start-up time.
     */
    private long timeElapsed;
}
