/*
 * Checks the Stamp, Coupon and Location tabs of restaurant 1001 under Robolectric. page finds a
 * pager child by a text label, and the helpers built on it treat a hidden text as "" and a missing
 * page as not shown, so assertions see only what a user would. A scanner round-trip is played by
 * hand: record the start-for-result Intent, picture a QR code, build CaptureActivity, then feed
 * its result back between a pause and a resume. The location test sets the GPS fix before login,
 * so distances and directions start from that point. Other tests seed cut-off caches, swap the
 * restaurant id, or pause the activity while a refresh is in flight.
 */
package com.belvinor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.qrcode.CaptureActivity;
import com.belvinor.ui.widget.PagedView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Stamp cards, coupons and branch locations of restaurant 1001. Legacy graphics also run on Arm Linux. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PointsAndLocationTest extends AppTestBase {
	/** The page of the pager showing text in textId, or null. */
	private View page(String tab, String pagerId, String textId, String text) {
		// Scans the pager's current children in order and returns the first whose textId view
		// reads exactly text. It returns null when no child matches.
		ViewGroup pager = (ViewGroup) tabView(tab).findViewById(id(pagerId));
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView view = (TextView) pager.getChildAt(i).findViewById(id(textId));
			// The null check skips children that have no textId view.
			if (view != null && view.getText().toString().equals(text)) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private View stampCard(String branch) {
		// Cards are told apart only by their branch label, "Harbour Café " plus the branch.
		return page("Stamp", "paged_view", "stamp_branch_name", "Harbour Café " + branch);
	}

	private static String text(View page, String textId) {
		TextView view = (TextView) page.findViewById(id(textId));
		// A hidden view reads as "", so a count the user cannot see never matches.
		return view.isShown() ? view.getText().toString() : "";
	}

	private static boolean shown(View page, String viewId) {
		// A null page counts as not shown, but a page without viewId fails with a
		// NullPointerException.
		return page != null && page.findViewById(id(viewId)).isShown();
	}

	private void openStampCards() throws InterruptedException {
		start("1001");
		activity.setCurrentTab("Stamp");
		waitUntil(() -> shown(stampCard("Centre"), "btn_get_stamp"));
	}

	/** Taps the card's Get stamp and returns from the scanner with the code pictured. */
	private void scanStamp(String branch, String code) throws Exception {
		stampCard(branch).findViewById(id("btn_get_stamp")).performClick();
		// The card starts the scanner for a result, which is why the Intent is taken from the
		// for-result queue.
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		pictureQRCode(code);
		// The activity is paused before the scanner is built, and resumed only after
		// receiveResult. This follows the platform order, in which a result arrives before
		// onResume.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).create().get();
		// The scanner sets its result while it is created, so its shadow's result code and Intent
		// can be handed back directly.
		shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	@Test
	public void scannedPasscodeAddsAStampToTheShownCardAndAnotherBranchsDoesNot() throws Exception {
		openStampCards();
		assertEquals("3 of 10", text(stampCard("Centre"), "stamp_count"));
		scanStamp("Centre", "STAMP-32");
		// The first code is rejected with a toast, and the count must stay at "3 of 10".
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not the passcode"));
		waitUntil(() -> "3 of 10".equals(text(stampCard("Centre"), "stamp_count")));

		scanStamp("Centre", "STAMP-31");
		// An accepted code raises the shown card's count by one, from 3 to 4 of 10.
		waitUntil(() -> "4 of 10".equals(text(stampCard("Centre"), "stamp_count")));
	}

	@Test
	public void fullCardResetsAndExpiredCardOffersNoStamp() throws InterruptedException {
		openStampCards();
		PagedView pager = (PagedView) tabView("Stamp").findViewById(id("paged_view"));
		// Page 1 is the Pier card, which is full at "8 of 8" and offers a reset in place of Get
		// stamp.
		pager.scrollToPage(1);
		waitUntil(() -> shown(stampCard("Pier"), "btn_stamp_reset"));
		assertEquals("8 of 8", text(stampCard("Pier"), "stamp_count"));
		stampCard("Pier").findViewById(id("btn_stamp_reset")).performClick();
		// The reset shows "0 of 8" at once, with no wait, and brings back Get stamp.
		assertEquals("0 of 8", text(stampCard("Pier"), "stamp_count"));
		assertTrue(shown(stampCard("Pier"), "btn_get_stamp"));

		pager.scrollToPage(2);
		waitUntil(() -> shown(stampCard("Kiosk"), "stamp_count"));
		assertEquals("This stamp card has expired.", text(stampCard("Kiosk"), "stamp_message"));
		// The expired Kiosk card shows its message and offers no Get stamp button.
		assertFalse(shown(stampCard("Kiosk"), "btn_get_stamp"));
	}

	private View coupon(String offer) {
		return page("Coupon", "view_pager", "coupon_item_title", offer);
	}

	private void openCoupons() throws InterruptedException {
		start("1001");
		activity.setCurrentTab("Coupon");
		waitUntil(() -> coupon("Happy hour 3-5 pm") != null);
	}

	private void redeem(String offer) {
		coupon(offer).findViewById(id("btn_redeem")).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling two seconds of main-looper time runs the delayed work from the confirmation
		// before the redeemed frame is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shown(coupon(offer), "redeemed_frame"));
	}

	@Test
	public void sharedCouponUnlocksAndRedemptionsAreKeptAfterAReload() throws InterruptedException {
		openCoupons();
		// A share-to-redeem coupon hides Redeem until it has been shared.
		assertFalse(shown(coupon("10% off cakes"), "btn_redeem"));
		coupon("10% off cakes").findViewById(id("btn_share_to_redeem")).performClick();
		assertEquals("Successfully posted on your wall", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(coupon("10% off cakes"), "btn_share_to_redeem"));
		redeem("10% off cakes");
		redeem("2 for 1 coffee");

		// Its limit is 1, reached by this phone, which keeps its mark after the reload rebuilds the pages.
		View redeemed = coupon("2 for 1 coffee");
		// Header button 1 reloads the coupons. Waiting for a different view instance proves the
		// pages were rebuilt, not just left in place.
		activity.getHeaderRightBtn1(37, 37).performClick();
		waitUntil(() -> coupon("2 for 1 coffee") != null && coupon("2 for 1 coffee") != redeemed);
		assertTrue(shown(coupon("2 for 1 coffee"), "redeemed_frame"));
		assertFalse(shown(coupon("2 for 1 coffee"), "btn_redeem_frame"));
		assertTrue(shown(coupon("10% off cakes"), "redeemed_frame"));
	}

	@Test
	public void cutCachesShowTheServersPagesAndAnErrorReplyEndsTheSpinner() throws InterruptedException {
		start("1001");
		// Both caches are cut off before the tab opens, so the coupons on screen must come from
		// the server.
		FileLoader.cacheJSONResponseAsFile("{\"version\":", FileCache.PROMOTION_JSON());
		FileLoader.cacheJSONResponseAsFile("{\"version\":", FileCache.BRANCHES_JSON());
		activity.setCurrentTab("Coupon");
		waitUntil(() -> coupon("Happy hour 3-5 pm") != null);
		GlobalVariables.getInstance().setRestaurantId("9999"); // an unknown restaurant gets an error reply
		// The reload for the unknown id must end in the error toast and hide the loading view.
		activity.getHeaderRightBtn1(37, 37).performClick();
		waitUntil(() -> "Unable to reach the server. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shown(tabView("Coupon"), "promo_loading_view"));
		GlobalVariables.getInstance().setRestaurantId("1001");
		activity.setCurrentTab("Stamp");
		// With the id restored, the Stamp cards still load despite the cut branches cache.
		waitUntil(() -> shown(stampCard("Centre"), "btn_get_stamp"));
	}

	@Test
	public void branchesNearestFirstWithMapAndDetailActions() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5035);
		here.setLongitude(-0.1195);
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// The provider is enabled and the fix is set before login, so the app reads this point as
		// the user's location.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		start("1001");
		activity.setCurrentTab("Location");
		ListView list = (ListView) tabView("Location").findViewById(android.R.id.list);
		int header = list.getHeaderViewsCount();
		waitUntil(() -> list.getCount() == header + 2);
		// Lays out the list's rows so that getChildAt returns real row views.
		shadowOf(list).populateItems();
		assertEquals("Harbour Café Pier", text(list.getChildAt(header), "branch_name"));
		// The nearest branch comes first; Pier's distance from the set point shows as "0.0 Km".
		assertEquals("0.0 Km", text(list.getChildAt(header), "branch_distance"));

		activity.getHeaderRightBtn2(40, 37).performClick();
		assertTrue(shown(tabView("Location"), "map_frame") && !shown(tabView("Location"), "list_container_id"));
		activity.getHeaderRightBtn3(40, 37).performClick();
		assertTrue(shown(tabView("Location"), "list_container_id"));

		// A pull to refresh answered while the app is paused leaves only the new markers on the map.
		Object nearest = list.getItemAtPosition(header);
		// A drag from y 0 to 400 in 50-px steps, with DOWN first and UP last, pulls the list to
		// refresh.
		for (int y = 0; y <= 400; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : y == 400 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		// The activity is paused before the reply arrives and resumed after the first row changes.
		// The map must then hold only the 2 new markers, not the old ones as well.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		waitUntil(() -> list.getItemAtPosition(header) != nearest);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		assertEquals(2, markers(frag("Location")).size());

		// Row header + 1 is the second branch, Centre, whose detail replaces the list under the
		// Location tag.
		shadowOf(list).performItemClick(header + 1);
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Location") instanceof LocationDetailFragment);
		View detail = tabView("Location");
		assertEquals("Harbour Café Centre", text(detail, "bname"));
		assertEquals("1 Harbour Road", text(detail, "baddress"));
		ScrollView page = (ScrollView) detail.findViewById(id("scroll_view"));
		for (int y = 200; y > 0; y -= 40) { // a drag up on the map pans it, not the page
			page.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 200 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		// A scroll offset of 0 shows the drag moved the map, not the ScrollView.
		assertEquals(0, page.getScrollY());
		detail.findViewById(id("btn_phone")).performClick();
		assertEquals("tel:+44 20 7946 0001", shadowOf(activity).getNextStartedActivity().getDataString());
		detail.findViewById(id("btn_email")).performClick();
		// The email button starts a chooser, and the mail Intent sits in its EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("centre@harbour.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		detail.findViewById(id("btn_direction")).performClick();
		// saddr is the set GPS point and daddr is the Centre branch's position.
		assertEquals("http://maps.google.com/maps?saddr=51.5035,-0.1195&daddr=51.5072,-0.1276",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
