/*
 * Feeds RssReader.read an RSS 2.0 document and an Atom document as text, and checks which elements
 * fill each RssItem field.
 */
package com.belvinor.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {

	@Test
	public void readsRss() throws Exception {
		RssFeed feed = RssReader.read("<rss version=\"2.0\"><channel><title>News</title><item>"
				+ "<title>First</title><link>http://127.0.0.1/1</link><description>Hello</description>"
				+ "<pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate>"
				+ "<enclosure url=\"http://127.0.0.1/a.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
		RssItem item = feed.getRssItems().get(0);
		assertEquals("First", item.getTitle());
		assertEquals("http://127.0.0.1/1", item.getLink());
		assertEquals("Hello", item.getDescription());
		// An RSS enclosure url becomes the item's thumbnail.
		assertEquals("http://127.0.0.1/a.mp3", item.getThumbnail());
		assertNotNull(item.getPubDate());
	}

	@Test
	public void readsAtom() throws Exception {
		RssFeed feed = RssReader.read("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title><entry>"
				+ "<title>Post</title><link rel=\"alternate\" href=\"http://127.0.0.1/p\"/>"
				+ "<updated>2026-12-15T10:00:00Z</updated><summary>Short</summary><content>Long</content></entry></feed>");
		assertEquals(1, feed.getRssItems().size());
		RssItem item = feed.getRssItems().get(0);
		assertEquals("Post", item.getTitle());
		// In Atom the link comes from the href of the alternate link element.
		assertEquals("http://127.0.0.1/p", item.getLink());
		// getContent takes <content>, not <summary>.
		assertEquals("Long", item.getContent());
		// An entry without an enclosure gives an empty thumbnail rather than null.
		assertEquals("", item.getThumbnail());
		// The timestamp is read from <updated>, whose trailing Z makes it UTC.
		assertEquals(1797328800000L, item.getPubDate().getTime());
	}
}
