package com.talvito.news.newzealand;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.talvito.news.newzealand.model.ModelManager;

/**
 * Home-screen widget that pages through unread, auto-downloaded feed items no older than 24 hours
 * before the newest one. Each button broadcasts its action back to this provider.
 */
public class NewsAppWidgetProvider extends AppWidgetProvider {
	public static final String START_FROM_WIDGET = "StartFromWidget";
	public static String ACTION_WIDGET_FIRST = "ActionReceiverFirst";
	public static String ACTION_WIDGET_PREVIOUS = "ActionReceiverPrevious";
	public static String ACTION_WIDGET_NEXT = "ActionReceiverNext";
	public static String ACTION_WIDGET_LAST = "ActionReceiverLast";

	/**
	 * The paging position is static, so it persists across separate broadcasts to this provider
	 * while the process lives. A fresh process starts all three at 0. Ids give the order: max is
	 * the newest item in the window and min the oldest.
	 */
	private static long maxFeedItemId;
	private static long minFeedItemId;
	private static long currentFeedItemId;
	/**
	 * 24 hours in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	private static final long MILI_24_HOURS = 86400000;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.news_appwidget);
		// Register an onClickListener
		Intent intent = new Intent(context, NewsAppWidgetProvider.class);

		intent.setAction(ACTION_WIDGET_FIRST);

		// All four broadcasts use request code 0. They stay distinct PendingIntents only because
		// their actions differ.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		updateViews.setOnClickPendingIntent(R.id.buttonFirst, pendingIntent);

		Intent intentPrevious = new Intent(context, NewsAppWidgetProvider.class);
		intentPrevious.setAction(ACTION_WIDGET_PREVIOUS);
		PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(context, 0, intentPrevious, 0);
		updateViews.setOnClickPendingIntent(R.id.buttonPrevious, pendingIntentPrevious);

		Intent intentNext = new Intent(context, NewsAppWidgetProvider.class);
		intentNext.setAction(ACTION_WIDGET_NEXT);
		PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, intentNext, 0);
		updateViews.setOnClickPendingIntent(R.id.buttonNext, pendingIntentNext);

		Intent intentLast = new Intent(context, NewsAppWidgetProvider.class);
		intentLast.setAction(ACTION_WIDGET_LAST);
		PendingIntent pendingIntentLast = PendingIntent.getBroadcast(context, 0, intentLast, 0);
		updateViews.setOnClickPendingIntent(R.id.buttonLast, pendingIntentLast);

		// Fills the title and its click target in the same RemoteViews before it is pushed, so the
		// buttons and the first item arrive together.
		updateNewsItem(updateViews, context, ACTION_WIDGET_FIRST);

		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);

	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The standard update broadcast goes through the base class so onUpdate runs. Any other
		// non-null action is treated as a paging command.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			super.onReceive(context, intent);
		} else if (action != null) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.news_appwidget);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			updateNewsItem(updateViews, context, action);
			// Updates every instance of this widget, not just the one that was tapped.
			ComponentName cn = new ComponentName(context.getPackageName(), NewsAppWidgetProvider.class.getName());
			appWidgetManager.updateAppWidget(cn, updateViews);
		}
	}

	/**
	 * Shows one item for the given action, or a message whose click leads to whatever is blocking:
	 * initialisation, the download settings, the auto-download sites, or a retry of
	 * ACTION_WIDGET_FIRST. It returns before any query while first-time setup is pending.
	 */
	private void updateNewsItem(RemoteViews updateViews, final Context context, String updateAction) {

		// update ui
		updateViews.setViewVisibility(R.id.imageThumnail, View.GONE);

		// The reset runs off the main thread. The widget shows a placeholder now and redraws
		// itself from onPostExecute.
		if (NewsApplication.getInstance().isFirstTimeRunning(context)) {
			updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.initialting));
			AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// Checked again because the state may have changed between scheduling and
					// running.
					if (NewsApplication.getInstance().isFirstTimeRunning(context)) {
						NewsApplication.getInstance().resetDatabaseAndUpdateFeedSources(context);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.news_appwidget);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					// Runs on the main thread after the reset. It builds a fresh RemoteViews with
					// the newest item and pushes it to all instances.
					updateNewsItem(updateViews, context, ACTION_WIDGET_FIRST);
					ComponentName cn = new ComponentName(context.getPackageName(), NewsAppWidgetProvider.class.getName());
					appWidgetManager.updateAppWidget(cn, updateViews);
				}

			};
			async.execute();
			return;
		}
		if (!NewsApplication.getInstance().isAutoDownload(context)) {
			updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.please_enable_auto_download));
			Intent intent = new Intent(context, SettingsActivity.class);
			intent.putExtra(SettingsActivity.SETTINGS_FRAGMENT, R.xml.download_settings);
			intent.putExtra(START_FROM_WIDGET, true);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.textTitle, pendingIntent);
			return;
		}

		if (!ModelManager.isAnySubFeedAutoDownload(context, -1)) {
			updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.no_site_auto_download));
			Intent intent = new Intent(context, AutoDownloadDetailsActivity.class);
			intent.putExtra(START_FROM_WIDGET, true);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.textTitle, pendingIntent);
			return;
		}

		// This is the unread auto-downloaded item with the highest id. Its addedtime anchors the
		// browsing window.
		Cursor c = ModelManager.queryFeedItem(context, null, "autodownload=? and read=?", new String[] { "1", "0" }, "_id DESC LIMIT 1"); // Latest News
		if (!c.moveToFirst()) {
			updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.no_new_article));
			// Register an onClickListener
			Intent intent = new Intent(context, NewsAppWidgetProvider.class);

			intent.setAction(ACTION_WIDGET_FIRST);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.textTitle, pendingIntent);
			c.close();
			return;
		}
		// This is the window start. For example, an addedtime of 200,000,000 gives an oldestTime
		// of 113,600,000, and older unread items are skipped.
		long oldestTime = c.getLong(c.getColumnIndex("addedtime")) - MILI_24_HOURS;
		c.close();

		// Same filter plus the window, newest first. This item becomes the target of
		// ACTION_WIDGET_FIRST.
		c = ModelManager.queryFeedItem(context, null, "autodownload=? and read=? and addedtime >=?", new String[] { "1", "0", oldestTime + "" }, "_id DESC LIMIT 1"); // Latest News
		if (!c.moveToFirst()) {
			updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.no_new_article));
			// Register an onClickListener
			Intent intent = new Intent(context, NewsAppWidgetProvider.class);

			intent.setAction(ACTION_WIDGET_FIRST);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.textTitle, pendingIntent);
			c.close();
			return;
		}

		maxFeedItemId = c.getLong(c.getColumnIndex("_id"));
		c.close(); // Latest News

		// The oldest item inside the same window becomes the target of ACTION_WIDGET_LAST.
		c = ModelManager.queryFeedItem(context, null, "autodownload=? and read=? and addedtime >=?", new String[] { "1", "0", oldestTime + "" }, "_id ASC LIMIT 1");
		c.moveToFirst();
		minFeedItemId = c.getLong(c.getColumnIndex("_id"));
		c.close();// Oldest News

		if (updateAction.equals(ACTION_WIDGET_FIRST)) {
			c = ModelManager.queryFeedItem(context, null, "_id=?", new String[] { maxFeedItemId + "" }, null);
			if (c.moveToFirst()) { // Load latest news
				updateNewsItemWithCurrentCursor(updateViews, context, c);
				currentFeedItemId = maxFeedItemId;
			} else {
				updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.no_new_article));
				// Register an onClickListener
				Intent intent = new Intent(context, NewsAppWidgetProvider.class);

				intent.setAction(ACTION_WIDGET_FIRST);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				updateViews.setOnClickPendingIntent(R.id.textTitle, pendingIntent);
			}
			c.close();
		} else if (updateAction.equals(ACTION_WIDGET_LAST)) {
			c = ModelManager.queryFeedItem(context, null, "_id=?", new String[] { minFeedItemId + "" }, null);
			if (c.moveToFirst()) { // Load last page news
				updateNewsItemWithCurrentCursor(updateViews, context, c);
				currentFeedItemId = minFeedItemId;
			} else {
				updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.no_new_article));
				// Register an onClickListener
				Intent intent = new Intent(context, NewsAppWidgetProvider.class);

				intent.setAction(ACTION_WIDGET_FIRST);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				updateViews.setOnClickPendingIntent(R.id.textTitle, pendingIntent);
			}
			c.close();
		} else if (updateAction.equals(ACTION_WIDGET_NEXT)) {
			// NEXT moves to older items (lower ids). At the oldest item it does nothing.
			if (currentFeedItemId > minFeedItemId) {
				c = ModelManager.queryFeedItem(context, null, "autodownload=? and read=? and addedtime >=? and _id < ?", new String[] { "1", "0", oldestTime + "",
						currentFeedItemId + "" }, "_id DESC LIMIT 1");

				if (c.moveToFirst()) {
					updateNewsItemWithCurrentCursor(updateViews, context, c);
					currentFeedItemId = c.getLong(c.getColumnIndex("_id"));
				} else {
					updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.no_new_article));
					// Register an onClickListener
					Intent intent = new Intent(context, NewsAppWidgetProvider.class);

					intent.setAction(ACTION_WIDGET_FIRST);

					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
					updateViews.setOnClickPendingIntent(R.id.textTitle, pendingIntent);
				}
				c.close();
			}
		} else if (updateAction.equals(ACTION_WIDGET_PREVIOUS)) {
			if (currentFeedItemId < maxFeedItemId) {
				// PREVIOUS moves to newer items by taking the smallest id above the current one.
				// With LIMIT 1 the only row is both first and last.
				c = ModelManager.queryFeedItem(context, null, "autodownload=? and read=? and addedtime >=? and _id > ?", new String[] { "1", "0", oldestTime + "",
						currentFeedItemId + "" }, "_id ASC LIMIT 1");

				if (c.moveToLast()) {
					updateNewsItemWithCurrentCursor(updateViews, context, c);
					currentFeedItemId = c.getLong(c.getColumnIndex("_id"));
				} else {
					updateViews.setTextViewText(R.id.textTitle, context.getResources().getString(R.string.no_new_article));
					// Register an onClickListener
					Intent intent = new Intent(context, NewsAppWidgetProvider.class);

					intent.setAction(ACTION_WIDGET_FIRST);

					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
					updateViews.setOnClickPendingIntent(R.id.textTitle, pendingIntent);
				}
				c.close();
			}
		}
		// c still refers to the last cursor opened above. It is closed here only if it is still
		// open.
		if(c!=null&&!c.isClosed()){
			c.close();
		}
	}

	/**
	 * Expects c to be positioned on a feed item row with title and link columns. Tapping the title
	 * opens the link with ACTION_VIEW.
	 */
	private void updateNewsItemWithCurrentCursor(RemoteViews updateViews, final Context context, Cursor c) {
		final String title = c.getString(c.getColumnIndex("title"));
		updateViews.setTextViewText(R.id.textTitle, title);
		final String link = c.getString(c.getColumnIndex("link"));
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras
		// instead of keeping the old ones.
		PendingIntent linkPendingIntent = PendingIntent.getActivity(context, 0, webIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.textTitle, linkPendingIntent);
		updateViews.setViewVisibility(R.id.imageThumnail, View.GONE);
	}

	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

}
