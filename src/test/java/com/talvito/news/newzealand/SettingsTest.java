/*
 * Robolectric tests that drive the settings screens through the real UI and check what each action
 * does. Settings is opened from the main activity's menu, and each next screen is built from the
 * intent the app queued. The preference list is laid out at a fixed size so its rows exist as
 * child views, and rows are tapped by their title. The tests check row titles and action-bar
 * subtitles, that toggling auto download or picking an interval starts or stops NewsService, and
 * that clearing the database asks first and then removes the feed items and the files in the
 * offline folders.
 */
package com.talvito.news.newzealand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.CSSDownloader;
import com.talvito.news.newzealand.network.HtmlDownloader;
import com.talvito.news.newzealand.network.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(NewsTestRunner.class)
public class SettingsTest {

    /** Starts the app and opens Settings from the main menu, as the user does. */
    static AppCompatActivity openSettings() throws Exception {
        // start is given a one-slot array, and the started main activity is read back from
        // main[0].
        MainActivity[] main = new MainActivity[1];
        MainActivityTest.start(main);
        shadowOf(main[0]).clickMenuItem(R.id.menu_settings);
        // The menu click only queues an intent, and nextActivity turns it into a running screen.
        return nextActivity();
    }

    /** Builds the screen the app has just asked to start. */
    static AppCompatActivity nextActivity() throws Exception {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each queued
        // screen is built once. If nothing was queued it returns null and the next line fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity class is loaded by name from the intent's component and built with that
        // same intent, and setup carries it through create, start and resume.
        return (AppCompatActivity) Robolectric.buildActivity(
                (Class) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Measures and lays out a list as a 480 x 4000 screen would. */
    static <T extends View> T laidOut(T list) {
        // A RecyclerView has no child rows until it is measured and laid out, so without this step
        // titles would come back empty. The 4000-pixel height leaves room for every row of these
        // screens.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The titles of a settings screen's rows. */
    static List<String> titles(AppCompatActivity activity) {
        RecyclerView list = laidOut(((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contentContainer)).getListView());
        List<String> titles = new ArrayList<String>();
        // Only rows that were laid out as children are read, so a row below 4000 pixels would be
        // missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps the row showing the title. */
    static void tap(AppCompatActivity activity, int title) {
        // indexOf gives -1 when no row has that title, and the tap then fails with a
        // NullPointerException instead of clicking a wrong row.
        int row = titles(activity).indexOf(activity.getString(title));
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer))
                .getListView().getChildAt(row).performClick();
        // Idling runs whatever the click posted to the main thread, such as starting an activity
        // or showing a dialog.
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Resolves the ids in the given order, so the result can be compared directly with titles.
     */
    static List<String> strings(int... ids) {
        List<String> strings = new ArrayList<String>();
        for (int id : ids) {
            strings.add(RuntimeEnvironment.getApplication().getString(id));
        }
        return strings;
    }

    @Test
    public void theThreeSettingsScreensOpenWithTheirPreferences() throws Exception {
        AppCompatActivity settings = openSettings();
        assertEquals(settings.getString(R.string.settings), settings.getSupportActionBar().getSubtitle());
        assertEquals(strings(R.string.auto_download, R.string.check_new_article, R.string.keep_screen_on,
                R.string.use_large_text_size, R.string.block_images, R.string.use_sdcard_database,
                R.string.max_items_per_category, R.string.clear_database), titles(settings));

        // This row opens its own screen, so the tap queues an intent that nextActivity builds.
        tap(settings, R.string.auto_download);
        AppCompatActivity download = nextActivity();
        assertEquals(settings.getString(R.string.auto_download), download.getSupportActionBar().getSubtitle());
        assertEquals(strings(R.string.enable_auto_download, R.string.auto_download_details,
                R.string.auto_download_interval, R.string.auto_download_over_wifi), titles(download));

        tap(settings, R.string.check_new_article);
        AppCompatActivity newArticle = nextActivity();
        assertEquals(settings.getString(R.string.check_new_article),
                newArticle.getSupportActionBar().getSubtitle());
        assertEquals(strings(R.string.check_new_article_auto, R.string.check_new_article_over_wifi,
                R.string.check_new_article_interval), titles(newArticle));
    }

    @Test
    public void autoDownloadOnStartsTheServiceOffStopsItAndANewIntervalRestartsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity settings = openSettings();
        tap(settings, R.string.auto_download);
        AppCompatActivity download = nextActivity();
        // the start stopped it, auto download being off
        assertEquals(NewsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        tap(download, R.string.enable_auto_download);
        assertTrue(NewsApplication.getInstance().isAutoDownload(app));
        // Turning auto download on queues a start of the service as well as the screen for
        // choosing feeds.
        assertEquals(NewsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // no feed is chosen yet, so the screen for choosing them opens
        assertEquals(AutoDownloadDetailsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        tap(download, R.string.enable_auto_download);
        assertFalse(NewsApplication.getInstance().isAutoDownload(app));
        assertEquals(NewsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Turning it off queues only a stop, and this check confirms that no start was queued
        // along with it.
        assertNull(shadowOf(app).getNextStartedService());

        tap(download, R.string.auto_download_interval);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Picks the third choice, at position 2. The value stored for it is "60", and saving a new
        // interval starts the service again even though auto download is now off.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        shadowOf(download.getMainLooper()).idle();
        assertEquals("60", PreferenceManager.getDefaultSharedPreferences(app).getString("auto_download_interval", null));
        assertEquals(NewsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void clearDatabaseAsksThenClearsTheItemsAndTheOfflineFiles() throws Exception {
        AppCompatActivity settings = openSettings();
        // A single item is stored so the test can tell a cancelled clear, with a count of 1, from
        // a done one, with 0.
        FeedItemModel item = new FeedItemModel();
        item.setTitle("Kept until cleared");
        item.setLink("http://127.0.0.1/kept");
        item.path = "Stuff";
        ModelManager.bulkInsertFeedItems(settings, Arrays.asList(item), false, 1);
        List<File> files = new ArrayList<File>();
        // Each of the four offline folders gets one file. mkdirs creates a folder if it is absent,
        // and createNewFile returns true only if the file did not exist before.
        for (File folder : new File[] { HtmlDownloader.getHTMLDataFolder(), CSSDownloader.getCSSDataFolder(),
                ImageDownloader.getImageDataFolder(), ImageDownloader.getThumbnailFolder() }) {
            folder.mkdirs();
            File file = new File(folder, "offline.dat");
            assertTrue(file.createNewFile());
            files.add(file);
        }

        tap(settings, R.string.clear_database);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.confirm_clear),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels the dialog, so the item must still be there afterwards.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(settings.getMainLooper()).idle();
        assertEquals(1, ModelManager.queryFeedItem(settings, null, null, null, null).getCount());

        tap(settings, R.string.clear_database);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clear finishes by showing the cleared toast. waitFor keeps idling the main looper
        // until that toast appears, for up to 20 seconds, and only then are the count and the
        // files checked.
        NewsTestRunner.waitFor(() -> settings.getString(R.string.cleared).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ModelManager.queryFeedItem(settings, null, null, null, null).getCount());
        // The file's path is the assertion message, so a failure names the file that survived.
        for (File file : files) {
            assertFalse(file.getPath(), file.exists());
        }
    }
}
