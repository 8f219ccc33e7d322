/*
 * Wraps an activity so the licence dialog can be shown on demand, and shown again on each call to
 * show.
 */
package com.obvimex.snaptales.app;

import android.app.Activity;
import android.app.AlertDialog;

import com.obvimex.snaptales.R;

/**
 * Shows the end-user licence agreement in a dialog the person can close.
 */
public class AppEula {
    private final Activity mActivity;

    public AppEula(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        // A null listener on the close button just dismisses the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setPositiveButton(R.string.eula_close, null)
                .show();
    }
}
