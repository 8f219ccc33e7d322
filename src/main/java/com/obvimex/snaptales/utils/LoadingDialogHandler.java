/*
 * Drives a camera overlay's loading panel, download progress wheel, top buttons and tooltips
 * through messages posted to this Handler, so other code can change those views by sending a
 * message code with Bundle extras. handleMessage reads the activity through a weak reference and
 * drops the message once it is gone. On the first message it loads the animations, then branches
 * on msg.what. The public view fields and mToolTipRelativeLayout must be assigned before any
 * message arrives, because they are used without null checks. Tooltips are removed after six
 * seconds by runnables posted to a second Handler, and each runnable acts only if its tooltip is
 * still the one shown.
 */
package com.obvimex.snaptales.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.obvimex.snaptales.R;
import com.obvimex.snaptales.customview.ProgressWheel;
import com.obvimex.snaptales.database.SnapTalesPreferences;

import java.lang.ref.WeakReference;

public final class LoadingDialogHandler extends Handler
{
	/**
	 * Set to true after the first message so initAnimations runs once, and only after the activity
	 * has been confirmed present for the context it needs.
	 */
	public Boolean mAnimationsInitialized = false;
	private Animation mRotateAnimation;
	private Animation mFadeOutAnimation;
	private Animation mFadeInAnimation;
	private Handler mHandler = new Handler();
	
	public View mLoadingDialogContainer;
	public ProgressWheel mDownloadProgressWheel; 
	public TextView mLoadingAlbumNameTextView;
	public TextView mLoadingDescriptionTextView;
	public View mTopButtons;
	public ImageView mFullScreenButton;

	/**
	 * Hiding the loading panel plays the rotate and pop-out animations together. The false
	 * argument lets each keep its own interpolator.
	 */
	AnimationSet mFadeOutProgressBar = new AnimationSet(false);
	private ToolTipView mToolTip;
	public ToolTipRelativeLayout mToolTipRelativeLayout;
	
	public static final int HIDE_LOADING_DIALOG = 0;
	public static final int SHOW_LOADING_DIALOG = 1;
	public static final int SHOW_REFRESH_TEXT = 2;
	public static final int SHOW_TOP_BUTTONS = 3;
	public static final int HIDE_TOP_BUTTONS = 4;
	public static final int HIDE_DOWNLOAD_PROGRESSBAR = 5;
	public static final int SHOW_DOWNLOAD_PROGRESSBAR = 6;
	public static final int UPDATE_DOWNLOAD_PROGRESSBAR = 7;
	public static final int SHOW_DOWNLOAD_TOOLTIP = 8;
	public static final int HIDE_DOWNLOAD_TOOLTIP = 9;
	
	public static final String DOWNLOAD_PROGRESS_TEXT = "DOWNLOAD_PROGRESS_TEXT";
	public static final String DOWNLOAD_PERCENTAGE = "DOWNLOAD_PERCENTAGE";

	public static final String TOOLTIP_TXT_RESID= "TOOLTIP_TXT_RESID";
	
	/**
	 * The reference is weak so a queued message does not hold the activity. The tooltip methods
	 * call mActivity.get() without a null check.
	 */
	private final WeakReference<Activity> mActivity;
	/**
	 * Holds the model of the shown download tooltip, whose text is extended by later requests.
	 * mToolTip is the view displayed for it, and the two are set and cleared together.
	 */
	private ToolTip toolTip = null;

	public LoadingDialogHandler(Activity activity) 
	{
		mActivity = new WeakReference<Activity>(activity);
		
	}

	private void initAnimations()
	{
		mRotateAnimation = AnimationUtils.loadAnimation(mActivity.get(), R.anim.progress_icon_rotate);
		mFadeOutProgressBar.addAnimation(mRotateAnimation);
		
		mFadeOutAnimation = AnimationUtils.loadAnimation(mActivity.get(), R.anim.pop_out);
		// Adds a separately loaded pop_out rather than mFadeOutAnimation, so the set and the
		// standalone fade-out are distinct Animation objects.
		mFadeOutProgressBar.addAnimation(AnimationUtils.loadAnimation(mActivity.get(), R.anim.pop_out));
		
		mFadeInAnimation = AnimationUtils.loadAnimation(mActivity.get(), R.anim.pop_in);
	}
	
	@Override
    public void handleMessage(Message msg)
    {
        Activity activity = mActivity.get();
        if (activity == null) 
        {
            return;
        }
        
        if (!mAnimationsInitialized)
        {
        	initAnimations();
        	mAnimationsInitialized = true;
        }
        
        // Both codes share the panel setup, including the album name read from
        // SnapTalesPreferences, and differ only in the description text.
        if (msg.what == SHOW_LOADING_DIALOG || msg.what == SHOW_REFRESH_TEXT)
        {
        	mLoadingDialogContainer.setVisibility(View.VISIBLE);
        	mLoadingDialogContainer.startAnimation(mRotateAnimation);
			mLoadingDescriptionTextView.setVisibility(View.VISIBLE);
			mLoadingAlbumNameTextView.setVisibility(View.VISIBLE);
			mLoadingAlbumNameTextView.setText(SnapTalesPreferences.getSubscribedAlbum().getAlbumName());
			if (msg.what == SHOW_REFRESH_TEXT)
			{
				mLoadingDescriptionTextView.setText(activity.getResources().getText(
					R.string.camera_overlay_refresh_album_text));
			}
			else if (msg.what == SHOW_LOADING_DIALOG)
			{
				mLoadingDescriptionTextView.setText
				(activity.getResources().getText(R.string.camera_overlay_loading_indicator_text));
			}
        }
        else if (msg.what == HIDE_LOADING_DIALOG)
        {
			// Hides the Loading Dialog
			mLoadingDialogContainer.startAnimation(mFadeOutProgressBar);
			mLoadingDialogContainer.setVisibility(View.GONE);
			mLoadingDescriptionTextView.setVisibility(View.GONE);
			mLoadingAlbumNameTextView.setVisibility(View.GONE);
			mFullScreenButton.startAnimation(mFadeInAnimation);
			mFullScreenButton.setVisibility(View.VISIBLE);
        }
        else if (msg.what == SHOW_TOP_BUTTONS && mTopButtons.getVisibility() == View.INVISIBLE)
        {
        	mTopButtons.startAnimation(mFadeInAnimation);
        	mTopButtons.setVisibility(View.VISIBLE);
        }
        else if (msg.what == HIDE_TOP_BUTTONS && mTopButtons.getVisibility() == View.VISIBLE)
        {
        	mTopButtons.startAnimation(mFadeOutAnimation);
        	mTopButtons.setVisibility(View.INVISIBLE);
        }
        else if (msg.what == HIDE_DOWNLOAD_PROGRESSBAR && mDownloadProgressWheel.getVisibility() == View.VISIBLE)
        {
        	mDownloadProgressWheel.startAnimation(mFadeOutAnimation);
        	mDownloadProgressWheel.setVisibility(View.INVISIBLE);
        }
        else if (msg.what == SHOW_DOWNLOAD_PROGRESSBAR && mDownloadProgressWheel.getVisibility() == View.INVISIBLE)
        {
        	mDownloadProgressWheel.startAnimation(mFadeInAnimation);
        	mDownloadProgressWheel.setVisibility(View.VISIBLE);
        }
        else if (msg.what == UPDATE_DOWNLOAD_PROGRESSBAR && mDownloadProgressWheel.getVisibility() == View.VISIBLE)
        {
        	// Missing or empty text keeps the wheel's previous text. A missing percentage sets
        	// progress to 0. Updates are dropped while the wheel is not VISIBLE.
        	String progressText = msg.getData().getString(DOWNLOAD_PROGRESS_TEXT,"");
        	if (!TextUtils.isEmpty(progressText))
        	{
        		mDownloadProgressWheel.setText(progressText);
        	}
        	
        	mDownloadProgressWheel.setProgress(msg.getData().getInt(DOWNLOAD_PERCENTAGE, 0));
        }
        else if (msg.what == HIDE_DOWNLOAD_TOOLTIP)
		{
        	hideDownloadingToolTip();
		}
        else if (msg.what == SHOW_DOWNLOAD_TOOLTIP)
		{
        	// The first request shows the resource text. Later requests append the new text on its
        	// own line unless it is already present, then rebuild the tooltip. For example, "A"
        	// then "B" shows "A\nB", and asking for "A" again reshows "A\nB" unchanged with a
        	// fresh six-second timer.
        	if (mToolTip == null)
        	{
        		showDownloadingToolTip(activity.getResources().getString(msg.getData().getInt(
    						TOOLTIP_TXT_RESID)));
        	}	
        	else
        	{
        		CharSequence tipTxt = toolTip.getText(); 
        		String tmpStr =activity.getResources().getString(msg.getData().getInt(TOOLTIP_TXT_RESID));
        		if (!tipTxt.toString().contains(tmpStr))
        			tipTxt = tipTxt+"\n"+tmpStr;
        		hideDownloadingToolTip();
        		showDownloadingToolTip(tipTxt.toString());
        	}
		}
	}

	private void showDownloadingToolTip(String tipTxt)
	{
		toolTip = new ToolTip()
				.withText(tipTxt)
				.withTextColor(mActivity.get().getResources().getColor(R.color.black))
                .withColor(mActivity.get().getResources().getColor(R.color.holo_light_blue))
                .withShadow();
		 mToolTip = mToolTipRelativeLayout.showToolTipForView(toolTip, 
				 mActivity.get().findViewById(R.id.progressBarWheel));
		 
		 // The runnable captures this exact view, so a timer left over from a replaced tooltip
		 // finds no match and leaves the newer one shown.
		 mHandler.postDelayed(new HideToolThread(mToolTip, true), 6000);
		
	}
	 
	private void hideDownloadingToolTip()
	{
	
		// The null check lets hiding run when nothing is shown, such as a repeated
		// HIDE_DOWNLOAD_TOOLTIP or a timer firing after a manual hide.
		if (mToolTip != null)
		{
			mToolTip.remove();
			mToolTip = null;
			toolTip=null;
		}
	}
	
	ToolTipView fullScreenToolTip;
	/**
	 * Replaces any current full-screen tooltip with one naming the mode to switch to, anchored to
	 * the full-screen button and hidden after six seconds.
	 */
	public void showFullScreenToolTip(Boolean swapToFullScreen) 
	{
		hideToolTipFullScreen();
		
		int resID;
		if (swapToFullScreen)
		{
			resID = R.string.swap_to_full_screen;
		}
		else
		{
			resID = R.string.swap_to_tracking;
		}
		
		ToolTip tt = new ToolTip()
				.withText(resID)
				.withTextColor(mActivity.get().getResources().getColor(R.color.black))
                .withColor(mActivity.get().getResources().getColor(R.color.holo_light_blue))
                .withShadow();
		 fullScreenToolTip = mToolTipRelativeLayout.showToolTipForView(tt, mFullScreenButton);
		 mHandler.postDelayed(new HideToolThread(fullScreenToolTip, false), 6000);
		
	}

	/**
	 * Only run() is used. It is posted as a Runnable to mHandler and never started as a thread, so
	 * it executes on that Handler's looper thread.
	 */
	private class HideToolThread extends Thread
	{

		ToolTipView mToolTipView ;
		Boolean downloadToolTip;
		public HideToolThread(ToolTipView toolTipView, Boolean downloadToolTip)
		{
			mToolTipView = toolTipView;
			this.downloadToolTip = downloadToolTip;
		}
		
		@Override
		public void run()
		{
			if (downloadToolTip)
			{
				// The reference comparison works because each show creates a new ToolTipView, so a
				// timer for a tooltip that was hidden and reshown matches nothing.
				if (mToolTipView == mToolTip)
				{
					hideDownloadingToolTip();
				}
			}
			else
			{
				if (mToolTipView == fullScreenToolTip)
				{
					hideToolTipFullScreen();
				}
			}
		}
	}
	
	private void hideToolTipFullScreen()
	{
		if (fullScreenToolTip != null)
		{
			fullScreenToolTip.remove();
			fullScreenToolTip = null;
		}
	}
}
