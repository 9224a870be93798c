/*
 * Shows one feed's stored articles in a list and refreshes that feed from the network. A cursor
 * loader selects the rows whose path matches the FeedPath argument, and a custom view binder draws
 * each row from them. Thumbnails load through background tasks that check a memory LRU cache
 * first, then an offline file, then the network. A refresh runs in an AsyncTask that can be
 * started from the menu, by swiping, or when the activity is created. The isDownloading flag
 * blocks a second refresh and sets both the menu icon and the swipe spinner. Column indexes are
 * mapped once on the first loaded cursor and then read by the binder and the click handler.
 */
package com.talvito.news.newzealand;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvito.news.newzealand.model.DataChangedListener;
import com.talvito.news.newzealand.model.FeedItemCursorLoader;
import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;
import com.talvito.news.newzealand.network.FastFeedDownload;
import com.talvito.news.newzealand.network.ImageDownloader;
import com.talvito.news.newzealand.network.MultiThreadedHttpClient;
import com.talvito.news.newzealand.network.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Also listens for data changes, so the feed download can ask for the loader to reload. The loader
 * id is the long ParentFeed argument cast to int, and every loader callback compares against that
 * same cast.
 */
public class FeedItemFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, DataChangedListener {

	/**
	 * Kept so cancelDownload can cancel the running refresh; a new task replaces it on each
	 * refresh.
	 */
	AsyncTask<Void, Void, String> downloadTask;
	/**
	 * Created on the UI thread in onPreExecute, used on the background thread, and cancelled from
	 * cancelDownload and onCancelled.
	 */
	private FastFeedDownload fastFeedDownload = null;
	/**
	 * The column indexes are filled in onLoadFinished from the first non-null cursor;
	 * getColumnIndex gives -1 for a column the cursor lacks.
	 */
	private int feedTitleIndex;
	private int feedDesciptionIndex;
	private int feedImageIndex;
	private int feedTimeIndex;
	private int feedLinkIndex;
	private int feedReadIndex;
	private int offlineLinkIndex;
	private int feedIDIndex;
	private static final int TITLE_MAX_LINE = 2;
	private SimpleCursorAdapter adapter;
	/**
	 * Cursor position of the one expanded row, or -1 for none; it is reset to -1 when a download
	 * brings new items, because row positions then shift.
	 */
	public int currentExpandPosition = -1;
	private String siteName;
	private String feedName;
	private String feedURL;
	private String path;
	private MenuItem refreshMenuItem;
	/**
	 * First visible list position, saved on pause and before opening settings; onResume scrolls
	 * back to it only when it is above 0.
	 */
	private int oldListPosition;
	/**
	 * Must be set before onActivityCreated runs; it then starts an unforced load, so the
	 * auto-check settings and the interval still apply.
	 */
	public boolean needToLoadNewsFromNetworkOnActivityCreated = false;
	private int loaderId;
	private SwipeRefreshLayout pullToRefreshListView;
	/**
	 * Returns true for the five bound view ids so SimpleCursorAdapter skips its own binding for
	 * them. It ignores the columnIndex argument and reads through the indexes mapped in
	 * onLoadFinished, so it needs a loaded cursor first.
	 */
	SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean done = false;
			int id = view.getId();
			if (id == R.id.textTitle) {
				TextView textViewTitle = (TextView) view;
				if (NewsApplication.getInstance().isUseLargeTextSize(getActivity()))
					textViewTitle.setTextAppearance(getActivity(), R.style.TextAppearanceTitleLarge); 
				String title = cursor.getString(feedTitleIndex);
				textViewTitle.setText(title);
				// A read value of exactly 1 means read; any other value draws the title in bold.
				boolean read = cursor.getInt(feedReadIndex) == 1;
				setTitleRead(textViewTitle, read);
				// Allows up to four title lines, that is TITLE_MAX_LINE 2 plus 2.
				textViewTitle.setMaxLines(TITLE_MAX_LINE + 2);
				

				done = true;
			} else if (id == R.id.textExpandContainer) {
				// Only the expanded row shows this container; its description text is cleared and
				// only the date is filled.
				if (currentExpandPosition == cursor.getPosition()) {
					view.setVisibility(View.VISIBLE);
					TextView txtDescription = (TextView) view
							.findViewById(R.id.textExpandContent);
					txtDescription.setText("");
					TextView textViewDate = (TextView) view
							.findViewById(R.id.textExpandDate);
					String date = cursor.getString(feedTimeIndex);
					if (date != null)
						textViewDate.setText(date);
					else
						textViewDate.setText("");
				} else
					view.setVisibility(View.GONE);
				done = true;
			} else if (id == R.id.imageContainer) {
				String urlString = cursor.getString(feedImageIndex);
				LinearLayout layoutImageContainer = (LinearLayout) view;
				ImageView imageView = (ImageView)layoutImageContainer.findViewById(R.id.imageFeed);
				// A null or empty image URL hides the container. Otherwise the blocked-images
				// setting is passed along, so an offline copy can still be shown when network
				// images are blocked.
				if (urlString != null && urlString.length() > 0) {
					Context uiContext = getActivity();
					loadBitmap(urlString, imageView, layoutImageContainer, uiContext, httpContext, cursor.getLong(feedIDIndex),NewsApplication.getInstance().isImagesBlocked(uiContext));
				} else
					layoutImageContainer.setVisibility(View.GONE);
				done = true;
			} else if (id == R.id.textDate) {
				String date = cursor.getString(feedTimeIndex);
				TextView textViewDate = (TextView) view;
				// The date is also hidden on the expanded row, because the expanded container
				// shows it there instead.
				if (date == null || date.length() == 0
						|| currentExpandPosition == cursor.getPosition()) {
					textViewDate.setVisibility(View.GONE);
				} else {
					textViewDate.setVisibility(View.VISIBLE);
					textViewDate.setText(date);
				}
				done = true;
			} else if (id == R.id.buttonExpandContainer) {
				// Tags the button with the row's cursor position; the expand button itself is
				// always disabled and hidden.
				view.setTag(cursor.getPosition());
				ImageView imageViewExpand = (ImageView) view
						.findViewById(R.id.buttonExpand);
				imageViewExpand.setEnabled(false);
				imageViewExpand.setVisibility(View.GONE);
				done = true;
			}
			return done;
		}
	};
	/**
	 * Sized and measured in kilobytes; see initImageCache.
	 */
	private LruCache<String, Bitmap> imageMemoryCache;
	/**
	 * Created lazily with four threads by the refresh task; it is shut down on cancel and on
	 * destroy.
	 */
	private ExecutorService imageDownloadThreadPool;
	/**
	 * Set on pause, or when data changes while the fragment is not visible; onResume then restarts
	 * the loader and clears it.
	 */
	private boolean needRestartLoading = false;
	/**
	 * Starts true, so onDataChanged ignores changes until the first onResume.
	 */
	private boolean isPaused = true;
	private static int showExpandHelpCount = 0;
	/**
	 * HTTP context shared by all image downloads of this fragment.
	 */
	private HttpContext httpContext;
    /**
     * Set after the first mapping; later cursors are assumed to have the same column layout.
     */
    private boolean mappedIndex = false;
    /**
     * Set in onPreExecute and cleared in onPostExecute or onCancelled; it blocks a second refresh
     * and picks the menu and spinner state.
     */
    private boolean isDownloading = false;

	/**
	 * The arguments must hold the SiteName, FeedName, URL, FeedPath and ParentFeed keys that the
	 * lifecycle methods read.
	 */
	public static FeedItemFragment newInstance(Bundle args) {
		FeedItemFragment f = new FeedItemFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * The cache limit is one eighth of the maximum heap in KB, so a 64 MB heap (65536 KB) gives an
	 * 8192 KB cache. sizeOf reports the same unit, and uses rowBytes times height below Honeycomb
	 * MR1, where getByteCount does not exist.
	 */
	private void initImageCache() {
		// Initialize memory cache for images
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;
		imageMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
					return value.getRowBytes() * value.getHeight() / 1024;
				else
					return value.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Stores only when the key is absent, so two tasks that finish for the same URL keep the first
	 * bitmap.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			imageMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return imageMemoryCache.get(key);
	}

	/**
	 * The cache and httpContext must exist before the loader delivers rows, because the binder
	 * calls loadBitmap with them. The adapter starts with no cursor until onLoadFinished swaps one
	 * in.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initImageCache();

		httpContext = new BasicHttpContext();

		Bundle arguments = getArguments();
		siteName = arguments
				.getString("com.talvito.news.newzealand.FeedItemActivity.SiteName");
		feedName = arguments
				.getString("com.talvito.news.newzealand.FeedItemActivity.FeedName");
		feedURL = arguments
				.getString("com.talvito.news.newzealand.FeedItemActivity.URL");
		path = arguments
				.getString("com.talvito.news.newzealand.FeedItemActivity.FeedPath");
		String[] uiBindFrom = { "title", "description", "image", "pubdate",
				"_id" };
		int[] uiBindTo = new int[] { R.id.textTitle, R.id.textExpandContainer,
				R.id.imageContainer, R.id.textDate, R.id.buttonExpandContainer };
		int rowLayoutID = R.layout.feed_item;
		adapter = new SimpleCursorAdapter(getActivity(), rowLayoutID, null,
				uiBindFrom, uiBindTo, 0);
		adapter.setViewBinder(viewBinder);
		setListAdapter(adapter);
		loaderId = (int) getArguments()
				.getLong("com.talvito.news.newzealand.FeedItemActivity.ParentFeed");
		getActivity().getSupportLoaderManager().initLoader(loaderId, null,
				this);
		registerForContextMenu(getListView());
		// Runs after initLoader, so the refresh starts with the list already wired to the loader.
		if (needToLoadNewsFromNetworkOnActivityCreated)
			loadNewsFromNetworkWithoutSwipeRefreshLayout();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.feed_refresh, menu);
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		// The menu can be inflated after a download has begun, so the icon is set from the current
		// flag here.
		setRefreshMenuItemStatus(isDownloading);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The refresh item is compared by reference before the switch; it starts a download or
		// stops the running one.
		if(item == refreshMenuItem){
			menuFreshClicked();
			return true;
		}
	    switch (item.getItemId()) {
		    case R.id.menu_rate_this_app:
		        NewsApplication.getInstance().showRateDialog(getActivity());
		        break;
		
		    case R.id.menu_report_error:
		        reportErrorLink();
		        break;
		
		    case R.id.menu_share_this_app:
		        NewsApplication.getInstance().shareApp(getActivity());
		        break;
	
		    case R.id.menu_about:
		        NewsApplication.getInstance().showAbout(getActivity());
		        break;
		        
		    case R.id.menu_settings:
		    	// Saves the scroll position so onResume can restore it when the user comes back
		    	// from settings.
		    	rememberOldListPosition();
		    	Intent launchIntent = new Intent(getActivity(),
						SettingsActivity.class);
				getActivity().startActivity(launchIntent);
		    	break;
	
	        default:
	            handled = false;
	    }
	    return handled;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this, onCreateOptionsMenu is never called for this fragment.
	    setHasOptionsMenu(true);
	}

	/**
	 * A memory-cache hit is shown at once. Otherwise, if the view is not already loading this URL,
	 * a new task starts. Its AsyncDrawable placeholder, which has no bitmap, ties the view to the
	 * task so a recycled row can find and cancel the old task.
	 */
	protected void loadBitmap(String urlString, ImageView imageView,
			LinearLayout layoutImageContainer, Context uiContext,
			HttpContext httpContext, long feedID,boolean isImageBlocked) {
		final Bitmap bitmap = getBitmapFromMemCache(urlString);
		if (bitmap != null) {
			setBitmap(imageView, layoutImageContainer, bitmap);
		} else {
			if (cancelPotentialWork(urlString, imageView)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
						layoutImageContainer, uiContext, httpContext,feedID,isImageBlocked);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(
						getResources(), null, task);
				imageView.setImageDrawable(asyncDrawable);
				task.execute(urlString);
			}
		}
	}

	/**
	 * Sets the sub-container to a square of getImageMaxSize pixels. It makes the container visible
	 * again, because a recycled row may have hidden it.
	 */
	private void setBitmap(ImageView imageView, LinearLayout layoutImageContainer, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		LinearLayout layoutSubImageContainer = (LinearLayout)layoutImageContainer.findViewById(R.id.subImageContainer);
		int size = NewsApplication.getInstance().getImageMaxSize();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
		layoutSubImageContainer.setLayoutParams(layoutParams);
		layoutImageContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true when the caller should start a new task. With no task on the view it gives
	 * true. A task for another URL, or one whose data is still null, is cancelled and true is
	 * returned. A task for the same URL gives false. Because data is set only in doInBackground, a
	 * queued task for the same URL still counts as different.
	 */
	public static boolean cancelPotentialWork(String url, ImageView imageView) {
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			String bitmapData = bitmapWorkerTask.data;
			if (bitmapData == null || !bitmapData.equals(url)) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a task only when the view's drawable is an AsyncDrawable and the weakly held task
	 * has not been collected.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		rememberOldListPosition();
		// Makes onResume restart the loader, so changes made while away are picked up.
		needRestartLoading = true;
		isPaused = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		// Any exception from restartLoader is ignored, and the scroll position is restored either
		// way.
		if (needRestartLoading) {
			try {
				needRestartLoading = false;
				getActivity().getSupportLoaderManager()
						.restartLoader(
								(int) getArguments()
										.getLong("com.talvito.news.newzealand.FeedItemActivity.ParentFeed"),
								null, this);
			} catch (Exception ex) {
			}
		}
		scrollToOldListPosition();
	}

	private void setTitleRead(TextView titleView, boolean isRead) {
		if (isRead)
			titleView.setTypeface(Typeface.DEFAULT);
		else
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * The one-shot layout listener removes itself, then sets the spinner from isDownloading, so a
	 * download that is still running shows its spinner after the view is rebuilt. A swipe starts a
	 * forced load marked as swipe-started.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pullToRefreshListView = (SwipeRefreshLayout) inflater.inflate(R.layout.feed_item_list, null);		
		pullToRefreshListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				pullToRefreshListView.removeOnLayoutChangeListener(this);
				pullToRefreshListView.setRefreshing(isDownloading);			
			}
		});
		pullToRefreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadNewsFromNetwork(true, true);
			}
		});
		pullToRefreshListView.setColorSchemeResources(R.color.primary);
		return pullToRefreshListView;
	}
	
	/**
	 * Builds a loader only for this feed's id and returns null for any other id. It selects rows
	 * with the FeedPath argument as path, ordered by priority descending, with updates throttled
	 * to 500 ms.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Loader<Cursor> loader = null;
		if (id == (int) getArguments().getLong(
				"com.talvito.news.newzealand.FeedItemActivity.ParentFeed")) {
			String selection = "path=?";
			loader = new FeedItemCursorLoader(getActivity(), selection,
					new String[] { getArguments()
							.getString(
									"com.talvito.news.newzealand.FeedItemActivity.FeedPath") },
					"priority DESC");
			((FeedItemCursorLoader) loader).setUpdateThrottle(500);
		}
		return loader;
	}

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderID = loader.getId();
        if (loaderID == (int) getArguments().getLong(
                "com.talvito.news.newzealand.FeedItemActivity.ParentFeed")) {
            // Indexes are mapped only once and only from a non-null cursor. Swapping a null cursor
            // still clears the list.
            if (!mappedIndex && cursor != null) {
                feedTitleIndex = cursor.getColumnIndex("title");
                feedDesciptionIndex = cursor
                        .getColumnIndex("description");
                feedImageIndex = cursor.getColumnIndex("imageurl");
                feedTimeIndex = cursor.getColumnIndex("pubdate");
                feedReadIndex = cursor.getColumnIndex("read");
                feedLinkIndex = cursor.getColumnIndex("link");
                offlineLinkIndex = cursor
                        .getColumnIndex("content");
                feedIDIndex = cursor.getColumnIndex("_id");
                mappedIndex = true;
            }
            adapter.swapCursor(cursor);
        }
    }

	/**
	 * Drops the adapter's cursor when this feed's loader is reset, so the list no longer holds it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader != null) {
			Bundle arg = getArguments();
			if (arg != null) {
				Long parentFeed = arg
						.getLong("com.talvito.news.newzealand.FeedItemActivity.ParentFeed");
				if (parentFeed != null) {
					if (loader.getId() == parentFeed)
						adapter.swapCursor(null);
				}
			}
		}
	}

	
	/**
	 * Works only while a download is running. It interrupts the task's thread and cancels the feed
	 * download; any exception is ignored.
	 */
	public void cancelDownload() {
		if(isDownloading && downloadTask != null){
			try {
				downloadTask.cancel(true);
				fastFeedDownload.cancel();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * The refresh item toggles: while downloading it shows a stop icon and cancels, otherwise it
	 * starts a forced download.
	 */
	private void menuFreshClicked() {
		if (isDownloading) {
			cancelDownload();
		} else
			loadNewsFromNetwork(true, false);
	}

	public void loadNewsFromNetworkWithoutSwipeRefreshLayout() {
		loadNewsFromNetwork(false, false);
	}
	
	
	/**
	 * A forced download skips the settings checks. An unforced one shows a toast when auto-check
	 * is off, or when checks are wifi-only and wifi is down. Otherwise it skips a feed checked
	 * within the interval. With a 900000 ms interval and a last update 600000 ms ago, 600000 <
	 * 900000, so it returns without downloading.
	 */
	private void loadNewsFromNetwork(boolean forceDownload, final boolean fromSwipeRefresh) {
		if (isDownloading) return;
			
		String message = null;
		NewsApplication newsApplication = NewsApplication.getInstance();
		if (forceDownload == false) {
			// Auto check new pulls check the settings whether they are enabled
			// or not
			if (!newsApplication.isCheckNewArticleAuto(getActivity())) {
				message = getResources().getString(
						R.string.auto_check_new_article_disabled_alert);
			} else if (newsApplication.isCheckNewArticleOverWifi(getActivity())
					&& !newsApplication.isWiFiConnected()) {
				// Checking is limited to wifi, but wifi is not connected
				message = getResources()
						.getString(
								R.string.check_new_article_over_wifi_enabled_alert);
			} else {
				// Skip when the feed was checked within the configured interval
				long timeInterval =newsApplication.getCheckNewArticleInterval(getActivity());
				if(timeInterval > 0){
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					// The last update time is read from default preferences keyed by the feed URL;
					// a missing entry gives 0, so the check always passes.
					long lastUpdateTime = settings.getLong(getArguments().getString("com.talvito.news.newzealand.FeedItemActivity.URL"), 0);
					if (System.currentTimeMillis() - lastUpdateTime < timeInterval ) {
						// A swipe already showed the spinner, so each early return must stop it.
						if(fromSwipeRefresh)
							setSwipeRefreshLayout(false);
						return;
					}
				}
			}
		}
		if (message != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			if(fromSwipeRefresh)
				setSwipeRefreshLayout(false);
		} else {
			downloadTask = new AsyncTask<Void, Void, String>() {
				private String currentPath;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Runs on the UI thread, so isDownloading is set before another click or swipe
					// can start a second task. A swipe has its own spinner; the other paths start
					// it here.
					fastFeedDownload = new FastFeedDownload();
					isDownloading = true;
					if(!fromSwipeRefresh)
						setSwipeRefreshLayout(true);
					setRefreshMenuItemStatus(true);
				}

				@Override
				protected void onCancelled(String result) {
					super.onCancelled(result);
					onCancelled();
				}

				@Override
				protected String doInBackground(Void... arg0) {
					// Returns "true" only when the download gave a non-empty list; any exception
					// gives "false".
					String isChanged = "false";
					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						if (imageDownloadThreadPool == null){
							imageDownloadThreadPool = Executors.newFixedThreadPool(4);
						}
						currentPath = getArguments().getString(
								"com.talvito.news.newzealand.FeedItemActivity.FeedPath");
						List<FeedItemModel> list = null;
						// Skips the network call if the task was cancelled before it got here.
						if (!isCancelled()) {
							// Passes this fragment as the data-change listener.
							list = fastFeedDownload.downloadFeeds(
									feedURL, getActivity(),
									currentPath, false, FeedItemFragment.this,true);
						}
						if (list != null && list.size() != 0) {
							isChanged = "true";
							currentExpandPosition = -1;
						} else
							isChanged = "false";
					} catch (Exception exception) {
					}
					return isChanged;
				}

				@Override
				protected void onPostExecute(String isChanged) {
					super.onPostExecute(isChanged);
					// The flag is cleared before the activity check, so a later refresh is not
					// blocked even when the activity has gone away or is closed.
					isDownloading = false;
					FeedItemActivity feedItemActivity = (FeedItemActivity)getActivity();
					if(feedItemActivity == null || feedItemActivity.closed)
						return;
					setRefreshMenuItemStatus(false);
					setSwipeRefreshLayout(false);
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					isDownloading = false;
					fastFeedDownload.cancel();
					if (imageDownloadThreadPool != null)
						imageDownloadThreadPool.shutdownNow();
					setRefreshMenuItemStatus(false);
					setSwipeRefreshLayout(false);
				}
			};
			downloadTask.execute();
		}
	}

	/**
	 * Checks for null because the view may not exist yet or may already be gone.
	 */
	private void setSwipeRefreshLayout(boolean value) {
		if(pullToRefreshListView!=null)
			pullToRefreshListView.setRefreshing(value);		
	}

	/**
	 * Passing true shows the stop icon and false shows refresh; nothing happens before the menu is
	 * inflated.
	 */
	private void setRefreshMenuItemStatus(boolean isStop) {
		if(refreshMenuItem != null){
			int requiredIconResourceId = isStop ? R.drawable.ic_action_stop : R.drawable.ic_action_refresh;
			refreshMenuItem.setIcon(requiredIconResourceId);
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses shutdown rather than shutdownNow here, so queued work can still finish; any
		// exception is ignored.
		if (imageDownloadThreadPool != null) {
			try {
				imageDownloadThreadPool.shutdown();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * An inner class, so it uses the fragment's cache, feedURL and setBitmap. The data field holds
	 * the URL; it is set on the worker thread and read by cancelPotentialWork on the UI thread.
	 * Weak references let destroyed views be collected while the task runs.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String data = null;

		private final WeakReference<ImageView> imageViewReference;
		private final WeakReference<LinearLayout> imageContainerReference;

		private boolean imageBlocked;

		private Context uiContext;

		private HttpContext httpContext;

		private long feedID;

		public BitmapWorkerTask(ImageView imageView, LinearLayout imageContainer,
				Context uiContext, HttpContext httpContext,long feedID,boolean imageBlocked) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			imageContainerReference = new WeakReference<LinearLayout>(imageContainer);
			this.imageBlocked = imageBlocked;
			this.uiContext = uiContext;
			this.httpContext = httpContext;
			this.feedID = feedID;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			android.os.Process.setThreadPriority(3);
			Bitmap bitmap = null;
			data = params[0];

			// The offline file is used first and decoded at full size. The network is tried only
			// when images are not blocked, and a link not starting with "http" is resolved against
			// the feed URL.
			String fileString = ImageDownloader.urlToOfflinePath(data);
			File imageFile = new File(fileString);
			if (imageFile.exists()) {
				bitmap = BitmapFactory.decodeFile(fileString);
			} else if (!imageBlocked) {
				HttpGet httpget = null;
				try {
					String link = data;
					if (!link.startsWith("http")) {
						link = NetworkUtils.relativeToAbsolute(feedURL, link);
					}
					httpget = new HttpGet(link);
					HttpResponse response = MultiThreadedHttpClient.getHttpClient(uiContext).execute(httpget, httpContext);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						byte[] bitmapBuffer = EntityUtils.toByteArray(entity);
						if (bitmapBuffer != null)
							bitmap = UIUtils.fixBitmap(bitmapBuffer, NewsApplication.getInstance().getImageMaxSize());
						if (bitmap != null) {
							ImageDownloader.saveImageToFile(bitmap, data);
						}
					}
				} catch (Exception exception) {
				} finally {
					try {
						// Aborting releases the connection whether the request worked or not; an
						// exception here, including one from a null request, is swallowed.
						httpget.abort();
					} catch (Exception exception) {
					}
				}
			}
			// Bitmaps from the file and from the network both go into the memory cache.
			if (bitmap != null) {
				addBitmapToMemoryCache(data, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && imageContainerReference!= null) {
				ImageView imageView = imageViewReference.get();
				LinearLayout imageContainer = imageContainerReference.get();
				// Does nothing when either view has been collected; a null bitmap hides the image
				// container.
				if (imageView != null && imageContainer != null) {
					if (bitmap != null) {
						setBitmap(imageView, imageContainer, bitmap);
					} else {
						imageContainer.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * A placeholder drawable that weakly references its loading task, so getBitmapWorkerTask can
	 * find the task from the ImageView.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	public void rememberOldListPosition() {
		// Stores only the first visible index; the pixel offset is not kept.
		oldListPosition = getListView().getFirstVisiblePosition();
	}

	private void scrollToOldListPosition() {
		// Position 0 is skipped. The offset used is the top of the current first child, or 0 when
		// the list is empty.
		if (oldListPosition > 0) {
			ListView listview = getListView();
			View firstChild = listview.getChildAt(0);
			int topOfRow = firstChild != null ? firstChild.getTop() : 0;
			listview.setSelectionFromTop(oldListPosition, topOfRow);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Ignores rows with id -1, and returns when the cursor is missing, closed or not on a row.
		if (id == -1)
			return;
		Cursor cursor = adapter.getCursor();
        final Activity activity = getActivity();
		if (cursor == null || cursor.isClosed() || cursor.isAfterLast()
				|| cursor.isBeforeFirst())
			return;
		TextView titleTextView = (TextView) v.findViewById(R.id.textTitle);
		// Un-bolds the title at once, before the database update in the background marks the row
		// read.
		setTitleRead(titleTextView, true);
		String link = cursor.getString(feedLinkIndex);
		if(link != null){
            final long _feedId = cursor.getLong(feedIDIndex);
			// Relative links are resolved against the feed URL before they are opened.
			if (!link.startsWith("http")) {
				link = NetworkUtils.relativeToAbsolute(feedURL, link);
			}
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            try{
                // Goes through this fragment's startActivity override, so the enter animation
                // applies; a failure to start, such as no matching viewer, is ignored.
                startActivity(intent);
            }catch (Exception ex){}
            final String submitLink = link;
            // Database and network work stay off the UI thread. Each step has its own catch, so a
            // failed read update does not stop the POST of the link and country.
            Thread thread = new Thread(){
                @Override
                public void run() {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("read", 1);
                        ModelManager.updateFeedItem(activity, cv,
                                "_id=?", new String[] { "" + _feedId });
                    } catch (Exception exception) {
                    }
                    try {
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(
                                "http://hits.example/topnews/hit.php");

                        httppost.setHeader("User-Agent", "Mozilla (Linux; Android) AppleWebKit(KHTML, like Gecko) Chrome");
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("link", submitLink));
                        nameValuePairs.add(new BasicNameValuePair("country", NewsApplication.getInstance().getCountry()));
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        httpClient.execute(httppost);
                        httpClient.getConnectionManager().shutdown();
                    } catch (Exception exception) {
                    }

                }
            };
            thread.start();
		}
		
	}

	/**
	 * Asks for confirmation first. On yes it opens a mail chooser with a message holding the app
	 * name, version, feed path, feed URL and device id.
	 */
	public void reportErrorLink() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.report_error_confirm);
		builder.setPositiveButton(R.string.yes,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(
								android.content.Intent.EXTRA_EMAIL,
								new String[] { "support@mail.example" });
						String appName = getString(R.string.app_name);
						emailIntent.putExtra(
								android.content.Intent.EXTRA_SUBJECT, appName
										+ " Broken Link");
						String message = "Path: "
								+ appName
								+" "+NewsApplication.getInstance().getSoftwareVersion() +" > "
								+ getArguments()
										.getString(
												"com.talvito.news.newzealand.FeedItemActivity.FeedPath")
								+ "\n";
						message += "Link: "
								+ getArguments()
										.getString(
												"com.talvito.news.newzealand.FeedItemActivity.URL")
								+ "\n";
						message += "Device: "
								+ NewsApplication.getInstance().getDeviceID();
						emailIntent.putExtra(
								android.content.Intent.EXTRA_TEXT, message);
						getActivity().startActivity(
								Intent.createChooser(emailIntent, "Send Mail..."));
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.no,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int arg1) {
						dialogInterface.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		NewsApplication.setEnterAnimation(getActivity());
	}


    /**
     * May be called from the download's background thread. It is ignored while paused and deferred
     * to onResume when not visible; otherwise the loader restart is posted to the UI thread.
     * getActivity is checked again there because the fragment may have detached.
     */
    @Override
    public void onDataChanged() {
        if (isPaused)
            return;
        else if (isVisible() == false) {
            needRestartLoading = true;
        } else {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().getSupportLoaderManager()
                                    .restartLoader(loaderId, null,
                                    FeedItemFragment.this);
                        }
                    }
                });
        }
    }
}
