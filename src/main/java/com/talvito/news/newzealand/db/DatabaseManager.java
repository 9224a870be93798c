/*
 * Singleton that picks the database helper to use and builds the database names and the external
 * file location. getDatabase asks NewsApplication whether the SD-card database is enabled and
 * returns the matching helper. Both name methods derive "<app_name>.db" from resources.
 */
package com.talvito.news.newzealand.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.talvito.news.newzealand.NewsApplication;
import com.talvito.news.newzealand.R;

import java.io.File;

public class DatabaseManager {
    /**
     * Created eagerly when the class loads, so getInstance() needs no locking.
     */
    private static DatabaseManager instance = new DatabaseManager();
    
    private DatabaseManager() {
    }
    
    public static DatabaseManager getInstance() {
        return instance;
    }
    
    public SQLiteOpenHelper getDatabase(Context context) {
        // The setting is checked on every call, so changing it switches the helper returned by the
        // next call.
        return (NewsApplication.getInstance().isUseSdcardDatabase(context)) ?  SdcardDatabaseHelper.getInstance(context) : InternalDatabaseHelper.getInstance(context) ;
    }
    
    public String getInternalDatabaseName(Context context) {
        return context.getResources().getString(R.string.app_name) + ".db";
    }
    
    /**
     * Returns null unless the storage state is exactly MEDIA_MOUNTED; a read-only mount also
     * yields null. With app_name "News", the result is "<external dir>/News.db".
     */
    public File getExternalDatabaseFile(Context context) {
        File sdcardFile = null;
        String sdcardStatus = Environment.getExternalStorageState();
        if ( sdcardStatus.equals(Environment.MEDIA_MOUNTED) ) {
            File path = Environment.getExternalStorageDirectory();
            sdcardFile = new File(path, getExternalDatabaseName(context));
        }
        return sdcardFile;
        
    }
    
    public String getExternalDatabaseName(Context context) {
        return context.getString(R.string.app_name) + ".db";
    }
}
