package com.talvito.news.newzealand.opml;

import java.util.ArrayList;

/**
 * Data structure that encapsulates an Opml document
 */
public class OpmlDocument {
	public String title;
	public ArrayList<OpmlOutline> outlines;
}
