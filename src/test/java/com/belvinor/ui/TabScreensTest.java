/*
 * Checks the screens of single tabs after a start: the More list, a theme cut to five tabs,
 * notification history with the push on and off buttons, About us, Mobile Website, Version, the QR
 * scanner flow, demo login, and the cart WebView page. Most tests start a sample restaurant
 * through AppTestBase and then open a tab from More, from the left menu or through the TabHost.
 * The QR and login tests follow the intents the activities start, using Robolectric shadows,
 * instead of opening real screens.
 */
package com.belvinor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileLoader;
import com.belvinor.qrcode.CaptureActivity;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.parse.PushService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The More, Notification, About us, Mobile Website, Version and QR Scanner tabs and the start. */
public class TabScreensTest extends AppTestBase {
	@Test
	public void moreListsHiddenTabsAndOpensOne() throws InterruptedException {
		start("1001");
		activity.onMoreClick();
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("More") != null);
		ListView list = (ListView) tabView("More").findViewById(android.R.id.list);
		// The six rows are the tabs hidden behind More (indicators 4 to 9 of restaurant 1001); row
		// 5 is the Notification tab.
		assertEquals(6, list.getAdapter().getCount());

		shadowOf(list).performItemClick(5);
		assertEquals("Notification", activity.getCurrentTabType());
	}

	/** A theme with five tabs has no More tab, so its fifth tab shows no More button. */
	@Test
	public void fiveTabsShowNoMoreButtonOnTheFifth() throws Exception {
		start("1001");
		activity.finish();
		JSONObject theme = new JSONObject(FileLoader.getCacheJSONResponseFileAsString("theme.json"));
		// Each removal at index 5 shifts the later tabs down, so the loop ends with exactly the
		// first five tabs kept.
		while (theme.getJSONArray("tabs").length() > 5) {
			theme.getJSONArray("tabs").remove(5);
		}
		FileLoader.cacheJSONResponseAsFile(theme.toString(), "theme.json");
		// With no network, the restart draws the cut theme from cache; otherwise the server's full
		// tab list would replace it.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		startUnpaid("1001");
		waitUntil(() -> frag("Event") != null);
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		// With five tabs there is no More tab, so the fifth tab (index 4) must hide the More
		// button.
		assertEquals(View.GONE, activity.findViewById(id("btn_more")).getVisibility());
	}

	@Test
	public void notificationHistoryAndPushOnOff() throws InterruptedException {
		start("1001");
		activity.toggleMoreTab(activity.getTabPosition("Notification"), activity.getMoreTabPosition());
		// Notification sits under More and is opened through `toggleMoreTab`. The wait also
		// requires the history list to hold its two entries, so the buttons are used only after
		// the list has loaded.
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Notification") != null
				&& ((ListView) tabView("Notification").findViewById(android.R.id.list)).getAdapter().getCount() == 2);

		Button on = (Button) tabView("Notification").findViewById(id("btn_push_on"));
		Button off = (Button) tabView("Notification").findViewById(id("btn_push_off"));
		// The two buttons mirror the subscription: on subscribes one channel and disables itself,
		// and off removes every subscription and enables on again.
		on.performClick();
		assertEquals(1, PushService.getSubscriptions(activity).size());
		assertFalse(on.isEnabled());
		off.performClick();
		assertEquals(0, PushService.getSubscriptions(activity).size());
		assertTrue(on.isEnabled());
	}

	@Test
	public void aboutUsShowsTheRestaurantPage() throws InterruptedException {
		start("1002");
		WebView webView = (WebView) tabView("About us").findViewById(id("detail_webview"));
		waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
		// About us is shown from a local file, aboutus_temp.html, written to the cache from the
		// restaurant's page data rather than loaded from a remote URL.
		assertEquals(FileLoader.getFilePath("aboutus_temp.html"), shadowOf(webView).getLastLoadedUrl());
		assertTrue(FileLoader.getCacheJSONResponseFileAsString("aboutus_temp.html").contains("Lakeside Mall"));

		activity.recreate();
		// Recreating the activity must destroy the old WebView; the wait fails if `destroy` is
		// never called on it.
		waitUntil(() -> shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void mobileWebsiteLoadsTheTabPage() throws InterruptedException {
		start("1002");
		openFromLeftMenu("Mobile Website");
		WebView webView = (WebView) tabView("Mobile Website").findViewById(id("detail_webview"));
		// Unlike About us, the Mobile Website tab loads its remote URL directly into the WebView.
		assertEquals("https://example.com/lakeside", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void versionUpdateButtonOpensTheStore() throws InterruptedException {
		start("1002");
		openFromLeftMenu("Version");
		Button update = (Button) tabView("Version").findViewById(id("btn_update"));
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		// The update button opens the store through an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void scannedStoreLinkOpensItsItemAndForeignCodeIsRefused() throws InterruptedException {
		start("1002");
		openFromLeftMenu("QR Scanner");
		// Opening the QR Scanner tab starts CaptureActivity at once, before the scan button is
		// ever clicked.
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		tabView("QR Scanner").findViewById(id("btn_scan")).performClick();
		scan = shadowOf(activity).getNextStartedActivity();
		// A scan result that is not a store link must be refused with an "Invalid format" dialog.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
		TextView message = (TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
		assertEquals("Invalid format", message.getText().toString());

		tabView("QR Scanner").findViewById(id("btn_scan")).performClick();
		scan = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
				ALCSettings.getApiURL() + "QRcodes/gotoStore.php?rid=1002&section=Directory&itemid=811"));
		assertEquals("Directory", activity.getCurrentTabType());
		// The store link switches to the Directory tab. The wait then ends once the app has used
		// the scanned id (set back to null) and the fragment manager holds one back-stack entry.
		waitUntil(() -> GlobalVariables.getInstance().getScannedItemId() == null
				&& activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
	}

	@Test
	public void demoLoginRefusesAnEmptyAppId() {
		ALCSettings.IS_DEMO_APP = true;
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button go = (Button) login.findViewById(id("btn_app_login"));
		// With the App ID field empty, login must show a toast and start no activity.
		go.performClick();
		assertEquals("Please enter the App ID.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(id("app_id"))).setText("1002");
		go.performClick();
		// With an App ID entered, login must start the tab activity and store that id as the
		// restaurant id.
		assertEquals(BelviNorTabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1002", GlobalVariables.getInstance().getRestaurantId());
	}

	@Test
	public void freestyleLinkPageReturnsOkAndCartPageStoresItsCount() {
		// `launch_url` carries `cart_count=3`, which the CART page must store. The -1 default in
		// the check below tells a missing preference apart from a stored count.
		Intent intent = new Intent().putExtra("launch_url", "http://127.0.0.1/cart.php?rid=1&cart_count=3")
				.putExtra("webview_type", DetailsWebViewActivity.WebViewType.CART).putExtra("launch_type", 1);
		Activity page = Robolectric.buildActivity(DetailsWebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) page.findViewById(id("webview"));
		// Calling `onPageStarted` with the loaded URL stands in for the page starting; that is
		// when the count is read from the URL.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
		assertEquals(3, ALCUtils.getSharedPreference().getInt("CART_COUNT", -1));
		page.finish();
		// Finishing the page must return RESULT_OK to its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}
}
