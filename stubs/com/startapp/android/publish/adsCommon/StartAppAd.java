// Stand-in for the real StartApp SDK (no ads served).
package com.startapp.android.publish.adsCommon;

public class StartAppAd {

    public static void enableAutoInterstitial() {
    }

    public static void disableAutoInterstitial() {
    }

    public static void disableSplash() {
    }
}
