package com.talvito.news.newzealand.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvito.news.newzealand.db.DatabaseManager;
import com.talvito.news.newzealand.db.InternalDatabaseHelper;
import com.talvito.news.newzealand.db.SdcardDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * These are static helpers. The feeds table is a tree linked by parentid, where -1 marks the top
 * level. The feed_items table is grouped by path and ordered by priority.
 */
public class ModelManager {

	/**
	 * Load all feed sources, with their sub feeds, from the database.
	 * @param context
	 * @return the top level feed sources, or an empty list on failure
	 */
	public static List<FeedSourceModel> getAllFeedSources(Context context) {
		List<FeedSourceModel> list = new ArrayList<FeedSourceModel>();
        try {
			// load all feeds from database
            InternalDatabaseHelper mDatabaseHelper = InternalDatabaseHelper.getInstance(context);
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			// Load top feeds and their sub feeds.
			String selection = "parentid=?";
			String[] args = { "-1" };
			// Load feeds cursor
			Cursor c = db.query("feeds", null, selection, args, null, null, null);
			// A table with no top level feeds returns an empty list.
			if (c != null && c.getCount() > 0) {
				try {
					int autoDownloadIdx = c.getColumnIndex("autodownload");
					int directIdx = c.getColumnIndex("direct");
					int iconIdx = c.getColumnIndex("icon");
					int invisibleIdx = c.getColumnIndex("invisible");
					int leafIdx = c.getColumnIndex("leaf");
					int mobileIdx = c.getColumnIndex("mobile");
					int nameIdx = c.getColumnIndex("name");
					int positionIdx = c.getColumnIndex("position");
					int urlIdx = c.getColumnIndex("url");
					int rawIdIdx = c.getColumnIndex("raw_id");
					int defaultSourceIdx = c.getColumnIndex("defaultsource");
					int colidIdx = c.getColumnIndex("_id");

					// Column indexes are taken once from this cursor and reused for every level.
					// This works because all queries read the same table with all columns. The
					// rows of c are not read here, since getAllSubFeeds queries parentid -1 again.
					// An exception leaves list empty.
					list = getAllSubFeeds(db, -1, autoDownloadIdx, directIdx,
							iconIdx, invisibleIdx, leafIdx, mobileIdx, nameIdx, 
							positionIdx, urlIdx, rawIdIdx, defaultSourceIdx, colidIdx);
				} catch (Exception e) {
				}
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
		}

		return list;
	}
	
	private static List<FeedSourceModel> getAllSubFeeds(SQLiteDatabase db, long parentId, int autoDownloadIdx, int directIdx, 
			int iconIdx, int invisibleIdx, int leafIdx, int mobileIdx, 
			int nameIdx, int positionIdx, int urlIdx, int rawIdIdx, 
			int defaultSourceIdx, int colidIdx) {

		List<FeedSourceModel> list = new ArrayList<FeedSourceModel>();
		
		String selection = "parentid=?";
		String[] args = { "" + parentId };
		Cursor c = db.query("feeds", null, selection, args, null, null, null);
		
		while (c.moveToNext()) {
			FeedSourceModel model = readModel(c, autoDownloadIdx, directIdx, iconIdx, invisibleIdx, leafIdx, mobileIdx, 
					nameIdx, positionIdx, urlIdx, rawIdIdx, defaultSourceIdx);
			list.add(model);

			// check if this feed has subfeeds
			long id = c.getLong(colidIdx);
			selection = "parentid=?";
			args = new String[] { "" + id };
			Cursor subcur = db.query("feeds", null, selection, args, null, null, null);
			// subcur only tests for children, and the recursion queries them again. parentid links
			// must form a tree, because a loop back to an ancestor would recurse without end.
			if (subcur.getCount() > 0) {
				List<FeedSourceModel> subfeeds = getAllSubFeeds(db, id, autoDownloadIdx, directIdx, iconIdx, invisibleIdx, leafIdx, mobileIdx, 
						nameIdx, positionIdx, urlIdx, rawIdIdx, defaultSourceIdx, colidIdx);
				// With no children, subFeeds is left as the new model set it.
				model.subFeeds = subfeeds;
			}
			subcur.close();
		}

		c.close();
		
		return list;
	}
	
	
	private static FeedSourceModel readModel(Cursor c, int autoDownloadIdx, int directIdx, int iconIdx, 
			int invisibleIdx, int leafIdx, int mobileIdx, int nameIdx, 
			int positionIdx, int urlIdx, int rawIdIdx, int defaultSourceIdx) {

		FeedSourceModel model = new FeedSourceModel();
		// Only the value 1 reads as true, and any other number reads as false.
		model.direct = c.getInt(directIdx) == 1 ? true : false;
		model.icon = c.getString(iconIdx);
		model.leaf = c.getInt(leafIdx) == 1 ? true : false;
		model.name = c.getString(nameIdx);
		model.url = c.getString(urlIdx);
		model.isAutoDownload = c.getInt(autoDownloadIdx) == 1 ? true : false;
		model.mobile = c.getInt(mobileIdx) == 1 ? true : false;
		model.invisible = c.getInt(invisibleIdx) == 1 ? true : false;

		// getColumnIndex gives -1 for a missing column. The defaultsource column is preferred,
		// then raw_id, where any value but -1 means default. With neither column, isDefault is
		// left untouched.
		if (defaultSourceIdx != -1) {
			// column exists
			model.isDefault = c.getInt(defaultSourceIdx) == 1 ? true : false;
		} else if (rawIdIdx != -1) {
			// column doesn't exist, we have to get info from raw_id
			model.isDefault = c.getInt(rawIdIdx) != -1 ? true : false;
		}
		
		return model;
	}
	
	/**
	 * Delete all feeds
	 */
	public static void deleteAllFeeds(Context context) {
        InternalDatabaseHelper mDatabaseHelper = InternalDatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		// Unlike most helpers here, this does not catch exceptions, so they reach the caller.
		db.delete("feeds", null, null);
	}

	public static long insertFeed(Context context, FeedSourceModel model, long parentID, int pos) {
		long id = -1L;
		ContentValues values = new ContentValues();
		values.put("name", model.name);
		values.put("direct", model.direct ? 1 : 0);
		values.put("leaf", model.leaf ? 1 : 0);
		values.put("parentid", parentID);
		values.put("url", model.url);
		values.put("position", pos);
		// Auto download is always stored off, whatever model.isAutoDownload says.
		values.put("autodownload", 0);
		values.put("defaultsource", model.isDefault);
		values.put("icon", model.icon);
		values.put("invisible", model.invisible);

		id = insertFeed(context, values);
		// Children are written only when the parent row was inserted, with positions 0, 1, 2... in
		// list order. Each row is a separate insert, so a failure part way leaves a partial tree.
		if (id != -1L && model.subFeeds != null && model.subFeeds.size() > 0) {
			int i = 0;
			for (FeedSourceModel sub : model.subFeeds) {
				insertFeed(context, sub, id, i++);
			}
		}
		
		return id;
	}
	
	/**
	 * Helper function to insert a feed to database.
	 * @param values
	 * @return the row id of the inserted feed, or -1 on failure
	 */
	public static long insertFeed(Context context, ContentValues values) {
		SQLiteDatabase db = InternalDatabaseHelper.getInstance(context).getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row could not be written.
		return db.insert("feeds", null, values);
	}
	

	/**
	 * Get the next free position among the sub feeds of a feed.
	 *
	 * @param parentid            The id of the parent feed.
	 * @return the max position + 1 if the feed has sub feeds, otherwise 0.
	 */
	public static int getMaxFeedPosition(Context context, long parentid) {

		int maxPos = 0;

		SQLiteDatabase db = InternalDatabaseHelper.getInstance(context).getReadableDatabase();

		String selection = "parentid=?";
		String[] selectionArgs = {("" + parentid)};
		String orberBy = null;

		Cursor cur = db.query("feeds", new String[]{"MAX (position) as max_position"}, selection, selectionArgs, null, null, orberBy);
		// MAX over no rows still returns one row holding NULL, so the NULL check keeps the result
		// at 0. For example, positions 0..2 give 3.
		if (cur.moveToNext() && !cur.isNull(0)) {
			maxPos = cur.getInt(0);
			maxPos++;
		}
		cur.close();
		return maxPos;
	}
	
	/**
	 * Get feed item's max priority. <br>
	 * @param context
	 * @param path Feed path
	 * @return the max priority of the feed items with this path, or 0 if no row was returned.
	 */
	public static int getMaxFeedItemPosition(Context context, String path) {

		int maxPos = 0;

		// feed_items lives in the database DatabaseManager returns, while feeds is always read
		// from InternalDatabaseHelper.
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context).getReadableDatabase();

		String selection = "path=?";
		String[] selectionArgs = {("" + path)};
		String orderBy = null;

		String[] colume = { "MAX (priority) as max_position"};
		String groupBy = null;
		String having = null;
		
		Cursor cur = db.query("feed_items", colume, selection, selectionArgs, groupBy, having, orderBy);
		// Unlike getMaxFeedPosition, this does not add 1, and a NULL max reads as 0.
		if (cur.moveToNext()) {
			maxPos = cur.getInt(0);
		}
		cur.close();
		return maxPos;
	}
	
	/**
	 * Get the count of visible sub feeds
	 * 
	 * @param context
	 * @param parentFeedID
	 * @return an int value
	 */
	public static int countSubVisibleFeed(Context context, long parentFeedID) {
		SQLiteDatabase db = InternalDatabaseHelper.getInstance(context).getReadableDatabase();
		String selection = "parentid=? AND invisible=?";
		String[] args = { "" + parentFeedID, "0" };
		Cursor cur = db.query("feeds", null, selection, args, null, null, null);
		int cnt = cur.getCount();
		cur.close();
		return cnt;
	}
	

	/**
	 * Check if there is a sub feed with the same name exists in this parent group
	 * 
	 * @param context
	 * @param name
	 * @param parentFeedID
	 * @return true if there is already and same name sub feed and false if not.
	 */
	public static boolean isSubFeedExist(Context context, String name, long parentFeedID) {

		SQLiteDatabase db = InternalDatabaseHelper.getInstance(context).getReadableDatabase();
		String selection = "parentid=? AND name=?";
		String[] args = { "" + parentFeedID, name};
		Cursor cur = db.query("feeds", null, selection, args, null, null, null);
		int cnt = cur.getCount();
		cur.close();
		return (cnt > 0);
	}

	public static int countAutoDownloadFeed(Context context, long parentFeedID) {
		int cnt = 0;
		Cursor cur = null;
		try{
	        SQLiteDatabase db = InternalDatabaseHelper.getInstance(context).getReadableDatabase();
	        // Only visible sub feeds are counted here. countSubAutoDownloadFeed also counts
	        // invisible ones.
	        String selection = "parentid=? AND invisible=? AND autodownload=?";
	        String[] args = { "" + parentFeedID, "0", "1" };
	        cur = db.query("feeds", null, selection, args, null, null, null);
	        cnt = cur.getCount();
		}catch(Exception e){
		}
		if (cur != null){
			cur.close();
		}

        return cnt;
	}

	public static int countSubFeedSourcesByParentId(Context context, long feedSourceId){
		int cnt = 0;
		try{
			SQLiteDatabase db = InternalDatabaseHelper.getInstance(context).getReadableDatabase();

			String selection = "parentid=?";
			String[] selectionArgs = new String[]{ "" + feedSourceId};
			Cursor cur = db.query("feeds", null, selection, selectionArgs, null, null, null);
			cnt = cur.getCount();
			cur.close();
		}catch(Exception e){
		}

		return cnt;
	}
	
	/**
	 * The helper function to update a feed info.
	 *
	 * @param context
	 * @param values
	 * @param selection
	 * @param selectionArgs
	 */
	public static void updateFeed(Context context, ContentValues values, String selection, String[] selectionArgs) {
		try {
	        SQLiteDatabase db = InternalDatabaseHelper.getInstance(context).getWritableDatabase();
	        db.update("feeds", values, selection, selectionArgs);
		} catch (Exception e) {
		}
	}
	

	/**
	 * A helper function for deleting feeds
	 *
	 * @param context
	 * @param selection
	 * @param selectionArgs
	 */
	public static void deleteFeed(Context context, String selection, String[] selectionArgs) {
        try {
            InternalDatabaseHelper helper = InternalDatabaseHelper.getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("feeds", selection, selectionArgs);
        } catch (Exception e) {
        }
	}


	/**
	 * A helper function for querying data from feeds table
	 *
	 * @param context
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @return the cursor, or null on failure
	 */
	public static Cursor queryFeed(Context context, String[] columns,
			String selection, String[] selectionArgs, String orderBy) {
		Cursor cur = null;
		try {
            SQLiteDatabase db = InternalDatabaseHelper.getInstance(context).getReadableDatabase();
            String groupBy = null;
            String having = null;
            cur = db.query("feeds", columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (Exception e) {
        }

        // The caller owns the cursor and must close it. It is null if the query threw.
        return cur;
	}
	

	/**
	 * A helper function for query feed by parent ID
	 *
	 * @param contex
	 * @param parentID
	 * @return the cursor, or null on failure
	 */
	public static Cursor queryFeedByParentID(Context contex, long parentID) {
		String selection = "parentid=?";
		String[] selectionArgs = { "" + parentID };
		// Sub feeds come back sorted by their stored position.
		return queryFeed(contex, null, selection, selectionArgs, "position ASC");
	}


    /**
     * A helper function for inserting multi feed_items. <br>
     * 
     * @param context
     * @param datas The data records.
     * @param autoDownload if the feed item need be auto download.
     * @return the number of inserted items
     */
    public static int bulkInsertFeedItems(Context context, List<FeedItemModel> datas, boolean autoDownload, int maxPriority) {
        int cnt = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context).getWritableDatabase();

        long id = -1L;
        String path = null;
        ContentValues values = null;
        String sql = null;

        // The size check keeps datas.get(0) from throwing on an empty list. A negative maxPriority
        // asks for the shift and restart above.
        if(maxPriority < 0&&datas.size()>0){
            // Shift the existing items of this path down and restart priorities above them
            path = datas.get(0).path;
            // Adding Integer.MIN_VALUE pushes every existing item of this path far below the new
            // ones. For example, priorities 10..12 become MIN_VALUE+10..MIN_VALUE+12, and all of
            // them still sort under the batch inserted below. The path of the first item is used,
            // so every item in datas is expected to share it.
            sql = "UPDATE feed_items SET priority = priority + " + Integer.MIN_VALUE + " WHERE path=?";
            db.execSQL(sql, new Object[]{path});
            // The max is read after the shift, so the new batch starts 500 above the shifted
            // items. With no existing rows, MAX yields NULL, read as 0, and the batch starts at
            // 500.
            maxPriority=getMaxFeedItemPosition(context, path)+500;
        }

        for (FeedItemModel data : datas) {
            // insert the items to database
            values = new ContentValues();

            values.put("description", data.getDescription());
            if (autoDownload) {
                values.put("autodownload", 1);
            }
            values.put("link", data.getLink());
            String imageUrl = data.getImageUrl();
            if (imageUrl != null && imageUrl.length() > 0) {
                values.put("imageurl", imageUrl);
            }
            values.put("path", data.path);
            values.put("pubdate", data.getPubDate());
            values.put("title", data.getTitle());
            // Priorities count down in list order, so the first item ranks highest. For example,
            // 500, 499 and 498 for three items.
            values.put("priority", maxPriority--);
            id = db.insert("feed_items", null, values);
            if (id != -1L) {
                cnt++;
            }
            // A failed insert leaves data.id at -1, and that item is not counted.
            data.id = id;
        }// end for

        return cnt;
    }

    public static int updateFeedItem(Context context, ContentValues values,
                                     String selection, String[] selectionArgs) {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase(context).getWritableDatabase();
        // Returns the number of rows changed. Exceptions are not caught here.
        return db.update("feed_items", values, selection, selectionArgs);
    }


    /**
     * Whether any sub feed with the given parent feed is set to auto download.
     * @param context
     * @param parentFeedId
     * @return true if the given parent feed has sub-feeds set to auto download.
     */
    public static boolean isAnySubFeedAutoDownload(Context context, long parentFeedId) {
        // Get visible sub feeds whose AutoDownload is set
        String selection = "parentid=? AND autodownload=? AND invisible=?";

        String[] selectionArgs = new String[] {"" + parentFeedId, "1", "0"};
        Cursor cursor = queryFeed(context, null, selection, selectionArgs,null);

        int count = cursor.getCount();
        cursor.close();

        return count != 0;
    }

	public static Cursor queryFeedItem(Context context, String[] columns,
			String selection, String[] selectionArgs, String orderBy) {

		Cursor cur = null;

		try {
			DatabaseManager manager = DatabaseManager.getInstance();
			SQLiteDatabase db = manager.getDatabase(context).getReadableDatabase();

			String groupBy = null;
			String having = null;
			
			cur = db.query("feed_items", columns, selection, selectionArgs, groupBy,
					having, orderBy);
		} catch (Exception e) {
		}
		return cur;
	}

	 /**
     * Remove all feed items from database.
     * 
     * @param context
     */
	public static void clearFeedItems(Context context) {
		// Each database is cleared in its own try, so a failure on one still clears the other.
		try {
            InternalDatabaseHelper internalDatabaseHelper = InternalDatabaseHelper.getInstance(context);
            internalDatabaseHelper.getWritableDatabase().delete("feed_items", null, null);
		} catch (Exception e) {
		}
		try {
			SdcardDatabaseHelper sdcardDatabaseHelper = SdcardDatabaseHelper.getInstance(context);
			sdcardDatabaseHelper.getWritableDatabase().delete("feed_items", null, null);

			DatabaseManager manager = DatabaseManager.getInstance();

			// The external database is closed again only when it is not the one DatabaseManager
			// uses for feed items.
			if (manager.getDatabase(context) != sdcardDatabaseHelper) {
				// The external db is not the one in use, so close it again.
				SdcardDatabaseHelper.tryToClose();
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Get all of the count of sub feed set auto download
	 * 
	 * @param context
	 * @param parentFeedID
	 * @return an int value
	 */
	public static int countSubAutoDownloadFeed(Context context, long parentFeedID) {
		// Invisible sub feeds are included, and a failed query counts as 0.
		Cursor cur = queryFeed(context, null, "parentid=? AND autodownload=?", new String []{ "" + parentFeedID, "1" }, null);
		if(cur==null){
			return 0;
		}
		int cnt = cur.getCount();
		cur.close();
		return cnt;
	}
	
	/**
	 * Check if this feed is set auto download and not direct
	 * 
	 * @param context
	 * @param feedID
	 * @return true if the feed is set to auto download
	 */
	public static boolean isFeedAutoDownload(Context context, long feedID) {
		try{
			Cursor cur = queryFeed(context, null, "_id=? AND autodownload=? AND direct=?", new String[] { "" + feedID, "1", "0" }, null);
			if (cur != null) {
				// moveToFirst is true only when a row matches, so a direct feed always gives
				// false.
				boolean isAutoDownload = cur.moveToFirst(); 
				cur.close();
				return isAutoDownload;
			}
		}catch(Exception e){

		}

		return false;
	}
}
