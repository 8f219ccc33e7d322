/*
 * Builds a scrolling panel with a bold title and then the item groups, in the order they are
 * added, and shows it over a parent RelativeLayout. The constructor only builds the views.
 * attachMenu adds the panel, hidden, to the parent. After that, showMenu and hideMenu switch its
 * visibility, switch the listed views the opposite way and keep mDisplaying in step. processEvent
 * reads that flag, so touches no view takes are swallowed while the panel is open.
 */
package com.obvimex.snaptales.navigationmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * A panel on the left of the screen holding groups of menu items. While it shows, the views to
 * hide are hidden, and a touch beside it closes it.
 */
public class SnapTalesMenu {
    /**
     * Share of the display width the panel takes: on a 1080-pixel-wide screen, 1080 × 0.8 = 864
     * pixels.
     */
    private static final float MENU_WIDTH_RATIO = 0.8f;

    private final SnapTalesMenuInterface mMenuInterface;
    private final Activity mActivity;
    private final RelativeLayout mParentLayout;
    private final List<View> mViewsToHide;
    private final ScrollView mMenuView;
    private final LinearLayout mMenuLayout;
    /**
     * True between showMenu and hideMenu; processEvent goes by this flag, not by the view's
     * visibility.
     */
    private boolean mDisplaying = false;

    public SnapTalesMenu(SnapTalesMenuInterface menuInterface, Activity activity, String title, View glView,
                         RelativeLayout parentLayout, List<View> viewsToHide) {
        mMenuInterface = menuInterface;
        mActivity = activity;
        mParentLayout = parentLayout;
        mViewsToHide = viewsToHide;

        mMenuLayout = new LinearLayout(activity);
        mMenuLayout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        int padding = SnapTalesMenuGroup.dp(activity, 16);
        titleView.setPadding(padding, padding, padding, padding);
        mMenuLayout.addView(titleView);

        mMenuView = new ScrollView(activity);
        // Alpha 0xE6 (230 of 255) leaves the dark background slightly see-through.
        mMenuView.setBackgroundColor(0xE6202020);
        mMenuView.addView(mMenuLayout);
    }

    /**
     * Each group's layout goes below the title and the earlier groups, so groups appear in call
     * order.
     */
    public SnapTalesMenuGroup addGroup(String title, boolean hasTitle) {
        SnapTalesMenuGroup group = new SnapTalesMenuGroup(mMenuInterface, mActivity, title, hasTitle);
        mMenuLayout.addView(group.getMenuLayout());
        return group;
    }

    /**
     * Call once, after the parent layout exists, because a view can have only one parent. The
     * width is fixed from the display metrics at this moment and is not recomputed later.
     */
    public void attachMenu() {
        int width = (int) (mActivity.getResources().getDisplayMetrics().widthPixels * MENU_WIDTH_RATIO);
        // Added as GONE, so it takes no space and stays hidden until showMenu.
        mMenuView.setVisibility(View.GONE);
        mParentLayout.addView(mMenuView, new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        mMenuView.setVisibility(View.VISIBLE);
        // Moves the panel last among the parent's children so it draws above its siblings.
        mMenuView.bringToFront();
        setViewsToHideVisibility(View.INVISIBLE);
        mDisplaying = true;
    }

    public void hideMenu() {
        mMenuView.setVisibility(View.GONE);
        setViewsToHideVisibility(View.VISIBLE);
        mDisplaying = false;
    }

    public boolean isMenuDisplaying() {
        return mDisplaying;
    }

    /**
     * Takes a touch that no view took: while the menu shows, lifting a finger beside it closes it.
     */
    public boolean processEvent(MotionEvent event) {
        if (!mDisplaying) {
            return false;
        }
        // Default RelativeLayout params put the panel at the left edge, so an x beyond its width
        // is a touch to its right. Only the finger lift closes it; down and move events are still
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > mMenuView.getWidth()) {
            hideMenu();
        }
        // Returns true for every event while the panel shows, so nothing behind it reacts.
        return true;
    }

    private void setViewsToHideVisibility(int visibility) {
        // A null list is allowed and hides nothing.
        if (mViewsToHide != null) {
            for (View view : mViewsToHide) {
                view.setVisibility(visibility);
            }
        }
    }
}
