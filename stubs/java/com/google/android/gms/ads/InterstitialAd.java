// Stand-in for Google Mobile Ads' InterstitialAd: shows nothing; it is loaded after loadAd, and
// show() closes it at once through its listener. Each call logs one line.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i("ads", "InterstitialAd.loadAd");
        loaded = true;
        // Called synchronously here; the real SDK loads asynchronously.
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("ads", "InterstitialAd.show");
        loaded = false;
        listener.onAdClosed();
    }
}
