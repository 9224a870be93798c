/*
 * Lets the user type or pick the location of an OPML file, then imports its feeds into a new
 * folder. Choosing the accept menu item calls importOpml(), which validates the text field and
 * then starts an AsyncTask that shows a progress dialog. The background step opens a stream chosen
 * by URL scheme, parses it with OpmlReader and hands the document to importOpmlDoc, which writes a
 * folder and its child feeds through ModelManager. The result message is posted to the UI thread
 * as a toast, and the activity finishes only when the import succeeded.
 */
package com.talvito.news.newzealand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.talvito.news.newzealand.model.FeedSourceModel;
import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.NetworkUtils;
import com.talvito.news.newzealand.opml.OpmlDocument;
import com.talvito.news.newzealand.opml.OpmlOutline;
import com.talvito.news.newzealand.opml.OpmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class ImportOpmlActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText textURL;
    private long parentId;
    /**
     * Request code that ties the picker result in onActivityResult back to selectOPMLFile.
     */
    private static final int SELECT_FILE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_opml);

        this.toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);
        Drawable overflowIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow);
        this.toolbar.setOverflowIcon(overflowIcon);

        actionBar.setSubtitle(R.string.import_opml);
        this.textURL = (EditText) findViewById(R.id.opmlURL);

        // Falls back to -1 when the launching intent carries no parent feed id.
        this.parentId = getIntent().getLongExtra(EditFeedSourceActivity.PARENT_FEED_ID, -1);

        View buttonSelectFile = findViewById(R.id.buttonSelectFile);
        buttonSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOPMLFile();
            }
        });
    }

    /**
     * Opens the system picker for openable content; the chosen URI returns through
     * onActivityResult under SELECT_FILE.
     */
    private void selectOPMLFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("file/opml");
        startActivityForResult(intent, SELECT_FILE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed result from our own picker is handled. The URI goes into the text
        // field, so a picked file passes through the same validation and scheme dispatch as a
        // typed URL.
        if (requestCode == SELECT_FILE && resultCode == Activity.RESULT_OK) {
            if (null == data) return;

            Uri uri = data.getData();
            this.textURL.setText(uri.toString());
        }
    }

    /**
     * Validation runs on the UI thread before the task starts, because it reads the view and may
     * show a toast.
     */
    protected void importOpml() {
        if (!validateURL()) return;

        // Trimmed the same way as in validateURL, so the string that was checked is the string
        // that gets imported.
        final String url = this.textURL.getText().toString().trim();

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            // Created in onPreExecute and dismissed in onPostExecute, which both run on the UI
            // thread.
            AlertDialog dialog = null;

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (dialog != null && dialog.isShowing()) {
                    // Exceptions from dismiss are ignored, so the finish below still runs.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        // Do Nothing
                    }
                }

                // On failure the activity stays open so the URL can be edited; the error toast has
                // already been posted from the background step.
                if (result) {
                    finish();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                dialog = UIUtils.createProgressDialog(ImportOpmlActivity.this, R.string.importing_opml);
                dialog.show();

            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // Runs off the UI thread, because it does network, file and database work.
                return importOpml(url);

            }
        };

        task.execute();

    }

    /**
     * Returns true only for a non-empty trimmed string that URLUtil.isValidUrl accepts; otherwise
     * it shows a toast and returns false. For example, "   " trims to "" and shows url_required.
     */
    private boolean validateURL() {

        boolean success = false;
        String url = this.textURL.getText().toString().trim();

        if (url == null || url.length() == 0) {
            Toast.makeText(this, getResources().getText(R.string.url_required), Toast.LENGTH_SHORT).show();
        } else if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(this, getResources().getText(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
        } else {
            success = true;
        }

        return success;

    }

    private boolean importOpml(String url) {

        InputStream is = null;
        boolean success = false;

        if (url.startsWith("file://")) {
            is = readLocalFile(url);
        } else if (url.startsWith("content://")) {
            try {
                is = getContentResolver().openInputStream(Uri.parse(url));
            } catch (IOException e) {
            }
        } else {
            is = NetworkUtils.get(url);
        }

        String message;

        if (is == null) {
            // A null stream means opening failed. A network URL reports network_error; a file or
            // content URI reports error_reading_opml.
            message = getResources().getString(URLUtil.isNetworkUrl(url) ? R.string.network_error : R.string.error_reading_opml);
        } else {
            try {
                InputStreamReader reader = new InputStreamReader(is);
                OpmlReader opmlReader = new OpmlReader();
                // success becomes true only after importOpmlDoc returns. An IOException maps to
                // error_reading_opml and an XmlPullParserException maps to oplm_error.
                OpmlDocument opmlDoc = opmlReader.readDocument(reader);
                importOpmlDoc(opmlDoc);

                message = getResources().getString(R.string.imported_opml_success);
                success = true;

            } catch (IOException e) {
                message = getResources().getString(R.string.error_reading_opml);
            } catch (XmlPullParserException e) {
                message = getResources().getString(R.string.oplm_error);
            } finally {
                try {
                    // The stream is closed in every outcome, including a parse failure.
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        final String toastMessage = message;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ImportOpmlActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
            }

        });

        return success;

    }

    /**
     * Inserts a non-leaf folder named after the OPML title under parent -1, then adds the rss and
     * atom outlines as leaf feeds under it, numbered from 0. For example, outlines rss, html and
     * atom get positions 0 and 1, and the html one is skipped without using up a position.
     */
    private void importOpmlDoc(OpmlDocument opmlDoc) {

        int position = ModelManager.getMaxFeedPosition(this, -1);

        FeedSourceModel feed = new FeedSourceModel();
        feed.name = opmlDoc.title;
        feed.leaf = false;
        feed.isDefault = false;
        feed.direct = false;

        // The returned id becomes the parent of every feed inserted by the loop.
        long folderId = ModelManager.insertFeed(this, feed, -1, position);

        // Positions restart at zero inside the new folder.
        position = 0;

        for (OpmlOutline outline : opmlDoc.outlines) {

            String type = outline.getType();
            String xmlUrl = outline.getXmlUrl();

            if (xmlUrl != null) {
                // Outlines that have an xmlUrl but a type other than rss or atom (compared without
                // regard to case) are skipped, as are outlines with no xmlUrl.
                if (!("rss".equalsIgnoreCase(type) || "atom".equalsIgnoreCase(type))) continue;

                FeedSourceModel subFeed = new FeedSourceModel();
                subFeed.name = outline.getText();
                subFeed.leaf = true;
                subFeed.url = xmlUrl;
                subFeed.isDefault = false;
                subFeed.direct = false;

                ModelManager.insertFeed(this, subFeed, folderId, position++);

            }
        }

    }

    private InputStream readLocalFile(String url) {

        File file = null;
        InputStream stream = null;

        try {
            file = new File(new URI(url));
            stream = new FileInputStream(file);
        } catch (Exception e) {
        }

        return stream;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIUtils.setKeepScreenOn(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.import_opml, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean handled = true;

        // Home closes the screen, accept starts the import, and any other item goes to the
        // superclass.
        switch(itemId) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_accept:
                importOpml();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    /**
     * Every start of another activity from here gets the app's enter transition, applied after
     * super.startActivity.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        NewsApplication.setEnterAnimation(this);
    }

    /**
     * Applies the app's leave transition after super.finish, including the finish that follows a
     * successful import.
     */
    @Override
    public void finish() {
        super.finish();
        NewsApplication.setLeaveAnimation(this);
    }
}
