// Stand-in for the real Google Mobile Ads SDK (no ads served).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
