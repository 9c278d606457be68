// Stand-in for the StartApp SDK: logs the call.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
        Log.i("ads", "StartAppSDK.init");
    }
}
