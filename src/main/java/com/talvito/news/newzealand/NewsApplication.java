/*
 * Application-wide helper reached through getInstance(), which is null until onCreate runs. It
 * reads user settings from the default SharedPreferences, answers device questions, starts and
 * stops NewsService, sets activity transitions, and shows the about, rate and share actions. It
 * also manages the default feed sources, a JSON object with an integer "version" and a "sources"
 * array. checkLatestSource downloads a newer list into the files directory and sets a flag;
 * resetDatabaseAndUpdateFeedSources loads the downloaded copy or the bundled asset into a freshly
 * reset database; restoreDefaultSource does the same while keeping user-added sources.
 */
package com.talvito.news.newzealand;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.talvito.news.newzealand.db.InternalDatabaseHelper;
import com.talvito.news.newzealand.model.FeedSourceModel;
import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsApplication extends Application {

    /** Name of the default source list: bundled in assets, and the downloaded copy in getFilesDir(). */
    public static final String SOURCES_FILE = "sources.json";
    /** Setting holding the address the newer source list is downloaded from. */
    public static final String SOURCE_URL_KEY = "source_url";
    /**
     * Used when the source_url setting has no value.
     */
    public static final String DEFAULT_SOURCE_URL = "https://sources.example/newzealand/sources.json";

    /**
     * FIRST_TIME_RUNNING stays true until a reset succeeds; SOURCE_VERSION holds the version of
     * the list last loaded into the database; NEED_UPDATE_SOURCE is set after a newer list is
     * downloaded and cleared by a reset or restore.
     */
    private static final String FIRST_TIME_RUNNING_KEY = "first_time_running";
    private static final String SOURCE_VERSION_KEY = "source_version";
    private static final String NEED_UPDATE_SOURCE_KEY = "need_update_source";

    private static NewsApplication instance;

    public static NewsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    private SharedPreferences getPrefs(Context context) {
        // The application context is used so every caller's Context reaches the same default
        // preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    // Settings

    public boolean isAutoDownload(Context context) {
        return getPrefs(context).getBoolean("enable_auto_download", false);
    }

    public boolean isAutoDownloadOverWifi(Context context) {
        return getPrefs(context).getBoolean("auto_download_over_wifi", true);
    }

    public boolean isCheckNewArticleAuto(Context context) {
        return getPrefs(context).getBoolean("check_new_article_auto", true);
    }

    public boolean isCheckNewArticleOverWifi(Context context) {
        return getPrefs(context).getBoolean("check_new_article_over_wifi", false);
    }

    /** The interval in milliseconds (the setting is in minutes). */
    public long getCheckNewArticleInterval(Context context) {
        // The setting is stored as a string: the default "5" gives 5 * 60 * 1000 = 300000 ms, and
        // a non-numeric value throws NumberFormatException.
        return Long.parseLong(getPrefs(context).getString("check_new_article_interval", "5")) * 60 * 1000;
    }

    public boolean isKeepScreenOn(Context context) {
        return getPrefs(context).getBoolean("keep_screen_on", false);
    }

    public boolean isUseLargeTextSize(Context context) {
        return getPrefs(context).getBoolean("use_large_text_size", false);
    }

    public boolean isImagesBlocked(Context context) {
        return getPrefs(context).getBoolean("block_images", false);
    }

    public boolean isUseSdcardDatabase(Context context) {
        // True only when the setting is on and external storage is mounted at the moment of the
        // call, so the answer can change between calls.
        return getPrefs(context).getBoolean("use_sdcard_database", false)
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public int getMaxItemPerCategory(Context context) {
        // Stored as a string like the interval, so it is parsed on every call; the default is 100.
        return Integer.parseInt(getPrefs(context).getString("max_items_per_category", "100"));
    }

    // Device

    public boolean isWiFiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null, for instance on a device without Wi-Fi, which counts as
        // not connected.
        return info != null && info.isConnected();
    }

    /** Thumbnail size in pixels for this screen (80dp). */
    public int getImageMaxSize() {
        // Truncated to an int: density 1.5 gives 120 px and density 2.0 gives 160 px.
        return (int) (80 * getResources().getDisplayMetrics().density);
    }

    public String getCountry() {
        // Taken from the default locale, not the network; it is empty when the locale has no
        // country.
        return Locale.getDefault().getCountry();
    }

    public String getSoftwareVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getDeviceID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Auto download service

    public void startAutoService(Context context) {
        // Repeated calls deliver the intent again to the same running service rather than starting
        // a second one.
        context.startService(new Intent(context, NewsService.class));
    }

    public void stopAutoService(Context context) {
        context.stopService(new Intent(context, NewsService.class));
    }

    // Transitions

    public static void setEnterAnimation(Activity activity) {
        // Must be called right after startActivity or finish to affect that transition.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void setLeaveAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    // About, rate, share

    public void showAbout(Activity activity) {
        String appName = getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(appName + " " + getSoftwareVersion())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showRateDialog(final Activity activity) {
        String appName = getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage("If you enjoy " + appName + ", please rate it in the store.")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The market scheme opens the store app; if nothing handles it, the
                            // catch opens the same listing as a web page.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreLink())));
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void shareApp(Activity activity) {
        UIUtils.shareLink(activity, getString(R.string.app_name), getStoreLink());
    }

    private String getStoreLink() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    // Default sources

    public boolean isFirstTimeRunning(Context context) {
        return getPrefs(context).getBoolean(FIRST_TIME_RUNNING_KEY, true);
    }

    public boolean isNeedUpdateSourceFromDownloaded() {
        return getPrefs(this).getBoolean(NEED_UPDATE_SOURCE_KEY, false);
    }

    /**
     * Reset the internal database and insert the default sources from the newest list
     * (the downloaded one if there is one, else the bundled one).
     */
    public boolean resetDatabaseAndUpdateFeedSources(Context context) {
        try {
            // Both the list and its sources array are read before the reset, so a missing or
            // malformed list returns false with the database untouched.
            JSONObject list = readSourceList(context);
            JSONArray sources = list.getJSONArray("sources");
            InternalDatabaseHelper.getInstance(context).reset();
            for (int i = 0; i < sources.length(); i++) {
                // Each source goes in as a top-level feed (parent -1) with its index as position;
                // an exception here returns false after the reset has already run.
                ModelManager.insertFeed(context, toModel(sources.getJSONObject(i)), -1, i);
            }
            // commit() writes synchronously; the stored version is what checkLatestSource compares
            // against.
            getPrefs(context).edit()
                    .putBoolean(FIRST_TIME_RUNNING_KEY, false)
                    .putInt(SOURCE_VERSION_KEY, list.getInt("version"))
                    .putBoolean(NEED_UPDATE_SOURCE_KEY, false)
                    .commit();
            return true;
        } catch (Exception e) {
            // Any exception gives false and leaves the three preference flags as they were.
            return false;
        }
    }

    /**
     * Reload the default sources; the user's own top-level sources are put back
     * after them unless forceDeleteCustomSources.
     */
    public void restoreDefaultSource(Activity activity, boolean forceDeleteCustomSources) {
        // Non-default sources are copied before the reset wipes the database.
        List<FeedSourceModel> customSources = new ArrayList<FeedSourceModel>();
        if (!forceDeleteCustomSources) {
            for (FeedSourceModel model : ModelManager.getAllFeedSources(activity)) {
                if (!model.isDefault) {
                    customSources.add(model);
                }
            }
        }
        // Its result is not checked: the saved sources are inserted and the flag cleared whether
        // or not the reset succeeded.
        resetDatabaseAndUpdateFeedSources(activity);
        int position = ModelManager.getMaxFeedPosition(activity, -1);
        for (FeedSourceModel model : customSources) {
            // The first saved source gets the position getMaxFeedPosition returns, and each next
            // one a position one higher, keeping the saved order.
            ModelManager.insertFeed(activity, model, -1, position++);
        }
        getPrefs(activity).edit().putBoolean(NEED_UPDATE_SOURCE_KEY, false).commit();
    }

    /**
     * In the background, download the source list from the source_url setting and,
     * when its version is newer than the one in use, keep it and flag it for restoring.
     */
    public void checkLatestSource() {
        // Runs on its own thread because the network cannot be used on the main thread; the caller
        // learns the outcome only through the NEED_UPDATE_SOURCE flag.
        new Thread() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = getPrefs(NewsApplication.this);
                    String address = prefs.getString(SOURCE_URL_KEY, DEFAULT_SOURCE_URL);
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    // Connecting and reading each give up after 15 seconds.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    String text;
                    try {
                        text = NetworkUtils.readAll(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    } finally {
                        // Disconnect runs even when reading fails, and before parsing starts.
                        connection.disconnect();
                    }
                    JSONObject list = new JSONObject(text);
                    // With no list loaded yet, the stored version is 0, so any list with a
                    // positive version counts as newer.
                    if (list.getInt("version") > prefs.getInt(SOURCE_VERSION_KEY, 0)) {
                        // Overwrites the previous download; readSourceList prefers this file over
                        // the asset on the next reset.
                        FileOutputStream out = new FileOutputStream(new File(getFilesDir(), SOURCES_FILE));
                        try {
                            out.write(text.getBytes("UTF-8"));
                        } finally {
                            out.close();
                        }
                        // Set only after the file has been written and closed.
                        prefs.edit().putBoolean(NEED_UPDATE_SOURCE_KEY, true).commit();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    private JSONObject readSourceList(Context context) throws Exception {
        File downloaded = new File(context.getFilesDir(), SOURCES_FILE);
        // The downloaded copy wins whenever it exists; otherwise the list bundled in assets is
        // read.
        InputStream in = downloaded.exists() ? new FileInputStream(downloaded) : context.getAssets().open(SOURCES_FILE);
        try {
            return new JSONObject(NetworkUtils.readAll(new InputStreamReader(in, "UTF-8")));
        } finally {
            in.close();
        }
    }

    /**
     * Recursive: each sub-feed becomes a nested model. Only name is required (getString throws if
     * it is absent); a missing url or icon becomes an empty string and a missing boolean becomes
     * false. Every node, nested ones included, is marked default.
     */
    private static FeedSourceModel toModel(JSONObject json) throws Exception {
        FeedSourceModel model = new FeedSourceModel();
        model.name = json.getString("name");
        model.url = json.optString("url");
        model.icon = json.optString("icon");
        model.leaf = json.optBoolean("leaf");
        model.direct = json.optBoolean("direct");
        model.isDefault = true;
        JSONArray subFeeds = json.optJSONArray("subFeeds");
        if (subFeeds != null) {
            for (int i = 0; i < subFeeds.length(); i++) {
                model.subFeeds.add(toModel(subFeeds.getJSONObject(i)));
            }
        }
        return model;
    }
}
