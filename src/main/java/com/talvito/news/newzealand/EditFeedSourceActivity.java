/*
 * Hosts the feed-source editing screen. It sets up a toolbar with the app icon and a subtitle,
 * then places an EditFeedSourceFragment in the content container and hands it the launching
 * intent's extras. The subtitle names the site when a parent feed id is present, and otherwise
 * shows a generic editing label.
 */
package com.talvito.news.newzealand;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class EditFeedSourceActivity extends AppCompatActivity
{
	/**
	 * Extras key for the parent feed id; when it is absent or -1, the screen shows the generic
	 * editing subtitle.
	 */
	public static final String PARENT_FEED_ID = "com.talvito.news.newzealand.EditFeedSourceActivity.ParentFeedId";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noad_toolbar_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);

		Bundle arg = getIntent().getExtras();
		if (arg == null || arg.getLong(PARENT_FEED_ID, -1) == -1)
        {
            actionBar.setSubtitle(R.string.editing);
        }
		else
        {
            String name = arg.getString("com.talvito.news.newzealand.FeedItemActivity.SiteName");
            String siteString = getString(R.string.edit_site);
            // For a site name of "Herald", the subtitle becomes the edit_site text followed by
            // 'Herald'.
            siteString += " '" + name + "'";
            actionBar.setSubtitle(siteString);
        }


		//Modify the overflow icon.
		Drawable overflowDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow);
		toolbar.setOverflowIcon(overflowDrawable);

		FragmentManager fragmentManager = getSupportFragmentManager();

		Fragment contentFragment = fragmentManager.findFragmentById(R.id.contentContainer);
		// A fragment is added only when the container is empty, so after recreation the restored
		// fragment is reused instead of being added twice.
		if (contentFragment == null)
		{
			EditFeedSourceFragment fragment = new EditFeedSourceFragment();
			// When there are no extras, arg is null and the fragment gets no arguments.
			fragment.setArguments(arg);

			fragmentManager
					.beginTransaction()
					.replace(R.id.contentContainer, fragment)
					.commit();
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		UIUtils.setKeepScreenOn(this);
	}


	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		// The enter animation is applied right after the new activity is started.
		NewsApplication.setEnterAnimation(this);
	}


	@Override
	public void finish()
	{
		super.finish();
		NewsApplication.setLeaveAnimation(this);
	}
}
