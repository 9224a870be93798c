/*
 * Provides one shared open helper for a database file on external storage, holding only the feed
 * items table and its two indexes, with no feeds table. The constructor wraps the context so both
 * the path lookup and the open call resolve to the file DatabaseManager returns, and the
 * open-helper version checks run against that file. Caching and closing follow the internal
 * helper's rules: a closed or missing instance is replaced. Upgrades and reset drop the table and
 * recreate it empty.
 */
package com.talvito.news.newzealand.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SdcardDatabaseHelper extends DatabaseHelper {

    private static SdcardDatabaseHelper instance;

    public synchronized static SdcardDatabaseHelper getInstance(Context context) {
        if( instance == null || instance.isClosed()) {
            instance = new SdcardDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private SdcardDatabaseHelper(final Context context) {
        // open the database file on external storage instead of the app's database directory
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                // The requested name is ignored; the file comes only from DatabaseManager.
                return DatabaseManager.getInstance().getExternalDatabaseFile(context);
            }

            @Override
            public SQLiteDatabase openOrCreateDatabase(
                    String name, int mode, SQLiteDatabase.CursorFactory factory) {
                File dbFile = DatabaseManager.getInstance().getExternalDatabaseFile(context);
                // Mode and factory are ignored as well; CREATE_IF_NECESSARY creates a missing file
                // on first open, which then reads as version 0 and leads to onCreate.
                return SQLiteDatabase.openDatabase(
                    dbFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }
        } , DatabaseManager.getInstance().getExternalDatabaseName(context), null, DatabaseHelper.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DatabaseHelper.SQL_CREATE);
        db.execSQL(DatabaseHelper.SQL_CREATE_PATH_INDEX);
        db.execSQL(DatabaseHelper.SQL_CREATE_PATH_AND_LINK_INDEX);
        // Writes DATABASE_VERSION into the file, so later opens compare against it and call
        // onUpgrade when the constant is raised.
        db.setVersion(DatabaseHelper.DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // at the moment, just drop the feed items table, then rebuild it.
        db.execSQL(SQL_DROP_PATH_INDEX);
        db.execSQL(SQL_DROP_PATH_AND_LINK_INDEX);
        db.execSQL(SQL_DROP);
        // Rebuilding through onCreate also stores the current version again.
        onCreate(db);
    }

    public synchronized void reset() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DatabaseHelper.SQL_DROP_PATH_INDEX);
        db.execSQL(DatabaseHelper.SQL_DROP_PATH_AND_LINK_INDEX);
        db.execSQL(DatabaseHelper.SQL_DROP);
        db.execSQL(DatabaseHelper.SQL_CREATE);
        db.execSQL(DatabaseHelper.SQL_CREATE_PATH_INDEX);
        db.execSQL(DatabaseHelper.SQL_CREATE_PATH_AND_LINK_INDEX);
        db.close();
    }
    
    public synchronized static void tryToClose() {
        if (null != instance) {
            instance.close();
            instance = null;
        }
    }

    public synchronized static void deleteDatabase(Context context) {
        if( instance != null ) {
            instance.close();
        }
        File dbFile = DatabaseManager.getInstance().getExternalDatabaseFile(context.getApplicationContext());
        if( null != dbFile && dbFile.exists() ) {
            try {
                // A delete that fails or throws is ignored, and instance is cleared regardless, so
                // the next getInstance opens or recreates whatever file is then at that path.
                dbFile.delete();
            } catch (Exception e) {
            }
        }
        instance = null;
    }
}
