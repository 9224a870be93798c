/*
 * Covers the edit screen, whose RecyclerView lists the sources: hiding and showing, dragging to
 * reorder, opening a site's categories, and deleting after a confirmation. The main list follows
 * each change once it is resumed. The static helpers are shared with the other tests. next builds
 * the screen an activity started, names and row lay the list out at a fixed size so its rows exist
 * and can be found by name, back pauses and resumes a screen as leaving and returning would, and
 * backToMain waits for the main list to hold the given rows.
 */
package com.talvito.news.newzealand;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.newzealand.model.FeedSourceModel;
import com.talvito.news.newzealand.model.ModelManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(NewsTestRunner.class)
public class EditFeedSourceTest {

    /** Starts the screen the given activity has just started, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // Robolectric records started intents instead of launching them; if nothing was started,
        // the intent is null and getComponent throws.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is loaded from the intent's component name, and setup runs the lifecycle
        // through to resumed, so the returned screen is ready to use.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    /** The sources list of an edit screen. */
    static RecyclerView list(Activity edit) {
        // The fragment in contentContainer has the RecyclerView itself as its root view.
        return (RecyclerView) ((EditFeedSourceActivity) edit).getSupportFragmentManager()
                .findFragmentById(R.id.contentContainer).getView();
    }

    /** The names the edit screen shows, in order. */
    static List<String> names(Activity edit) {
        RecyclerView list = list(edit);
        // RecyclerView creates child rows only during layout, and an exact 480 by 4000 pixel size
        // leaves room for many rows. Rows beyond that height are not created and so are not named.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textFeedName)).getText().toString());
        }
        return names;
    }

    /** The row of the edit screen showing that name. */
    static View row(Activity edit, String name) {
        // An unknown name gives index -1, getChildAt returns null, and the caller's findViewById
        // throws.
        return list(edit).getChildAt(names(edit).indexOf(name));
    }

    /** Pauses and resumes a screen, as leaving it for another and coming back does. */
    static void back(Activity activity) {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pausing then resuming reruns whatever the screen does on resume, without a second screen
        // being involved.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** Comes back to the main screen and waits until its list holds the rows. */
    static void backToMain(MainActivity main, List<String> expected) throws Exception {
        back(main);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        NewsTestRunner.waitFor(() -> {
            List<String> rows = new ArrayList<String>();
            // Reads through the adapter with one fresh view per position, so the comparison covers
            // every row in order, whether laid out or not.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.main_text))
                        .getText().toString());
            }
            return rows.equals(expected);
        });
    }

    static EditFeedSourceActivity openEditScreen(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        EditFeedSourceActivity edit = next(main);
        // Waits for the first row, so callers can find rows at once.
        NewsTestRunner.waitFor(() -> names(edit).size() > 0);
        return edit;
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Dispatches a single-pointer event at x=20 and the given y with no meta state, then
        // recycles it.
        MotionEvent event = MotionEvent.obtain(now, now, action, 20, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void editingShowsHidesReordersAndOpensSitesAndTheMainListFollows() throws Exception {
        MainActivity[] main = new MainActivity[1];
        List<String> start = MainActivityTest.start(main);
        EditFeedSourceActivity edit = openEditScreen(main[0]);
        // The edit screen lists the sources in the main list's order.
        assertEquals(start, names(edit));

        // hide RNZ: the main list loses it; show it again: it comes back
        row(edit, "RNZ").findViewById(R.id.buttonShowHide).performClick();
        List<String> hidden = new ArrayList<String>(start);
        hidden.remove("RNZ");
        backToMain(main[0], hidden);
        // Before tapping again, waits until the button's tagFeedVisible tag reads 1, so the second
        // tap acts on the state the first one stored.
        NewsTestRunner.waitFor(() -> row(edit, "RNZ").findViewById(R.id.buttonShowHide).getTag(R.id.tagFeedVisible)
                .equals(1));
        row(edit, "RNZ").findViewById(R.id.buttonShowHide).performClick();
        backToMain(main[0], start);

        // drag NZ Herald by its handle below Stuff
        RecyclerView list = list(edit);
        View first = list.getChildAt(0);
        // Picks a y inside the first row's move handle: the row's top plus the handle's top within
        // the row, plus 10 pixels.
        int top = first.getTop() + first.findViewById(R.id.buttonMove).getTop() + 10;
        touch(list, MotionEvent.ACTION_DOWN, top);
        // A small move starts the drag, and the next move carries it one row height and 10 pixels
        // further, so the first row passes the second.
        touch(list, MotionEvent.ACTION_MOVE, top + 5);
        touch(list, MotionEvent.ACTION_MOVE, top + first.getHeight() + 10);
        // Idling between the move and the release lets the drag be processed before the finger
        // lifts; the later one-second idleFor lets posted work run before the order is read.
        shadowOf(getMainLooper()).idle();
        touch(list, MotionEvent.ACTION_UP, top + first.getHeight() + 10);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> moved = new ArrayList<String>(start);
        // Moves the first name to index 1, so [A, B, C] becomes [B, A, C].
        moved.add(1, moved.remove(0));
        NewsTestRunner.waitFor(() -> names(edit).equals(moved));
        backToMain(main[0], moved);

        // a site's name opens its categories
        row(edit, "NZ Herald").findViewById(R.id.textFeedName).performClick();
        EditFeedSourceActivity site = next(edit);
        NewsTestRunner.waitFor(() -> names(site).size() > 0);
        assertEquals(Arrays.asList("Latest News", "New Zealand", "World", "Business", "Sport"), names(site));
        // The site screen's subtitle names the site.
        assertEquals("Edit site 'NZ Herald'", site.getSupportActionBar().getSubtitle().toString());

        // a plain feed's name opens nothing, even in a recycled row that showed a site
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(edit, "NZ Herald"));
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, names(edit).indexOf("Newsroom"));
        holder.itemView.findViewById(R.id.textFeedName).performClick();
        // No started activity means the click opened nothing.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void deletingAsksWithTheCountOfCategoriesAndRemovesThemOnYes() throws Exception {
        MainActivity[] main = new MainActivity[1];
        List<String> start = MainActivityTest.start(main);
        // Builds a site with two leaf categories, inserted together in one insertFeed call.
        FeedSourceModel site = new FeedSourceModel();
        site.name = "My Site";
        site.subFeeds = new ArrayList<FeedSourceModel>();
        for (String name : new String[] {"One", "Two"}) {
            FeedSourceModel category = new FeedSourceModel();
            category.name = name;
            category.leaf = true;
            site.subFeeds.add(category);
        }
        long siteId = ModelManager.insertFeed(main[0], site, -1, 10);
        FeedSourceModel feed = new FeedSourceModel();
        feed.name = "My Feed";
        feed.leaf = true;
        ModelManager.insertFeed(main[0], feed, -1, 11);
        EditFeedSourceActivity edit = openEditScreen(main[0]);

        row(edit, "My Site").findViewById(R.id.buttonDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message for a site gives its category count.
        assertEquals("'My Site' holds 2 categories. Delete it with all of them?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Answering no leaves the site in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(names(edit).contains("My Site"));

        row(edit, "My Feed").findViewById(R.id.buttonDelete).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A plain feed gets the shorter question, with no count.
        assertEquals("Delete 'My Feed'?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NewsTestRunner.waitFor(() -> !names(edit).contains("My Feed"));

        row(edit, "My Site").findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NewsTestRunner.waitFor(() -> names(edit).equals(start));
        assertEquals(0, ModelManager.countSubFeedSourcesByParentId(edit, siteId));
        backToMain(main[0], start);
    }
}
