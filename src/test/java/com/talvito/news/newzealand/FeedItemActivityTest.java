/*
 * Tests the article screens: what a main-list source opens, how a feed's articles are downloaded,
 * stored and listed, marking an article read, cancelling a refresh, one pager page per visible
 * category, and the parsing rules of FastFeedDownload. Each test serves bodies from the local
 * server and points feed rows at them with setFeed. It then opens a source through the main list
 * and waits until the page's downloadTask has finished before reading its rows through the
 * adapter. Pages are found by the tags the pager gives its fragments, and rows are rendered as
 * "title | date" strings so that whole lists can be compared at once.
 */
package com.talvito.news.newzealand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.FastFeedDownload;
import com.talvito.news.newzealand.network.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(NewsTestRunner.class)
public class FeedItemActivityTest {

    /**
     * Three RSS pubDate values in ascending order; rows show the text as served, so the expected
     * rows are built from these constants.
     */
    private static final String DATE_A = "Mon, 01 Jan 2024 09:00:00 +1300";
    private static final String DATE_B = "Tue, 02 Jan 2024 09:00:00 +1300";
    private static final String DATE_C = "Wed, 03 Jan 2024 09:00:00 +1300";

    private static String rss(String... items) {
        // Items are joined raw, so their text must already be escaped.
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Site</title>"
                + String.join("", items) + "</channel></rss>";
    }

    private static String item(String title, String link, String date) {
        // Fields go in unescaped, so a title holding & must be passed as &amp;, as "Budget &amp;
        // tax" is.
        return "<item><title>" + title + "</title><link>" + link + "</link><pubDate>" + date + "</pubDate></item>";
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void setFeed(String column, Object value, String selection, String... args) {
        // The value is stored as its string, so 1 becomes "1", in every feed row the selection
        // matches.
        ContentValues values = new ContentValues();
        values.put(column, value.toString());
        ModelManager.updateFeed(context(), values, selection, args);
    }

    private static long feedId(String name) {
        // Returns the first feed with that name; if there is none, moveToFirst fails and getLong
        // throws.
        Cursor c = ModelManager.queryFeed(context(), new String[] { "_id" }, "name=?", new String[] { name }, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** The user leaves the main list and comes back to it, so it reloads the sources. */
    private static void comeBack(MainActivity main) throws Exception {
        final CursorAdapter adapter = (CursorAdapter) ((ListView) main.findViewById(android.R.id.list)).getAdapter();
        final Cursor before = adapter.getCursor();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // A new cursor in the adapter shows the resume reloaded the list; comparing by reference
        // avoids depending on the contents.
        NewsTestRunner.waitFor(() -> adapter.getCursor() != before);
    }

    /** Clicks the row showing that text, as ListView does (getItemId moves the cursor there). */
    private static void click(ListView list, int textId, String text) {
        // Row views come from getView without layout, so rows off screen can be clicked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // Idling runs the click's posted work before the caller checks what was started.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no row shows the text.
        throw new AssertionError("no row " + text);
    }

    /** Selects a row with the keyboard, has the adapter bind another row, then presses Enter. */
    static void choose(ListView list, int position, int boundLast) {
        // Focus and setSelection pick the selected row, and the second layout applies the
        // selection.
        SettingsTest.laidOut(list).requestFocus();
        list.setSelection(position);
        SettingsTest.laidOut(list);
        // Binding another row last, which for a CursorAdapter moves its cursor to that row, means
        // Enter must act on the selected position, not on the last bound one.
        list.getAdapter().getView(boundLast, null, list);
        // Key down then key up on Enter make the ListView click its selected row.
        list.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        list.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Clicks a source of the main list and starts the screen it asks for. */
    private static FeedItemActivity open(MainActivity main, String source) {
        click((ListView) main.findViewById(android.R.id.list), R.id.main_text, source);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The source's screen is built from its intent by hand, then the main looper is idled so
        // its first work runs.
        FeedItemActivity activity = Robolectric.buildActivity(FeedItemActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static FeedItemFragment page(FeedItemActivity activity, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position; a
        // page the pager has not created yet gives null.
        return (FeedItemFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    /** The rows of a page as the screen shows them: "title | date". */
    private static List<String> rows(FeedItemFragment page) {
        ListView list = page.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textDate)).getText());
        }
        return rows;
    }

    private static boolean finished(FeedItemFragment page) {
        // A null task means no download was started, which counts as not finished.
        return page.downloadTask != null && page.downloadTask.getStatus() == AsyncTask.Status.FINISHED;
    }

    private static MenuItem refresh(FeedItemActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh);
    }

    private static void tap(FeedItemActivity activity, MenuItem item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item.getItemId(), 0);
    }

    @Test
    public void directSourceOpensTheBrowserAndGroupWithoutVisibleCategoryToasts() throws Exception {
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        // A source with a direct address opens the browser on it, not an article screen.
        click((ListView) main[0].findViewById(android.R.id.list), R.id.main_text, "1News");
        Intent browser = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.1news.co.nz/", browser.getDataString());

        // Hides every category of the site, selected by parent id.
        setFeed("invisible", 1, "parentid=?", "" + feedId("RNZ"));
        click((ListView) main[0].findViewById(android.R.id.list), R.id.main_text, "RNZ");
        // Nothing is started; instead a toast says no category is visible.
        assertNull(shadowOf(main[0]).getNextStartedActivity());
        assertEquals(context().getString(R.string.no_visible_feed), ShadowToast.getTextOfLatestToast());

        // a row chosen with the keyboard opens itself, not the row bound last
        choose((ListView) main[0].findViewById(android.R.id.list), 1, 5);
        assertEquals("Stuff", shadowOf(main[0]).getNextStartedActivity()
                .getStringExtra("com.talvito.news.newzealand.FeedItemActivity.SiteName"));
    }

    @Test
    public void rssSourceListsNewestFirstAndASecondDownloadAddsOnlyTheNewArticles() throws Exception {
        Map<String, String> bodies = new HashMap<String, String>();
        // Two items, newest first in the body; the title's &amp; is expected to show as &.
        bodies.put("/rss", rss(item("Budget &amp; tax", "http://127.0.0.1/b", DATE_B),
                item("Storm", "http://127.0.0.1/a", DATE_A)));
        String base = NewsTestRunner.serve(bodies);
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        setFeed("url", base + "/rss", "name=?", "Stuff");
        // The main list is reloaded before the click, so the click reads the row holding the new
        // url.
        comeBack(main[0]);

        FeedItemActivity activity = open(main[0], "Stuff");
        assertEquals("Stuff", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        final FeedItemFragment page = page(activity, 0);
        // Waits for the download to end with both items listed.
        NewsTestRunner.waitFor(() -> finished(page) && rows(page).size() == 2);
        // Rows come newest first, with the entity decoded in the title.
        assertEquals(Arrays.asList("Budget & tax | " + DATE_B, "Storm | " + DATE_A), rows(page));

        // Within the check-new-article interval (5 minutes by default) opening it again does not download
        bodies.put("/rss", rss(item("Election", "http://127.0.0.1/c", DATE_C),
                item("Budget &amp; tax", "http://127.0.0.1/b", DATE_B), item("Storm", "http://127.0.0.1/a", DATE_A)));
        // The served feed now has a third item, but reopening the screen does not download it.
        FeedItemActivity again = open(main[0], "Stuff");
        final FeedItemFragment samePage = page(again, 0);
        // No download task is created at all.
        assertNull(samePage.downloadTask);
        // The two stored articles are listed from the database.
        NewsTestRunner.waitFor(() -> rows(samePage).size() == 2);

        // Refresh from the menu downloads anyway; the articles already stored are not added twice
        tap(again, refresh(again));
        // Three rows with the new one first; the two already stored appear once each.
        NewsTestRunner.waitFor(() -> finished(samePage) && rows(samePage).size() == 3);
        assertEquals(Arrays.asList("Election | " + DATE_C, "Budget & tax | " + DATE_B, "Storm | " + DATE_A),
                rows(samePage));
    }

    @Test
    public void articleClickMarksItReadAndOpensTheBrowserAndRefreshCanBeCancelled() throws Exception {
        final CountDownLatch answer = new CountDownLatch(1);
        // get blocks on the latch, whose count is 1, whenever the "hold" key exists, so from then
        // on answers wait for countDown.
        Map<String, String> bodies = new HashMap<String, String>() {
            @Override
            public String get(Object path) {
                try {
                    // once "hold" is set the server answers only when the test lets it
                    if (containsKey("hold")) answer.await();
                } catch (InterruptedException e) {
                }
                return super.get(path);
            }
        };
        String base = NewsTestRunner.serve(bodies);
        // The feed can name the article address only once the server's base is known, so its body
        // is put in after serve.
        bodies.put("/rss", rss(item("Storm", base + "/a", DATE_A)));
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        setFeed("url", base + "/rss", "name=?", "Newsroom");
        comeBack(main[0]);
        final FeedItemActivity activity = open(main[0], "Newsroom");
        final FeedItemFragment page = page(activity, 0);
        NewsTestRunner.waitFor(() -> finished(page) && rows(page).size() == 1);

        click(page.getListView(), R.id.textTitle, "Storm");
        // The article opens in the browser at its link.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/a", browser.getDataString());
        // Marking as read may finish later, so the test waits until the stored item's read column
        // is 1.
        NewsTestRunner.waitFor(() -> {
            Cursor c = ModelManager.queryFeedItem(activity, new String[] { "read" }, "path=?",
                    new String[] { "Newsroom" }, null);
            c.moveToFirst();
            boolean read = c.getInt(0) == 1;
            c.close();
            return read;
        });

        // The first tap starts a download (stop icon), the second cancels it at once, the server still silent
        bodies.put("hold", "");
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView();
        MenuItem refresh = refresh(activity);
        tap(activity, refresh);
        // The first tap starts a download: the page shows refreshing, and the item's icon turns to
        // stop.
        assertTrue(swipe.isRefreshing());
        assertEquals(R.drawable.ic_action_stop, shadowOf(refresh.getIcon()).getCreatedFromResId());
        long tapped = System.currentTimeMillis();
        // The second tap cancels while the request is still held.
        tap(activity, refresh);
        NewsTestRunner.waitFor(() -> page.downloadTask.isCancelled() && !swipe.isRefreshing());
        // Cancelling must not wait for the held request, so well under 10000 ms pass.
        assertTrue(System.currentTimeMillis() - tapped < 10000);
        // The icon goes back to refresh.
        assertEquals(R.drawable.ic_action_refresh, shadowOf(refresh.getIcon()).getCreatedFromResId());
        // Releases the held request, so the served get returns.
        answer.countDown();
    }

    @Test
    public void groupShowsOnePagePerVisibleCategoryFromAtomTopNewsOrNeither() throws Exception {
        Map<String, String> bodies = new HashMap<String, String>();
        // An Atom feed of two entries, newer first.
        bodies.put("/atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Site</title>"
                + "<entry><title>Flood</title><link href=\"http://127.0.0.1/f\"/><published>2024-01-02</published></entry>"
                + "<entry><title>Quake</title><link href=\"http://127.0.0.1/q\"/><published>2024-01-01</published></entry>"
                + "</feed>");
        // A JSON array of top news giving title, link, image and site per article; one article has
        // an empty image, the other an image address.
        bodies.put("/top", "[{\"title\":\"Rugby win\",\"link\":\"http://127.0.0.1/r\",\"image\":\"\",\"site\":\"Stuff\"},"
                + "{\"title\":\"Rates\",\"link\":\"http://127.0.0.1/s\",\"image\":\"http://127.0.0.1:1/s.jpg\",\"site\":\"RNZ\"}]");
        bodies.put("/page", "<html><body>Not a feed</body></html>");
        String base = NewsTestRunner.serve(bodies);
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        long herald = feedId("NZ Herald");
        // The first category gets the Atom feed, the second the JSON list and the third a page
        // that is not a feed; the other two are hidden.
        setFeed("url", base + "/atom", "parentid=? AND name=?", "" + herald, "Latest News");
        setFeed("url", base + "/top", "parentid=? AND name=?", "" + herald, "New Zealand");
        setFeed("url", base + "/page", "parentid=? AND name=?", "" + herald, "World");
        setFeed("invisible", 1, "parentid=? AND name IN ('Business', 'Sport')", "" + herald);

        FeedItemActivity activity = open(main[0], "NZ Herald");
        assertEquals("NZ Herald", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        // Only visible categories get pages, in their stored order.
        assertEquals(Arrays.asList("Latest News", "New Zealand", "World"), titles);

        final FeedItemFragment atom = page(activity, 0);
        NewsTestRunner.waitFor(() -> finished(atom) && rows(atom).size() == 2);
        // Atom published values are shown as served.
        assertEquals(Arrays.asList("Flood | 2024-01-02", "Quake | 2024-01-01"), rows(atom));

        // Switching pages without smooth scrolling creates the page at once.
        pager.setCurrentItem(1, false);
        final FeedItemFragment top = page(activity, 1);
        NewsTestRunner.waitFor(() -> finished(top) && rows(top).size() == 2);
        // Top-news rows show the site where a feed row shows its date.
        assertEquals(Arrays.asList("Rugby win | Stuff", "Rates | RNZ"), rows(top));
        // the next top news replace these and delete their pictures, passing over the article without one
        final File picture = new File(ImageDownloader.urlToOfflinePath("http://127.0.0.1:1/s.jpg"));
        // createNewFile returning true proves the picture did not already exist.
        assertTrue(picture.createNewFile());
        // Downloads the same list again into the category's path, so the old articles are replaced
        // and the one with an image loses its picture file.
        new FastFeedDownload().downloadFeeds(base + "/top", context(), "NZ Herald > New Zealand", false, null, true);
        NewsTestRunner.waitFor(() -> !picture.exists());

        pager.setCurrentItem(2, false);
        final FeedItemFragment neither = page(activity, 2);
        // The page that is not a feed finishes with no rows, and the screen stays open.
        NewsTestRunner.waitFor(() -> finished(neither));
        assertEquals(0, rows(neither).size());
        assertFalse(activity.isFinishing());
    }

    /** "title | link | image" of each article downloadFeeds stored from the served body. */
    private static List<String> download(String body) throws Exception {
        // The address doubles as the stored path, and a null image URL shows as "null" through
        // string concatenation.
        Map<String, String> bodies = new HashMap<String, String>();
        bodies.put("/feed", body);
        String url = NewsTestRunner.serve(bodies) + "/feed";
        List<String> got = new ArrayList<String>();
        for (FeedItemModel m : new FastFeedDownload().downloadFeeds(url, context(), url, false, null, true)) {
            got.add(m.getTitle() + " | " + m.getLink() + " | " + m.getImageUrl());
        }
        return got;
    }

    /**
     * The expected rows set these rules. An entity inside CDATA is still decoded ("Described &amp;
     * quoted" becomes "&"), and the escaped description is unescaped before its first img src is
     * taken. A .jpg enclosure counts without a type, a typed image enclosure counts without an
     * extension, and an audio enclosure is passed over for media:thumbnail. In Atom, the replies
     * link is skipped for the alternate one, and an entry without an image link gets null.
     */
    @Test
    public void parsingRulesForImagesLinksCdataAndCharset() throws Exception {
        // RSS: an image enclosure (by extension or by type), else media:thumbnail, else the description's first img
        assertEquals(Arrays.asList(
                "Enclosure | http://h/1?a=1&b=2 | http://h/1.jpg",
                "Typed | http://h/2 | http://h/pic",
                "Thumb | http://h/3 | http://h/3t.png",
                "Described & quoted | http://h/4 | http://h/4d.gif"),
                download(rss(
                "<item><title>Enclosure</title><link>http://h/1?a=1&amp;b=2</link>"
                        + "<enclosure url=\"http://h/1.jpg\" length=\"1\"/></item>",
                "<item><title>Typed</title><link>http://h/2</link>"
                        + "<enclosure url=\"http://h/pic\" type=\"image/jpeg\"/></item>",
                "<item><title>Thumb</title><link>http://h/3</link>"
                        + "<enclosure url=\"http://h/3.mp3\" type=\"audio/mpeg\"/>"
                        + "<media:thumbnail url=\"http://h/3t.png\"/></item>",
                "<item><title><![CDATA[Described &amp; quoted]]></title><link><![CDATA[http://h/4]]></link>"
                        + "<description>&lt;p&gt;&lt;img src=&quot;http://h/4d.gif&quot;&gt;Text</description></item>")));

        // Atom: the alternate (or rel-less) link is the article, an image enclosure link its picture
        assertEquals(Arrays.asList(
                "Alternate | http://h/5 | http://h/5.png",
                "Plain | http://h/6 | null"),
                download("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<entry><title type=\"html\"><![CDATA[Alternate]]></title>"
                + "<link rel=\"replies\" href=\"http://h/5c\"/><link rel=\"alternate\" href=\"http://h/5\"/>"
                + "<link rel=\"enclosure\" type=\"image/png\" href=\"http://h/5.png\"/></entry>"
                + "<entry><title>Plain</title><link href=\"http://h/6\"/></entry></feed>"));

        // Without a charset in the response the XML declaration's encoding reads the bytes
        // (the server sends UTF-8, so read as Latin-1 the two bytes of the e-acute become two characters)
        String channel = "<rss><channel><item><title>Caf\u00e9</title><link>http://h/7</link></item></channel></rss>";
        assertEquals(Arrays.asList("Caf\u00c3\u00a9 | http://h/7 | null"),
                download("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + channel));
        // A charset in the response (text/html; charset=UTF-8 here) wins over the declaration
        assertEquals(Arrays.asList("Caf\u00e9 | http://h/7 | null"),
                download(" <?xml version='1.0' encoding='ISO-8859-1'?>" + channel));
    }
}
