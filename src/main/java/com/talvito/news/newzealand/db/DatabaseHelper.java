/*
 * Defines the SQL for the feed item and feed tables and their indexes, and adds an abstract
 * SQLiteOpenHelper base that records whether the helper is closed. close() sets the flag and
 * onOpen() clears it, so isClosed() reflects the most recent of those two calls. Subclasses supply
 * the database name and version through one of the two constructors.
 */
package com.talvito.news.newzealand.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * When passed as the version argument, raising this makes SQLiteOpenHelper call onUpgrade for
     * databases created at a lower version.
     */
    public static final int DATABASE_VERSION = 2;
    
    public static final String SQL_DROP = "DROP TABLE IF EXISTS feed_items;";
    
    /**
     * Defaults mark inserted items as unread and new (IS_NEW 1), not auto-downloaded, with zero
     * priority and added time unless the insert sets them.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + FeedItem.TABLE_NAME + " ("
        + FeedItem._ID + " INTEGER PRIMARY KEY,"
        + FeedItem.CONTENT  +  " TEXT,"
        + FeedItem.DESCRIPTION  + " TEXT,"
        + FeedItem.IMAGE + " BLOB,"
        + FeedItem.IMAGE_URL + " TEXT,"
        + FeedItem.LINK + " TEXT,"
        + FeedItem.PATH + " TEXT,"
        + FeedItem.PUB_DATE + " TEXT,"
        + FeedItem.TITLE + " TEXT,"
        + FeedItem.READ + " INTEGER DEFAULT 0,"
        + FeedItem.AUTO_DOWNLOAD  + " INTEGER DEFAULT 0,"
        + FeedItem.IS_NEW  + " INTEGER DEFAULT 1,"
        + FeedItem.ADDED_TIME  + " INTEGER DEFAULT 0,"
        + FeedItem.PRIORITY + " INTEGER DEFAULT 0"
        + ");";
    
    public static final String SQL_CREATE_PATH_INDEX = "CREATE INDEX path_index ON "
        + FeedItem.TABLE_NAME + "(" + FeedItem.PATH + ");";

    public static final String SQL_DROP_PATH_INDEX = "DROP INDEX IF EXISTS path_index;";

    /**
     * Makes each (path, link) pair unique, so inserting a duplicate pair hits a constraint
     * conflict; SQLite treats NULLs as distinct, so rows with a null link are not deduplicated.
     */
    public static final String SQL_CREATE_PATH_AND_LINK_INDEX = "CREATE UNIQUE INDEX path_and_link_index ON "
            + FeedItem.TABLE_NAME + "(" + FeedItem.PATH + "," + FeedItem.LINK+ ");";

    public static final String SQL_DROP_PATH_AND_LINK_INDEX = "DROP INDEX IF EXISTS path_and_link_index;";

    /**
     * Unlike feed items, feeds default to AUTO_DOWNLOAD 1, and a feed inserted without a parent
     * gets PARENT_ID -1 rather than NULL.
     */
    public static final String SQL_FEED_CREATE = "CREATE TABLE " + Feed.TABLE_NAME + " ( "
            + Feed._ID + " INTEGER PRIMARY KEY, "
            + Feed.NAME + " TEXT, "
            + Feed.DIRECT + " INTEGER DEFAULT 0, "
            + Feed.ICON + " TEXT, "
            + Feed.ICON_DATA + " BLOB, "
            + Feed.LEAF + " INTEGER DEFAULT 0, "
            + Feed.MOBILE + " INTEGER DEFAULT 0, "
            + Feed.POSITION + " INTEGER DEFAULT 0, "
            + Feed.INVISIBLE + " INTEGER DEFAULT 0, "
            + Feed.PARENT_ID + " INTEGER DEFAULT -1, "
            + Feed.DEFAULT + " INTEGER DEFAULT 0, "
            + Feed.AUTO_DOWNLOAD + " INTEGER DEFAULT 1, "
            + Feed.URL +" TEXT "
            + ");";

    public static final String SQL_FEED_DROP = "DROP TABLE IF EXISTS " + Feed.TABLE_NAME;

    /**
     * Starts false, so isClosed() returns false even before the first open.
     */
    private boolean isClosed;

    
    public DatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version,
            DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }

    @Override
    public synchronized void close() {
        super.close();
        isClosed = true;
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        isClosed = false;
    }
    
    public boolean isClosed() {
        return isClosed;
    }
    
}
