/*
 * Exercises adding and editing sources on the details screen. A saved web address is fetched, and
 * a dialog asks for a name, offering the page or feed title. The result is stored either as a site
 * whose categories are the feeds the page links to, or, inside a site, as a single category.
 * server() publishes a small set of pages and feeds on the local test server, and open, save and
 * confirmName drive the screens in order: open, type and save, then answer the dialog. urlOf reads
 * back what was stored, and input errors are checked through toasts and a dialog message.
 */
package com.talvito.news.newzealand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.talvito.news.newzealand.model.ModelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(NewsTestRunner.class)
public class EditFeedSourceDetailsActivityTest {

    /**
     * Builds a channel with no items; only its title matters, as the name the dialog offers, so
     * rss("Kiwi More") is offered as "Kiwi More".
     */
    private static String rss(String title) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>http://127.0.0.1/</link></channel></rss>";
    }

    private static String server() throws Exception {
        // The root page links one feed by an absolute href and one by a relative href, and
        // page.html has a feed link with no rel attribute. links.html has plain anchors, one to a
        // feed and one to an address the test expects cannot be reached, while plain.html links to
        // nothing.
        Map<String, String> site = new HashMap<String, String>();
        site.put("/", "<html><head><title>Kiwi Daily</title>"
                + "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"Kiwi News\" href=\"/news.rss\">"
                + "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"Kiwi Sport\" href=\"sport.atom\">"
                + "</head><body><a href=\"/feedback\">Feedback</a></body></html>");
        site.put("/news.rss", rss("Kiwi News Feed"));
        site.put("/sport.atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Kiwi Sport Feed</title></feed>");
        site.put("/more.rss", rss("Kiwi More"));
        site.put("/page.html", "<html><head><link type=\"application/rss+xml\" title=\"Kiwi Extra\" href=\"extra.rss\">"
                + "</head><body>Extra</body></html>");
        site.put("/extra.rss", rss("Kiwi Extra Feed"));
        site.put("/links.html", "<html><head><title>Kiwi Links</title></head><body><a href=\"/news.rss\">RSS</a>"
                + "<a href=\"http://127.0.0.1:1/feed\">Old feed</a></body></html>");
        site.put("/plain.html", "<html><head><title>Plain</title></head><body>No feed</body></html>");
        return NewsTestRunner.serve(site);
    }

    private static EditFeedSourceDetailsActivity open(Activity from, int id, String row) throws Exception {
        if (row == null) {
            // A null row means the id is a menu item of the activity; otherwise it is a button
            // inside the row showing that name.
            shadowOf(from).clickMenuItem(id);
        } else {
            EditFeedSourceTest.row(from, row).findViewById(id).performClick();
        }
        return EditFeedSourceTest.next(from);
    }

    /**
     * Only the given field is set, and the other fields keep what they held, which the
     * rename-and-move case relies on.
     */
    private static void save(EditFeedSourceDetailsActivity details, int field, String text) {
        ((EditText) details.findViewById(field)).setText(text);
        shadowOf(details).clickMenuItem(R.id.menu_save);
    }

    /** Waits for the dialog asking for the name, checks the name it offers and answers with a name. */
    private static void confirmName(String offered, String name) throws Exception {
        // The wait requires a showing dialog that holds editName, so an earlier dialog, such as an
        // error message, does not pass it.
        NewsTestRunner.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editName) != null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.editName);
        assertEquals(offered, text.getText().toString());
        text.setText(name);
        // Idling the main looper runs the work the answer posts, so toasts and finishing can be
        // checked right after.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String urlOf(String name) {
        // If no feed has the name, moveToFirst returns false and getString throws.
        Cursor cursor = ModelManager.queryFeed(NewsApplication.getInstance(), new String[] {"url"}, "name=?",
                new String[] {name}, null);
        cursor.moveToFirst();
        String url = cursor.getString(0);
        cursor.close();
        return url;
    }

    private static EditFeedSourceActivity openNzHerald(MainActivity main) throws Exception {
        EditFeedSourceActivity edit = EditFeedSourceTest.openEditScreen(main);
        EditFeedSourceTest.row(edit, "NZ Herald").findViewById(R.id.textFeedName).performClick();
        EditFeedSourceActivity site = EditFeedSourceTest.next(edit);
        // The seeded site shows five categories once loaded.
        NewsTestRunner.waitFor(() -> EditFeedSourceTest.names(site).size() == 5);
        return site;
    }

    @Test
    public void aWebAddressLinkingTwoFeedsBecomesASiteWithTwoCategoriesAndCanBeRenamed() throws Exception {
        MainActivity[] main = new MainActivity[1];
        List<String> rows = MainActivityTest.start(main);
        String server = server();
        EditFeedSourceActivity edit = EditFeedSourceTest.openEditScreen(main[0]);

        EditFeedSourceDetailsActivity details = open(edit, R.id.menu_new, null);
        save(details, R.id.editURL, server + "/");
        // Saving the root address offers the page title as the name.
        confirmName("Kiwi Daily", "Kiwi Daily");
        // Confirming a page that links to feeds opens the new site's category screen.
        EditFeedSourceActivity site = EditFeedSourceTest.next(details);
        EditFeedSourceTest.back(site);
        // Categories are named after the link titles, not the titles inside the feeds, and appear
        // in page order.
        NewsTestRunner.waitFor(() -> EditFeedSourceTest.names(site).equals(Arrays.asList("Kiwi News", "Kiwi Sport")));
        assertEquals(server + "/news.rss", urlOf("Kiwi News"));
        // The relative href "sport.atom" resolves against the page address to server +
        // "/sport.atom".
        assertEquals(server + "/sport.atom", urlOf("Kiwi Sport"));
        rows = new ArrayList<String>(rows);
        // The copy can be changed; the new site is expected at the end of the main list.
        rows.add("Kiwi Daily");
        EditFeedSourceTest.backToMain(main[0], rows);

        EditFeedSourceTest.back(edit);
        NewsTestRunner.waitFor(() -> EditFeedSourceTest.names(edit).contains("Kiwi Daily"));
        details = open(edit, R.id.buttonEdit, "Kiwi Daily");
        assertEquals("Kiwi Daily", ((TextView) details.findViewById(R.id.editName)).getText().toString());
        // Renaming saves straight away, with no name dialog, and the screen finishes.
        save(details, R.id.editName, "Kiwi Times");
        assertTrue(details.isFinishing());
        rows.set(rows.size() - 1, "Kiwi Times");
        EditFeedSourceTest.backToMain(main[0], rows);

        // plain links to feeds take each feed's own title, past a link that cannot be reached
        details = open(edit, R.id.menu_new, null);
        save(details, R.id.editURL, server + "/links.html");
        confirmName("Kiwi Links", "Kiwi Links");
        EditFeedSourceActivity linked = EditFeedSourceTest.next(details);
        // Only the reachable feed is kept, under its own title "Kiwi News Feed"; the anchor text
        // "RSS" is not used.
        NewsTestRunner.waitFor(() -> EditFeedSourceTest.names(linked).equals(Arrays.asList("Kiwi News Feed")));
    }

    @Test
    public void aCategoryComesFromAFeedOrAPageLinkingOneAndItsNameAndAddressCanBeChanged() throws Exception {
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        String server = server();
        EditFeedSourceActivity site = openNzHerald(main[0]);

        // On a site screen, new adds one category to that site, not a new site.
        EditFeedSourceDetailsActivity details = open(site, R.id.menu_new, null);
        save(details, R.id.editURL, server + "/more.rss");
        confirmName("Kiwi More", "Kiwi More");
        // The details screen finishes instead of opening another screen.
        NewsTestRunner.waitFor(details::isFinishing);

        details = open(site, R.id.menu_new, null);
        save(details, R.id.editURL, server + "/page.html");
        confirmName("Kiwi Extra", "Kiwi Extra");
        NewsTestRunner.waitFor(details::isFinishing);
        // The page's rel-less link is found, and its relative href "extra.rss" resolves against
        // /page.html to server + "/extra.rss".
        assertEquals(server + "/extra.rss", urlOf("Kiwi Extra"));
        EditFeedSourceTest.back(site);
        // New categories follow the five seeded ones, in the order they were added.
        NewsTestRunner.waitFor(() -> EditFeedSourceTest.names(site).equals(Arrays.asList(
                "Latest News", "New Zealand", "World", "Business", "Sport", "Kiwi More", "Kiwi Extra")));

        details = open(site, R.id.buttonEdit, "Kiwi More");
        assertEquals(server + "/more.rss", ((TextView) details.findViewById(R.id.editURL)).getText().toString());
        ((EditText) details.findViewById(R.id.editName)).setText("Kiwi Most");
        // Name and address change in one save, and the row is then found under the new name with
        // the new address.
        save(details, R.id.editURL, server + "/most.rss");
        assertEquals(server + "/most.rss", urlOf("Kiwi Most"));
    }

    @Test
    public void aMissingOrBadAddressAMissingOrTakenNameAndAPageWithoutFeedAreTold() throws Exception {
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        String server = server();
        EditFeedSourceActivity site = openNzHerald(main[0]);
        EditFeedSourceDetailsActivity details = open(site, R.id.menu_new, null);

        // A blank holding only a space counts as no address.
        save(details, R.id.editURL, " ");
        assertEquals("Please enter an address.", ShadowToast.getTextOfLatestToast());
        save(details, R.id.editURL, "not an address");
        assertEquals("The address is not valid.", ShadowToast.getTextOfLatestToast());

        // A page with no feed link gives an error dialog instead of the name dialog.
        save(details, R.id.editURL, server + "/plain.html");
        NewsTestRunner.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().equals("The given address is not an RSS or Atom feed."));

        save(details, R.id.editURL, server + "/more.rss");
        // Answering with an empty name gives a toast.
        confirmName("Kiwi More", "");
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        save(details, R.id.editURL, server + "/more.rss");
        // A name already in use, here a seeded category of this site, is refused.
        confirmName("Kiwi More", "Latest News");
        assertEquals("'Latest News' already exists.", ShadowToast.getTextOfLatestToast());
        // After both refusals, the details screen stays open for another try.
        assertFalse(details.isFinishing());
    }
}
