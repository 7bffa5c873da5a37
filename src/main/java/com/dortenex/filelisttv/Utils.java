/*
 * Shared helpers: log writes a debug line under one tag and prints a null message as "null";
 * showAlert shows a titled dialog whose only OK button just closes it.
 */
package com.dortenex.filelisttv;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class Utils {
    private static final String TAG = "FileListTV";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
