// Stand-in for the mobile ads SDK, which is not rebuilt here: it only logs the initialisation.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        Log.d("Ads", "initialized " + applicationId);
    }
}
