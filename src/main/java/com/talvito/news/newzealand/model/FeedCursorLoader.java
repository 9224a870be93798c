/*
 * Queries the feeds table for rows matching a caller-supplied selection, ordered by the position
 * column in a configurable direction.
 */
package com.talvito.news.newzealand.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvito.news.newzealand.db.InternalDatabaseHelper;

public class FeedCursorLoader extends SimpleCursorLoader {

	private String[] args;
	/**
	 * Appended after "position" as the ORDER BY direction; defaults to ascending.
	 */
	private String sort = "ASC";
	private String query;

	public FeedCursorLoader(Context context, String query, String[] args) {
		super(context);
		this.query = query;
		this.args = args;
	}

	public FeedCursorLoader(Context context, String query, String[] args,
			String sort) {
		this(context, query, args);
		this.sort = sort;
	}

	@Override
	public Cursor loadCursor() {
        SQLiteDatabase db = InternalDatabaseHelper.getInstance(getContext()).getReadableDatabase();
        // Null columns returns every column of each matching row.
        return db.query("feeds", null, query, args, null, null, "position " + sort);
	}

}
