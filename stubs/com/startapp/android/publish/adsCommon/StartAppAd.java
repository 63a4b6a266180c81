/*
 * Stand-in for the StartApp ad SDK, which no registry serves: it shows no ads and only logs each
 * call under the tag "StartAppAd". Replace stubs/ with the real SDK to show ads.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    public static void disableSplash() {
        Log.i("StartAppAd", "disableSplash");
    }

    public static void showAd(Context context) {
        Log.i("StartAppAd", "showAd");
    }
}
