/*
 * Drives the Gallery, Guest Book, Wordpress and Radio tabs end to end under Robolectric. Each test
 * logs in through the shared base, switches to one tab with open, then acts on real views and
 * asserts what they show. The framework does not launch the activities that a tab starts. Instead,
 * the test takes the next started Intent from the activity's shadow and builds the target activity
 * from it, so one step checks both the Intent's extras and the screen it produces. swipeLeft makes
 * touch gestures, and the small helpers collect texts from views or adapters so that failed
 * assertions print what was on screen.
 */
package com.belvinor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.parse.Post;
import com.belvinor.parse.PostComment;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs of the Gallery, Guest Book, Wordpress and Radio tabs, each started from LoginActivity. */
public class MediaTabsTest extends AppTestBase {
	/** Logs in as the paid restaurant rid and opens its tab of type tabType. */
	private BelviNorTabActivity open(String rid, String tabType) throws InterruptedException {
		// After start returns, the base's activity field holds the logged-in BelviNorTabActivity,
		// which open switches and then returns.
		start(rid);
		// The layout type decides how a tab is reached: the "tabs" layout switches its TabHost by
		// tag, and any other layout swaps the slide menu's content for the tab found by type.
		if (activity.getCurrentLayoutType().equalsIgnoreCase("tabs")) {
			((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tabType);
		} else {
			activity.switchSlideMenuContent(activity.getRequiredTab(tabType), true, 1);
		}
		return activity;
	}

	/**
	 * Sends one horizontal drag at mid-height, from 10 px inside the right edge to 10 px from the
	 * left, as four events 50 ms apart. For a 480-wide view, x goes 470, then 235, then 10. All
	 * events share the down time t, so the view reads them as one gesture.
	 */
	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f, x = view.getWidth() - 10f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10f, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10f, y, 0));
	}

	@Test
	public void galleryImageOpensAndSwipesToTheNext() throws InterruptedException {
		BelviNorTabActivity activity = open("1001", "Gallery");
		waitUntil(() -> activity.findViewById(id("gallery_grid")) != null);
		GridView grid = ((PullToRefreshGridView) activity.findViewById(id("gallery_grid"))).getRefreshableView();
		waitUntil(() -> grid.getChildCount() == 3);
		// Position 1 is the second of the three cells, which is why the pager later reads "2 of
		// 3".
		grid.performItemClick(grid.getChildAt(1), 1, 1);

		// The click only records the Intent; building ImagePagedActivity from it is what opens the
		// pager here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity images = Robolectric.buildActivity(ImagePagedActivity.class, intent).setup().get();
		assertTrue(waitForText(images, "2 of 3").contains("The terrace"));
		images.findViewById(id("btn_right_small")).performClick();
		// The mail text must name the file of the image on show, so this also checks that the
		// pager opened on the second image.
		assertTrue(sharedMailText(images).contains("gallery-terrace.png"));
		// A left swipe moves the pager one page forward, to the last of the three images.
		swipeLeft(images.findViewById(id("image_paged_view")));
		// A swipe hides the header and caption, so their texts are read directly.
		waitUntil(() -> text(images, "header_text").equals("3 of 3"));
		// Repeats the waited condition as an assertion so that a mismatch reports the actual
		// header text.
		assertEquals("3 of 3", text(images, "header_text"));
		assertEquals("The counter", text(images, "image_caption"));
	}

	private static String text(Activity activity, String id) {
		// An id with no view makes findViewById return null, which fails here with a
		// NullPointerException instead of a failed assertion.
		return ((TextView) activity.findViewById(id(id))).getText().toString();
	}

	@Test
	public void guestbookPostShowsCommentsAndTakesANewOne() throws InterruptedException {
		BelviNorTabActivity activity = open("1002", "Guest Book");
		// The shown texts must hold both the post and its author's name.
		assertTrue(waitForText(activity, "Lovely place for a Sunday walk.").contains("Maya"));
		// The Guest Book fragment is registered under the same tag as its tab type.
		GuestbookFragment posts = (GuestbookFragment) activity.getSupportFragmentManager().findFragmentByTag("Guest Book");
		click(posts.getListView(), "Lovely place for a Sunday walk.");
		waitUntil(() -> comments(activity).contains("Agreed, the ducks are great."));
		assertTrue(comments(activity).toString(), comments(activity).contains("Agreed, the ducks are great."));

		activity.getHeaderRightBtn2(40, 37).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work that the dialog's positive button posted, so the
		// compose field exists before editText searches for it.
		shadowOf(Looper.getMainLooper()).idle();
		// The compose field is found by type, searching the whole decor view, because its id is
		// ambiguous.
		editText(activity.getWindow().getDecorView()).setText("Saw a heron too.");
		activity.findViewById(id("btn_post")).performClick();
		waitUntil(() -> comments(activity).contains("Saw a heron too."));
		assertTrue(comments(activity).toString(), comments(activity).contains("Saw a heron too."));

		// Back in the list, the post's row shows the new comment count.
		activity.onBackPressed();
		// Looked up again by tag after the back press instead of reusing posts.
		ListView list = ((GuestbookFragment) activity.getSupportFragmentManager().findFragmentByTag("Guest Book")).getListView();
		// The row of post 101 is found by pid on each poll, so its position may change between the
		// comment and the refresh.
		waitUntil(() -> "2".equals(((Post) list.getItemAtPosition(indexOf(list, "101"))).getCommentsCount()));
		assertEquals("2", ((Post) list.getItemAtPosition(indexOf(list, "101"))).getCommentsCount());

		// A post without comments says so, with no "Show more".
		click(list, "Parking was easy.");
		// waitForText returns the texts on screen; for a post without comments, "Show more" must
		// not be among them.
		assertTrue(!waitForText(activity, "No comments available").contains("Show more"));
	}

	/** The compose field (post_description also names a TextView of the post row). */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		// The condition tests for ViewGroup on every pass, so a leaf that is not an EditText runs
		// no iterations and yields null. The search is depth-first and returns the first EditText
		// in child order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the shown post's rows: the post, then its comments. */
	private static List<String> comments(BelviNorTabActivity activity) {
		// Gathers rows from every GuestbookDetailFragment that has a view. The list stays empty
		// until a detail screen is shown, so contains checks keep failing until then.
		List<String> texts = new ArrayList<String>();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof GuestbookDetailFragment && f.getView() != null) {
				ListAdapter rows = ((GuestbookDetailFragment) f).getListAdapter();
				for (int i = 0; i < rows.getCount(); i++) {
					// Every row is cast to PostComment, including the first row, which holds the
					// post itself.
					texts.add(((PostComment) rows.getItem(i)).getDescription());
				}
			}
		}
		return texts;
	}

	/**
	 * A linear search that skips rows that are not Post, such as headers, and returns -1 when no
	 * post has that pid.
	 */
	private static int indexOf(ListView list, String pid) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Post && ((Post) list.getItemAtPosition(i)).getPid().equals(pid)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void wordpressCategoryArticleAndItsComments() throws InterruptedException {
		BelviNorTabActivity activity = open("1002", "Wordpress");
		waitForText(activity, "Christmas market");
		// The right slide menu is closed, so its row is chosen by its category.
		ListView menu = ((RightSlideMenuListFragment) activity.getSupportFragmentManager().findFragmentByTag("right_menu")).getListView();
		waitUntil(() -> menu.getCount() > 0);
		for (int i = 0; i < menu.getCount(); i++) {
			// Each row item is a Map whose "title" holds the category name. The loop does not stop
			// at a match, so every row titled "News" is clicked.
			if ("News".equals(((Map<?, ?>) menu.getItemAtPosition(i)).get("title"))) {
				menu.performItemClick(null, i, 0);
			}
		}
		List<String> shown = waitForText(activity, "Free Wi-Fi");
		// Filtering by News must keep "New shops open" and drop "Christmas market", which the
		// unfiltered list showed.
		assertTrue(shown.toString(), shown.contains("New shops open") && !shown.contains("Christmas market"));

		click(((WPArticlesListFragment) activity.getSupportFragmentManager().findFragmentByTag("Wordpress")).getListView(), "New shops open");
		waitUntil(() -> activity.findViewById(id("detail_webview")) != null);
		WebView page = (WebView) activity.findViewById(id("detail_webview"));
		// Calling the page's WebViewClient directly with the inapp comments URL stands in for
		// tapping that link inside the article. The client answers by starting WPCommentsActivity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "inapp://comments");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The Intent carries the id of the opened article, which the comments screen uses to load
		// "Great news!".
		assertEquals("201", intent.getStringExtra("ARTICLE_ID_EXTRA"));
		Activity comments = Robolectric.buildActivity(WPCommentsActivity.class, intent).setup().get();
		assertTrue(waitForText(comments, "Great news!").contains("Ann"));
	}

	@Test
	public void wordpressSearchArticleOpensItsLinkInTheWebPage() throws InterruptedException {
		BelviNorTabActivity activity = open("1002", "Wordpress");
		waitForText(activity, "Christmas market");
		EditText field = (EditText) tabView("Wordpress").findViewById(id("article_search"));
		field.setText("shops");
		// Sending IME_ACTION_SEARCH to the field runs the search as the keyboard's search key
		// would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = ((WPArticlesListFragment) frag("Wordpress")).getListView();
		waitUntil(() -> texts(list).contains("New shops open") && !texts(list).contains("Christmas market"));
		click(list, "New shops open");

		// An article opened from search results starts WPArticleSearchDetailActivity rather than
		// showing inside the tab, so that activity is built from the recorded Intent.
		Activity article = Robolectric.buildActivity(WPArticleSearchDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		WebView page = (WebView) article.findViewById(id("detail_webview"));
		// An https link leaves the article page for DetailsWebViewActivity with the URL in
		// launch_url, while a tel: link becomes an Intent whose data is the number.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/lakeside/map");
		Intent web = shadowOf(article).getNextStartedActivity();
		assertEquals(DetailsWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://example.com/lakeside/map", web.getStringExtra("launch_url"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+442079460101");
		assertEquals("tel:+442079460101", shadowOf(article).getNextStartedActivity().getDataString());
	}

	@Test
	public void radioPlaysAndStops() throws InterruptedException {
		BelviNorTabActivity activity = open("1002", "Radio");
		// The stream is loaded after the tab opens, and its URL is needed to register the media
		// below.
		waitUntil(() -> GlobalVariables.getInstance().getRadioStream() != null);
		// ShadowMediaPlayer plays only sources that have registered MediaInfo: here a 60000 ms
		// duration with no preparation delay, so the player prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GlobalVariables.getInstance().getRadioStream().getStreamUrl()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		View play = activity.findViewById(id("btn_play"));
		// The same button both starts and stops playback. While playing, the screen shows the
		// track title and a "Stop" label.
		play.performClick();
		List<String> shown = waitForText(activity, "The Lakesiders - Morning Tide");
		assertTrue(shown.toString(), shown.contains("Stop"));

		play.performClick();
		shown = waitForText(activity, "Play");
		// After the second click, the label returns to "Play" and the track title disappears.
		assertTrue(shown.toString(), shown.contains("Play") && !shown.contains("The Lakesiders - Morning Tide"));
	}
}
