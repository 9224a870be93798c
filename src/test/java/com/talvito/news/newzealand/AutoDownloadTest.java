/*
 * Checks the auto-download settings end to end under Robolectric. It covers the chooser reached
 * from Settings, where ticking a site or a category sets the autodownload column of feed rows, and
 * the service that fetches the marked feeds from a local server and stores their items for the
 * feed screen. The static helpers walk the screens through SettingsTest, read each visible row as
 * "name [x]" or "name [ ]", tap boxes, and count feed rows straight from the database through
 * ModelManager. Every assertion therefore compares what a screen did with what was stored. The
 * expected rows and counts rely on the seeded sources: five sites, the first with five categories.
 */
package com.talvito.news.newzealand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;

@RunWith(NewsTestRunner.class)
public class AutoDownloadTest {

    /** Opens Settings > Auto download > Sites to download, as the user does. */
    static AppCompatActivity openChooser() throws Exception {
        AppCompatActivity settings = SettingsTest.openSettings();
        SettingsTest.tap(settings, R.string.auto_download);
        // Each tap starts a new screen, and nextActivity hands that screen back so the next tap
        // lands on it rather than on the one before.
        AppCompatActivity download = SettingsTest.nextActivity();
        SettingsTest.tap(download, R.string.auto_download_details);
        return SettingsTest.nextActivity();
    }

    static ListView list(AppCompatActivity chooser) {
        // getChildAt only sees rows that layout created, so the list passes through
        // SettingsTest.laidOut before any row is read.
        return SettingsTest.laidOut(((ListFragment) chooser.getSupportFragmentManager()
                .findFragmentById(R.id.contentContainer)).getListView());
    }

    /** The rows the chooser shows, once loaded: name and whether its box is checked. */
    static List<String> rows(final AppCompatActivity chooser) throws Exception {
        // Until the adapter is set and holds a row, the loop below would return an empty list and
        // the callers' indexOf lookups would miss.
        NewsTestRunner.waitFor(() -> list(chooser).getAdapter() != null && list(chooser).getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<String>();
        ListView list = list(chooser);
        // Only laid-out child views are read, not the whole adapter, so a row that layout did not
        // create is left out of the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row whose text is "Sport" with an unticked box becomes "Sport [ ]"; tapAll
            // searches for these marker strings.
            rows.add(((TextView) row.findViewById(R.id.main_text)).getText()
                    + (((CheckBox) row.findViewById(R.id.check)).isChecked() ? " [x]" : " [ ]"));
        }
        return rows;
    }

    /** Taps the check box of the row showing the name. */
    static void tapBox(AppCompatActivity chooser, String name) throws Exception {
        List<String> rows = rows(chooser);
        // indexOf gives -1 for the state the row does not show, so the larger index is the real
        // one: a name found ticked at index 3 gives max(3, -1) = 3. A name in neither state gives
        // -1, getChildAt(-1) returns null, and performClick throws NullPointerException.
        int row = Math.max(rows.indexOf(name + " [x]"), rows.indexOf(name + " [ ]"));
        list(chooser).getChildAt(row).findViewById(R.id.check).performClick();
    }

    /** Taps Check all or Uncheck all and waits until no row shows the other state. */
    static void tapAll(final AppCompatActivity chooser, int box, final String other) throws Exception {
        // Check all passes other as "[ ]", and the wait ends once the joined text of all rows
        // holds no "[ ]" at all.
        chooser.findViewById(box).performClick();
        NewsTestRunner.waitFor(() -> !rows(chooser).toString().contains(other));
    }

    /** How many feeds in the database match. */
    static int count(String where, String... args) {
        // A null projection returns all columns, and where and args go through as the selection,
        // so count(null) counts every feed row. The cursor is closed before returning because only
        // its size is needed.
        Cursor c = ModelManager.queryFeed(RuntimeEnvironment.getApplication(), null, where, args, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void theUserChecksFeedsChecksAllUnchecksAllAndOpensASite() throws Exception {
        AppCompatActivity chooser = openChooser();
        // Every site starts unticked, in the seeded order.
        assertEquals(Arrays.asList("NZ Herald [ ]", "Stuff [ ]", "RNZ [ ]", "Newsroom [ ]", "The Spinoff [ ]"),
                rows(chooser));

        // a site checked or unchecked at the top takes all its categories with it
        tapBox(chooser, "NZ Herald");
        // The count covers the site row plus each row whose parentid is that site's _id: 6 is the
        // site and its five categories, all ticked by one tap.
        assertEquals(6, count("autodownload=1 AND (name=? OR parentid IN (SELECT _id FROM feeds WHERE name=?))",
                "NZ Herald", "NZ Herald"));
        tapBox(chooser, "NZ Herald");
        // A whole-table count of 0 shows the second tap cleared the categories too, not only the
        // site.
        assertEquals(0, count("autodownload=1"));

        tapAll(chooser, R.id.checkBoxCheckAll, "[ ]");
        // Check all must mark every feed row, categories included, so the marked count equals the
        // total from count(null).
        assertEquals(count(null), count("autodownload=1"));
        tapAll(chooser, R.id.checkBoxUncheckAll, "[x]");
        assertEquals(0, count("autodownload=1"));

        ListView list = list(chooser);
        // A click on the row itself, not on its box, opens the third site's categories;
        // getItemId(2) supplies the row id that a ListView click carries.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        AppCompatActivity site = SettingsTest.nextActivity();
        assertEquals(Arrays.asList("New Zealand [ ]", "World [ ]", "Politics [ ]", "Business [ ]", "Sport [ ]"),
                rows(site));

        // a row chosen with the keyboard opens itself, not the row bound last
        FeedItemActivityTest.choose(list, 2, 0);
        assertEquals(rows(site), rows(SettingsTest.nextActivity()));
    }

    @Test
    public void aSiteStaysCheckedWhileAnyOfItsCategoriesIs() throws Exception {
        AppCompatActivity chooser = openChooser();
        ListView list = list(chooser);
        // Called only for its wait until the list has loaded; the rows themselves are not needed
        // here.
        rows(chooser);
        // Opens the first site's categories.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        AppCompatActivity site = SettingsTest.nextActivity();

        tapBox(site, "Latest News");
        tapBox(site, "World");
        // Ticking any category marks its parent site row as well.
        assertEquals(1, count("autodownload=1 AND name=?", "NZ Herald"));
        // 3 is the site plus the two ticked categories.
        assertEquals(3, count("autodownload=1"));
        tapBox(site, "Latest News");
        // The site stays marked while World is still ticked.
        assertEquals(1, count("autodownload=1 AND name=?", "NZ Herald"));
        tapBox(site, "World");
        // Clearing the last ticked category clears the site.
        assertEquals(0, count("autodownload=1 AND name=?", "NZ Herald"));

        tapAll(site, R.id.checkBoxCheckAll, "[ ]");
        // Check all on a site screen marks that site and its five categories, 6 rows, and nothing
        // outside it.
        assertEquals(6, count("autodownload=1"));
        assertEquals(1, count("autodownload=1 AND name=?", "NZ Herald"));
        tapAll(site, R.id.checkBoxUncheckAll, "[x]");
        assertEquals(0, count("autodownload=1"));
    }

    static String rss(String... titles) {
        StringBuilder rss = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>t</title>");
        for (String title : titles) {
            rss.append("<item><title>").append(title).append("</title><link>http://127.0.0.1/")
                    .append(title.replace(' ', '-')).append("</link><description>d</description></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    static List<String> storedTitles(String path) {
        // Returns the items stored under a feed's path with autodownload=1, highest priority
        // first; a category's path joins the site and category names with " > ".
        Cursor c = ModelManager.queryFeedItem(RuntimeEnvironment.getApplication(), null, "path=? AND autodownload=?",
                new String[] { path, "1" }, "priority DESC");
        List<String> titles = new ArrayList<String>();
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("title")));
        }
        c.close();
        return titles;
    }

    @Test
    public void theServiceStoresTheMarkedFeedsItemsWhichTheFeedScreenThenLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivityTest.start(null);
        Map<String, String> bodies = new HashMap<String, String>();
        bodies.put("/stuff.xml", rss("Stuff one", "Stuff two"));
        bodies.put("/latest.xml", rss("Herald one", "Herald two"));
        // World's single item must never be stored, because its feed row is left unmarked below.
        bodies.put("/world.xml", rss("Not marked"));
        String server = NewsTestRunner.serve(bodies);
        for (String[] feed : new String[][] { { "Stuff", "/stuff.xml", "1" }, { "Latest News", "/latest.xml", "1" },
                { "World", "/world.xml", "0" }, { "NZ Herald", null, "1" } }) {
            ContentValues values = new ContentValues();
            if (feed[1] != null) {
                values.put("url", server + feed[1]);
            }
            values.put("autodownload", Integer.parseInt(feed[2]));
            ModelManager.updateFeed(app, values, "name=?", new String[] { feed[0] });
        }
        // Turns auto download on, clears auto_download_over_wifi, caps items per category at "2"
        // (stored as a string), and points SOURCE_URL_KEY at a path the server has no body for.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_auto_download", true)
                .putBoolean("auto_download_over_wifi", false).putString("max_items_per_category", "2")
                .putString(NewsApplication.SOURCE_URL_KEY, server + "/none").commit();

        // an older article of Stuff, with its picture, goes when the two new ones come
        FeedItemModel old = new FeedItemModel();
        old.setTitle("Stuff old");
        old.setLink("http://127.0.0.1/Stuff-old");
        old.setImageUrl(server + "/old.jpg");
        old.path = "Stuff";
        ModelManager.bulkInsertFeedItems(app, Arrays.asList(old), false, 1);
        // Creates an empty file at the offline path of the old item's picture. createNewFile
        // returning true proves the file did not exist before, so its later absence shows the
        // service deleted it.
        final File picture = new File(ImageDownloader.urlToOfflinePath(server + "/old.jpg"));
        assertTrue(picture.createNewFile());

        // the next start of the app starts the service
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        // Robolectric records started services instead of running them, so the intent is taken
        // from the application's shadow and checked to name NewsService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NewsService.class.getName(), started.getComponent().getClassName());
        // The recorded intent is delivered by hand: create, then startCommand with flags 0 and
        // start id 1.
        ServiceController<NewsService> service = Robolectric.buildService(NewsService.class, started)
                .create().startCommand(0, 1);
        // With the cap of 2, the older stored item of the first feed must give way to the two new
        // ones; waiting on both paths covers both marked feeds.
        NewsTestRunner.waitFor(() -> storedTitles("Stuff").size() == 2
                && storedTitles("NZ Herald > Latest News").size() == 2);
        NewsTestRunner.waitFor(() -> !picture.exists());
        // stopping the service wakes its worker from the wait between two rounds, and it ends
        final Thread worker = ReflectionHelpers.getField(service.get(), "currentThread");
        // Both conditions are needed, because TIMED_WAITING alone would also hold for a timed wait
        // made while updateNewsOneTime is still on the stack.
        NewsTestRunner.waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING && Arrays.stream(
                worker.getStackTrace()).noneMatch(frame -> frame.getMethodName().equals("updateNewsOneTime")));
        // destroy must end the worker; the wait after it needs the thread to be no longer alive.
        service.destroy();
        NewsTestRunner.waitFor(() -> !worker.isAlive());
        // Priority descending keeps the feed's own order, so the first item of the served RSS
        // comes first.
        assertEquals(Arrays.asList("Stuff one", "Stuff two"), storedTitles("Stuff"));
        assertEquals(Arrays.asList("Herald one", "Herald two"), storedTitles("NZ Herald > Latest News"));
        // The unmarked category stored nothing.
        assertEquals(0, storedTitles("NZ Herald > World").size());

        // main[0] is the activity that the second start put there, and row 1 of its list is the
        // first feed checked above.
        ListView mainList = SettingsTest.laidOut((ListView) main[0].findViewById(android.R.id.list));
        mainList.performItemClick(mainList.getChildAt(1), 1, mainList.getAdapter().getItemId(1));
        final AppCompatActivity feed = SettingsTest.nextActivity();
        final ListView items = (ListView) feed.findViewById(android.R.id.list);
        NewsTestRunner.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 2);
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            // getView with a null convertView builds each row from the adapter, so the rows are
            // read without laying the list out.
            View row = items.getAdapter().getView(i, null, items);
            listed.add(((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        }
        // The feed screen lists exactly the stored items, in the same order.
        assertEquals(storedTitles("Stuff"), listed);
    }
}
