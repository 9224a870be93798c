/*
 * Runs a background loop that periodically walks the feed tree stored in the local database and
 * downloads every auto-download leaf feed, plus the images of its items. The start callbacks call
 * startService, which detaches and interrupts any earlier worker thread and starts a new one. The
 * volatile running flag and currentThread field are shared between the service and its worker
 * threads: a replaced thread exits when it no longer matches currentThread, and onDestroy stops
 * all work by clearing the flag. Each cycle checks the auto-download and Wi-Fi settings, recurses
 * from the root node, then sleeps for the configured number of minutes.
 */
package com.talvito.news.newzealand;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.FastFeedDownload;
import com.talvito.news.newzealand.network.ImageDownloader;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NewsService extends Service {
    /**
     * The worker loop and the download methods read this flag; clearing it makes loops and
     * recursion return at their next check.
     */
    private volatile boolean running;
    /**
     * Pause in milliseconds after each leaf feed download.
     */
    private static final int SLEEP_TIME = 1000;

    /**
     * A worker thread compares itself to this field on each pass of its loop to detect that it has
     * been replaced.
     */
    private volatile Thread currentThread;

    public NewsService() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            this.startService();
        } catch (Exception e) {

        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and restarts the loop.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            this.startService();
        } catch (Exception e) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // The flag is cleared before the interrupt, so a thread woken from its sleep sees
            // running false and leaves its loop.
            this.running = false;
            if (currentThread != null) {
                this.currentThread.interrupt();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Start auto download in a new thread, replacing the previous one
     */
    private void startService() {
        // The old thread is detached before it is interrupted, so its loop condition fails once
        // its sleep is cut short and only the new thread keeps cycling.
        if (this.running && currentThread != null) {
            Thread replaced = this.currentThread;
            this.currentThread = null;
            replaced.interrupt();
        }
        this.running = true;
        this.currentThread = new Thread() {
            @Override
            public synchronized void run() {
                // A replaced thread stops once a newer one has been started
                while (running && NewsService.this.currentThread == this) {
                    try {
                        // The setting is read on every pass, so turning auto download off takes
                        // effect at the next wake-up without stopping the thread.
                        if (NewsApplication.getInstance().isAutoDownload(NewsService.this)) {
                            updateNewsOneTime();
                        }
                    } catch (Exception e) {

                    }
                    try {
                        // An interrupt only ends the sleep early; the loop condition then decides
                        // whether this thread continues.
                        sleep(getDownloadInterval());
                    } catch (InterruptedException e) {

                    }
                }
            }

        };
        this.currentThread.start();
    }

    private long getDownloadInterval() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Fallback used when the stored value is not a number: for "abc", parseLong throws and the
        // interval stays 30 minutes.
        long interval = 30L;
        String intervalString = sharedPref.getString("auto_download_interval", "30");
        try {
            interval = Long.parseLong(intervalString);
        } catch (Exception e) {

        }
        // Converts minutes to milliseconds: the default "30" becomes 30 * 60 * 1000 = 1,800,000.
        return interval * 60 * 1000;
    }

    private void updateNewsOneTime() {
        try {
            NewsApplication application = NewsApplication.getInstance();
            // With Wi-Fi-only enabled, nothing downloads unless Wi-Fi is connected; otherwise any
            // connection is used.
            if (application.isAutoDownloadOverWifi(this)) {
                if (application.isWiFiConnected() && this.running) {
                    this.updateNews();
                }
            } else if (this.running) {
                this.updateNews();
            }
        } catch (Exception e) {

        }
    }

    protected void updateNews() {
        // Parent id -1 and a null path start the recursion at the top level of the feed tree.
        this.downloadFeed(-1, null);
    }

    /**
     * Get Feed Tree and download recursive
     */
    private void downloadFeed(final int parentId, final String path) {
        // On first run the database is reset and the feed sources are refreshed before the tree is
        // queried.
        if (NewsApplication.getInstance().isFirstTimeRunning(this)) {
            NewsApplication.getInstance().resetDatabaseAndUpdateFeedSources(this);
        }

        Cursor c = ModelManager.queryFeedByParentID(this, parentId);
        if (c != null && !c.isClosed() && c.getCount() > 0) {
            int fieldIndexDIRECT = c.getColumnIndex("direct");
            int fieldIndexIS_LEAF = c.getColumnIndex("leaf");
            int fieldIndexNAME = c.getColumnIndex("name");
            int fieldIndexURL = c.getColumnIndex("url");
            int fieldIndex_ID = c.getColumnIndex("_id");
            int fieldIndexAUTO_DOWNLOAD = c.getColumnIndex("autodownload");
            // Iteration stops as soon as running is cleared, and the cursor is still closed below.
            while (c.moveToNext() && this.running) {

                boolean direct = c.getInt(fieldIndexDIRECT) == 1;

                boolean autoDownload = c.getInt(fieldIndexAUTO_DOWNLOAD) == 1;
                // Direct rows and rows with auto download off are skipped; for inner nodes their
                // whole subtree is skipped as well.
                if (direct || !autoDownload) {
                    continue;
                }

                boolean isLeaf = c.getInt(fieldIndexIS_LEAF) == 1;

                String name = c.getString(fieldIndexNAME);
                // Builds a breadcrumb: with path "World" and name "Sport", feedPath becomes "World
                // > Sport". Top-level rows use the name alone.
                String feedPath = name;
                if (path != null) {
                    feedPath = path + " > " + name;
                }
                // Leaf feed
                if (isLeaf) {
                    String url = c.getString(fieldIndexURL);
                    downloadFeed(url, feedPath);
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (Exception e) {
                    }
                } else { // Inner node
                    // Recurses with this node's id as the parent, so the recursion depth equals
                    // the depth of the stored tree.
                    int nodeID = (int) c.getLong(fieldIndex_ID);
                    downloadFeed(nodeID, feedPath);
                }
            }
            c.close();
        } else if (c != null) {
            c.close();
        }
    }

    /**
     * Download each feed and images
     */
    private void downloadFeed(String link, String path) {
        if (this.running) {
            FastFeedDownload load = new FastFeedDownload();
            // A null result means there are no items, and image downloading is skipped.
            List<FeedItemModel> items = load.downloadFeeds(link, this, path, true, null, false);
            if (!this.running || items == null) {
                return;
            }
            // Donwload images
            DefaultHttpClient httpclient = new DefaultHttpClient();
            if (!NewsApplication.getInstance().isImagesBlocked(this)) {
                for (FeedItemModel news : items) {
                    if (!this.running) {
                        break;
                    }
                    String imageURL = news.getImageUrl();
                    if (imageURL != null && imageURL.length() > 0) {
                        HttpGet httpget = null;
                        try {
                            httpget = new HttpGet(imageURL);
                            HttpResponse response = httpclient.execute(httpget);
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                byte[] data = EntityUtils.toByteArray(entity);
                                if (data != null) {
                                    // The bytes pass through UIUtils.fixBitmap with the app's
                                    // maximum image size, and a file is written only for a
                                    // non-null bitmap.
                                    Bitmap b = UIUtils.fixBitmap(data, NewsApplication.getInstance().getImageMaxSize());
                                    if (b != null) {
                                        ImageDownloader.saveImageToFile(b, imageURL);
                                    }
                                }
                            }
                        } catch (Exception e) {

                        } finally {
                            try {
                                httpget.abort();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            // Releases the client's connections after the image pass, including when the loop
            // broke early because running was cleared.
            httpclient.getConnectionManager().shutdown();
            if (!this.running) {
                return;
            }
        }
    }

}
