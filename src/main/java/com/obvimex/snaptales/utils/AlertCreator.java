/*
 * Builds and shows AlertDialogs in the dark Holo theme. The variants differ in what Ok does:
 * finish the calling activity, do nothing, or run a listener the caller supplies, and one variant
 * shows no button at all. The connection helpers fill in the check-connection title and message
 * from resources.
 */
package com.obvimex.snaptales.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvimex.snaptales.R;

import timber.log.Timber;

public class AlertCreator {
    public static void showConnectionAlertDialogFinishActivity(Activity activity, Class className) {
        showAlertDialog(activity.getResources().getString(R.string.check_connection_title),
                activity.getResources().getString(R.string.check_connection_message),
                activity,className );

    }

    public static void showAlertDialog(String title,
            String message, final Activity activity,Class classObj) {
        AlertDialog.Builder offLineAlert = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_DARK);
        offLineAlert.setTitle(title);
        offLineAlert.setMessage(message);

        // Pressing Ok finishes the activity passed in, so the screen behind the dialog closes too.
        offLineAlert.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        offLineAlert.show();
    }

    public static void showAlertDialogWithNeutralButton(String title,
            String message, final Activity activity) {
        AlertDialog.Builder offLineAlert = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_DARK);
        offLineAlert.setTitle(title);
        // This variant alone shows the warning icon.
        offLineAlert.setIcon(activity.getResources().getDrawable(R.drawable.ic_action_warning));
        offLineAlert.setMessage(message);

        offLineAlert.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Nothing to do
            }
        });
        // With cancelable off, back does not dismiss the dialog, leaving Ok as the way to close
        // it.
        offLineAlert.setCancelable(false);
        offLineAlert.create().setCanceledOnTouchOutside(false);
        offLineAlert.show();
    }
    
    public static void showAlertDialogWithNeutralButton(String title,
            String message, final Activity activity, Class classObj, final DialogInterface.OnClickListener okButtonAction) {
        
        // Any exception while building or showing the dialog, for example once the activity's
        // window is gone, is logged and the dialog is not shown.
        try{
            AlertDialog.Builder offLineAlert = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_DARK);
            offLineAlert.setTitle(title);
            offLineAlert.setMessage(message);
            
            // The caller's listener is the only action on Ok.
            offLineAlert.setNeutralButton("Ok", okButtonAction);
            offLineAlert.setCancelable(false);
            offLineAlert.create().setCanceledOnTouchOutside(false);
            offLineAlert.show();
        } catch (Exception e) {
            Timber.e("showAlertDialog() " + e.getMessage());
        }
    }
    
    /**
     * Accepts any Context; Ok only closes the dialog and the caller stays open.
     */
    public static void showConnectionAlertDialogWithDismissAction(Context activity) {
        AlertDialog.Builder offLineAlert = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_DARK);
        offLineAlert.setTitle(activity.getResources().getString(R.string.check_connection_title));
        offLineAlert.setMessage(activity.getResources().getString(R.string.check_connection_message));
        
        offLineAlert.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing
            }
        });
        
        offLineAlert.show();
    }
    
    public static void showAlertDialogWithoutButtonAction(String title,
            String message, Context activity, Class classObj) {
        
        AlertDialog.Builder offLineAlert = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_DARK);
        offLineAlert.setTitle(title);
        offLineAlert.setMessage(message);
        
        // With no buttons, the dialog relies on the builder's default cancelable setting, so back
        // or an outside touch closes it.
        offLineAlert.show();
    }

}
