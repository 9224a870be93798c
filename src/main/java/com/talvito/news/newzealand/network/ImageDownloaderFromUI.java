/*
 * Downloads one feed item's image on a worker thread, shrinks it with UIUtils.fixBitmap to the
 * app's maximum image size, writes it as PNG into a thumbnail folder on external storage, then
 * stores that file's absolute path in the item's imageurl column and notifies the listener when a
 * row changed. The folder getters follow the same lazy pattern as ImageDownloader's but root at
 * external storage instead of the cache directory. The item is updated only after the file is
 * written.
 */
package com.talvito.news.newzealand.network;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.talvito.news.newzealand.Log;
import com.talvito.news.newzealand.NewsApplication;
import com.talvito.news.newzealand.R;
import com.talvito.news.newzealand.UIUtils;
import com.talvito.news.newzealand.model.DataChangedListener;
import com.talvito.news.newzealand.model.ModelManager;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ImageDownloaderFromUI implements Runnable {
    private static File thumnailImageFolder = null;
    private static File imageDataFolder = null;
    /**
     * Volatile because cancel is called from another thread than run.
     */
    private volatile boolean cancelled;
    private final HttpContext context;
    private HttpGet httpget;
    private Context uiContext;
    private DataChangedListener dataChangedListener;
    private String imageLink;
    private long feedId;

    public ImageDownloaderFromUI(Context context, DataChangedListener dataChangedListener, String imageLink, long feedId) {
        this.cancelled = false;
        this.context = new BasicHttpContext();
        this.uiContext = context;
        this.dataChangedListener = dataChangedListener;
        this.imageLink = imageLink;
        this.feedId = feedId;
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        // Cancellation is checked only before the request; once the download has started it runs
        // to the end.
        if (cancelled) return;
        try {
            httpget = new HttpGet(imageLink);
            // Uses the client returned by MultiThreadedHttpClient with this runnable's own
            // context.
            HttpResponse response = MultiThreadedHttpClient.getHttpClient(uiContext).execute(httpget, context);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                byte[] bytes = EntityUtils.toByteArray(entity);
                if (bytes != null) {
                    // A null bitmap means the bytes could not be turned into an image, so nothing
                    // is saved or updated.
                    Bitmap bitmap = UIUtils.fixBitmap(bytes, NewsApplication.getInstance().getImageMaxSize());
                    if (bitmap != null) {
                        String path = saveImageToFile(bitmap);
                        if (path != null)
                            updateImagePath(path);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                // Always aborts to release the connection; the catch also covers httpget still
                // being null if the request could not be built.
                httpget.abort();
            } catch (Exception eabort) {
                // Ignore
            }
        }
    }

    private void updateImagePath(String path) {
        ContentValues values = new ContentValues();
        values.put("imageurl", path);
        // Stays 0 if the update throws, so the listener is not called.
        int updated = 0;
        try {
            // Matches the row by _id, passing feedId as a string argument.
            updated = ModelManager.updateFeedItem(
                    uiContext, values, "_id=?", new String[] {feedId + ""});
        } catch (Exception e) {
        }
        if ((updated > 0) && (dataChangedListener != null))
            dataChangedListener.onDataChanged();
    }

    private String saveImageToFile(Bitmap bitmap) {
        String path = null;
        try {
            File imageFile = new File(getThumbnailFolder(), generateUniqueImageFileName());
            FileOutputStream out = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            path = imageFile.getAbsolutePath();
        } catch (Exception e) {
        }
        return path;
    }

    private String generateUniqueImageFileName() {
        // The leading dot hides the file from normal listings, and a fresh ID per download means
        // an earlier file for the same item is not overwritten.
        return "." + NetworkUtils.generateUniqueID() + ".dat";
    }


    public static File getThumbnailFolder() {
        if (thumnailImageFolder == null) {
            try {
                // Builds <external storage>/<app_name>/ThumbnailImages; a failure is logged and
                // the field stays null for a retry on the next call.
                File root = Environment.getExternalStorageDirectory();
                String appname = NewsApplication.getInstance().getResources().getString(R.string.app_name);
                thumnailImageFolder = new File(root, appname);
                thumnailImageFolder = new File(thumnailImageFolder, "ThumbnailImages");
                if (!thumnailImageFolder.exists())
                    thumnailImageFolder.mkdirs();
            } catch (Exception e) {
                Log.e("Error while getting image data folder in SDCard", e);
            }
        }
        return thumnailImageFolder;
    }

    public static File getImageDataFolder() {
        if (imageDataFolder == null) {
            try {
                // Builds <external storage>/<app_name>/OfflineImages the same way, but failures
                // are not logged.
                File root = Environment.getExternalStorageDirectory();
                String appname = NewsApplication.getInstance().getResources().getString(R.string.app_name);
                imageDataFolder = new File(root, appname);
                imageDataFolder = new File(imageDataFolder, "OfflineImages");
                if (!imageDataFolder.exists())
                    imageDataFolder.mkdirs();
            } catch (Exception e) {
            }
        }
        return imageDataFolder;
    }
}
