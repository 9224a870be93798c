/*
 * Downloads one feed URL, decodes the body and turns it into FeedItemModel items stored for a
 * category path. downloadFeeds builds a fresh HTTP client, unzips gzip bodies and picks a charset.
 * It then sends the text to a JSON parser when the response carries the RoidFeed-TopNews header,
 * or otherwise to an RSS or Atom FeedParser chosen by markers in the text. After a normal feed
 * update it trims the category to its maximum size in the background and records the download
 * time. cancel may be called from another thread; it reaches the request and parser through
 * volatile fields, and downloadFeeds checks the flag between steps.
 */
package com.talvito.news.newzealand.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.talvito.news.newzealand.Log;
import com.talvito.news.newzealand.NewsApplication;
import com.talvito.news.newzealand.db.DatabaseManager;
import com.talvito.news.newzealand.model.DataChangedListener;
import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FastFeedDownload {
    public static final int BATCH_COUNT = 5;
    /**
     * One random ID for the life of the process, sent unchanged on every top-news request.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    private volatile FeedParser parser;
    volatile HttpGet httpget = null;
    private volatile boolean canceled = false;

    /**
     * Marks the download canceled, aborts any request in flight and stops the current parser; a
     * download that has not yet reached one of its checks stops at the next one and returns null.
     */
    public void cancel() {
        canceled = true;
        if (httpget != null) {
            httpget.abort();
        }

        if (parser != null) {
            parser.cancel();
        }
    }

    /**
     * Download feeds from link and call FastFeedDownload.parseFeed to parser
     * them.
     *
     * @param link
     *            URL to download
     * @param context
     * @param path
     *            Category of feeds
     */
    public List<FeedItemModel> downloadFeeds(String link, Context context, String path,
                                             boolean autoDownload, DataChangedListener dataChangedListener, boolean fromUI) {
        List<FeedItemModel> items = null;
        try {

            httpget = new HttpGet(link);
            // Requests to the top-news service get a mobile browser User-Agent plus the session
            // header; every other feed gets a desktop browser User-Agent.
            if (link.contains("feedservice.example/topnews/get.php")) {
                httpget.setHeader("User-Agent", "Mozilla (Linux; Android) AppleWebKit(KHTML, like Gecko) Chrome");
                httpget.setHeader("ROIDFEEDSESSIONID", SESSION_ID);
            } else {
                httpget.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:14.0) Gecko/20100101 Firefox/14.0.1");
            }
            // A new client is built on each call, with 15-second connect and read timeouts and
            // with plain and TLS schemes on their default ports.
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 15000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));
            ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
            HttpClient httpclient = new DefaultHttpClient(cm, params);

            // Checked just before the request and again after the body is read, so a cancel
            // between steps skips the remaining work.
            if (canceled == true) {
                return null;
            }

            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            HttpEntity contentEntity = entity;
            Header contentTypeHeader = response.getFirstHeader("Content-Encoding");
            // Only a Content-Encoding of gzip, matched case-insensitively, is unzipped; other
            // bodies are read as they arrive.
            if (contentTypeHeader != null && "gzip".equalsIgnoreCase(
                    contentTypeHeader.getValue())) {
                contentEntity = new GzipDecompressingEntity(entity);
            }

            String feedContent;
            // A charset in Content-Type is used as given; without one, the raw bytes are decoded
            // by the XML declaration, falling back to UTF-8.
            if (EntityUtils.getContentCharSet(contentEntity) != null) {
                feedContent = EntityUtils.toString(contentEntity);
            } else {
                feedContent = getEntityStringInCorrectCharset(EntityUtils.toByteArray(contentEntity));
            }

            int currentMaxPriority = -1;
            if (path != null) {
                // The parser gets the largest stored position in this path plus 500, or -1 when no
                // path is given.
                currentMaxPriority = ModelManager.getMaxFeedItemPosition(context, path) + 500;
            }

            if (canceled == true) {
                return null;
            }

            // JSON results replace the category as a whole, so they skip the trim and the
            // timestamp; a normal feed trims and records only when at least one item came back.
            if (response.containsHeader("RoidFeed-TopNews")) {
                items = parseRoidFeed(feedContent, context, path, dataChangedListener, link);
            } else {
                items = parseFeed(feedContent, context, path, autoDownload, dataChangedListener, link, currentMaxPriority, fromUI);
                if (items != null && items.size() > 0) {
                    deleteExceedMaxNumberFeeds(context, path, dataChangedListener);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                    // The download time in milliseconds is kept with the feed URL itself as the
                    // preference key.
                    editor.putLong(link, System.currentTimeMillis());
                    editor.apply();
                }
            }
        } catch (Exception e) {
            // Any failure, including an abort from cancel, lands here, and the method returns
            // whatever items holds: null unless parsing had already finished.
            if (httpget != null) {
                httpget.abort();
            }
        }

        return items;
    }

    /**
     * Reads a JSON array of objects with title, link, image and site keys, and stores site as the
     * publication date. A missing key throws, and the items read so far are returned without
     * touching the database.
     */
    private List<FeedItemModel> parseRoidFeed(String feedContent, Context context, String path,
            DataChangedListener dataChangedListener, String link) {
        List<FeedItemModel> items = new ArrayList<FeedItemModel>();

        try {
            JSONArray feedsJson = new JSONArray(feedContent);
            for (int i = 0, len = feedsJson.length(); i < len; i++) {
                JSONObject feedJson = feedsJson.getJSONObject(i);
                FeedItemModel item = new FeedItemModel();
                item.setTitle(feedJson.getString("title"));
                item.setLink(feedJson.getString("link"));
                item.setImageUrl(feedJson.getString("image"));
                item.setPubDate(feedJson.getString("site"));
                item.path = path;
                items.add(item);
            }

            if (items.size() > 0) {
                // The old image URLs are read before the delete so their offline files can be
                // removed once the rows are gone.
                SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context).getWritableDatabase();
                String sql = "SELECT imageurl FROM feed_items WHERE path=? AND imageurl<>''";
                Cursor c = db.rawQuery(sql, new String[]{path});
                final List<String> images = new ArrayList<String>();
                while (c.moveToNext()) {
                    images.add(c.getString(0));
                }

                c.close();
                // Every row in the path is replaced: the old rows are deleted, the new list is
                // bulk inserted, and then the listener is notified.
                db.delete("feed_items", "path=?", new String[]{path});
                ModelManager.bulkInsertFeedItems(context, items, false, items.size());
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }

                if (images.size() > 0) {
                    // File deletion runs on its own thread so the caller does not wait for the
                    // disk work.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            for (String imagePath : images) {
                                String realPath = ImageDownloader.urlToOfflinePath(imagePath);
                                File file = new File(realPath);
                                try {
                                    file.delete();
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        }
                    };
                    t.start();
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        return items;
    }

    private void printItemsInPath(Context context, String path) {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context).getReadableDatabase();
        Cursor c = db.query("feed_items", new String[]{"title", "addedtime", "priority"},
                "path=?",
                new String[]{path}, null, null, "priority DESC");
        while (c.moveToNext()) {
            Log.e(c.getInt(2) + ": " + c.getString(0) + ", " + c.getString(1));
        }
        c.close();
    }

    /**
     * On an AsyncTask, keeps only the maxItemPerCategory rows with the highest priority in a path,
     * then renumbers the rows that remain.
     */
    private void deleteExceedMaxNumberFeeds(final Context context, final String path,
                                            final DataChangedListener dataChangedListener) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                int maxItemPerCategory = NewsApplication.getInstance().getMaxItemPerCategory(
                        context);
                try {
                    SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context).getWritableDatabase();
                    // In SQLite, LIMIT -1 OFFSET n selects every row after the first n; with a
                    // maximum of 3 and 5 rows, the two lowest-priority rows are picked.
                    String maxFrom = " FROM feed_items "
                            + "WHERE path=? ORDER BY priority DESC LIMIT -1 OFFSET "
                            + maxItemPerCategory;
                    // Image URLs of those rows are gathered first because the rows are gone once
                    // the delete runs; the set drops duplicates and empty values.
                    String exceedQuery = "SELECT imageurl" + maxFrom;
                    Cursor c = db.rawQuery(exceedQuery, new String[]{path});
                    Set<String> imagePaths = new HashSet<String>();
                    while (c.moveToNext()) {
                        String path = c.getString(0);
                        if (path != null && path.length() > 0) {
                            imagePaths.add(path);
                        }
                    }
                    c.close();

                    String query = "DELETE FROM feed_items "
                            + "WHERE _id IN (SELECT _id" + maxFrom + ")";
                    db.execSQL(query, new String[]{path});
                    // Renumbering from highest to lowest gives priorities from count-1 down to 0,
                    // so 3 remaining rows become 2, 1 and 0 and the positions stay contiguous.
                    c = db.query("feed_items", new String[]{"_id"}, "path=?", new String[]{path},
                            null, null, "priority DESC");
                    int count = c.getCount();
                    ContentValues values = new ContentValues();
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        count = count - 1;
                        values.put("priority", count);
                        db.update("feed_items", values, "_id=?", new String[]{id + ""});
                    }

                    c.close();
                    if (dataChangedListener != null) {
                        dataChangedListener.onDataChanged();
                    }
                    // Offline image files are deleted only after the rows are gone and the
                    // listener has been notified; a file that cannot be deleted is skipped.
                    for (String path : imagePaths) {
                        String realPath = ImageDownloader.urlToOfflinePath(path);
                        File file = new File(realPath);
                        try {
                            file.delete();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }

        };

        task.execute();
    }

    /**
     * Finds the encoding in an XML declaration within the first 255 bytes, decoded with the
     * platform default charset, then decodes the whole array with that encoding. An unsupported
     * name gives the empty string, and so do null or empty input.
     */
    private static String getEntityStringInCorrectCharset(byte[] data) {
        String s = "";
        if (data != null && data.length != 0) {
            String feedContent = new String(data, 0, Math.min(data.length, 255));
            String charset = null;
            int startDeclare = feedContent.indexOf("<?xml");
            if (startDeclare != -1) {
                int endDeclare = feedContent.indexOf("?>");
                if (endDeclare != -1 && endDeclare > startDeclare) {
                    String declare = feedContent.substring(startDeclare + 5, endDeclare);
                    int endcodingStart = declare.indexOf("encoding=");
                    if (endcodingStart != -1) {
                        // The value ends at the next space or at the end of the declaration. For
                        // encoding="ISO-8859-1"?> the slice is "ISO-8859-1", and the quote check
                        // below strips the first and last characters to leave ISO-8859-1.
                        int endcodingEnd = declare.indexOf(' ', endcodingStart);
                        if (endcodingEnd == -1) {
                            endcodingEnd = declare.length();
                        }

                        String encoding = declare.substring(endcodingStart + 9, endcodingEnd);
                        if (encoding.contains("'") || encoding.contains("\"")) {
                            encoding = encoding.substring(1, encoding.length() - 1);
                        }

                        charset = encoding;
                    }
                }
            }

            if (charset == null) {
                charset = "UTF-8";
            }

            try {
                s = new String(data, charset);
            } catch (final UnsupportedEncodingException e) {
                // do nothing
            }
        }

        return s;
    }

    /**
     * RSS markers are tested first, so text that holds both an RSS marker and a feed marker goes
     * to RSSParser, and text with neither gives an empty list. The chosen parser is kept in the
     * field so cancel can stop it.
     */
    private List<FeedItemModel> parseFeed(String feedContent, Context context, String path,
                                          boolean autoDownload, DataChangedListener dataChangedListener, String baseURL,
                                          int currentMaxPriority, boolean fromUI) {
        List<FeedItemModel> feeds = new ArrayList<FeedItemModel>();
        if (feedContent != null) {
            if (feedContent.contains("<rss") || feedContent.contains("<rdf:RDF")) {
                parser = new RSSParser(dataChangedListener, baseURL);
            } else if (feedContent.contains("<feed>") || feedContent.contains("<feed ")) {
                parser = new AtomParser(dataChangedListener, baseURL);
            } else {
                return feeds;
            }

            feeds = parser.parse(feedContent, context, path, autoDownload, currentMaxPriority, fromUI);
        }

        return feeds;
    }

    /**
     * Returns the src value of the first <img tag in the text, or null when there is no such tag
     * or it has no closing >.
     */
    static String getImageUrl(String description) {
        String endTag = ">";
        int imgTagStartIndex = description.indexOf("<img");
        if (imgTagStartIndex >= 0) {
            int imgTagEndIndex = description.indexOf(endTag, imgTagStartIndex);
            if (imgTagEndIndex >= 0 && imgTagEndIndex > imgTagStartIndex) {
                String imgTag = description.substring(imgTagStartIndex, imgTagEndIndex);
                return getPropertyValue(imgTag, "src");
            }
        }
        return null;
    }

    /**
     * Decodes only these four entities and leaves all others as they are.
     */
    static String simpleEscapeHTML(String html) {
        return html.replace("&gt;", ">").replace("&lt;", "<").replace("&quot;", "\"")
                .replace("&#60;", "<");
    }

    /**
     * The full HTML unescape runs first; the last replace then catches a quote that was escaped
     * twice, since one pass turns &amp;#34; into &#34;.
     */
    static String fixTitle(String title) {
        return StringEscapeUtils.unescapeHtml4(title).trim().replace("&#34;", "\"");
    }

    /**
     * Reads an attribute value from a tag fragment by finding property= and the quote right after
     * it, so src='a.png' gives a.png. When no matching closing quote follows, the value runs from
     * just after = to the next >, or else to the next space, or else to the end.
     */
    static String getPropertyValue(String xml, String property) {
        String value = null;
        String propertyEqual = property + '=';
        int startIndex = xml.indexOf(propertyEqual);
        if (startIndex != -1) {
            int quoteStart = startIndex + propertyEqual.length();
            char endChar = '\'';
            if (xml.charAt(quoteStart) == '"') {
                endChar = '"';
            }
            int endPos = xml.indexOf(endChar, quoteStart + 1);
            if (endPos != -1) {
                value = xml.substring(quoteStart + 1, endPos);
            } else {
                int endIndex = xml.indexOf('>', quoteStart);
                if (endIndex == -1) {
                    endIndex = xml.indexOf(' ', quoteStart);
                    if (endIndex == -1) {
                        endIndex = xml.length();
                    }
                }

                if (endIndex > startIndex) {
                    value = xml.substring(startIndex + propertyEqual.length(), endIndex);
                }
            }
        }

        return value;
    }
}
