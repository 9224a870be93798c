/*
 * Covers behaviour that spans application starts: a second start without a reset, restoring
 * default sources from the edit menu, and a downloaded source list applied at a later start. It
 * also covers the about, rate and share menu items, and storing articles in the sdcard database.
 * The helpers add a user's source and set the source list address, read the main list's rows, and
 * open a source and read its article titles. The database helpers are closed after each test so
 * the next test opens them against its own application.
 */
package com.talvito.news.newzealand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.newzealand.db.InternalDatabaseHelper;
import com.talvito.news.newzealand.db.SdcardDatabaseHelper;
import com.talvito.news.newzealand.model.FeedSourceModel;
import com.talvito.news.newzealand.model.ModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(NewsTestRunner.class)
public class NewsApplicationTest {

    /**
     * Both are format templates. FEED wraps the items, and ITEM takes a title and a link path.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel>%s</channel></rss>";
    private static final String ITEM = "<item><title>%s</title><link>http://127.0.0.1/%s</link></item>";

    @After
    public void closeDatabases() {
        // the helpers are static singletons; the next test gets a new application
        InternalDatabaseHelper.tryToClose();
        SdcardDatabaseHelper.tryToClose();
    }

    /** Adds a user's own leaf source, as the edit screen does, and points the source list address at 127.0.0.1. */
    private static void addOwnSourceAndSourceUrl(String name, String url, String sourceUrl) {
        FeedSourceModel own = new FeedSourceModel();
        own.name = name;
        own.url = url;
        own.leaf = true;
        // The same parent, -1, is given to both calls, so the new source takes the highest
        // position among that parent's feeds.
        ModelManager.insertFeed(RuntimeEnvironment.getApplication(), own, -1,
                ModelManager.getMaxFeedPosition(RuntimeEnvironment.getApplication(), -1));
        // In most tests the local server holds nothing at the source list path, so a start that
        // checks for a newer list finds none.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NewsApplication.SOURCE_URL_KEY, sourceUrl).commit();
    }

    private static List<String> rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        // The adapter check ends the loop with an empty list while the adapter is unset, so
        // waitFor can keep polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.main_text)).getText().toString());
        }
        return rows;
    }

    @Test
    public void secondStartListsTheSourcesAgainWithoutAReset() throws Exception {
        MainActivityTest.start(null);
        addOwnSourceAndSourceUrl("My Site", "http://127.0.0.1/mine", NewsTestRunner.serve(new HashMap<String, String>()));
        // The dialog from the first start is kept. The last assertion shows that the second start
        // opened no newer one.
        AlertDialog initialising = (AlertDialog) ShadowDialog.getLatestDialog();

        List<String> rows = MainActivityTest.start(null);

        assertTrue(rows.contains("NZ Herald"));
        assertTrue(rows.contains("My Site"));
        assertTrue(ShadowDialog.getLatestDialog() == initialising);
    }

    @Test
    public void restoreFromTheEditMenuBringsBackDefaultsAndDropsOwnSources() throws Exception {
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        // Stuff is deleted so that finding it again shows the restore brought the defaults back.
        ModelManager.deleteFeed(main[0], "name=?", new String[] { "Stuff" });
        addOwnSourceAndSourceUrl("My Site", "http://127.0.0.1/mine", NewsTestRunner.serve(new HashMap<String, String>()));

        main[0].onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        EditFeedSourceActivity edit = Robolectric.buildActivity(EditFeedSourceActivity.class,
                shadowOf(main[0]).getNextStartedActivity()).setup().get();
        shadowOf(edit).clickMenuItem(R.id.menu_reload);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent relaunch = shadowOf(edit).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra(MainActivity.RESTORE_DEFAULT_SOURCE, false));

        final MainActivity restored = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        NewsTestRunner.waitFor(() -> rows(restored).contains("Stuff"));
        assertTrue(rows(restored).contains("NZ Herald"));
        assertFalse(rows(restored).contains("My Site"));
    }

    @Test
    public void newerSourceListIsFoundAndAppliedAtTheNextStartKeepingOwnSources() throws Exception {
        MainActivityTest.start(null);
        Map<String, String> served = new HashMap<String, String>();
        // A version 2 list holding only Otago Daily Times; the final assertions expect Stuff gone
        // after it is applied.
        served.put("/sources.json", "{\"version\":2,\"sources\":[{\"name\":\"Otago Daily Times\","
                + "\"url\":\"https://www.odt.co.nz/rss.xml\",\"icon\":\"ic_site_default.png\",\"leaf\":true,\"direct\":false}]}");
        addOwnSourceAndSourceUrl("My Site", "http://127.0.0.1/mine", NewsTestRunner.serve(served) + "/sources.json");

        // This start finds the newer list and sets the flag, but the rows change only at the start
        // after it.
        MainActivityTest.start(null);
        NewsTestRunner.waitFor(() -> NewsApplication.getInstance().isNeedUpdateSourceFromDownloaded());

        final MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        NewsTestRunner.waitFor(() -> rows(main[0]).contains("Otago Daily Times"));
        assertTrue(rows(main[0]).contains("My Site"));
        assertFalse(rows(main[0]).contains("Stuff"));
        // The flag is cleared once the downloaded list has been applied.
        assertFalse(NewsApplication.getInstance().isNeedUpdateSourceFromDownloaded());
    }

    @Test
    public void aboutRateAndShareOpenTheirDialogOrIntent() throws Exception {
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        MainActivity activity = main[0];

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("News New Zealand"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rate_this_app));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.talvito.news.newzealand"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_this_app));
        // Share is sent through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.talvito.news.newzealand"));
    }

    @Test
    public void sdcardDatabaseHoldsDownloadedItemsNewestFirst() throws Exception {
        // The card is reported as mounted so the sdcard database can be used. The limit of 1000
        // per category keeps all 503 articles.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_sdcard_database", true).putString("check_new_article_interval", "0")
                .putString("max_items_per_category", "1000").commit();
        MainActivityTest.start(null);
        // 500 articles kept on the card, then three new ones that come before them all
        String kept = "";
        for (int i = 0; i < 500; i++) {
            kept += String.format(ITEM, "Old " + i, "o" + i);
        }
        Map<String, String> served = new HashMap<String, String>();
        served.put("/feed", String.format(FEED, kept));
        String base = NewsTestRunner.serve(served);
        addOwnSourceAndSourceUrl("Local", base + "/feed", base + "/sources.json");

        // The first open waits for exactly 500 rows and checks that the list keeps the feed's
        // order.
        assertEquals(List.of("Old 0", "Old 1"), openFromMainList("Local", 500).subList(0, 2));
        // The three new items are put ahead of the 500 kept ones, so the second open waits for 503
        // rows and expects them above "Old 0".
        served.put("/feed", String.format(FEED, String.format(ITEM, "Newest", "c") + String.format(ITEM, "Newer", "d")
                + String.format(ITEM, "New", "e") + kept));
        assertEquals(List.of("Newest", "Newer", "New", "Old 0"), openFromMainList("Local", 503).subList(0, 4));

        Cursor sdcard = SdcardDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT title FROM feed_items", null);
        Cursor internal = InternalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT title FROM feed_items", null);
        // Every article went to the card's database, and the internal one holds none.
        assertEquals(503, sdcard.getCount());
        assertEquals(0, internal.getCount());
        sdcard.close();
        internal.close();
    }

    /** Starts the app, clicks the named row, and returns the titles the feed's list shows once it has count rows. */
    private static List<String> openFromMainList(String name, final int count) throws Exception {
        MainActivity[] main = new MainActivity[1];
        List<String> rows = MainActivityTest.start(main);
        ListView sources = (ListView) main[0].findViewById(android.R.id.list);
        int position = rows.indexOf(name);
        // The row's position also serves as its id in the click.
        sources.performItemClick(sources.getAdapter().getView(position, null, sources), position, position);
        FeedItemActivity feed = Robolectric.buildActivity(FeedItemActivity.class,
                shadowOf(main[0]).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) feed.findViewById(android.R.id.list);
        // The wait is for an exact row count, so the titles are read only once the download is
        // complete.
        NewsTestRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Each adapter item is a Cursor already moved to row i, so the title is read from its
            // current row.
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            titles.add(c.getString(c.getColumnIndex("title")));
        }
        return titles;
    }
}
