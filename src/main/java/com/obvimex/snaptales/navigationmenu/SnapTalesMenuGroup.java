/*
 * Builds one vertical block of menu rows: an optional heading, tappable text rows, and check rows
 * that can have a note under them. Every row calls menuProcess on the shared interface with the
 * int command it was built with, and with nothing else. The receiver gets no checked state and
 * must read it from the view it was handed back. The static dp helper, also used by SnapTalesMenu,
 * turns density-independent sizes into pixels for all paddings.
 */
package com.obvimex.snaptales.navigationmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * A group of menu items. A click on a text item, and every change of a selection item's check,
 * also one made in code, hands the item's command to the menu interface.
 */
public class SnapTalesMenuGroup {
    private final SnapTalesMenuInterface mMenuInterface;
    private final Activity mActivity;
    private final LinearLayout mMenuLayout;

    /**
     * Package-private: groups are made through SnapTalesMenu.addGroup, which also places
     * getMenuLayout into the panel.
     */
    SnapTalesMenuGroup(SnapTalesMenuInterface menuInterface, Activity activity, String title, boolean hasTitle) {
        mMenuInterface = menuInterface;
        mActivity = activity;
        mMenuLayout = new LinearLayout(activity);
        mMenuLayout.setOrientation(LinearLayout.VERTICAL);
        if (hasTitle) {
            // The heading uses 14 sp in its own color, against 18 sp for items, so it reads as a
            // section label.
            TextView titleView = newText(title, 0xFF33B5E5, 14);
            mMenuLayout.addView(titleView);
        }
    }

    LinearLayout getMenuLayout() {
        return mMenuLayout;
    }

    /**
     * The listener captures the command. Items given the same command can't be told apart by the
     * receiver.
     */
    public View addTextItem(String text, final int command) {
        TextView item = newText(text, Color.WHITE, 18);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenuInterface.menuProcess(command);
            }
        });
        mMenuLayout.addView(item);
        return item;
    }

    public View addSelectionItem(String text, int command, boolean on) {
        return addSelectionItem(text, null, command, on, false);
    }

    /**
     * The item is a Switch on API 17 to 20 and a CheckBox elsewhere; a disabled item can't be
     * changed by the person.
     */
    public View addSelectionItem(String text, String helpText, final int command, boolean on, boolean disabled) {
        // True only for SDK 17 through 20, since LOLLIPOP is 21.
        CompoundButton item = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? new Switch(mActivity) : new CheckBox(mActivity);
        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setTextSize(18);
        int padding = dp(mActivity, 16);
        item.setPadding(padding, padding / 2, padding, padding / 2);
        // Set before the listener is attached, so the starting state sends no command. Every later
        // change sends it, whether the person makes it or setChecked does.
        item.setChecked(on);
        item.setEnabled(!disabled);
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMenuInterface.menuProcess(command);
            }
        });
        mMenuLayout.addView(item);
        if (helpText != null) {
            mMenuLayout.addView(newText(helpText, Color.LTGRAY, 12));
        }
        return item;
    }

    /**
     * All text rows share 16 dp side padding and half that, 8 dp, above and below.
     */
    private TextView newText(String text, int color, int sizeSp) {
        TextView view = new TextView(mActivity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        int padding = dp(mActivity, 16);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        return view;
    }

    /**
     * Scales by the display density and truncates. At xhdpi, density 2.0, 16 dp gives 32 pixels;
     * at density 1.5, 7 dp gives 10.5, cut to 10.
     */
    static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
