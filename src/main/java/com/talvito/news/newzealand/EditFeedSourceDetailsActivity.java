/*
 * Lets the user add or edit a news source, either a top-level site or a category feed under a
 * site, on one screen whose form and save action change by mode. onCreate reads a parent feed id
 * and an item id from the launching intent, picks one of four modes, stores it in saveMode and
 * adjusts the form; the Save menu item then routes through save() to the matching create or update
 * method. Creating a site or category fetches the URL on a background AsyncTask, parses it with
 * Jsoup to look for RSS or Atom feeds, and on success opens a confirmation dialog that writes rows
 * through ModelManager. Updates skip the network and write the edited name, and for categories the
 * URL, straight to the stored row.
 */
package com.talvito.news.newzealand;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvito.news.newzealand.model.FeedSourceModel;
import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EditFeedSourceDetailsActivity extends AppCompatActivity {

    /**
     * The four save modes are distinct values that save() compares only for equality; each setup
     * method called from onCreate stores one of them in saveMode.
     */
    private static final int SAVE_MODE_CREATE_SITE = 1;
    private static final int SAVE_MODE_UPDATE_SITE = 2;

    private static final int SAVE_MODE_CREATE_CATEGORY = 4;
    private static final int SAVE_MODE_UPDATE_CATEGORY = 8;
    private int saveMode;
    /**
     * Both ids come from intent extras, with -1 meaning the extra was absent: a parentFeedId of -1
     * selects site mode, and an itemId of -1 means a new row is created. parentFeedId is also the
     * parentid written to new category rows and the scope for the duplicate-name and position
     * lookups.
     */
    private long itemId;
    private long parentFeedId;
    /**
     * Intent extra key for the id of the row to edit; callers leave it out to create a new item.
     */
    public static final String ITEM_ID = "com.talvito.news.newzealand.EditFeedSourceDetailsActivity.ITEM_ID";

    private ActionBar actionBar;

    /**
     * Cached directory for downloaded site icons. getIconFolder fills it lazily, and because it is
     * static it is shared by every instance.
     */
    private static File iconFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_item_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);

        Drawable overflowIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow);
        toolbar.setOverflowIcon(overflowIcon);

        // Mode table: no parent and no item creates a site, and no parent with an item edits that
        // site. A parent with no item adds a category under it, and a parent with an item edits
        // that category. Example: PARENT_FEED_ID 12 with no ITEM_ID calls addNewCategory, and the
        // saved row later gets parentid 12.
        parentFeedId = getIntent().getLongExtra(EditFeedSourceActivity.PARENT_FEED_ID, -1);
        itemId = getIntent().getLongExtra(ITEM_ID, -1);
        if (parentFeedId == -1) {
            // site
            if (itemId == -1) {
                addNewSite();
            } else {
                editSite();
            }
        } else {
            if (itemId == -1) {
                addNewCategory();
            } else {
                editCategory();
            }
        }

    }

    private void addNewSite() {
        saveMode = SAVE_MODE_CREATE_SITE;
        actionBar.setSubtitle(R.string.add_new_site);
        // A new site is entered by URL alone; its name comes later from the fetched page title in
        // the confirmation dialog, so the name field is hidden.
        findViewById(R.id.nameContainer).setVisibility(View.GONE);
        TextView siteLabel = (TextView) findViewById(R.id.urlLabel);
        siteLabel.setText(R.string.siteUrl);
        EditText editURL = (EditText) findViewById(R.id.editURL);
        // Places the cursor after any text already in the URL field.
        editURL.setSelection(editURL.getText().length());
    }

    private void createSite() {
        EditText textURL = (EditText) findViewById(R.id.editURL);
        // The trimmed URL is final so the background task can read it. validateURL shows a toast
        // and returns false when the URL is empty or malformed, and then no task starts.
        final String urlText = textURL.getText().toString().trim();
        if (validateURL(urlText)) {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                // These fields carry results from doInBackground to onPostExecute; error is set
                // only on the failure paths that return false.
                private String error;
                private String siteTitle;
                private List<FeedSourceModel> feeds;
                private String iconPath;
                private AlertDialog dialog;

                @Override
                protected Boolean doInBackground(Void... params) {
                    error = null;
                    iconPath = null;
                    // Feeds are collected in discovery order, which later decides their saved
                    // positions and any fallback names.
                    feeds = new ArrayList<FeedSourceModel>();

                    // One client serves the site page, the deeper pages and the icon request, and
                    // it is shut down on every return from this method; verifyFeed opens its own
                    // client for each check.
                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        HttpGet get = new HttpGet(urlText);
                        // Any network or parse failure here jumps to one of the catch blocks
                        // below, which end the task with an error message.
                        Document doc = Jsoup.parse(EntityUtils.toString(client.execute(get).getEntity()));
                        siteTitle = doc.title();
                        // try to get all "//link[@type='application/rss+xml']"
                        HashSet<String> checkedList = new HashSet<String>();
                        // checkedList holds every absolute URL already tried, so a feed reached
                        // through several links is fetched only once. notCheckedList keeps
                        // feed-like anchors that failed verification, for the deeper search below.
                        List<String> notCheckedList = new ArrayList<String>();
                        // Pass one covers alternate RSS links declared in the page; each href is
                        // resolved against the site URL before the duplicate check.
                        Elements elements = doc.select("link[type=application/rss+xml]");
                        for (Element e : elements) {
                            // Cancelling the progress dialog calls cancel(true); the loops poll
                            // isCancelled so they stop between fetches.
                            if (this.isCancelled()) {
                                break;
                            }
                            String feedLink = e.attr("href");
                            feedLink = NetworkUtils.relativeToAbsolute(urlText, feedLink);
                            if (!checkedList.contains(feedLink)) {
                                checkedList.add(feedLink);
                                String feedName = e.attr("title");
                                FeedSourceModel feed = new FeedSourceModel();
                                feed.name = feedName;
                                feed.url = feedLink;
                                // The link's own title attribute becomes the feed name here.
                                // verifyFeed only decides whether the URL serves RSS or Atom, and
                                // the copy it returns, named from the channel title, is not kept.
                                if (verifyFeed(feed) != null) {
                                    feeds.add(feed);
                                }
                            }
                        }

                        // getting all anchor contain rss, feed or atom
                        Elements anchors = doc.select("a[href]");
                        // Pass two covers every anchor whose href looks feed-like according to
                        // isContainFeed, resolved to an absolute URL. Unlike pass one, it keeps
                        // the verified copy, so the name is the feed's own title.
                        int anchorCount = anchors.size();
                        for (int i = 0; i < anchorCount; i++) {
                            if (this.isCancelled()) {
                                break;
                            }
                            Element anchor = anchors.get(i);
                            String href = anchor.attr("href");
                            if (isContainFeed(href)) {
                                href = NetworkUtils.relativeToAbsolute(urlText, href);
                                if (!checkedList.contains(href)) {
                                    checkedList.add(href);

                                    FeedSourceModel feed = new FeedSourceModel();
                                    feed.url = href;
                                    feed = verifyFeed(feed);
                                    if (feed != null) {
                                        feeds.add(feed);
                                    } else {
                                        // A feed-like link that does not parse as a feed may be an
                                        // index page that lists feeds, so it is queued for the
                                        // next pass.
                                        notCheckedList.add(href);
                                    }
                                }
                            }
                        }

                        // Pass three runs only while fewer than five feeds are known. It downloads
                        // each queued page and verifies every anchor on it, whether or not the
                        // anchor looks feed-like. The five-feed check runs only before each page,
                        // so one page can push the total past five: four found plus a page with
                        // three feed anchors gives seven.
                        if (feeds.size() < 5) {
                            for (String link : notCheckedList) {
                                if (feeds.size() >= 5) {
                                    break;
                                }
                                HttpGet g = new HttpGet(link);

                                Document document;
                                try {
                                    document = Jsoup.parse(EntityUtils.toString(client.execute(g).getEntity()));
                                } catch (IOException e) {
                                    continue;
                                }
                                Elements a = document.select("a");
                                int size = a.size();
                                for (int i = 0; i < size; i++) {
                                    Element e = a.get(i);
                                    String l = e.attr("href");
                                    l = NetworkUtils.relativeToAbsolute(link, l);
                                    if (!checkedList.contains(l)) {
                                        checkedList.add(l);
                                        FeedSourceModel feedSourceModel = new FeedSourceModel();
                                        // The anchor text is set as the name, but verifyFeed
                                        // returns a new model named from the feed title, so that
                                        // title is what gets stored.
                                        feedSourceModel.name = e.text();
                                        feedSourceModel.url = l;
                                        feedSourceModel = verifyFeed(feedSourceModel);
                                        if (feedSourceModel != null) {
                                            feeds.add(feedSourceModel);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        error = getString(R.string.url_required);
                        // Shutdown is repeated on each return path because this one client is not
                        // released anywhere else.
                        client.getConnectionManager().shutdown();
                        return false;
                    } catch (Exception e) {
                        error = getString(R.string.error_while_getting_site_information);
                        client.getConnectionManager().shutdown();
                        return false;
                    }
                    // For the icon, the site URL is appended to a fixed remote address and the
                    // response is decoded as a bitmap. The bitmap is then re-encoded as PNG under
                    // a generated unique file name in the icon folder.
                    String faviconURL = "http://g.etfv.co/" + urlText;
                    try {
                        HttpGet get = new HttpGet(faviconURL);
                        InputStream content = client.execute(get).getEntity().getContent();
                        Bitmap bitmap = BitmapFactory.decodeStream(content);
                        String fileName = NetworkUtils.generateUniqueID();
                        File file = new File(EditFeedSourceDetailsActivity.getIconFolder(), fileName);
                        FileOutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        content.close();

                        // iconPath is set only after the file is written. Any failure in this
                        // block, including an image that cannot be decoded, leaves iconPath null,
                        // and the site is then saved without an icon.
                        iconPath = file.getAbsolutePath();
                    } catch (Exception e) {
                    }
                    client.getConnectionManager().shutdown();

                    // Reaching this point means the site page was read. An empty feeds list still
                    // counts as success and is handled in the confirmation dialog.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Closes the progress dialog if the user has not already closed it by
                    // cancelling.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (!result) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                EditFeedSourceDetailsActivity.this);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(error);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.create().show();
                    } else {
                        // On success the user confirms or edits the site name before anything is
                        // written.
                        confirmSiteInfoAndSave(urlText, siteTitle, feeds, iconPath);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dialog = UIUtils.createProgressDialog(EditFeedSourceDetailsActivity.this,
                            R.string.getting_site_information);
                    // Cancelling the dialog, by the back key or an outside touch, requests
                    // cancellation of the task with interruption.
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            cancel(true);
                        }
                    });
                    dialog.show();
                }
            };
            task.execute();
        }
    }

    /**
     * Downloads a URL and treats it as a feed if it finds an RSS channel title or, failing that,
     * an Atom feed title. It returns a new model with that title as the name and the same URL, or
     * null when neither element is found or any request or parse step throws.
     */
    private FeedSourceModel verifyFeed(FeedSourceModel feed) {
        FeedSourceModel verifiedFeed = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet get = new HttpGet(feed.url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            String content = EntityUtils.toString(entity);
            // The client is shut down as soon as the body is read and before parsing; the catch
            // shuts it down for failures raised before this point.
            client.getConnectionManager().shutdown();

            Document doc = Jsoup.parse(content);

            String title;
            // try to get title for rss
            Elements elements = doc.select("channel > title");
            // RSS is checked first: a document with a channel title returns at once and the Atom
            // check is not reached.
            if (elements != null && elements.size() > 0) {
                title = elements.first().text();
                if (title != null) {
                    verifiedFeed = new FeedSourceModel();
                    verifiedFeed.name = title;
                    verifiedFeed.url = feed.url;
                    return verifiedFeed;
                }
            }

            // try for atom
            elements = doc.select("feed > title");
            if (elements != null && elements.size() > 0) {
                title = elements.first().text();
                if (title != null) {
                    verifiedFeed = new FeedSourceModel();
                    verifiedFeed.name = title;
                    verifiedFeed.url = feed.url;
                }
            }
        } catch (Exception ex) {
            client.getConnectionManager().shutdown();
        }
        return verifiedFeed;
    }

    /**
     * Guesses from the href text alone, ignoring case, whether a link may point to a feed.
     * '/rss.xml' and '/Feeds/all' match, and '/feedback' does not. '/feedback/rss' still matches
     * because 'rss' is tested first, and 'atom' or 'rdf' anywhere in the string also match. A null
     * href returns false.
     */
    private boolean isContainFeed(String url) {
        boolean containFeed = false;
        if (url != null) {
            url = url.toLowerCase();
            if (url.contains("rss")) {
                containFeed = true;
            } else if (url.contains("feed") && !url.contains("feedback")) {
                containFeed = true;
            } else if (url.contains("atom")) {
                containFeed = true;
            } else if (url.contains("rdf")) {
                containFeed = true;
            } else {
                containFeed = false;
            }
        }
        return containFeed;
    }

    /**
     * Shows the fetched site title for editing. On OK with a non-empty name, it stores the site
     * row and one child row per discovered feed, then opens EditFeedSourceActivity for the new
     * site so its categories can be managed.
     */
    private void confirmSiteInfoAndSave(final String urlText, String site, final List<FeedSourceModel> feeds, final String iconPath) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.site_name);

        LayoutInflater inflater = this.getLayoutInflater();
        // The same dialog layout serves site and category confirmation; only its editName field is
        // used.
        View alertView = inflater.inflate(R.layout.site_info_confirm_dialog, null);

        alert.setView(alertView);

        final EditText textName = (EditText) alertView
                .findViewById(R.id.editName);
        textName.setText(site);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String name = textName.getText().toString().trim();
                if (validateName(name)) {
                    // In site mode parentFeedId is -1, so the position is looked up with that
                    // value.
                    int position = ModelManager.getMaxFeedPosition(EditFeedSourceDetailsActivity.this, parentFeedId);
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("url", urlText);
                    values.put("position", position);
                    // New rows are added by the user, so defaultsource is 0; the icon column is
                    // written only when an icon file was saved.
                    values.put("defaultsource", 0);
                    if (iconPath != null) {
                        values.put("icon", iconPath);
                    }

                    // The id returned for the site row becomes the parentid of every child row.
                    final long parentId = ModelManager.insertFeed(EditFeedSourceDetailsActivity.this, values);
                    if (feeds != null && feeds.size() > 0) {
                        int i = 0;

                        for (FeedSourceModel feed : feeds) {
                            i++;
                            String subfeedName = feed.name;
                            // Child positions and fallback names use the running count i, which
                            // starts at 1 and counts every feed, not only unnamed ones. Example:
                            // names 'News', null and 'null' give 'News' at position 1, 'Category
                            // 2' at 2 and 'Category 3' at 3. The literal string 'null' counts as
                            // missing.
                            if (subfeedName == null || subfeedName.length() == 0 || subfeedName.equals("null")) {
                                subfeedName = "Category " + (i);
                                feed.name = subfeedName;
                            }
                            values = new ContentValues();
                            values.put("name", feed.name);
                            values.put("url", feed.url);
                            values.put("position", i);
                            values.put("defaultsource", 0);
                            values.put("parentid", parentId);
                            // Child rows get leaf set to 1; the site row inserted above gets no
                            // leaf value here.
                            values.put("leaf", 1);
                            ModelManager.insertFeed(EditFeedSourceDetailsActivity.this, values);
                        }

                        Intent intent = new Intent(EditFeedSourceDetailsActivity.this, EditFeedSourceActivity.class);
                        intent.putExtra(EditFeedSourceActivity.PARENT_FEED_ID, parentId);
                        intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.SiteName", name);

                        EditFeedSourceDetailsActivity.this.startActivity(intent);
                        EditFeedSourceDetailsActivity.this.finish();
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EditFeedSourceDetailsActivity.this);
                        alertBuilder.setTitle(R.string.app_name);
                        alertBuilder.setMessage(R.string.could_not_find_categories_auto);
                        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(EditFeedSourceDetailsActivity.this, EditFeedSourceActivity.class);
                                intent.putExtra(EditFeedSourceActivity.PARENT_FEED_ID, parentId);
                                intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.SiteName", name);

                                EditFeedSourceDetailsActivity.this.startActivity(intent);
                                EditFeedSourceDetailsActivity.this.finish();
                            }
                        });
                        alertBuilder.create().show();

                    }
                }
            }
        });

        // Cancel writes nothing; the fetched results are dropped and the form stays open for
        // another attempt.
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * Site edit mode changes only the name, so the URL field is hidden and the current name is
     * loaded from the row whose _id is itemId.
     */
    private void editSite() {
        saveMode = SAVE_MODE_UPDATE_SITE;
        actionBar.setSubtitle(R.string.edit_site);
        // hide url
        findViewById(R.id.urlContainer).setVisibility(View.GONE);
        // set label of name
        TextView siteLabel = (TextView) findViewById(R.id.nameLabel);
        siteLabel.setText(R.string.site_name);

        Cursor cursor = ModelManager.queryFeed(EditFeedSourceDetailsActivity.this,
                new String[]{"name"},
                "_id=?", new String[]{itemId + ""}, null);
        if (cursor != null) {
            String name = "";
            // If no row matches, the name field is filled with an empty string.
            if (cursor.moveToNext()) {
                name = cursor
                        .getString(cursor.getColumnIndex("name"));
            }
            cursor.close();

            EditText editTextName = (EditText) findViewById(R.id.editName);
            editTextName.setText(name);
        }
    }

    /**
     * Writes only the name column of the row and then closes the screen; validateName blocks empty
     * input with a toast.
     */
    private void updateSite() {
        EditText textName = (EditText) findViewById(R.id.editName);
        String name = textName.getText().toString().trim();
        if (validateName(name)) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            ModelManager.updateFeed(EditFeedSourceDetailsActivity.this, values,
                    "_id=?", new String[]{itemId + ""});
            finish();
        }
    }

    /**
     * Category creation starts from an address only; the name is taken from the feed and confirmed
     * in a dialog.
     */
    private void addNewCategory() {
        saveMode = SAVE_MODE_CREATE_CATEGORY;
        actionBar.setSubtitle(R.string.add_new_category);
        findViewById(R.id.nameContainer).setVisibility(View.GONE);
        EditText editURL = (EditText) findViewById(R.id.editURL);
        editURL.setSelection(editURL.getText().length());
        TextView siteLabel = (TextView) findViewById(R.id.urlLabel);
        siteLabel.setText(R.string.category_address_or_feed_url);
    }

    private void createCategory() {
        EditText textURL = (EditText) findViewById(R.id.editURL);
        final String url = textURL.getText().toString().trim();
        if (validateURL(url)) {
            final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                // The client is created in onPreExecute so that both onCancelled and onPostExecute
                // can shut it down.
                AlertDialog dialog;
                String error;
                String name;
                String correctedUrl;

                DefaultHttpClient client;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Results from any earlier run are cleared before this one starts.
                    error = null;
                    name = null;

                    client = new DefaultHttpClient();

                    dialog = UIUtils.createProgressDialog(EditFeedSourceDetailsActivity.this, R.string.checking_url);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            cancel(true);
                        }
                    });
                    dialog.show();
                }

                // On cancellation this shuts down the client that doInBackground uses.
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }

                @Override
                protected Boolean doInBackground(Void... arg0) {
                    // Checks run in order: the URL itself as RSS, then as Atom, then as an HTML
                    // page whose first alternate RSS link is used. correctedUrl records what will
                    // be stored: the input URL in the first two cases, and in the third the link
                    // href resolved against the input URL by NetworkUtils.relativeToAbsolute.
                    try {
                        HttpGet get = new HttpGet(url);

                        HttpResponse response = client.execute(get);
                        String content = EntityUtils.toString(response.getEntity());

                        Document doc = Jsoup.parse(content);

                        // Cancellation is polled between steps, so a cancelled task returns before
                        // doing more parsing.
                        if (isCancelled()) {
                            return false;
                        }

                        Elements titles = doc.select("channel > title");
                        if (titles != null && titles.size() > 0) {
                            name = titles.first().text();
                            correctedUrl = url;
                            return true;
                        } else {
                            // for atom
                            titles = doc.select("feed > title");
                            if (isCancelled()) {
                                return false;
                            }
                            if (titles != null && titles.size() > 0) {
                                name = titles.first().text();
                                correctedUrl = url;
                                return true;
                            } else {
                                if (isCancelled()) {
                                    return false;
                                }
                                Elements elements = doc.select("link[type=application/rss+xml]");
                                if (elements != null && elements.size() > 0) {
                                    Element e = elements.first();
                                    String feedUrl = e.attr("href");
                                    correctedUrl = NetworkUtils.relativeToAbsolute(url, feedUrl);
                                    // The link's title attribute may be missing.
                                    // confirmAndSaveCategory clears an empty or 'null' name so the
                                    // user has to type one.
                                    name = e.attr("title");
                                    return true;
                                }
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        error = getString(R.string.url_required);
                        return false;
                    } catch (Exception e) {
                        error = getString(R.string.error_while_checking_url);
                        return false;
                    }
                    // With no title and no alternate link the task returns false with error still
                    // null, which onPostExecute reports as not a feed.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Once the task is cancelled, no message is shown and nothing is saved.
                    if (!isCancelled()) {
                        if (client != null) {
                            client.getConnectionManager().shutdown();
                        }

                        if (!result) {
                            String realMessage;
                            if (error != null) {
                                realMessage = error;
                            } else {
                                realMessage = getResources().getString(R.string.the_given_url_is_not_feed);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(EditFeedSourceDetailsActivity.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(realMessage);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.create().show();
                        } else {
                            EditFeedSourceDetailsActivity.this.confirmAndSaveCategory(name, correctedUrl);
                        }
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Lets the user confirm the category name and rejects a name already used under the same
     * parent. Otherwise it inserts a leaf row under parentFeedId and closes the screen.
     */
    protected void confirmAndSaveCategory(String name, final String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.category_name);

        LayoutInflater inflater = this.getLayoutInflater();
        View alertView = inflater.inflate(R.layout.site_info_confirm_dialog, null);
        alert.setView(alertView);

        final EditText textName = (EditText) alertView.findViewById(R.id.editName);
        // A missing name, including the literal text 'null', shows as an empty field.
        if (name == null || name.trim().length() == 0 || name.equals("null")) {
            name = "";
        }
        textName.setText(name);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = textName.getText().toString().trim();
                if (validateName(name)) {
                    // A duplicate name only shows a toast. The dialog still closes, as AlertDialog
                    // buttons do by default, and the activity stays open, so saving again repeats
                    // the network check.
                    if (ModelManager.isSubFeedExist(EditFeedSourceDetailsActivity.this,
                            name, parentFeedId)) {
                        String duplicatedMessage = getString(R.string.name_already_exist,
                                name);
                        Toast.makeText(EditFeedSourceDetailsActivity.this,
                                duplicatedMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // The position comes from ModelManager for this parent.
                        int position = ModelManager.getMaxFeedPosition(EditFeedSourceDetailsActivity.this,
                                parentFeedId);
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        values.put("url", url);
                        values.put("position", position);
                        values.put("defaultsource", 0);
                        values.put("leaf", 1);
                        values.put("parentid", parentFeedId);
                        ModelManager.insertFeed(EditFeedSourceDetailsActivity.this, values);

                        EditFeedSourceDetailsActivity.this.finish();
                    }
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Category edit mode shows both name and URL, filled from the row whose _id is itemId; if no
     * row matches, both fields are left empty.
     */
    private void editCategory() {
        saveMode = SAVE_MODE_UPDATE_CATEGORY;
        actionBar.setSubtitle(R.string.edit_category);
        // put label for edit text
        TextView siteLabel = (TextView) findViewById(R.id.nameLabel);
        siteLabel.setText(R.string.category_name);

        // get saved values for this feed item
        Cursor cursor = ModelManager.queryFeed(EditFeedSourceDetailsActivity.this,
                new String[]{"name", "url"},
                "_id=?", new String[]{itemId + ""}, null);
        if (cursor != null) {
            String name = "";
            String url = "";
            if (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                url = cursor.getString(cursor.getColumnIndex("url"));
            }
            cursor.close();

            EditText textName = (EditText) findViewById(R.id.editName);
            textName.setText(name);

            EditText textURL = (EditText) findViewById(R.id.editURL);
            textURL.setText(url);
        }
    }

    /**
     * The name is checked before the URL, so at most one toast shows. The new URL is checked for
     * syntax only by validateURL and is not fetched to confirm it is a feed.
     */
    private void updateCategory() {
        EditText textURL = (EditText) findViewById(R.id.editURL);
        String url = textURL.getText().toString().trim();
        EditText textName = (EditText) findViewById(R.id.editName);
        String name = textName.getText().toString().trim();
        if (validateName(name)) {
            if (validateURL(url)) {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("url", url);
                ModelManager.updateFeed(EditFeedSourceDetailsActivity.this, values,
                        "_id=?", new String[]{itemId + ""});
                finish();
            }
        }
    }

    /**
     * Returns true for any non-empty string and shows a toast otherwise. Callers pass trimmed
     * text, so whitespace-only input fails.
     */
    private boolean validateName(String name) {
        boolean valid = false;
        if (name == null || name.length() == 0) {
            Toast.makeText(EditFeedSourceDetailsActivity.this,
                    this.getResources().getText(R.string.name_required),
                    Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validateURL(String url) {
        boolean valid = false;
        if (url == null || url.length() == 0) {
            Toast.makeText(EditFeedSourceDetailsActivity.this,
                    this.getResources().getText(R.string.url_required),
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                new URL(url);
                valid = true;
            } catch (Exception e) {
                Toast.makeText(EditFeedSourceDetailsActivity.this,
                        this.getResources().getText(R.string.url_not_valid),
                        Toast.LENGTH_SHORT).show();
            }
        }
        return valid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the keep-screen-on setting each time the screen returns to the foreground.
        UIUtils.setKeepScreenOn(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.edit_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Home closes the screen without saving, and Save dispatches on saveMode.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save:
                save();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void save() {
        // Update modes write to the row and finish right after validation. Create modes first run
        // a background network check and then a confirmation dialog.
        switch (saveMode) {
            case SAVE_MODE_CREATE_SITE:
                this.createSite();
                break;
            case SAVE_MODE_UPDATE_SITE:
                this.updateSite();
                break;
            case SAVE_MODE_CREATE_CATEGORY:
                this.createCategory();
                break;
            case SAVE_MODE_UPDATE_CATEGORY:
                this.updateCategory();
                break;
        }
    }

    /**
     * Every activity started from here, including the new site's category screen, gets the app's
     * enter transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        NewsApplication.setEnterAnimation(this);
    }

    /**
     * Every exit path, including saves and the Home button, goes through this override and gets
     * the leave transition.
     */
    @Override
    public void finish() {
        super.finish();
        NewsApplication.setLeaveAnimation(this);
    }

    /**
     * Builds the icon folder path from external storage, then the app name, then SiteIcons, and
     * creates any missing directories. The path is cached in the static field once built. If
     * building it throws before assignment, null is returned and the next call tries again.
     */
    public static File getIconFolder() {
        if (iconFolder == null) {
            try {
                File root = Environment.getExternalStorageDirectory();
                String appname = NewsApplication.getInstance().getResources().getString(R.string.app_name);
                iconFolder = new File(root, appname);
                iconFolder = new File(iconFolder, "SiteIcons");
                // create icon folder if not existed
                if (!iconFolder.exists()) {
                    iconFolder.mkdirs();
                }
            } catch (Exception e) {
            }
        }
        return iconFolder;
    }
}
