/*
 * Fetches stylesheets for offline viewing and stores each one as a file under an
 * OfflineStylesheets folder on external storage. downloadCSSForOfflineView resolves every link
 * against a base URL and runs one OfflineCSSDownloadRunnable per link on its own low-priority
 * thread. It waits for them, then returns the runnables so the caller can read, per link, whether
 * it worked and the local file URI. A file that already exists is reused without a request, and
 * the folder is found once and cached in a static field.
 */
package com.talvito.news.newzealand.network;

import android.os.Environment;

import com.talvito.news.newzealand.NewsApplication;
import com.talvito.news.newzealand.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class CSSDownloader {
    private static File cssDataFolder;

    public static List<OfflineCSSDownloadRunnable> downloadCSSForOfflineView(
            List<String> cssLinks, String baseUrl, HttpClient httpClient) {
        // A null folder, for example when external storage cannot be reached, means nothing is
        // downloaded and the caller gets null instead of a list.
        File folder = getCSSDataFolder();
        if (folder == null) {
            return null;
        } else {
            List<Thread> downloadThreads = new ArrayList<Thread>(cssLinks.size());
            List<OfflineCSSDownloadRunnable> runnables = new ArrayList<OfflineCSSDownloadRunnable>();
            for (String link : cssLinks) {
                OfflineCSSDownloadRunnable runnable = new OfflineCSSDownloadRunnable(
                        httpClient, baseUrl, link, folder);
                runnables.add(runnable);
                Thread thread = new Thread(runnable);
                thread.setPriority(Thread.MIN_PRIORITY);
                downloadThreads.add(thread);
            }

            // All threads are started before any join, so the downloads run in parallel and the
            // total wait is set by the slowest one.
            for (Thread thread : downloadThreads) {
                thread.start();
            }

            for (Thread thread : downloadThreads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return runnables;
        }
    }

    /**
     * Builds <external storage>/<app name>/OfflineStylesheets on first use and caches it; if that
     * throws, the field stays null and the next call tries again.
     */
    public static File getCSSDataFolder() {
        if (cssDataFolder == null) {
            try {
                File root = Environment.getExternalStorageDirectory();
                String appname = NewsApplication.getInstance().getResources().getString(R.string.app_name);
                cssDataFolder = new File(root, appname);
                cssDataFolder = new File(cssDataFolder, "OfflineStylesheets");
                if (!cssDataFolder.exists()) {
                    cssDataFolder.mkdirs();
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        return cssDataFolder;
    }

    public static class OfflineCSSDownloadRunnable implements Runnable {
        /**
         * success and savedUrl are written on the worker thread and read by the caller after join,
         * and the join makes those writes visible to the caller.
         */
        boolean success;
        String url;
        String savedUrl;
        String downloadUrl;
        File folder;
        private HttpClient httpClient;
        private final HttpGet httpget;
        private final HttpContext context;

        public String getUrl() {
            return url;
        }

        public String getSavedUrl() {
            return savedUrl;
        }

        public boolean isSuccess() {
            return success;
        }

        public OfflineCSSDownloadRunnable(HttpClient httpClient, String baseUrl,
                String url, File folder) {
            this.url = url;
            this.folder = folder;
            context = new BasicHttpContext();
            try {
                // Spaces are encoded before resolving because URI parsing rejects them; a page at
                // /news/page.html with link css/a b.css resolves to /news/css/a%20b.css. A failed
                // resolve leaves downloadUrl null, so run does nothing and success stays false.
                downloadUrl = new URI(baseUrl).resolve(url.replaceAll(" ", "%20")).toString();
            } catch (Exception e) {
                // do nothing
            }

            if (downloadUrl != null) {
                httpget = new HttpGet(downloadUrl);
            } else {
                httpget = null;
            }

            this.httpClient = httpClient;
        }

        @Override
        public void run() {
            try {
                if (downloadUrl == null || downloadUrl.length() == 0) {
                    return;
                }

                String file = OfflineImageParser.urlToFile(downloadUrl);
                File saveFile = new File(folder, file);
                // A stylesheet saved earlier under the same file name counts as a success without
                // any network call.
                if (saveFile.exists()) {
                    savedUrl = saveFile.toURI().toString();
                    success = true;
                } else if (httpget != null) {
                    HttpResponse response = httpClient.execute(httpget, context);
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        String css = EntityUtils.toString(entity);
                        if (css != null) {
                            saveCSS(css, file);
                        }
                    }
                }
            } catch (Exception e) {
                httpget.abort();
            }
        }

        /**
         * Writes the text with the platform default charset, and sets success and savedUrl only
         * once the stream has been closed.
         */
        private void saveCSS(String css, String file) {
            File saveFile = new File(getCSSDataFolder(), file);
            // Checked again because another runnable for the same file name may have written the
            // file after run looked.
            if (!saveFile.exists()) {
                OutputStream out = null;
                try {
                    out = new FileOutputStream(saveFile);
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    writer.write(css);
                    writer.flush();
                    out.close();
                    savedUrl = saveFile.toURI().toString();
                    success = true;
                } catch (IOException e) {
                    // close what was opened and drop the partial file, so no later run takes it as saved
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ignored) {
                        // do nothing
                    }
                    saveFile.delete();
                }
            } else {
                savedUrl = saveFile.toURI().toString();
                success = true;
            }
        }
    }
}
