/*
 * Shows one site's feeds as swipeable pages, one FeedItemFragment per page, each built from an
 * argument Bundle. onCreate reads the intent extras and makes either a single page for a leaf feed
 * or one page per visible child category, in position order. It then attaches a pager adapter that
 * creates fragments on demand and records them by page position. On each page change, the selected
 * fragment is flagged and loads from the network, and every other recorded fragment cancels its
 * download.
 */
package com.talvito.news.newzealand;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.talvito.news.newzealand.model.ModelManager;

import java.util.ArrayList;
import java.util.List;

public class FeedItemActivity extends AppCompatActivity {
    /**
     * Prefix of every extra read from the intent and every argument written into a page Bundle, so
     * callers and FeedItemFragment must use the same prefixed names.
     */
    private static final String KEY = "com.talvito.news.newzealand.FeedItemActivity.";

    /**
     * Becomes true in finish() or onDestroy() and is never set back to false in this class.
     */
    public boolean closed = false;

    private final List<Bundle> feeds = new ArrayList<Bundle>();
    /**
     * Pages the adapter has instantiated, keyed by position; entries are added or replaced but
     * never removed in this class.
     */
    private final SparseArray<FeedItemFragment> fragments = new SparseArray<FeedItemFragment>();
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_item_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow));

        Bundle extras = getIntent().getExtras();
        long parentFeed = extras.getLong(KEY + "ParentFeed");
        String siteName = extras.getString(KEY + "SiteName");
        actionBar.setTitle(siteName);

        // A leaf gives one page whose id and URL come from the extras and whose feed name and path
        // are both the site name.
        if (extras.getBoolean(KEY + "Leaf")) {
            addFeed(parentFeed, extras.getString(KEY + "URL"), siteName, siteName, siteName);
        } else {
            // The visible categories of the site, stored by NewsService under "Site > Category"
            Cursor c = ModelManager.queryFeed(this, new String[] { "_id", "name", "url" },
                    "parentid=? AND invisible=?", new String[] { "" + parentFeed, "0" }, "position ASC");
            while (c.moveToNext()) {
                String name = c.getString(1);
                // Columns are read by index in projection order: a site "Herald" with category
                // "Sport" gives feed name "Sport" and path "Herald > Sport". With no rows, the
                // pager has no pages.
                addFeed(c.getLong(0), c.getString(2), siteName, name, siteName + " > " + name);
            }
            c.close();
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                FeedItemFragment fragment = FeedItemFragment.newInstance(feeds.get(position));
                // Only the page that is current when it is built is flagged to load at activity
                // creation; neighbours the pager preloads wait until they are selected.
                fragment.needToLoadNewsFromNetworkOnActivityCreated = position == viewPager.getCurrentItem();
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super may return a fragment the FragmentManager restored without calling
                // getItem, so recording here covers restored pages too.
                FeedItemFragment fragment = (FeedItemFragment) super.instantiateItem(container, position);
                fragments.put(position, fragment);
                return fragment;
            }

            @Override
            public int getCount() {
                return feeds.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return feeds.get(position).getString(KEY + "FeedName");
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < fragments.size(); i++) {
                    FeedItemFragment fragment = fragments.valueAt(i);
                    boolean inView = fragments.keyAt(i) == position;
                    fragment.needToLoadNewsFromNetworkOnActivityCreated = inView;
                    // Pages not in view cancel their download; the selected page loads now only if
                    // its view exists, otherwise it relies on the flag just set.
                    if (!inView)
                        fragment.cancelDownload();
                    else if (fragment.getView() != null)
                        fragment.loadNewsFromNetworkWithoutSwipeRefreshLayout();
                }
            }
        });
    }

    /**
     * Page order is the order of the addFeed calls.
     */
    private void addFeed(long id, String url, String siteName, String feedName, String path) {
        Bundle args = new Bundle();
        args.putLong(KEY + "ParentFeed", id);
        args.putString(KEY + "URL", url);
        args.putString(KEY + "SiteName", siteName);
        args.putString(KEY + "FeedName", feedName);
        args.putString(KEY + "FeedPath", path);
        feeds.add(args);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIUtils.setKeepScreenOn(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        NewsApplication.setEnterAnimation(this);
    }

    @Override
    public void finish() {
        closed = true;
        super.finish();
        // overridePendingTransition only affects the exit animation when called right after
        // finish().
        NewsApplication.setLeaveAnimation(this);
    }

    @Override
    protected void onDestroy() {
        // Also set here because the system can destroy the activity without finish() being called.
        closed = true;
        super.onDestroy();
    }
}
