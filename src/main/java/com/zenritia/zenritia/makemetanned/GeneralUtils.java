/*
 * One progress dialog per activity, made once and not cancellable by the user, is reused for every
 * loading step; showing runs on the caller's thread.
 */
package com.zenritia.zenritia.makemetanned;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One loading dialog for the activity. Dismissing may be asked from a worker thread.
 */
public class GeneralUtils {
    private final Activity _activity;
    private final ProgressDialog _progressDialog;

    public GeneralUtils(Activity activity) {
        _activity = activity;
        _progressDialog = new ProgressDialog(activity);
        _progressDialog.setCancelable(false);
    }

    public void showLoadingProgress(String title, String message) {
        _progressDialog.setTitle(title);
        _progressDialog.setMessage(message);
        _progressDialog.show();
    }

    public void dismissLoadingProgress() {
        // The dismissal is posted to the UI thread, so a worker thread may call this when its job
        // ends.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.dismiss();
            }
        });
    }
}
