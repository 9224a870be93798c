/*
 * Builds one of three preference screens, chosen by an XML resource id passed in the fragment
 * arguments, and attaches click and change listeners that fit that screen. The general screen
 * opens sub-screens by starting SettingsActivity again with another resource id, so the same
 * fragment class renders them. It also offers to clear stored news after a confirmation dialog;
 * the clearing runs in an AsyncTask that deletes feed items through ModelManager, then deletes the
 * files in four download folders, then shows a toast. The download screen starts or stops the
 * auto-download service in NewsApplication as its checkbox and interval change.
 */
package com.talvito.news.newzealand;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.CSSDownloader;
import com.talvito.news.newzealand.network.HtmlDownloader;
import com.talvito.news.newzealand.network.ImageDownloader;

import java.io.File;

public class SettingsFragment extends PreferenceFragmentCompat {
    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Arguments must be set before this runs, since getArguments() is dereferenced directly;
        // if the key is absent the general screen R.xml.settings is used.
        int settingId = getArguments().getInt(
                SettingsActivity.SETTINGS_FRAGMENT, R.xml.settings);
        addPreferencesFromResource(settingId);

        // The resource id decides which listeners are attached, so each handler assumes the keys
        // it looks up exist in that XML; any id other than the two sub-screens falls through to
        // the general handler.
        switch (settingId) {
            case R.xml.download_settings:
                handleDownloadSettings();
                break;
            case R.xml.new_article_settings:
                handleNewArticleSettings();
                break;
            default:
                handleGeneralSettings();
        }


    }

    private void handleGeneralSettings() {
        Preference autoDownloadPreference = findPreference("auto_download");
        // Returning true marks the click as handled; the new SettingsActivity receives
        // R.xml.download_settings and this same fragment then takes the download branch of the
        // switch.
        autoDownloadPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                intent.putExtra(SettingsActivity.SETTINGS_FRAGMENT, R.xml.download_settings);
                getContext().startActivity(intent);
                return true;
            }
        });
        Preference checkNewArticlePreference = findPreference("check_new_article");
        checkNewArticlePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                intent.putExtra(SettingsActivity.SETTINGS_FRAGMENT,
                        R.xml.new_article_settings);
                getContext().startActivity(intent);
                return true;
            }
        });
        Preference clearDatabasePreference = findPreference("clear_database");
        clearDatabasePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog cannot be dismissed by touching outside or pressing back, so the user
                // must answer; only the "yes" button starts the clearing.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.confirm_clear)
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        clearDatabase();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });
    }

    private void clearDatabase() {
        // Deletion runs in doInBackground, off the UI thread; the progress dialog and toast are
        // handled in the pre and post steps, which run on the UI thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Stays null when the activity is already finishing, which is why onPostExecute checks
            // for null before touching it.
            ProgressDialog dialog = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The cast requires this fragment to be hosted by SettingsActivity.
                if (!((SettingsActivity)getContext()).isFinishing()) {
                    // The last two arguments make the dialog indeterminate and cancelable, so the
                    // user can dismiss it while the deletion keeps running.
                    dialog = ProgressDialog.show(getContext(), getResources().getText(R.string.app_name),
                            getResources().getString(R.string.clearing_database), true, true);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Feed items are deleted before files; an exception from the first call skips the
                // file deletion, but the task still returns normally and reaches onPostExecute.
                try {
                    deleteAllNewsItems();
                    deleteOfflineFiles();
                }catch (Exception ex){

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                super.onPostExecute(nothing);
                // The toast is shown only when the dialog is still on screen, so a user who
                // cancelled the progress dialog, or a run started while finishing, gets no
                // confirmation.
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    }catch (Exception ex) {

                    }
                    Toast.makeText(getContext(), R.string.cleared, Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    private void deleteAllNewsItems() {
        ModelManager.clearFeedItems(getContext());
    }

    /**
     * Each folder is emptied by its own call, so a failure inside one folder does not stop the
     * remaining folders from being processed.
     */
    protected void deleteOfflineFiles() {
        File folder = HtmlDownloader.getHTMLDataFolder();
        deleteSubFileOfDir(folder);
        folder = CSSDownloader.getCSSDataFolder();
        deleteSubFileOfDir(folder);
        folder = ImageDownloader.getImageDataFolder();
        deleteSubFileOfDir(folder);
        folder = ImageDownloader.getThumbnailFolder();
        deleteSubFileOfDir(folder);
    }

    /**
     * Only plain files directly inside the folder are deleted; subdirectories and anything inside
     * them are left in place.
     */
    private void deleteSubFileOfDir(File cacheDir) {
        try {
            File[] subs = cacheDir.listFiles();
            for (File sub: subs) {
                if (!sub.isDirectory()) {
                    sub.delete();
                }
            }
        }catch (Exception ex) {

        }
    }

    private void handleNewArticleSettings() {

    }

    private void handleDownloadSettings() {
        Preference downloadDetailsPreference = findPreference("auto_download_details");
        downloadDetailsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), AutoDownloadDetailsActivity.class);
                getActivity().startActivity(intent);
                return true;
            }
        });
        // Declared final so the anonymous listener below can read its checked state.
        final CheckBoxPreference autoDownloadEnablePreference = (CheckBoxPreference)findPreference("enable_auto_download");
        autoDownloadEnablePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checkbox has already toggled when the click listener runs, so isChecked()
                // gives the state the user just chose.
                if (autoDownloadEnablePreference.isChecked()) {
                    int count = ModelManager.countAutoDownloadFeed(getContext(), -1L);
                    // With zero matching feeds the details screen is opened for a selection, and
                    // the service is still started on the next line either way.
                    if (count == 0) {
                        // No feed selected for auto download yet: let the user pick some
                        Intent intent = new Intent(getContext(), AutoDownloadDetailsActivity.class);
                        startActivity(intent);
                    }
                    NewsApplication.getInstance().startAutoService(getContext());
                }else{
                    NewsApplication.getInstance().stopAutoService(getContext());
                }
                return true;
            }
        });
        ListPreference intervalPreference = (ListPreference)findPreference("auto_download_interval");
        // Each accepted interval change calls startAutoService again; returning true lets the new
        // value be stored.
        intervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange (Preference preference,Object newValue){
                NewsApplication.getInstance().startAutoService(getContext());
                return true;
            }
        });


    }


}
