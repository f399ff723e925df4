/*
 * Holds a feed's items in the order the reader adds them; callers add to the returned list
 * directly.
 */
package com.belvinor.rss;

import java.util.ArrayList;

public class RssFeed {

	private ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

	public ArrayList<RssItem> getRssItems() {
		return rssItems;
	}
}
