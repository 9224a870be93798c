/*
 * Shows a settings fragment below a toolbar. An intent extra picks the preference XML, and the
 * same value sets a matching subtitle. The app's enter and leave animations are applied when it
 * starts another activity and when it finishes. If the activity was launched from the home-screen
 * widget, stopping it sends the widget a broadcast.
 */
package com.talvito.news.newzealand;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Key used both as the intent extra and as the fragment argument that carry the preference XML
     * resource id.
     */
    public static final String SETTINGS_FRAGMENT = "com.talvito.news.newzealand.SettingsActivity.SettingFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noad_toolbar_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment, so a new one is added
        // only when none is found, which avoids stacking duplicates.
        Fragment fragment = fragmentManager.findFragmentById(R.id.contentContainer);

        // Falls back to the general settings XML when the intent carries no extra.
        int settingXML = this.getIntent().getIntExtra(SettingsActivity.SETTINGS_FRAGMENT, R.xml.settings);
        if (fragment == null) {
            fragment = new SettingsFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(SettingsActivity.SETTINGS_FRAGMENT, settingXML);
            fragment.setArguments(bundle);

            fragmentManager.beginTransaction().replace(R.id.contentContainer, fragment).commit();
        }

        int subTitleString = R.string.settings;
        // Only the download and new-article XMLs get their own subtitles; any other id keeps the
        // generic settings subtitle.
        switch (settingXML) {
            case R.xml.download_settings:
                subTitleString = R.string.auto_download;
                break;
            case R.xml.new_article_settings:
                subTitleString = R.string.check_new_article;
                break;
            default:
                break;
        }
        actionBar.setSubtitle(subTitleString);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIUtils.setKeepScreenOn(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Gives every activity started from this screen the app's enter animation.
        NewsApplication.setEnterAnimation(this);
    }

    @Override
    public void finish() {
        super.finish();
        NewsApplication.setLeaveAnimation(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a widget-launched instance notifies the widget, using the first-item action, when
        // it leaves the screen.
        if (this.getIntent().hasExtra(NewsAppWidgetProvider.START_FROM_WIDGET)) {
            Intent intentFirst = new Intent(this, NewsAppWidgetProvider.class);

            intentFirst.setAction(NewsAppWidgetProvider.ACTION_WIDGET_FIRST);

            this.sendBroadcast(intentFirst);
        }
    }
}
