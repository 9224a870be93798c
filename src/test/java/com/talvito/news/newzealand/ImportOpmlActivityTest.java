/*
 * Exercises the OPML import screen the way a user reaches it. Each test starts the app, opens the
 * screen from the edit screen's menu, gives it an address or a picked file, and presses accept.
 * The first test imports one document from a local server, from a file in the cache directory and
 * from a content address. It then returns to the main list and reads each new folder's feeds back
 * from the database. The second test sends six bad inputs through one screen in turn and waits for
 * the matching toast each time.
 */
package com.talvito.news.newzealand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.talvito.news.newzealand.model.ModelManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(NewsTestRunner.class)
public class ImportOpmlActivityTest {

    /**
     * The title becomes the name of the folder the import creates. The expected list in the first
     * test shows that a feed nested one level deeper ends up in the same folder in document order.
     * It also shows that the outline typed "link" is left out and that "RSS" in capitals is kept.
     */
    private static String opml(String title) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1.0\"><head><title>" + title
                + "</title></head><body>\n"
                + "<outline text=\"Local\">\n"
                + "  <outline text=\"Local RSS\" type=\"rss\" xmlUrl=\"http://127.0.0.1/local.rss\"/>\n"
                + "  <outline text=\"Deeper\">\n"
                + "    <outline text=\"Deep Atom\" type=\"atom\" xmlUrl=\"http://127.0.0.1/deep.atom\"/>\n"
                + "  </outline>\n"
                + "</outline>\n"
                + "<outline text=\"A Page\" type=\"link\" xmlUrl=\"http://127.0.0.1/page\"/>\n"
                + "<outline text=\"Top RSS\" type=\"RSS\" xmlUrl=\"http://127.0.0.1/top.rss\"/>\n"
                + "</body></opml>\n";
    }

    /** Opens Import OPML from the edit screen's menu, as a user does. */
    private static ImportOpmlActivity openImport(MainActivity main) throws Exception {
        EditFeedSourceActivity edit = EditFeedSourceTest.openEditScreen(main);
        shadowOf(edit).clickMenuItem(R.id.menu_import_opml);
        return EditFeedSourceTest.next(edit);
    }

    /**
     * The import finishes in the background, so callers wait afterwards, either for the screen to
     * finish or for the expected toast.
     */
    private static void accept(ImportOpmlActivity activity, String url) {
        ((EditText) activity.findViewById(R.id.opmlURL)).setText(url);
        shadowOf(activity).clickMenuItem(R.id.menu_accept);
    }

    /** The names and addresses of a folder's feeds, in order. */
    private static List<String> feedsOf(String folder) {
        // The folder's id is looked up by name in a subquery, so each test gives its folders
        // distinct titles. Ordering by position returns the feeds in the order they were imported.
        Cursor cursor = ModelManager.queryFeed(RuntimeEnvironment.getApplication(), new String[] {"name", "url"},
                "parentid=(SELECT _id FROM feeds WHERE name=?)", new String[] {folder}, "position");
        List<String> feeds = new ArrayList<String>();
        while (cursor.moveToNext()) {
            feeds.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        cursor.close();
        return feeds;
    }

    @Test
    public void importingByWebAddressAndByFileAddsAFolderWithItsFeedsToTheMainList() throws Exception {
        // A one-element array lets start hand back the activity while its return value carries the
        // rows.
        MainActivity[] main = new MainActivity[1];
        List<String> rows = MainActivityTest.start(main);
        // serve answers each mapped path with its body and returns the server's base address.
        String server = NewsTestRunner.serve(Collections.singletonMap("/feeds.opml", opml("Web Feeds")));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "feeds.opml");
        Files.write(file.toPath(), opml("File Feeds").getBytes(StandardCharsets.UTF_8));

        // The web address and the file address take the same path. Each pass opens a fresh screen
        // because accepting finishes the previous one.
        for (String url : new String[] {server + "/feeds.opml", "file://" + file.getAbsolutePath()}) {
            ImportOpmlActivity activity = openImport(main[0]);
            accept(activity, url);
            NewsTestRunner.waitFor(() -> activity.isFinishing());
            assertEquals("The OPML file was imported.", ShadowToast.getTextOfLatestToast());
        }
        // a file picked with the chooser comes back as a content address
        ImportOpmlActivity picking = openImport(main[0]);
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/feeds.opml");
        shadowOf(picking.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(opml("Picked Feeds").getBytes(StandardCharsets.UTF_8)));
        picking.findViewById(R.id.buttonSelectFile).performClick();
        shadowOf(picking).receiveResult(shadowOf(picking).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        shadowOf(picking).clickMenuItem(R.id.menu_accept);
        NewsTestRunner.waitFor(() -> picking.isFinishing());

        // The three folders are expected after the starting rows, in the order they were imported.
        rows.addAll(Arrays.asList("Web Feeds", "File Feeds", "Picked Feeds"));
        EditFeedSourceTest.backToMain(main[0], rows);
        List<String> feeds = Arrays.asList("Local RSS http://127.0.0.1/local.rss",
                "Deep Atom http://127.0.0.1/deep.atom", "Top RSS http://127.0.0.1/top.rss");
        assertEquals(feeds, feedsOf("Web Feeds"));
        assertEquals(feeds, feedsOf("File Feeds"));
        assertEquals(feeds, feedsOf("Picked Feeds"));
    }

    @Test
    public void aMissingBadUnreachableOrBrokenAddressIsToldAndNothingImported() throws Exception {
        MainActivity[] main = new MainActivity[1];
        List<String> rows = MainActivityTest.start(main);
        ImportOpmlActivity activity = openImport(main[0]);
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.opml");
        Files.write(broken.toPath(), "<opml><head><title>Broken</title></head><body><outline".getBytes(StandardCharsets.UTF_8));
        File rss = new File(RuntimeEnvironment.getApplication().getCacheDir(), "feed.rss");
        Files.write(rss.toPath(), "<?xml version=\"1.0\"?><rss><channel><title>Feed</title></channel></rss>".getBytes(StandardCharsets.UTF_8));
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.opml");
        Files.write(empty.toPath(), new byte[0]);

        // The cases, in order, are a blank entry, text that is not an address, a port that refuses
        // connections, truncated XML, well-formed RSS that is not OPML, and a zero-byte file.
        String[][] cases = {
            {"  ", "Please enter an address."},
            {"not an address", "The address is not valid."},
            {"http://127.0.0.1:1/feeds.opml", "Network error. Please check your connection and try again."},
            {"file://" + broken.getAbsolutePath(), "The file is not a valid OPML document."},
            {"file://" + rss.getAbsolutePath(), "The file is not a valid OPML document."},
            {"file://" + empty.getAbsolutePath(), "The file is not a valid OPML document."},
        };
        for (String[] c : cases) {
            // Without the reset, the three cases that share a message would match the toast left
            // by the previous case and move on too early.
            ShadowToast.reset();
            accept(activity, c[0]);
            NewsTestRunner.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // Returning with the unchanged starting rows confirms that no failed case added a folder.
        EditFeedSourceTest.backToMain(main[0], rows);
    }
}
