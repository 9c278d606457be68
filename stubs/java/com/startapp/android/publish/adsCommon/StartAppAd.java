// Stand-in for StartApp's StartAppAd: shows nothing, logs each call.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public static void disableSplash() {
        Log.i("ads", "StartAppAd.disableSplash");
    }

    public static void showAd(Context context) {
        Log.i("ads", "StartAppAd.showAd");
    }
}
