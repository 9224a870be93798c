// Stand-in for the real StartApp SDK (no ads served).
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean enableReturnAds) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}
