/*
 * Drives the home screen widget through Robolectric's widget manager shadow. ShadowHomeScreen is
 * installed through Config so that an update sent for the whole provider reaches each widget id.
 * Helpers read the widget's title, tap one of its views and then run the main looper, and open the
 * activity a tap started. One test walks the articles and follows a tap to its link. The other
 * steps through each prompt state and follows each tap to the screen that clears it.
 */
package com.talvito.news.newzealand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.talvito.news.newzealand.db.DatabaseManager;
import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(NewsTestRunner.class)
@Config(shadows = NewsAppWidgetProviderTest.ShadowHomeScreen.class)
public class NewsAppWidgetProviderTest {

    /** Plays the home screen's part: an update sent for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHomeScreen extends ShadowAppWidgetManager {
        /**
         * The provider-wide call is turned into the per-id overload with every id the shadow holds
         * for that provider. A widget made by createWidget therefore shows the new views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are made fresh for each test, since JUnit builds a new instance of the class per
     * test method.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private String title(int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.textTitle)).getText().toString();
    }

    private void tap(int widget, int view) {
        widgets.getViewFor(widget).findViewById(view).performClick();
        // Running the main looper applies the update the click posts before the title is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<AppCompatActivity> openStartedActivity() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    @Test
    public void theWidgetWalksFirstNextPreviousAndLastAndATapOpensTheArticle() throws Exception {
        MainActivityTest.start(null);
        // Auto download is switched on and Stuff is marked for it. The second test shows that
        // without these the widget shows a prompt instead of articles.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_auto_download", true).commit();
        ContentValues marked = new ContentValues();
        marked.put("autodownload", 1);
        ModelManager.updateFeed(app, marked, "name=?", new String[] { "Stuff" });
        List<FeedItemModel> items = new ArrayList<FeedItemModel>();
        for (String title : new String[] { "Oldest", "Middle", "Latest" }) {
            FeedItemModel item = new FeedItemModel();
            item.setTitle(title);
            item.setLink("http://127.0.0.1/" + title);
            item.path = "Stuff";
            items.add(item);
        }
        // Three articles are stored under Stuff, Oldest first and Latest last.
        ModelManager.bulkInsertFeedItems(app, items, true, 3);
        // an article added two hours before the latest is still within the widget's 24 hours
        DatabaseManager.getInstance().getDatabase(app).getWritableDatabase()
                .execSQL("UPDATE feed_items SET addedtime=addedtime-7200000 WHERE title='Oldest'");

        // The widget opens on the newest article. Next and Previous step one article older or
        // newer, and Last and First jump to the ends. The trace is Latest, Middle, Latest, Oldest,
        // Middle, Latest.
        int widget = widgets.createWidget(NewsAppWidgetProvider.class, R.layout.news_appwidget);
        assertEquals("Latest", title(widget));
        tap(widget, R.id.buttonNext);
        assertEquals("Middle", title(widget));
        tap(widget, R.id.buttonPrevious);
        assertEquals("Latest", title(widget));
        tap(widget, R.id.buttonLast);
        assertEquals("Oldest", title(widget));
        tap(widget, R.id.buttonPrevious);
        assertEquals("Middle", title(widget));
        tap(widget, R.id.buttonFirst);
        assertEquals("Latest", title(widget));

        // The tap opens the shown article's link in a view intent.
        tap(widget, R.id.textTitle);
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("http://127.0.0.1/Latest", article.getDataString());
    }

    @Test
    public void theWidgetPromptsInEachStateAndItsTapLeadsToTheCure() throws Exception {
        // the first run's filling of the database waits until the widget has shown it is initialising
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks are queued on the paused executor rather than run, so the widget is seen
        // while it still shows the initialising text.
        ShadowPausedAsyncTask.overrideExecutor(background);
        int widget = widgets.createWidget(NewsAppWidgetProvider.class, R.layout.news_appwidget);
        assertEquals(app.getString(R.string.initialting), title(widget));
        // The default executor is restored before the queued first-run work is run. The looper is
        // then idled to deliver the results and the widget update.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.please_enable_auto_download), title(widget));

        // the tap opens the auto download settings; turning it on and leaving them updates the widget
        tap(widget, R.id.textTitle);
        ActivityController<AppCompatActivity> settings = openStartedActivity();
        SettingsTest.tap(settings.get(), R.string.enable_auto_download);
        // This intent is taken off the queue so the next openStartedActivity gets the one the
        // widget's tap starts.
        shadowOf(app).getNextStartedActivity(); // the choice of sites, opened as none is chosen yet
        // Leaving the settings screen is what makes the widget refresh, so the title is read only
        // after pause, stop and a looper run.
        settings.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_site_auto_download), title(widget));

        // the tap opens the choice of sites; choosing one and leaving updates the widget
        tap(widget, R.id.textTitle);
        ActivityController<AppCompatActivity> chooser = openStartedActivity();
        AutoDownloadTest.tapBox(chooser.get(), "Stuff");
        chooser.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Auto download is on and a site is chosen but it has no articles, so the last prompt
        // reports no new article.
        assertEquals(app.getString(R.string.no_new_article), title(widget));
    }
}
