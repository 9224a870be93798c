/*
 * Mutable tree node describing a feed source, with child sources held in subFeeds.
 */
package com.talvito.news.newzealand.model;

import java.util.ArrayList;
import java.util.List;

public class FeedSourceModel {
	
	public String name;
	public boolean direct;
	public String icon;

	public byte [] iconData;
	public boolean leaf;
	public String url;
	public boolean invisible;
	/**
	 * Defaults to -1 until a parent is assigned.
	 */
	public int parentFeed = -1;
	public boolean isAutoDownload;
	public boolean mobile;
	public boolean isDefault;
	
	public List<FeedSourceModel> subFeeds = new ArrayList<FeedSourceModel>();

}
