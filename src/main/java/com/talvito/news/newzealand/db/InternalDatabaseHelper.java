/*
 * Keeps one shared open helper for the database in the app's own database directory, under the
 * name DatabaseManager gives. That database holds the feed items table with its path and
 * path-and-link indexes, plus the feeds table. getInstance replaces the cached helper whenever it
 * is missing or reports closed, so callers after tryToClose or deleteDatabase get a new one. Both
 * onUpgrade and reset drop the indexes and tables and rebuild them empty, so every stored row is
 * lost.
 */
package com.talvito.news.newzealand.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class InternalDatabaseHelper extends DatabaseHelper {
    
    private static InternalDatabaseHelper instance;
    
    public synchronized static InternalDatabaseHelper getInstance(Context context) {
        if( null == instance || instance.isClosed() ) {
            // The application context is used so the static field never keeps a shorter-lived
            // context, such as an activity, alive.
            instance = new InternalDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
    
    private InternalDatabaseHelper(Context context) {
        super(context, DatabaseManager.getInstance().getInternalDatabaseName(context), null, DatabaseHelper.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DatabaseHelper.SQL_CREATE);
        db.execSQL(DatabaseHelper.SQL_CREATE_PATH_INDEX);
        db.execSQL(DatabaseHelper.SQL_CREATE_PATH_AND_LINK_INDEX);
        db.execSQL(DatabaseHelper.SQL_FEED_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // at the moment, just drop the tables, then rebuild them.
        db.execSQL(SQL_DROP_PATH_INDEX);
        // Any upgrade, whatever oldVersion is, discards all feeds and items; each index is dropped
        // before the table it belongs to.
        db.execSQL(SQL_DROP_PATH_AND_LINK_INDEX);
        db.execSQL(SQL_DROP);
        db.execSQL(SQL_FEED_DROP);
        onCreate(db);
    }

    public synchronized void reset() {
        SQLiteDatabase db = getWritableDatabase();    
        db.execSQL(DatabaseHelper.SQL_DROP_PATH_INDEX);
        db.execSQL(DatabaseHelper.SQL_DROP_PATH_AND_LINK_INDEX);
        db.execSQL(DatabaseHelper.SQL_DROP);
        db.execSQL(DatabaseHelper.SQL_FEED_DROP);
        db.execSQL(DatabaseHelper.SQL_CREATE);
        db.execSQL(DatabaseHelper.SQL_CREATE_PATH_INDEX);
        db.execSQL(DatabaseHelper.SQL_CREATE_PATH_AND_LINK_INDEX);
        db.execSQL(DatabaseHelper.SQL_FEED_CREATE);
        // After this close, the next call through the helper for a database reopens it.
        db.close();
    }
    
    public synchronized static void tryToClose() {
        if (null != instance) {
            instance.close();
            instance = null;
        }
    }
    
    public static boolean isInternalDatabaseExists( Context context) {
        String name = DatabaseManager.getInstance().getInternalDatabaseName(context);
        File f = context.getDatabasePath(name);
        return f != null && f.exists();
    }

    public synchronized static void deleteDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        if( instance != null ) {
            instance.close();
        }
        // The file is deleted only when it exists; clearing instance afterwards makes the next
        // getInstance build a helper whose first open runs onCreate on a new file.
        if( isInternalDatabaseExists(appContext) ) {
            appContext.deleteDatabase(DatabaseManager.getInstance().getInternalDatabaseName(appContext));
        }
        instance = null;
    }
}
