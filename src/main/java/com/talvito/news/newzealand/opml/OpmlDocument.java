package com.talvito.news.newzealand.opml;

import java.util.ArrayList;

public class OpmlDocument {
	public String title;
	public ArrayList<OpmlOutline> outlines;
}
