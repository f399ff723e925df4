/*
 * Shows a restaurant's menu or directory tab either as a category grid (category type "M") or as a
 * sectioned list (type "S"), with a map of located entries for Directory tabs, and keeps it in
 * step with the server through a JSON file cache. onResume starts loading:
 * requestToGetMenusVersionForRestaurantID may first render the cached JSON, then asks the server
 * for a version response. MenusVersionRequestHandler compares that response with the cache and, on
 * a mismatch or with no cache, has requestToGetMenusForRestaurantID fetch the full menu, which
 * MenusRequestHandler parses and passes to updateMenu. updateMenu writes the cache, rebuilds
 * adapters and header buttons, fills mMultiTierList, computes distances and places markers. Shared
 * flags gate repeated reloads, end pull-to-refresh animations and suppress error toasts while a
 * cached menu is on screen, and taps push detail fragments after setting a global flag so the next
 * onResume skips the network round trip.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.belvinor.ui.adapter.MenuCategoryAdapter;
import com.belvinor.ui.adapter.SectionListAdapter;
import com.belvinor.ui.widget.RefreshableListView;
import com.belvinor.ui.widget.SectionListView;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.LocationUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class MenuFragment extends Fragment implements BelviNorTabActivity.ThemeUpdateListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

	private final String LOGID = "MenuFragment";

	// Header button names
	public static final String CART_BUTTON = "cart";
	public static final String RELOAD_BUTTON = "reload";

	// Bundle extras parameters
	public static final String CAT_ID = "cat_id";
	public static final String CAT_TITLE = "cat_title";
	/**
	 * startSubMenuActivity puts MENU_CAT_ID and MENU_CAT_TITLE into the bundle for a category tap
	 * and SEARCH_QUERY for a search, and puts SUB_MENU_TYPE in both cases.
	 */
	public static final String MENU_CAT_ID = "menu_cat_id";
	public static final String MENU_CAT_TITLE = "menu_cat_title";
	public static final String SUB_MENU_TYPE = "sub_menu_type";
	public static final String SEARCH_QUERY = "search_query";

	// Views
	private MenuAdapter mMenuAdapter;
	private MenuCategoryAdapter mMenuCategoryAdapter;
	private SectionListAdapter mSectionListAdapter;
	private AlertUtils mAlertUtils; // Alert utility

	private TextView noMenuText;
	private TextView cartBadge;

	private View loadingView;

	private LinearLayout mMainLayout;
	public LinearLayout mSearchMainLayout;

	private FrameLayout mMapFrame;
	private FrameLayout mMenuFrame;
	private MapView mMapView;
	private RelativeLayout mGridFrame;

	private EditText mSearchField;

	private GoogleMap mMap;

	// Buttons
	private ImageButton mClearBtn;
	private ImageButton mCancelBtn;
	private ImageButton mCartButton;
	private ImageButton mMapButton;
	private ImageButton mListButton;
	private ImageButton mReloadButton;
	private ImageButton mSearchButton;

	private SectionListView mMenuSectionListView;
	private GridView mCategoryGridView;

	private PullToRefreshGridView mPullRefreshGridView;

	/**
	 * Last parsed menu; it is replaced by every updateMenu call and survives view recreation, so
	 * onActivityCreated can redraw from it without a request.
	 */
	private MenuInfo mMenuInfo; // Contains menu information
	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;

	/**
	 * Backing list shared by reference with whichever adapter setAdapterToMenu created; in list
	 * mode ("S") indexes 0 and 1 hold blank SubMenu entries and real rows start at index 2.
	 */
	private ArrayList<MultiTierMenu> mMultiTierList;

	/**
	 * Maps each placed marker to its index in mMultiTierList so onInfoWindowClick can find the
	 * row; it is cleared whenever the markers are rebuilt or the map is dropped in onPause.
	 */
	private HashMap<Marker, Integer> mMarkerObjectMap = new HashMap<Marker, Integer>();

	// Boolean Values
	private boolean isCacheMenuJsonFileExits = false; // already exits
	/**
	 * Set while the section list's pull gesture is running and cleared by
	 * OnPullToRefreshListener.updateUI; while it or the grid flag is true, onReloadClick does
	 * nothing. The unnumbered isCacheMenuJsonFileExits above it records whether a non-empty cached
	 * response was read.
	 */
	private boolean isPullToRefresh = false;
	/**
	 * Set by the grid's pull-down listener and cleared by notifyGridViewPullToRefreshComplete; it
	 * also tells MenusRequestHandler to store a new "last updated" time.
	 */
	private boolean isGridPullToRefresh = false;
	/**
	 * True from a handler's DID_START until that request ends; requestMenuReload skips starting
	 * another reload while it is set.
	 */
	private boolean isLoadingInProgress = false;
	/**
	 * True between onActivityCreated and onDestroyView; a grid pull refresh that reaches the
	 * full-menu request without a live view only ends its animation.
	 */
	private boolean isFragmentCreated = false;

	/**
	 * Cached JSON read by the last version request; MenusVersionRequestHandler compares the
	 * server's version response against it.
	 */
	private String cacheResponse;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_menu"), container, false);
		// savedInstanceState is passed on because MapView.onCreate needs it.
		setupViews(view, savedInstanceState);
		return view;
	}

	// Setup the view components
	private void setupViews(View view, Bundle savedInstanceState) {
		// A new view never inherits a running-request flag, so the first onResume after it can
		// always reload.
		isLoadingInProgress = false;
		loadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
		mMainLayout = (LinearLayout) view.findViewById(ALCUtils.getResourceId("id", "main_layout"));

		mGridFrame = (RelativeLayout) view.findViewById(ALCUtils.getResourceId("id", "grid_frame"));
		mMenuFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "menu_frame"));
		mMapFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "map_frame"));

		noMenuText = (TextView) view.findViewById(ALCUtils.getResourceId("id", "no_menu_text"));
		noMenuText.setText("No Items Added");

		// Grid Pull To Refresh views
		mPullRefreshGridView = (PullToRefreshGridView) view.findViewById(ALCUtils.getResourceId("id", "category_grid"));
		// Show the last updated time
		if (getLastUpdatedTime().length() > 0) {
			// The label shows when the last successful grid refresh happened, read from shared
			// preferences.
			mPullRefreshGridView.setLastUpdatedLabel("Last Updated: " + getLastUpdatedTime());
		}
		// Item clicks and the adapter go on the inner grid, while refresh callbacks and the label
		// belong to the pull-to-refresh wrapper.
		mCategoryGridView = mPullRefreshGridView.getRefreshableView();

		mMenuSectionListView = (SectionListView) view.findViewById(ALCUtils.getResourceId("id", "section_list_view"));

		// Initialize pull downTo refresh listener
		mMenuSectionListView.setOnUpdateTask(new OnPullToRefreshListener());

		// Setup view focus
		mMenuSectionListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// search
		mSearchMainLayout = (LinearLayout) view.findViewById(ALCUtils.getResourceId("id", "search_main_layout"));
		mSearchMainLayout.setVisibility(View.VISIBLE);
		mSearchMainLayout.setBackgroundDrawable(ALCUtils.getHeaderGradient());
		// Initialize search field
		mSearchField = (EditText) view.findViewById(ALCUtils.getResourceId("id", "article_search"));
		mClearBtn = (ImageButton) view.findViewById(ALCUtils.getResourceId("id", "btn_clear"));
		mCancelBtn = (ImageButton) view.findViewById(ALCUtils.getResourceId("id", "btn_cancel"));
		// The search bar is made visible here and then hidden by hideSearchBar just below; it only
		// comes back through the header search button.
		mCancelBtn.setVisibility(View.VISIBLE);
		// Add search field text watcher
		mSearchField.addTextChangedListener(new SearchFieldWatcher());
		// Add search field on editor action listener
		mSearchField.setOnEditorActionListener(new SoftKeyListener());
		// Hide search field
		hideSearchBar();

		// MapView.onCreate must run before setUpMapIfNeeded asks the view for its GoogleMap.
		mMapView = (MapView) view.findViewById(ALCUtils.getResourceId("id", "mapview"));
		// Gets the MapView from the XML layout and creates it
		mMapView.onCreate(savedInstanceState);

		// Gets to GoogleMap from the MapView and does initialization stuff
		setUpMapIfNeeded();

		// Needs to call MapsInitializer before doing any CameraUpdateFactory call
		try {
			// A failure here is only printed, and the fragment goes on without map initialisation.
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		setupThemeToViews(); // Apply theme attributes
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		ALCUtils.debugLog(LOGID, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// From here on, a grid pull refresh may issue its full-menu request.
		isFragmentCreated = true;
		mAlertUtils = new AlertUtils(getActivity());
		((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);

		// Update Menu If Not Null
		if (mMenuInfo != null) {
			// Redraws a menu held from an earlier view; isFromCache true keeps updateMenu from
			// rewriting the cache with the empty response string.
			updateMenu("", mMenuInfo, true);
		}

		// Set the OnClick listeners
		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSearchBar();
			}
		});

		// Set the OnClick listeners
		mClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clear search field text
				mSearchField.setText("");
			}
		});

		mMenuSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The list stays disabled until onResume re-enables it, so further taps after
				// navigating away are not taken.
				mMenuSectionListView.setEnabled(false);
				// A running list refresh animation is ended because the tap leaves this screen.
				notifyMenuSectionListPullToRefreshComplete();
				// Only SubMenu rows after position 0 open the detail page; the cart flag is copied
				// from the menu onto the row before it goes into the global selection that
				// MenuDetailFragment is pushed for.
				if (position > 0 && adapterView.getItemAtPosition(position) instanceof SubMenu) {
					SubMenu subMenu = (SubMenu) adapterView.getItemAtPosition(position);
					subMenu.setUsingCart(mMenuInfo.isUsingCart());
					GlobalVariables.getInstance().setSelectedSubMenu(subMenu);
					startMenuDetailActivity();
				}
			}

		});

		// Setup the category grid menu selection listener
		mCategoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// Disabled until onResume, as with the section list.
				mCategoryGridView.setEnabled(false);
				notifyGridViewPullToRefreshComplete();
				// A category tap opens a NORMAL sub-menu for that category id and title with an
				// empty search query.
				if (adapterView.getItemAtPosition(index) instanceof MenuCategory) {
					// Hide search bar
					hideSearchBar();
					MenuCategory menuCat = (MenuCategory) adapterView.getItemAtPosition(index);
					startSubMenuActivity(menuCat.getCategoryId(), menuCat.getTitle(), SubMenuFragment.SubMenuType.NORMAL, "");
				}
			}

		});

		// Grid pull to refresh listener
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// The label still shows the previous time here; the new time is saved only when
				// the full menu request succeeds during a grid refresh.
				if (getLastUpdatedTime().length() > 0) {
					mPullRefreshGridView.setLastUpdatedLabel("Last Updated: " + getLastUpdatedTime());
				}
				isGridPullToRefresh = true;
				// "BReload" clears the cache flag, so the version check always ends in a full menu
				// fetch.
				requestToGetMenusVersionForRestaurantID("BReload");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

			}

		});
	}

	/**
	 * Rebuilds the activity's header from scratch on every call: Directory tabs with a list-type
	 * menu get map and list switches, and all others get a reload button, a cart button on Menu
	 * tabs and a search button for grid-type menus.
	 */
	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		// The map switch needs both a Directory tab and an "S" menu, since only list rows carry
		// the coordinates that addMarkersToMap uses.
		if (getArguments().getString("tab_type").equalsIgnoreCase("Directory") && mMenuInfo != null && mMenuInfo.getCategoryType().equalsIgnoreCase("S")) {
			mMapButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn2(40, 37);
			LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) mMapButton.getLayoutParams());
			params.leftMargin = ALCUtils.dpToPixels(0);
			mMapButton.setLayoutParams(params);
			mMapButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_map_switch"));
			mMapButton.setVisibility(View.VISIBLE);
			mMapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GAUtils.trackEvent(getArguments().getString("tab_name"), "Map");
					updateMapListButtons(true);
					showMapFrame();
				}
			});
			// Setup the button to show the list
			mListButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn3(40, 37);
			mListButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_list_switch"));
			mListButton.setVisibility(View.VISIBLE);
			mListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GAUtils.trackEvent(getArguments().getString("tab_name"), "List");
					updateMapListButtons(false);
					showListFrame();
				}
			});
			// In "branch.state" the list is showing, so updateMapListButtons(false) leaves the map
			// button enabled and the list button disabled; any other state does the reverse.
			if (GlobalVariables.getInstance().getCurrentRootMenuState().equalsIgnoreCase("branch.state")) {
				updateMapListButtons(false);
			} else {
				updateMapListButtons(true);
			}
		} else {
			if (getArguments().getString("tab_type").equalsIgnoreCase("Menu")) {
				// Setup the button to show the cart
				mCartButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);
				mCartButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_cart"));
				mCartButton.setVisibility(View.GONE);
				mCartButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GAUtils.trackEvent(getArguments().getString("tab_name"), "Cart");
						String url = ALCSettings.getCartWebpageURL(GlobalVariables.getInstance().getRestaurantId());
						((BelviNorTabActivity) getActivity()).startDetailWebViewActivity(url, DetailsWebViewActivity.WebViewType.CART, 2);
					}
				});
				updateCartButtonVisibility();
			}

			// Setup the button to reload the menu
			mReloadButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn2(37, 37);
			mReloadButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
			mReloadButton.setVisibility(View.GONE);
			mReloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onReloadClick();
				}
			});

			// Search exists only for grid-type menus; its button is made visible straight away.
			if (mMenuInfo != null && mMenuInfo.getCategoryType().equalsIgnoreCase("M")) {
				// Setup the button to start the search view
				mSearchButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn3(40, 37);
				mSearchButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_search"));
				mSearchButton.setVisibility(View.GONE);
				mSearchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSearchBar();
					}
				});
				showView(mSearchButton, true);
			}
		}
		cartBadge = ((BelviNorTabActivity) getActivity()).getHeaderCargeBadge();
	}

	/**
	 * true means the map is showing: the map button is disabled and the list button enabled; false
	 * is the opposite.
	 */
	private void updateMapListButtons(boolean value) {
		mMapButton.setEnabled(!value);
		mListButton.setEnabled(value);
	}

	/**
	 * Show list type fragment
	 */
	protected void showListFrame() {
		ALCUtils.debugLog(LOGID, "showListFrame()");
		mMenuFrame.setVisibility(View.VISIBLE);
		mMapFrame.setVisibility(View.GONE);
		// The stored state is read again by onResume and setHeaderButtons to restore this frame
		// and the button states.
		GlobalVariables.getInstance().setCurrentRootMenuState("branch.state");
		// Sliding menus are re-enabled only when the activity layout is not "tabs".
		if (!((BelviNorTabActivity) getActivity()).getCurrentLayoutType().equalsIgnoreCase("tabs")) {
			((BelviNorTabActivity) getActivity()).enableSlidingMenu();
			((BelviNorTabActivity) getActivity()).enableLeftSlidingMenu();
		}
	}

	/**
	 * Show map type fragment
	 */
	protected void showMapFrame() {
		ALCUtils.debugLog(LOGID, "showMapFrame()");
		mMenuFrame.setVisibility(View.GONE);
		mMapFrame.setVisibility(View.VISIBLE);
		// Sliding-menu touch is turned off while the map shows; showListFrame turns it back on for
		// non-tab layouts.
		GlobalVariables.getInstance().setCurrentRootMenuState("map.state");
		((BelviNorTabActivity) getActivity()).disableSlidingMenuTouch();
	}

	private void setupThemeToViews() {
		ALCUtils.debugLog(LOGID, "setupThemeToViews()");
		// Change background color of everything layout
		mMainLayout.setBackgroundColor(ALCSettings.BG_COLOR);
		noMenuText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		noMenuText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
		// Removing the divider lets MenuAdapter draw its own, which
		// setAdapterAndItsSectionsToMenuList turns on.
		mMenuSectionListView.setDivider(null);
	}

	/**
	 * Set adapters to menu list
	 */
	private void setAdapterToMenu() {
		ALCUtils.debugLog(LOGID, "setAdapterToMenu()");

		// Only Menu tabs have a cart button to update.
		if (getArguments().getString("tab_type").equalsIgnoreCase("Menu")) {
			updateCartButtonVisibility();
		}

		// Grid mode drops the list adapters, so getMenuAdapter creates a new MenuAdapter if list
		// mode is used later.
		if (mMenuInfo.getCategoryType().equalsIgnoreCase("M")) {
			mMenuSectionListView.setVisibility(View.GONE);
			noMenuText.setVisibility(View.GONE);
			mMenuSectionListView.hideSectionHeaderView();
			mGridFrame.setVisibility(View.VISIBLE);
			mCategoryGridView.setVisibility(View.VISIBLE);
			mMenuAdapter = null;
			mSectionListAdapter = null;
			setAdapterToCategoryMenuList();
		} else if (mMenuInfo.getCategoryType().equalsIgnoreCase("S")) {
			mGridFrame.setVisibility(View.GONE);
			mCategoryGridView.setVisibility(View.GONE);
			noMenuText.setVisibility(View.GONE);
			mMenuSectionListView.setVisibility(View.VISIBLE);
			mMenuCategoryAdapter = null;
			setAdapterAndItsSectionsToMenuList();
		} else {
			// Any other category type builds no adapter and leaves mMultiTierList as it was; only
			// the loading view is hidden.
			showLoadingView(false);
		}
	}

	/**
	 * Set adapters and menu categories to list
	 */
	private void setAdapterToCategoryMenuList() {
		ALCUtils.debugLog(LOGID, "setAdapterToCategoryMenuList()");
		showLoadingView(false);
		showEmptyTextView(false);
		// Initialize the multi tier list ArrayList
		mMultiTierList = new ArrayList<MultiTierMenu>();
		// Set menu category adapter for grid list view
		mMenuCategoryAdapter = new MenuCategoryAdapter(getActivity(), mMultiTierList);
		mCategoryGridView.setAdapter(mMenuCategoryAdapter);
	}

	/**
	 * Set adapters and sections headers and its categories to list
	 */
	private void setAdapterAndItsSectionsToMenuList() {
		ALCUtils.debugLog(LOGID, "setAdapterAndItsSectionsToMenuList()");
		showLoadingView(false);
		showEmptyTextView(false);

		// Initialize the multi tier list ArrayList
		mMultiTierList = new ArrayList<MultiTierMenu>();
		// Add a dummy item in multi tier menu list as a headers
		mMultiTierList.add(getDummySubMenu());
		mMultiTierList.add(getDummySubMenu());
		// Type, data and dividers are set on the same cached MenuAdapter before it is wrapped, so
		// they carry over into the section adapter.
		getMenuAdapter().setAdapterType(MenuAdapter.MenuAdapterType.SINGLETIER);
		// Set list data and context
		getMenuAdapter().setListData(mMultiTierList, this);
		// For single tier set show divider is true
		getMenuAdapter().setIsShowDividers(true);
		// Wrap the menu adapter in a sectioned list adapter
		mSectionListAdapter = new SectionListAdapter(getActivity().getLayoutInflater(), getMenuAdapter());
		mMenuSectionListView.setAdapter(mSectionListAdapter);
	}

	/**
	 * Show/hide the view depending upon visibility
	 */
	private void showView(View view, boolean flag) {
		view.setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	private void showSearchBar() {
		// Focus is taken first, so the implicit keyboard request has a focused field to open for.
		mSearchField.requestFocus();
		showSoftKeyboard();
		mSearchMainLayout.setVisibility(View.VISIBLE);
	}

	private void hideSearchBar() {
		hideSoftKeyboard(); // hides soft keyboard
		mSearchMainLayout.setVisibility(View.GONE);
	}

	/**
	 * Perform the SubMenu activity search based upon given query
	 */
	public void performSearch(String query) {
		// The keyboard is hidden before either outcome, including the toasts.
		hideSoftKeyboard(); // hide soft keyboard
		if (ALCUtils.checkConnection(getActivity())) {
			// The query arrives trimmed from SoftKeyListener, so whitespace-only input counts as
			// empty and only shows a toast.
			if (query.length() > 0) {
				GAUtils.trackEvent(getArguments().getString("tab_name"), String.format("Searched <%s>", query));
				startSubMenuActivity("", "", SubMenuFragment.SubMenuType.SEARCH, query);
			} else {
				mAlertUtils.showToast("Please enter some value for search");
			}
		} else {
			mAlertUtils.showToast(2);
		}
	}

	/**
	 * Hide the soft keyboard from current activity.
	 */
	private void hideSoftKeyboard() {
		// Uses the search field's window token, so the keyboard closes whichever view holds focus
		// in that window.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
	}

	/**
	 * Show soft keyboard
	 */
	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Get dummy sub menu object
	 * 
	 * @return dummy sub menu object
	 */
	private SubMenu getDummySubMenu() {
		// All text fields are set to empty strings so adapters that read them get no nulls from
		// these blank rows.
		SubMenu sm = new SubMenu();
		sm.setCategoryTitle("");
		sm.setPrice("");
		sm.setSpecialPrice("");
		sm.setThumbnailImageURL("");
		sm.setMediaURL("");
		return sm;
	}

	/**
	 * The empty text and the menu frame are always shown opposite to each other.
	 */
	private void showEmptyTextView(boolean value) {
		noMenuText.setVisibility((value) ? View.VISIBLE : View.GONE);
		mMenuFrame.setVisibility((value) ? View.GONE : View.VISIBLE);
	}

	private class SoftKeyListener implements TextView.OnEditorActionListener {
		// This gets the Search Keypad event
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the search action is consumed; other editor actions return false and keep their
			// default handling.
			boolean flag = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				performSearch(mSearchField.getText().toString().trim());
				flag = true;
			}
			return flag;
		}
	}

	/**
	 * Text Watcher to update clear button visibility
	 * 
	 */
	private class SearchFieldWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear button is shown only while the field has text, for example after typing
			// one character, and hides again at length 0.
			if (s.length() > 0) {
				mClearBtn.setVisibility(View.VISIBLE);
			} else {
				mClearBtn.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Created lazily and reused; setAdapterToMenu sets the field to null to force a new one.
	 */
	private MenuAdapter getMenuAdapter() {
		if (mMenuAdapter == null) {
			mMenuAdapter = new MenuAdapter(getActivity());
		}
		return mMenuAdapter;
	}

	public void onReloadClick() {
		// Ignored while either pull refresh is running; otherwise it shows the loading view and
		// uses "BReload", which always fetches the full menu.
		if (!isPullToRefresh && !isGridPullToRefresh) {
			showLoadingView(true);
			requestToGetMenusVersionForRestaurantID("BReload");
			GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
		}
	}

	private void notifyGridViewPullToRefreshComplete() {
		ALCUtils.debugLog(LOGID, "notifyGridViewPullToRefreshComplete()");
		// The grid flag is cleared here, and on any exception, so the next grid refresh can start.
		try {
			// If a refresh is complete, call this method so that the refresh animations can be stopped.
			if (isGridPullToRefresh) {
				mPullRefreshGridView.onRefreshComplete();
				isGridPullToRefresh = false;
			}
		} catch (Exception e) {
			isGridPullToRefresh = false;
			e.printStackTrace();
		}
	}

	private void notifyMenuSectionListPullToRefreshComplete() {
		try {
			// If a refresh is complete, calls this method so that the refresh animation can be stopped.
			if (isPullToRefresh) {
				// isPullToRefresh is not cleared here; updateUI clears it, and the catch below
				// clears it only on failure.
				mMenuSectionListView.onUpdateComplete();
			}
		} catch (Exception e) {
			isPullToRefresh = false;
			e.printStackTrace();
		}
	}

	/**
	 * Version requests reuse this one connection, and each call replaces its handler; full menu
	 * requests build a new connection each time.
	 */
	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null) {
			mHttpConnection = new HttpConnection(getActivity());
		}
		return mHttpConnection;
	}

	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null) {
			mJsonResponseParseHandler = new JSONResponseParseHandler(getActivity());
		}
		return mJsonResponseParseHandler;
	}

	/**
	 * requestType "Load" shows the cached menu first, "BReload" ignores the cache and forces a
	 * full fetch, and "Reload" keeps the cache so an unchanged version stops after the check.
	 */
	private void requestToGetMenusVersionForRestaurantID(String requestType) {
		ALCUtils.debugLog(LOGID, "requestToGetMenusVersionForRestaurantID() - " + requestType);
		// A null result leaves isCacheMenuJsonFileExits at its previous value; only a non-null
		// string sets it, to true when non-empty and false when empty.
		cacheResponse = FileLoader.getCacheJSONResponseFileAsString(getCacheFileType());
		if (cacheResponse != null) {
			if (cacheResponse.length() > 0) {
				isCacheMenuJsonFileExits = true;
			} else {
				isCacheMenuJsonFileExits = false;
			}
		}

		// Show Loading View, display data from cache menu info object if available
		if (requestType.equalsIgnoreCase("Load")) {
			// The cached menu is parsed and shown before the network answers, with isFromCache
			// true so it is not written back.
			if (isCacheMenuJsonFileExits) {
				ALCUtils.debugLog(LOGID, "--- Cache Menu Load ---");
				MenuInfo menuInfo = getJSONResponseParseHandler().parseMenuResponse(cacheResponse, false);
				updateMenu(cacheResponse, menuInfo, true);
			}
		}
		// / While booting reload and pull down to refresh
		else if (requestType.equalsIgnoreCase("BReload")) {
			isCacheMenuJsonFileExits = false;
		}
		// On user reload
		else if (requestType.equalsIgnoreCase("Reload")) {
			// Do nothing and continue useing the cache menu
		}

		// The version request differs from the full menu URL by the ver=T parameter; getAPIType
		// picks "directory" or "menu" from the tab type.
		getHttpConnection().setHandler(new MenusVersionRequestHandler());
		getHttpConnection().get(
			String.format("%sv2/menus.php?rid=%s&cid=0&type=%s&api_ver=4&ver=T", ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId(), getAPIType()));
	}

	private void requestToGetMenusForRestaurantID() {
		ALCUtils.debugLog(LOGID, "requestToGetMenusForRestaurantID()");
		// During a grid refresh with no live view, no request is sent and only the refresh
		// animation is stopped.
		if (isGridPullToRefresh) {
			if (isFragmentCreated) {
				HttpConnection httpConnection = new HttpConnection(getActivity());
				httpConnection.setHandler(new MenusRequestHandler());
				httpConnection.get(String.format("%s/v2/menus.php?rid=%s&cid=0&type=%s&api_ver=4", ALCSettings.getApiURL(), GlobalVariables.getInstance()
						.getRestaurantId(), getAPIType()));
			} else {
				notifyGridViewPullToRefreshComplete();
			}
		} else {
			// Outside a grid refresh the request is always sent, on a new connection handled by
			// MenusRequestHandler.
			HttpConnection httpConnection = new HttpConnection(getActivity());
			httpConnection.setHandler(new MenusRequestHandler());
			httpConnection.get(String.format("%s/v2/menus.php?rid=%s&cid=0&type=%s&api_ver=4", ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId(),
					getAPIType()));
		}
	}

	private void updateMenu(String serverResponse, MenuInfo menuInfo, boolean isFromCache) {
		ALCUtils.debugLog(LOGID, "updateDirectoryGridView()");
		// Stored before the adapters are rebuilt, since setAdapterToMenu and setHeaderButtons both
		// read mMenuInfo.
		mMenuInfo = menuInfo;

		// Only server responses are written to the cache; a NullPointerException from the write is
		// printed and the update goes on.
		if (isFromCache == false) {
			try {
				FileLoader.cacheJSONResponseAsFile(serverResponse, getCacheFileType());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		// setAdapterToMenu creates a new mMultiTierList, so it must run before the loop below
		// appends items to it.
		setAdapterToMenu();
		setHeaderButtons();

		if (mMenuInfo != null && mMenuInfo.getMultiTierMenuList() != null && mMenuInfo.getMultiTierMenuList().size() > 0) {
			showEmptyTextView(false);
			// The activity's current location is read once and used for every row's distance.
			Location cLocation = ((BelviNorTabActivity) getActivity()).getLocation();

			for (MultiTierMenu multiTierMenu : mMenuInfo.getMultiTierMenuList()) {
				if (multiTierMenu instanceof SubMenu) {
					double lat = ((SubMenu) multiTierMenu).getLatitude();
					double lng = ((SubMenu) multiTierMenu).getLongitude();
					// Rows with a NaN coordinate, or a latitude of exactly 0.0, get no distance,
					// matching the rows addMarkersToMap skips.
					if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
						if (Double.compare(lat, 0) != 0) {
							// The distance is computed in meters and then formatted with the "Km"
							// unit.
							double dist = LocationUtils.getDistanceInMeters(lat, lng, cLocation);
							((SubMenu) multiTierMenu).setDistanceWithUnit(LocationUtils.getDistance(dist, "Km"));
						}
					}
				}
				// Every item is appended, with or without coordinates, so marker indexes match the
				// adapter's rows.
				mMultiTierList.add(multiTierMenu);
			}

			if (getArguments().getString("tab_type").equalsIgnoreCase("Directory") && mMenuInfo != null && mMenuInfo.getCategoryType().equalsIgnoreCase("S")) {
				addMarkersToMap(mMultiTierList);
			}

			// Grid mode notifies the category adapter; list mode notifies both the inner adapter
			// and its section wrapper.
			if (mMenuInfo.getCategoryType().equalsIgnoreCase("M")) {
				mMenuCategoryAdapter.notifyDataSetChanged();
			} else {
				getMenuAdapter().notifyDataSetChanged();
				mSectionListAdapter.notifyDataSetChanged();
			}
			isLoadingInProgress = false;
		} else {
			// An empty or missing item list shows the "No Items Added" text and hides the menu
			// frame; isLoadingInProgress is left to the handler that called.
			showEmptyTextView(true);
		}
	}

	public void updateTheme() {
		ALCUtils.debugLog(LOGID, "updateTheme()");
		setupThemeToViews();
		if (mSectionListAdapter != null) {
			mSectionListAdapter.notifyDataSetChanged();
		}
		// Clears the global request flag once the theme has been applied here.
		GlobalVariables.getInstance().isMenuThemeUpdatedRequired = false;
	}

	/**
	 * Shows either the cart button or the reload button, never both, and leaves both untouched
	 * when no menu is loaded; the badge is refreshed in every case.
	 */
	private void updateCartButtonVisibility() {
		if (mMenuInfo != null) {
			if (mMenuInfo.isUsingCart() && getArguments().getString("tab_type").equalsIgnoreCase("Menu")) {
				if (mCartButton != null) {
					mCartButton.setVisibility(View.VISIBLE);
				}
				if (mReloadButton != null) {
					mReloadButton.setVisibility(View.GONE);
				}
			} else {
				if (mCartButton != null) {
					mCartButton.setVisibility(View.GONE);
				}
				if (mReloadButton != null) {
					mReloadButton.setVisibility(View.VISIBLE);
				}
			}
		}
		updateCartBadge();
	}

	/**
	 * Update the badge count of cart button
	 */
	private void updateCartBadge() {
		SharedPreferences sharedPreference = ALCUtils.getSharedPreference();
		if (mMenuInfo != null) {
			// -1 stays when the menu does not use a cart or no count was saved; showCartBadge
			// hides the badge for it.
			int cartCount = -1;
			if (sharedPreference.contains("CART_COUNT") && mMenuInfo.isUsingCart()) {
				cartCount = sharedPreference.getInt("CART_COUNT", -1);
			}
			ALCUtils.debugLog(LOGID, "cartCount - " + cartCount);
			showCartBadge(cartCount);
		}
	}

	/**
	 * A count of 3 shows "3"; 0 or a negative count hides the badge.
	 */
	private void showCartBadge(int value) {
		if (value > 0) {
			cartBadge.setText(String.valueOf(value));
			cartBadge.setVisibility(View.VISIBLE);
		} else {
			cartBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Obtains the map from the MapView if it has not been obtained yet and sets it up.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Get the map from the MapView
			mMap = mMapView.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Registers the marker listeners and enables the my-location layer.
	 * <p>
	 * Called only when {@link #mMap} is not <code>null</code>.
	 */
	private void setUpMap() {
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setMyLocationEnabled(true);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The stored value is the item's index in mMultiTierList, set when addMarkersToMap placed
		// the marker.
		int position = mMarkerObjectMap.get(marker);
		// More than two items means at least one real row exists beyond the blank entries at
		// indexes 0 and 1.
		if (mMultiTierList.size() > 2) {
			if (mMultiTierList.get(position) instanceof SubMenu) {
				// Selection and redirect to sub Menu detail fragment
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
		// that onInfoWindowClick reacts to.
		return false;
	}

	/**
	 * Add markers to the map from given map category menu list
	 */
	private void addMarkersToMap(List<MultiTierMenu> multiTierMenuList) {
		ALCUtils.debugLog(LOGID, "addMarkersToMap()");

		// Old markers and their index mappings are removed first, so repeated calls never stack
		// markers.
		onClearMap();
		mMarkerObjectMap.clear();

		try {
			// Collect all marker positions in a LatLngBounds.Builder to fit the camera to them.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// The first two list entries are dummy header items, so markers start at index 2
			int size = multiTierMenuList.size();
			// Becomes true once a marker is placed, so builder.build() only runs with at least one
			// point included.
			boolean shouldAnimateCamere = false;
			if (size > 2) {
				for (int i = 2; i < size; i++) {
					MultiTierMenu multiTierMenu = multiTierMenuList.get(i);
					if (multiTierMenu instanceof SubMenu) {
						SubMenu subMenu = (SubMenu) multiTierMenu;
						if (!Double.isNaN(subMenu.getLatitude()) && !Double.isNaN(subMenu.getLongitude())) {
							// Rows whose latitude is exactly 0.0 get no
							// marker and stay out of the camera bounds. Rows with a NaN coordinate
							// are already skipped by the check above.
							if (Double.compare(0, subMenu.getLatitude()) != 0) {
								shouldAnimateCamere = true;
								LatLng latLng = new LatLng(subMenu.getLatitude(), subMenu.getLongitude());
								Marker marker = mMapView.getMap().addMarker(
									new MarkerOptions().position(latLng).title(subMenu.getTitle()).snippet(subMenu.getAddress())
											.icon(BitmapDescriptorFactory.fromResource(ALCUtils.getResourceId("drawable", "marker"))));
								// The list index i, not a counter of placed markers, is stored so
								// it points straight back into mMultiTierList.
								mMarkerObjectMap.put(marker, i);
								// Add locations to Bounds for creating updates camera
								builder.include(latLng);
							}
						}
					}
				}
				
				if(shouldAnimateCamere) {
					// Defer this camera animation until the camera has been changed, then null the listener.
					mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						
						@Override
						public void onCameraChange(CameraPosition position) {
							// The camera fits every placed marker with 50 pixels of padding;
							// clearing the listener makes this happen only once per call.
							mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
							mMap.setOnCameraChangeListener(null);
						}
					});
				}
			}
		} catch (Exception e) {
			// Any exception ends marker placement at that point; markers placed before it remain.
			e.printStackTrace();
		}
	}

	/**
	 * True only while a GoogleMap is held; onPause sets it to null.
	 */
	private boolean checkReady() {
		if (mMap == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Erase the map.
	 */
	public void onClearMap() {
		if (!checkReady()) {
			return;
		}
		mMap.clear();
	}

	/**
	 * Start menu detail fragment for the selected sub menu
	 */
	private void startMenuDetailActivity() {
		// The bundle carries the tab name and type, and is_favorite is false; the item itself
		// travels through GlobalVariables' selected sub menu.
		Bundle bundle = new Bundle();
		bundle.putString("tab_name", getArguments().getString("tab_name"));
		bundle.putString("tab_type", getArguments().getString("tab_type"));
		bundle.putBoolean("is_favorite", false);
		((BelviNorTabActivity) getActivity()).pushDetailFragment(MenuDetailFragment.class, bundle, true);

		// Makes the next onResume restore the frame without reloading the menu.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
	}

	/**
	 * Start sub menu activity for selected item in Grid view
	 * 
	 * @param catId
	 * @param catTitle
	 */
	private void startSubMenuActivity(String catId, String catTitle, SubMenuFragment.SubMenuType subMenuType, String searchQuery) {
		Bundle bundle = new Bundle();
		bundle.putString("tab_name", getArguments().getString("tab_name"));
		bundle.putString("tab_type", getArguments().getString("tab_type"));
		// NORMAL passes the category id and title; every other type is sent as SEARCH with the
		// query.
		if (subMenuType == SubMenuFragment.SubMenuType.NORMAL) {
			bundle.putString(MENU_CAT_ID, catId);
			bundle.putString(MENU_CAT_TITLE, catTitle);
			bundle.putSerializable(SUB_MENU_TYPE, SubMenuFragment.SubMenuType.NORMAL);
		} else {
			bundle.putString(SEARCH_QUERY, searchQuery);
			bundle.putSerializable(SUB_MENU_TYPE, SubMenuFragment.SubMenuType.SEARCH);
		}
		((BelviNorTabActivity) getActivity()).pushDetailFragment(SubMenuFragment.class, bundle, false);
		// As with the detail view, the next onResume skips the reload.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
	}

	private void showLoadingView(boolean value) {
		loadingView.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * "Directory" tabs, in any case, use "directory"; every other tab type uses "menu".
	 */
	private String getAPIType() {
		return getArguments().getString("tab_type").equalsIgnoreCase("Directory") ? "directory" : "menu";
	}

	/**
	 * Picks the cache file that matches getAPIType, so each tab type keeps its own cached
	 * response.
	 */
	private String getCacheFileType() {
		return getArguments().getString("tab_type").equalsIgnoreCase("Directory") ? FileCache.DIRECTORY_JSON() : FileCache.MENU_JSON();
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		// Undoes the disabling done by the item click listeners.
		mMenuSectionListView.setEnabled(true);
		mCategoryGridView.setEnabled(true);
		// MapView.onResume runs before setUpMapIfNeeded fetches the map that onPause dropped.
		mMapView.onResume();
		setUpMapIfNeeded();
		// The markers that onPause cleared are put back.
		if (mMultiTierList != null && getArguments().getString("tab_type").equalsIgnoreCase("Directory")) {
			addMarkersToMap(mMultiTierList);
		}
		// The header is rebuilt because other fragments share the activity's header buttons.
		setHeaderButtons();

		// The flag is false on a normal visit and true right after returning from a pushed detail
		// or sub-menu fragment.
		if (GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT == false) {
			// Content counts as present with more than one row in the section adapter or any grid
			// cell; then only a reload is requested, otherwise a full load with the loading view.
			if ((mSectionListAdapter != null && mSectionListAdapter.getCount() > 1) || (mCategoryGridView != null && mCategoryGridView.getCount() > 0)) {
				if (getArguments().getString("tab_type").equalsIgnoreCase("Directory")) {
					if (GlobalVariables.getInstance().getCurrentRootMenuState().equalsIgnoreCase("branch.state")) {
						showListFrame();
					} else {
						showMapFrame();
					}
				}
				// "Reload" keeps the cache, so an unchanged server version leaves the shown menu
				// alone.
				requestMenuReload();
			} else {
				requestMenuLoad();
			}
		} else {
			// Returning from a detail view only restores the map or list frame and clears the
			// flag, without any request.
			GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
			if (getArguments().getString("tab_type").equalsIgnoreCase("Directory")) {
				if (GlobalVariables.getInstance().getCurrentRootMenuState().equalsIgnoreCase("branch.state")) {
					showListFrame();
				} else {
					showMapFrame();
				}
			}
		}
	}

	private void requestMenuReload() {
		ALCUtils.debugLog(LOGID, "requestMenuReload()");
		// A reload is skipped while a request started by either handler has not finished.
		if (isLoadingInProgress == false) {
			requestToGetMenusVersionForRestaurantID("Reload");
		}
	}

	private void requestMenuLoad() {
		ALCUtils.debugLog(LOGID, "requestMenuLoad() - Menu not available");
		// The loading view is shown first; the "Load" path may replace it quickly with the cached
		// menu.
		showLoadingView(true);
		requestToGetMenusVersionForRestaurantID("Load");
	}

	private void setSelectedSubMenuFromSubMenuId(String subMenuId) {
		// Cleared first, so a list-type search that finds no id leaves the selection null.
		GlobalVariables.getInstance().setSelectedSubMenu(null);
		if (mMenuInfo.getCategoryType().equalsIgnoreCase("M")) {
			// Grid-type menus hold no item rows here, so a bare SubMenu carrying only the id and
			// the QR-scan mark is built, with other fields as empty strings.
			SubMenu subMenu = new SubMenu();
			subMenu.setMenuID(subMenuId);
			subMenu.setFromQRSCan(true);
			subMenu.setImageDate("");
			subMenu.setPrice("");
			subMenu.setSpecialPrice("");
			subMenu.setTitle("");
			subMenu.setMediaURL("");
			subMenu.setThumbnailImageURL("");
			subMenu.setOriginalImageURL("");
			GlobalVariables.getInstance().setSelectedSubMenu(subMenu);
		} else if (mMenuInfo.getCategoryType().equalsIgnoreCase("S")) {
			SubMenu subMenu;
			List<MultiTierMenu> subMenuList = mMenuInfo.getMultiTierMenuList();
			// Linear search; the first row whose id matches ignoring case wins.
			for (int j = 0; j < subMenuList.size(); j++) {
				if (subMenuList.get(j) instanceof SubMenu) {
					subMenu = (SubMenu) subMenuList.get(j);
					if (subMenu.getMenuID().equalsIgnoreCase(subMenuId)) {
						GlobalVariables.getInstance().setSelectedSubMenu(subMenu);
						break;
					}
				}
			}
		}
	}

	/**
	 * It return subMenuId for scanned item if available directly start details page for individual item.
	 */
	private void checkAndStartMenuDetailActivity() {
		// A scanned id stays pending until the first menu response or failure after it, then is
		// cleared on every path below.
		String subMenuId = GlobalVariables.getInstance().getScannedItemId();
		if (subMenuId != null) {
			if (ALCUtils.checkConnection(getActivity())) {
				// When the scan is not marked as a category, an item detail page opens; otherwise
				// a NORMAL sub-menu opens using the id as its category, but only for grid-type
				// menus.
				if (GlobalVariables.getInstance().getIsMenuCategoryType() == false) {
					setSelectedSubMenuFromSubMenuId(subMenuId);
					SubMenu subMenu = GlobalVariables.getInstance().getSelectedSubMenu();
					if (subMenu != null) {
						startMenuDetailActivity();
					} else {
						ALCUtils.debugLog(LOGID, "Scanned Item Not Found");
					}
				} else {
					if (mMenuInfo != null && mMenuInfo.getCategoryType().equalsIgnoreCase("M")) {
						startSubMenuActivity(subMenuId, "", SubMenuFragment.SubMenuType.NORMAL, "");
					} else {
						ALCUtils.debugLog(LOGID, "Item Not Found");
					}
				}
				GlobalVariables.getInstance().setScannedItemId(null);
			} else {
				// Without a connection, the pending scan is dropped after showing toast 2.
				AlertUtils.showToast(getActivity(), 2);
				GlobalVariables.getInstance().setScannedItemId(null);
			}
		}
	}

	private String getLastUpdatedTime() {
		// An empty string means no refresh has been recorded, and callers then leave the label
		// unset.
		return ALCUtils.getSharedPreference().getString("grid_menu_last_updated_time", "");
	}

	private void setUpdatedCurrentTime() {
		// Day/month/year with a 24-hour time, formatted with the English locale for a fixed
		// layout.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
		String currentTime = sdf.format(Calendar.getInstance().getTime());
		ALCUtils.setStringPreference("grid_menu_last_updated_time", currentTime);
	}

	@Override
	public void onThemeUpdateListener() {
		// Only reapplies colours and fonts; unlike updateTheme, it neither notifies the adapter
		// nor clears the global flag.
		setupThemeToViews();
	}

	@Override
	public void onDestroyView() {
		// Any grid refresh that reaches the full-menu request after this point only stops its
		// animation.
		isFragmentCreated = false;
		// The MapView goes with the view; a new view makes a new one.
		mMapView.onDestroy();
		// Set to null so that onDestroy and onPause skip their calls on the destroyed MapView.
		mMapView = null;
		super.onDestroyView();
		ALCUtils.debugLog(LOGID, "onDestroyView()");
	}

	@Override
	public void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		// The theme listener is cleared after super.onDestroy so the activity no longer calls back
		// into this fragment.
		super.onDestroy();
		((BelviNorTabActivity) getActivity()).setThemeUpdateListener(null);
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		// Map will be cleared while on pause the app instead of setting marker again and again
		onClearMap();
		// The map is dropped here. onResume calls setUpMapIfNeeded, which obtains it again and
		// re-registers the listeners, and puts the markers back.
		mMap = null;
		// Indexes stored against the cleared markers are dropped together with them.
		mMarkerObjectMap.clear();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Forwarded only while the MapView from the current view exists.
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}

	private class MenusRequestHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			// Results of the full menu request; every terminal case ends both refresh animations,
			// handles a pending scanned item and clears isLoadingInProgress.
			switch (message.what) {
				// DID_START marks a request as running. That makes requestMenuReload
				// skip further reloads until one of the other cases resets the flag.
				case HttpConnection.DID_START:
					isLoadingInProgress = true;
					break;

				case HttpConnection.DID_SUCCEED:
					// Update the UI with the parsed response
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---Menus---\n" + serverResponse + "\n---End---");
					// A null parse result leaves the displayed menu and the cache untouched and
					// only hides the loading view.
					MenuInfo menuInfo = getJSONResponseParseHandler().parseMenuResponse(serverResponse, false);
					if (menuInfo != null) {
						updateMenu(serverResponse, menuInfo, false);
					} else {
						ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
						showLoadingView(false);
					}
					// The grid's "last updated" time is saved only after a successful grid
					// refresh.
					if (isGridPullToRefresh) {
						notifyGridViewPullToRefreshComplete();
						setUpdatedCurrentTime();
					}
					notifyMenuSectionListPullToRefreshComplete();
					// Runs after updateMenu, so a scanned id can be matched against the newly
					// loaded rows.
					checkAndStartMenuDetailActivity();
					isLoadingInProgress = false;
					break;

				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					showLoadingView(false);
					notifyGridViewPullToRefreshComplete();
					notifyMenuSectionListPullToRefreshComplete();
					// When a cached menu exists it stays on screen and no toast is shown.
					if (isCacheMenuJsonFileExits == false) {
						AlertUtils.showToast(getActivity(), 2);
					}
					checkAndStartMenuDetailActivity();
					isLoadingInProgress = false;
					break;

				case HttpConnection.DID_ERROR:
					notifyGridViewPullToRefreshComplete();
					notifyMenuSectionListPullToRefreshComplete();
					showLoadingView(false);
					if (isCacheMenuJsonFileExits == false) {
						AlertUtils.showToast(getActivity(), 3);
					}
					checkAndStartMenuDetailActivity();
					isLoadingInProgress = false;
					break;
			}
		}
	}

	/**
	 * Class defination to get a response from server menu version and if both version of cache and server is different send another request to get menu list
	 * details
	 */
	private class MenusVersionRequestHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			// Version request results; unlike MenusRequestHandler, a version mismatch leaves
			// isLoadingInProgress set while the follow-up full request runs.
			switch (message.what) {
				case HttpConnection.DID_START:
					isLoadingInProgress = true;
					break;

				case HttpConnection.DID_SUCCEED:
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---Menus:---\n" + serverResponse + "\n---End---");
					// With no usable cache, or after "BReload" cleared the flag, the version check
					// is skipped and the full menu is always requested.
					if (isCacheMenuJsonFileExits) {
						ALCUtils.debugLog(LOGID, "---File already exits in Cache---");
						// Compares the version in the server response with the one held in
						// cacheResponse.
						boolean isBothVersionsSame = getJSONResponseParseHandler().isServerAndCacheVersionSame(serverResponse, cacheResponse);
						// if both version are not same
						if (isBothVersionsSame == false) {
							ALCUtils.debugLog(LOGID, "---Both version's are not same---");
							// The old cache file is removed before the full request; updateMenu
							// writes the new response on success.
							FileLoader.deleteCacheJSONHasFileNameStr("menu");
							// Sending another request to get all menu's info from server
							requestToGetMenusForRestaurantID();
						} else {
							// Both versions are same do not update list
							ALCUtils.debugLog(LOGID, "---Both version's are same---");
							// With matching versions the menu already shown stays as is, and only
							// the loading state and pending scan are handled.
							showLoadingView(false);
							checkAndStartMenuDetailActivity();
							isLoadingInProgress = false;
						}
					} else {
						ALCUtils.debugLog(LOGID, "---File not exits in cache---");
						requestToGetMenusForRestaurantID();
					}
					break;

				// Same handling as MenusRequestHandler's offline case: toast 2 only when no cached
				// menu exists.
				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					showLoadingView(false);
					notifyGridViewPullToRefreshComplete();
					notifyMenuSectionListPullToRefreshComplete();
					if (isCacheMenuJsonFileExits == false) {
						AlertUtils.showToast(getActivity(), 2);
					}
					checkAndStartMenuDetailActivity();
					isLoadingInProgress = false;
					break;

				case HttpConnection.DID_ERROR:
					notifyGridViewPullToRefreshComplete();
					notifyMenuSectionListPullToRefreshComplete();
					showLoadingView(false);
					if (isCacheMenuJsonFileExits == false) {
						AlertUtils.showToast(getActivity(), 3);
					}
					checkAndStartMenuDetailActivity();
					isLoadingInProgress = false;
					break;
			}
		}
	}

	/**
	 * Custom pull to refresh listener for the menu list
	 */
	private class OnPullToRefreshListener implements RefreshableListView.OnUpdateTask {

		@Override
		public void onUpdateStart() {
			// The flag blocks onReloadClick while this refresh runs; "BReload" forces a full menu
			// fetch.
			isPullToRefresh = true;
			requestToGetMenusVersionForRestaurantID("BReload");
		}

		@Override
		public void updateBackground() {

		}

		@Override
		public void updateUI() {
			// The section list calls this when its refresh ends, which allows reloads again.
			isPullToRefresh = false;
		}

	}
}
