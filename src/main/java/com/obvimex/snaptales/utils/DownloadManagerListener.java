/*
 * Handles two kinds of DownloadManager broadcasts. On completion it looks up the download's status
 * through OfflineViewManager and ignores unknown or non-SnapTales downloads. It reports failure or
 * success, with size and elapsed time, to analytics, passes errors to OfflineViewManager, and then
 * asks it to start the next video. View and notification-click broadcasts open VideoPlayback.
 */
package com.obvimex.snaptales.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvimex.snaptales.VideoPlayback.VideoPlayback;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.analytics.TimingEvent;
import com.obvimex.snaptales.database.SnapTalesPreferences;

import timber.log.Timber;

/**
 * Listens for download events. On download completion, reports the result
 * and starts the next video download; on a download click, opens the
 * video playback screen.
 * 
 */
@SuppressLint("NewApi")
public class DownloadManagerListener extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent data) {
		String action = data.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// A missing id extra becomes 0 and is passed on to checkStatus.
			long downloadId = data.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			//Check for the status of this DownloadID
			final OfflineViewManager.DownloadStatus downloadStatus = OfflineViewManager.checkStatus(context, downloadId);
			// These early returns skip downloadNextVideo, so only known SnapTales downloads lead
			// to the next video download.
			if(downloadStatus == null) return;
			if(!OfflineViewManager.isSnapTalesDownload(context, downloadId)) return;
			switch (downloadStatus.status) {
			// A paused download is reported and handled exactly like a failed one.
			case DownloadManager.STATUS_PAUSED:
			case DownloadManager.STATUS_FAILED:
				// The event label is the remote URI, a dash, then the reason text.
				SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_ALBUM_FAILURE,
						downloadStatus.remoteuri+"-"+downloadStatus.reasonText, 1L);
				SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_ALBUM_FAILURE_DOWNLOADED_SIZE,
						downloadStatus.remoteuri, downloadStatus.downloadSize);
				Timber.e("Download Failed : "+downloadStatus.remoteuri);
				OfflineViewManager.downloadError(downloadStatus);
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_ALBUM_SUCCESS,
						downloadStatus.remoteuri, 1L);
				SnapTalesAnalytics.sendEvent(AnalyticsEvent.CACHE_ALBUM_SUCCESS_DOWNLOADED_SIZE,
						downloadStatus.remoteuri, downloadStatus.downloadSize);
				// Elapsed time is measured from the start time stored under the download id as a
				// string, with 0 when none was stored.
				SnapTalesAnalytics.sendTimings(TimingEvent.VIDEO_CACHE_DOWNLOAD_TIME,	downloadStatus.remoteuri, 
						Utils.getElapsedTimeInMS(SnapTalesPreferences.getVideoDownloadStartTime(context, ""+downloadId, 0L)));
				Timber.d("Video Downloaded : "+Utils.getElapsedTimeInMS(SnapTalesPreferences.getVideoDownloadStartTime(context, ""+downloadId, 0L)));
				Timber.d("Download successful : "+downloadStatus.remoteuri);
				break;
			}
			// Runs after every status that reaches the switch, including ones it has no case for.
			OfflineViewManager.downloadNextVideo(context);
		} else if (DownloadManager.ACTION_VIEW_DOWNLOADS.equals(action) ||
					DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			// Open the video playback screen
			Intent in = new Intent(context.getApplicationContext(), VideoPlayback.class);
			// NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP clears
			// any activities above an existing VideoPlayback in its task.
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			context.startActivity(in);
		}
	}
}
