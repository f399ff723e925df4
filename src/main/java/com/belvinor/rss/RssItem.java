/*
 * Plain holder whose package-private fields RssReader fills while parsing; a field stays null when
 * its tag is absent, except thumbnail.
 */
package com.belvinor.rss;

import java.util.Date;

/** One item of a feed; the thumbnail is "" when the item has none. */
public class RssItem {

	String title;
	String link;
	String description;
	String content;
	Date pubDate;
	/**
	 * Starting at "" lets the reader test length() so that only the first thumbnail found is kept.
	 */
	String thumbnail = "";

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getThumbnail() {
		return thumbnail;
	}
}
