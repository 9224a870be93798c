/*
 * Shows one level of a tree of feed sources as a list: the rows whose parent id comes from the
 * fragment arguments, or -1 without them, and that are not invisible. When the activity is created
 * it picks one of three start-up paths. It may restore the default sources in the background,
 * initialise the database on first run, or load straight away, and each path that succeeds ends in
 * loadFeedSources and checkAutoService. A loader delivers the cursor, whose column indexes are
 * resolved once and then shared by the row binder and the click handler. Clicks open a URL in a
 * browser, open a feed, or drill into a child list.
 */
package com.talvito.news.newzealand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvito.news.newzealand.model.FeedCursorLoader;
import com.talvito.news.newzealand.model.ModelManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class MainFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private SimpleCursorAdapter adapter;
	/**
	 * Column positions in the loader cursor, filled by onLoadFinished before the first swapCursor,
	 * so they are set before any row is bound or clicked.
	 */
	private int nameIndex;
	private int iconIndex;
	private int isDirectIndex;
	private int isLeafIndex;
	private int isMobileIndex;
	private int urlIndex;
	private int idIndex;
	
	/**
	 * Decoded icons keyed by file name, kept for the fragment's lifetime with no size limit.
	 */
	private HashMap<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
	/**
	 * Set in onPause and consumed in onResume, so the loader is re-queried only when returning
	 * from a pause, not on the first resume.
	 */
	private boolean needRestartLoading = false;
	private boolean mappedIndex = false;
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = this.getActivity();
		Intent intent = activity.getIntent();
		// Restoring takes priority over the first-run check, so a restore request or a pending
		// source update skips initFirstTime even on first launch.
		if((intent != null && intent.getBooleanExtra(MainActivity.RESTORE_DEFAULT_SOURCE, false)) || 
				NewsApplication.getInstance().isNeedUpdateSourceFromDownloaded()
				){
			boolean forceDeleteCustomSource = intent.getBooleanExtra(MainActivity.RESTORE_FORCE_DELETE_CUSTOM_SOURCES, false);
			restoreDefaultSource(activity, forceDeleteCustomSource);
		}else{
			if(NewsApplication.getInstance().isFirstTimeRunning(activity)){
				//initial first time
				initFirstTime(activity);
			}else{
				loadFeedSources();
				checkAutoService(activity);
				NewsApplication.getInstance().checkLatestSource();
			}
		}
	}
	
	/**
	 * Shows a progress dialog, resets the database and updates sources off the UI thread, then on
	 * the UI thread either loads the list or shows an error dialog whose OK button finishes the
	 * activity.
	 */
	private void initFirstTime(final Activity activity){
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			AlertDialog dialog = null;
			
			@Override
			protected void onPostExecute(Boolean result){
				super.onPostExecute(result);
				if(dialog != null && dialog.isShowing()){	
					try{
						// Any exception from dismissing is swallowed so the result handling below
						// still runs.
						dialog.dismiss();
					}catch(Exception e){}
				}
				if(!result){
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.app_name);
					builder.setMessage(getResources().getString(R.string.update_source_error, 
							getResources().getString(R.string.app_name)));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
							activity.finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					//load menu
					loadFeedSources();
					checkAutoService(activity);
				}
			}
			
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				dialog = UIUtils.createProgressDialog(getContext(), R.string.initialting);
				dialog.show();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return NewsApplication.getInstance().resetDatabaseAndUpdateFeedSources(activity);
			}
		};
		task.execute();
	}
	
	/**
	 * Same pattern as initFirstTime but without a failure branch: the list is loaded and the auto
	 * service checked once the restore returns.
	 */
	private void restoreDefaultSource(final Activity activity, final boolean forceDeleteCustomSource){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			AlertDialog dialog = null;
			
			@Override
			protected void onPostExecute(Void result){
				super.onPostExecute(result);
				if(dialog != null && dialog.isShowing()){	
					try{
						dialog.dismiss();
					}catch(Exception e){}
				}
				//load menu
				loadFeedSources();
				checkAutoService(activity);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				NewsApplication.getInstance().restoreDefaultSource(activity, forceDeleteCustomSource);
				return null;
			}
			
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				dialog = UIUtils.createProgressDialog(getContext(), R.string.restoring_default);
				dialog.show();
			}
		};
		task.execute();
	}

	/**
	 * Keeps the background service in step with the auto-download setting, starting or stopping it
	 * each time a load path completes.
	 */
	private void checkAutoService(Activity activity){
		NewsApplication newsApplication = NewsApplication.getInstance();
		if(newsApplication.isAutoDownload(activity)){
			newsApplication.startAutoService(activity);
		}else{
			newsApplication.stopAutoService(activity);
		}
	}
	
	/**
	 * Returns -1 when there are no arguments or the key is absent. The same key is the extra that
	 * onListItemClick sends to FeedItemActivity. The result is cast to int and used as the loader
	 * id, so parent 5 uses loader 5 and the top level uses -1.
	 */
	private long getParentFeedID(){
		long id = -1;
		if(getArguments() != null){
			id = getArguments().getLong("com.talvito.news.newzealand.FeedItemActivity.ParentFeed", -1);
		}
		return id;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Both mapped views are filled by the custom binder, which reads the cached indexes rather
		// than the col argument.
		String[] cursorColums = new String[]{"icon", "name"};
		
		int layoutID = R.layout.main_item;
		
		adapter = new SimpleCursorAdapter(getActivity(), layoutID, 
				null, cursorColums,new int[]{R.id.main_icon, R.id.main_text}, 0);
		
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor c, int col) {
				boolean rs = false;
				int viewID = view.getId();
				if(viewID == R.id.main_text){
					String name = c.getString(nameIndex);
					TextView vName = (TextView) view;
					vName.setText(name);
					rs = true;
				}else if(viewID == R.id.main_icon){
					String iconName = c.getString(iconIndex);
					ImageView icon = (ImageView) view;
					Bitmap bitmap = getBitmapIcon(iconName);
					// If the default icon also fails to load, the bitmap stays null and the
					// ImageView is cleared.
					if(bitmap == null){
						bitmap = getBitmapIcon("ic_site_default.png");
					}
					icon.setImageBitmap(bitmap);
					rs = true;
				}else{
					rs = false;
				}
				return rs;
			}
		});
		setListAdapter(adapter);
	}
	
	
	/**
	 * Checks the cache first, then reads the file from the app files dir if it exists, otherwise
	 * from assets. Any failure is swallowed and yields null. A null decode is cached but looks
	 * like a miss, so it is retried on every bind.
	 */
	private Bitmap getBitmapIcon(String name){
		Bitmap bitmap = iconCache.get(name);
		if(bitmap == null){
			InputStream in = null;
			try{
				// prefer a downloaded icon in the files dir, fall back to the bundled asset
				File dir = getActivity().getFilesDir();
				File f = new File(dir, name);
				if(f.exists()){
					in = new FileInputStream(f);
				}else{
					AssetManager am = getActivity().getAssets();
					in = am.open(name);
				}
				bitmap = BitmapFactory.decodeStream(in);
				iconCache.put(name, bitmap);
			}catch(Exception e){
				
			}finally{
				if(in != null){
					try {
						in.close();
					} catch (Exception e2) {}
				}
			}
		}
		return bitmap;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated with no parent, so the returned view is not attached here.
		View view = inflater.inflate(R.layout.main_list, null);
		return view;
	}
	
	public void onResume(){
		super.onResume();
		if(needRestartLoading){
			try{
				// Any exception from restarting is ignored; the flag is still cleared.
				getActivity().getSupportLoaderManager().restartLoader((int)getParentFeedID(), null, this);
			}catch(Exception e){}
			needRestartLoading = false;
		}
	}
	
	public void onPause(){
		super.onPause();
		needRestartLoading = true;
	}
	
	
	/**
	 * If the fragment is detached, it polls every 500 ms for up to 10000 ms, at most 20 checks,
	 * and starts the loader only once an activity appears.
	 */
	private void loadFeedSources(){
		FragmentActivity activity = this.getActivity();
		if(activity != null){
			activity.getSupportLoaderManager().initLoader((int)getParentFeedID(), null, this);
		}else{
			// wait up to 10 seconds for the fragment to be attached before starting the loader
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... arg0) {
					long timeToWait = 10000;
					long sleepTime = 500;
					long time = 0;
					while(time < timeToWait){
						try{
							if(getActivity() != null){
								return true;
							}
							Thread.sleep(sleepTime);
							time += sleepTime;
						}
						catch(Exception e){
							// An interrupted sleep ends the wait, returns false, and no loader is
							// started.
							break;
						}
					}
					return false;
				}
				
				@Override
				protected void onPostExecute(Boolean hasActivity){
					super.onPostExecute(hasActivity);
					if(hasActivity){
						getActivity().getSupportLoaderManager().initLoader((int)getParentFeedID(), null, MainFragment.this);
					}
				}
			};
			task.execute();
		}
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) adapter.getItem(position);
		// Guards against a closed or out-of-range cursor, for example after the loader swapped it
		// out.
		if(c != null && !c.isClosed() && !c.isAfterLast() && !c.isBeforeFirst()){
			// Direct rows open their URL in a browser, leaf rows open FeedItemActivity with the
			// URL, and other rows open FeedItemActivity for their children unless none are
			// visible.
			boolean isDirect = c.getInt(isDirectIndex) == 1;
			boolean isLeaf = c.getInt(isLeafIndex) == 1;
			long feedSourceId = c.getLong(idIndex);
			String name = c.getString(nameIndex);
			
			if(isDirect){
				String url = c.getString(urlIndex);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}else if(isLeaf){
				Intent intent = new Intent(getActivity(), FeedItemActivity.class);
				String url = c.getString(urlIndex);
				intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.ParentFeed", feedSourceId);
				intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.URL", url);
				intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.SiteName", name);
				intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.Leaf", true);
				startActivity(intent);
			}else{
				int count = ModelManager.countSubVisibleFeed(getActivity(), feedSourceId);
				if(count == 0){
					Toast.makeText(getActivity(), R.string.no_visible_feed, Toast.LENGTH_LONG).show();
				}else{
					Intent intent = new Intent(getActivity(), FeedItemActivity.class);
					intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.ParentFeed", feedSourceId);
					intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.SiteName", name);
					intent.putExtra("com.talvito.news.newzealand.FeedItemActivity.Leaf", false);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle bundle) {
		// Selects the children of the current parent that are not hidden. For parent -1 the
		// arguments are {"-1", "0"}.
		FeedCursorLoader cursorLoader = new FeedCursorLoader(getActivity(),
		        "parentid=? AND invisible=?", 
		        new String[]{getParentFeedID() + "",""+0});
		// Content changes are redelivered at most once per second.
		cursorLoader.setUpdateThrottle(1000);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor c) {
		// Indexes are mapped only once, which relies on every later cursor having the same column
		// layout.
		if(!mappedIndex && c != null){
			nameIndex = c.getColumnIndex("name");
			iconIndex = c.getColumnIndex("icon");
			isDirectIndex = c.getColumnIndex("direct");
			isMobileIndex = c.getColumnIndex("mobile");
			urlIndex = c.getColumnIndex("url");
			idIndex = c.getColumnIndex("_id");
			isLeafIndex = c.getColumnIndex("leaf");
			mappedIndex = true;
		}
		// swapCursor leaves the old cursor open; closing it is left to the loader that owns it.
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference before the loader releases its cursor.
		adapter.swapCursor(null);
	}
	
	/**
	 * Every activity launched through this fragment, including the browser intent, gets the app's
	 * enter animation.
	 */
	public void startActivity(Intent intent){
		super.startActivity(intent);
		NewsApplication.setEnterAnimation(getActivity());
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
}
