// Stand-in for the real Google Mobile Ads SDK (no ads served).
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();
}
