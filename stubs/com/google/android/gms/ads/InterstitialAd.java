// Stand-in for the mobile ads SDK's interstitial: loadAd makes it loaded; show() logs, ends that
// and, as no ad screen exists here, reports the close to the listener at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private AdListener _listener;
    private boolean _loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public void loadAd(AdRequest request) {
        _loaded = true;
    }

    public boolean isLoaded() {
        return _loaded;
    }

    public void show() {
        Log.d("Ads", "interstitial shown");
        _loaded = false;
        if (_listener != null) _listener.onAdClosed();
    }
}
