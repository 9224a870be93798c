/*
 * Shows one level of the feed tree for choosing which feeds download automatically, reading the
 * parent feed id from the launching intent and handing it to a single AutoDownloadDetailsFragment
 * that does the listing and editing. A parent id of -1 (the default when no extra is given) means
 * the top level. When the screen was opened from the home-screen widget, stopping it broadcasts a
 * first-action intent back to the widget provider. Starting another activity and finishing play
 * the app's enter and leave animations.
 */
package com.talvito.news.newzealand;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class AutoDownloadDetailsActivity extends AppCompatActivity
{
	/**
	 * Used both as the intent extra key and as the fragment argument key, so the fragment reads
	 * the same value the intent carried.
	 */
	public static final String PARENT_ID = "com.talvito.news.newzealand.AutoDownloadDetailsActivity.PARENT_ID";

	private long parentId;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noad_toolbar_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setIcon(R.drawable.icon);
		actionBar.setSubtitle(R.string.check_for_auto_download);

		parentId = getIntent().getLongExtra(PARENT_ID, -1);

		createAndAddFragment();
	}


	private void createAndAddFragment()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();

		Fragment contentFragment = fragmentManager.findFragmentById(R.id.contentContainer);
		// After a configuration change the fragment manager restores the old fragment, so a new
		// one is only created on first launch, which avoids stacking two lists.
		if (contentFragment == null)
		{
			AutoDownloadDetailsFragment autoDownloadDetailsFragment = new AutoDownloadDetailsFragment();
			Bundle arguments = new Bundle();
			arguments.putLong(PARENT_ID, parentId);
			autoDownloadDetailsFragment.setArguments(arguments);

			fragmentManager
					.beginTransaction()
					.replace(R.id.contentContainer, autoDownloadDetailsFragment)
					.commit();
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		if (getIntent().hasExtra(NewsAppWidgetProvider.START_FROM_WIDGET))
		{
			//notify the widget provider when started from the widget.
			Intent firstIntent = new Intent(this, NewsAppWidgetProvider.class);
			firstIntent.setAction(NewsAppWidgetProvider.ACTION_WIDGET_FIRST);
			this.sendBroadcast(firstIntent);
		}
	}


	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		// The animation call comes after super so it applies to the transition just started.
		NewsApplication.setEnterAnimation(this);
	}


	@Override
	public void finish()
	{
		super.finish();
		NewsApplication.setLeaveAnimation(this);
	}
}
