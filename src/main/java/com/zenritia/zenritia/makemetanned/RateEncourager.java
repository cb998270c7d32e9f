/*
 * Keeps a picture count in private SharedPreferences named rate_encourager and raises it on each
 * call until a rating is recorded. Once the count reaches k, every call shows the rating dialog.
 * Rate stores the rated flag and opens the store page through a market URI for this package. Later
 * resets the count to zero, so the k-th call after that prompts again.
 */
package com.zenritia.zenritia.makemetanned;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the pictures in the preferences, so the count outlives the app, and asks for a rating
 * once it reaches k. Rating ends the prompts; "Later" starts the count over.
 */
public class RateEncourager {
    private final SharedPreferences _prefs;
    private final Activity _activity;

    public RateEncourager(Context context, Activity activity) {
        _prefs = context.getSharedPreferences("rate_encourager", Context.MODE_PRIVATE);
        _activity = activity;
    }

    public void EncourageToRateAfterKTimes(int k) {
        if (_prefs.getBoolean("rated", false)) return;
        int count = _prefs.getInt("count", 0) + 1;
        _prefs.edit().putInt("count", count).apply();
        // With k of 5, calls one to four only store counts 1 to 4, and the fifth shows the dialog;
        // a dialog closed without a button leaves the count at k or more.
        if (count < k) return;
        new AlertDialog.Builder(_activity)
                .setMessage("Do you like your tan? Please rate the app.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _prefs.edit().putBoolean("rated", true).apply();
                        _activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + _activity.getPackageName())));
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _prefs.edit().putInt("count", 0).apply();
                    }
                })
                .show();
    }
}
