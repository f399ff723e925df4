/*
 * Shows the detail page of one selected menu or directory item in a web view and handles that
 * page's header buttons and links. The item comes either from saved state or from GlobalVariables.
 * onActivityCreated either renders it at once or fetches fresh details, and
 * MenuDetailRequestHandler turns the reply into HTML fragments kept in the m...Tag fields.
 * loadWebViewWithData puts those fragments into a template, writes the result to a cached file and
 * loads that file. An original image that is not cached is downloaded separately, and ImageHandler
 * swaps it into the page.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileLoader;
import com.belvinor.cache.ImageLoader;
import com.belvinor.facebook.Facebook;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.MultiTierMenu;
import com.belvinor.parse.ShareData;
import com.belvinor.parse.SubMenu;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.ShareContactUtils;

import java.util.ArrayList;

/**
 * HandlerLeak is suppressed because the two request handlers at the end are inner Handler classes
 * that reach this fragment's fields.
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class MenuDetailFragment extends BaseWebViewFragment {
	private final String LOGID = "MenuDetailFragment";
	private Facebook mFacebook;
	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;

	// Item being shown; it is set in onRestorePreviousState before the view is built, and
	// parseMenuDetail fills it in place.
	private SubMenu mSelectedMenu;
	// Each tag field holds one ready-made HTML fragment, or an empty string when that row is
	// hidden; loadWebViewWithData puts all of them into the template.
	private String mTitleTag = "";
	private String mDescTag = "";
	private String mPriceTag = "";
	private String mSpecialPriceTag = "";
	private String mCustomiseOrderTag = "";
	private String mCallTag = "";
	private String mLocationTag = "";
	private String mImageTag = "";
	private String mVideoOverlayTag = "";
	// Local path of the original or preview image once it is known; it feeds both the page and the
	// mail attachment when sharing.
	private String mOriginalImgPath = "";
	// fromFavorite comes from the "is_favorite" argument (opened from the favorites list);
	// isFavorite is whether the stored favorites contain this menu id.
	private boolean fromFavorite = false, isFavorite = false;
	// True when onCreateView received saved state, which lets onActivityCreated render without a
	// network request.
	private boolean isRestoringPreviousState = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before super.onCreateView so mSelectedMenu and the global values are in place
		// before any view or request code uses them.
		onRestorePreviousState(savedInstanceState);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading view stays up until a request handler hides it; on the restore path nothing
		// in this method hides it.
		showLoadingView(true);

		// A restored fragment renders from the saved item with no request; otherwise the detail
		// request's handler does the rendering when the reply arrives.
		if (isRestoringPreviousState) {
			updateDataIntoTags();
			loadWebViewWithData();
		} else {
			requestToGetMenuDetailForRestaurantID();
		}

		fromFavorite = getArguments().getBoolean("is_favorite", false);
		// Both flags are read here, after rendering or the request has started, and
		// setHeaderButtons and the favorite toggle depend on them.
		isFavorite = FileLoader.isMenuInFavorites(mSelectedMenu.getMenuID());
	}

	// Called from onResume, so the header matches the current favorite state each time the page
	// comes back into view.
	private void setHeaderButtons() {
		// The favorite button shows inactive only when the item was not opened from favorites and
		// is not stored there; otherwise it shows active.
		if (!fromFavorite && !isFavorite)
			showFavoriteButton(true);
		else
			showActiveFavoriteButton(true);
		showReloadButton(true);
		showShareButton(true);

		// The cart button is offered only on Menu or Favorite tabs, and even then it is shown only
		// when the item uses a cart.
		if (getArguments().getString("tab_type").equalsIgnoreCase("Menu")
				|| getArguments().getString("tab_type").equalsIgnoreCase(
						"Favorite"))
			showCartButton(mSelectedMenu.isUsingCart());
	}

	// Reads the keys written by onSaveInstanceState; the two methods must keep using the same key
	// names.
	private void onRestorePreviousState(Bundle inState) {
		ALCUtils.debugLog(LOGID, "onRestorePreviousState()");

		if (inState != null) {
			ALCUtils.debugLog(LOGID, "Restoring from savedState");
			isRestoringPreviousState = true;
			// The restored item, restaurant id and theme are written back into the GlobalVariables
			// singleton, so any later code that reads them sees the saved values.
			mSelectedMenu = inState.getParcelable("selectedMenu");
			GlobalVariables.getInstance().setSelectedSubMenu(mSelectedMenu);
			GlobalVariables.getInstance().setRestaurantId(
					inState.getString("restaurantId"));
			GlobalVariables.getInstance().setThemeInfo(
					inState.getParcelable("themeInfo"));
			// Applied after setThemeInfo so that the handler works from the restored theme.
			getJSONResponseParseHandler().updateThemeInfo();
		} else {
			ALCUtils.debugLog(LOGID, "Getting from GlobalVariable");
			// Without saved state, whoever opened this fragment must already have put the item
			// into GlobalVariables.
			mSelectedMenu = GlobalVariables.getInstance().getSelectedSubMenu();
			isRestoringPreviousState = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		ALCUtils.debugLog(LOGID, "onSaveInstanceState()");
		// Saves everything onRestorePreviousState needs to rebuild the page without a request.
		outState.putParcelable("selectedMenu", mSelectedMenu);
		outState.putParcelable("themeInfo", GlobalVariables.getInstance()
				.getThemeInfo());
		outState.putString("restaurantId", GlobalVariables.getInstance()
				.getRestaurantId());
		super.onSaveInstanceState(outState);
	}

	// Fallback builder used when the detail request fails or there is no network; it works only
	// from data already in mSelectedMenu. Unlike updateDataIntoTags, it never sets mDescTag or
	// mCustomiseOrderTag (whatever they last held stays), and it never starts an image download.
	private void setupAvailableDataIntoTags() {
		ALCUtils.debugLog(LOGID, "setupAvailableDataIntoTags()");
		String hrefLink = "";
		String phoneIcon = "", mapIcon = "";
		mTitleTag = String
				.format("<div style='text-align:center; font-family:titlefont; color:%s; font-size:20px;'>%s</div><br>",
						ALCUtils.getColorString(ALCSettings.TITLE_FONT_COLOR),
						escapeHtml(mSelectedMenu.getTitle()));
		mPriceTag = "";
		mSpecialPriceTag = "";
		mImageTag = "";
		mVideoOverlayTag = "";
		mCallTag = "";
		mLocationTag = "";

		// Map and call rows appear only for Directory tabs or for favorited items.
		if (getArguments().getString("tab_type").equalsIgnoreCase("Directory")
				|| isFavorite) {
			if (!Double.isNaN(mSelectedMenu.getLatitude())
					&& !Double.isNaN(mSelectedMenu.getLongitude())) {
				// Only the latitude is compared with zero, and the longitude is only checked for
				// NaN. For example, latitude 0.0 hides the row and latitude 1.3 shows it.
				if (Double.compare(mSelectedMenu.getLatitude(), 0) != 0) {
					hrefLink = "inapp://openMapDirectory";
					mapIcon = "file:///android_res/drawable/ic_map.png";
					mLocationTag = String
							.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>",
									hrefLink,
									ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR),
									mapIcon, "Show on Map");
				}
			}

			if (!TextUtils.isEmpty(mSelectedMenu.getPhone())) {
				// The phone number is HTML-escaped both in the tel link and in the visible label.
				hrefLink = String.format("tel://%s", escapeHtml(mSelectedMenu.getPhone()));
				phoneIcon = "file:///android_res/drawable/ic_phone.png";
				mCallTag = String
						.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>",
								hrefLink,
								ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR),
								phoneIcon, escapeHtml(mSelectedMenu.getPhone()));
			}
		}

		// A special price replaces the normal price only when it is non-empty and not "0". For
		// example, price "12.00" with special "9.50" shows "NOW 9.50" plus a struck-through
		// "12.00"; with special "0" only a bold "12.00" is shown.
		if (!TextUtils.isEmpty(mSelectedMenu.getSpecialPrice())
				&& !mSelectedMenu.getSpecialPrice().equalsIgnoreCase("0")) {
			mSpecialPriceTag = String
					.format("<div style='text-align:center; font-family:titlefont; color:%s; font-weight:bold; font-size:17px;'>NOW %s</div><br>",
							ALCUtils.getColorString(ALCSettings.MENU_CATEGORY_BG_COLOR),
							escapeHtml(mSelectedMenu.getSpecialPrice()));
			mPriceTag = String
					.format("<div style='text-align:center; font-family:bodyfont; color:%s; font-style:italic; text-decoration: line-through; font-size:14px;'>%s</div>",
							ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR),
							escapeHtml(mSelectedMenu.getPrice()));
		} else if (!TextUtils.isEmpty(mSelectedMenu.getPrice())
				&& !mSelectedMenu.getPrice().equalsIgnoreCase("0")) {
			mPriceTag = String
					.format("<div style='text-align:center; font-family:titlefont; color:%s; font-weight:bold; font-size:17px;'>%s</div>",
							ALCUtils.getColorString(ALCSettings.MENU_CATEGORY_BG_COLOR),
							escapeHtml(mSelectedMenu.getPrice()));
		}

		// When a media URL exists, the page shows a play overlay linked to it on top of the
		// original image. Offline, it shows only the error image.
		if (!TextUtils.isEmpty(mSelectedMenu.getMediaURL())) {
			if (ALCUtils.checkConnection(getActivity())) {
				mVideoOverlayTag = String
						.format("<div class='play'><a href='%s'><img src='%s' style='width:100%%; height:auto;'></a></div>",
								escapeHtml(mSelectedMenu.getMediaURL()),
								"file:///android_res/raw/video_overlay_button_big.png");
				mImageTag = String
						.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
								escapeHtml(mSelectedMenu.getOriginalImageURL()));
			} else {
				mImageTag = String
						.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
								"file:///android_res/raw/loading_error.png");
			}
		} else {
			// This builder checks the thumbnail URL, whereas updateDataIntoTags checks the
			// original image URL before looking for the cached preview.
			if (mSelectedMenu.getThumbnailImageURL().length() != 0) {
				String previewImageName = String.format(
						"menu%s_preview_%s.png", mSelectedMenu.getMenuID(),
						mSelectedMenu.getImageDate());

				// The preview file name is built from the menu id and image date, e.g. id 42 with
				// image date "7" gives "menu42_preview_7.png".
				if (ImageLoader.getInstance().isFileExits(previewImageName)) {
					mOriginalImgPath = ImageLoader
							.getInstance()
							.getBitmapLoacation("", previewImageName);
					mImageTag = String
							.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
									mOriginalImgPath);
				} else if (ALCUtils.checkConnection(getActivity())) {
					// Online without a cached file, this builder shows only the loading
					// placeholder; no download is started here.
					mImageTag = String
							.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
									ALCSettings.LOADING_DETAIL_IMAGE);
				} else {
					mImageTag = String
							.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
									"file:///android_res/raw/loading_error.png");
				}
			}
		}
	}

	// Full builder, used on restore and after a successful detail parse. Besides the rows built by
	// setupAvailableDataIntoTags, it adds the description and the Add to Cart row, and it starts
	// downloading an original image that is not cached.
	private void updateDataIntoTags() {
		ALCUtils.debugLog(LOGID, "updateDataIntoTags()");
		String hrefLink = "";
		String phoneIcon = "", mapIcon = "", cartIcon = "";
		mTitleTag = String
				.format("<div style='text-align:center; font-family:titlefont; color:%s; font-size:20px;'>%s</div><br>",
						ALCUtils.getColorString(ALCSettings.TITLE_FONT_COLOR),
						escapeHtml(mSelectedMenu.getTitle()));
		// The description is escaped first, then newlines become <br>, so the inserted breaks are
		// not escaped themselves.
		mDescTag = String
				.format("<div style='font-family:bodyfont; color:%s; font-size:14px; line-height:18px;'>%s</div>",
						ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR),
						escapeHtml(mSelectedMenu.getDescription()).replace("\n", "<br>"));
		// These are reset so a row from an earlier render, e.g. before a reload, does not survive
		// once its condition no longer holds.
		mPriceTag = "";
		mSpecialPriceTag = "";
		mImageTag = "";
		mVideoOverlayTag = "";
		mCallTag = "";
		mLocationTag = "";
		mCustomiseOrderTag = "";

		if (getArguments().getString("tab_type").equalsIgnoreCase("Directory")
				|| isFavorite) {
			if (!Double.isNaN(mSelectedMenu.getLatitude())
					&& !Double.isNaN(mSelectedMenu.getLongitude())) {
				if (Double.compare(mSelectedMenu.getLatitude(), 0) != 0) {
					hrefLink = "inapp://openMapDirectory";
					mapIcon = "file:///android_res/drawable/ic_map.png";
					mLocationTag = String
							.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>",
									hrefLink,
									ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR),
									mapIcon, "Show on Map");
				}
			}

			if (!TextUtils.isEmpty(mSelectedMenu.getPhone())) {
				hrefLink = String.format("tel://%s", escapeHtml(mSelectedMenu.getPhone()));
				phoneIcon = "file:///android_res/drawable/ic_phone.png";
				mCallTag = String
						.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>",
								hrefLink,
								ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR),
								phoneIcon, escapeHtml(mSelectedMenu.getPhone()));
			}
		}

		// The Add to Cart row depends only on the stock flag, not on the tab type.
		if (mSelectedMenu.isInStock()) {
			hrefLink = "inapp://customiseOrder";
			cartIcon = "file:///android_res/drawable/ic_cart.png";
			mCustomiseOrderTag = String
					.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>",
							hrefLink,
							ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR),
							cartIcon, "Add to Cart");
		}

		if (!TextUtils.isEmpty(mSelectedMenu.getSpecialPrice())
				&& !mSelectedMenu.getSpecialPrice().equalsIgnoreCase("0")) {
			mSpecialPriceTag = String
					.format("<div style='text-align:center; font-family:titlefont; color:%s; font-weight:bold; font-size:17px;'>NOW %s</div><br>",
							ALCUtils.getColorString(ALCSettings.MENU_CATEGORY_BG_COLOR),
							escapeHtml(mSelectedMenu.getSpecialPrice()));
			mPriceTag = String
					.format("<div style='text-align:center; font-family:bodyfont; color:%s; font-style:italic; text-decoration: line-through; font-size:14px;'>%s</div>",
							ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR),
							escapeHtml(mSelectedMenu.getPrice()));
		} else if (!TextUtils.isEmpty(mSelectedMenu.getPrice())
				&& !mSelectedMenu.getPrice().equalsIgnoreCase("0")) {
			mPriceTag = String
					.format("<div style='text-align:center; font-family:titlefont; color:%s; font-weight:bold; font-size:17px;'>%s</div>",
							ALCUtils.getColorString(ALCSettings.MENU_CATEGORY_BG_COLOR),
							escapeHtml(mSelectedMenu.getPrice()));
		}

		if (!TextUtils.isEmpty(mSelectedMenu.getMediaURL())) {
			if (ALCUtils.checkConnection(getActivity())) {
				mVideoOverlayTag = String
						.format("<div class='play'><a href='%s'><img src='%s' style='width:100%%; height:auto;'></a></div>",
								escapeHtml(mSelectedMenu.getMediaURL()),
								"file:///android_res/raw/video_overlay_button_big.png");
				mImageTag = String
						.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
								escapeHtml(mSelectedMenu.getOriginalImageURL()));
			} else {
				mImageTag = String
						.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
								"file:///android_res/raw/loading_error.png");
			}
		} else {
			// The preview file name works as the cache key: a hit reuses the local path, and a
			// miss while online downloads the original image under that same name.
			if (!TextUtils.isEmpty(mSelectedMenu.getOriginalImageURL())) {
				String previewImageName = String.format(
						"menu%s_preview_%s.png", mSelectedMenu.getMenuID(),
						mSelectedMenu.getImageDate());

				if (ImageLoader.getInstance().isFileExits(previewImageName)) {
					mOriginalImgPath = ImageLoader
							.getInstance()
							.getBitmapLoacation("", previewImageName);
					mImageTag = String
							.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
									mOriginalImgPath);
				} else if (ALCUtils.checkConnection(getActivity())) {
					mImageTag = String
							.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
									ALCSettings.LOADING_DETAIL_IMAGE);
					// The placeholder stays on the page until ImageHandler replaces it with the
					// downloaded file or the error image.
					requestMenuOriginalImage(
							mSelectedMenu.getOriginalImageURL(),
							previewImageName);
				} else {
					mImageTag = String
							.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
									"file:///android_res/raw/loading_error.png");
				}
			}
		}
	}

	// String.valueOf turns null into the text "null", so a missing value shows as that word
	// instead of throwing. Characters such as & and < are encoded, e.g. "Fish & Chips" becomes
	// "Fish &amp; Chips".
	private static String escapeHtml(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	private void loadWebViewWithData() {
		ALCUtils.debugLog(LOGID, "loadWebViewWithData()");
		String finalStr = "";
		// The template's placeholders are filled strictly in this argument order, so the order of
		// the tags here must match the order of the %s slots in "menu_detail_template".
		finalStr = String.format(getTemplate("menu_detail_template"), "75%",
				ALCSettings.TITLE_FONT_FILE_NAME,
				ALCSettings.DESCRIPTION_FONT_FILE_NAME,
				ALCUtils.getColorString(ALCSettings.BG_COLOR),
				mVideoOverlayTag, mImageTag, mCallTag, mCustomiseOrderTag,
				mLocationTag, mTitleTag, mPriceTag, mSpecialPriceTag, mDescTag);
		// The page is written to a cache file and loaded by its path. onDestroy deletes that file.
		FileLoader.cacheJSONResponseAsFile(finalStr,
				ALCSettings.MENU_TEMP_HTML);

		// If getWebView() returns null, for example when there is no view, the load is skipped
		// without any error.
		try {
			getWebView().loadUrl(
					FileLoader.getFilePath(ALCSettings.MENU_TEMP_HTML));
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onThemeUpdateListener() {
		super.onThemeUpdateListener();
		// Renders the page again with the current tag values so the new theme's colours and fonts
		// take effect.
		loadWebViewWithData();
	}

	// Created lazily and reused for every detail request; its handler is set before each request.
	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null)
			mHttpConnection = new HttpConnection(getActivity());
		return mHttpConnection;
	}

	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null)
			mJsonResponseParseHandler = new JSONResponseParseHandler(
					getActivity());
		return mJsonResponseParseHandler;
	}

	// Results go to MenuDetailRequestHandler. The query carries the restaurant id, the menu id,
	// the API type from getAPIType and api_ver=4.
	private void requestToGetMenuDetailForRestaurantID() {
		ALCUtils.debugLog(LOGID, "--- requestToGetMenuDetailForRestaurantID() ---");
		getHttpConnection().setHandler(new MenuDetailRequestHandler());
		getHttpConnection()
				.get(String
						.format("%sv2/menu_detail.php?rid=%s&mid=%s&type=%s&api_ver=4",
								ALCSettings.getApiURL(), GlobalVariables
										.getInstance().getRestaurantId(),
								mSelectedMenu.getMenuID(), getAPIType()));
	}

	// Uses its own HttpConnection, so its ImageHandler is kept apart from the shared connection
	// that the detail request uses.
	private void requestMenuOriginalImage(String url, String fileName) {
		ALCUtils.debugLog(LOGID, "requestMenuOriginalImage()");
		HttpConnection httpConnection = new HttpConnection(getActivity());
		httpConnection.setHandler(new ImageHandler());
		httpConnection.bitmap(url, ImageLoader.getInstance(), fileName);
	}

	// Directory tabs map to "directory" and Menu tabs to "menu". A Favorite tab uses the type
	// stored on the item when it was added, with a null or unknown type falling back to "menu".
	// Any other tab type also gives "menu".
	private String getAPIType() {
		String apiType = "menu";
		if (getArguments().getString("tab_type").equalsIgnoreCase("Directory"))
			apiType = "directory";
		else if (getArguments().getString("tab_type").equalsIgnoreCase("Menu"))
			apiType = "menu";
		else if (getArguments().getString("tab_type").equalsIgnoreCase(
				"Favorite")) {
			if (mSelectedMenu.getSubMenuType() == null)
				return "menu";
			if (mSelectedMenu.getSubMenuType().equalsIgnoreCase("Menu"))
				return "menu";
			else if (mSelectedMenu.getSubMenuType().equalsIgnoreCase(
					"Directory"))
				return "directory";
		}

		return apiType;
	}

	public void onLinkCustomisedOrderClick() {
		GAUtils.trackDetailEvent(
				getArguments().getString("tab_name"),
				mSelectedMenu.getTitle(),
				"Add to Cart");

		// The order URL is first built without coordinates and is replaced only when a usable
		// location is known.
		String url = ALCSettings.getOrderWebpageURL(GlobalVariables
				.getInstance().getRestaurantId(), mSelectedMenu.getMenuID(), "",
				"");
		Location cLocation = ((BelviNorTabActivity) getActivity())
				.getLocation();

		if (cLocation != null) {
			Double lat = cLocation.getLatitude();
			Double lng = cLocation.getLongitude();

			if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
				// A NaN or zero latitude keeps the URL without coordinates. For example, latitude
				// 1.5 and longitude 103.8 are passed as "1.5" and "103.8".
				if (Double.compare(lat, 0) != 0) {
					url = ALCSettings.getOrderWebpageURL(GlobalVariables
							.getInstance().getRestaurantId(), mSelectedMenu
							.getMenuID(), String.valueOf(lat), String
							.valueOf(lng));
				}
			}
		}

		((BelviNorTabActivity) getActivity()).startDetailWebViewActivity(
				url, DetailsWebViewActivity.WebViewType.CART, 2);
	}

	public void onLinkOpenMapClick() {
		GAUtils.trackDetailEvent(
				getArguments().getString("tab_name"),
				mSelectedMenu.getTitle(),
				"Show on Map");
		// The map screen receives the item's title, address and coordinates as extras, with the
		// type fixed to "Directory".
		Intent mapIntent = new Intent(getActivity(),
				BasicMapActivity.class);
		mapIntent.putExtra("type", "Directory");
		mapIntent.putExtra("title", mSelectedMenu.getTitle());
		mapIntent.putExtra("address", mSelectedMenu.getAddress());
		mapIntent.putExtra("latitude", mSelectedMenu.getLatitude());
		mapIntent.putExtra("longitude", mSelectedMenu.getLongitude());
		startActivity(mapIntent);
	}

	@Override
	protected void onCartClick() {
		// Opens the restaurant's cart page, which is independent of the item being shown.
		String url = ALCSettings.getCartWebpageURL(GlobalVariables
				.getInstance().getRestaurantId());
		((BelviNorTabActivity) getActivity()).startDetailWebViewActivity(url,
				DetailsWebViewActivity.WebViewType.CART, 2);
	}

	@Override
	protected void onReloadClick() {
		showLoadingView(true);
		// The reply goes through updateDataIntoTags, which clears every row first, so rows whose
		// conditions no longer hold disappear from the page.
		requestToGetMenuDetailForRestaurantID();
		GAUtils.trackDetailEvent(
				getArguments().getString("tab_name"),
				mSelectedMenu.getTitle(),
				"Reload");
	}

	@Override
	protected void onShareClick() {
		super.onShareClick();
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"),
				mSelectedMenu.getTitle(),
				"Share");
		ShareData shareData = new ShareData();
		String link = "";
		String mailBody = "";
		// The item's own share URL is preferred; otherwise a link is formatted from the share
		// server, the restaurant id and the menu id.
		if (mSelectedMenu.getShareURL().length() != 0) {
			link = mSelectedMenu.getShareURL();
		} else {
			link = String.format(
					ALCSettings.MENU_SHARE_URL,
					ALCSettings.SHARE_SERVER_URL,
					GlobalVariables.getInstance().getRestaurantId(),
					mSelectedMenu.getMenuID());
		}
		// The mail body holds the title, link and description, then a price line. Here only
		// emptiness is checked, so a special price of "0" still produces the struck-through line.
		StringBuilder strBuilder = new StringBuilder(mailBody);
		strBuilder.append(String.format(
				"<br><font font-size='12px'>%s</font><br><br>%s<br><br>%s<br><br>",
				mSelectedMenu.getTitle(), link, mSelectedMenu.getDescription()));

		if (mSelectedMenu.getSpecialPrice().length() != 0) {
			strBuilder.append(String.format(
					"<strike>%s</strike> <font color='red'>NOW %s</font><br>",
					mSelectedMenu.getPrice(), mSelectedMenu.getSpecialPrice()));
		} else {
			strBuilder.append(mSelectedMenu.getPrice()).append("<br>");
		}

		mailBody = strBuilder.toString();
		shareData.setTitle(mSelectedMenu.getTitle());
		shareData.setDescription(mSelectedMenu.getSynopsis());
		shareData.setLink(link);
		shareData.setMailBody(mailBody);
		shareData.setMailSubject(mSelectedMenu.getTitle());
		shareData.setMailTo("");
		// May move an image file to the SD card; onDestroy clears those SD card files.
		shareData.setMailAttachment(getMailAttachmentFilePath());
		shareData.setImageURL(mSelectedMenu.getOriginalImageURL());
		shareData.setFbImageURL("");
		shareData.setFbShareType(1);
		shareData.setSmsBody(link);
		ShareContactUtils shareUtils = new ShareContactUtils(getActivity(),
				shareData);
		shareUtils.showShareOptionView(getActivity(), 1);
	}

	@Override
	protected void onFavoriteClick() {
		ALCUtils.debugLog(LOGID, "onFavoriteClick()");
		// Uses the same test as the header button: anything shown as active is removed and
		// anything shown as inactive is added.
		if (!fromFavorite && !isFavorite) {
			GAUtils.trackDetailEvent(
					getArguments().getString("tab_name"),
					mSelectedMenu.getTitle(),
					"Favorite");
			addToFavorites();
		} else {
			GAUtils.trackDetailEvent(
					getArguments().getString("tab_name"),
					mSelectedMenu.getTitle(),
					"UnFavorite");
			removeFromFavorites();
		}

		// Refreshes the button image after the flags have changed.
		updateFavoriteButton();
	}

	private void updateFavoriteButton() {
		ALCUtils.debugLog(LOGID, "updateFavoriteButton()");
		if (!fromFavorite && !isFavorite) {
			getFavoriteButton().setImageResource(
					ALCUtils.getResourceId("drawable", "btn_favorite"));
		} else {
			getFavoriteButton().setImageResource(
					ALCUtils.getResourceId("drawable", "btn_s_fav_p2x"));
		}
	}

	private String getMailAttachmentFilePath() {
		String sdFilePath = "";
		String filePath = "";
		// With a media URL, the stored thumbnail is moved to the SD card. If the move returns an
		// empty path, the cached original image path is used instead.
		if (mSelectedMenu.getMediaURL().length() > 0) {
			String imageName = String.format("menu%s_thumbnail_%s.png",
					mSelectedMenu.getMenuID(), mSelectedMenu.getImageDate());
			sdFilePath = ImageLoader.getInstance().moveFileToSDCard(
					ImageLoader
							.getInstance()
							.getBitmapLoacation("", imageName));

			if (sdFilePath.length() > 0) {
				filePath = sdFilePath;
			} else {
				filePath = mOriginalImgPath;
			}
		} else {
			// Without media, the original image path is used. If that path is empty, nothing is
			// attached and an empty string is returned.
			if (mOriginalImgPath.length() != 0) {
				sdFilePath = ImageLoader.getInstance().moveFileToSDCard(
						mOriginalImgPath);

				if (sdFilePath.length() > 0) {
					filePath = sdFilePath;
				} else {
					filePath = mOriginalImgPath;
				}
			}
		}

		return filePath;
	}

	private void addToFavorites() {
		ALCUtils.debugLog(LOGID, "addToFavorites()");

		// The isFavorite flag is the only guard against adding the same item twice in this method.
		if (!isFavorite) {
			doAddToFavoriteAnimation(getAPIType());

			ArrayList<MultiTierMenu> subMenuList = FileLoader.getFavorites();
			// The current tab type is stored on the item so that getAPIType can pick the right API
			// when the item is later opened from the Favorite tab.
			mSelectedMenu.setSubMenuType(getArguments().getString("tab_type"));
			subMenuList.add(mSelectedMenu);
			FileLoader.saveToFavorites(subMenuList);
			((BelviNorTabActivity) getActivity()).setAndUpdateFavoriteBadges();
			isFavorite = true;
		}
	}

	private void removeFromFavorites() {
		ALCUtils.debugLog(LOGID, "removeFromFavorites()");

		if (isFavorite) {
			ArrayList<MultiTierMenu> subMenuList = FileLoader.getFavorites();
			// When opened from favorites, the "position" argument is used as the index. Because
			// removal happens at pos + 1, the value is shifted by one below.
			int pos = getArguments().getInt("position", 0);
			// Opened from a menu list, no position is passed, so the item is found by its id.
			for (int i = 0; !fromFavorite && i < subMenuList.size(); i++) {
				// Entries are cast to SubMenu for the comparison. A match at index i sets pos to i
				// - 1, so that the remove at pos + 1 hits index i; for example, a match at index 1
				// removes index 1.
				if (((SubMenu) subMenuList.get(i)).getMenuID().equals(mSelectedMenu.getMenuID()))
					pos = i - 1;
			}
			ALCUtils.debugLog(LOGID, "Size: " + subMenuList.size());
			ALCUtils.debugLog(LOGID, "Pos: " + (pos + 1));
			// A list with a single entry is cleared whatever pos holds.
			if (subMenuList.size() == 1) {
				subMenuList.clear();
			} else {
				subMenuList.remove(pos + 1);
			}

			FileLoader.saveToFavorites(subMenuList);
			((BelviNorTabActivity) getActivity()).setAndUpdateFavoriteBadges();
			isFavorite = false;

			// An item opened from the favorites list no longer belongs there, so the screen is
			// closed.
			if (fromFavorite) {
				((BelviNorTabActivity) getActivity()).onBackPressed();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result on only when a Facebook session object exists.
		if (mFacebook != null)
			mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		setHeaderButtons();
		((BelviNorTabActivity) getActivity())
				.enableLeftSlideMenuHeaderButton(false);
		((BelviNorTabActivity) getActivity()).disableSlidingMenuTouch();
		// Records a page view on every resume, not only on the first display.
		GAUtils.trackDetailPageView(getArguments().getString("tab_name"),
				mSelectedMenu.getTitle());
	}

	@Override
	public void onDestroyView() {
		ALCUtils.debugLog(LOGID, "onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
		ALCUtils.debugLog(LOGID, "onStop()");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sets a global flag that other code can read after this fragment pauses.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ALCUtils.debugLog(LOGID, "onDestroy()");
		// Removes the SD card copies made for mail attachments and the cached HTML page written by
		// loadWebViewWithData.
		ImageLoader.getInstance().clearSDCardFiles();
		FileLoader.deleteCacheJSONFile(ALCSettings.MENU_TEMP_HTML);
	}

	// Message codes: 1 = error, 2 = success, 3 = no network connectivity
	private class MenuDetailRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HttpConnection.DID_SUCCEED:
				String serverResponse = (String) message.obj;
				ALCUtils.debugLog(LOGID, "---Menu detail:---\n"
						+ serverResponse + "\n" + "---End---");
				// The reply is parsed into mSelectedMenu in place, so the tags built next use the
				// fresh values.
				getJSONResponseParseHandler().parseMenuDetail(serverResponse,
						mSelectedMenu);
				if (mSelectedMenu != null && mSelectedMenu.isValidParse()) {
					updateDataIntoTags();
					loadWebViewWithData();
				} else {
					ALCUtils.debugLog(LOGID,
							"Parsing Exception: Invalid JSON response");
				}

				showLoadingView(false);
				break;
			case HttpConnection.DID_ERROR:
				// On failure, the page is built from data already held and a toast follows; the
				// toast number differs between an error and a lack of network.
				setupAvailableDataIntoTags();
				loadWebViewWithData();
				showLoadingView(false);
				AlertUtils.showToast(getActivity(), 3);
				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				setupAvailableDataIntoTags();
				loadWebViewWithData();
				showLoadingView(false);
				AlertUtils.showToast(getActivity(), 2);
				break;
			}
		}
	}

	// Message codes: 1 = error, 2 = success, 3 = no network connectivity
	private class ImageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HttpConnection.DID_SUCCEED:
				String response = (String) message.obj;
				// The path is stored even when empty, so the mail attachment follows whatever the
				// download returned.
				mOriginalImgPath = response;
				ALCUtils.debugLog(LOGID, "iHandler - DID_SUCCEED");
				if (response.length() > 0) {
					// A non-empty path is turned into a file URL and swapped into the page. An
					// empty path shows the error image instead.
					changeDetailImage("file://" + mOriginalImgPath);
				} else {
					changeDetailImage("file:///android_res/raw/loading_error.png");
				}
				break;
			case HttpConnection.DID_ERROR:
				ALCUtils.debugLog(LOGID, "iHandler - DID_ERROR");
				// Both an error and missing network put the error image in place of the loading
				// placeholder.
				changeDetailImage("file:///android_res/raw/loading_error.png");
				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				ALCUtils.debugLog(LOGID, "iHandler - NO_NETWORK_CONNECTIVITY");
				changeDetailImage("file:///android_res/raw/loading_error.png");
				break;
			}
		}
	}
}
