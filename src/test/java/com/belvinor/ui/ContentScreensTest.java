/*
 * Drives content screens through BelviNorTabActivity after AppTestBase.start, for restaurants 1001
 * and 1002 of the content server. The tests assert on shown texts, fragment types and the intents
 * that screens start. Tabs outside the bottom bar open through the More list or the left menu, and
 * each test waits for its fragment and data before acting. Some cases check failure paths: a
 * detail reply arriving after leaving, a reload against a stopped server, and a refresh that gets
 * an error reply.
 */
package com.belvinor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.belvinor.util.ALCSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Events, Favorites, Links, RSS with its right menu, Banners and the image pager, each started from LoginActivity. */
public class ContentScreensTest extends AppTestBase {

	private ListView list(String type) {
		// Tab fragments here are ListFragments tagged with the tab type; the cast fails for any
		// other fragment.
		return ((ListFragment) frag(type)).getListView();
	}

	/** Opens a tab of the More list and waits for its fragment. */
	private void openMore(String type) throws InterruptedException {
		activity.toggleMoreTab(activity.getTabPosition(type), activity.getMoreTabPosition());
		waitUntil(() -> frag(type) != null);
	}

	private Intent nextStarted() {
		// Each call removes the intent it returns from Robolectric's queue of started activities.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void eventTapOpensItsPage() throws InterruptedException {
		start("1001");
		// Waiting for one title first means the list has its data before its rows are read.
		waitUntil(() -> texts(list("Event")).contains("Bake Sale"));
		ListView list = list("Event");
		assertTrue(texts(list).contains("Jazz Night"));

		click(list, "Jazz Night");
		waitUntil(() -> tabView("Event").findViewById(id("detail_webview")) != null);
		WebView page = (WebView) tabView("Event").findViewById(id("detail_webview"));
		// The page counts as loaded once the WebView's last URL contains the event's image name;
		// the HTML written to event_temp.html carries the title and text.
		waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("event11_preview_1.png"));
		String html = FileLoader.getCacheJSONResponseFileAsString("event_temp.html");
		assertTrue(html, html.contains("Jazz Night") && html.contains("Three sets of jazz from 8 pm."));

		activity.onBackPressed();
		waitUntil(() -> frag("Event") instanceof EventFragment
				&& texts(list("Event")).contains("Bake Sale"));

		// Leaving before the detail reply arrives: the late reply is dropped.
		click(list("Event"), "Jazz Night");
		// Running the pending transaction now puts the detail fragment on the back stack, so the
		// back press leaves it before its reply arrives; finishRequests then lets the reply come
		// in.
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.onBackPressed();
		finishRequests();
		assertTrue(frag("Event") instanceof EventFragment);
	}

	@Test
	public void sameVersionKeepsTheCachedEventsAndReloadFetchesThem() throws Exception {
		// The server's own reply, with one title changed, is cached, so cache and server share a
		// version and the app should keep showing the cached list.
		try (InputStream in = new URL(ALCSettings.getApiURL() + "v2/events.php?rid=1001&api_ver=3").openStream()) {
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			FileLoader.cacheJSONResponseAsFile(reply.replace("Jazz Night", "Cached Night"), FileCache.EVENT_JSON());
		}
		start("1001");
		waitUntil(() -> texts(list("Event")).contains("Cached Night"));
		// idle runs only tasks due now, without moving the clock, giving the version check time to
		// land before the text is checked again.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(texts(list("Event")).contains("Cached Night"));

		// The header's first right button reloads, and the fetched list brings back the server's
		// title.
		activity.getHeaderRightBtn1(37, 37).performClick();
		waitUntil(() -> texts(list("Event")).contains("Jazz Night"));
	}

	@Test
	public void favouriteFromMenuDetailIsListedAndRemoved() throws InterruptedException {
		start("1001");
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Menu");
		waitUntil(() -> activity.findViewById(id("category_grid")) != null);
		// The grid is wrapped by a pull-to-refresh view; getRefreshableView returns the GridView
		// inside.
		GridView grid = ((PullToRefreshGridView) activity.findViewById(id("category_grid"))).getRefreshableView();
		waitUntil(() -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitUntil(() -> frag("Menu") instanceof SubMenuFragment
				&& texts(list("Menu")).contains("Espresso"));
		click(list("Menu"), "Espresso");
		waitUntil(() -> frag("Menu") instanceof MenuDetailFragment);
		// The fourth header button on a detail marks the item as a favourite; pressed again from
		// Favorites, it removes it.
		activity.getHeaderRightBtn4(37, 37).performClick();

		openMore("Favorite");
		waitUntil(() -> texts(list("Favorite")).contains("Espresso"));
		ListView favourites = list("Favorite");
		assertEquals(2, favourites.getAdapter().getCount());

		click(favourites, "Espresso");
		waitUntil(() -> frag("Favorite") instanceof MenuDetailFragment);
		activity.getHeaderRightBtn4(37, 37).performClick();
		waitUntil(() -> frag("Favorite") instanceof FavoriteFragment);
		assertEquals(0, list("Favorite").getAdapter().getCount());
		// With the list empty, the no_favorites view is shown.
		assertEquals(View.VISIBLE, tabView("Favorite").findViewById(id("no_favorites")).getVisibility());
	}

	@Test
	public void linksOpenTheWebPageAndTheMap() throws InterruptedException {
		start("1001");
		openMore("Links");
		waitUntil(() -> texts(list("Links")).contains("Directions"));
		ListView list = list("Links");
		assertTrue(texts(list).containsAll(List.of("Our website", "Write to us", "Call us")));

		click(list, "Our website");
		Intent web = nextStarted();
		assertEquals(DetailsWebViewActivity.class.getName(), web.getComponent().getClassName());
		// The web page activity is built from the recorded intent to check the URL its WebView
		// loads.
		Activity page = Robolectric.buildActivity(DetailsWebViewActivity.class, web).setup().get();
		WebView webView = (WebView) page.findViewById(id("webview"));
		assertEquals("https://example.com/harbour", shadowOf(webView).getLastLoadedUrl());

		click(list, "Directions");
		Intent map = nextStarted();
		assertEquals(BasicMapActivity.class.getName(), map.getComponent().getClassName());
		// The map activity gets the link's title and address as extras.
		assertEquals("Directions", map.getStringExtra(LinksFragment.TITLE));
		assertEquals("1 Harbour Road, London", map.getStringExtra(LinksFragment.ADDRESS));
	}

	@Test
	public void rssFeedsOnTheRightMenuAndAnItemOpensItsPage() throws InterruptedException {
		start("1001");
		openMore("RSS");
		waitUntil(() -> texts(list("RSS")).contains("Winter menu"));
		ListView items = list("RSS");
		assertTrue(texts(items).contains("New roast arrives"));
		// On the RSS tab, the first header button opens the right sliding menu that lists the
		// feeds.
		activity.getHeaderRightBtn1(46, 38).performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		ListView menu = list("right_menu");
		waitUntil(() -> texts(menu).containsAll(List.of("Café news", "Harbour blog (Atom)")));

		// Choosing a feed closes the menu and replaces the items with that feed's items.
		click(menu, "Harbour blog (Atom)");
		assertTrue(!activity.getSlidingMenu().isMenuShowing());
		waitUntil(() -> texts(items).contains("Meet our baker"));
		assertTrue(!texts(items).contains("Winter menu"));

		click(items, "Meet our baker");
		Intent page = nextStarted();
		// The item's page is passed in launch_url, with the RSS web view type.
		assertEquals("https://example.com/harbour/baker", page.getStringExtra("launch_url"));
		assertEquals(DetailsWebViewActivity.WebViewType.RSS, page.getSerializableExtra("webview_type"));

		// A links reply that cannot be read (here an error reply) ends the refresh and its spinner.
		GlobalVariables.getInstance().setRestaurantId("9999");
		RSSFragment rss = (RSSFragment) frag("RSS");
		// onRefresh is called as the pull gesture would call it.
		rss.onRefresh(rss.getPullToRefreshListView());
		waitUntil(() -> "Unable to read this feed.".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the loading view is gone, not left spinning.
		assertEquals(View.GONE, tabView("RSS").findViewById(id("loading_view")).getVisibility());
	}

	@Test
	public void bannersShowTheirPages() throws InterruptedException {
		start("1002");
		openFromLeftMenu("Banners");
		ViewPager pager = (ViewPager) tabView("Banners").findViewById(id("view_pager"));
		// The pager holds 20 pages and opens on page 10.
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 20);
		assertEquals(10, pager.getCurrentItem());
		// Pages are tagged with their image file names; a drawable on the image means it has
		// loaded.
		assertTrue(pager.findViewWithTag("banner92_1.png") != null);
		ImageView image = (ImageView) pager.findViewWithTag("banner91_1.png");
		waitUntil(() -> image.getDrawable() != null);

		// Five seconds of looper time move the pager one page, from 10 to 11.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(11, pager.getCurrentItem());

		// A scroll reported for a page whose view is not built yet; then a reload that fails.
		((BannersFragment) frag("Banners")).onPageScrolled(16, 0.5f, 0);
		// With the server stopped, the reload fails: the loading view shows, then hides, and
		// paging goes on from 11 to 12.
		rule.getServer().stop();
		activity.getHeaderRightBtn1(37, 37).performClick();
		View loading = tabView("Banners").findViewById(id("promo_loading_view"));
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitUntil(() -> loading.getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(12, pager.getCurrentItem());
	}

	@Test
	public void articleGalleryOpensTheImagePager() throws InterruptedException {
		start("1002");
		openFromLeftMenu("Wordpress");
		waitUntil(() -> texts(list("Wordpress")).contains("New shops open"));
		click(list("Wordpress"), "New shops open");
		waitUntil(() -> tabView("Wordpress").findViewById(id("detail_webview")) != null);
		WebView page = (WebView) tabView("Wordpress").findViewById(id("detail_webview"));
		// The page's gallery link is handed to its WebViewClient as a tap would hand it, and the
		// intent this starts is built as ImagePagedActivity below.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "inapp://gallery");

		// Built from the recorded intent, the image pager shows its position and caption.
		Activity images = Robolectric.buildActivity(ImagePagedActivity.class, nextStarted()).setup().get();
		List<String> texts = texts(images.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("1 of 1", "The new shops")));
	}
}
