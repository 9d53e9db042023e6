package com.teldarix.vinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

class Util {

    /**
     * Every error is negative so callers can test for failure with < 0. ERROR_NONE is 0.
     */
    static final int ERROR_NONE = 0;
    static final int ERROR_PERMISSION = -1;
    static final int ERROR_INTERNET_ACCESS = -2;
    static final int ERROR_NOT_FOUND = -3;
    static final int ERROR_TIMEOUT = -4;
    static final int ERROR_BAD_REQUEST = -5;

    /**
     * A single shared dialog, so only one progress dialog exists at a time across activities.
     */
    private static ProgressDialog pDialog;

    // Create and show progress dialog, replacing dialog if already exists
    static void showProgressDialog(Activity act, CharSequence message) {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        // Indeterminate and cancelable, so the user can dismiss it with Back.
        pDialog = ProgressDialog.show(act, "", message, true, true);
    }

    // Hide and remove progress dialog
    static void hideProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
        // Cleared even if it wasn't showing, so the next show starts fresh.
        pDialog = null;
    }

    // Simply display toast
    static void showToast(Activity act, CharSequence message, boolean bShortLength) {
        if (bShortLength) {
            Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(act, message, Toast.LENGTH_LONG).show();
        }
    }

    // Save a string preference to the default shared preferences
    static int savePreference(Activity act, String Key, String Value) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(act).edit();
        pref.putString(Key, Value);
        // apply() writes asynchronously. The result is always 1 and reflects nothing about the
        // write.
        pref.apply();
        return 1;
    }

    // Returns saved preference, or default value if none saved
    static String getPreference(Activity act, String Key, String defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
        // Throws ClassCastException if the key holds a non-string value.
        return pref.getString(Key, defaultValue);
    }

}
