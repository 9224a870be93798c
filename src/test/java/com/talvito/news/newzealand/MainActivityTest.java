/*
 * Starts the app from its launcher intent and returns the main list's row texts. The other tests
 * use this as their shared entry point, and its own test checks the toolbar title and two of the
 * default sources.
 */
package com.talvito.news.newzealand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(NewsTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does and returns the rows of its list, as the screen shows them. */
    static List<String> start(MainActivity[] started) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talvito.news.newzealand");
        // The activity class is taken from the launch intent, so the test starts whatever the
        // manifest names as launcher. A raw Class cast is needed because the name is only known at
        // run time.
        final MainActivity activity = (MainActivity) Robolectric.buildActivity(
                (Class) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The rows are read only once the first-run work is over and the adapter holds at least
        // one row.
        NewsTestRunner.waitFor(() -> !NewsApplication.getInstance().isFirstTimeRunning(activity)
                && list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.layout(0, 0, 480, 4000);
            // Each row is built through the adapter with no view to reuse, and its text is read
            // from its main_text view.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.main_text)).getText().toString());
        }
        // Callers that only need the rows pass null.
        if (started != null) started[0] = activity;
        return rows;
    }

    @Test
    public void startShowsTheDefaultSources() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        List<String> rows = start(activity);
        Toolbar toolbar = (Toolbar) activity[0].findViewById(R.id.toolbar);
        System.out.println("Screen: " + activity[0].getClass().getSimpleName() + " [" + toolbar.getTitle() + "]");
        for (String row : rows) System.out.println("  " + row);
        assertEquals("News New Zealand", toolbar.getTitle().toString());
        assertTrue(rows.contains("NZ Herald"));
        assertTrue(rows.contains("Stuff"));
    }
}
