package com.talvito.news.newzealand.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * maintains remotely downloaded ad type
 */
public class RemoteAdType {
    public static final int AD_TYPE_STARTAPP = 1;
    public static final int AD_TYPE_ADMOB = 2;
    public static final int AD_TYPE_MOPUB = 4;

    private static final String AD_TYPE_HOME_PREFERENCE_KEY = "AD_TYPE_HOME_PREFERENCE_KEY";
    private static final String AD_TYPE_LIST_PREFERENCE_KEY = "AD_TYPE_LIST_PREFERENCE_KEY";
    private static final String AD_TYPE_ALERT_ENABLED_KEY = "AD_TYPE_ALERT_ENABLED_KEY";
    private static final String AD_TYPE_INTERSTITIAL_ENABLED_KEY = "AD_TYPE_INTERSTITIAL_ENABLED_KEY";

    private static final String DEFAULT_ADS_HOME = "2,4";
    private static final String DEFAULT_ADS_LIST = "2,4";
    private static final boolean DEFAULT_ALERT_ENABLED = false;
    private static final boolean DEFAULT_INTERSTITIAL_ENABLED = false;

    public static boolean isAlertEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());
        boolean alertEnabled = sp.getBoolean(AD_TYPE_ALERT_ENABLED_KEY, false);
        return alertEnabled;
    }

    public static boolean isInterstitialEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());
        boolean interstitialEnabled = sp.getBoolean(AD_TYPE_INTERSTITIAL_ENABLED_KEY, false);
        return interstitialEnabled;
    }

    public static int[] getAdTypeForHomeScreen(Context context) {
        int[] adTypes = getAdType(context, AD_TYPE_HOME_PREFERENCE_KEY, DEFAULT_ADS_HOME);
        return adTypes;
    }

    public static int[] getAdTypeForListScreen(Context context) {
        int[] adTypes = getAdType(context, AD_TYPE_LIST_PREFERENCE_KEY, DEFAULT_ADS_LIST);
        return adTypes;
    }


    private static int[] getAdType(Context context, String type, String defaultType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());
        String adTypeString = sp.getString(type, defaultType);
        // Fallback when the stored value cannot be parsed
        int[] ads = new int[]{1, 2, 3, 4};
        try {
            String[] adTypeStrings = adTypeString.split(",");
            int[] savedAds = new int[adTypeStrings.length];
            for (int i = 0; i < savedAds.length; i++) {
                savedAds[i] = Integer.parseInt(adTypeStrings[i]);
            }
            // No exception, so everything parsed okay
            ads = savedAds;
        } catch (Exception e) {
        }
        return ads;
    }

    public static void updateAdType(final Context context) {
        Thread t = new Thread() {
            public void run() {
                updateAdTypeInThread(context);
            }
        };
        t.start();
    }

    private static void updateAdTypeInThread(Context context) {
        DefaultHttpClient client = new DefaultHttpClient();
        String adConfigFile = "world";
        try {
            Locale locale = LocaleUtils.toLocale("en_NZ");
            adConfigFile = locale.getCountry().toLowerCase();
        } catch (Exception e) {
        }

        HttpGet get = new HttpGet("http://www.adconfig.example/acfhome/" + adConfigFile + ".txt");
        try {
            HttpResponse response = client.execute(get);

            String content = EntityUtils.toString(response.getEntity());
            JSONObject json = new JSONObject(content);
            boolean interstitialEnabled;
            if (json.getInt("i") == 1) {
                interstitialEnabled = true;
            } else {
                interstitialEnabled = false;
            }
            boolean alertEnabled = json.getInt("a") == 1;

            JSONArray homeArray = json.getJSONArray("oh");
            String adHome = homeArray.toString();
            adHome = adHome.substring(1, adHome.length() - 1);

            JSONArray listArray = json.getJSONArray("ol");
            String adList = listArray.toString();
            adList = adList.substring(1, adList.length() - 1);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
                    .getApplicationContext());
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(AD_TYPE_ALERT_ENABLED_KEY, alertEnabled);
            e.putBoolean(AD_TYPE_INTERSTITIAL_ENABLED_KEY, interstitialEnabled);

            e.putString(AD_TYPE_HOME_PREFERENCE_KEY, adHome);
            e.putString(AD_TYPE_LIST_PREFERENCE_KEY, adList);
            e.apply();
        } catch (Exception e) {

        }
        // Shut down the HTTP Client
        if (client != null) {
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }
    }

}
