package com.belvinor.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.ContentServerRule;
import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.util.ALCSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job tests start the app as a person does: LoginActivity, then BelviNorTabActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public ContentServerRule rule = new ContentServerRule();
	protected BelviNorTabActivity activity;

	/** The session data and flags are static and outlive a test; each test starts with none of an earlier one's. */
	@Before
	public void clearGlobals() {
		GlobalVariables.getInstance().clearAllData();
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = false;
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
		GlobalVariables.isComingFromMoreTabs = false;
		ALCSettings.IS_DEMO_APP = false;
	}

	/** Runs the main looper and its clock, letting the HTTP threads answer, until the condition holds (20 s at most). */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Marks the restaurant paid, starts LoginActivity with it as the cached login and runs until its first tab shows. */
	protected void start(String rid) throws InterruptedException {
		rule.getServer().markPaid(rid);
		startUnpaid(rid);
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(activity.getCurrentTabType()) != null);
	}

	/** Starts LoginActivity with the restaurant as the cached login, without marking it paid or waiting. */
	protected void startUnpaid(String rid) {
		FileLoader.cacheJSONResponseAsFile(rid, FileCache.LOGIN_RESTID());
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity = Robolectric.buildActivity(BelviNorTabActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Opens a tab from the left slide menu (left_sliding layout) and waits for its fragment. */
	protected void openFromLeftMenu(String type) throws InterruptedException {
		activity.switchSlideMenuContent(activity.getRequiredTab(type), true, 1);
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(type) != null);
	}

	/** The view of the fragment tagged with the tab type (tab and detail fragments are tagged so). */
	protected View tabView(String type) {
		return activity.getSupportFragmentManager().findFragmentByTag(type).getView();
	}

	/** The texts of the shown TextViews under the view. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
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
		return texts(shown.getWindow().getDecorView());
	}

	/** Taps the row showing the text. */
	protected static void click(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
