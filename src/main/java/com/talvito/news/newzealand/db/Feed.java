package com.talvito.news.newzealand.db;

import android.provider.BaseColumns;

public class Feed implements BaseColumns {

    public static final String TABLE_NAME = "feeds";
    
    // name of the feed
    public static final String NAME = "name";

    // url to get feed
    public static final String URL = "url";

    // whether it is web direct source
    public static final String DIRECT = "direct";

    // whether it is a leaf feed
    public static final String LEAF = "leaf";

    // icon for the feed
    public static final String ICON = "icon";

    // whether it could be downloaded by auto download
    public static final String AUTO_DOWNLOAD = "autodownload";

    // whether shows on mobile device
    public static final String MOBILE = "mobile";

    // store icon data
    public static final String ICON_DATA = "icondata";
    
    // position of the feed
    public static final String POSITION = "position";
    
    // invisible
    public static final String INVISIBLE = "invisible";
    
    // parentid
    public static final String PARENT_ID = "parentid";
    
    public static final String DEFAULT = "defaultsource";
}
