/*
 * Holds app-wide session state in one lazily created shared object. It keeps the chosen
 * restaurant, branch, tab, event, submenu, article and gallery, plus theme data, header images,
 * pager positions, navigation state strings and per-screen theme refresh flags. createInstance
 * must run before getInstance, or callers get null. Screens share data by writing it here through
 * plain setters and reading it back elsewhere; nothing here synchronizes those accesses.
 * clearAllData resets a chosen subset of the fields, so some values survive a reset.
 */
package com.belvinor;

import android.graphics.Bitmap;
import android.location.Location;

import com.belvinor.parse.AboutUs;
import com.belvinor.parse.Article;
import com.belvinor.parse.BranchInfo;
import com.belvinor.parse.Event;
import com.belvinor.parse.Gallery;
import com.belvinor.parse.GalleryInfo;
import com.belvinor.parse.RadioStream;
import com.belvinor.parse.Restaurant;
import com.belvinor.parse.StampInfo;
import com.belvinor.parse.SubMenu;
import com.belvinor.parse.Tab;
import com.belvinor.parse.ThemeInfo;
import com.belvinor.parse.TrackInfo;
import com.belvinor.parse.WPAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GlobalVariables {

    /**
     * Stays null until createInstance runs; no code here sets it back to null, so one instance
     * lives for the life of the process.
     */
    private static GlobalVariables instance = null;

    /**
     * Private so that createInstance is the only place an instance is made.
     */
    private GlobalVariables() {
    }

    /**
     * Calling this again keeps the existing instance and all its state, so repeated calls do not
     * wipe data.
     */
    public static void createInstance() {
        if (instance == null) {
            instance = new GlobalVariables();
        }
    }

    /**
     * Returns null if createInstance has not yet been called, so callers depend on that call
     * order.
     */
    public static GlobalVariables getInstance() {
        return instance;
    }
    private static final boolean DEBUG = false;
    private static final String LOGID = GlobalVariables.class.getSimpleName();

    /* STRING CONSTANTS */
    private final String BLANK_RESTAURANT_ID_VALUE = "";

    /**
     * Starts as the blank value that clearsRestaurantId restores; clearAllData leaves this field
     * as it is.
     */
    private String restaurantId = BLANK_RESTAURANT_ID_VALUE;
    private Tab selectedTabItem;
    private String headerImageName;
    private String headerImageURL;
    private Bitmap headerBitmap;
    private ThemeInfo mThemeInfo;
    private int currentPageIndex = 0;
    private int currentPromotionPageIndex = 0;
    /**
     * Static flags belong to the class, not the instance. clearAllData resets only
     * IS_FROM_PASSCODE_SUCCESS among them; the rest keep their values across a reset.
     */
    public static boolean IS_COMING_FROM_DETAIL_VIEW = false;
    /**
     * There is no setter here; only clearAllData writes this field, setting it back to the same
     * empty string it starts with.
     */
    private String currentPointsState = "";
    /**
     * Defaults to "branch.state", but clearAllData sets it to "" rather than this default. Readers
     * comparing against "branch.state" therefore see a different value after a reset.
     */
    private String currentLocationState = "branch.state";
    /**
     * Defaults to "branch.state"; clearAllData does not touch it, so the guestbook state survives
     * a reset.
     */
    private String currentGuestbookState = "branch.state";
    private RadioStream mLiveStream;
    private TrackInfo mTrackInfo;
    public static boolean IS_UPDATING_BRANCH_STAMPS = false;
    /**
     * These three item states start at 0 and clearAllData puts each back to 0.
     */
    private int menuItemState = 0;
    private int eventItemState = 0;
    private int locationItemState = 0;

    public static boolean IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
    public static boolean IS_FROM_PASSCODE_SUCCESS = false;
    public static boolean isComingFromMoreTabs = false;
    public static boolean isMoreTabHasBadgeTabs = false;

    /**
     * Neither the banner page nor the favorite tab position is reset by clearAllData.
     */
    private int bannerCurrentPage = 0;
    private int favoriteTabPosition = 0;

    private Bitmap loadingThumbImage;
    private Bitmap loadingDetailImage;
    /**
     * The setter stores the caller's list reference itself. Later changes the caller makes to that
     * list show up through getMoreTabList.
     */
    private ArrayList<Tab> moreTabList;

    /* Restaurant Package */
    private Restaurant selectedRestaurant;
    private BranchInfo mBranchInfo;
    /* Restaurant Package */
    /* Event Package */
    private Event selectedEvent;
    /* Event Package */
    /* Menu Package */
    private SubMenu selectedSubMenu;
    /* Menu Package */
    /* About Us Package */
    private AboutUs mAboutUs;
    /**
     * Keeps its map across clearAllData, unlike the About Us object it sits beside.
     */
    private HashMap<String, Object> commentCounter;
    /* About Us Package */
    /* Gallery Package */
    private GalleryInfo mGalleryDetail;
    /* Gallery Package */
    /* Stamps Package */
    private StampInfo mStampInfo;
    /* Stamps Package */
    /* Article Package*/
    private Article selectedArticle;
    /**
     * Set and cleared together with selectedArticle in clearAllData.
     */
    private List<Gallery> articleImageList;
    /* Article Package*/

    private WPAPI wpAPIs;

    /**
     * Public per-screen flags, read and written directly by other code. clearAllData does not
     * reset them, so a pending refresh stays pending after a reset.
     */
    public boolean isLinksThemeUpdatedRequired = false;
    public boolean isNotificationThemeUpdatedRequired = false;
    public boolean isAboutThemeUpdatedRequired = false;
    public boolean isEventThemeUpdatedRequired = false;
    public boolean isMenuThemeUpdatedRequired = false;
    public boolean isCouponsThemeUpdatedRequired = false;
    public boolean isStampsThemeUpdatedRequired = false;
    public boolean isGalleryThemeUpdatedRequired = false;
    public boolean isFavoritesThemeUpdatedRequired = false;
    public boolean isRSSThemeUpdatedRequired = false;
    public boolean isMWThemeUpdatedRequired = false;
    public boolean isQRScannerThemeUpdatedRequired = false;
    public boolean isVersionThemeUpdatedRequired = false;
    public boolean isLocationThemeUpdatedRequired = false;
    public boolean isMoreThemeUpdatedRequired = false;
    public boolean isMoreBadgeUpdateRequired = false;
    public boolean isWPThemeUpdatedRequired = false;

    /**
     * Null until set. clearAllData does not clear it, so a scanned id outlives a reset.
     */
    private String scannedItemId = null;
    /**
     * Reset to false by clearAllData.
     */
    private boolean isMenuCategoryType = false;

    /* Location Package */
    private Location currentLocation = null;
    /* Location Package */

    public String getRestaurantId() {
        return restaurantId;
    }

    public Tab getSelectedTabItem() {
        return selectedTabItem;
    }

    public void setSelectedTabItem(Tab selectedTabItem) {
        this.selectedTabItem = selectedTabItem;
    }

    public int getBannerCurrentPage() {
        return bannerCurrentPage;
    }

    public void setBannerCurrentPage(int bannerCurrentPage) {
        this.bannerCurrentPage = bannerCurrentPage;
    }

    public ArrayList<Tab> getMoreTabList() {
        return moreTabList;
    }

    public void setMoreTabList(ArrayList<Tab> moreTabList) {
        this.moreTabList = moreTabList;
    }

    public String getHeaderImageName() {
        return headerImageName;
    }

    public void setHeaderImageName(String headerImageName) {
        this.headerImageName = headerImageName;
    }

    public String getHeaderImageURL() {
        return headerImageURL;
    }

    public void setHeaderImageURL(String headerImageURL) {
        this.headerImageURL = headerImageURL;
    }

    public Bitmap getHeaderBitmap() {
        return headerBitmap;
    }

    public void setHeaderBitmap(Bitmap headerBitmap) {
        this.headerBitmap = headerBitmap;
    }

    public HashMap<String, Object> getCommentCounter() {
        return commentCounter;
    }

    public void setCommentCounter(HashMap<String, Object> commentCounter) {
        this.commentCounter = commentCounter;
    }

    public void setRestaurantId(String restaurantId) {
        this.restaurantId = restaurantId;
    }

    /**
     * Restores the blank initial value rather than null, so getRestaurantId never returns null
     * after this call. This holds unless null was passed to setRestaurantId.
     */
    public void clearsRestaurantId() {
        this.restaurantId = BLANK_RESTAURANT_ID_VALUE;
    }

    /* THEME INFO */
    public ThemeInfo getThemeInfo() {
        return mThemeInfo;
    }

    public void setThemeInfo(ThemeInfo themeInfo) {
        this.mThemeInfo = themeInfo;
    }
    /* THEME INFO */

    /* EVENT OBJECT */
    public Event getSelectedEvent() {
        return selectedEvent;
    }

    public void setSelectedEvent(Event selectedEvent) {
        this.selectedEvent = selectedEvent;
    }
    /* EVENT OBJECT */

    /* SUbMenu OBJECT */
    public SubMenu getSelectedSubMenu() {
        return selectedSubMenu;
    }

    public void setSelectedSubMenu(SubMenu selectedSubMenu) {
        this.selectedSubMenu = selectedSubMenu;
    }
    /* SUbMenu OBJECT */

    /* About us Info */
    public AboutUs getAboutUs() {
        return mAboutUs;
    }

    public void setAboutUs(AboutUs aboutUs) {
        this.mAboutUs = aboutUs;
    }
    /* About us Info */

    /* Restaurant Object */
    public Restaurant getSelectedBranch() {
        // Returns the Restaurant stored by setSelectedBranch. clearAllData clears mBranchInfo but
        // keeps this object.
        return selectedRestaurant;
    }

    public void setSelectedBranch(Restaurant selectedRestaurant) {
        this.selectedRestaurant = selectedRestaurant;
    }

    public BranchInfo getBranchInfo() {
        return mBranchInfo;
    }

    public void setBranchInfo(BranchInfo branchInfo) {
        this.mBranchInfo = branchInfo;
    }
    /* Restaurant Object */

    public StampInfo getStampInfo() {
        return mStampInfo;
    }

    public void setStampInfo(StampInfo stampInfo) {
        this.mStampInfo = stampInfo;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    /**
     * Backed by currentPromotionPageIndex, which is separate from currentPageIndex, so the two
     * pagers keep independent positions.
     */
    public int getPromotionCurrentPageIndex() {
        return currentPromotionPageIndex;
    }

    public void setPromotionCurrentPageIndex(int currentPromotionPageIndex) {
        this.currentPromotionPageIndex = currentPromotionPageIndex;
    }

    public String getCurrentPointsState() {
        return currentPointsState;
    }

    public String getCurrentLocationState() {
        return currentLocationState;
    }

    public void setCurrentLocationState(String currentLocationState) {
        this.currentLocationState = currentLocationState;
    }

    /* MAIN page package*/
    private String currentRootMenuState = "branch.state";

    /**
     * Starts as "branch.state" and is not reset by clearAllData.
     */
    public String getCurrentRootMenuState() {
        return currentRootMenuState;
    }

    public void setCurrentRootMenuState(String currentMainState) {
        this.currentRootMenuState = currentMainState;
    }
    /* MAIN page package*/

    public int getMenuItemState() {
        return menuItemState;
    }

    public void setMenuItemState(int menuItemState) {
        this.menuItemState = menuItemState;
    }

    public int getEventItemState() {
        return eventItemState;
    }

    public void setEventItemState(int eventItemState) {
        this.eventItemState = eventItemState;
    }

    public int getLocationItemState() {
        return locationItemState;
    }

    public void setLocationItemState(int locationItemState) {
        this.locationItemState = locationItemState;
    }

    public GalleryInfo getGalleryDetail() {
        return mGalleryDetail;
    }

    public void setGalleryDetail(GalleryInfo galleryDetail) {
        this.mGalleryDetail = galleryDetail;
    }

    public int getFavoriteTabPosition() {
        return favoriteTabPosition;
    }

    public void setFavoriteTabPosition(int favoriteTabPosition) {
        this.favoriteTabPosition = favoriteTabPosition;
    }

    public Bitmap getLoadingDetailImage() {
        return loadingDetailImage;
    }

    /**
     * clearAllData keeps the detail image but clears the thumb image.
     */
    public void setLoadingDetailImage(Bitmap image) {
        this.loadingDetailImage = image;
    }

    public Bitmap getLoadingThumbImage() {
        return loadingThumbImage;
    }

    public void setLoadingThumbImage(Bitmap image) {
        this.loadingThumbImage = image;
    }

    public Article getSelectedArticle() {
        return selectedArticle;
    }

    public void setSelectedArticle(Article selectedArticle) {
        this.selectedArticle = selectedArticle;
    }

    public List<Gallery> getArticleImageList() {
        return articleImageList;
    }

    public void setArticleImageList(List<Gallery> articleImageLists) {
        this.articleImageList = articleImageLists;
    }

    public WPAPI getWPAPIs() {
        return wpAPIs;
    }

    public void setWPAPIs(WPAPI wpAPIs) {
        this.wpAPIs = wpAPIs;
    }

    public RadioStream getRadioStream() {
        return mLiveStream;
    }

    public void setRadioStream(RadioStream liveStream) {
        this.mLiveStream = liveStream;
    }

    public TrackInfo getTrackInfo() {
        return mTrackInfo;
    }

    public void setTrackInfo(TrackInfo trackInfo) {
        this.mTrackInfo = trackInfo;
    }

    public String getScannedItemId() {
        return scannedItemId;
    }

    public void setScannedItemId(String scannedItemId) {
        this.scannedItemId = scannedItemId;
    }

    public boolean getIsMenuCategoryType() {
        return isMenuCategoryType;
    }

    public void setIsMenuCategoryType(boolean isMenuCategoryType) {
        this.isMenuCategoryType = isMenuCategoryType;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public String getCurrentGuestbookState() {
        return currentGuestbookState;
    }

    public void setCurrentGuestbookState(String currentGuestbookState) {
        this.currentGuestbookState = currentGuestbookState;
    }

    /**
     * Clears the cached session data
     */
    public void clearAllData() {
        // This is a static field, so clearing it affects every reader of the class, not just this
        // instance.
        IS_FROM_PASSCODE_SUCCESS = false;
        // Clearing the theme here does not raise any of the is...ThemeUpdatedRequired flags;
        // screens learn of a new theme only when those flags are set elsewhere.
        mThemeInfo = null;
        selectedEvent = null;
        selectedSubMenu = null;
        selectedTabItem = null;
        mAboutUs = null;
        mBranchInfo = null;
        currentPageIndex = 0;
        currentPromotionPageIndex = 0;
        currentPointsState = "";
        // Set to "" here, while the field's initial value is "branch.state", so the state after a
        // reset differs from the state at startup.
        currentLocationState = "";
        mStampInfo = null;
        mGalleryDetail = null;
        eventItemState = 0;
        menuItemState = 0;
        locationItemState = 0;
        // Only the thumb image is dropped; loadingDetailImage keeps its bitmap.
        loadingThumbImage = null;
        // The header bitmap is dropped, while headerImageName and headerImageURL are left as they
        // are.
        headerBitmap = null;
        selectedArticle = null;
        articleImageList = null;
        // Selected restaurant, comment counter, more-tab list, current location, scanned id,
        // guestbook and root menu states are not among the fields cleared in this method.
        wpAPIs = null;
        mLiveStream = null;
        mTrackInfo = null;
        isMenuCategoryType = false;
    }
}
