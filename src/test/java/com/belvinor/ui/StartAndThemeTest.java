/*
 * Starts BelviNorTabActivity for the sample restaurants 1001 to 1004 and checks what start-up
 * shows: the tab bar or the left sliding menu, the freestyle page, the expired and
 * connection-error views, an offline start from the cached theme, the exit and logout flows, the
 * push question, badges and store links. The helpers at the top read views of whatever activity
 * the `activity` field holds at that moment. Several tests finish the activity, edit the cached
 * theme.json through FileLoader and start again, so the second start reads the edited cache.
 * Cutting the ConnectivityManager's active network makes that restart work from the cache alone.
 */
package com.belvinor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.util.ALCSettings;
import com.parse.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;

import stubserver.ContentServer;

/** Start-up jobs: layouts, expired/error views, offline cache, exit, logout, push question, badges, store links. */
public class StartAndThemeTest extends AppTestBase {
	/**
	 * Reads the current `activity` field on every call, so lookups follow the new activity after a
	 * test rebuilds the controller.
	 */
	private View view(String id) {
		return activity.findViewById(id(id));
	}

	/**
	 * Finds the `tab_badge` view inside a tab indicator or a More list row, whichever view is
	 * passed in.
	 */
	private TextView badge(View row) {
		return (TextView) row.findViewById(id("tab_badge"));
	}

	private TabWidget tabs() {
		return (TabWidget) activity.findViewById(android.R.id.tabs);
	}

	/** The badge of a row of the More list (opened first). */
	private TextView moreRowBadge(int row) throws InterruptedException {
		// The More fragment appears asynchronously, so the adapter is read only after the fragment
		// exists. Calling `getView` with a null convertView inflates a fresh row, so the badge
		// reflects the adapter's data at this moment.
		activity.onMoreClick();
		waitUntil(() -> frag("More") != null);
		ListView list = (ListView) tabView("More").findViewById(android.R.id.list);
		return badge(list.getAdapter().getView(row, null, list));
	}

	@Test
	public void tabsLayoutShowsFourTabsAndMore() throws InterruptedException {
		start("1001");
		// Restaurant 1001 has 11 indicators: indexes 0 to 3 are shown and index 4 onward are
		// hidden. The last one, index 10, is the More tab. That leaves 11 - 4 - 1 = 6 tabs under
		// More, which matches the six rows that TabScreensTest expects in the More list.
		assertEquals(11, tabs().getTabCount());
		assertEquals(View.VISIBLE, tabs().getChildTabViewAt(3).getVisibility());
		assertEquals(View.GONE, tabs().getChildTabViewAt(4).getVisibility());
		assertEquals("More", ((TextView) tabs().getChildTabViewAt(10).findViewById(id("title"))).getText().toString());
	}

	@Test
	public void leftSlidingLayoutListsTabsInLeftMenu() throws InterruptedException {
		start("1002");
		// Restaurant 1002 uses the left sliding layout, so the tab bar is hidden and its 9 tabs
		// are listed as rows of the left menu fragment instead.
		assertEquals(View.GONE, tabs().getVisibility());
		ListView menu = (ListView) frag("left_menu").getView().findViewById(android.R.id.list);
		assertEquals(9, menu.getAdapter().getCount());
		// Row 4 of the left menu is the Wordpress tab; clicking it must both switch the current
		// tab type and show that tab's fragment.
		shadowOf(menu).performItemClick(4);
		assertEquals("Wordpress", activity.getCurrentTabType());
		assertTrue(frag("Wordpress").isVisible());
		// The tab's own header button (the right menu's) stays once the switch has settled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, view("btn_right1").getVisibility());
	}

	@Test
	public void freestyleHomeLoadsTemplateWithDownloadedImages() throws InterruptedException {
		start("1003");
		WebView page = (WebView) view("webview");
		// The page is loaded only after freestyleh.html has been written to the cache, so waiting
		// for its cache path to be the WebView's last URL also waits for the template to be
		// written.
		waitUntil(() -> FileLoader.getFilePath("freestyleh.html").equals(shadowOf(page).getLastLoadedUrl()));
		String html = FileLoader.getCacheJSONResponseFileAsString("freestyleh.html");
		assertTrue(html.contains("src='file://") && !html.contains("src='IMG1'"));
		assertEquals(View.VISIBLE, view("freestyle_frame").getVisibility());

		// Calling the WebViewClient directly stands in for a tap on a store link inside the
		// freestyle page. The link names restaurant 1003, section Event and item 31; it must open
		// EventDetailFragment and hide the freestyle frame.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ALCSettings.getApiURL() + "QRcodes/gotoStore.php?rid=1003&section=Event&itemid=31");
		waitUntil(() -> frag("Event") instanceof EventDetailFragment);
		assertEquals(View.GONE, view("freestyle_frame").getVisibility());
	}

	@Test
	public void unpaidRestaurantShowsExpiredViewWithAdminEmail() throws InterruptedException {
		// The stub ContentServer replies `account_state` 0 for any restaurant that has not been
		// passed to `markPaid`, and the app shows that as the expired view.
		startUnpaid("1001");
		waitUntil(() -> view("error_view").getVisibility() == View.VISIBLE);
		assertEquals("The account of this app has expired.", ((TextView) view("error_mssg")).getText().toString());
		// The expired view offers no reload button; the connection-error view in the next test
		// does.
		assertEquals(View.GONE, view("btn_theme_reload").getVisibility());
		view("btn_admin_email").performClick();
		// The admin-email button starts an intent that carries the mail intent in EXTRA_INTENT, so
		// the address is read from that inner intent.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("owner@harbour.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void stoppedServerShowsErrorAndReloadLoadsTheme() throws Exception {
		// Stopping the rule's server before start makes the theme request fail outright. That
		// yields the connection-error text instead of the expired text.
		rule.getServer().stop();
		startUnpaid("1001");
		waitUntil(() -> view("error_view").getVisibility() == View.VISIBLE);
		assertEquals("Unable to connect to the server. Please try again.", ((TextView) view("error_mssg")).getText().toString());

		// A new ContentServer is started on the port of the API URL, so the reload reaches it.
		// `markPaid` must come before the click, or the theme reply would carry `account_state` 0
		// and show the expired view again. The `finally` block stops the server so the port is
		// free for later tests.
		ContentServer server = ContentServer.start(new URL(ALCSettings.getApiURL()).getPort());
		try {
			server.markPaid("1001");
			view("btn_theme_reload").performClick();
			waitUntil(() -> frag("Event") != null);
			assertEquals(View.GONE, view("loading_frame").getVisibility());
		} finally {
			server.stop();
		}
	}

	/** A theme update in the slide layout keeps the open tab when the tabs were reordered. */
	@Test
	public void themeUpdateInSlideLayoutKeepsTheOpenTab() throws Exception {
		start("1002");
		activity.finish();
		// The cached theme's version is set to "old" and its tabs are reversed. The stub's version
		// is a hex hash of the content, so "old" never matches it and the later online check will
		// replace this cache.
		JSONObject theme = new JSONObject(FileLoader.getCacheJSONResponseFileAsString("theme.json")).put("version", "old");
		JSONArray tabs = theme.getJSONArray("tabs"), reversed = new JSONArray();
		for (int i = tabs.length() - 1; i >= 0; i--) {
			reversed.put(tabs.get(i));
		}
		FileLoader.cacheJSONResponseAsFile(theme.put("tabs", reversed).toString(), "theme.json");
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Without an active network, the rebuilt activity draws the reversed theme from cache. The
		// original network info is kept so it can be restored afterwards.
		shadowOf(network).setActiveNetworkInfo(null);
		// The controller is rebuilt with the old intent so the new activity opens the same
		// restaurant. The field is reassigned so `view()` and the other helpers read the new
		// activity.
		ActivityController<BelviNorTabActivity> controller = Robolectric.buildActivity(BelviNorTabActivity.class, activity.getIntent()).setup();
		activity = controller.get();
		waitUntil(() -> frag(activity.getCurrentTabType()) != null);
		openFromLeftMenu("Banners");

		shadowOf(network).setActiveNetworkInfo(online);
		// With the network back, this pause and resume is what the test relies on to check the
		// theme again. The wait covers both the cache losing "old" and the loading frame closing,
		// so the assertion sees the settled tab after the original order has returned.
		controller.pause().resume();
		waitUntil(() -> !FileLoader.getCacheJSONResponseFileAsString("theme.json").contains("\"old\"")
				&& view("loading_frame").getVisibility() == View.GONE);
		assertEquals("Banners", activity.getCurrentTabType());
	}

	@Test
	public void demoAppWithUnknownIdOffersLoginAgain() throws InterruptedException {
		// IS_DEMO_APP is a static flag, so it stays set for the rest of this test run unless
		// something resets it.
		ALCSettings.IS_DEMO_APP = true;
		// No data file exists for 9999, so the stub answers with the "Unknown restaurant" error
		// reply rather than a theme.
		startUnpaid("9999");
		waitUntil(() -> view("error_view").getVisibility() == View.VISIBLE);
		view("btn_login").performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Besides opening LoginActivity, the login button must clear the stored restaurant id to
		// an empty string.
		assertEquals("", GlobalVariables.getInstance().getRestaurantId());
	}

	@Test
	public void cachedThemeIsDrawnOffline() throws InterruptedException {
		start("1002");
		activity.finish();
		// The first start cached theme.json for 1002; with no network, the second start must draw
		// the tabs from that cache and keep the error view hidden.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		startUnpaid("1002");
		waitUntil(() -> frag("About us") != null);
		assertEquals(View.GONE, view("error_view").getVisibility());
	}

	@Test
	public void backAsksToExitAndEmptiesLogin() throws InterruptedException {
		start("1001");
		// Back on a top-level tab asks for confirmation instead of leaving at once.
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(exit).getMessage().toString().startsWith("Are you sure, You want to exit"));
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the work posted by the positive button has run before
		// finishing and the emptied login file are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Exiting also empties the cached login id file, as logout does in the test below.
		assertEquals("", FileLoader.getCacheJSONResponseFileAsString(FileCache.LOGIN_RESTID()));
	}

	@Test
	public void backFromTabUnderMoreReturnsToMoreList() throws InterruptedException {
		start("1001");
		// The push question shown at first run is the latest dialog at this point. Back from a tab
		// under More must return to the More list without raising a new dialog such as the exit
		// question, so the same dialog must still be the latest one.
		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		activity.toggleMoreTab(activity.getTabPosition("Links"), activity.getMoreTabPosition());
		activity.onBackPressed();
		assertEquals("More", activity.getCurrentTabType());
		assertTrue(push == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void logoutReturnsToLoginWithEmptyLogin() throws InterruptedException {
		start("1002");
		// Logout must finish the activity, start LoginActivity and empty the cached login id, with
		// no confirmation dialog in between.
		activity.onLogOutClick();
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", FileLoader.getCacheJSONResponseFileAsString(FileCache.LOGIN_RESTID()));
	}

	@Test
	public void firstRunAsksForPushAndYesSubscribes() throws InterruptedException {
		start("1001");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to enable Push messages?", shadowOf(question).getMessage().toString());
		// Yes must subscribe exactly one push channel and confirm it with a toast once the main
		// looper has run the posted work.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, PushService.getSubscriptions(activity).size());
		assertEquals("Push messages are enabled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeLinkSwitchesTabInAppWithoutMore() throws InterruptedException {
		// Restaurant 1004 has no More tab and opens on About us; a scanned store link must switch
		// straight to the Event tab and then open the event's detail.
		start("1004");
		assertEquals("About us", activity.getCurrentTabType());
		new LaunchScreen(activity).processScannedResults(ALCSettings.getApiURL() + "QRcodes/gotoStore.php?rid=1004&section=Event&itemid=41", 0);
		assertEquals("Event", activity.getCurrentTabType());
		waitUntil(() -> frag("Event") instanceof EventDetailFragment);
	}

	/** Favorite is the first tab under More (index 4). */
	@Test
	public void storeLinkOpensMenuItemWhoseFavoriteShowsCountUnderMore() throws InterruptedException {
		start("1001");
		ListFragment events = (ListFragment) frag("Event");
		// Events takes scanned ids too, so the link is scanned once its list has loaded.
		waitUntil(() -> events.getListAdapter() != null && events.getListAdapter().getCount() > 0);
		new LaunchScreen(activity).processScannedResults(ALCSettings.getApiURL() + "QRcodes/gotoStore.php?rid=1001&section=Menu&itemid=211", 0);
		assertEquals("Menu", activity.getCurrentTabType());
		waitUntil(() -> frag("Menu") instanceof MenuDetailFragment);

		// After `btn_right4` is clicked on the item detail, the badge is checked in two places: on
		// the More indicator (index 10) and on row 0 of the More list, which must show 1.
		view("btn_right4").performClick();
		assertEquals(View.VISIBLE, badge(tabs().getChildTabViewAt(10)).getVisibility());
		assertEquals("1", moreRowBadge(0).getText().toString());
	}

	@Test
	public void newerNotificationDateShowsNotificationBadge() throws InterruptedException {
		start("1001");
		activity.finish();
		String theme = FileLoader.getCacheJSONResponseFileAsString("theme.json");
		// The regexes set the cached `last_notification_date` to 1 and the version to "old" before
		// restarting. The stub reports the newest notification `sent_date` in seconds, which is
		// far above 1, so the app must treat it as newer. Row 5 of the More list, the Notification
		// tab, then shows "N".
		FileLoader.cacheJSONResponseAsFile(theme.replaceAll("\"last_notification_date\":\"\\d+\"", "\"last_notification_date\":\"1\"")
				.replaceAll("\"version\":\"\\w+\"", "\"version\":\"old\""), "theme.json");
		start("1001");
		assertEquals("N", moreRowBadge(5).getText().toString());
	}

	@Test
	public void newerAppVersionShowsVersionBadgeInLeftMenu() throws InterruptedException {
		start("1002");
		ListView menu = (ListView) frag("left_menu").getView().findViewById(android.R.id.list);
		// Row 8 is the last of the nine left-menu rows of 1002; its `category_badge` must be
		// visible and read "N".
		TextView version = (TextView) menu.getAdapter().getView(8, null, menu).findViewById(id("category_badge"));
		assertTrue(version.getVisibility() == View.VISIBLE && version.getText().toString().equals("N"));
	}
}
