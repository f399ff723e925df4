package com.belvinor.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.belvinor.GlobalVariables;
import com.belvinor.util.ALCSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class JSONResponseParseHandlerTest {
	private final JSONResponseParseHandler handler = new JSONResponseParseHandler(null);

	@Test
	public void themeParsesAndSetsTheGlobalTheme() {
		ThemeInfo theme = handler.parseThemeInfoResponse("{\"version\":\"3\",\"api_version\":\"4\",\"account_state\":1,"
				+ "\"layout\":\"left_sliding\",\"admob_show\":\"0\",\"colors\":{\"bg\":\"#112233\",\"header_bg\":\"#000000\",\"title_font\":\"#000000\","
				+ "\"description_font\":\"#000000\",\"menu_category_bg\":\"#000000\",\"slide_header_bg\":\"#445566\"},"
				+ "\"fonts\":{\"title\":\"serif\",\"title_size\":18},\"header_image\":{\"url\":\"http://h/i.png\",\"date\":\"7\"},"
				+ "\"tabs\":[{\"type\":\"Event\",\"title\":\"News\"},{\"type\":\"Menu\"}]}");
		assertEquals(1, theme.getAccoutState());
		assertEquals("left_sliding", theme.getLayout());
		assertEquals("#445566", theme.getSlideHeaderBG());
		assertEquals("News", theme.getTabsList().get(0).getTitle());
		assertEquals(2, theme.getTabsList().size());

		GlobalVariables.createInstance();
		GlobalVariables.getInstance().setThemeInfo(theme);
		handler.updateThemeInfo();
		assertEquals(Color.parseColor("#112233"), ALCSettings.BG_COLOR);
		assertEquals(18, (int) ALCSettings.TITLE_FONT_SIZE);
		assertEquals("header_7.png", GlobalVariables.getInstance().getHeaderImageName());
	}

	@Test
	public void eventsKeepIndexZeroForTheAdRow() {
		EventInfo info = handler.parseEventResponse("{\"version\":\"1\",\"events\":[{\"news_id\":\"12\",\"title\":\"Jazz\","
				+ "\"event_date\":\"2026-12-24 20:00:00\",\"latitude\":\"1.5\",\"longitude\":\"\"}]}");
		assertEquals(2, info.getEventsList().size());
		Event event = info.getEventsList().get(1);
		assertEquals("12", event.getNewsID());
		assertEquals("", event.getShareURL());
		assertEquals(1.5, event.getLatitude(), 0);
		assertTrue(Double.isNaN(event.getLongitude()));
	}

	@Test
	public void badRepliesParseToNull() {
		assertNull(handler.parseEventResponse("<html>500</html>"));
		assertNull(handler.parseMenuResponse("{\"error_code\":\"0\",\"error_message\":\"no rid\"}", false));
	}

	@Test
	public void versionsAreCompared() {
		String cache = "{\"version\":\"5\",\"events\":[]}";
		assertTrue(handler.isServerAndCacheVersionSame("{\"version\":\"5\"}", cache));
		assertFalse(handler.isServerAndCacheVersionSame("{\"version\":\"6\"}", cache));
	}

	@Test
	public void guestbookPostsCarryTheirPaging() {
		PostInfo info = handler.parseGuestBookPostsResponse("{\"version\":\"1\",\"current_page\":1,\"total_pages\":3,"
				+ "\"posts\":[{\"pid\":\"8\",\"comments_count\":\"2\"}]}");
		assertEquals(3, info.getTotalPageCount());
		assertEquals("2", info.getPostList().get(0).getCommentsCount());
	}

	@Test
	public void wordpressPagesAndCategoriesParse() {
		ArticleInfo info = WPArticlesParser.parseArticles("{\"current_page\":2,\"total_pages\":2,\"posts\":[{\"id\":\"5\","
				+ "\"images\":[{\"detail_url\":\"http://h/1.png\"}]}]}");
		assertEquals(2, info.getTotalPageCount());
		assertTrue(info.getArticleList().get(0).isGImagesAvailable());
		assertEquals("News", WPArticlesParser.parseCategories("{\"categories\":[{\"id\":\"3\",\"title\":\"News\"}]}").get(0).get("title"));
	}

	@Test
	public void badWordpressRepliesParseToNull() {
		assertNull(WPArticlesParser.parseArticles("<html>404</html>"));
		assertNull(WPArticlesParser.parseComments("{\"error\":\"no post\"}"));
	}
}
