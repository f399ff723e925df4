/*
 * Covers two list-and-detail screens under Robolectric. The first is the Menu tab of restaurant
 * 1001: a category grid, a paged category list with search, and an item page with favourites,
 * sharing and order links. The second is the Directory of 1002: section list, map markers and
 * search. The helpers chain together: openMenuGrid logs in and waits for the grid, openCoffeeFrom
 * taps its first cell, and openEspresso opens an item from that list. Each later step expects the
 * fragment under the tab's tag to have been replaced. Several tests seed FileLoader caches or stop
 * the test server first, to force a path through the server or through the cache.
 */
package com.belvinor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.parse.MultiTierMenu;
import com.belvinor.parse.SubMenu;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.belvinor.util.ALCSettings;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Menu (1001, category grid) and Directory (1002, sections and map): sub-lists, search, map and the item detail. */
public class MenuScreensTest extends AppTestBase {

	/** Opens the Menu tab of 1001 and waits for its category grid. */
	private GridView openMenuGrid() throws InterruptedException {
		start("1001");
		activity.setCurrentTab("Menu");
		// The fragment under tag "Menu" exists before its view does, so both are awaited before
		// the grid is looked up.
		waitUntil(() -> frag("Menu") != null && frag("Menu").getView() != null);
		// The grid sits inside a pull-to-refresh wrapper; getRefreshableView returns the inner
		// GridView that holds the cells.
		GridView grid = ((PullToRefreshGridView) tabView("Menu").findViewById(id("category_grid"))).getRefreshableView();
		waitUntil(() -> grid.getCount() == 2);
		return grid;
	}

	/** Taps the grid's first category (Coffee) and waits for its sub-list. */
	private ListView openCoffeeFrom(GridView grid) throws InterruptedException {
		// Position 0 is the Coffee category; a null view is enough for the click listener here.
		grid.performItemClick(null, 0, 0);
		// The tab's fragment is replaced by a SubMenuFragment, and its adapter count must grow
		// past 2 before the Coffee rows are there.
		waitUntil(() -> frag("Menu") instanceof SubMenuFragment && ((SubMenuFragment) frag("Menu")).getListAdapter().getCount() > 2);
		return ((SubMenuFragment) frag("Menu")).getListView();
	}

	/** The title that the list's row at position shows. */
	private String title(ListView list, int position) {
		// Builds a fresh row view from the adapter rather than reading a laid-out child, so rows
		// off screen work too. The position includes the list's header views.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id("list_title"))).getText().toString();
	}

	@Test
	public void menuShowsCategoryGridAndOpensCategoryList() throws InterruptedException {
		GridView grid = openMenuGrid();
		assertEquals(View.VISIBLE, tabView("Menu").findViewById(id("grid_frame")).getVisibility());
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("Cakes", ((TextView) cell.findViewById(id("menu_category_title"))).getText().toString());

		// A cut-off cache of the category is fetched again.
		FileLoader.cacheJSONResponseAsFile("{\"items\": [", String.format(FileCache.SUB_MENU_JSON(), "21"));
		// With the cut-off cache in place, Espresso can appear below only if the list is loaded
		// from the server.
		ListView list = openCoffeeFrom(grid);
		assertEquals("Coffee", activity.getHeaderTitle().getText().toString());
		assertEquals("Espresso", title(list, list.getHeaderViewsCount() + 2));
	}

	@Test
	public void subListPagesAndSearchShowsHits() throws InterruptedException {
		openCoffeeFrom(openMenuGrid());
		SubMenuFragment sub = (SubMenuFragment) frag("Menu");
		// Page 1 yields an adapter count of 2 + 4.
		assertEquals(2 + 4, sub.getListAdapter().getCount());
		View footer = sub.getView().findViewById(id("footer_layout"));
		assertEquals("Show more", ((TextView) footer.findViewById(id("footer_text"))).getText().toString());
		// The footer loads page 2, which adds one row (2 + 5). After that the footer is hidden,
		// since no further page is offered.
		footer.performClick();
		waitUntil(() -> sub.getListAdapter().getCount() == 2 + 5);
		assertEquals(2, sub.currentPage);
		assertEquals(View.GONE, footer.getVisibility());
		// A pull-down refresh starts again from page 1.
		pullDown(sub.getListView());
		// The refresh drops page 2, going back to 2 + 4, and shows the footer again.
		waitUntil(() -> sub.getListAdapter().getCount() == 2 + 4 && footer.getVisibility() == View.VISIBLE);

		activity.onBackPressed();
		waitUntil(() -> frag("Menu") instanceof MenuFragment);
		// On the Menu grid, the third header button shows the article_search field.
		activity.getHeaderRightBtn3(40, 37).performClick();
		EditText field = (EditText) tabView("Menu").findViewById(id("article_search"));
		field.setText("cake");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A search with one hit, "Carrot Cake", gives an adapter count of 2.
		waitUntil(() -> frag("Menu") instanceof SubMenuFragment && ((SubMenuFragment) frag("Menu")).getListAdapter().getCount() == 2);
		ListView hits = ((SubMenuFragment) frag("Menu")).getListView();
		assertEquals("Carrot Cake", title(hits, hits.getHeaderViewsCount() + 1));

		// Made again from its saved state, as after a rotation, the list searches the same query.
		SubMenuFragment again = new SubMenuFragment();
		// The copy gets the same arguments and the saved instance state, then replaces the list
		// under the same tag. It must reach the same count of 2 without the search being typed
		// again.
		again.setArguments(frag("Menu").getArguments());
		again.setInitialSavedState(activity.getSupportFragmentManager().saveFragmentInstanceState(frag("Menu")));
		activity.getSupportFragmentManager().beginTransaction().replace(id("detail_content"), again, "Menu").commit();
		waitUntil(() -> again.getListAdapter() != null && again.getListAdapter().getCount() == 2);
	}

	/** Pulls the list down past its refresh header. */
	private static void pullDown(View list) {
		// One gesture: down at y 10, then moves every 20 px up to 400, each timed at t + y, then
		// up at t + 500.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
		for (int y = 20; y <= 400; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10f, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10f, 400f, 0));
	}

	@Test
	public void failedShowMoreCanBeTappedAgain() throws InterruptedException {
		openCoffeeFrom(openMenuGrid());
		SubMenuFragment sub = (SubMenuFragment) frag("Menu");
		TextView footerText = (TextView) sub.getView().findViewById(id("footer_text"));
		// With the server stopped, the page-2 request fails. The footer must return to "Show more"
		// and currentPage must stay 1, so a later tap asks for page 2 again.
		rule.getServer().stop();
		sub.getView().findViewById(id("footer_layout")).performClick();
		waitUntil(() -> "Show more".equals(footerText.getText().toString()));
		assertEquals(1, sub.currentPage);
	}

	@Test
	public void menuCategoryShowsNoDirectoryCacheOfTheSameId() throws InterruptedException {
		GridView grid = openMenuGrid();
		// The Directory's cached list of its own category 21 stays out of the Menu's Coffee (21).
		FileLoader.cacheJSONResponseAsFile("{\"items\": [{\"menu_id\": \"811\", \"title\": \"Blue Coat\"}], \"current_page\": 1}",
				String.format(FileCache.SUB_DIRECTORY_JSON(), "21"));
		// Stopping the server leaves only caches to fill Coffee, and a count of 2 shows that the
		// Directory's entry for 21 was not used.
		rule.getServer().stop();
		grid.performItemClick(null, 0, 0);
		waitUntil(() -> frag("Menu") instanceof SubMenuFragment);
		assertEquals(2, ((SubMenuFragment) frag("Menu")).getListAdapter().getCount());
	}

	@Test
	public void directoryMapShowsMarkersThatOpenTheirItem() throws Exception {
		start("1002");
		openFromLeftMenu("Directory");
		MenuFragment directory = (MenuFragment) frag("Directory");
		List<Marker> markers = markers(directory);
		// The marker list is polled, so it fills as the map adds markers.
		waitUntil(() -> markers.size() == 3);
		// Pausing and resuming, then idling the looper, must leave exactly three markers and no
		// duplicates.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, markers.size());

		// Header button 2 shows the map and hides the list; button 3 brings the list back.
		activity.getHeaderRightBtn2(40, 37).performClick();
		assertEquals(View.VISIBLE, directory.getView().findViewById(id("map_frame")).getVisibility());
		assertEquals(View.GONE, directory.getView().findViewById(id("menu_frame")).getVisibility());
		activity.getHeaderRightBtn3(40, 37).performClick();
		assertEquals(View.VISIBLE, directory.getView().findViewById(id("menu_frame")).getVisibility());

		ListView list = (ListView) directory.getView().findViewById(id("section_list_view"));
		// Section rows are plain strings, and their positions count the header views.
		assertEquals("Fashion", list.getItemAtPosition(list.getHeaderViewsCount() + 2));
		assertEquals("Food", list.getItemAtPosition(list.getHeaderViewsCount() + 5));
		assertEquals("Blue Coat", markers.get(0).getTitle());
		// Tapping a marker's info window opens the item behind it; "Blue Coat" is item 811.
		directory.onInfoWindowClick(markers.get(0));
		waitUntil(() -> frag("Directory") instanceof MenuDetailFragment);
		assertEquals("811", GlobalVariables.getInstance().getSelectedSubMenu().getMenuID());
	}

	@Test
	public void directorySearchMapsItsOneHit() throws Exception {
		start("1002");
		openFromLeftMenu("Directory");
		EditText field = (EditText) tabView("Directory").findViewById(id("article_search"));
		field.setText("coat");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The one hit for "coat" gives an adapter count of 2.
		waitUntil(() -> frag("Directory") instanceof SubMenuFragment && ((SubMenuFragment) frag("Directory")).getListAdapter().getCount() == 2);
		SubMenuFragment hits = (SubMenuFragment) frag("Directory");
		List<Marker> markers = markers(hits);
		// The map of the hit list shows only that hit's marker.
		assertEquals(1, markers.size());
		hits.onInfoWindowClick(markers.get(0));
		waitUntil(() -> frag("Directory") instanceof MenuDetailFragment);
		assertEquals("811", GlobalVariables.getInstance().getSelectedSubMenu().getMenuID());
	}

	/** Opens Espresso from the Coffee list and waits for its page. */
	private WebView openEspresso() throws InterruptedException {
		ListView list = openCoffeeFrom(openMenuGrid());
		int row = list.getHeaderViewsCount() + 2;
		// The real row view is passed so that the click handler sees the Espresso row at header +
		// 2.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		waitUntil(() -> frag("Menu") instanceof MenuDetailFragment);
		WebView page = ((MenuDetailFragment) frag("Menu")).getWebView();
		// The item page is written to the MENU_TEMP_HTML file and then loaded from that file's
		// path. Waiting for that URL makes sure the file is complete before anyone reads it.
		waitUntil(() -> FileLoader.getFilePath(ALCSettings.MENU_TEMP_HTML).equals(shadowOf(page).getLastLoadedUrl()));
		return page;
	}

	@Test
	public void detailShowsItemAndTogglesFavourite() throws InterruptedException {
		openEspresso();
		// Reading the temp file back shows the item's description went into the page.
		assertTrue(FileLoader.getCacheJSONResponseFileAsString(ALCSettings.MENU_TEMP_HTML).contains("Dark roast from our own roaster."));

		ArrayList<MultiTierMenu> others = new ArrayList<MultiTierMenu>();
		for (String id : new String[] { "221", "222" }) {
			SubMenu item = new SubMenu();
			item.setMenuID(id);
			others.add(item);
		}
		// Saving two other items first means toggling Espresso (211) on and off must leave exactly
		// those two favourites.
		FileLoader.saveToFavorites(others);
		// On the item page, header button 4 toggles the shown item's favourite mark.
		View favourite = activity.getHeaderRightBtn4(37, 37);
		favourite.performClick();
		assertTrue(FileLoader.isMenuInFavorites("211"));
		favourite.performClick();
		assertFalse(FileLoader.isMenuInFavorites("211"));
		assertEquals(2, FileLoader.getFavoritesCount());
	}

	@Test
	public void detailSharesByMessageAndOpensCartAndOrderPages() throws InterruptedException {
		WebView page = openEspresso();
		activity.getHeaderRightBtn3(37, 37).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the share dialog sends by SMS. The body ends with the item link, built from
		// rid 1001 and mid 211.
		shadowOf(dialog).clickOnItem(1);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertTrue(sms.getStringExtra("sms_body").endsWith("menu.php?rid=1001&mid=211"));
		activity.getHeaderRightBtn3(37, 37).performClick();
		// Opening the share dialog again and going by mail puts the same link in the mail text.
		assertTrue(sharedMailText(activity).contains("menu.php?rid=1001&mid=211"));

		// The inapp customiseOrder link opens the order page for this item in
		// DetailsWebViewActivity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "inapp://customiseOrder");
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsWebViewActivity.class.getName(), order.getComponent().getClassName());
		assertTrue(order.getStringExtra("launch_url").contains("order.php?rid=1001&mid=211"));

		activity.getHeaderRightBtn1(37, 37).performClick();
		// Header button 1 opens the cart page, which carries only the restaurant id.
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("launch_url").endsWith("cart.php?rid=1001"));
	}
}
