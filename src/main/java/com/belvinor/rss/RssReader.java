/*
 * Walks the XML with one pull parser. It opens an RssItem at each item or entry start tag and adds
 * it to the feed at the matching end tag. Child tags are read only while an item is open, so
 * channel-level title and link tags are skipped. Pull-parser errors are rethrown as SAXException.
 */
package com.belvinor.rss;

import android.util.Xml;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads an RSS 2.0 or Atom feed; the thumbnail is the first enclosure or media URL. */
public class RssReader {

	public static RssFeed read(String xml) throws SAXException, IOException {
		RssFeed feed = new RssFeed();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			RssItem item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// getName is null for text events; the equals calls below take that without
				// failing.
				String name = parser.getName();
				// Tested before the non-start-tag skip, because these end tags must close the item
				// while every other non-start event is ignored.
				if (event == XmlPullParser.END_TAG && item != null && ("item".equals(name) || "entry".equals(name))) {
					feed.getRssItems().add(item);
					item = null;
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("item".equals(name) || "entry".equals(name)) {
					item = new RssItem();
				} else if (item == null) {
					continue;
				} else if ("title".equals(name)) {
					item.title = parser.nextText();
				} else if ("link".equals(name)) {
					String href = parser.getAttributeValue(null, "href");
					String rel = parser.getAttributeValue(null, "rel");
					// RSS links carry the URL as text. Atom links carry it in href, and only the
					// alternate or unmarked one is kept, so links with other rel values such as
					// self or enclosure are ignored.
					if (href == null) {
						item.link = parser.nextText();
					} else if (rel == null || "alternate".equals(rel)) {
						item.link = href;
					}
				} else if ("description".equals(name) || "summary".equals(name)) {
					item.description = parser.nextText();
				} else if ("content:encoded".equals(name) || "encoded".equals(name) || "content".equals(name)) {
					item.content = parser.nextText();
				} else if ("pubDate".equals(name)) {
					item.pubDate = parseDate(parser.nextText(), "EEE, dd MMM yyyy HH:mm:ss Z");
				} else if ("updated".equals(name) || "published".equals(name)) {
					// Brings Atom timestamps into the form the Z pattern parses: fractional
					// seconds are dropped, a trailing Z becomes +0000, and an offset such as
					// +05:30 loses its colon to become +0530.
					String text = parser.nextText().replaceAll("\\.\\d+", "").replace("Z", "+0000")
							.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
					item.pubDate = parseDate(text, "yyyy-MM-dd'T'HH:mm:ssZ");
				} else if (item.thumbnail.length() == 0 && ("enclosure".equals(name)
						|| "media:thumbnail".equals(name) || "media:content".equals(name))) {
					String url = parser.getAttributeValue(null, "url");
					item.thumbnail = url == null ? "" : url;
				}
			}
		} catch (XmlPullParserException e) {
			throw new SAXException(e);
		}
		return feed;
	}

	/**
	 * Text that doesn't match gives null, so a bad date leaves pubDate null rather than aborting
	 * the feed; Locale.US keeps English day and month names parsing whatever the device locale.
	 */
	private static Date parseDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
