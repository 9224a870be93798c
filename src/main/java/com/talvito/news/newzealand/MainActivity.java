/*
 * Hosts MainFragment and shows a banner ad in adContainer, trying ad networks in the order
 * RemoteAdType returns for the home screen. loadBannerAd initializes the AdMob and StartApp SDKs
 * and starts at currentBannerAdNetworkIndex. When a network's listener reports a failure,
 * loadNextBannerAdNetwork advances the shared index, destroys the current banners and tries the
 * next entry on the UI thread. A loaded banner is placed, centered, through addAdView. Pause,
 * resume and destroy are forwarded to the live AdMob view, and destroy also releases the MoPub
 * view.
 */
package com.talvito.news.newzealand;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.talvito.news.newzealand.network.RemoteAdType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class MainActivity extends AppCompatActivity {

    public static final String RESTORE_DEFAULT_SOURCE = "RestoreDefaultSource";
    public static final String RESTORE_FORCE_DELETE_CUSTOM_SOURCES = "RestoreForceDeleteCustomSource";

    /**
     * SDK identifiers passed to MobileAds.initialize, StartAppSDK.init and the AdMob and MoPub
     * banner views.
     */
    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    public static final String ADMOB_BANNER_AD_ID = "YOUR_ADMOB_BANNER_AD_ID";
    public static final String MOPUB_BANNER_AD_ID = "YOUR_MOPUB_BANNER_AD_ID";
    public static final String STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID";


    private RelativeLayout adContainer;
    /**
     * Ordered RemoteAdType network codes, tried from the current index onward.
     */
    private int[] bannerAdNetworks;
    /**
     * Index into bannerAdNetworks of the network now being tried. It only ever increases, so once
     * it passes the end, this activity instance requests no further banners.
     */
    private int currentBannerAdNetworkIndex = 0;

    private AdView bannerAdMob;
    private MoPubView bannerMoPub;
    private Banner3D bannerStartApp;

    private int idIndex;
    private int nameIndex;
    private int isLeafIndex;
    private int isMobileIndex;
    private int urlIndex;
    private int iconIndex;
    private int isDirectIndex;

    private SimpleCursorAdapter adapter;

    /**
     * On failure, moves to the next network only when more than one is configured;
     * loadNextBannerAdNetwork itself stops at the end of the list.
     */
    private AdListener admobListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (bannerAdNetworks.length > 1) {
                loadNextBannerAdNetwork();
            }

        }

        @Override
        public void onAdLoaded() {
            // addAdView posts to the UI thread, so this works whichever thread delivers the
            // callback.
            addAdView(bannerAdMob);
        }


    };

    private MoPubView.BannerAdListener bannerMoPubListener = new MoPubView.BannerAdListener() {
        @Override
        public void onBannerLoaded(MoPubView mopubView) {
            // Uses the view passed by the callback, which is the same MoPubView that was created
            // in loadBannerMoPubAd.
            addAdView(mopubView);
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
            if (bannerAdNetworks.length > 1) {
                loadNextBannerAdNetwork();
            }
        }

        @Override
        public void onBannerClicked(MoPubView moPubView) {

        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {

        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {

        }
    };

    private BannerListener bannerStartAppListener = new BannerListener() {

        // Nothing is needed here, because loadStartAppBanner adds the StartApp banner before any
        // ad arrives.
        @Override
        public void onReceiveAd(View view) {

        }

        @Override
        public void onFailedToReceiveAd(View view) {
            // A StartApp failure falls back the same way as the other networks, and the next
            // loader clears its view from the container.
            if (bannerAdNetworks.length > 1) {
                loadNextBannerAdNetwork();
            }
        }

        @Override
        public void onClick(View view) {

        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refreshes the ad configuration before loadBannerAd reads the home-screen list from
        // RemoteAdType.
        RemoteAdType.updateAdType(this);
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);
        Drawable overflowIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow);
        toolbar.setOverflowIcon(overflowIcon);

        createAndAddFragment();
        loadBannerAd();
    }

    /**
     * Adds the fragment only when contentContainer holds none. After recreation the
     * FragmentManager restores the previous fragment, and adding another would stack a duplicate.
     */
    private void createAndAddFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.contentContainer);

        if (fragment == null) {
            fragment = new MainFragment();
            fm.beginTransaction().replace(R.id.contentContainer, fragment)
                    .commit();
        }
    }

    public void loadBannerAd() {
        MobileAds.initialize(getApplicationContext(), ADMOB_APP_ID);
        StartAppSDK.init(this, STARTAPP_APP_ID, false);
        StartAppSDK.enableReturnAds(false);
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        bannerAdNetworks = RemoteAdType.getAdTypeForHomeScreen(this);

        // Automatic StartApp interstitials stay on only when StartApp is first in the list. A null
        // or empty list takes the else branch, which turns off interstitials and the splash
        // screen.
        if (bannerAdNetworks != null && bannerAdNetworks.length > 0 && bannerAdNetworks[0] == RemoteAdType.AD_TYPE_STARTAPP) {
            StartAppAd.enableAutoInterstitial();
        } else {
            StartAppAd.disableAutoInterstitial();
            StartAppAd.disableSplash();
        }

        adContainer.removeAllViews();

        loadCurrentBannerAdNetwork();
    }


    private void loadCurrentBannerAdNetwork() {
        // An index past the end does nothing. Unknown codes are skipped by moving on. For example,
        // with [ADMOB, 99, MOPUB], an AdMob failure moves to index 1; 99 is unknown, so index 2
        // loads MoPub.
        if (currentBannerAdNetworkIndex < bannerAdNetworks.length) {
            int adNetwork = bannerAdNetworks[currentBannerAdNetworkIndex];
            if (adNetwork == RemoteAdType.AD_TYPE_ADMOB) {
                loadBannerAdMobAd();
            } else if (adNetwork == RemoteAdType.AD_TYPE_MOPUB) {
                loadBannerMoPubAd();
            } else if (adNetwork == RemoteAdType.AD_TYPE_STARTAPP) {
                loadStartAppBanner();
            } else {
                loadNextBannerAdNetwork();
            }

        }
    }


    /**
     * The container is cleared first. The AdMob view is attached only in onAdLoaded, so a failed
     * request never shows an empty banner.
     */
    private void loadBannerAdMobAd() {
        adContainer.removeAllViews();
        bannerAdMob = new AdView(this);
        bannerAdMob.setAdSize(AdSize.SMART_BANNER);
        bannerAdMob.setAdUnitId(ADMOB_BANNER_AD_ID);
        bannerAdMob.setAdListener(admobListener);

        // Requests from the listed test devices receive AdMob test ads.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                .addTestDevice("YOUR_TEST_DEVICE_ID_2");

        AdRequest adRequest = adRequestBuilder.build();

        bannerAdMob.loadAd(adRequest);
    }

    private void loadBannerMoPubAd() {
        // As with AdMob, the MoPub view reaches the container only through onBannerLoaded.
        adContainer.removeAllViews();
        bannerMoPub = new MoPubView(this);
        bannerMoPub.setAdUnitId(MOPUB_BANNER_AD_ID);
        bannerMoPub.setBannerAdListener(bannerMoPubListener);
        bannerMoPub.loadAd();
    }

    /**
     * Unlike the other networks, the StartApp banner is added at once; if it fails, its listener
     * moves on to the next network.
     */
    private void loadStartAppBanner() {
        bannerStartApp = new Banner3D(this);
        bannerStartApp.setBannerListener(bannerStartAppListener);
        addAdView(bannerStartApp);
    }


    private void loadNextBannerAdNetwork() {

        // The index is incremented before the bounds check, so the last failure simply stops the
        // chain.
        currentBannerAdNetworkIndex++;
        if (currentBannerAdNetworkIndex < bannerAdNetworks.length) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    // Old banner views are released before the next network loads, and both steps
                    // run on the UI thread because they touch views and SDK objects.
                    destroyBannerAd();
                    loadCurrentBannerAdNetwork();
                }

            };

            runOnUiThread(runnable);

        }
    }

    /**
     * Replaces whatever is in the container with the view, centered horizontally and vertically.
     * The work is posted through runOnUiThread so SDK callbacks can call this from any thread.
     */
    private void addAdView(final View view) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                adContainer.removeAllViews();

                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                adParams.addRule(RelativeLayout.CENTER_VERTICAL);

                adContainer.addView(view, adParams);
            }


        };

        runOnUiThread(runnable);

    }

    /**
     * Each banner is released in its own try so a failure in one does not skip the others. The
     * fields are nulled so onPause and onResume skip them afterwards; the StartApp banner only
     * loses its reference.
     */
    private void destroyBannerAd() {
        try {
            if (bannerStartApp != null) bannerStartApp = null;
        } catch (Exception e) {
        }

        try {
            if (bannerMoPub != null) {
                bannerMoPub.destroy();
                bannerMoPub = null;
            }
        } catch (Exception e) {
        }

        try {
            if (bannerAdMob != null) {
                bannerAdMob.destroy();
                bannerAdMob = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.menu_about:
                NewsApplication.getInstance().showAbout(this);
                break;
            case R.id.menu_edit:
                Intent intent = new Intent(MainActivity.this, EditFeedSourceActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_rate_this_app:
                NewsApplication.getInstance().showRateDialog(this);
                break;
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(MainActivity.this,
                        SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.menu_share_this_app:
                NewsApplication.getInstance().shareApp(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Banner views are released after super.onDestroy.
        destroyBannerAd();
    }

    @Override
    protected void onPause() {
        // The AdMob view pauses before super.onPause and resumes before super.onResume.
        if (bannerAdMob != null) bannerAdMob.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (bannerAdMob != null) bannerAdMob.resume();
        super.onResume();
        UIUtils.setKeepScreenOn(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applies the app's enter transition to every activity started from here, such as the
        // editor and settings screens.
        NewsApplication.setEnterAnimation(this);
    }

}
