/*
 * Caches images under the app's cache directory in two folders: a thumbnail folder, where one
 * bitmap at a time is saved as JPEG under a name derived from its URL, and an offline-images
 * folder, filled by downloading every image link found in an HTML page. Both folder getters build
 * their directory on first use and keep it in a static field. The offline download creates one
 * low-priority thread per link, starts them all, waits for them, and returns the runnables so the
 * caller can read each link's success flag and saved file URI.
 */
package com.talvito.news.newzealand.network;

import android.graphics.Bitmap;

import com.talvito.news.newzealand.NewsApplication;
import com.talvito.news.newzealand.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ImageDownloader {
    /**
     * Both folder fields stay null until their getter succeeds once; a failed attempt leaves them
     * null, so the next call tries again.
     */
    private static File thumnailImageFolder = null;
    private static File imageDataFolder = null;

    public static File getThumbnailFolder() {
        if (thumnailImageFolder == null) {
            try {
                File root = NewsApplication.getInstance().getCacheDir();
                String appname = NewsApplication.getInstance().getResources().getString(R.string.app_name);
                // Builds cacheDir/<app_name>/ThumbnailImages; the mkdirs result is not checked, so
                // the folder is returned even if creation failed.
                thumnailImageFolder = new File(root, appname);
                thumnailImageFolder = new File(thumnailImageFolder, "ThumbnailImages");
                if (!thumnailImageFolder.exists())
                    thumnailImageFolder.mkdirs();
            } catch (Exception e) {
            }
        }
        return thumnailImageFolder;
    }

    public static String urlToOfflinePath(String url) {
        // Concatenating the File gives its path, and the name comes from NetworkUtils.md5 of the
        // URL, so the same URL always maps to the same file and a later save overwrites it.
        return getThumbnailFolder() + "/" + NetworkUtils.md5(url) + ".dat";
    }

    /**
     * Returns the absolute path of the written JPEG, or null if any step throws.
     */
    public static String saveImageToFile(Bitmap bitmap, String url) {
        String path = null;
        try {
            File imageFile = new File(urlToOfflinePath(url));
            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            path = imageFile.getAbsolutePath();
        } catch (Exception e) {
        }
        return path;
    }

    public static File getImageDataFolder() {
        if (imageDataFolder == null) {
            try {
                File root = NewsApplication.getInstance().getCacheDir();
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

    public static List<OfflineImageDownloadRunnable> downloadImagesForOfflineView(String html, String baseUrl, HttpClient httpClient) {
        File folder = getImageDataFolder();
        // Null here means the folder could not be built, so callers must handle a null list as
        // well as an empty one.
        if (folder == null)
            return null;
        String[] links = OfflineImageParser.getAllImageLinks(html);
        List<Thread> downloadThreads = new ArrayList<Thread>();
        // One runnable per link, in link order; a link that appears twice gets two runnables that
        // target the same file.
        List<OfflineImageDownloadRunnable> runnables = new ArrayList<OfflineImageDownloadRunnable>(links.length);

        for (String link : links) {
            OfflineImageDownloadRunnable runnable = new OfflineImageDownloadRunnable(httpClient, html, baseUrl, link, folder);
            runnables.add(runnable);
            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            downloadThreads.add(thread);
        }

        for (Thread thread : downloadThreads) {
            thread.start();
        }

        // Thread.join throws at once while the interrupt flag is set, so after one interrupt the
        // remaining joins end immediately and the method can return while some downloads are still
        // running.
        for (Thread thread : downloadThreads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return runnables;
    }

    /**
     * Fetches one image link into the shared folder; success and savedUrl are written on the
     * worker thread and read by the caller after join.
     */
    public static class OfflineImageDownloadRunnable implements Runnable {
        private final HttpContext context;
        private final HttpGet httpget;
        String url;
        File folder;
        boolean success;
        String savedUrl;
        String html;
        String downloadUrl;
        private HttpClient httpClient;

        public String getUrl() {
            return url;
        }

        public String getSavedUrl() {
            return savedUrl;
        }

        public boolean isSuccess() {
            return success;
        }

        /**
         * Resolves the link against the page URL after encoding spaces, e.g. base
         * ".../news/story.html" with link "img/a b.jpg" gives ".../news/img/a%20b.jpg"; if the URI
         * cannot be parsed, downloadUrl stays null.
         */
        public OfflineImageDownloadRunnable(HttpClient httpClient, String html, String baseUrl, String url, File folder) {
            this.html = html;
            this.url = url;
            this.folder = folder;
            context = new BasicHttpContext();

            try {
                java.net.URI base = new java.net.URI(baseUrl);
                java.net.URI abs = base.resolve(url.replaceAll(" ", "%20"));
                downloadUrl = abs.toString();
            } catch (Exception e) {
            }

            // httpget is final, so it is assigned in both branches; a null request means run does
            // nothing.
            if (downloadUrl != null)
                httpget = new HttpGet(downloadUrl);
            else
                httpget = null;
            this.httpClient = httpClient;
        }

        @Override
        public void run() {
            // Returning here leaves success false and savedUrl null.
            if ((downloadUrl == null) || (downloadUrl.length() == 0))
                return;
            try {
                String fileName = OfflineImageParser.urlToFile(downloadUrl);
                File f = new File(folder, fileName);
                // A file already on disk counts as saved without any network call.
                if (f.exists()) {
                    savedUrl = f.toURI().toString();
                    success = true;
                } else {
                    if (httpget != null) {
                        // The HttpClient is shared by every thread of one batch; each runnable has
                        // its own context and request.
                        HttpResponse response = httpClient.execute(httpget, context);
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            byte[] bytes = EntityUtils.toByteArray(entity);
                            if (bytes != null) {
                                saveImageBytes(bytes, fileName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Aborting releases the request's connection after any failure, and success stays
                // false.
                httpget.abort();
            }
        }

        private void saveImageBytes(byte[] bytes, String fileName) {
            File f = new File(folder, fileName);
            // Checked again because a duplicate link in the same batch may have written this file
            // between run's check and now.
            if (!f.exists()) {
                OutputStream out = null;
                try {
                    out = new FileOutputStream(f);
                    out.write(bytes);
                    out.flush();
                    out.close();
                    savedUrl = f.toURI().toString();
                    success = true;
                } catch (IOException e) {
                    // close what was opened and drop the partial file, so no later run takes it as saved
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException ignored) {
                    }
                    f.delete();
                }
            } else {
                savedUrl = f.toURI().toString();
                success = true;
            }
        }
    }
}
