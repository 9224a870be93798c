package com.talvito.news.newzealand.db;

import android.provider.BaseColumns;

public class FeedItem implements BaseColumns {

    public static final String TABLE_NAME = "feed_items";
    
    // title of the feed item
    public static final String TITLE = "title";

    // link to web page
    public static final String LINK = "link";

    // description of feed item
    public static final String DESCRIPTION = "description";

    // content of feed item
    public static final String CONTENT = "content";

    // store image data
    public static final String IMAGE = "image";

    // image url of the feed item
    public static final String IMAGE_URL = "imageurl";
    
    // store local image path
    public static final String PATH = "path";
    
    // priority of the feed item
    public static final String PRIORITY = "priority";
    
    // published date
    public static final String PUB_DATE = "pubdate";
    
    // whether it has been read
    public static final String READ = "read";
    
    // whether it could be downloaded by auto download
    public static final String AUTO_DOWNLOAD = "autodownload";
    
    // whether it is 'new'
    public static final String IS_NEW = "isnew";
    
    // time when item downloaded
    public static final String ADDED_TIME = "addedtime";
}
