/*
 * Downloads an album's videos for offline viewing and decides whether each video plays from a
 * local file or a remote URL. A settings switch flips the stored offline flag through confirmation
 * dialogs. downloadNextVideo walks the config's tracking targets one at a time: it enqueues each
 * video with the system DownloadManager, stores its download id in preferences, and advances only
 * when it is called again. Static state is shared by every caller: a weak reference to the
 * VideoPlayback screen, a Timer that polls progress into that screen's wheel, and a
 * DownloadManager fetched once. setActivity and reload attach the screen, and unload stops the
 * timer and detaches it.
 */
package com.obvimex.snaptales.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CompoundButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.obvimex.snaptales.R;
import com.obvimex.snaptales.VideoPlayback.VideoPlayback;
import com.obvimex.snaptales.Vuforia.ImageTarget;
import com.obvimex.snaptales.Vuforia.QCARConfig;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.analytics.TimingEvent;
import com.obvimex.snaptales.database.SnapTalesPreferences;
import com.obvimex.snaptales.database.dao.Album;
import com.obvimex.snaptales.utils.awsauth.ComputeAWSAuthorizationHeader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OfflineViewManager {

    /**
     * Fetched lazily by getDownloadManager from the first context it is given and reused for every
     * later query, enqueue and remove.
     */
    private static DownloadManager downloadManager;
    /**
     * Used as both the initial delay and the period of the progress poll, in milliseconds.
     */
    public static final int DELAY = 1000;//1 second

    /**
     * Replaced by a new Timer in startProgressTimer, because a cancelled Timer cannot accept new
     * tasks; every cancel call stops whichever instance is current.
     */
    private static Timer mTimer = new Timer("DownloadProgressUpdate");

    /**
     * Weak so this static field does not keep the screen alive; every use checks both the
     * reference and its referent.
     */
    private static WeakReference<VideoPlayback> mActivity;

    /**
     * Stored as the current video to mark a new run, so getNextVideoToBeDownloaded returns the
     * first target and stamps the start time.
     */
    private static final String START_DOWNLOADING = "START_DOWNLOADING";
    /**
     * Stored as the current video once no target is left; downloadNextVideo stops on it and reload
     * will not restart polling.
     */
    private static final String FINISHED_DOWNLOADING = "FINISHED_DOWNLOADING";

    /**
     * Chooses the action from the stored preference, not from the state of the switch. A switch
     * that already shows the stored state, as after "No" sets it back, asks for nothing.
     */
    public static void swapOfflineView(final Activity activity, final CompoundButton compoundButton) {
        // With a null button the check is skipped and the action always follows the preference.
        if (compoundButton != null && compoundButton.isChecked() == SnapTalesPreferences.getEnableOfflineView()) {
            return;
        }
        if (SnapTalesPreferences.getEnableOfflineView()) {
            disableOfflineCaching(activity, compoundButton);
        } else {
            enableOfflineCaching(activity, compoundButton);
        }
    }

    /**
     * swapEnableOfflineView toggles rather than sets, so this only enables caching because
     * swapOfflineView calls it when the flag is off.
     */
    private static void enableOfflineCaching(final Activity activity, final CompoundButton compoundButton) {
        SnapTalesPreferences.swapEnableOfflineView();
        if (activity != null) {
            QCARConfig.startCaching(activity);
        }
        new SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(activity.getResources().getString(R.string.offline_view_enabled_title))
                .setContentText(activity.getResources().getString(R.string.offline_view_enabled_content))
                .show();

        // Falls back to "New Album" as the event label when no album is subscribed.
        SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_ENABLED
                , SnapTalesPreferences.getSubscribedAlbum() != null ? SnapTalesPreferences.getSubscribedAlbum().getAlbumName() : "New Album"
                , 1l);
    }

    private static void disableOfflineCaching(final Activity activity, final CompoundButton compoundButton) {
        // The buttons are reversed: the cancel button, labelled "Yes", disables caching, and the
        // confirm button, labelled "No", keeps it.
        new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(activity.getResources().getString(R.string.offline_view_alert_title))
                .setContentText(activity.getResources().getString(R.string.offline_warning))
                .setCancelText("Yes")
                .setConfirmText("No")
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Reuses the open dialog as a success message with only an OK button; the
                        // earlier "No" listener is cleared so OK no longer re-checks the switch.
                        sDialog.setTitleText(activity.getResources().getString(R.string.offline_view_disabled_title))
                                .setContentText(activity.getResources().getString(R.string.caching_disabled))
                                .setConfirmText("OK")
                                .setConfirmClickListener(null)
                                .showCancelButton(false)
                                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        // The preference is flipped only here, so closing the dialog any other way
                        // leaves caching enabled.
                        OfflineViewManager._disableOfflineView(activity);
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        if (compoundButton != null) {
                            // Puts the switch back on; the preference is still true, so the
                            // resulting change reaches swapOfflineView and returns early.
                            compoundButton.setChecked(true);
                        }
                    }
                })
                .show();
    }

    /**
     * Stops progress polling and hides the wheel before flipping the flag and removing cached
     * data, so the timer does not keep updating after caching is off.
     */
    private static void _disableOfflineView(final Activity activity) {
        mTimer.cancel();
        if (mActivity != null && mActivity.get() != null) {
            VideoPlayback videoPlayback = mActivity.get();
            if (videoPlayback != null) {
                videoPlayback.hideDownloadProgressWheel(true);
            }
        }
        SnapTalesPreferences.swapEnableOfflineView();
        QCARConfig.removeCaching(activity);
        SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_DISABLED
                , SnapTalesPreferences.getSubscribedAlbum() != null ? SnapTalesPreferences.getSubscribedAlbum().getAlbumName() : "New Album"
                , 1l);
    }

    /**
     * Does nothing when no album is subscribed, and only logs a failure event when offline view is
     * off.
     */
    public static void initiateCaching(Context context, QCARConfig qcarConfig) {
        if (SnapTalesPreferences.getSubscribedAlbum() != null) {
            if (!SnapTalesPreferences.getEnableOfflineView()) {
                SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_ALBUM_FAILURE_OFFLINE_DISABLED
                        , SnapTalesPreferences.getSubscribedAlbum().getAlbumName()
                        , 1l);
                return;
            }
            // Resetting the current video to START_DOWNLOADING makes the next step start again
            // from the first target.
            SnapTalesPreferences.updateCurrentDownloadingVideo(context, START_DOWNLOADING);
            downloadNextVideo(context);
        }
    }

    /**
     * Handles one target per call and recurses past targets that need no work. It returns when a
     * download is enqueued, when one is still running, or when the list ends.
     */
    public static void downloadNextVideo(Context context) {
        if (SnapTalesPreferences.getEnableOfflineView()) {
            String videoToBeDownloaded = getNextVideoToBeDownloaded(context);
            // The stored current video is advanced before its status is checked, so every call
            // moves on by one. For example, with "a" stored and targets [a, b, c], this call
            // handles "b", and the next call handles "c".
            SnapTalesPreferences.updateCurrentDownloadingVideo(context, videoToBeDownloaded);

            // End of the list: the album time is reported only if the run took over 2000 ms, the
            // wheel is hidden and polling stops; FINISHED_DOWNLOADING stays stored.
            if (videoToBeDownloaded == null || videoToBeDownloaded.equalsIgnoreCase(FINISHED_DOWNLOADING)) {
                ///trackTiming download start to end time
                if (Utils.getElapsedTimeInMS(SnapTalesPreferences.getAlbumDownloadStartTime(context)) > 2000L) {
                    SnapTalesAnalytics.sendTimings(TimingEvent.ALBUM_CACHE_DOWNLOAD_TIME, SnapTalesPreferences.getSubscribedAlbum().getAlbumName(), Utils.getElapsedTimeInMS(SnapTalesPreferences.getAlbumDownloadStartTime(context)));
                }
                if (mActivity != null && mActivity.get() != null) {
                    VideoPlayback videoPlayback = mActivity.get();
                    if (videoPlayback != null) {
                        videoPlayback.hideDownloadProgressWheel(false);
                    }
                }
                mTimer.cancel();
                return;
            }

            // A default of 0 means no id is stored, which falls through to a fresh download below.
            Long downloadId = SnapTalesPreferences.getVideoDownloadId(context, videoToBeDownloaded, 0l);//check if downloaded
            //if the downloadId exists
            //check the state of the download
            if (downloadId != null && downloadId != 0) {
                DownloadStatus downloadStatus = checkStatus(context, downloadId);
                // A null status means the system has no row for this id, so the stored id is
                // cleared and the video is enqueued again.
                if (downloadStatus == null) {//not available in the database, so not downloaded
                    _redownloadMissingFile(context, videoToBeDownloaded);
                    return;
                } else {
                    if (downloadStatus.status == DownloadManager.STATUS_FAILED) {//Download failed
                        // A failed download is logged with its reason text and then enqueued again
                        // under a new id.
                        SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_ALBUM_RETRY_DOWNLOAD, SnapTalesPreferences.getSubscribedAlbum().getAlbumName() + "-" + videoToBeDownloaded + "-" + downloadStatus.reasonText, 1l);
                        //trigger redownload
                        startDownload(context, videoToBeDownloaded);
                        return;

                    } else if (downloadStatus.status == DownloadManager.STATUS_SUCCESSFUL) {//file name is valid and download is complete
                        //check if the file exists
                        if (redownloadMissingFile(context, videoToBeDownloaded, downloadStatus)) //file was missing; redownload triggered
                            return;
                    } else if (downloadStatus.status == DownloadManager.STATUS_RUNNING) {//download is still running, don't do anything
                        // A running download only shows progress; the next call moves past this
                        // target because it is already stored as current.
                        showDownloadProgress(context);
                        return;
                    }
                    // Reached for a successful download whose file exists, and also for pending or
                    // paused statuses; the recursion goes on to the next target, one stack frame
                    // per skipped target.
                    downloadNextVideo(context);//to check for next video
                    return;
                }
            }

            // No stored id, so this is the first download of this video.
            startDownload(context, videoToBeDownloaded);

        }
    }

    /**
     * Returns true when the completed download's file is gone and a new download has been started,
     * so the caller stops instead of advancing.
     */
    private static boolean redownloadMissingFile(Context context, final String videoToBeDownloaded, DownloadStatus downloadStatus) {
        boolean redownloadMissingFile = false;
        File file = new File(downloadStatus.filename);
        if (!file.isFile() || !file.exists()) { //file not found
            _redownloadMissingFile(context, videoToBeDownloaded);
            redownloadMissingFile = true;
        }
        return redownloadMissingFile;
    }

    private static void _redownloadMissingFile(Context context, final String videoToBeDownloaded) {
        SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_ALBUM_CACHE_FILE_MISSING, SnapTalesPreferences.getSubscribedAlbum().getAlbumName() + "-" + videoToBeDownloaded, 1l);
        // Cancels the old system entry and drops the stored id before enqueuing, so the new id
        // replaces the old one.
        removeDownloadedVideo(context, videoToBeDownloaded); //clear to download again
        startDownload(context, videoToBeDownloaded);
    }

    /**
     * Returns the target after the current one. After "b" in [a, b, c] it returns "c"; after "c"
     * it returns FINISHED_DOWNLOADING. A current name that matches no target also yields
     * FINISHED_DOWNLOADING, because the loop ends with currentIndex equal to the size, and so does
     * a config that cannot be read.
     */
    private static String getNextVideoToBeDownloaded(Context context) {
        QCARConfig pojo = null;

        try {
            pojo = QCARConfig.getPojo(context);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        if (pojo == null) {
            return FINISHED_DOWNLOADING;
        }

        // Only the first call of a run stamps the album start time that downloadNextVideo later
        // uses for its timing event.
        if (SnapTalesPreferences.getCurrentDownloadingVideo(context).equalsIgnoreCase(START_DOWNLOADING)) {
            SnapTalesPreferences.setAlbumDownloadStartTime(context);
            return pojo.tracking.get(0).getName();
        }

        int currentIndex = 0;
        for (ImageTarget currentTarget : pojo.tracking) {
            // The index is incremented before the match test, so it ends one past the matching
            // target, which is the next one to download.
            currentIndex++;
            if (SnapTalesPreferences.getCurrentDownloadingVideo(context).equalsIgnoreCase(currentTarget.getName())) {
                break;
            }
        }

        return currentIndex == pojo.tracking.size() ? FINISHED_DOWNLOADING : pojo.tracking.get(currentIndex).getName();
    }

    /**
     * Deletes the local file only for a successful download, then removes the entry from
     * DownloadManager. The stored id is cleared whenever videoId is non-null, even if no download
     * was found.
     */
    public static void removeDownloadedVideo(Context context, String videoId) {
        Long downloadId = SnapTalesPreferences.getVideoDownloadId(context, videoId, 0l);//check if downloaded
        //if the downloadId exists - cancel and remove from preference
        if (downloadId != null && downloadId != 0) {
            DownloadStatus downloadStatus = checkStatus(context, downloadId);
            if (downloadStatus != null) {
                if (downloadStatus.status == DownloadManager.STATUS_SUCCESSFUL) {//file name is valid and download is complete
                    new File(downloadStatus.filename).delete();
                }
                getDownloadManager(context).remove(downloadId);
            }
        }
        if (videoId != null) {
            SnapTalesPreferences.removeVideoDownloadId(context, videoId);
        }
    }

    /**
     * Prefers a usable local copy and otherwise builds the remote URL; either way one analytics
     * event records which source is used.
     */
    public static String getVideoPath(final Activity activity, final String videoId) throws Exception {
        String path = getDownloadedVideoPath(activity, videoId);
        if (path != null) {
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.PLAYING_FROM_LOCAL, SnapTalesPreferences.getSubscribedAlbum().getAlbumName() + "-" + videoId, 1l);
        } else {
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.PLAYING_FROM_REMOTE, SnapTalesPreferences.getSubscribedAlbum().getAlbumName() + "-" + videoId, 1l);
            path = getURLPath(activity, videoId);
        }
        return path;
    }

    /**
     * Returns the local file name only when offline view is on, an id is stored, the system
     * reports success and the file exists. Otherwise it returns null and the caller streams. A
     * missing system row also starts a redownload on a separate thread.
     */
    private static String getDownloadedVideoPath(final Activity activity, final String videoId) {
        String currentFile = null;
        if (SnapTalesPreferences.getEnableOfflineView()) {
            Long downloadId = SnapTalesPreferences.getVideoDownloadId(activity, videoId, 0l);
            if (downloadId != null && downloadId != 0) {
                DownloadStatus downloadStatus = checkStatus(activity, downloadId);
                if (downloadStatus == null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            _redownloadMissingFile(activity, videoId);
                        }
                    }).start();
                } else if (downloadStatus.status == DownloadManager.STATUS_SUCCESSFUL) {//file name is valid and download is complete
                    //check if the file exists
                    currentFile = downloadStatus.filename;
                    File file = new File(currentFile);
                    if (!file.isFile() || !file.exists()) { //file not found
                        //play from URL instead
                        return null;
                    }
                }
            }
        }
        return currentFile;
    }

    private static String getURLPath(Context context, String videoId) {
        Album album = SnapTalesPreferences.getSubscribedAlbum();
        String bucketUrl = Utils.getBucketUrl(album);
        // For example, album id "42" and video "page1" give bucketUrl + "42/page1.mp4".
        String path = bucketUrl + album.getAlbumId() + "/" + videoId + ".mp4";
        return path;
    }

    /**
     * Signs the request with headers computed for the same URL it downloads. The title's part
     * number comes from the stored current video, which downloadNextVideo set before calling.
     */
    private static void startDownload(Context context, String videoId) {
        String path = getURLPath(context, videoId);
        Uri downloadUrl = Uri.parse(path);
        DownloadManager.Request request = new DownloadManager.Request(downloadUrl);
        Map<String, String> headersMap = ComputeAWSAuthorizationHeader.getAuthorizationHeader(path);
        for (String key : headersMap.keySet()) {
            request.addRequestHeader(key, headersMap.get(key));
        }
        // Mobile or Wi-Fi networks are allowed, including metered ones but not roaming, and the
        // download is hidden from the system Downloads list.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setTitle("Part " + getCurrentVideoIndex(context) + " - " + SnapTalesPreferences.getSubscribedAlbum().getAlbumName() + " : " + context.getString(R.string.video_download_title))
                .setDescription(context.getString(R.string.video_download_description) + SnapTalesPreferences.getSubscribedAlbum().getAlbumName())
                .setDestinationUri(StorageUtils.getStorageFile(context, videoId))
                .setVisibleInDownloadsUi(false);

        Long downloadId = getDownloadManager(context).enqueue(request);//download asynchronously
        // The start time is stored under the download id as a string key.
        SnapTalesPreferences.setVideoDownloadStartTime(context, downloadId + "");
        // The stored id is what later calls to checkStatus, isSnapTalesDownload and
        // getDownloadedVideoPath look up.
        SnapTalesPreferences.updateVideoDownloadId(context, videoId, downloadId); //store downloadId to check on status later
        showDownloadProgress(context);
    }

    private static void showDownloadProgress(Context context) {
        if (mActivity != null && mActivity.get() != null) {
            VideoPlayback videoPlayback = mActivity.get();
            if (videoPlayback != null) {
                videoPlayback.showDownloadProgressWheel();
                // Starts the wheel at 0 with a label such as "2/" followed by NUM_TARGETS, where 2
                // is the 1-based position of the current video.
                videoPlayback.updateDownloadProgressWheel(0, getCurrentVideoIndex(context) + "/" + VideoPlayback.NUM_TARGETS);
                startProgressTimer(context);
            }
        }
    }

    /**
     * The task runs on the timer's own thread, one second after scheduling and then every second.
     * Each run looks up the current video's id and pushes its progress and position label to the
     * attached screen.
     */
    private static void startProgressTimer(final Context context) {
        mTimer.cancel();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (mActivity != null && mActivity.get() != null) {
                    VideoPlayback videoPlayback = mActivity.get();
                    if (videoPlayback != null) {
                        // A 0 id or one the system no longer knows gives a null status, and that
                        // tick is skipped.
                        DownloadStatus downloadStatus = checkStatus(context, SnapTalesPreferences.getVideoDownloadId(context, SnapTalesPreferences.getCurrentDownloadingVideo(context), 0l));
                        if (downloadStatus != null) {
                            videoPlayback.updateDownloadProgressWheel(downloadStatus.percentDownloaded, getCurrentVideoIndex(context) + "/" + VideoPlayback.NUM_TARGETS);
                        }
                    }
                }
            }
        }, DELAY, DELAY);//every second
    }

    /**
     * Gives the 1-based position of the current video. It returns 0 when the stored value matches
     * no target, as with START_DOWNLOADING or FINISHED_DOWNLOADING, or when the config cannot be
     * read.
     */
    private static int getCurrentVideoIndex(final Context context) {
        try {
            String currentDownloadingVideo = SnapTalesPreferences.getCurrentDownloadingVideo(context);
            int currentIndex = 1;
            QCARConfig qcarConfig = QCARConfig.getPojo(context);
            for (ImageTarget currentTarget : qcarConfig.tracking) {
                if (currentDownloadingVideo.equalsIgnoreCase(currentTarget.getName())) {
                    return currentIndex;
                }
                currentIndex++;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Shows the failure reason on the wheel only while a screen is attached; otherwise nothing
     * happens.
     */
    public static void downloadError(DownloadStatus downloadStatus) {
        //Download error
        if (mActivity != null && mActivity.get() != null) {
            VideoPlayback videoPlayback = mActivity.get();
            if (videoPlayback != null) {
                videoPlayback.errorDownloadProgressWheel(downloadStatus.reasonText);
            }
        }

    }

    /**
     * True only when the id matches a download id stored for one of the current targets; false
     * when the config cannot be read.
     */
    public static boolean isSnapTalesDownload(Context context, long id) {
        boolean snapTalesDownload = false;

        QCARConfig pojo = null;

        try {
            pojo = QCARConfig.getPojo(context);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        if (pojo == null) {
            return false;
        }

        for (ImageTarget currentTarget : pojo.tracking) {
            Long downloadId = SnapTalesPreferences.getVideoDownloadId(context, currentTarget.getName(), 0l);
            // The stored Long is unboxed here, so the ids are compared by value, not by reference.
            if (downloadId == id) {
                snapTalesDownload = true;
                break;
            }
        }
        return snapTalesDownload;
    }

    /**
     * Returns null when the query gives no cursor or no row for the id. Otherwise it copies the
     * status, file name, bytes so far and URI, and turns the numeric reason into text.
     */
    public static DownloadStatus checkStatus(Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadStatus downloadStatus = new DownloadStatus();
        Cursor cursor = getDownloadManager(context).query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                downloadStatus.status = cursor.getInt(columnIndex);
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(reasonIndex);
                int filenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                String filename = cursor.getString(filenameIndex);
                downloadStatus.filename = filename;
                int downloadSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                downloadStatus.downloadSize = cursor.getLong(downloadSizeIndex);
                int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                downloadStatus.remoteuri = cursor.getString(uriIndex);


                int fileSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int fileSize = cursor.getInt(fileSizeIndex);
                // progress expressed in degrees of the progress wheel
                downloadStatus.percentDownloaded = (int) ((downloadStatus.downloadSize / ((float) fileSize)) * 360.0);
                // The cursor is closed here because every value the switch needs has already been
                // copied out.
                cursor.close();
                // check the status of the download
                switch (downloadStatus.status) {
                    case DownloadManager.STATUS_PENDING:
                        downloadStatus.statusText = "STATUS_PENDING";
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        downloadStatus.statusText = "STATUS_PAUSED";
                        // A pause reason not listed leaves reasonText null, while an unlisted
                        // failure reason becomes ERROR_UNKNOWN.
                        switch (reason) {
                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                downloadStatus.reasonText = "PAUSED_QUEUED_FOR_WIFI";
                                break;
                            case DownloadManager.PAUSED_UNKNOWN:
                                downloadStatus.reasonText = "PAUSED_UNKNOWN";
                                break;
                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                downloadStatus.reasonText = "PAUSED_WAITING_FOR_NETWORK";
                                break;
                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                downloadStatus.reasonText = "PAUSED_WAITING_TO_RETRY";
                                break;
                        }
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        downloadStatus.statusText = "STATUS_RUNNING";
                        break;
                    case DownloadManager.STATUS_FAILED:
                        downloadStatus.statusText = "STATUS_FAILED";
                        switch (reason) {
                            case DownloadManager.ERROR_CANNOT_RESUME:
                                downloadStatus.reasonText = "ERROR_CANNOT_RESUME";
                                break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                downloadStatus.reasonText = "ERROR_DEVICE_NOT_FOUND";
                                break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                downloadStatus.reasonText = "ERROR_FILE_ALREADY_EXISTS";
                                break;
                            case DownloadManager.ERROR_FILE_ERROR:
                                downloadStatus.reasonText = "ERROR_FILE_ERROR";
                                break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                downloadStatus.reasonText = "ERROR_HTTP_DATA_ERROR";
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                downloadStatus.reasonText = "ERROR_INSUFFICIENT_SPACE";
                                break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                downloadStatus.reasonText = "ERROR_TOO_MANY_REDIRECTS";
                                break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                downloadStatus.reasonText = "ERROR_UNHANDLED_HTTP_CODE";
                                break;
                            default:
                                downloadStatus.reasonText = "ERROR_UNKNOWN";
                        }
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        downloadStatus.statusText = "STATUS_SUCCESSFUL";
                        // On success reasonText carries the local file name instead of a reason.
                        downloadStatus.reasonText = filename;
                        break;

                }
            } else {
                cursor.close();
                downloadStatus = null;
            }
        } else {
            downloadStatus = null;
        }
        return downloadStatus;
    }

    /**
     * Pairs each download state with the string resource used to describe it.
     */
    public static enum DOWNLOAD_STATE {
        STARTED(R.string.download_started),
        FINISHED(R.string.download_success),
        NO_CACHING(R.string.caching_disabled),
        ERROR(R.string.download_failure),
        FINISHED_WITH_ERROR(R.string.download_finished_with_failure);

        public int id;

        DOWNLOAD_STATE(int id) {
            this.id = id;
        }
    }

    private static DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return downloadManager;
    }

    /**
     * Only swaps the screen reference; polling starts with the next showDownloadProgress call or
     * with reload.
     */
    public static void setActivity(VideoPlayback activity) {
        mActivity = new WeakReference<VideoPlayback>(activity);
    }

    /**
     * Stops polling and drops the screen so that timer ticks and download callbacks stop touching
     * it.
     */
    public static void unload() {
        mTimer.cancel();
        mActivity = null;
    }

    /**
     * Reattaches a screen and restarts polling only when offline view is on, no live screen is
     * attached, and the run has not reached FINISHED_DOWNLOADING. A null current video also
     * passes.
     */
    public static void reload(final VideoPlayback activity) {
        if (activity != null && SnapTalesPreferences.getEnableOfflineView() &&
                (mActivity == null || mActivity.get() == null)) {
            String videoId = SnapTalesPreferences.getCurrentDownloadingVideo(activity);
            if (videoId == null || !videoId.equalsIgnoreCase(OfflineViewManager.FINISHED_DOWNLOADING)) {
                mActivity = new WeakReference<VideoPlayback>(activity);
                startProgressTimer(activity);
            }
        }
    }

    /**
     * status holds a DownloadManager STATUS_ constant, and percentDownloaded is in degrees from 0
     * to 360, not percent.
     */
    public static class DownloadStatus {
        int status;
        public int percentDownloaded;
        String reasonText;
        String statusText;
        String filename;
        String remoteuri;
        Long downloadSize;
    }
}
