/*
 * Runs the app's main screen. It fetches a theme description from the server, keeping a cached
 * copy as a fallback, downloads the tab icons on a thread pool, and then lays out the content
 * either as a TabHost with a More overflow tab or as a left sliding menu, optionally covered by a
 * freestyle WebView template. The theme path runs from onResume through
 * requestToGetThemeInfoWithRestaurantID and ThemeRequestHandler to updateTheme or loadCacheTheme,
 * then downloadTabImages. The last ThemeTabImageDownloadTask calls setupThemeToView, which builds
 * a TabManager or a SlideMenuManager. The freestyle path runs a version request, an info request,
 * asset downloads and placeholder substitution, then loads the HTML file into the WebView. State
 * is shared through the GlobalVariables singleton and ALCSettings statics, plus the current tab
 * type and position, which survive recreation through onSaveInstanceState.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.cache.GalleryImageLoader;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.ganalytics.EasyTracker;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.Freestyle;
import com.belvinor.parse.FreestyleInfo;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.Rss;
import com.belvinor.parse.Tab;
import com.belvinor.parse.ThemeInfo;
import com.belvinor.ui.widget.slidemenu.SlidingFragmentActivity;
import com.belvinor.ui.widget.slidemenu.SlidingMenu;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.ShareContactUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.parse.PushService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The lint suppression covers the inner Handler subclasses, which hold an implicit reference to
 * the activity. The class is its own listener for sliding menu open and close, which drives the
 * freestyle WebView snapshot. It also receives the Play services connection and failure callbacks
 * that initLocationClient registers.
 */
@SuppressLint("HandlerLeak")
public class BelviNorTabActivity extends SlidingFragmentActivity implements SlidingMenu.OnOpenListener, SlidingMenu.OnClosedListener,GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Log tag used by every debugLog call here, including those in the nested static manager
	 * classes.
	 */
	public static final String LOGID = BelviNorTabActivity.class.getSimpleName();

	// Slide Manager(Fragment management)
	private SlideMenuManager mSlideMenuManager;

	// Tab Manager
	private TabHost mTabHost;
	/**
	 * Non-null only while the "tabs" layout is built. removeAllTabs clears and nulls it, and
	 * initTabViews creates a fresh one on each theme update.
	 */
	private TabManager mTabManager;
	
	/**
	 * Sent as the device query parameter in both the theme URL and the freestyle layout URLs.
	 */
	public static final String MOBILE = "mobile";
	public static final String TABLET = "tablet";
	/**
	 * Keys of the argument Bundle that getCommonBundle attaches to every tab fragment.
	 * SlideMenuManager and TabManager read the literal "tab_name", which has the same value as
	 * TAB_NAME, for page tracking.
	 */
	public static final String TAB_NAME = "tab_name";
	public static final String TAB_TYPE = "tab_type";
	public static final String TAB_TYPE_QRSCANNER = "tab_type_qrscanner";
	public static final String TAB_TYPE_STAMPS = "tab_type_stamps";
	/**
	 * These three strings are passed as arguments to the template's didChangeOrientation
	 * JavaScript function by refreshTemplateValue.
	 */
	private static final String OS = "Android";
	private static final String LANDSCAPE = "landscape";
	private static final String PORTRAIT = "portrait";

	// Theme update type
	private static final String THEME_UPDATE_VIEW = "theme_update_view";
	/**
	 * These constants choose the branch in setupThemeToView. The two update states share the
	 * branch that rebuilds tabs or menus. Only THEME_UPDATE_VIEW may close an open menu and hide
	 * the loading frame afterwards.
	 */
	private static final String THEME_UPDATE_VIEW_CACHE = "theme_update_view_cache";
	private static final String THEME_LOADING_VIEW = "theme_loading_in_background";
	private static final String THEME_ACCT_EXPIRE_VIEW = "theme_acct_expire";
	private static final String THEME_ERROR_VIEW = "theme.error.view";

	// Theme Error message
	private String mErrorMessage = "";

	// Theme updates Cache
	private String CACHE_THEME_JSON;
	/**
	 * Set on each theme request from whether the cached theme file could be read. It is forced to
	 * false for a "BReload" request and after an API version mismatch. While true, server and
	 * network failures fall back to the cached theme instead of the error view.
	 */
	private boolean isCacheThemeJsonFileExits = false;
	/**
	 * Text of the cached theme JSON read at request time. loadCacheTheme parses this copy, not a
	 * fresh read.
	 */
	private String cacheResponse;

	// Admin Email ID
	private String admitEmailAcctId = "";

	// Account state
	private int accountState = -1;
	
	/**
	 * Used only to check whether the network or GPS provider is on. The dialog is kept so onPause
	 * can dismiss it.
	 */
	private LocationManager mLocationManager;
	private AlertDialog mLocationAlertDialog;

	/* Main screen views */
	private FrameLayout loadingFrame;
	private ProgressBar freestyleProgressBar;
	private View freestyleProgressView;
	private ProgressBar loadingSpinner;
	private ImageButton themeReloadButton;
	private ImageButton adminEmilButton;
	private ImageButton loginButton;
	private TextView errorMssgText;
	private RelativeLayout loadingErrorView;
	/**
	 * Callers get these through the getHeader* methods, which resize them in dp.
	 * resetHeaderButtons hides and clears them before each content switch.
	 */
	private ImageButton headerLeftBtn1, headerLeftBtn2, headerLeftBtn3,headerMoreBtn, headerLeftSlideBtn;
	private ImageButton headerRightBtn1, headerRightBtn2, headerRightBtn3,headerRightBtn4;
	private TextView headerTitle, headerSubTitle, headerCartBadge;
	private ImageView headerImage;
	private FrameLayout headerTitleImageLayout;
	private LinearLayout headerTitleLayout;
	private RelativeLayout mainLayout,headerLayout;

	/**
	 * True when onCreate received a saved bundle. onResume then rebuilds at once from the restored
	 * theme and clears the flag. While it is true, setupThemeToView leaves an open sliding menu as
	 * it is.
	 */
	private boolean isRestoringPreviousState = false;

	/**
	 * Holds "tabs", "left_sliding" or "freestyle" once a theme is applied. While it is empty, the
	 * layout-dependent branches in this class match no case.
	 */
	private String currentLayoutType = "";
	/**
	 * Type and index of the content shown now. They are saved across recreation and used after
	 * each theme rebuild to select the same content again.
	 */
	private String currentTabType = "";
	private int currentTabPosition = 0;
	/**
	 * Set during a rebuild when the previous tab type still exists in the new tab list. If it is
	 * false, the first tab is selected instead.
	 */
	private boolean isCurrentTabAvailable = false;

	/**
	 * Both are filled from GlobalVariables in setupThemeToView. Many methods call
	 * mTabsList.size(), so those methods require a theme to have been applied first.
	 */
	private ThemeInfo mThemeInfo;
	private ArrayList<Tab> mTabsList;

	/**
	 * These three are created lazily by getHttpConnection and getJSONResponseParseHandler. The
	 * same instances are reused for every theme request and parse.
	 */
	private HttpConnection mHttpConnection;
	private ExecutorService mExecutorService;
	private JSONResponseParseHandler mJsonResponseParseHandler;

	private Activity mActivity;
	/**
	 * Called at the end of every update view state. setThemeUpdateListener ignores null, so only
	 * direct assignment can clear it.
	 */
	public ThemeUpdateListener themeUpdateListener = null;

	/**
	 * One of "Load", "Reload" or "BReload". It is stored because ThemeRequestHandler needs it when
	 * the asynchronous response arrives.
	 */
	private String mRequestType;

	/**
	 * Completion counters for tab icon downloads. Every task increments the downloaded count on
	 * the UI thread. When it equals tabImageSize, the view is built. Failed downloads are counted
	 * too.
	 */
	private int tabImageDownloadedSize = 0;
	private int tabImageSize = 0;
	
	//freestyle
	private FreestyleInfo mFreestyleInfo;
	/**
	 * The frame that holds the freestyle WebView, which is shown over the tab content and header.
	 */
	private View mFreestyleFrame;
	private WebView mFreestyleWebView;
	/**
	 * Whether a cached freestyle JSON was found when the version request started. freestyleCache
	 * keeps that text so the version handler can compare it with the server reply.
	 */
	private boolean isFreestyleCacheAvailable = false;
	private String freestyleCache = null;
	private Bitmap freestyleLayoutBitmap = null;
	
	private LocationClient mLocationClient;
	
	// freestyle constants
	public static enum RequestFreestyle {UPDATE, RELOAD};
	/**
	 * Marker stored as both image URLs of the synthetic More tab. createAndGetTabView recognises
	 * it and uses a bundled drawable instead of downloading.
	 */
	private static final String MORE_TAB_IMAGE_URL = "more.tab.image.url";
	/**
	 * UPDATE shows the loading view and rebuilds the template from assets even when the versions
	 * match. RELOAD fetches only when the server version has changed.
	 */
	private RequestFreestyle frestyleRequestType = RequestFreestyle.UPDATE;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Zero-based index of the last tab that stays visible in the bar when there are more than five
	 * tabs. Indices 4 and up are reached through the More tab.
	 */
	private static final int FOURTH_TAB_POSITION = 3;

	/**
	 * Shows the loading view while the page loads. At 100 it calls the template's orientation
	 * function, then hides the loading view. A second report of 100 repeats both steps.
	 */
	private WebChromeClient freestyleChromeClient = new WebChromeClient(){
		public void onProgressChanged(WebView view, int progress) {
			if (progress < 100) {
				showFreestyleLoadingView(true);
			} else {
				checkOrientationAndUpdateTemplateOnInitialLoad();
				showFreestyleLoadingView(false);
			}
		}
	}; 

	/**
	 * Handles every navigation in the freestyle template and returns true, so the WebView never
	 * loads a URL itself. The URL is decoded as UTF-8 first, and the raw URL is used if decoding
	 * fails.
	 */
	private WebViewClient freestyleWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String decodedUrl;
			try {
				decodedUrl = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				decodedUrl = url;
				e.printStackTrace();
			}
			ALCUtils.debugLog(LOGID, decodedUrl);
			
			// The left slider link only toggles the menu. Any other link blocks further touches on
			// the WebView, because the listener consumes them, until showFreestyleLayout installs
			// a pass-through listener. It also marks the template hidden and fades the frame out
			// while the URL is processed.
			if (decodedUrl.contains("sec=leftSlider")) {
				GAUtils.trackEvent("Home", "Slider Pressed");
				toggle();
			} else {
				mFreestyleWebView.setOnTouchListener(new View.OnTouchListener() {
			        @Override
			        public boolean onTouch(View v, MotionEvent event) {
			            return true;
			        }
			     });
				isFreestyleShowing = false;
				doFadeOutAnimation(mFreestyleFrame, decodedUrl);
			}
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onCreate()");
		
		getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		this.getWindow().setBackgroundDrawable(null);
		
		setContentView(ALCUtils.getResourceId("layout", "activity_belvinor_tab"));
		
		// Cleared so that the first onResume requests the theme, because onResume skips the
		// request once when this flag is true.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = false;
		
		// File name of the cached theme JSON, read from a string resource. It is both the read key
		// and the write key for the theme cache.
		CACHE_THEME_JSON = getResources().getString(ALCUtils.getResourceId("string", "json_theme"));
		mActivity = this;
		cacheResponse = "";

		EasyTracker.getTracker().setContext(this);

		// Restores what onSaveInstanceState wrote: tab selection, restaurant id, push keys, the
		// demo flag and the parcelled theme. The theme is put back into GlobalVariables and
		// reprocessed so onResume can show it without waiting for the server.
		if (savedInstanceState != null) {
			ALCUtils.debugLog(LOGID, "Restoring from savedState");
			isRestoringPreviousState = true;
			setCurrentTabType(savedInstanceState.getString("currentTabType"));
			setCurrentTabPosition(savedInstanceState.getInt("currentTabPosition"));
			GlobalVariables.getInstance().setRestaurantId(savedInstanceState.getString("RestaurantID"));
			
			// ALCSettings holds these as static fields, which do not survive a new process, so
			// they are written back from the bundle.
			ALCSettings.PARSE_PUSH_APPLICATION_ID = savedInstanceState.getString("push_AppId");
			ALCSettings.PARSE_PUSH_CLIENT_KEY = savedInstanceState.getString("push_ClientKey");
			ALCSettings.IS_DEMO_APP = savedInstanceState.getBoolean("is_DemoApp");
			
			GlobalVariables.getInstance().setThemeInfo(savedInstanceState.getParcelable("themeInfo"));
			getJSONResponseParseHandler().updateThemeInfo();
			mFreestyleInfo = savedInstanceState.getParcelable("mFreestyleInfo");
			// Reapplies the theme-driven settings statics, such as the analytics ID and the
			// version badge flag, for the restored theme.
			updateAppContants(GlobalVariables.getInstance().getThemeInfo());
			// Stores the display size in ALCSettings. In this class it is called only on the
			// restore path.
			setScreenDimentions();
		} else {
			isRestoringPreviousState = false;
		}
		// Must run before onStart, which calls connect on the client created here.
		initLocationClient();
		ALCUtils.debugLog(LOGID, "CurrentTabPositionState: "+ currentTabPosition);
		initSlidingMenu();
		setupViews();
	}
	
	/**
	 * The activity is passed as both the connection callback and the failure listener. Those
	 * callbacks are empty, so getLocation simply reads the last location once connect has been
	 * started.
	 */
	private void initLocationClient(){
		mLocationClient = new LocationClient(this, this, this);
		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    mLocationClient.connect();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ALCUtils.debugLog(LOGID, "onSaveInstanceState()");
		// Each key here must match the one onCreate reads back. The theme and freestyle info are
		// stored as Parcelables.
		outState.putInt("currentTabPosition", getCurrentTabPosition());
		outState.putString("currentTabType", getCurrentTabType());
		outState.putString("RestaurantID", GlobalVariables.getInstance().getRestaurantId());
		
		outState.putString("push_AppId",ALCSettings.PARSE_PUSH_APPLICATION_ID);
		outState.putString("push_ClientKey",ALCSettings.PARSE_PUSH_CLIENT_KEY);
		outState.putBoolean("is_DemoApp",ALCSettings.IS_DEMO_APP);
		
		outState.putParcelable("themeInfo",GlobalVariables.getInstance().getThemeInfo());
		
		//freestyle
		outState.putParcelable("mFreestyleInfo", mFreestyleInfo);
		
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupViews() {
		// Frames layouts
		loadingFrame = (FrameLayout) this
				.findViewById(ALCUtils.getResourceId("id", "loading_frame"));
		// Kept visible until a theme is applied. setupThemeToView or showFreestyleLoadingView
		// hides it.
		loadingFrame.setVisibility(View.VISIBLE);

		// Progress bars for download freestyle assets
		freestyleProgressBar = (ProgressBar) findViewById(ALCUtils.getResourceId("id", "fprogres_bar"));
		freestyleProgressView = findViewById(ALCUtils.getResourceId("id", "fprogres_view"));
		
		// Loading spinner
		loadingSpinner = (ProgressBar) this.findViewById(ALCUtils.getResourceId("id", "loading_spinner"));
		
		// Theme Reload,Admin email and Login button
		themeReloadButton = (ImageButton) this.findViewById(ALCUtils.getResourceId("id","btn_theme_reload"));
		adminEmilButton = (ImageButton) this.findViewById(ALCUtils.getResourceId("id", "btn_admin_email"));
		loginButton = (ImageButton) this.findViewById(ALCUtils.getResourceId("id", "btn_login"));

		// Error Text
		errorMssgText = (TextView) this.findViewById(ALCUtils.getResourceId("id", "error_mssg"));

		// Error Relative Layout
		loadingErrorView =(RelativeLayout)this.findViewById(ALCUtils.getResourceId("id", "error_view"));

		// Tab Host
		getTabHost();

		mainLayout = (RelativeLayout)findViewById(ALCUtils.getResourceId("id","main_layout"));
		
		// Common Header Linear Layout
		headerLayout =(RelativeLayout)findViewById(ALCUtils.getResourceId("id","header_layout"));
		// Must come after headerLayout is bound, because showHeaderView sets that view's
		// visibility.
		showHeaderView(true);
		headerTitleLayout = (LinearLayout) findViewById(ALCUtils.getResourceId("id","header_title_layout"));
		headerTitleImageLayout = (FrameLayout) findViewById(ALCUtils.getResourceId("id","title_image_layout"));
		headerTitle = (TextView) findViewById(ALCUtils.getResourceId("id","header_text"));
		headerSubTitle = (TextView) findViewById(ALCUtils.getResourceId("id","header_sub_title"));
		headerImage = (ImageView) findViewById(ALCUtils.getResourceId("id","header_img"));
		headerCartBadge = (TextView) findViewById(ALCUtils.getResourceId("id","cart_badge"));

		// Common Header Left & Right Button
		headerRightBtn1 = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_right1"));
		headerRightBtn2 = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_right2"));
		headerRightBtn3 = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_right3"));
		headerRightBtn4 = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_right4"));
		headerLeftBtn1 = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_left1"));
		headerLeftBtn2 = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_left2"));
		headerLeftBtn3 = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_left3"));
		headerLeftSlideBtn = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_left_slider"));
		headerMoreBtn = (ImageButton)findViewById(ALCUtils.getResourceId("id","btn_more"));
		
		// freestyle
		mFreestyleFrame = findViewById(ALCUtils.getResourceId("id","freestyle_frame"));
        mFreestyleWebView = (WebView) findViewById(ALCUtils.getResourceId("id", "webview"));
        mFreestyleWebView.setWebChromeClient(freestyleChromeClient);
        mFreestyleWebView.setWebViewClient(freestyleWebViewClient);
        // DOM storage and plugins are enabled alongside JavaScript for the template page.
        mFreestyleWebView.getSettings().setJavaScriptEnabled(true);
        mFreestyleWebView.getSettings().setBuiltInZoomControls(false);
        mFreestyleWebView.getSettings().setAllowFileAccess(true);
        mFreestyleWebView.getSettings().setDomStorageEnabled(true);
        mFreestyleWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // With LOAD_NO_CACHE, each loadUrl reads the rewritten template file again instead of a
        // cached copy.
        mFreestyleWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mFreestyleWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The long click is consumed and long clicks are disabled, so pressing and holding the
        // template does nothing.
        mFreestyleWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        }); 
        mFreestyleWebView.setLongClickable(false);
        // ImageView that shows a snapshot of the WebView while the sliding menu is open. onOpen
        // fills it, and onClosed and onSlideMenuSwitchContent clear it.
        mWebViewImage = (ImageView) findViewById(ALCUtils.getResourceId("id","webview_image"));
	}

	// Show/hide header layout
	public void showHeaderView(boolean value) {
		int visibility = (value) ? View.VISIBLE : View.GONE;
		headerLayout.setVisibility(visibility);
	}

	//Header title image layout
	public void showHeaderTitleImage(boolean value) {
		int visibility = (value) ? View.VISIBLE : View.GONE;
		headerTitleImageLayout.setVisibility(visibility);
	}
	
	// Show/hide header title image
	public void showHeaderImage(boolean value) {
		// The header image and the title text block are mutually exclusive. Showing one hides the
		// other.
		if(value) {
			headerImage.setVisibility(View.VISIBLE);
			headerTitleLayout.setVisibility(View.GONE);
		} else {
			headerImage.setVisibility(View.GONE);
			headerTitleLayout.setVisibility(View.VISIBLE);
		}
	}
	
	// header Image 
	public ImageView getHeaderImage() {
		return headerImage;
	}

	// Set the header title
	public void setHeaderTitle(String text) {
		headerTitle.setText(text);
	}

	// Header Title
	public TextView getHeaderTitle() {
		return headerTitle;
	}
	
	// Set the header SubTitle
	public void setHeaderSubTitle(String text) {
		// Makes the subtitle visible whenever text is set. resetHeaderButtons hides it again.
		headerSubTitle.setVisibility(View.VISIBLE);
		headerSubTitle.setText(text);
	}

	// Header Left Button1
	public ImageButton getHeaderLeftBtn1(int w, int h) {
		// Each of these getters resizes the button from dp before returning it. Callers then set
		// the icon, visibility and listener themselves.
		setRequiredLayoutParams(w, h, headerLeftBtn1);
		return headerLeftBtn1;
	}

	// Header Left Button2
	public ImageButton getHeaderLeftBtn2(int w, int h) {
		setRequiredLayoutParams(w, h, headerLeftBtn2);
		return headerLeftBtn2;
	}
	
	// Header Left Button3
	public ImageButton getHeaderLeftBtn3(int w, int h) {
		setRequiredLayoutParams(w, h, headerLeftBtn3);
		return headerLeftBtn3;
	}

	// Header Right Button1
	public ImageButton getHeaderRightBtn1(int w, int h) {
		// The layout params are cast to FrameLayout.LayoutParams here, unlike the other buttons,
		// which go through setRequiredLayoutParams and its LinearLayout cast.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerRightBtn1.getLayoutParams();
		params.width = ALCUtils.dpToPixels(w);
		params.height = ALCUtils.dpToPixels(h);
		headerRightBtn1.setLayoutParams(params);
		return headerRightBtn1;
	}
	
	// Header Right Button2
	public ImageButton getHeaderRightBtn2(int w, int h) {
		setRequiredLayoutParams(w, h, headerRightBtn2);
		return headerRightBtn2;
	}
	
	// Header Right Button3
	public ImageButton getHeaderRightBtn3(int w, int h) {
		setRequiredLayoutParams(w, h, headerRightBtn3);
		return headerRightBtn3;
	}

	// Header Right Button4
	public ImageButton getHeaderRightBtn4(int w, int h) {
		setRequiredLayoutParams(w, h, headerRightBtn4);
		return headerRightBtn4;
	}
	
	/**
	 * The view's parent must be a LinearLayout, or the cast fails. Width and height are converted
	 * through dpToPixels.
	 */
	private void setRequiredLayoutParams(int w, int h, View v) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
		params.width = ALCUtils.dpToPixels(w);
		params.height = ALCUtils.dpToPixels(h);
		v.setLayoutParams(params);
	}
	
	// Header Small Right button
	public ImageButton getHeaderRightSmallButton() {
		return null;
	}
	
	// Header Cart Badge Text View
	public TextView getHeaderCargeBadge() {
		return headerCartBadge;
	}
	
	public View getHeaderLayout() {
		return headerLayout;
	}
	
	public Button getBranchListButton() {
		return null;
	}

	// Slider menu
	public void enableLeftSlideMenuHeaderButton(boolean value) {
		// Sizes the button at 46 by 38 dp and chooses the icon by layout type. It installs a new
		// click listener on every call.
		int visibility = (value) ? View.VISIBLE : View.GONE;
		setRequiredLayoutParams(46, 38, headerLeftSlideBtn);
		headerLeftSlideBtn.setVisibility(visibility);
		// In the freestyle layout this button shows a home icon and returns to the template.
		// Otherwise it toggles the left menu.
		if (getCurrentLayoutType().equalsIgnoreCase("freestyle")) {
			headerLeftSlideBtn.setImageResource(ALCUtils.getResourceId("drawable", "btn_freestyle_home"));
		} else {
			headerLeftSlideBtn.setImageResource(ALCUtils.getResourceId("drawable", "btn_left_slider"));
		}
		headerLeftSlideBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAUtils.trackEvent("Home", "Slider Pressed");
						
						// The selection "-1" clears the highlighted entry in the left menu, so
						// nothing appears selected while the template is shown. The left menu
						// fragment must exist under the tag "left_menu".
						if (getCurrentLayoutType().equalsIgnoreCase("freestyle")) {
							LeftMenuListFragment leftMenuFragment = (LeftMenuListFragment) getSupportFragmentManager().findFragmentByTag(
									"left_menu");
							leftMenuFragment.setSelection("-1");
							showFreestyleLayout(true, 0);
						} else {
							showFreestyleLayout(false, 0);
							toggle();
						}
			}
		});
	}
	
	// more button
	public void enableMoreHeaderButton(boolean value) {
		int visibility = (value) ? View.VISIBLE : View.GONE;
		// Fixed 63 by 37 dp. Clicking it hides the button again through onMoreClick and returns to
		// the More tab.
		setRequiredLayoutParams(63, 37, headerMoreBtn);
		headerMoreBtn.setImageResource(ALCUtils.getResourceId("drawable", "btn_more"));
		headerMoreBtn.setVisibility(visibility);
		headerMoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMoreClick();
			}
		});
	}

	// Reset the header buttons
	public void resetHeaderButtons() {
		// Returns the header to a blank state before each content switch, so the incoming fragment
		// can configure it from scratch. The title goes back to 14sp, the header image is shown
		// and the title text hidden, and all seven side buttons are hidden, enabled and cleared.
		headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headerSubTitle.setVisibility(View.GONE);
		showHeaderTitleImage(true);
		showHeaderImage(true);
		resetImageView(headerLeftBtn1);
		resetImageView(headerLeftBtn2);
		resetImageView(headerLeftBtn3);
		resetImageView(headerRightBtn1);
		resetImageView(headerRightBtn2);
		resetImageView(headerRightBtn3);
		resetImageView(headerRightBtn4);
		headerCartBadge.setVisibility(View.GONE);
		// Set default headerRightButton2 Margin 
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerRightBtn2.getLayoutParams();
		// Restores btn_right2's left margin to 4 dp, since it can be changed by other code.
		params.leftMargin = ALCUtils.dpToPixels(4);
		headerRightBtn2.setLayoutParams(params);
	}
	
	/**
	 * A resource id of 0 clears the drawable. Re-enabling undoes any setEnabled(false) made by an
	 * earlier screen.
	 */
	private void resetImageView(ImageView v) {
		v.setVisibility(View.GONE);
		v.setEnabled(true);
		v.setImageResource(0);
	}

	/**
	 * Sets up both menus. The left menu fragment is registered as "left_menu" and the right one as
	 * "right_menu". Many methods here look them up by these tags and cast them, so the tags and
	 * types must stay as they are.
	 */
	private void initSlidingMenu() {
		// customize the SlidingMenu
		getSlidingMenu().setShadowWidthRes(
				ALCUtils.getResourceId("dimen", "shadow_width"));
		getSlidingMenu().setShadowDrawable(
				ALCUtils.getResourceId("drawable", "shadow"));
		getSlidingMenu().setSecondaryShadowDrawable(
				ALCUtils.getResourceId("drawable", "shadowright"));
		getSlidingMenu().setBehindOffsetRes(
				ALCUtils.getResourceId("dimen", "slidingmenu_offset"));
		getSlidingMenu().setFadeDegree(0.35f);
		// Registers this activity for open and close events, which take and discard the freestyle
		// snapshot.
		getSlidingMenu().setOnOpenListener(this);
		getSlidingMenu().setOnClosedListener(this);

		// Swiping starts disabled. configureSlidingMenu or the freestyle methods enable it per
		// tab. Programmatic toggle works in either mode.
		disableSlidingMenuTouch();

		// set the Behind View
		setBehindContentView(ALCUtils.getResourceId("layout", "menu_frame_left"));
		// The commit is asynchronous, so code that looks up "left_menu" must run after the
		// transaction has executed.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(ALCUtils.getResourceId("id", "menu_frame_left"),
						new LeftMenuListFragment(), "left_menu").commit();

		// customize the right SlideMenu
		getSlidingMenu().setSecondaryMenu(ALCUtils.getResourceId("layout", "menu_frame_right"));
		getSupportFragmentManager()
				.beginTransaction()
				.replace(ALCUtils.getResourceId("id", "menu_frame_right"),
						new RightSlideMenuListFragment(), "right_menu").commit();
	}

	/**
	 * TOUCHMODE_NONE stops the above view from opening a menu by swipe. toggle and
	 * showSecondaryMenu still work.
	 */
	public void disableSlidingMenuTouch() {
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	public void enableSlidingMenu() {
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	/**
	 * This is used to enable only left sliding menu
	 */
	public void enableLeftSlidingMenu() {
		// Only the left menu can open. The right menu, which holds the RSS and WordPress lists, is
		// kept for those two tab types.
		getSlidingMenu().setMode(SlidingMenu.LEFT);
	}

	/**
	 * This is used to enable both left and right sliding menus
	 */
	private void enableLeftAndRightSlidingMenu() {
		// Private because only configureSlidingMenu uses it. setupThemeToView sets LEFT_RIGHT
		// directly.
		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
	}

	public void slideMenuToggle() {
		toggle();
	}

	public void showRightSideMenu() {
		getSlidingMenu().showSecondaryMenu();
	}

	/**
	 * This is used to update rss info on right side menu
	 * @param selectedChildRSS
	 * @param rssList
	 */
	public void setRightSlideRSSInfo(String selectedChildRSS, List<Rss> rssList) {
		// Forwards the selection and list to the right menu fragment. That fragment must already
		// be registered as "right_menu", or the call throws a NullPointerException.
		ALCUtils.debugLog(LOGID,"setRightSlideRSSInfo()");
		RightSlideMenuListFragment rightSlideMenuFragment = (RightSlideMenuListFragment) getSupportFragmentManager().findFragmentByTag("right_menu");
		rightSlideMenuFragment.setAndUpdateRSSInfoToRightSlideMenu(selectedChildRSS,rssList);
	}

	/**
	 * This is used to update wordpress info on right side menu
	 * @param selectedChildWP
	 * @param categoryList
	 */
	public void setRightSlideWPInfo(String selectedChildWP, List<HashMap<String, String>> categoryList) {
		ALCUtils.debugLog(LOGID,"setRightSlideWPInfo()");
		RightSlideMenuListFragment rightSlideMenuFragment = (RightSlideMenuListFragment) getSupportFragmentManager().findFragmentByTag("right_menu");
		rightSlideMenuFragment.setAndUpdateWPInfoToRightSlideMenu(selectedChildWP, categoryList);
	}

	/**
	 * This is used to update rss/wp list on right slide menu item click
	 * @param selectedRSS
	 * @param selectedWP
	 */
	public void updateListOnRightSlideMenuItemClick(Rss selectedRSS,
			HashMap<String, String> selectedWP) {
		
		// The RSS item wins if both are given. The content fragment is found by the tag "RSS" or
		// "Wordpress", which is the tab type under which both managers add tab fragments. The menu
		// is closed afterwards.
		if (selectedRSS != null) {
			RSSFragment rssFragment = (RSSFragment) getSupportFragmentManager().findFragmentByTag("RSS");
			rssFragment.updateRssList(selectedRSS);

		} else if (selectedWP != null) {
			WPArticlesListFragment wpFragment = (WPArticlesListFragment) getSupportFragmentManager().findFragmentByTag("Wordpress");
			wpFragment.updateWPList(selectedWP);
		}
		toggle();
	}
	public void setRightSlideMenuRssInfo() {
		RightSlideMenuListFragment rightSlideMenuFragment = (RightSlideMenuListFragment) getSupportFragmentManager()
				.findFragmentByTag("right_menu");
		rightSlideMenuFragment.setRssInfo();
	}

	public void setRightSlideMenuWPInfo() {
		RightSlideMenuListFragment rightSlideMenuFragment = (RightSlideMenuListFragment) getSupportFragmentManager()
				.findFragmentByTag("right_menu");
		rightSlideMenuFragment.setWPInfo();
	}

	public void setRightSlideMenuNotifyDataSetChanged(){
		RightSlideMenuListFragment rightSlideMenuFragment = (RightSlideMenuListFragment) getSupportFragmentManager()
				.findFragmentByTag("right_menu");
		rightSlideMenuFragment.notifyDataSetChanged();
	}
	
	/**
	 * Highlights the left menu entry for the given tab type. The value "-1" selects the home
	 * entry.
	 */
	private void setLeftSlideMenuInfo(String selectedTab) {
		LeftMenuListFragment leftMenuFragment = (LeftMenuListFragment) getSupportFragmentManager()
				.findFragmentByTag("left_menu");
		leftMenuFragment.setAndUpdateLeftSlideMenuInfo(selectedTab);
	}

	/**
	 * This is used to switch the fragment when left side menu is clicked
	 * 
	 * @param tab
	 */
	public void switchSlideMenuContent(Tab tab, boolean hideFreestyleLayout, int mode) {
		mSlideMenuManager.onSlideMenuSwitchContent(tab, hideFreestyleLayout, mode);
	}

	/**
	 * Builds a transaction with the slide animations in enter, exit, pop-enter, pop-exit order, so
	 * a detail screen slides in from one side and out the other way on back.
	 */
	private FragmentTransaction newTransaction() {
		ALCUtils.debugLog(LOGID, "newTransaction()");
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// The four slide animation resources are looked up by name, like the layouts and views.
		transaction.setCustomAnimations(
				ALCUtils.getResourceId("anim", "slide_left_in"),
				ALCUtils.getResourceId("anim", "slide_left_out"),
				ALCUtils.getResourceId("anim", "slide_right_in"),
				ALCUtils.getResourceId("anim", "slide_right_out"));
		return transaction;
	}

	/**
	 * Shows a detail screen over the current tab. The fragment is instantiated with the given
	 * arguments and replaces the detail_content container. Because it is on the back stack,
	 * onBackPressed pops it. While it is shown, swiping is off and the header's left and More
	 * buttons are hidden.
	 */
	public void pushDetailFragment(Class<?> fragmentClass, Bundle bundle,
			boolean isTransactionAnimation) {
		ALCUtils.debugLog(LOGID, "pushDetailFragment(): " + fragmentClass.getSimpleName());
		
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = false;
		
		Fragment newFragment = Fragment.instantiate(this,
				fragmentClass.getName(), bundle);
		FragmentTransaction transaction;
		if (isTransactionAnimation) {
			transaction = newTransaction();
		} else {
			transaction = getSupportFragmentManager().beginTransaction();
		}
		// The detail fragment is tagged with the current tab type, the same tag as the tab's own
		// fragment.
		transaction.replace(ALCUtils.getResourceId("id", "detail_content"),
				newFragment, getCurrentTabType());
		// The back stack entry is what lets onBackPressed see a count above zero and pop the
		// detail screen.
		transaction.addToBackStack(null);
		transaction.commit();
		resetHeaderButtons();
		disableSlidingMenuTouch();
		
		// Hide header left and more button
		enableLeftSlideMenuHeaderButton(false);
		enableMoreHeaderButton(false);
		ALCUtils.debugLog(LOGID, "BackStackCount: " + getSupportFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Records the tab as current, then sets swipe and menu mode for it. In the tabs layout the
	 * left button is hidden and swiping stays off. RSS and WordPress tabs also switch the menu to
	 * both sides, so the right menu can be opened by code.
	 */
	private void configureSlidingMenu(String tabType) {
		ALCUtils.debugLog(LOGID, "configureSlidingMenu(): " + tabType);

		setCurrentTabType(tabType);
		setCurrentTabPosition(getTabPosition(tabType));
		
		// For example, a Links tab in the tabs layout only disables swiping. The same tab in
		// left_sliding enables swiping with the left menu only.
		if(getCurrentLayoutType().equalsIgnoreCase("tabs")){
			enableLeftSlideMenuHeaderButton(false);
			if(tabType.equalsIgnoreCase("RSS") || tabType.equalsIgnoreCase("Wordpress")){
				disableSlidingMenuTouch();
				enableLeftAndRightSlidingMenu();
			} else{
			disableSlidingMenuTouch();
			}
			
		}else if(getCurrentLayoutType().equalsIgnoreCase("left_sliding") ||
				 getCurrentLayoutType().equalsIgnoreCase("freestyle")) {
			// In sliding layouts, Coupon, Stamp, Banners, any type containing "Mobile Website",
			// and Location or Guest Book in "map.state" get no swipe. RSS and WordPress get
			// swiping with both menus.
			enableLeftSlideMenuHeaderButton(true);
			if(tabType.equalsIgnoreCase("RSS") || tabType.equalsIgnoreCase("Wordpress")) {
				enableSlidingMenu();
				enableLeftAndRightSlidingMenu();
			} else if (tabType.equalsIgnoreCase("Coupon") ||
						tabType.equalsIgnoreCase("Stamp") || tabType.equalsIgnoreCase("Banners")) {
				disableSlidingMenuTouch();
			} else if(tabType.contains("Mobile Website")) {
				disableSlidingMenuTouch();
			} else if(tabType.equalsIgnoreCase("Location")
					&& GlobalVariables.getInstance().getCurrentLocationState().equalsIgnoreCase("map.state")){
				disableSlidingMenuTouch();
			}else if(tabType.equalsIgnoreCase("Guest Book") 
					&& GlobalVariables.getInstance().getCurrentGuestbookState().equalsIgnoreCase("map.state")){
				disableSlidingMenuTouch();
			}
			else {
				// This is the default for every other tab type in a sliding layout: swiping opens
				// the left menu.
				enableSlidingMenu();
				enableLeftSlidingMenu();
			}
		}
	}
	
	private void setCurrentLayoutType(String layoutType) {
		currentLayoutType = layoutType;
	}
	
	public String getCurrentLayoutType() {
		return currentLayoutType;
	}

	public void setCurrentTabType(String tabType) {
		currentTabType = tabType;
	}

	public String getCurrentTabType() {
		return currentTabType;
	}
	
	public void setCurrentTabPosition(int tabPosition) {
		currentTabPosition = tabPosition;
	}

	public int getCurrentTabPosition() {
		return currentTabPosition;
	}
	
	/**
	 * Maps a TabHost index to a tab type. Indices inside the list give that tab's type. An index
	 * equal to the list size gives "More", because the synthetic More tab is added last. Anything
	 * larger gives "". With 7 tabs, 6 gives the seventh type, 7 gives "More" and 8 gives "".
	 */
	private String getTabType(int position) {
		int tabSize = mTabsList.size();
		return (position <= tabSize-1) ? mTabsList.get(position).getType() : position == (tabSize) ? "More" : "";
	}

	/**
	 * Finds the first tab whose type matches, ignoring case. It returns null when none matches or
	 * no theme has been applied yet.
	 */
	public Tab getRequiredTab(String tabType) {
		if (mTabsList != null) {
			for (int i = 0; i < mTabsList.size(); i++) {
				if (mTabsList.get(i).getType().equalsIgnoreCase(tabType)) {
					return mTabsList.get(i);
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * True only with more than five tabs and a current index between 4 and size minus 1, that is,
	 * a tab reached through More. With 7 tabs, index 5 gives true, while 3 and 7 (More itself)
	 * give false.
	 */
	public boolean isShowMoreHeaderButton() {
		return (mTabsList.size() > 5 && getTabHost().getCurrentTab() < getMoreTabPosition() && getTabHost().getCurrentTab() > FOURTH_TAB_POSITION);
	}
	
	/**
	 * The list size equals the More tab's index, because initTabViews adds More after all real
	 * tabs.
	 */
	public int getMoreTabPosition() {
		return GlobalVariables.getInstance().getThemeInfo().getTabsList().size();
	}
	
	/**
	 * Marks the More indicator selected so the bar highlights it while a tab under More is shown.
	 */
	private void setMoreTabSelected() {
		if (mTabHost != null) {
			getTabHost().getTabWidget().getChildAt(getMoreTabPosition()).setSelected(true);
		}
	}
	
	/**
	 * Pops the whole back stack at once, because a null name with POP_BACK_STACK_INCLUSIVE empties
	 * it, and then runs pending transactions. A theme rebuild therefore starts with no detail
	 * screen. Exceptions are logged and ignored.
	 */
	private void removeDetailFragmensIfAnyPresent() {
		int backstakCount = getSupportFragmentManager().getBackStackEntryCount();
		if (backstakCount >= 1) {
			try {
				getSupportFragmentManager().popBackStackImmediate(null,getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The only place the main screen's states are applied. The update states rebuild the whole
	 * layout from the theme in GlobalVariables. The loading, expired and error states only change
	 * the visibility of the loading frame, spinner, buttons and message.
	 */
	private void setupThemeToView(String viewState) {
		ALCUtils.debugLog(LOGID,"setupThemeToView()" + "-" + viewState);

		if (viewState.equals(THEME_UPDATE_VIEW) || viewState.equals(THEME_UPDATE_VIEW_CACHE)) {

			// The theme must already be stored in GlobalVariables. updateTheme, loadCacheTheme and
			// the onCreate restore path all do that first.
			mThemeInfo = GlobalVariables.getInstance().getThemeInfo();
			
			mTabsList = mThemeInfo.getTabsList();

			// Header Layout
			headerLayout.setBackgroundDrawable(ALCUtils.getHeaderGradient());
			
			// Main Layout
			mainLayout.setBackgroundColor(ALCSettings.BG_COLOR);
			
			// Load header image
			String headerImageName = GlobalVariables.getInstance().getHeaderImageName();
			// The view is tagged with the image name before the asynchronous load. The loaded
			// bitmap is also stored globally for other screens.
			headerImage.setTag(headerImageName);
			ImageLoader.getInstance().DisplayImage(GlobalVariables.getInstance().getHeaderImageURL(), this,headerImage, headerImageName,
					new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(Bitmap loadedImage) {
					GlobalVariables.getInstance().setHeaderBitmap(loadedImage);
				}
			});

			// Set before the branches below, because configureSlidingMenu, updateBadge and
			// showTabBar all read the current layout type.
			setCurrentLayoutType(mThemeInfo.getLayout());
			
			if (viewState.equals(THEME_UPDATE_VIEW)) {
				// An open menu is closed for a fresh update. It is left alone when restoring after
				// recreation.
				if (!isRestoringPreviousState) {
					if (getSlidingMenu().isMenuShowing()) {
						toggle();
					}
				}
			}
			
			// Tabs layout: the TabHost is rebuilt and shown, with the header, both menus enabled
			// but not swipeable, and the freestyle frame hidden.
			if (mThemeInfo.getLayout().equalsIgnoreCase("tabs")) {
				initTabViews();
				getTabHost().setVisibility(View.VISIBLE);
				getTabHost().getTabWidget().setVisibility(View.VISIBLE);
				showHeaderView(true);
				getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
				disableSlidingMenuTouch();
				mFreestyleFrame.setVisibility(View.GONE);
			} else if (mThemeInfo.getLayout().equalsIgnoreCase("left_sliding") || 
					mThemeInfo.getLayout().equalsIgnoreCase("freestyle")) {
				ALCUtils.debugLog(LOGID, "LAYOUT_TYPE_LEFT_SLIDING");
				// In left_sliding the left menu's home entry shows the application name centred,
				// with no icon. The freestyle path later sets it to "Home" with an icon in
				// cacheAndLoadTemplateInWebview.
				if (mThemeInfo.getLayout().equalsIgnoreCase("left_sliding")) {
					TextView homeTextView = ((LeftMenuListFragment)getSupportFragmentManager().findFragmentByTag("left_menu")).getHomeTextView();
					homeTextView.setText(ALCUtils.getApplicationName());
					homeTextView.setGravity(Gravity.CENTER);
					((LeftMenuListFragment)getSupportFragmentManager().findFragmentByTag("left_menu")).getHomeImageView().setVisibility(View.GONE);
				}
				// Sliding and freestyle layouts keep the TabHost but clear it and hide its tab
				// bar. Content is swapped by SlideMenuManager into the same realtabcontent
				// container.
				isCurrentTabAvailable = false;
				getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
				// The selection is captured before the rebuild and written back after the badge
				// updates, so the content selected before the update is restored.
				String preTabType = getCurrentTabType();
				int preTabPosition = getCurrentTabPosition();
				ALCUtils.debugLog(LOGID, "--preTabType: " + preTabType);
				ALCUtils.debugLog(LOGID, "--preTabPosition: " + preTabPosition);
				
				setupTabHost();
				getTabHost().getTabWidget().setVisibility(View.GONE);
				removeAllTabs();
				
				// A new manager on every update. addFragment detaches any fragment already present
				// under a tab's tag, so only the chosen one is attached afterwards.
				mSlideMenuManager = new SlideMenuManager(this);

				// One entry per theme tab, keyed by type. The loop also records whether the
				// previously shown type still exists.
				for (Tab nTab : mTabsList) {
					mSlideMenuManager.addFragment(getTabInfo(nTab));
					if (nTab.getType().equalsIgnoreCase(getCurrentTabType())) {
						isCurrentTabAvailable = true;
					}
				}

				showTabBar(false);
				
				setAndUpdateFavoriteBadges();
				setAndUpdateNotificationBadges();
				setAndUpdateVersionBadges();
				
				setCurrentTabPosition(preTabPosition);
				setCurrentTabType(preTabType);
				
				ALCUtils.debugLog(LOGID, "--CurrentTabPosition: " + getCurrentTabPosition());
				ALCUtils.debugLog(LOGID, "--CurrentTypeType: " + getCurrentTabType());
				
				setLeftSlideMenuInfo(getCurrentTabType());

				// Shows the previous tab again if it survived the update, otherwise the first tab.
				// Mode 1 hides the freestyle frame at once, without animation.
				if (getCurrentTabType().length() > 0 && getCurrentTabType() != null && (getCurrentTabPosition() != -1) && isCurrentTabAvailable) {
					switchSlideMenuContent(getRequiredTab(getCurrentTabType()), true, 1);
				} else {
					switchSlideMenuContent(mTabsList.get(0), true, 1);
				}
				
				// For freestyle the template frame is shown on top and the home entry highlighted.
				// The freestyle version check then starts in UPDATE mode, which keeps the loading
				// view up until the WebView finishes.
				if (mThemeInfo.getLayout().equalsIgnoreCase("freestyle")) {
					showFreestyleLayout(true, 1);
					// set home icon
					setLeftSlideMenuInfo("-1");
					requestToGetFreestyleVersion(RequestFreestyle.UPDATE);
				}
			}
			
			// The listener runs after the layout has been rebuilt, so it sees the new tabs and
			// layout type.
			notifyThemeUpdate();

			// onResume is called directly on the right menu fragment so its lists refresh for the
			// new theme.
			RightSlideMenuListFragment rightSlideMenuFragment = (RightSlideMenuListFragment) getSupportFragmentManager().findFragmentByTag("right_menu");
			rightSlideMenuFragment.onResume();
			
			// Only THEME_UPDATE_VIEW on a non-freestyle layout hides the loading frame here. In
			// freestyle, the WebView progress callback hides it once the page reaches 100.
			if (viewState.equals(THEME_UPDATE_VIEW) && !mThemeInfo.getLayout().equalsIgnoreCase("freestyle")) {
				loadingFrame.setVisibility(View.GONE);
			} else {
				loadingErrorView.setVisibility(View.GONE);
				disableSlidingMenuTouch();
				loadingFrame.setVisibility(View.VISIBLE);
				loadingSpinner.setVisibility(View.VISIBLE);
			}
		
		} else if (viewState.equals(THEME_LOADING_VIEW)) {

			// The spinner is shown and swiping disabled while a theme request or rebuild is under
			// way.
			loadingFrame.setVisibility(View.VISIBLE);
			loadingSpinner.setVisibility(View.VISIBLE);
			disableSlidingMenuTouch();
			loadingErrorView.setVisibility(View.GONE);

		} else if (viewState.equals(THEME_ACCT_EXPIRE_VIEW)) {

			// Account expired: only the server's message and the admin email button are offered.
			// The header and the tab host are hidden.
			loadingFrame.setVisibility(View.VISIBLE);
			loadingErrorView.setVisibility(View.VISIBLE);
			adminEmilButton.setVisibility(View.VISIBLE);
			errorMssgText.setText(mErrorMessage);
			loadingSpinner.setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);
			themeReloadButton.setVisibility(View.GONE);
			headerLayout.setVisibility(View.GONE);
			getTabHost().setVisibility(View.GONE);

		} else if (viewState.equals(THEME_ERROR_VIEW)) {

			// Demo apps also get the login button, so a different restaurant id can be entered.
			// Otherwise only the reload button is offered.
			if (ALCSettings.IS_DEMO_APP) {
				loadingFrame.setVisibility(View.VISIBLE);
				loadingErrorView.setVisibility(View.VISIBLE);
				loginButton.setVisibility(View.VISIBLE);
				themeReloadButton.setVisibility(View.VISIBLE);
				errorMssgText.setText(mErrorMessage);
				adminEmilButton.setVisibility(View.GONE);
				loadingSpinner.setVisibility(View.GONE);
			} else {
				// retail app
				loadingFrame.setVisibility(View.VISIBLE);
				loadingErrorView.setVisibility(View.VISIBLE);
				themeReloadButton.setVisibility(View.VISIBLE);
				loginButton.setVisibility(View.GONE);
				adminEmilButton.setVisibility(View.GONE);
				loadingSpinner.setVisibility(View.GONE);
				errorMssgText.setText(mErrorMessage);
			}
		}
	}
	/**
	 * Hides the indicators of tabs 4 to size minus 1. The More indicator at index size stays
	 * visible. With 7 tabs, indices 4, 5 and 6 are hidden, so the bar shows tabs 0 to 3 plus More.
	 */
	private void hideMoreTabs() {
		int tabListSize = mTabsList.size();
		for (int index = 4; index < tabListSize; index++) {
			getTabHost().getTabWidget().getChildTabViewAt(index).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the list of tabs shown under the More tab
	 */
	private void setMoreTabContentList() {
		ALCUtils.debugLog(LOGID, "setMoreTabContentList()");
		ArrayList<Tab> moreTabList = new ArrayList<Tab>();
		int tabListSize = mTabsList.size();
		Tab tab;
		// Reset on every rebuild. It becomes true if any tab under More is a Notification, Version
		// or Favorite tab, and setBadgeToTab then may badge the More indicator.
		GlobalVariables.isMoreTabHasBadgeTabs = false;
		for (int index = 4; index < tabListSize; index++) {
			tab = mTabsList.get(index);
			moreTabList.add(tab);
			if (tab.getType().equalsIgnoreCase("Notification") ||
					tab.getType().equalsIgnoreCase("Version") ||
						tab.getType().equalsIgnoreCase("Favorite")) {
					GlobalVariables.isMoreTabHasBadgeTabs = true;
			}
		}
		GlobalVariables.getInstance().setMoreTabList(moreTabList);
	}
	
	/**
	 * The count comes from FileLoader. The stored flag mirrors whether it is positive, which
	 * setBadgeToTab checks when the Favorite tab is under More. The count itself is passed on to
	 * updateBadge.
	 */
	public void setAndUpdateFavoriteBadges() {
		ALCUtils.debugLog(LOGID, "setAndUpdateFavoriteBadges()");
		int favoriteCount = FileLoader.getFavoritesCount();
		ALCUtils.debugLog(LOGID, "favoriteCount : " + favoriteCount);
		
		if (favoriteCount > 0) {
			ALCUtils.setBooleanPreference("favorite_badge_required", true);
		} else {
			ALCUtils.setBooleanPreference("favorite_badge_required", false);
		}
		updateBadge(favoriteCount, "Favorite");
	}
	
	/**
	 * Notification and Version badges have no number. A set flag passes 2439, which setBadgeToTab
	 * displays as "N". A cleared flag passes 0, which hides the badge.
	 */
	private void setAndUpdateNotificationBadges() {
		ALCUtils.debugLog(LOGID, "setAndUpdateNotificationBadges()");
		if (ALCUtils.getSharedPreference().getBoolean("notification_badge_required", false)) {
			updateBadge(2439, "Notification");
		} else {
			updateBadge(0, "Notification");
		}
	}
	
	private void setAndUpdateVersionBadges() {
		ALCUtils.debugLog(LOGID, "setAndUpdateVersionBadges()");
		if (ALCUtils.getSharedPreference().getBoolean("version_badge_required", false)) {
			updateBadge(2439, "Version");
		} else {
			updateBadge(0, "Version");
		}
	}
	
	/**
	 * Writes the count into every More list entry of the given type, then stores the list back in
	 * GlobalVariables. If no More list has been stored, nothing happens.
	 */
	private void setBadgeInMoreTabList(int count, String moreTabType) {
		ArrayList<Tab> moreTabList = GlobalVariables.getInstance().getMoreTabList();
		if (moreTabList != null) {
			for (Tab tab : moreTabList) {
				if (tab.getType().equalsIgnoreCase(moreTabType)) {
					tab.setTabBadgeCount(count);
				}
			}
			GlobalVariables.getInstance().setMoreTabList(moreTabList);
		}
	}

	/**
	 * Sliding layouts have no tab indicators, so the count is stored on the theme's tab objects
	 * and the left menu is redrawn. Any exception, such as a missing left menu fragment, is logged
	 * and ignored.
	 */
	private void updateTabListWithBadgeCount(int count, String tabType) {
		try {
			ArrayList<Tab> tabList = GlobalVariables.getInstance().getThemeInfo().getTabsList();
			int tabSize = tabList.size();
			Tab tab;
			for (int index = 0; index < tabSize; index++) {
				tab = tabList.get(index);
				if (tab.getType().equalsIgnoreCase(tabType)) {
					tab.setTabBadgeCount(count);
				}
			}
			GlobalVariables.getInstance().getThemeInfo().setTabsList(tabList);
			((LeftMenuListFragment)getSupportFragmentManager()
					.findFragmentByTag("left_menu")).refreshMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes the badge to the tab bar for the "tabs" layout, provided there are tabs. For
	 * left_sliding, or when the theme layout is freestyle, it goes to the left menu.
	 */
	public void updateBadge(int count, String tabType) {
		ALCUtils.debugLog(LOGID, "updateBadge() - Count: " + count + " | Type: "+ tabType);
		// In the tabs layout both the indicator and the More list entry are updated, so the More
		// list shows the badge too.
		if (getCurrentLayoutType().equalsIgnoreCase("tabs")) {
			if (mTabsList.size() > 0) {
				setBadgeToTab(count, tabType);
				setBadgeInMoreTabList(count, tabType);
			}
		} else if(getCurrentLayoutType().equalsIgnoreCase("left_sliding")||
				mThemeInfo.getLayout().equalsIgnoreCase("freestyle")) {
			updateTabListWithBadgeCount(count, tabType);
		}
	}
	
	private void setBadgeToTab(int count, String tabType) {
		ALCUtils.debugLog(LOGID, "setBadgeToTab() : " + count + "/" + tabType);
		ALCUtils.debugLog(LOGID, ""+ GlobalVariables.isMoreTabHasBadgeTabs);
		SharedPreferences sharedPref = ALCUtils.getSharedPreference();
		View tabIndicator;
		// The last child is the More indicator whenever more than five tabs exist, because the
		// More tab is added last.
		int moreTabPosition = getTabHost().getTabWidget().getChildCount() - 1;
		// getTabPosition returns 0 for a type not in the list, so a badge for a missing type goes
		// to the first indicator.
		int index = getTabPosition(tabType);
		// With more than 5 tabs, tabs from index 4 on have hidden indicators, so their badge goes on
		// the More indicator (the last child) as "N". The More badge is shown only if a
		// badge-capable tab is under More and a badge flag is set.
		if (mTabsList.size() > 5 && index > FOURTH_TAB_POSITION) {
			tabIndicator = getTabHost().getTabWidget().getChildTabViewAt(moreTabPosition);
			if (count > 0 && GlobalVariables.isMoreTabHasBadgeTabs) {
				if (sharedPref.getBoolean("favorite_badge_required", false) ||
				sharedPref.getBoolean("notification_badge_required", false) ||
				sharedPref.getBoolean("version_badge_required", false)) {
					((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id", "tab_badge"))).setText("N");
					((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id", "tab_badge")))
					.setVisibility(View.VISIBLE);
				} else {
					((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id", "tab_badge")))
					.setVisibility(View.GONE);
				}
			} else {
				((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id", "tab_badge")))
				.setVisibility(View.GONE);
			}
		} else {
			// Visible indicator: a positive count is shown as its number, for example a favorite
			// count of 3 shows "3", except that 2439 is shown as "N". A count of 0 or less hides
			// the badge.
			tabIndicator = getTabHost().getTabWidget().getChildTabViewAt(index);
			String countStr = String.valueOf(count);
			// This value is what setAndUpdateNotificationBadges and setAndUpdateVersionBadges pass
			// to request a letter badge instead of a number.
			if (count == 2439) {
				countStr = "N";
			}
			if (count > 0) {
				((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id","tab_badge"))).setVisibility(View.VISIBLE);
				((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id","tab_badge"))).setText(countStr);
			} else {
				((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id","tab_badge"))).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Rebuilds the tab bar from mTabsList. It captures the current selection, resets the TabHost,
	 * creates a TabManager and adds one tab per theme tab. With more than five tabs, a More tab is
	 * also added and tabs from index 4 are moved behind it. The previous tab is then selected
	 * again, or tab 0.
	 */
	private void initTabViews() {
		ALCUtils.debugLog(LOGID, "initTabViews()");
		String preTabType = getCurrentTabType();
		int preTabPosition = getCurrentTabPosition();
		ALCUtils.debugLog(LOGID, "--preTabType: " + preTabType);
		ALCUtils.debugLog(LOGID, "--preTabPosition: " + preTabPosition);
		
		setupTabHost();
		removeAllTabs();
		// A fresh TabManager, because removeAllTabs has just cleared and dropped the previous one.
		mTabManager = new TabManager(this, getTabHost());
		isCurrentTabAvailable = false;

		//request for favorite position
		GlobalVariables.getInstance().setFavoriteTabPosition(getTabPosition("Favorite"));
		
		// The favorite tab's position is stored globally just above. getTabPosition gives 0 when
		// there is no Favorite tab.
		int numOfTabs = mTabsList.size();
		if (numOfTabs > 5 && numOfTabs != 0) {
			Tab tab;
			for (int i = 0; i < numOfTabs; i++) {
				tab = mTabsList.get(i);
				if (getCurrentTabType() != null && getCurrentTabType().equalsIgnoreCase(tab.getType())) {
					isCurrentTabAvailable = true;
				}
				setupTab(tab);
			}

			// The synthetic More tab goes last, so its index equals the number of real tabs, which
			// getMoreTabPosition and getTabType depend on.
			Tab moreTab = getMoreTabObj();
			setupTab(moreTab);

			// Run after all tabs are added, because it hides indicators by index and builds the
			// More list from the same indices.
			hideMoreTabs();
			setMoreTabContentList();
		} else if (numOfTabs != 0) {
			Tab tab;
			for (int i = 0; i < numOfTabs; i++) {
				tab = mTabsList.get(i);
				if (getCurrentTabType() != null && getCurrentTabType().equalsIgnoreCase(tab.getType())) {
					isCurrentTabAvailable = true;
				}
				setupTab(tab);
			}
			// With five tabs or fewer there is no More tab, so an empty More list is stored in
			// place of the previous theme's list.
			GlobalVariables.getInstance().setMoreTabList(new ArrayList<Tab>());
		}

		// Attached only after every tab is added, so the TabHost's own selection changes while
		// tabs are added do not reach TabManager.
		getTabHost().setOnTabChangedListener(mTabManager);

		setCurrentTabPosition(preTabPosition);
		setCurrentTabType(preTabType);
		ALCUtils.debugLog(LOGID, "--CurrentTabPosition: " + getCurrentTabPosition());
		ALCUtils.debugLog(LOGID, "--CurrentTypeType: " + getCurrentTabType());
		
		// The previous tab is selected again if its type survived the rebuild. Otherwise tab 0 is
		// shown. onTabChanged is called directly because the TabHost is already on index 0 after
		// the tabs are added, so setCurrentTab(0) would not notify the listener.
		if (getCurrentTabType().length() > 0 && isCurrentTabAvailable) {
			setCurrentTab(getCurrentTabType());
		} else {
			// Driving TabManager by hand here creates and attaches the first tab's fragment.
			mTabManager.onTabChanged(getTabType(0));
			getTabHost().setCurrentTab(0);
		}

		// A previous position above 4 belongs to a tab behind More, so the More indicator is
		// highlighted.
		if (getCurrentTabPosition() > 4) {
			setMoreTabSelected();
		}
		
		setAndUpdateFavoriteBadges();
		setAndUpdateNotificationBadges();
		setAndUpdateVersionBadges();
	}

	/**
	 * Selects the tab of the given type
	 */
	public void setCurrentTab(String tabType) {
		mTabManager.onTabChanged(tabType);
		getTabHost().setCurrentTabByTag(tabType);
	}

	/**
	 * Hides indicator hideTab and shows visibleTab, which onMoreClick passes as the More index.
	 * The visible indicator gets the "More" title and overflow icon again, and becomes selected.
	 */
	public void toggleMoreTab(int visibleTab, int hideTab) {
		ALCUtils.debugLog(LOGID, "toggleMoreTab() " + visibleTab + " "+ hideTab);
		getTabHost().getTabWidget().getChildTabViewAt(hideTab).setVisibility(View.GONE);
		getTabHost().getTabWidget().getChildTabViewAt(visibleTab).setVisibility(View.VISIBLE);
		// Selecting the Notification tab through this path clears its badge flag and redraws the
		// badge, as TabManager does when the tab is chosen.
		if (getTabType(visibleTab).equalsIgnoreCase("Notification")) {
			ALCUtils.setBooleanPreference("notification_badge_required", false);
			setAndUpdateNotificationBadges();
		}
		
		// The indicator is relabelled as More each time, so its title and icon always show More
		// after this call.
		View tabIndicator = getTabHost().getTabWidget().getChildTabViewAt(visibleTab);
		((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id", "title"))).setText("More");
		((ImageView) tabIndicator.findViewById(ALCUtils.getResourceId("id", "icon"))).setImageDrawable(getResources().getDrawable(ALCUtils.getResourceId("drawable", "ic_tab_moreoverflow")));
		
		getTabHost().setCurrentTab(visibleTab);
	}

	/**
	 * The TabSpec tag is the tab type. Two tabs with the same type share a tag, and the later one
	 * replaces the earlier in TabManager's map.
	 */
	private void setupTab(Tab tabObj) {
		ALCUtils.debugLog(LOGID, "setupTabContent() - Type: " + tabObj.getType() + " | Name: " + tabObj.getTitle());
		// The indicator view is built from the tab's title, icon name and image URL.
		TabHost.TabSpec tabSpec = getTabHost().newTabSpec(tabObj.getType());
		tabSpec.setIndicator(createAndGetTabView(tabObj.getTitle(), getTabIconName(tabObj), getTabImageURL(tabObj), tabObj));
		mTabManager.addTab(tabSpec, getTabInfo(tabObj));
	}

	/**
	 * Builds an indicator from the tab_indicator layout. A bitmap already fetched by
	 * ThemeTabImageDownloadTask is used directly. The More marker URL selects the bundled overflow
	 * drawable. Any other non-empty URL is loaded asynchronously, with the view tagged by the icon
	 * name. An empty URL leaves the icon blank.
	 */
	private View createAndGetTabView(String tabName, String tabImageName, String tabImageURL, Tab tabObj) {
		View tabView = LayoutInflater.from(this).inflate(ALCUtils.getResourceId("layout", "tab_indicator"), null);
		TextView tabTitle = (TextView) tabView.findViewById(ALCUtils.getResourceId("id", "title"));
		ImageView tabImage = (ImageView) tabView.findViewById(ALCUtils.getResourceId("id", "icon"));

		tabTitle.setText(tabName);

		// Tabs whose download succeeded carry their bitmap, so the indicator needs no second
		// fetch.
		if(tabObj.getTabBitmap() != null) {
			tabImage.setImageBitmap(tabObj.getTabBitmap());
		} else {
			// getTabImageURL returns "" when the tab has no usable URL, so such tabs get no icon.
			if (tabImageURL.length() > 0) {
				if (tabImageURL.equalsIgnoreCase(MORE_TAB_IMAGE_URL)) {
					tabImage.setImageResource(ALCUtils.getResourceId("drawable", "ic_tab_moreoverflow"));
				} else {
					tabImage.setTag(tabImageName);
					Bitmap bitmap = tabObj.getTabBitmap();
					if(bitmap != null) {
						tabImage.setImageBitmap(tabObj.getTabBitmap());
					} else {
						ImageLoader.getInstance().DisplayImage(tabImageURL, this, tabImage, tabImageName, new SimpleImageLoadingListener());
					}
				}
			}
		}
		
		return tabView;
	}

	/**
	 * Clears the TabHost's tabs, and also TabManager's map and reference, so no old TabInfo or
	 * fragment link survives the rebuild.
	 */
	private void removeAllTabs() {
		getTabHost().clearAllTabs();

		if (mTabManager != null) {
			mTabManager.mTabs.clear();
			mTabManager = null;
		}
	}

	/**
	 * Resets the selection to 0 and calls setup, which a TabHost outside TabActivity needs before
	 * tabs can be added.
	 */
	private void setupTabHost() {
		ALCUtils.debugLog(LOGID, "setupTabHost()");
		getTabHost().setCurrentTab(0);
		getTabHost().invalidate();
		// setup binds the tab widget and content frame children of the TabHost.
		getTabHost().setup();
	}

	/**
	 * Looked up lazily by the framework id android.R.id.tabhost and cached. Most callers go
	 * through this method instead of the field.
	 */
	private TabHost getTabHost() {
		if (mTabHost == null) {
			mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		}
		return mTabHost;
	}

	/**
	 * Maps a tab type string to its fragment class and argument Bundle. Matching ignores case.
	 */
	private TabInfo getTabInfo(Tab tab) {
		TabInfo tabInfo = null;
		
		if (tab.getType().equalsIgnoreCase("Event")) {
			tabInfo = new TabInfo(tab.getType(), EventFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Menu")) {
			tabInfo = new TabInfo(tab.getType(), MenuFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Stamp")) {
			tabInfo = new TabInfo(tab.getType(),PointsPagedFragment.class, getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Coupon")) {
			tabInfo = new TabInfo(tab.getType(), CouponsFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("About us")) {
			tabInfo = new TabInfo(tab.getType(), AboutUsFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Location")) {
			tabInfo = new TabInfo(tab.getType(), LocationFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Gallery")) {
			tabInfo = new TabInfo(tab.getType(), ImageGalleryFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Links")) {
			tabInfo = new TabInfo(tab.getType(), LinksFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("More")) {
			tabInfo = new TabInfo(tab.getType(), MoreFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("RSS")) {
			tabInfo = new TabInfo(tab.getType(), RSSFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Favorite")) {
			tabInfo = new TabInfo(tab.getType(), FavoriteFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Notification")) {
			tabInfo = new TabInfo(tab.getType(), NotificationHistoryFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Version")) {
			tabInfo = new TabInfo(tab.getType(), VersionFragment.class,getCommonBundle(tab));
		} else if (tab.getType().contains("Mobile Website")) {
			// Unlike the other types, this one is matched with contains and is case-sensitive, so
			// any type containing "Mobile Website" opens MobileWebpageFragment.
			tabInfo = new TabInfo(tab.getType(),MobileWebpageFragment.class, getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("QR Scanner")) {
			tabInfo = new TabInfo(tab.getType(), QRScannerFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Wordpress")) {
			tabInfo = new TabInfo(tab.getType(), WPArticlesListFragment.class, getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Radio")) {
			tabInfo = new TabInfo(tab.getType(), RadioStreamFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Banners")) {
			tabInfo = new TabInfo(tab.getType(), BannersFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Directory")) {
			// Directory tabs reuse MenuFragment, distinguished only by the tab type in their
			// arguments.
			tabInfo = new TabInfo(tab.getType(), MenuFragment.class,getCommonBundle(tab));
		} else if (tab.getType().equalsIgnoreCase("Guest Book")) {
			tabInfo = new TabInfo(tab.getType(), GuestbookFragment.class,getCommonBundle(tab));
		}
		// A type with no branch gives null. The managers store whatever comes back under the tab's
		// tag.
		return tabInfo;
	}
	
	/**
	 * Every tab fragment gets the tab's title under TAB_NAME and its type under TAB_TYPE.
	 */
	public Bundle getCommonBundle(Tab tab) {
		Bundle bundle = new Bundle();
		bundle.putString(TAB_NAME, tab.getTitle());
		bundle.putString(TAB_TYPE, tab.getType());
		return bundle;
	}

	/**
	 * Image cache file name built from the type and image date. A tab of type "Menu" with date
	 * value "5" becomes "Menu_tab_5.png", so a new date gives a different cache name.
	 */
	public String getTabIconName(Tab tab) {
		return String.format("%s_tab_%s.png", tab.getType(), tab.getImageDate());
	}

	/**
	 * On large screens the 2x URL is preferred, with a fallback to the normal URL. Other screens
	 * use only the normal URL. The result is "" when neither is usable.
	 */
	public static String getTabImageURL(Tab tabObj) {
		String tabImageURL = "";
		if (ALCUtils.isLargeScreen()) {
			if (tabObj.getImgUrl2x() != null&& tabObj.getImgUrl2x().length() != 0) {
				tabImageURL = tabObj.getImgUrl2x();
			} else if (tabObj.getImgUrl() != null
					&& tabObj.getImgUrl().length() != 0) {
				tabImageURL = tabObj.getImgUrl();
			}
		} else {
			if (tabObj.getImgUrl() != null && tabObj.getImgUrl().length() != 0) {
				tabImageURL = tabObj.getImgUrl();
			}
		}

		return tabImageURL;
	}

	/**
	 * launchType is sent as an extra and also used as the request code. A return from request code
	 * 1 with RESULT_OK brings back the freestyle layout in onActivityResult.
	 */
	public void startDetailWebViewActivity(String launchUrl,DetailsWebViewActivity.WebViewType webviewType, int launchType) {
		Intent detailWebViewIntent = new Intent(this,DetailsWebViewActivity.class);
		detailWebViewIntent.putExtra("launch_url", launchUrl);
		detailWebViewIntent.putExtra("webview_type", webviewType);
		detailWebViewIntent.putExtra("launch_type", launchType);
		// The result comes back to onActivityResult below, which only acts on request code 1.
		startActivityForResult(detailWebViewIntent, launchType);
		// Only the CART and RSS web views slide in. The others use the default activity
		// transition.
		if (webviewType == DetailsWebViewActivity.WebViewType.CART|| webviewType == DetailsWebViewActivity.WebViewType.RSS) {
			overridePendingTransition(
					ALCUtils.getResourceId("anim", "slide_left_in"),
					ALCUtils.getResourceId("anim", "slide_left_out"));
		}
	}

	/**
	 * The selected index, gallery type and tab name are passed as extras to ImagePagedActivity.
	 */
	public void startImagePagedActivity(int selectedImagePosition, int galleryType,
			String tabName) {
		Intent imageViewIntent = new Intent(this, ImagePagedActivity.class);
		imageViewIntent.putExtra("SELECTED_IMAGE", selectedImagePosition);
		imageViewIntent.putExtra("gallery_extra", galleryType);
		imageViewIntent.putExtra("tab_name", tabName);
		startActivity(imageViewIntent);
	}

	/**
	 * The request codes come from startDetailWebViewActivity's launchType.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from a launch type 1 web view fades the freestyle template back
		// in.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			showFreestyleLayout(true, 0);
		}
	}

	/**
	 * Index of the first tab whose type matches, ignoring case.
	 */
	public int getTabPosition(String tabType) {
		for (int i = 0; i < mTabsList.size(); i++) {
			if (mTabsList.get(i).getType().equalsIgnoreCase(tabType)) {
				return i;
			}
		}
		// An unknown type maps to 0, so callers cannot tell a missing tab from the first tab.
		return 0;
	}

	/**
	 * Both checks look only at index 0 and are false for an empty list.
	 */
	public boolean isWPTabFirst() {
		if (mTabsList.size() > 0
				&& mTabsList.get(0).getType().equalsIgnoreCase("Wordpress")) {
			return true;
		}

		return false;
	}

	public boolean isRSSTabFirst() {
		if (mTabsList.size() > 0
				&& mTabsList.get(0).getType().equalsIgnoreCase("RSS")) {
			return true;
		}

		return false;
	}

	public void hideHeaderBar() {
		headerLayout.setVisibility(View.GONE);
	}

	/**
	 * Only the tabs layout has a visible tab bar. In the other layouts the bar stays hidden
	 * whatever is passed.
	 */
	public void showTabBar(boolean visibility) {
		if (getCurrentLayoutType().equalsIgnoreCase("tabs")) {
			if (visibility) {
				getTabHost().getTabWidget().setVisibility(View.VISIBLE);
			} else {
				getTabHost().getTabWidget().setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Stops any playing radio stream, writes an empty string over the stored login restaurant id,
	 * finishes this activity and opens the login screen.
	 */
	public void onLogOutClick() {
		if (getSupportFragmentManager().findFragmentByTag("Radio") != null ){
			((RadioStreamFragment)getSupportFragmentManager().findFragmentByTag("Radio")).stopAllOnLogOut();	
		}
		
		// An empty cached login id is what the exit dialog also writes when the app is closed.
		FileLoader.cacheJSONResponseAsFile("", FileCache.LOGIN_RESTID());
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = false;
		finish();
		startActivity(new Intent(getApplicationContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Shows the spinner and requests with "BReload". That type ignores the cached theme, so a
	 * failed reload shows the error view again instead of the cache.
	 */
	public void onThemeReloadClick(View v) {
		setupThemeToView(THEME_LOADING_VIEW);
		requestToGetThemeInfoWithRestaurantID("BReload");
	}

	/**
	 * Opens an email view addressed to the account email taken from the last parsed theme.
	 */
	public void onAdminEmailClick(View v) {
		ShareContactUtils shareUtils = new ShareContactUtils(mActivity);
		shareUtils.openEmailView(admitEmailAcctId, "", "", "", "");
	}

	/**
	 * Clears the restaurant id, the whole image cache, the JSON caches and the global data before
	 * opening login. This activity is not finished here.
	 */
	public void onSmallLoginClick(View v) {
		GlobalVariables.getInstance().clearsRestaurantId();
		ImageLoader.getInstance().clearCompleteCacheDirectory();
		FileLoader.clearJSONFileCache();
		GlobalVariables.getInstance().clearAllData();
		startActivity(new Intent(getApplicationContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Hides the More header button, then returns the bar from the current tab behind More to the
	 * More tab itself.
	 */
	public void onMoreClick() {
		enableMoreHeaderButton(false);
		toggleMoreTab(getMoreTabPosition(), getTabHost().getCurrentTab());
	}

	/**
	 * The lazy getters below create one instance on first use and return it afterwards.
	 */
	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null) {
			mHttpConnection = new HttpConnection(this);
		}
		return mHttpConnection;
	}

	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null) {
			mJsonResponseParseHandler = new JSONResponseParseHandler(this);
		}
		return mJsonResponseParseHandler;
	}

	/**
	 * Reads the cached theme first so ThemeRequestHandler can compare with it or fall back to it.
	 * Then it issues the request. The URL is the API base plus "v2/theme.php" with the restaurant
	 * id, device "mobile" and api_ver 4.
	 */
	private void requestToGetThemeInfoWithRestaurantID(String requestType) {
		ALCUtils.debugLog(LOGID, "requestToGetThemeDetailsWithRestaurantID()"+ requestType);

		// A null result means no cache. An existing file, even an empty one, counts as a cache.
		cacheResponse = FileLoader.getCacheJSONResponseFileAsString(CACHE_THEME_JSON);
		if (cacheResponse != null) {
			isCacheThemeJsonFileExits = true;
		} else {
			isCacheThemeJsonFileExits = false;
		}

		mRequestType = requestType;

		// a button reload always fetches the theme from the server
		if (requestType.equalsIgnoreCase("BReload")) {
			isCacheThemeJsonFileExits = false;
		}

		// A new handler is set before each request, and the shared HttpConnection delivers its
		// messages to it.
		getHttpConnection().setHandler(new ThemeRequestHandler());
		
		getHttpConnection().get(
				String.format("%sv2/theme.php?rid=%s&device=%s&api_ver=4",ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId(),
						MOBILE));
	}

	/**
	 * Handles the theme request. A DID_SUCCEED message carries the response string in obj.
	 * DID_ERROR and NO_NETWORK_CONNECTIVITY fall back to the cached theme when one was read
	 * before the request. Otherwise they show the error view.
	 */
	private class ThemeRequestHandler extends Handler {
		/**
		 * message.what holds one of HttpConnection's status codes. Codes not handled here are
		 * ignored.
		 */
		@Override
		public void handleMessage(final Message message) {
			switch (message.what) {
			case HttpConnection.DID_SUCCEED:
				// The body is parsed once here. A null result means the body is not valid theme
				// JSON.
				final String serverResponse = (String) message.obj;
				ALCUtils.debugLog(LOGID, "---Theme:---\n" + serverResponse
						+ "\n---End---");

				ThemeInfo serverThemeInfoObj = getJSONResponseParseHandler()
						.parseThemeInfoResponse(serverResponse);

				if (serverThemeInfoObj != null) {
					
					ALCUtils.debugLog(LOGID, "--- ThemeInfo Obj is not NULL---");

					// get email acctid and account state
					admitEmailAcctId = serverThemeInfoObj.getAccountEmail();
					// The email and state are stored in fields because the expired view and the
					// admin email button use them.
					accountState = serverThemeInfoObj.getAccoutState();
					
					// A demo app is treated as a paid account even when the server reports the
					// account as expired.
					if (ALCSettings.IS_DEMO_APP && accountState == 0) {
						accountState = 1;
						ALCUtils.debugLog(LOGID, "--- Bypassing the Acct Expiry for DEMO APP ---");
					}

					ThemeInfo cacheThemeInfoObj;

					// Only state 1 applies a theme and only state 0 shows the expired view. Any
					// other state leaves the screen unchanged.
					if (accountState == 1) {
						ALCUtils.debugLog(LOGID, "--- Paid Subscription ---");

						// update app constants
						updateAppContants(serverThemeInfoObj);

						// With a cache, the API versions are compared first. A different API
						// version clears every JSON cache and applies the server theme. Same API
						// version but a different theme version triggers a full update. An
						// identical theme version only rewrites the cache.
						if (isCacheThemeJsonFileExits) {
							ALCUtils.debugLog(LOGID,"--- Cache JSON file exits---");

							cacheThemeInfoObj = getJSONResponseParseHandler().parseThemeInfoResponse(cacheResponse);

							// Requires the cached JSON to parse. It was written only after a
							// successful server parse or came from an earlier version of the
							// cache.
							if (cacheThemeInfoObj.getAPIVersion().equalsIgnoreCase(serverThemeInfoObj.getAPIVersion())) {
								ALCUtils.debugLog(LOGID,"---APIVersions are same---");

								ALCUtils.debugLog(LOGID,cacheThemeInfoObj.getVersion() + "\n"+ serverThemeInfoObj.getVersion());

								// A changed theme version triggers the full update path through
								// updateTheme, which downloads icons and rebuilds the layout.
								if (!cacheThemeInfoObj.getVersion().equalsIgnoreCase(serverThemeInfoObj.getVersion())) {
									ALCUtils.debugLog(LOGID,"--- Both version's are not same ---");

									// Comparing the last notification values of cache and server
									// detects a new notification. It sets the flag that shows the
									// "N" badge on the Notification tab.
									if (!cacheThemeInfoObj
											.getLastNotificationMssgRecievedDate()
											.equalsIgnoreCase(
													serverThemeInfoObj
															.getLastNotificationMssgRecievedDate())) {
										ALCUtils.debugLog(LOGID,
												"---New Notification is available---");
										ALCUtils.setBooleanPreference("notification_badge_required", true);
									}

									// updateTheme writes this response as the new cache before
									// rebuilding.
									updateTheme(serverResponse);
								} else {
									ALCUtils.debugLog(LOGID,
											"--- Both version's are same ---");

									// The unchanged response is written to the cache anyway, so
									// the cached copy stays current.
									FileLoader.cacheJSONResponseAsFile(
											serverResponse, CACHE_THEME_JSON);
									
									// On a first load with an unchanged version, the cached theme
									// is applied as type "CACHE", which reaches setupThemeToView
									// through downloadTabImages type 0.
									if (mRequestType.equalsIgnoreCase("Load")) {
										loadCacheTheme("CACHE");
									} else {
										// request to update freestyle
										if (mThemeInfo.getLayout().equalsIgnoreCase("freestyle")) {
											requestToGetFreestyleVersion(RequestFreestyle.RELOAD);
										}
									}

									// updateAppContants above may have changed the version flag,
									// so the version badge is redrawn.
									setAndUpdateVersionBadges();
								}
							} else {
								ALCUtils.debugLog(LOGID,"---APIVersions are different---");

								ALCUtils.debugLog(LOGID, "---Clearing all JSON files---");

								FileLoader.clearJSONFileCache();

								isCacheThemeJsonFileExits = false;

								updateTheme(serverResponse);
							}
						} else {
							
							ALCUtils.debugLog(LOGID,"--- Cache JSON file doesn't exits---");

							// Without a cache, a server notification value no older than 24 hours
							// clears the notification badge flag before the full update.
							if(isReceivedNotificationWithIn24Hrs(serverThemeInfoObj.getLastNotificationMssgRecievedDate()))
							{
								ALCUtils.setBooleanPreference("notification_badge_required", false);
							}
							
							updateTheme(serverResponse);
						}

					} else {

						// An expired account shows the server's error message with only the admin
						// email option.
						if (serverThemeInfoObj.getAccoutState() == 0) {

							ALCUtils.debugLog(LOGID, "--- Account Expired ---");

							mErrorMessage = serverThemeInfoObj.getErrorMssg();

							setupThemeToView(THEME_ACCT_EXPIRE_VIEW);
						}
					}

				} else {

					ALCUtils.debugLog(LOGID,
							"--- ThemeInfo Obj is NULL---");

					ALCUtils.debugLog(LOGID,
							"Parsing Exception: Invalid JSON response");

					// An unparseable reply falls back to the cache on Load and Reload. A "BReload"
					// request or a missing cache shows the error view instead.
					if (mRequestType.equalsIgnoreCase("Load")
							&& isCacheThemeJsonFileExits) {
						
						loadCacheTheme("ERROR_CACHE");

					} else if (mRequestType.equalsIgnoreCase("Reload")
							&& isCacheThemeJsonFileExits) {

						loadCacheTheme("ERROR_CACHE");

					} else {

						// Theme Error
						mErrorMessage = getResources().getString(ALCUtils.getResourceId("string", "server_connect_error"));
						setupThemeToView(THEME_ERROR_VIEW);
					}
				}
				break;
			// HTTP errors and missing connectivity behave alike. With a cache, the cached theme is
			// shown as type "CACHE_NO_NETWRK", which always rebuilds the view. Without one, a
			// toast (code 3 here, 2 below) and the error view are shown.
			case HttpConnection.DID_ERROR:
				// isCacheThemeJsonFileExits is false for "BReload", so a button reload never falls
				// back to the cache here.
				if (isCacheThemeJsonFileExits) {
					loadCacheTheme("CACHE_NO_NETWRK");
				} else {
					// Error alert
					AlertUtils.showToast(mActivity, 3);

					// Theme Error
					mErrorMessage = getResources().getString(
							ALCUtils.getResourceId("string",
									"server_connect_error"));
					setupThemeToView(THEME_ERROR_VIEW);
				}
				break;
			// The no-connection case differs from DID_ERROR only in the toast code passed to
			// AlertUtils.
			case HttpConnection.NO_NETWORK_CONNECTIVITY:

				if (isCacheThemeJsonFileExits) {
					loadCacheTheme("CACHE_NO_NETWRK");
				} else {
					// Internet warning
					AlertUtils.showToast(mActivity, 2);

					// Theme Error
					mErrorMessage = getResources().getString(
							ALCUtils.getResourceId("string",
									"server_connect_error"));
					setupThemeToView(THEME_ERROR_VIEW);
				}
				break;

			}
		}
	}

	/**
	 * Copies the theme's service settings into ALCSettings statics, which other screens read. It
	 * also updates the version badge flag.
	 */
	private void updateAppContants(ThemeInfo themeInfo) {
		
		ALCSettings.GOOGLE_ANALYTICS_ID = themeInfo.getGoogleAnalyticsID();
		// The analytics context is set again and a new session started, so tracking uses the
		// analytics ID just copied from the theme.
		EasyTracker.getTracker().setContext(this);
		EasyTracker.getTracker().startNewSession();
		
		ALCSettings.ALC_ANDROID_PLAY_URL = themeInfo.getGooglePlayUrl();
		
		// Set New Version of ALC application
		ALCSettings.NEW_APP_VERSTION = themeInfo.getAndroidAppVersion();
		
		// Set the Facebook ID
		ALCSettings.FB_APP_ID = themeInfo.getFbAppId();
		
		// Share server
		ALCSettings.SHARE_SERVER_URL = themeInfo.getShareServerUrl();
		
		// Menu Order server
		ALCSettings.MENU_ORDER_SERVER_URL = themeInfo.getMenuOrderServerUrl();
		
		// Twitter APP ID
		ALCSettings.TWITTER_APP_ID = themeInfo.getTwitterAppId();
		
		// Admob
		ALCSettings.ADMOB_ID = themeInfo.getAdmobID();
		ALCSettings.ADMOB_TO_SHOW = themeInfo.getAdmobToShow();
		
		// "0" means no version is published, so the flag is cleared. Otherwise the flag is on
		// whenever the published version string differs from the installed one. For example, "2.1"
		// against an installed "2.0" sets it.
		if (!ALCSettings.NEW_APP_VERSTION.equalsIgnoreCase("0")) {
			if (!ALCSettings.NEW_APP_VERSTION
					.equalsIgnoreCase(ALCUtils.getCurrentApplicationVersion())) {
				ALCUtils.debugLog(LOGID, "---ALC App new version available--");
				ALCUtils.setBooleanPreference("version_badge_required", true);
			} else {
				ALCUtils.setBooleanPreference("version_badge_required", false);
			}
		} else {
			ALCUtils.setBooleanPreference("version_badge_required", false);
		}
	}

	/**
	 * Treats the value as Unix seconds. An empty string gives false. A non-numeric string makes
	 * Long.valueOf throw NumberFormatException, which is not caught here.
	 */
	private boolean isReceivedNotificationWithIn24Hrs(String notificationDate) {
		boolean isWithin24Hrs = false;
		long differeceTime = 0;
		
		
		if (notificationDate.length() > 0) {
			Date cDate = new Date();
			// Seconds are turned into milliseconds for Date, and both times are divided back to
			// seconds below.
			Date nDate = new Date(Long.valueOf(notificationDate)*1000);

			long currentTimeSeconds = cDate.getTime()/ 1000;
			long notificationTimeSeconds = nDate.getTime()/ 1000;

			ALCUtils.debugLog(LOGID, "Notification Date: " + nDate.toString());
			ALCUtils.debugLog(LOGID, "Current Date: " + cDate.toString());

			ALCUtils.debugLog(LOGID, "notificationTime: " + notificationTimeSeconds);
			ALCUtils.debugLog(LOGID, "currentTime: " + currentTimeSeconds);

			// A time in the future gives a negative difference and therefore counts as within 24
			// hours.
			differeceTime = currentTimeSeconds - notificationTimeSeconds;

			ALCUtils.debugLog(LOGID, "diff: " + differeceTime);

			// For example, now 1000000 and a notification at 950000 give 50000, which is under
			// 86400, so the result is true.
			if (differeceTime <= 86400) {// 24hrs = 86400
				isWithin24Hrs = true;
			} else {
				isWithin24Hrs = false;
			}
		} else {
			isWithin24Hrs = false;
		}

		return isWithin24Hrs;
	}

	/**
	 * Callback fired by notifyThemeUpdate after each update view state is applied.
	 */
	public interface ThemeUpdateListener {
		void onThemeUpdateListener();
	}

	/**
	 * Called from setupThemeToView only after the layout rebuild.
	 */
	private void notifyThemeUpdate() {
		if (themeUpdateListener != null) {
			themeUpdateListener.onThemeUpdateListener();
		}
	}

	/**
	 * A null listener is ignored, so this setter cannot remove one.
	 */
	public void setThemeUpdateListener(ThemeUpdateListener listener) {
		if (listener != null) {
			themeUpdateListener = listener;
		}
	}

	/**
	 * Applies the cached theme text captured at request time. It parses it, stores it globally,
	 * reprocesses it and downloads icons.
	 */
	private void loadCacheTheme(String type) {
		ALCUtils.debugLog(LOGID, "---loadCacheTheme()---");
		// update theme details
		mThemeInfo = getJSONResponseParseHandler().parseThemeInfoResponse(cacheResponse);
		GlobalVariables.getInstance().setThemeInfo(mThemeInfo);
		getJSONResponseParseHandler().updateThemeInfo();
		// "CACHE_NO_NETWRK" maps to download type 2, which always rebuilds. "CACHE" and
		// "ERROR_CACHE" map to type 0, which rebuilds only when accountState is 1.
		if (type.equalsIgnoreCase("CACHE_NO_NETWRK")) {
			downloadTabImages(mThemeInfo, 2);
		} else {
			downloadTabImages(mThemeInfo, 0);
		}
	}

	/**
	 * Applies a new server theme. It shows the loading view, removes detail screens, caches the
	 * response, parses and stores it, then downloads icons with type 1.
	 */
	private void updateTheme(String serverResponse) {

		ALCUtils.debugLog(LOGID, "Update Theme()");
		setupThemeToView(THEME_LOADING_VIEW);

		// remove all detail fragment if present
		removeDetailFragmensIfAnyPresent();

		// Written before parsing, so the next request compares against this response.
		FileLoader.cacheJSONResponseAsFile(serverResponse, CACHE_THEME_JSON);
		mThemeInfo = getJSONResponseParseHandler().parseThemeInfoResponse(serverResponse);
		GlobalVariables.getInstance().setThemeInfo(mThemeInfo);
		getJSONResponseParseHandler().updateThemeInfo();
		// Type 1 also runs the first-run push notification check once the icons are done.
		downloadTabImages(mThemeInfo, 1);
	}

	/**
	 * Fetches one tab's icon on a pool thread. The bitmap, if any, is stored on the tab and
	 * written back into the theme's list at the tab's position. Completion is counted on the UI
	 * thread.
	 */
	private class ThemeTabImageDownloadTask implements Runnable {

		private Tab mTab = null;
		private int mDownloadType;

		public ThemeTabImageDownloadTask(Tab tab, int downloadType) {
			mTab = tab;
			mDownloadType = downloadType;
			ALCUtils.debugLog(LOGID, "ThemeTabImageDownloadTask() : "+ mTab.getPosition());
		}

		@Override
		public void run() {

			// Blocking call, allowed here because the task runs on the pool thread and not the UI
			// thread.
			Bitmap tabBitmap = ImageLoader.getInstance().getBitmap(
					getTabIconName(mTab), getTabImageURL(mTab));

			if (tabBitmap != null) {
				mTab.setTabBitmap(tabBitmap);

				// The index comes from setPosition in downloadTabImages.
				mThemeInfo.getTabsList().set(mTab.getPosition(), mTab);
			}

			// Counting and view updates are posted to the UI thread, so the counter is changed on
			// one thread only and views are touched from the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// downloded_tab_size
					tabImageDownloadedSize = tabImageDownloadedSize + 1;
					ALCUtils.debugLog(LOGID, "Downloaded Tab Image: "+ tabImageDownloadedSize + "/"+ tabImageSize);

					// Only the last completion builds the view, so it happens once, after every
					// icon has been tried.
					if (tabImageSize == tabImageDownloadedSize) {

						// Type 1 is a new server theme. It rebuilds and then offers the push
						// notification prompt on first run.
						if (mDownloadType == 1) {
							setupThemeToView(THEME_UPDATE_VIEW);
							checkIsFirstRunAndShowAlert();
						} else if (mDownloadType == 0) {
							// Type 0 comes from "CACHE" or "ERROR_CACHE" and rebuilds only for an
							// active account.
							if (accountState == 1) {
								setupThemeToView(THEME_UPDATE_VIEW);
							}
						} else if (mDownloadType == 2) {
							// Type 2 is the cache used when offline, and it always rebuilds.
							setupThemeToView(THEME_UPDATE_VIEW);
						}
					}
				}
			});
		}
	}

	/**
	 * Starts one icon download task per tab with the given completion type.
	 */
	private void downloadTabImages(ThemeInfo themeInfo, int downloadType) {
		
		ALCUtils.debugLog(LOGID, "---downloadTabImages---");
		// Thread pool. The previous one gets no more tasks, so it is shut down once its queued
		// tasks have run.
		if (mExecutorService != null) {
			mExecutorService.shutdown();
		}
		// Up to five icons download at once. requestToGetFreestyleVersion replaces this same pool
		// field.
		mExecutorService = Executors.newFixedThreadPool(5);

		ArrayList<Tab> tabList = themeInfo.getTabsList();

		// The counters are reset before submitting, so completion is counted against this theme's
		// tab count.
		tabImageDownloadedSize = 0;
		tabImageSize = tabList.size();

		for (int i = 0; i < tabImageSize; i++) {
			Tab tab = tabList.get(i);
			// The position lets each task write its result back to the right list slot.
			tab.setPosition(i);
			mExecutorService.submit(new ThemeTabImageDownloadTask(tab,downloadType));
		}

		// With no tabs no task would finish, so the update view is applied immediately.
		if (tabImageSize == 0) {
			setupThemeToView(THEME_UPDATE_VIEW);
		}	
	}
	
	/**
	 * Called from TabManager on each tab change to show or hide the header's More button.
	 */
	private void updateMoreHeaderButtonOnTabChange(String tabType) {
		// Index 3 is the last always-visible tab. For indices up to 3 the More button is hidden.
		// From index 4 the tab sits under More and the button is shown. With 5 or fewer tabs
		// there is no More tab, so the button stays hidden.
		if (mTabsList.size() <= 5 || getTabPosition(tabType) <= FOURTH_TAB_POSITION) {
			enableMoreHeaderButton(false);
		} else {
			enableMoreHeaderButton(true);
		}
	}
	
	/**
	 * Handles back when no detail screen remains, or just after the last one is popped. For a tab
	 * behind More, the indicator's title is compared with the tab type. A mismatch means a real
	 * tab is shown in More's slot: it either shows the More button or goes back to More. A match,
	 * such as More itself, may show the exit alert.
	 */
	private void updateMoreHeaderButtonOnBack(boolean showAlert, boolean showMoreBtn) {
		if (getCurrentLayoutType().equalsIgnoreCase("tabs")) {
			if (mTabsList != null && mTabsList.size() > 5) {
				int pos = getTabHost().getCurrentTab();
				if (pos > FOURTH_TAB_POSITION) {
					View tabIndicator = getTabHost().getCurrentTabView();
					String currentTabName = ((TextView) tabIndicator.findViewById(ALCUtils.getResourceId("id", "title"))).getText().toString();
					String currentTabType = getTabType(pos);
					ALCUtils.debugLog(LOGID, "currentTabName: " + currentTabName);
					ALCUtils.debugLog(LOGID, "pos: " + pos);
					ALCUtils.debugLog(LOGID, "currentTabType: " + currentTabType);
					// A tab whose title equals its type, ignoring case, is handled like the More
					// tab here.
					if (!currentTabName.equalsIgnoreCase(currentTabType)) {
						if (showMoreBtn) {
							enableMoreHeaderButton(true);
						} else {
							onMoreClick();
						}
					} else {
						if (showAlert) {
							displayApplicationExitAlert();
						}
					}
				} else {
					if (showAlert) {
						displayApplicationExitAlert();
					}
					enableMoreHeaderButton(false);
				}
			} else {
				if (showAlert) {
					displayApplicationExitAlert();
				}
			}
		} else {
			if (showAlert) {
				displayApplicationExitAlert();
			}
		}
	}
	
	/**
	 * Only before API level 5 is the back key sent to onBackPressed by hand. Later levels call
	 * onBackPressed themselves.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ALCUtils.debugLog(LOGID, "onKeyDown()");
		// On newer levels this block is skipped and only the superclass handles the key.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With detail screens on the back stack, back pops one and resumes the tab fragment. Without
	 * any, it goes back to More or offers to exit.
	 */
	@Override
	public void onBackPressed() {
		ALCUtils.debugLog(LOGID, "onBackPressed()");
		// Set first, so an onResume that follows a back press skips the theme request once.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = true;
		int backstakCount = getSupportFragmentManager().getBackStackEntryCount();
		if (backstakCount > 0) {
			super.onBackPressed();
			// onResume is called directly on the fragment tagged with the current tab type.
			getSupportFragmentManager().findFragmentByTag(getCurrentTabType()).onResume();
			// A count of 1 before the pop means the last detail screen has just gone, so the tab's
			// menu mode, header left button and More button are restored.
			if (backstakCount == 1) {
				configureSlidingMenu(getCurrentTabType());
				GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = false;
				//Show header left and more button
				if (getCurrentLayoutType().equalsIgnoreCase("left_sliding") ||
						mThemeInfo.getLayout().equalsIgnoreCase("freestyle")) 
					{
					enableLeftSlideMenuHeaderButton(true);
				}
				// With showMoreBtn true, a tab behind More gets the More header button back
				// instead of jumping to the More tab.
				updateMoreHeaderButtonOnBack(false, true);
			}
		} else {
			if (getCurrentLayoutType() != null) {
				// No detail screens: back may go from a tab under More to More, or raise the exit
				// alert.
				updateMoreHeaderButtonOnBack(true, false);
			}
		}
	}

	/**
	 * Decides whether to request the theme on each resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		// Normal resume: the first load uses "Load", which can use the cache for an unchanged
		// version. Later resumes use "Reload", which keeps the layout when nothing changed.
		if (!isRestoringPreviousState) {
			// A resume right after a back press skips the request once and clears the flag.
			if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW) {
				if (mThemeInfo == null) {
					requestToGetThemeInfoWithRestaurantID("Load");
				} else {
					requestToGetThemeInfoWithRestaurantID("Reload");
				}
			} else {
				GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = false;
			}
		} else {
			// After recreation the restored theme is shown at once, and a Reload is sent in the
			// background to pick up changes.
			setupThemeToView(THEME_LOADING_VIEW);
			setupThemeToView(THEME_UPDATE_VIEW);
			requestToGetThemeInfoWithRestaurantID("Reload");
			isRestoringPreviousState = false;
		}
	}
	/**
	 * Dismisses the GPS dialog so it is not left attached to a paused activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ALCUtils.debugLog(LOGID, "onPause()");
		if(mLocationAlertDialog != null){
			mLocationAlertDialog.dismiss();
		}
		ALCUtils.debugLog(LOGID, "--+CurrentTabPosition: " + getCurrentTabPosition());
		ALCUtils.debugLog(LOGID, "--+CurrentTabType: " + getCurrentTabType());
	}

	/**
	 * Disconnects the location client connected in onStart. In sliding layouts an open menu is
	 * closed, so the screen comes back with it closed.
	 */
	@Override
	protected void onStop() {
		mLocationClient.disconnect();
		// Only left_sliding and freestyle open the menu by swipe, so only those layouts need the
		// menu closed here.
		if ((getCurrentLayoutType().equalsIgnoreCase("left_sliding")
				|| getCurrentLayoutType().equalsIgnoreCase("freestyle")) 
				&& getSlidingMenu().isMenuShowing()) {
			toggle();
		}
		super.onStop();
		ALCUtils.debugLog(LOGID, "onStop()");
	}

	/**
	 * Stops any playing radio and the analytics session, and clears the gallery, RSS, article and
	 * guestbook image caches. Tab and freestyle images are kept.
	 */
	@Override
	protected void onDestroy() {
		if(getSupportFragmentManager().findFragmentByTag("Radio") != null){
				((RadioStreamFragment)getSupportFragmentManager().findFragmentByTag("Radio")).stopAllOnLogOut();	
		}
		// The radio fragment is stopped before the activity is torn down.
		super.onDestroy();
		ALCUtils.debugLog(LOGID, "onDestroy()");
		
		//Stop Google analytics session
		EasyTracker.getTracker().stopSession();
		
		//clear all Gallery Caches
		new GalleryImageLoader(this).clearCache();
		
		//clear all RSS News, Article & Guestbook Caches
		ImageLoader.getInstance().clearCacheFromSpecifiedDirectory(ImageLoader.DIR_RSS);
		// Only these named directories are cleared, so tab icons and freestyle assets stay cached
		// for the next launch.
		ImageLoader.getInstance().clearCacheFromSpecifiedDirectory(ImageLoader.DIR_ARTICLES);
		ImageLoader.getInstance().clearCacheFromSpecifiedDirectory(ImageLoader.DIR_GUESTBOOK);
	}

	/**
	 * Exit confirmation. OK clears the stored login id, as logout does, and finishes. Cancel only
	 * closes the dialog.
	 */
	private void displayApplicationExitAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the title
		builder.setTitle(getString(ALCUtils.getResourceId("string", "app_name")));
		// Set the icon
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("Are you sure, You want to exit from " + ALCUtils.getApplicationName() + " Application?");
		builder.setPositiveButton(ALCUtils.getResourceId("string", "button_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The empty login id is written before finishing, so it is in place when the
				// activity closes.
				FileLoader.cacheJSONResponseAsFile("", FileCache.LOGIN_RESTID());
				finish();
			}
		});

		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * This is used to ask the user if they want the receive the push notification.
	 */
	private void displayPushNotificationAlert() {
		// Yes subscribes to push messages and No unsubscribes. Both confirm with a toast.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the title
		builder.setTitle(getString(ALCUtils.getResourceId("string", "push_title")));
		// Set the icon
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("Do you want to enable Push messages?");
		builder.setPositiveButton(getResources().getString(ALCUtils.getResourceId("string", "yes")),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						subscribePushNotification();
					}
				});
		builder.setNegativeButton(getResources().getString(ALCUtils.getResourceId("string", "no")),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						unSubscribePushNotification();
					}
				});
		builder.show();
	}

	/**
	 * This is used to subscribe for push notifications.
	 */
	public void subscribePushNotification() {
		// Subscribes to the channel "" with LoginActivity as the activity opened from a
		// notification, and sets the same class as the default callback.
		ALCUtils.debugLog(LOGID, "subscribePushNotification()");
		PushService.subscribe(this, "", LoginActivity.class);
		PushService.setDefaultPushCallback(this, LoginActivity.class);
		AlertUtils.showToast(mActivity, "Push messages are enabled.");
	}
	
	/**
	 * This is used to unsubscribe for push notifications.
	 */
	public void unSubscribePushNotification() {
		// The default callback is cleared and the channel "" is left.
		ALCUtils.debugLog(LOGID, "unSubscribePushNotification()");
		PushService.setDefaultPushCallback(this, null);
		PushService.unsubscribe(this, "");
		AlertUtils.showToast(mActivity, "Push messages are disabled.");
	}
	
	/**
	 * This is used to check whether the push notification is subscribed or not.
	 */
	public boolean isAppSubscribedToPushNotification() {
		// Any subscription at all counts as subscribed.
		Set<String> subs = PushService.getSubscriptions(this);
		ALCUtils.debugLog(LOGID, "Push Subscriptions: " + subs.size());
		return subs.size() > 0;
	}
	
	/**
	 * Runs only after a full server theme update. The "first_run" preference defaults to true and
	 * is set to false after the first pass, whatever the user answers.
	 */
	public void checkIsFirstRunAndShowAlert() {
		boolean isFirstRun = ALCUtils.getSharedPreference().getBoolean("first_run", true);
		if (isFirstRun) {
			// Removes the stored legacy push callbacks object before a callback is set again.
			FileLoader.deleteParseLegacyDiskObject(getApplicationContext(), "persistentCallbacks");
			PushService.setDefaultPushCallback(this, null);
			
			// Demo apps are unsubscribed without asking. Other apps show the Yes/No prompt.
			if (ALCSettings.IS_DEMO_APP) {
				PushService.unsubscribe(this, "");
			} else {
				displayPushNotificationAlert();
			}
			// Set straight after the prompt is shown, so closing the prompt without an answer
			// still counts as the first run done.
			ALCUtils.setBooleanPreference("first_run", false);
		}
	}
	
	// More tab object
	private Tab getMoreTabObj() {
		// Title and type are both "More". The image URLs carry the marker that createAndGetTabView
		// replaces with the bundled overflow icon.
		Tab moreTab = new Tab();
		moreTab.setTitle("More");
		moreTab.setType("More");
		moreTab.setImgUrl(MORE_TAB_IMAGE_URL);
		moreTab.setImgUrl2x(MORE_TAB_IMAGE_URL);
		return moreTab;
	}
	
	/**
	 * Entry used by both managers. The tag is the tab type, the class and arguments describe the
	 * fragment, and mFragment caches the instance that is attached and detached.
	 */
	static final class TabInfo {
		private Class<?> mClass;
		private String mTag;
		private Bundle mArgs;
		/**
		 * Null until the first switch to this tab, then reused through attach and detach.
		 */
		private Fragment mFragment;

		TabInfo(String tag, Class<?> _class, Bundle args) {
			mTag = tag;
			mClass = _class;
			mArgs = args;
		}
	}
	
	/**
	 * Swaps tab content for sliding and freestyle layouts, driven by the left menu instead of a
	 * TabHost. It keeps every TabInfo by type and the one attached now in mLastTab.
	 */
	public static class SlideMenuManager {

		final FragmentActivity mActivity;
		final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
		/**
		 * The entry whose fragment is attached now. It is null before the first switch.
		 */
		TabInfo mLastTab = null;

		public SlideMenuManager(FragmentActivity activity) {
			mActivity = activity;
		}

		/**
		 * Picks up any fragment already registered under the tag, for example one recreated by the
		 * FragmentManager, and detaches it. Only the tab selected next is then attached.
		 */
		public void addFragment(TabInfo info) {
			info.mFragment = mActivity.getSupportFragmentManager()
					.findFragmentByTag(info.mTag);
			// A fragment that is already detached needs no transaction.
			if (info.mFragment != null && !info.mFragment.isDetached()) {
				FragmentTransaction ft = mActivity
						.getSupportFragmentManager().beginTransaction();
				ft.detach(info.mFragment);
				// commitAllowingStateLoss lets this run even after the activity state has been
				// saved.
				ft.commitAllowingStateLoss();
			}
			mTabs.put(info.mTag, info);
		}

		public void onSlideMenuSwitchContent(Tab tab, boolean hideFreestyleLayout, int mode) {
			// Hides the template first when asked. mode 1 hides it instantly, other modes leave
			// its visibility alone.
			if (hideFreestyleLayout) {
				((BelviNorTabActivity) mActivity).showFreestyleLayout(false, mode);
			}
			((BelviNorTabActivity) mActivity).mWebViewImage.setImageBitmap(null);
			((BelviNorTabActivity)mActivity).setCurrentTabType(tab.getType());
			((BelviNorTabActivity)mActivity).setCurrentTabPosition(((BelviNorTabActivity)mActivity).getTabPosition(tab.getType()));
			if (tab.getType().equalsIgnoreCase("Notification")) {
				ALCUtils.setBooleanPreference("notification_badge_required", false);
				((BelviNorTabActivity) mActivity).setAndUpdateNotificationBadges();
			}
				
			((LeftMenuListFragment)mActivity.getSupportFragmentManager()
					.findFragmentByTag("left_menu")).setSelection(((BelviNorTabActivity)mActivity).getCurrentTabType());

			if (tab.getType().equalsIgnoreCase("RSS")) {
				((BelviNorTabActivity)mActivity).setRightSlideMenuRssInfo();
			} else if (tab.getType().equalsIgnoreCase("Wordpress")) {
				((BelviNorTabActivity)mActivity).setRightSlideMenuWPInfo();
			} 

			((BelviNorTabActivity)mActivity).configureSlidingMenu(tab.getType());
			
			// Looked up by type. A type not added through addFragment gives null, and then no
			// fragment is added.
			TabInfo newTab = mTabs.get(tab.getType());
			
			// The same tab chosen again with the template kept is treated as coming back from the
			// freestyle screen. Clearing both references makes the transaction below create and
			// add a fresh fragment.
			if (newTab == mLastTab && !hideFreestyleLayout) {
				ALCUtils.debugLog(LOGID, "Coming from Freestyle interface, forcing to load same tab again");
				mLastTab = null;
				newTab.mFragment = null;
			}
			
			// Tracking Slide Menu for Google analytics
			if (newTab != null && newTab.mArgs != null) {
				// Page views are tracked under the tab's title from its arguments.
				GAUtils.trackPageView(newTab.mArgs.getString("tab_name"));
			}
			
			// Choosing the tab that is already shown does nothing more. Otherwise the header is
			// reset, the old fragment detached and the new one attached, or created and added into
			// realtabcontent on first use.
			if (mLastTab != newTab) {
				((BelviNorTabActivity)mActivity).resetHeaderButtons();
				// Only one tab fragment is attached at a time. Detached ones keep their state for
				// the next attach.
				FragmentTransaction ft = mActivity.getSupportFragmentManager()
						.beginTransaction();
				if (mLastTab != null) {
					if (mLastTab.mFragment != null) {
						ft.detach(mLastTab.mFragment);
					}
				}
				if (newTab != null) {
					if (newTab.mFragment == null) {
						newTab.mFragment = Fragment.instantiate(mActivity,
								newTab.mClass.getName(), newTab.mArgs);
						ft.add(ALCUtils.getResourceId("id", "realtabcontent"),newTab.mFragment, newTab.mTag);
					} else {
						ft.attach(newTab.mFragment);
					}
				}
				mLastTab = newTab;
				// Committed allowing state loss, then executed at once, so the new fragment can be
				// found by tag right after this call.
				ft.commitAllowingStateLoss();
				// executePendingTransactions completes the add or attach before this method
				// returns.
				mActivity.getSupportFragmentManager().executePendingTransactions();
			}
		}
	}
	
	/**
	 * The tabs layout counterpart of SlideMenuManager. The TabHost reports tab changes to it, and
	 * it keeps one TabInfo per tag, the tab type, and swaps fragments the same way.
	 */
	public static class TabManager implements TabHost.OnTabChangeListener {

		private final FragmentActivity mActivity;
		private final TabHost mTabHost;
		final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
		/**
		 * The entry whose fragment is attached now, compared in onTabChanged to skip repeated
		 * selections.
		 */
		TabInfo mLastTab = null;

		/**
		 * This is used to add the content of tab.
		 * @param tabSpec
		 * @param info
		 */
		public void addTab(TabHost.TabSpec tabSpec, TabInfo info) {
			// TabHost needs a content view per tab. TabFactory supplies an empty one, because the
			// real content is a fragment in realtabcontent.
			tabSpec.setContent(new TabFactory(mActivity));
			String tag = tabSpec.getTag();

			// As in SlideMenuManager.addFragment, a fragment already under this tag is detached,
			// so only the selected tab's fragment is attached later.
			info.mFragment = mActivity.getSupportFragmentManager()
					.findFragmentByTag(tag);

			if (info.mFragment != null && !info.mFragment.isDetached()) {
				FragmentTransaction ft = mActivity
						.getSupportFragmentManager().beginTransaction();
				ft.detach(info.mFragment);
				ft.commitAllowingStateLoss();
			}

			// The map is filled before the TabHost adds the tab, so the entry exists by the time
			// the tab can be selected.
			mTabs.put(tag, info);
			mTabHost.addTab(tabSpec);
		}

		public TabManager(FragmentActivity activity, TabHost tabHost) {
			mActivity = activity;
			mTabHost = tabHost;
		}
		
		/**
		 * On each tab change it configures the menu and the More header button, clears the
		 * Notification badge when that tab opens, and loads right menu data for RSS or WordPress.
		 * Then it swaps the fragment unless the same entry is already shown.
		 */
		@Override
		public void onTabChanged(String tabId) {
			ALCUtils.debugLog(LOGID, "onTabChanged(): " + tabId);
			
			((BelviNorTabActivity) mActivity).configureSlidingMenu(tabId);
			
			((BelviNorTabActivity) mActivity).updateMoreHeaderButtonOnTabChange(tabId);
			
			if (tabId.equalsIgnoreCase("Notification")){
				ALCUtils.setBooleanPreference("notification_badge_required", false);
				((BelviNorTabActivity) mActivity).setAndUpdateNotificationBadges();
			}
			if (tabId.equalsIgnoreCase("RSS")) 
				((BelviNorTabActivity) mActivity).setRightSlideMenuRssInfo();
			else if (tabId.equalsIgnoreCase("Wordpress"))
				((BelviNorTabActivity) mActivity).setRightSlideMenuWPInfo();
			
			// Tags map to entries by tab type. The More tab's entry comes from getTabInfo's "More"
			// branch.
			TabInfo newTab = mTabs.get(tabId);
			
			// Tracking Tab for Google analytics
			if (newTab != null && newTab.mArgs != null) {
				GAUtils.trackPageView(newTab.mArgs.getString("tab_name"));
			}
			
			// Repeated callbacks for the same tab, such as setCurrentTab following a direct
			// onTabChanged, skip the transaction here.
			if (mLastTab != newTab) {
				 ((BelviNorTabActivity) mActivity).resetHeaderButtons();
				 FragmentTransaction ft = mActivity.getSupportFragmentManager() .beginTransaction();
				 // The previous fragment is detached, not removed, so it keeps its state for the
				 // next attach.
				 if (mLastTab != null) { if (mLastTab.mFragment != null) { ft.detach(mLastTab.mFragment); } } 
				 if (newTab != null) {
					 if (newTab.mFragment == null) { 
						newTab.mFragment = Fragment.instantiate(mActivity, newTab.mClass.getName(), newTab.mArgs);
						ft.add(ALCUtils.getResourceId("id", "realtabcontent"), newTab.mFragment, newTab.mTag);
					} else { 
						ft.attach(newTab.mFragment); } 
					} 
					mLastTab = newTab; 
					ft.commitAllowingStateLoss();
					mActivity.getSupportFragmentManager().executePendingTransactions(); }
			}

		/**
		 * Returns a zero-size placeholder view for every tab tag.
		 */
		static class TabFactory implements TabHost.TabContentFactory {

			private final Context mContext;

			public TabFactory(Context context) {
				mContext = context;
			}

			/**
			 * A new empty View each time, with minimum width and height of 0.
			 */
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}
	}
	
	/**
	 * Starts the freestyle check. It replaces the shared pool, reads and parses the cached
	 * freestyle JSON, then asks the server for the version only. Offline, the cached assets are
	 * used if a cache exists.
	 */
	private void requestToGetFreestyleVersion(RequestFreestyle requestFreestyle) {
		ALCUtils.debugLog(LOGID, "requestToGetFreestyleVersion()");
		// The previous pool receives no new tasks. downloadFreestyleImageResource submits to the
		// new one, so this method must run before it.
		if (mExecutorService != null) {
			mExecutorService.shutdown();
		}
		mExecutorService = Executors.newFixedThreadPool(5);
		// Stored because FreestyleVersionRequestHandler decides on it when the reply arrives.
		frestyleRequestType = requestFreestyle;
		if (frestyleRequestType == RequestFreestyle.UPDATE) {
			showFreestyleLoadingView(true);
		}
		// The cache is parsed into mFreestyleInfo straight away, so the offline path and an
		// unchanged version can reuse its asset list.
		freestyleCache = FileLoader.getCacheJSONResponseFileAsString(FileCache.FREESTYLE_JSON());
		if (!TextUtils.isEmpty(freestyleCache)) {
			isFreestyleCacheAvailable = true;
			mFreestyleInfo = getJSONResponseParseHandler().parseFreestyleResponse(freestyleCache);
		} else {
			isFreestyleCacheAvailable = false;
		}
		
		// The version request has the same path as the full layout request plus "ver=T".
		if (ALCUtils.checkConnection(mActivity)) {
			HttpConnection httpConnection = new HttpConnection(this);
			httpConnection.setHandler(new FreestyleVersionRequestHandler());
			httpConnection.get(String.format("%sv2/freestyle_layout.php?rid=%s&device=%s&ver=T", 
					ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId(), MOBILE));
		} else {
			// Offline with a cache, the template is rebuilt from the cached asset list. Without a
			// cache, only the loading view is hidden. The no-connection toast is shown in both
			// cases.
			if (isFreestyleCacheAvailable) {
				downloadFreestyleImageResource();
			} else {
				isFreestyleCacheAvailable = false;
				showFreestyleLoadingView(false);
			}
			//Internet warning
			AlertUtils.showToast(mActivity, 2);			
		}
	}
	
	/**
	 * Fetches the full freestyle layout. Offline, it falls back to the cached JSON kept from the
	 * version check, if there is one.
	 */
	private void requestToGetFreestyleInfo() {
		ALCUtils.debugLog(LOGID, "requestToGetFreestyleInfo()");
		// FreestyleInfoHandler handles the reply to this request.
		if (ALCUtils.checkConnection(mActivity)) {
			HttpConnection httpConnection = new HttpConnection(this);
			httpConnection.setHandler(new FreestyleInfoHandler());
			httpConnection.get(String.format("%sv2/freestyle_layout.php?rid=%s&device=%s", ALCSettings.getApiURL(), GlobalVariables.getInstance().
							getRestaurantId(), MOBILE));
		} else {
			// Without a connection and without cached text, nothing is loaded.
			if (!TextUtils.isEmpty(freestyleCache)) {
				mFreestyleInfo = getJSONResponseParseHandler().parseFreestyleResponse(freestyleCache);
				downloadFreestyleImageResource();
			}
		}
	}
	
	/**
	 * Downloads every template asset on the shared pool and tracks progress.
	 * formatAndUpdateWebview runs when the last one completes.
	 */
	private void downloadFreestyleImageResource() {
		ALCUtils.debugLog(LOGID, "downloadImageResource()");
		// Does nothing when there is no parsed info or no asset list.
		if (mFreestyleInfo != null && mFreestyleInfo.getAssetList() != null) {
			freestyleDownloadedAssetsSize = 0;
			freestyleAssetsSize = mFreestyleInfo.getAssetList().size();
			Freestyle fp;
			// With zero assets no task is submitted, so formatAndUpdateWebview is never reached
			// from here and the progress view stays hidden.
			if (freestyleAssetsSize > 0) {
				freestyleProgressBar.setProgress(0);
				freestyleProgressBar.setMax(freestyleAssetsSize);
				showFreestyleImageDownloadProgress(true);
			}
			String type;
			// The letter is part of each asset's file name, so swiping and grid layouts keep
			// separate cached files.
			if(mFreestyleInfo.isSwiping()) {
				type = "M"; // mosaic
			} else {
				type = "G"; // gridview
			}
			// Each asset gets its list index, so its task can write back into the right slot.
			for(int i = 0; i < freestyleAssetsSize; i++) {
				fp = mFreestyleInfo.getAssetList().get(i);
				fp.setPosition(i);
				mExecutorService.submit(new FreestyleImageLoaderTask(fp, type));
			}
		} 
	}
	
	private class FreestyleImageLoaderTask implements Runnable {
		private Freestyle iFreestyle;
		private String fType;
		public FreestyleImageLoaderTask(Freestyle frontPage, String type) {
			iFreestyle = frontPage;
			fType = type;
			ALCUtils.debugLog(LOGID, "ImageLoaderTask() : " + iFreestyle.getPosition());
		}
		@Override
		public void run() {
			// Blocking call that returns the local file path of the downloaded or cached image.
			final String imagePath = ImageLoader.getInstance().getBitmapLoacation(iFreestyle.getUrl(), getFreestyleFileName(iFreestyle, fType));
			// An empty path leaves the image path unset. formatAndUpdateWebview then puts "" in
			// place of that asset id.
			if(!TextUtils.isEmpty(imagePath)) {
				iFreestyle.setImagePath(String.format("file://%s", imagePath));	
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The counter and progress bar are updated only on the UI thread, so the tasks
					// never share them across threads.
					freestyleDownloadedAssetsSize += 1;
					freestyleProgressBar.setProgress(freestyleDownloadedAssetsSize);
					ALCUtils.debugLog(LOGID, "Downloaded : " + freestyleDownloadedAssetsSize + "/" + freestyleAssetsSize);
					ALCUtils.debugLog(LOGID, "Image : " + imagePath);
					// The updated asset goes back into its slot, so formatting sees every path.
					mFreestyleInfo.getAssetList().set(iFreestyle.getPosition(), iFreestyle);
					// The asset count was fixed before submission, so only the final completion
					// formats and loads the template.
					if (freestyleAssetsSize == freestyleDownloadedAssetsSize) {
						formatAndUpdateWebview();
					}
				}
			});
		}
	}
	
	/**
	 * Both branches produce the same name. With type "M", asset id "IMG1", image date value "5"
	 * and url "x/a.jpg", the name is "freestyleMIMG1_5.jpg".
	 */
	private String getFreestyleFileName(Freestyle fPage, String type) {
		
		return (fPage.getAsssetId().contains("IMG") || fPage.getAsssetId().contains("SLD")) ? 
				String.format("freestyle%s%s_%s%s", type, fPage.getAsssetId(), fPage.getImageDate(), getFilePath(fPage.getUrl())) : 
				String.format("freestyle%s%s_%s%s", type, fPage.getAsssetId(), fPage.getImageDate(), getFilePath(fPage.getUrl()));
	}
	
	/**
	 * Returns the URL's extension including the dot, for example ".png" for "x/y.png". It returns
	 * "" for an empty URL.
	 */
	private String getFilePath(String url) {
		if(!TextUtils.isEmpty(url)) {
			try {
				// With no dot, lastIndexOf gives -1 and substring throws. That exception is caught
				// and "" is returned.
				return url.substring(url.lastIndexOf('.'));
			} catch(IndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}	
		}
		return "";
	}
	
	/**
	 * The template uses asset ids as placeholders. Each occurrence is replaced with the asset's
	 * file path, or "" when it has none. The result is stored back and loaded.
	 */
	private void formatAndUpdateWebview() {
		ALCUtils.debugLog(LOGID, "formatAndUpdateWebview()");
		String template = mFreestyleInfo.getTemplate();
		for (Freestyle asset: mFreestyleInfo.getAssetList()) {
			// String.replace replaces every occurrence of an id in the template.
			template = template.replace(asset.getAsssetId(), (asset.getImagePath() != null ? asset.getImagePath() : ""));
		}
		mFreestyleInfo.setTemplate(template);
		cacheAndLoadTemplateInWebview();
	} 

	/**
	 * Writes the finished HTML to "freestyleh.html" and loads it from that file. The WebView
	 * background, the progress view and the left menu's home entry are updated on the UI thread.
	 */
	private void cacheAndLoadTemplateInWebview() {
		ALCUtils.debugLog(LOGID, "cacheAndLoadTemplateInWebview()");
		// The file is written on the calling thread, before the load is posted.
		FileLoader.cacheJSONResponseAsFile(mFreestyleInfo.getTemplate(), "freestyleh.html");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFreestyleWebView.setBackgroundColor(ALCUtils.getColorInt(mFreestyleInfo.getBGColor()));
				// Loading from the file path works because file access is enabled in setupViews.
				mFreestyleWebView.loadUrl(FileLoader.getFilePath("freestyleh.html"));
				showFreestyleImageDownloadProgress(false);
				
				// Set home icon text
				TextView homeTextView = ((LeftMenuListFragment)getSupportFragmentManager().findFragmentByTag("left_menu")).getHomeTextView();
				homeTextView.setText("Home");
				homeTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				
				// Set home icon
				ImageView homeIcon = ((LeftMenuListFragment)getSupportFragmentManager().findFragmentByTag("left_menu")).getHomeImageView();
				homeIcon.setVisibility(View.VISIBLE);
				// The icon's cache name includes the home image date, so a new date gives a new
				// cache name.
				String homeIconName = String.format("freestyleHome_%s.png", mFreestyleInfo.getHomeImgDate());
				homeIcon.setTag(homeIconName);
				ImageLoader.getInstance().DisplayImage(mFreestyleInfo.getHomeImg(), mActivity, homeIcon, homeIconName, new SimpleImageLoadingListener());
			}
		});
	}
	
	/**
	 * Reply to the version check. The same version with a cache rebuilds from cached assets only
	 * in UPDATE mode, and RELOAD does nothing more. A different version, or no cache, fetches the
	 * full layout.
	 */
	@SuppressLint("HandlerLeak")
	private class FreestyleVersionRequestHandler extends Handler {
		@Override
		public void handleMessage(final Message message) {
			switch (message.what) {
			case HttpConnection.DID_SUCCEED:
				final String serverResponse = (String) message.obj;
				ALCUtils.debugLog(LOGID, serverResponse);
				if (serverResponse != null) {
					// freestyleCache and the cache flag were captured in
					// requestToGetFreestyleVersion just before this request.
					if(isFreestyleCacheAvailable) {
						// The version comparison is done by the parse handler on the two raw JSON
						// strings.
						if (getJSONResponseParseHandler().isServerAndCacheVersionSame(serverResponse, freestyleCache)) {
							ALCUtils.debugLog(LOGID,"Both Mosaic version are same");
							
							// In RELOAD mode an unchanged template is left as it is.
							if (frestyleRequestType == RequestFreestyle.UPDATE) {
								downloadFreestyleImageResource();
							}
						} else {
							ALCUtils.debugLog(LOGID,"Both Mosaic version are NOT same");
							// The swiping value says whether the layout is swiping (mosaic) or
							// grid, which also sets the asset file names.
							String cacheSwipeType = getJSONResponseParseHandler().parseFreestyleSwipingValue(freestyleCache);
							String serverSwipeType = getJSONResponseParseHandler().parseFreestyleSwipingValue(serverResponse);
							// Check for a change in layout
							if (!cacheSwipeType.equalsIgnoreCase(serverSwipeType)) {
								ALCUtils.debugLog(LOGID, "Change in layout");
								// When the layout kind changed, the old layout's image directory,
								// the WebView contents and the cached HTML are cleared. The work
								// is posted to the WebView's message queue.
								mFreestyleWebView.post(new Runnable() {
									@Override
									public void run() {
										
										// mFreestyleInfo still holds the cached info here, so the
										// directory cleared is the one the old layout used.
										if(mFreestyleInfo.isSwiping()) {
											ImageLoader.getInstance().clearCacheFromSpecifiedDirectory(ImageLoader.DIR_FREESTYLE_M);
										} else {
											ImageLoader.getInstance().clearCacheFromSpecifiedDirectory(ImageLoader.DIR_FREESTYLE_G);
										}
										// clear the webview
										 try{
											 mFreestyleWebView.clearView(); 
											 mFreestyleWebView.clearCache(true);
								         }catch (Exception e) {
								        	 e.printStackTrace();
								         }
										// The cached HTML is deleted, and
										// cacheAndLoadTemplateInWebview writes a new one once the
										// assets are downloaded.
										FileLoader.deleteCacheJSONFile("freestyleh.html");
									}
								});
							}
							// Runs on every version change, whether or not the layout kind
							// changed.
							requestToGetFreestyleInfo();
						}
					} else {
						ALCUtils.debugLog(LOGID,"No Cache available");
						requestToGetFreestyleInfo();
					}
				} else {
					showFreestyleLoadingView(false);
				}
				break;
			case HttpConnection.DID_ERROR:
				showFreestyleLoadingView(false);
				//Error alert
				AlertUtils.showToast(mActivity, 3);
				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				showFreestyleLoadingView(false);
				//Internet warning
				AlertUtils.showToast(mActivity, 2);
				break;
			}
		}
	}

	/**
	 * Reply to the full layout request. DID_START shows the loading view. A parsed reply is cached
	 * and its assets downloaded. A null or unparseable reply and failures hide the loading view,
	 * and failures also show a toast.
	 */
	@SuppressLint("HandlerLeak")
	private class FreestyleInfoHandler extends Handler {
		@Override
		public void handleMessage(final Message message) {
			switch (message.what) {
			// This handler also shows the loading view when the request starts.
			case HttpConnection.DID_START:
				showFreestyleLoadingView(true);
				break;
			case HttpConnection.DID_SUCCEED:
				final String serverResponse = (String) message.obj;
				ALCUtils.debugLog(LOGID, serverResponse);
				if (serverResponse != null) {
					// The parsed result replaces mFreestyleInfo before the null check.
					mFreestyleInfo = getJSONResponseParseHandler().parseFreestyleResponse(serverResponse);
					if(mFreestyleInfo != null) {
						// cache info
						FileLoader.cacheJSONResponseAsFile(serverResponse, FileCache.FREESTYLE_JSON());
						downloadFreestyleImageResource();
					} else {
						showFreestyleLoadingView(false);
					}
				} else {
					showFreestyleLoadingView(false);
				}
				break;
			case HttpConnection.DID_ERROR:
				showFreestyleLoadingView(false);
				//Error alert
				AlertUtils.showToast(mActivity, 3);
				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				showFreestyleLoadingView(false);
				//Internet warning
				AlertUtils.showToast(mActivity, 2);
				break;
			}
		}
	}
	
	/**
	 * Tells the loaded template the platform, orientation and screen size in pixels. Orientations
	 * other than portrait and landscape produce no call.
	 */
	private void checkOrientationAndUpdateTemplateOnInitialLoad() {
		
		ALCUtils.debugLog(LOGID, "checkOrientationAndUpdateTemplateOnInitialLoad()");
		String[] displayResolution = getDisplayResolution();
		// The orientation string comes from the current resource configuration, not the screen
		// size.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			refreshTemplateValue(OS, PORTRAIT, displayResolution[0], displayResolution[1]);
		} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			refreshTemplateValue(OS, LANDSCAPE, displayResolution[0], displayResolution[1]);
		}
	}
	
	/**
	 * Returns width then height in pixels as strings, in that order.
	 */
	private String[] getDisplayResolution() {
		String[] resolution = new String[2];
		
		DisplayMetrics displayResolution = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayResolution);
		
		resolution[0] = String.valueOf(displayResolution.widthPixels);
		resolution[1] = String.valueOf(displayResolution.heightPixels);
		
		return resolution;
	}
	
	/**
	 * For a 720 by 1280 portrait screen this loads "javascript:didChangeOrientation('Android',
	 * 'portrait', '720', '1280')".
	 */
	private void refreshTemplateValue(String os, String orientation, String screenWidthResolution, String screenHeightResolution) {
		ALCUtils.debugLog(LOGID, "refreshTemplateValue()");
		// The template page must define didChangeOrientation for this call to have any effect.
		mFreestyleWebView.loadUrl("javascript:didChangeOrientation('"+os+"', '"+orientation+"', '"+screenWidthResolution+"', '"+screenHeightResolution+"')");
	}
	
	/**
	 * Showing the loading view always disables swiping. Hiding it enables left-menu swiping only
	 * for a swiping template, and disables it otherwise.
	 */
	private void showFreestyleLoadingView(boolean flag) {
		if(flag) {
			disableSlidingMenuTouch();
		} else {
			// With no freestyle info yet, swiping stays disabled.
			if(mFreestyleInfo != null && mFreestyleInfo.isSwiping()) {
				enableSlidingMenu();
				enableLeftSlidingMenu();
			} else {
				disableSlidingMenuTouch();
			}
		}
		// The loading frame and spinner follow the flag together.
		int visibility = flag ? View.VISIBLE : View.GONE;
		loadingFrame.setVisibility(visibility);
		loadingSpinner.setVisibility(visibility);
	}
	
	/**
	 * The asset progress bar and the spinner are shown one at a time.
	 */
	private void showFreestyleImageDownloadProgress(boolean flag) {
		freestyleProgressView.setVisibility(flag ? View.VISIBLE : View.GONE);
		loadingSpinner.setVisibility(flag ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Counters for freestyle asset downloads. Both change only on the UI thread, like the tab icon
	 * counters.
	 */
	private int freestyleAssetsSize = 0;
	private int freestyleDownloadedAssetsSize = 0;
	
	/*
	 * For Freestyle Layout
	 */
	private ImageView mWebViewImage;
	/**
	 * True while the template is the active screen. onOpen takes a snapshot only then. A template
	 * link or showFreestyleLayout(false, ...) clears it.
	 */
	private boolean isFreestyleShowing = false;

	/**
	 * Hides and releases the snapshot and frees the WebView's drawing cache.
	 */
	@Override
	public void onClosed() {
		ALCUtils.debugLog(LOGID, "onClosed()");
		mWebViewImage.setVisibility(View.GONE);
		mWebViewImage.setImageBitmap(null);
		mFreestyleWebView.destroyDrawingCache();
	}

	/**
	 * When the menu opens over the template, the WebView's drawing cache is copied into
	 * mWebViewImage and shown above the WebView.
	 */
	@Override
	public void onOpen() {
		ALCUtils.debugLog(LOGID, "onOpen()");
		// No snapshot is taken when the template is not the active screen.
		if (isFreestyleShowing) {
			ALCUtils.debugLog(LOGID, "capture");
			freestyleLayoutBitmap = null;
			// The drawing cache is built on demand. A null or recycled bitmap is not shown.
			mFreestyleWebView.setDrawingCacheEnabled(true);
			mFreestyleWebView.buildDrawingCache();
			freestyleLayoutBitmap = mFreestyleWebView.getDrawingCache();
			if (freestyleLayoutBitmap != null && !freestyleLayoutBitmap.isRecycled()) {
				mWebViewImage.setImageBitmap(freestyleLayoutBitmap);
				mWebViewImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Shows or hides the template. It restores WebView touches, because this listener returns
	 * false, and sets swiping by the template's swiping flag. true fades the frame in over 700 ms
	 * and hides the header and tabs at animation start. false with mode 1 switches instantly.
	 * false with any other mode changes only the flag, touches and swiping.
	 */
	public void showFreestyleLayout(final boolean flag, final int mode) {
		ALCUtils.debugLog(LOGID, "showFreestyleLayout() " + flag);
		isFreestyleShowing = flag;
		// This replaces the consuming listener installed when a template link was followed.
		mFreestyleWebView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return false;
	        }
	     });
		// Only a swiping template allows opening the left menu by swipe.
		if(mFreestyleInfo != null && mFreestyleInfo.isSwiping()) {
			enableSlidingMenu();
			enableLeftSlidingMenu();
		} else {
			disableSlidingMenuTouch();
		}
		// For example, the left header button in a tabs screen calls (false, 0), which leaves the
		// frame's visibility as it is.
		if (flag) {
			hideSoftKeyboard();
			Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			fadeIn.setDuration(700);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The visibility changes happen when the fade starts, so the frame fades in
					// over the hidden header and tabs.
					mFreestyleFrame.setVisibility(flag ? View.VISIBLE : View.GONE);	
					showHeaderView(flag ? false : true);
					mTabHost.setVisibility(flag ? View.GONE : View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
			mFreestyleFrame.startAnimation(fadeIn);
		} else if (mode == 1){
			mTabHost.setVisibility(flag ? View.GONE : View.VISIBLE);
			showHeaderView(flag ? false : true);
			mFreestyleFrame.setVisibility(flag ? View.VISIBLE : View.GONE);	
		}
	}
	
	/**
	 * Fades the template out over 800 ms. The link is handed to LaunchScreen.processScannedResults
	 * with mode 1 as the fade starts. The header and tabs return and the frame is hidden when the
	 * fade ends.
	 */
	private void doFadeOutAnimation(final View v, final String url) {
		Animation fadeout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fadeout.setDuration(800);
		fadeout.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The link handling is posted to the view's queue, so it runs after the animation
				// has started.
				v.post(new Runnable() {
					@Override
					public void run() {
						new LaunchScreen(mActivity).processScannedResults(url, 1);
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				// The final visibility changes are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showHeaderView(true);
						mTabHost.setVisibility(View.VISIBLE);
						v.setVisibility(View.GONE);
					}
				});
			}
		});
		v.startAnimation(fadeout);
	}
	
	/**
	 * Uses the template frame's window token to close any open soft keyboard before the template
	 * fades in.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFreestyleFrame.getWindowToken(), 0);
	}
	
	/**
	 * Checks whether Google Play services is available
	 */
	private boolean servicesConnected() {
		// Check if Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		boolean isAvailable = false;
		// Returns true only on SUCCESS. Errors the user can resolve show Play services' own dialog
		// with request code 9000. Other errors are only logged.
		if (ConnectionResult.SUCCESS == resultCode) {
			isAvailable = true;
		} else {
			// Get the error dialog from Google Play services
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The dialog's request code is PLAY_SERVICES_RESOLUTION_REQUEST. onActivityResult
				// here handles only request code 1.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			//Invalid device
			else {
				ALCUtils.debugLog(LOGID, "This device is not supported.");
			}
		}
		return isAvailable;
	}
	
	/**
	 * Returns the client's last known location and stores it globally when it is not null. It
	 * returns null when Play services is unavailable, when no location is known, or when any
	 * exception is logged, for example while the client is not yet connected.
	 */
	public Location getLocation() {
		ALCUtils.debugLog(LOGID, "--getLocation()--");
		Location currentLocation = null;

		try {
			// If Google Play Service is available
			if (servicesConnected()) {
				ALCUtils.debugLog(LOGID, "--Google play service available--");
				// The GPS settings prompt is shown when both providers are off, but the last
				// location is still read.
				checkIsLocationProviderEnabled();
				// Get the current location
				currentLocation = mLocationClient.getLastLocation();
				
				// Only a non-null location is stored, so the global value keeps the previous fix
				// otherwise.
				if(currentLocation != null){
					GlobalVariables.getInstance().setCurrentLocation(currentLocation);
				}	
			} else {
				ALCUtils.debugLog(LOGID, "--Google play service not available--");
			}
		} catch (IllegalStateException e) {
			// The IllegalStateException catch runs first, and any other exception is caught below.
			// Both return null.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentLocation;
	}
	
	/**
	 * Shows a dialog that cannot be cancelled by touch, offering the location settings screen. It
	 * is kept in a field so onPause can dismiss it.
	 */
	public void checkIsLocationProviderEnabled() {
		if (!isLocationProvidersEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // setCancelable(false) means only the two buttons close the dialog.
	        builder.setMessage("Your GPS providers is disabled, Go to the GPS settings in order to activate it.")
	               .setCancelable(false)
	               .setPositiveButton("GPS Settings", new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                   	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                   }
	               })
	               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                        dialog.cancel();
	                   }
	               });
	        // Stored before showing, so onPause can dismiss it even if the user never answers.
	        mLocationAlertDialog = builder.create();
	        mLocationAlertDialog.show();
		}
	}
	
	/**
	 * Either the network provider or the GPS provider being enabled is enough.
	 */
	private boolean isLocationProvidersEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * The Play services callbacks have empty bodies, so connection changes and failures take no
	 * action.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle bundle) {
	}

	@Override
	public void onDisconnected() {
	}
	/**
	 * Stores the current display size in pixels in ALCSettings for other screens.
	 */
	public void setScreenDimentions() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		ALCSettings.SCREEN_HEIGHT = displaymetrics.heightPixels;
		ALCSettings.SCREEN_WIDTH = displaymetrics.widthPixels;
	}
}
