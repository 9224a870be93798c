// Stand-in for the real StartApp SDK (no ads served).
package com.startapp.android.publish.ads.banner.banner3d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.startapp.android.publish.ads.banner.BannerListener;

public class Banner3D extends View {

    public Banner3D(Context context) {
        super(context);
    }

    public void setBannerListener(final BannerListener listener) {
        // Reported after the caller has added this view, as a real load would be
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always fails; real StartApp banners load ads.
                listener.onFailedToReceiveAd(Banner3D.this);
            }
        });
    }
}
