/*
 * Shows one level of a menu or directory tab as a paged list, with a map of the items' locations.
 * The fragment arguments choose whether the list is for a category or for a search query. A
 * category list first shows its cached first page, then asks the server for the menu version and
 * fetches the page only when there is no cache or the versions differ; a search list fetches at
 * once. Replies arrive on the two Handler subclasses, which pass parsed pages to updateMenu to
 * rebuild or extend the list, cache page 1, place markers and set the footer. currentPage,
 * totalPageCount, mMenuInfo and mMultiTierList are shared by the handlers, the footer, the map and
 * the click listeners.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.MenuCategory;
import com.belvinor.parse.MenuInfo;
import com.belvinor.parse.MultiTierMenu;
import com.belvinor.parse.SubMenu;
import com.belvinor.ui.adapter.MenuAdapter;
import com.belvinor.ui.widget.RefreshableListView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.LocationUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Handler subclasses below are inner classes that read and change this fragment's fields
 * directly, so the lint warning about non-static handlers is suppressed for the whole class.
 */
@SuppressLint("HandlerLeak")
public class SubMenuFragment extends BaseListFragment2 implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

	private final String LOGID = "SubMenuFragment";
	private GoogleMap mMap;
	/**
	 * Maps each map marker to the index of its item in mMultiTierList, so an info-window tap can
	 * find that item. addMarkersToMap rebuilds it.
	 */
	private HashMap<Marker, Integer> mMarkerObjectMap = new HashMap<Marker, Integer>();
	private ImageButton mMapButton, mBranchListButton;
	private View mFooterView;
	private TextView mLoadingText;
	private View mFooterMainLayout;
	private ProgressBar mLoadingSpinner;
	private ImageButton reloadAndCartButton;
	private TextView cartBadge;
	/**
	 * Rows handed to the adapter: the placeholder rows first, then the items of each loaded page
	 * in order. Page 1 replaces the whole list.
	 */
	private List<MultiTierMenu> mMultiTierList;
	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;
	/**
	 * Raw JSON of the cached first page for the current category. It is read again before each
	 * version request and compared with the server's version reply.
	 */
	private String cacheResponse;
	private MenuInfo mMenuInfo;
	/**
	 * True when the cache read returned a non-empty response. It decides whether the version reply
	 * is compared with the cache, and whether failures show a toast, since a cached list is
	 * already on screen.
	 */
	private boolean isCacheMenuJsonFileExits = false;
	/**
	 * Category sent as cid in both menu requests and filled into the cache file name. "0" is kept
	 * for a search list, whose arguments give no category.
	 */
	private String menuCategoryId = "0";
	private String menuCategoryTitle = "";
	private String searchQuery = "";
	/**
	 * Last page shown. It is advanced by one before a "show more" request and then set from the
	 * server's reply. totalPageCount stays -1 until a page has been shown.
	 */
	public int currentPage = 1;
	public int totalPageCount = -1;
	private boolean isLoading;
	/**
	 * Set while a pull-to-refresh is running. It blocks the reload button and tells the handlers
	 * to end the refresh animation.
	 */
	private boolean isPullToRefresh = false;
	private AlertUtils mAlertUtils;

	public enum SubMenuType {
		NORMAL, SEARCH
	}

	/**
	 * Handles the reply to the version request, which carries no menu items; it only decides
	 * whether the full page must be fetched.
	 */
	private class MenusVersionRequestHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// request failed
			case HttpConnection.DID_ERROR:
				showLoadingView(false);
				notifyPullToRefreshComplete();
				resetFooterAndCurrentPage();
				// A cached list is already on screen, so a failure shows a toast only when there
				// is no cache; the same rule holds in both handlers.
				if (!isCacheMenuJsonFileExits) {
					AlertUtils.showToast(getActivity(), 3);
				}
				break;

			// response received
			case HttpConnection.DID_SUCCEED:
				String serverResponse = (String) msg.obj;
				ALCUtils.debugLog(LOGID, "---Menus Version:---\n"
						+ serverResponse + "\n---Response End---");
				// A cached list is already shown, so the page is fetched only when the server's
				// version differs from the cached one. FileLoader is asked to delete the cached
				// "menu" JSON before that fetch.
				if (isCacheMenuJsonFileExits) {
					ALCUtils.debugLog(LOGID,
							"---File already exits in Cache---");
					if (!getJSONResponseParseHandler()
							.isServerAndCacheVersionSame(serverResponse,
									cacheResponse)) {
						ALCUtils.debugLog(LOGID,
								"---Both version's are not same---");
						FileLoader.deleteCacheJSONHasFileNameStr("menu");
						requestToGetMenusForRestaurantID();
					} else{
						ALCUtils.debugLog(LOGID,"---Both version's are same---");
						showLoadingView(false);
					}
					
				} else {
					ALCUtils.debugLog(LOGID, "---File not exits in cache---");
					// With no cache there is nothing to compare, so the page is fetched. This is
					// also the path after any "BReload" request, which clears the flag.
					requestToGetMenusForRestaurantID();
				}
				
				break;

			// no network connection
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				showLoadingView(false);
				notifyPullToRefreshComplete();
				resetFooterAndCurrentPage();
				if (!isCacheMenuJsonFileExits) {
					AlertUtils.showToast(getActivity(), 2);
				}

				break;
			}

		}

	}

	/**
	 * Handles the reply carrying the items of page currentPage, for either a category or a search
	 * list.
	 */
	private class MenusRequestHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// request failed
			case HttpConnection.DID_ERROR:
				notifyPullToRefreshComplete();
				showLoadingView(false);
				resetFooterAndCurrentPage();
				if (!isCacheMenuJsonFileExits) {
					AlertUtils.showToast(getActivity(), 3);
				}
				break;

			// response received
			case HttpConnection.DID_SUCCEED:
				String serverResponse = (String) msg.obj;
				ALCUtils.debugLog(LOGID, "---Menus:---\n" + serverResponse
						+ "\n---End---");
				MenuInfo menuInfo = getJSONResponseParseHandler()
						.parseMenuResponse(serverResponse, true);
				// If the response cannot be parsed, the current list stays as it is, the loading
				// view is hidden and the footer and page go back to the last page shown.
				if (menuInfo != null) {
					updateMenu(serverResponse, menuInfo, false);
				} else {
					ALCUtils.debugLog(LOGID,
							"Parsing Exception: Invalid JSON response");
					showLoadingView(false);
					resetFooterAndCurrentPage();
				}
				notifyPullToRefreshComplete();

				break;

			// no network connection
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				notifyPullToRefreshComplete();
				showLoadingView(false);
				resetFooterAndCurrentPage();
				if (!isCacheMenuJsonFileExits) {
					AlertUtils.showToast(getActivity(), 2);
				}
				break;
			}

		}
	}

	/**
	 * Pull-to-refresh callbacks from RefreshableListView. The handlers end the refresh through
	 * notifyPullToRefreshComplete, and updateUI clears the flag.
	 */
	private class OnPullToRefreshListener implements RefreshableListView.OnUpdateTask {

		@Override
		public void onUpdateStart() {
			isPullToRefresh = true;
			// A refresh starts again from page 1, which replaces the list.
			currentPage = 1;
			// "BReload" clears the cache flag, so the version reply leads to a fresh fetch of page
			// 1, and a failure shows a toast.
			requestToGetMenusVersionForRestaurantID("BReload");
		}

		@Override
		public void updateUI() {
			isPullToRefresh = false;
		}

		@Override
		public void updateBackground() {
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer holds the "show more" text and a spinner. setListFooterStatus switches it
		// between its three states.
		mFooterView = inflater.inflate(ALCUtils.getResourceId("layout",
				"list_footer"), null, false);
		mLoadingSpinner = (ProgressBar) mFooterView.findViewById(ALCUtils
				.getResourceId("id", "loading_spinner"));
		mLoadingSpinner.setVisibility(View.GONE);
		mLoadingText = (TextView) mFooterView.findViewById(ALCUtils
				.getResourceId("id", "footer_text"));
		mLoadingText.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		mFooterMainLayout = mFooterView.findViewById(ALCUtils
				.getResourceId("id", "footer_layout"));

		getListView().addFooterView(mFooterView, null, true);

		// The map view needs the fragment's lifecycle calls passed on to it. onResume, onPause and
		// onLowMemory below forward them as well.
		getMapView().onCreate(savedInstanceState);
		setUpMapIfNeeded();

		// Need to call MapsInitializer before doing any CameraUpdateFactory
		// call.
		try {
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		mAlertUtils = new AlertUtils(getActivity());

		// The footer loads more only when its text is the "show more" string. While loading, the
		// text differs, and with no more pages the footer is hidden, so taps do nothing.
		mFooterMainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ALCUtils.debugLog(LOGID, "Footer Click()");
				String footerText = mLoadingText.getText().toString();
				if (footerText.equalsIgnoreCase(getString(ALCUtils
						.getResourceId("string", "show_more_text")))) {
					// start loading
					if (!isLoading) {
						setListFooterStatus(ALCUtils.FooterStatus.LOADING_POSTS);
						// The page number is advanced before the request and replaced by the
						// server's page number in updateMenu, or set back if the request fails.
						currentPage++;
						requestToGetMenusVersionForRestaurantID("BReload");
					}
				}
			}
		});

		if (savedInstanceState != null) {
			menuCategoryId = savedInstanceState.getString("cat_id");
			menuCategoryTitle = savedInstanceState.getString("cat_title");
			searchQuery = savedInstanceState.getString("search_query");
		} else {
			// The list type always comes from the arguments. A saved state only restores the
			// category id, title and search query.
			if (getArguments().getSerializable("sub_menu_type") == SubMenuType.NORMAL) {
				menuCategoryId = getArguments().getString("menu_cat_id");
				menuCategoryTitle = getArguments().getString("menu_cat_title");
			} else if (getArguments().getSerializable("sub_menu_type") == SubMenuType.SEARCH) {
				searchQuery = getArguments().getString("search_query");
			}
		}

		((RefreshableListView) getListView())
				.setOnUpdateTask(new OnPullToRefreshListener());
		setEmptyText("No Items Found");
		// The loading view stays until one of these hides it: updateMenu, a handler's failure
		// branch, or a version reply showing the cache is current.
		showLoadingView(true);
		setHeaderButtons();
		// Placeholder rows are set up before any request, so the items of the first reply are
		// appended after them.
		setInitialAdapterToMenuList();
		// Load local list first.
		if (getArguments().getSerializable("sub_menu_type") == SubMenuType.NORMAL) {
			// A category list shows its cache at once and then checks the version. A search list
			// has no cache and asks for page currentPage, which starts at 1, directly.
			requestToGetMenusVersionForRestaurantID("Load");
		} else {
			requestToGetMenusForRestaurantID();
		}
	}

	/**
	 * The header buttons belong to the activity and are reset first. Each time this fragment is
	 * shown, here and in onResume, they are set up again for its tab type.
	 */
	private void setHeaderButtons() {
		ALCUtils.debugLog(LOGID, "setHeaderButtons()");
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();

		if (!TextUtils.isEmpty(menuCategoryTitle)) {
			((BelviNorTabActivity) getActivity())
					.setHeaderTitle(menuCategoryTitle);
			((BelviNorTabActivity) getActivity()).showHeaderImage(false);
		} else
			((BelviNorTabActivity) getActivity()).showHeaderImage(true);

		// A Menu tab gets one button whose tag, "reload" or "cart", is switched by
		// updateCartButtonVisibility. The click listener reads the tag to choose the action.
		if (getArguments().getString("tab_type").equalsIgnoreCase("Menu")) {
			reloadAndCartButton = ((BelviNorTabActivity) getActivity())
					.getHeaderRightBtn1(37, 37);
			reloadAndCartButton
					.setImageResource(ALCUtils.getResourceId("drawable",
							"btn_square_reload"));
			reloadAndCartButton.setTag("reload");
			reloadAndCartButton.setVisibility(View.VISIBLE);
			reloadAndCartButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tag = (String) v.getTag();
					if (tag.equalsIgnoreCase("reload")) {
						onReloadClick();
					} else if (tag.equalsIgnoreCase("cart")) {
						GAUtils.trackDetailEvent(getArguments().getString(
								"tab_name"), menuCategoryTitle, "Cart");
						String url = ALCSettings
								.getCartWebpageURL(GlobalVariables
										.getInstance().getRestaurantId());
						((BelviNorTabActivity) getActivity())
								.startDetailWebViewActivity(url,
										DetailsWebViewActivity.WebViewType.CART, 2);
					}
				}
			});
			cartBadge = ((BelviNorTabActivity) getActivity())
					.getHeaderCargeBadge();

		} else if (getArguments().getString("tab_type")
				.equalsIgnoreCase("Directory")) {

			// A Directory tab gets a pair of map and list toggles. Only one of them is enabled at
			// a time, starting in list mode.
			mMapButton = ((BelviNorTabActivity) getActivity())
					.getHeaderRightBtn2(40, 37);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMapButton
					.getLayoutParams();
			params.leftMargin = ALCUtils.dpToPixels(0);
			mMapButton.setLayoutParams(params);
			mMapButton.setImageResource(ALCUtils.getResourceId("drawable",
					"btn_map_switch"));
			mMapButton.setVisibility(View.VISIBLE);
			mMapButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GAUtils.trackDetailEvent(getArguments().getString(
							"tab_name"), menuCategoryTitle, "Map");
					updateMapListButtons(true);
					showMapFrame();
				}
			});

			mBranchListButton = ((BelviNorTabActivity) getActivity())
					.getHeaderRightBtn3(40, 37);
			mBranchListButton.setImageResource(ALCUtils.getResourceId(
					"drawable", "btn_list_switch"));
			mBranchListButton.setVisibility(View.VISIBLE);
			mBranchListButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GAUtils.trackDetailEvent(getArguments().getString(
							"tab_name"), menuCategoryTitle, "List");
					updateMapListButtons(false);
					showListFrame();
				}
			});

			updateMapListButtons(false);
		}

	}

	/**
	 * true means the map is shown, so the map button is disabled and the list button enabled;
	 * false does the reverse.
	 */
	private void updateMapListButtons(boolean status) {
		mMapButton.setEnabled(!status);
		mBranchListButton.setEnabled(status);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		notifyPullToRefreshComplete();
		// Position 0 is never opened. A SubMenu row opens the item detail, and a MenuCategory row
		// opens a new NORMAL level of this fragment.
		if (position > 0) {
			if (lv.getItemAtPosition(position) instanceof SubMenu) {
				SubMenu subMenu = (SubMenu) lv.getItemAtPosition(position);
				// The item, with the cart flag of the last parsed page copied onto it, is stored
				// in GlobalVariables before the detail fragment is pushed.
				subMenu.setUsingCart(mMenuInfo.isUsingCart());
				GlobalVariables.getInstance().setSelectedSubMenu(subMenu);
				startMenuDetailActivity();
			} else if (lv.getItemAtPosition(position) instanceof MenuCategory) {
				MenuCategory menuCat = (MenuCategory) lv
						.getItemAtPosition(position);
				startSubMenuActivity(menuCat.getCategoryId(),
						menuCat.getTitle(), SubMenuType.NORMAL, "");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys match the ones read back in onActivityCreated.
		outState.putString("cat_id", menuCategoryId);
		outState.putString("cat_title", menuCategoryTitle);
		outState.putString("search_query", searchQuery);
		super.onSaveInstanceState(outState);
	}

	private void setInitialAdapterToMenuList() {
		ALCUtils.debugLog(LOGID, "setInitialAdapterToMenuList()");
		showEmptyTextView(false);

		if ((getArguments().getString("tab_type").equalsIgnoreCase("Menu"))) {
			// Only a Menu tab has the cart button. Before a page is parsed, mMenuInfo is null and
			// the call changes nothing, so the call made from updateMenu on page 1 is what
			// switches the button.
			updateCartButtonVisibility();
		}

		// The list is rebuilt from scratch, dropping earlier rows. A NORMAL list starts with a
		// SubMenu carrying the search query as its title, then an empty SubMenu, giving 2 rows; a
		// SEARCH list starts with 1. These match getPlaceholderRowCount.
		mMultiTierList = new ArrayList<MultiTierMenu>();
		if (getArguments().getSerializable("sub_menu_type") == SubMenuType.NORMAL) {
			mMultiTierList.add(getSearchMenu());
			mMultiTierList.add(new SubMenu());
			getMenuAdapter()
					.setAdapterType(MenuAdapter.MenuAdapterType.MULTITIER);
		} else {
			mMultiTierList.add(new SubMenu());
			getMenuAdapter().setAdapterType(
					MenuAdapter.MenuAdapterType.FAVORITE);
		}

		getMenuAdapter().setListData(mMultiTierList, this);

		getMenuAdapter().notifyDataSetChanged();
	}

	/** The placeholder rows that setInitialAdapterToMenuList puts first: 2 for NORMAL, 1 for SEARCH. */
	private int getPlaceholderRowCount() {
		return getArguments().getSerializable("sub_menu_type") == SubMenuType.SEARCH ? 1 : 2;
	}

	private SubMenu getSearchMenu() {
		SubMenu sm = new SubMenu();
		sm.setTitle(searchQuery);
		return sm;
	}

	/**
	 * The adapter is created on first use, so every caller shares the same one afterwards.
	 */
	private MenuAdapter getMenuAdapter() {
		if (getListAdapter() == null) {
			setListAdapter(new MenuAdapter(getActivity()));
		}
		return (MenuAdapter) getListAdapter();
	}

	private void onReloadClick() {
		// Ignored during a pull-to-refresh, which already has a page 1 request running.
		if (!isPullToRefresh) {
			showLoadingView(true);
			currentPage = 1;
			requestToGetMenusVersionForRestaurantID("BReload");
			GAUtils.trackDetailEvent(getArguments().getString("tab_name"),
					menuCategoryTitle, "Reload");
		}
	}

	/**
	 * Ends the refresh animation only when one is running. If that call throws, the flag is
	 * cleared so the reload button works again.
	 */
	private void notifyPullToRefreshComplete() {
		try {
			if (isPullToRefresh) {
				((RefreshableListView) getListView()).onUpdateComplete();
			}
		} catch (Exception e) {
			isPullToRefresh = false;
			e.printStackTrace();
		}
	}

	public void performSearch(String query) {
		if (ALCUtils.checkConnection(getActivity())) {
			// An empty query is rejected with a toast. A non-empty one opens a new SEARCH level of
			// this fragment rather than filtering this list.
			if (query.length() > 0) {
				GAUtils.trackEvent(getArguments().getString("tab_name"),
						String.format("Searched <%s>", query));
				startSubMenuActivity("", "", SubMenuType.SEARCH, query);
			} else
				mAlertUtils.showToast("Please enter some value for search");
		} else {
			mAlertUtils.showToast(2);
		}
	}

	/**
	 * Shared by all version requests, while each page request builds its own connection.
	 */
	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null) {
			mHttpConnection = new HttpConnection(getActivity());
		}
		return mHttpConnection;
	}

	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null) {
			mJsonResponseParseHandler = new JSONResponseParseHandler(
					getActivity());
		}
		return mJsonResponseParseHandler;
	}

	private void requestToGetMenusVersionForRestaurantID(String requestType) {
		ALCUtils.debugLog(LOGID, "--- requestToGetMenusVersionForRestaurantID() ---");
		// The cache file name is the tab's cache pattern with the category id filled in, so each
		// category has its own cached first page.
		cacheResponse = FileLoader
				.getCacheJSONResponseFileAsString(String.format(
						getCacheFileType(), menuCategoryId));
		// A null read leaves the flag as it was, and an empty string counts as no cache.
		if (cacheResponse != null) {
			if (cacheResponse.length() > 0) {
				isCacheMenuJsonFileExits = true;
			} else {
				isCacheMenuJsonFileExits = false;
			}
		}
		// "Load" shows the cache, "BReload" forces a full fetch, and "Reload" only resets the
		// page. Any other value just sends the version request.
		if (requestType.equalsIgnoreCase("Load")) {
			if (isCacheMenuJsonFileExits) {
				mMenuInfo = getJSONResponseParseHandler().parseMenuResponse(
						cacheResponse, true);
				// An unparsable cache shows nothing; the version check then fetches the list.
				if (mMenuInfo != null)
					updateMenu("", mMenuInfo, true);
			}
		} else if (requestType.equalsIgnoreCase("BReload")) {
			isCacheMenuJsonFileExits = false;
		} else if (requestType.equalsIgnoreCase("Reload")) {
			currentPage = 1;
		}

		// ver=T asks for the version only; MenusVersionRequestHandler receives the reply.
		getHttpConnection().setHandler(new MenusVersionRequestHandler());
		getHttpConnection()
				.get(String.format(
						"%sv2/menus.php?rid=%s&cid=%s&type=%s&api_ver=4&ver=T",
						ALCSettings.getApiURL(), GlobalVariables.getInstance()
								.getRestaurantId(), menuCategoryId,
						getAPIType()));
	}

	/**
	 * Fetches page currentPage. For a search list, the query is URL-encoded and sent to the search
	 * endpoint instead, without the category.
	 */
	private void requestToGetMenusForRestaurantID() {
		ALCUtils.debugLog(LOGID, "--- requestToGetMenusForRestaurantID()---");
		String apiStr = String
				.format("%sv2/menus.php?rid=%s&cid=%s&page=%s&type=%s&api_ver=4",
						ALCSettings.getApiURL(), GlobalVariables.getInstance()
								.getRestaurantId(), menuCategoryId,
						currentPage, getAPIType());
		if (getArguments().getSerializable("sub_menu_type") == SubMenuType.SEARCH) {
			apiStr = String
					.format("%sv2/menu_search.php?rid=%s&page=%s&type=%s&search=%s&api_ver=4",
							ALCSettings.getApiURL(), GlobalVariables
									.getInstance().getRestaurantId(),
							currentPage, getAPIType(),
							ALCUtils.toURLEncoder(searchQuery));
		}

		HttpConnection httpConnection = new HttpConnection(getActivity());
		httpConnection.setHandler(new MenusRequestHandler());
		httpConnection.get(apiStr);
	}

	private void updateMenu(String serverResponse, MenuInfo menuInfo,
			boolean isFromCache) {
		ALCUtils.debugLog(LOGID, "---updateMenu()---");

		// Stored first, so the cart button, the badge and resetFooterAndCurrentPage all read this
		// page.
		mMenuInfo = menuInfo;
		showLoadingView(false);

		// cache should only be done for the first page response
		if ((getArguments().getSerializable("sub_menu_type") == SubMenuType.NORMAL)
				&& (!isFromCache)) {
			try {
				if (mMenuInfo.getCurrentPage() == 1) {
					FileLoader.cacheJSONResponseAsFile(serverResponse,
							String.format(getCacheFileType(), menuCategoryId));
				}
			} catch (NullPointerException ne) {
				ne.printStackTrace();
			}
		}

		// Page 1 replaces the list: the rows go back to the placeholders, and the reply's items
		// are appended below them.
		if (mMenuInfo.getCurrentPage() == 1) {
			setInitialAdapterToMenuList();
			getMenuAdapter().notifyDataSetChanged();
		}

		// A page with no items leaves the list as it is. When the adapter count equals the
		// placeholder rows (2 for NORMAL, 1 for SEARCH), the empty text shows and the footer is
		// hidden.
		if (mMenuInfo.getMultiTierMenuList().size() > 0) {
			showEmptyTextView(false);

			// Items are appended only while the fragment has an activity, because the device
			// location comes from it.
			if (getActivity() != null) {
				Location cLocation = ((BelviNorTabActivity) getActivity())
						.getLocation();

				for (MultiTierMenu multiTierMenu : mMenuInfo
						.getMultiTierMenuList()) {
					if (multiTierMenu instanceof SubMenu) {
						double lat = ((SubMenu) multiTierMenu).getLatitude();
						double lng = ((SubMenu) multiTierMenu).getLongitude();
						// A SubMenu with a usable coordinate gets its distance from the device, in
						// km. A NaN value, or a latitude of exactly 0, counts as no coordinate.
						if ((!Double.isNaN(lat)) && (!Double.isNaN(lng))
								&& Double.compare(lat, 0) != 0) {
							double dist = LocationUtils.getDistanceInMeters(
									lat, lng, cLocation);
							((SubMenu) multiTierMenu).setDistanceWithUnit(LocationUtils
									.getDistance(dist, "Km"));
						}
					}

					mMultiTierList.add(multiTierMenu);
				}
			}

			getMenuAdapter().notifyDataSetChanged();

			// Markers are rebuilt for the whole list, not only the new page, because
			// addMarkersToMap clears the map first.
			addMarkersToMap(mMultiTierList);

			isLoading = false;
			// The page number comes from the reply, not the request. Example: on page 1 of 3 the
			// footer shows "show more"; on page 3 of 3 it is hidden.
			currentPage = mMenuInfo.getCurrentPage();
			totalPageCount = mMenuInfo.getTotalPageCount();
			if (currentPage < totalPageCount) {
				setListFooterStatus(ALCUtils.FooterStatus.LOAD_MORE_POSTS);
			} else {
				setListFooterStatus(ALCUtils.FooterStatus.NO_MORE_POSTS);
			}

		} else if (getMenuAdapter().getCount() == 2
				&& getArguments().getSerializable("sub_menu_type") == SubMenuType.NORMAL) {

			showEmptyTextView(true);
			setListFooterStatus(ALCUtils.FooterStatus.NO_MORE_POSTS);
		} else if (getMenuAdapter().getCount() == 1
				&& getArguments().getSerializable("sub_menu_type") == SubMenuType.SEARCH) {
			showEmptyTextView(true);
			setListFooterStatus(ALCUtils.FooterStatus.NO_MORE_POSTS);
		}

		ALCUtils.debugLog(LOGID, "TotalPageCount : " + totalPageCount
				+ "\nCurrentPage : " + currentPage);
	}

	private void startMenuDetailActivity() {
		Bundle bundle = new Bundle();
		bundle.putString("tab_type", getArguments().getString("tab_type"));
		bundle.putString("tab_name", getArguments().getString("tab_name"));
		bundle.putBoolean("is_favorite", false);
		((BelviNorTabActivity) getActivity()).pushDetailFragment(
				MenuDetailFragment.class, bundle, false);
	}

	/**
	 * Pushes a new level of this fragment. The category id and title are always set, as "" for a
	 * search, and the list type decides whether the search query is added.
	 */
	private void startSubMenuActivity(String catId, String catTitle,
			SubMenuType subMenuType, String searchQuery) {
		Bundle bundle = new Bundle();
		bundle.putString("tab_name", getArguments().getString("tab_name"));
		bundle.putString("tab_type", getArguments().getString("tab_type"));
		bundle.putString("menu_cat_id", catId);
		bundle.putString("menu_cat_title", catTitle);
		if (subMenuType == SubMenuType.NORMAL) {
			bundle.putString("menu_cat_id", catId);
			bundle.putString("menu_cat_title", catTitle);
			bundle.putSerializable("sub_menu_type", SubMenuType.NORMAL);
		} else {
			bundle.putString("search_query", searchQuery);
			bundle.putSerializable("sub_menu_type", SubMenuType.SEARCH);
		}
		((BelviNorTabActivity) getActivity()).pushDetailFragment(
				SubMenuFragment.class, bundle, false);
	}

	/**
	 * Marker and info-window clicks come back to this fragment, and the device's own location is
	 * shown on the map.
	 */
	private void setUpMap() {

		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);

		mMap.setMyLocationEnabled(true);

	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// If getMap returns null, mMap stays unset, onClearMap does nothing, and the next call
			// here tries again.
			mMap = getMapView().getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The map holds the list index of each marker. Indices start after the placeholder rows,
		// so the size check keeps them out.
		int position = mMarkerObjectMap.get(marker);
		if (mMultiTierList.size() > getPlaceholderRowCount()) {
			if (mMultiTierList.get(position) instanceof SubMenu) {
				SubMenu subMenu = (SubMenu) mMultiTierList.get(position);
				subMenu.setUsingCart(mMenuInfo.isUsingCart());
				GlobalVariables.getInstance().setSelectedSubMenu(subMenu);
				startMenuDetailActivity();
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker handling, which opens the info window
		// whose tap reaches onInfoWindowClick.
		return false;
	}

	private void addMarkersToMap(List<MultiTierMenu> multiTierMenuList) {
		ALCUtils.debugLog(LOGID, "addMarkersToMap()");

		// Old markers and their stored indices are dropped together, so the map and
		// mMarkerObjectMap stay in step.
		onClearMap();
		mMarkerObjectMap.clear();

		try {
			// Bounds are built from the placed markers only. With no marker the camera is left
			// alone, since building empty bounds throws.
			final LatLngBounds.Builder builder = new LatLngBounds.Builder();
			boolean shouldAnimateCamere = false;
			int size = multiTierMenuList.size();
			// the placeholder rows that start the list are not places
			if (size > getPlaceholderRowCount()) {
				// The loop starts after the placeholder rows, so a stored index points at a loaded
				// item. Example: a NORMAL list of 5 rows checks indices 2, 3 and 4.
				for (int i = getPlaceholderRowCount(); i < size; i++) {
					MultiTierMenu multiTierMenu = multiTierMenuList.get(i);
					if (multiTierMenu instanceof SubMenu) {
						SubMenu subMenu = (SubMenu) multiTierMenu;
						if (!Double.isNaN(subMenu.getLatitude())
								&& (!Double.isNaN(subMenu.getLongitude()))
								&& Double.compare(0, subMenu.getLatitude()) != 0) {
							shouldAnimateCamere = true;
							LatLng latlng = new LatLng(subMenu.getLatitude(),
									subMenu.getLongitude());
							Marker marker = getMapView()
									.getMap()
									.addMarker(
											new MarkerOptions()
													.position(latlng)
													.title(subMenu.getTitle())
													.snippet(
															subMenu.getAddress())
													.icon(BitmapDescriptorFactory
															.fromResource(ALCUtils
																	.getResourceId(
																			"drawable",
																			"marker"))));
							mMarkerObjectMap.put(marker, i);
							builder.include(latlng);
						}
					}
				}

				// The camera moves on the next camera change, once the map has a size, fitting all
				// markers with 50 px padding. The listener then removes itself, so this runs once.
				if (shouldAnimateCamere) {
					final GoogleMap.OnCameraChangeListener cameraListener = new GoogleMap.OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition position) {
							mMap.animateCamera(CameraUpdateFactory
									.newLatLngBounds(builder.build(), 50));
							mMap.setOnCameraChangeListener(null);
						}
					};
					mMap.setOnCameraChangeListener(cameraListener);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean checkReady() {
		if (mMap == null) {
			return false;
		}
		return true;
	}

	public void onClearMap() {
		if (!checkReady()) {
			return;
		}
		mMap.clear();
	}

	/**
	 * LOAD_MORE_POSTS shows the "show more" text that the footer click checks. LOADING_POSTS shows
	 * the spinner and loading text. NO_MORE_POSTS hides the footer.
	 */
	private void setListFooterStatus(ALCUtils.FooterStatus loadType) {
		ALCUtils.debugLog(LOGID, "setArticleListFooterStatus() : " + loadType);
		mLoadingText.setVisibility(View.VISIBLE);
		switch (loadType) {
		case LOAD_MORE_POSTS:
			mFooterView.setVisibility(View.VISIBLE);
			mLoadingText.setText(ALCUtils.getResourceId("string",
					"show_more_text"));
			mLoadingSpinner.setVisibility(View.GONE);
			break;

		case LOADING_POSTS:
			mFooterView.setVisibility(View.VISIBLE);
			mLoadingText.setText(ALCUtils.getResourceId("string",
					"loading_text"));
			mLoadingSpinner.setVisibility(View.VISIBLE);
			break;

		case NO_MORE_POSTS:
			mFooterView.setVisibility(View.GONE);
			mLoadingText.setVisibility(View.GONE);
			mLoadingSpinner.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * When a request fails, the page advanced by "show more" and the footer go back to those of the
	 * last page shown, so the footer can be tapped again. Before any page is shown, nothing changes.
	 */
	private void resetFooterAndCurrentPage() {
		if (mMenuInfo != null) {
			currentPage = mMenuInfo.getCurrentPage();
			setListFooterStatus(currentPage < totalPageCount ? ALCUtils.FooterStatus.LOAD_MORE_POSTS
					: ALCUtils.FooterStatus.NO_MORE_POSTS);
		}
	}

	/**
	 * The button's image and tag follow the page's cart flag, and the tag is what the header click
	 * listener reads.
	 */
	private void updateCartButtonVisibility() {
		ALCUtils.debugLog(LOGID, "updateCartButtonVisibility()");
		if (mMenuInfo != null) {
			if (mMenuInfo.isUsingCart()) {
				reloadAndCartButton.setImageResource(ALCUtils.getResourceId(
						"drawable", "btn_cart"));
				reloadAndCartButton.setTag("cart");
			} else {
				reloadAndCartButton.setImageResource(ALCUtils.getResourceId(
						"drawable", "btn_square_reload"));
				reloadAndCartButton.setTag("reload");
			}
		}
		updateCartBadge();
	}

	/**
	 * Sent as type in every request: "directory" for a Directory tab and "menu" for any other tab.
	 */
	private String getAPIType() {
		return (getArguments().getString("tab_type")
				.equalsIgnoreCase("Directory")) ? "directory" : "menu";
	}

	/**
	 * The same tab split chooses the cache file pattern, so menu and directory caches are kept
	 * apart.
	 */
	private String getCacheFileType() {
		return (getArguments().getString("tab_type")
				.equalsIgnoreCase("Directory")) ? FileCache
				.SUB_DIRECTORY_JSON() : FileCache.SUB_MENU_JSON();
	}

	/**
	 * The count is -1 unless a value is stored under "CART_COUNT" and the page uses a cart.
	 * showCartBadge hides the badge for any value of 0 or less.
	 */
	private void updateCartBadge() {
		SharedPreferences sharedPreference = ALCUtils.getSharedPreference();
		int cartCount;
		if (mMenuInfo != null) {
			cartCount = -1;
			if (sharedPreference.contains("CART_COUNT")
					&& mMenuInfo.isUsingCart()) {
				cartCount = sharedPreference.getInt("CART_COUNT", -1);
			}
			ALCUtils.debugLog(LOGID, "cartCount - " + cartCount);
			showCartBadge(cartCount);
		}
	}

	private void showCartBadge(int value) {
		if (value > 0) {
			cartBadge.setText(String.valueOf(value));
			cartBadge.setVisibility(View.VISIBLE);
		} else
			cartBadge.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		// The header is shared by the activity, so it is set up again each time this fragment
		// resumes.
		setHeaderButtons();
		getMapView().onResume();
		if ((getArguments().getString("tab_type").equalsIgnoreCase("Menu"))
				&& (getMenuAdapter().getCount() > 1)) {
			updateCartBadge();
		}

		// Track Detail Page View
		GAUtils.trackDetailPageView(getArguments().getString("tab_name"),menuCategoryTitle);

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		getMapView().onLowMemory();
	}

	@Override
	public void onPause() {
		// The map view is paused before the fragment itself, the reverse of the order used in
		// onResume.
		getMapView().onPause();
		super.onPause();
		ALCUtils.debugLog(LOGID, "onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();
		ALCUtils.debugLog(LOGID, "onStop()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ALCUtils.debugLog(LOGID, "onDestroy()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ALCUtils.unbindDrawables(getView());
	}
}
