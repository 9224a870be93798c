/*
 * Queries the feed_items table with caller-supplied selection, arguments and ordering, returning
 * every column.
 */
package com.talvito.news.newzealand.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvito.news.newzealand.db.DatabaseManager;

public class FeedItemCursorLoader extends SimpleCursorLoader {

	private String selection;
	private String[] selectionArgs;
	private String orderBy;

	public FeedItemCursorLoader(Context context, String selection, String[] selectionArgs, String orderBy) {
		super(context);
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.orderBy = orderBy;
	}

	@Override
	protected Cursor loadCursor() {
        // Opens a readable database through DatabaseManager on each load.
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(getContext()).getReadableDatabase();
        // A null selection returns every row; a null orderBy leaves row order undefined.
        return db.query("feed_items", null, selection, selectionArgs, null, null, orderBy);
	}
}
