/*
 * Shared base for screen tests. A ContentServerRule serves the content, clearGlobals resets static
 * session state before each test, start or startUnpaid goes through LoginActivity into
 * BelviNorTabActivity, and waitUntil pumps the main looper while real threads answer. Helpers find
 * fragments by tag, read the texts of shown TextViews, tap list rows, read map markers and write
 * QR code pictures. After each test, finishRequests waits for the HTTP threads to go quiet so no
 * late reply lands in the next test.
 */
package com.belvinor.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.ContentServerRule;
import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.http.HttpConnection;
import com.belvinor.qrcode.CaptureActivity;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job tests start the app as a person does: LoginActivity, then BelviNorTabActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public ContentServerRule rule = new ContentServerRule();
	/**
	 * Set by startUnpaid; null before a start call.
	 */
	protected BelviNorTabActivity activity;

	/** The session data and flags are static and outlive a test; each test starts with none of an earlier one's. */
	@Before
	public void clearGlobals() {
		GlobalVariables.getInstance().clearAllData();
		GlobalVariables.getInstance().setMoreTabList(null);
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = false;
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
		GlobalVariables.isComingFromMoreTabs = false;
		ALCSettings.IS_DEMO_APP = false;
	}

	/** Lets the requests still running finish and be handled while the server is up, so that no answer reaches the next test. */
	@After
	public void finishRequests() throws InterruptedException {
		// Ends after five quiet rounds in a row (about 50 ms with no HttpConnection thread) or
		// after 2000 rounds (about 20 s). A running request resets the count to 0.
		for (int i = 0, quiet = 0; i < 2000 && quiet < 5; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			quiet = requestRunning() ? 0 : quiet + 1;
		}
	}

	private static boolean requestRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// A prefix match also catches HttpConnection's nested and anonymous classes, whose
				// names start with the same text.
				if (frame.getClassName().startsWith(HttpConnection.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper and its clock, letting the HTTP threads answer, until the condition holds (20 s at most). */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Asserting after the loop makes a timeout fail the test instead of letting it go on.
		assertTrue(condition.getAsBoolean());
	}

	/** Marks the restaurant paid, starts LoginActivity with it as the cached login and runs until its first tab shows. */
	protected void start(String rid) throws InterruptedException {
		// The server must know the restaurant as paid before LoginActivity asks for it.
		rule.getServer().markPaid(rid);
		startUnpaid(rid);
		// The first tab's fragment is tagged with the current tab type.
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(activity.getCurrentTabType()) != null);
	}

	/** Starts LoginActivity with the restaurant as the cached login, without marking it paid or waiting. */
	protected void startUnpaid(String rid) {
		FileLoader.cacheJSONResponseAsFile(rid, FileCache.LOGIN_RESTID());
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Robolectric only records the intent LoginActivity starts; the tab activity is built from
		// it so it gets the same extras.
		activity = Robolectric.buildActivity(BelviNorTabActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Opens a tab from the left slide menu (left_sliding layout) and waits for its fragment. */
	protected void openFromLeftMenu(String type) throws InterruptedException {
		activity.switchSlideMenuContent(activity.getRequiredTab(type), true, 1);
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(type) != null);
	}

	protected static int id(String name) {
		return ALCUtils.getResourceId("id", name);
	}

	protected Fragment frag(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The markers on the map of the fragment's view. */
	@SuppressWarnings("unchecked")
	protected List<Marker> markers(Fragment shown) throws Exception {
		// Reads GoogleMap's private mMarkers field by reflection; the cast to a list of markers is
		// unchecked.
		Field field = GoogleMap.class.getDeclaredField("mMarkers");
		field.setAccessible(true);
		return (List<Marker>) field.get(((MapView) shown.getView().findViewById(id("mapview"))).getMap());
	}

	/** Saves the QR code of the text as the picture that the stand-in camera of CaptureActivity decodes. */
	protected void pictureQRCode(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[200 * 200];
		for (int i = 0; i < pixels.length; i++) {
			// Pixels are row-major: index i is column i % 200 and row i / 200, so 401 is column 1,
			// row 2.
			pixels[i] = matrix.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE;
		}
		// The picture goes in the app's files directory under the name
		// CaptureActivity.PICTURE_FILE.
		try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), CaptureActivity.PICTURE_FILE))) {
			Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The view of the fragment tagged with the tab type (tab and detail fragments are tagged so). */
	protected View tabView(String type) {
		return activity.getSupportFragmentManager().findFragmentByTag(type).getView();
	}

	/** The texts of the shown TextViews under the view. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// isShown requires the view and all its ancestors to be visible. A shown TextView with
		// empty text still adds an empty string, and results come in depth-first order.
		if (view instanceof TextView && view.isShown()) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** Waits until the activity's window shows the text; returns all the texts it shows then. */
	protected static List<String> waitForText(Activity shown, String text) throws InterruptedException {
		waitUntil(() -> texts(shown.getWindow().getDecorView()).contains(text));
		// Texts are read again after the wait, so the returned list reflects the screen after the
		// wait.
		return texts(shown.getWindow().getDecorView());
	}

	/** Chooses Email on the share dialog shown over the activity; returns the mail's text. */
	protected static String sharedMailText(Activity shown) {
		// Item 0 is Email in both share lists of ShareContactUtils.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The chooser wraps the mail intent in EXTRA_INTENT.
		Intent mail = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// EXTRA_TEXT holds the styled text Html.fromHtml built, so it is read as a CharSequence.
		return mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
	}

	/** Taps the row showing the text. */
	protected static void click(ListView list, String text) {
		// Only rows laid out now are searched. A row's adapter position is the first visible
		// position plus the child index, e.g. 3 + 2 = 5.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
