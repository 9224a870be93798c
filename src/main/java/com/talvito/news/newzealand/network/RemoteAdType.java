/*
 * Keeps the app's ad settings in the default shared preferences: two on/off flags and two
 * comma-separated lists of integer ad type codes, one list for the home screen and one for the
 * list screen. Readers return stored values, or built-in defaults until anything has been saved.
 * updateAdType starts a background thread that downloads a JSON config over HTTP, turns its arrays
 * into comma strings and writes all four values at once. getAdType parses a stored list back into
 * an int array and falls back to a fixed array when parsing fails.
 */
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

	/**
	 * These keys are shared by the readers below and by the writer in updateAdTypeInThread, so
	 * renaming one orphans its stored value.
	 */
	private static final String AD_TYPE_ALERT_ENABLED_KEY = "AD_TYPE_ALERT_ENABLED_KEY";
	private static final String AD_TYPE_INTERSTITIAL_ENABLED_KEY = "AD_TYPE_INTERSTITIAL_ENABLED_KEY";
	private static final String AD_TYPE_HOME_PREFERENCE_KEY = "AD_TYPE_HOME_PREFERENCE_KEY";
	private static final String AD_TYPE_LIST_PREFERENCE_KEY = "AD_TYPE_LIST_PREFERENCE_KEY";

	private static final boolean DEFAULT_ALERT_ENABLED = false;
	private static final boolean DEFAULT_INTERSTITIAL_ENABLED = false;
	/**
	 * Parses to {2, 4}, that is AD_TYPE_ADMOB then AD_TYPE_MOPUB, in that order.
	 */
	private static final String DEFAULT_ADS_HOME = "2,4";
	private static final String DEFAULT_ADS_LIST = "2,4";

	public static final int AD_TYPE_STARTAPP = 1;
	public static final int AD_TYPE_ADMOB = 2;
	public static final int AD_TYPE_MOPUB = 4;

	public static boolean isAlertEnabled(Context context) {
		boolean enabled = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(AD_TYPE_ALERT_ENABLED_KEY, DEFAULT_ALERT_ENABLED);
		return enabled;
	}

	public static boolean isInterstitialEnabled(Context context) {
		boolean enabled = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(AD_TYPE_INTERSTITIAL_ENABLED_KEY, DEFAULT_INTERSTITIAL_ENABLED);
		return enabled;
	}

	public static int[] getAdTypeForHomeScreen(Context context) {
		int[] adTypes = getAdType(context, AD_TYPE_HOME_PREFERENCE_KEY, DEFAULT_ADS_HOME);
		return adTypes;
	}

	public static int[] getAdTypeForListScreen(Context context) {
		int[] adTypes = getAdType(context, AD_TYPE_LIST_PREFERENCE_KEY, DEFAULT_ADS_LIST);
		return adTypes;
	}

	/**
	 * The type argument is the preference key to read. For example, a stored "2,4" becomes {2, 4},
	 * while a value with any part that parseInt rejects, such as "2, 4" with its space, makes the
	 * method return the fallback array instead.
	 */
	private static int[] getAdType(Context context, String type, String defaultType) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String adTypeString = sp.getString(type, defaultType);
		int[] ads = {AD_TYPE_STARTAPP, AD_TYPE_ADMOB, 3, AD_TYPE_MOPUB};
		try {
			String[] adTypeStrings = adTypeString.split(",");
			int[] savedAds = new int[adTypeStrings.length];
			for (int i=0; i<savedAds.length; i++) {
				savedAds[i] = Integer.parseInt(adTypeStrings[i]);
			}
			// The parsed array replaces the fallback only after every element has parsed, so a
			// partly parsed list is never returned.
			ads = savedAds;
		} catch (Exception e) {
		}

		return ads;
	}

    /**
     * Returns at once; the preferences change later on the new thread, so a read straight after
     * this call still sees the old values.
     */
    public static void updateAdType(final Context context) {
        // get settings from remote server
        Thread thread = new Thread() {
            public void run() {
                updateAdTypeInThread(context);
            }
        };

        thread.start();
    }
	
	private static void updateAdTypeInThread(Context context) {
        DefaultHttpClient client = new DefaultHttpClient();

        // Used as the file name only if the locale lookup throws; otherwise "en_NZ" gives country
        // "NZ", lowercased to "nz", so the request asks for nz.txt.
        String adConfigFile = "world";
        try {
            Locale locale = LocaleUtils.toLocale("en_NZ");
            adConfigFile = locale.getCountry().toLowerCase();
        } catch (Exception e) {}
        HttpGet get = new HttpGet("http://www.adconfig.example/acfhome/" + adConfigFile + ".txt");
        try {
            // parse response to get settings
            HttpResponse response = client.execute(get);
            String content = EntityUtils.toString(response.getEntity());
            JSONObject json = new JSONObject(content);
            // The keys "i" and "a" must hold ints; any value other than 1 means disabled, and a
            // missing key throws and skips every write below.
            boolean interstitialEnabled = json.getInt("i") == 1 ? true : false;
            boolean alertEnabled = json.getInt("a") == 1 ? true : false;
            JSONArray homeArray = json.getJSONArray("oh");
            String adHome = homeArray.toString();
            // Strips the brackets from the array text, so [2,4] becomes "2,4", the comma format
            // that getAdType splits.
            adHome = adHome.substring(1, adHome.length() - 1);
            JSONArray listArray = json.getJSONArray("ol");
            String adList = listArray.toString();
            adList = adList.substring(1, adList.length() - 1);

            // All four values go into one editor, so they are stored only if the whole response
            // parsed; any exception above leaves every earlier value in place.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(AD_TYPE_ALERT_ENABLED_KEY, alertEnabled);
            editor.putBoolean(AD_TYPE_INTERSTITIAL_ENABLED_KEY, interstitialEnabled);
            editor.putString(AD_TYPE_HOME_PREFERENCE_KEY, adHome);
            editor.putString(AD_TYPE_LIST_PREFERENCE_KEY, adList);
            editor.apply();
        } catch (Exception e) {}

        // Shuts down the client's connection manager whether or not the request or parsing
        // succeeded.
        if (client != null) {
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }
	}

}
