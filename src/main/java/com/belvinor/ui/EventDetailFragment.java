/*
 * Shows one event's detail page in an inherited web view, built as HTML from the selected Event.
 * The event comes from the saved bundle or from the GlobalVariables singleton. A restored event is
 * rendered at once; otherwise an HTTP detail request is sent and EventDetailRequestHandler renders
 * from its reply. Each render fills string fragments for the title, description, image or video
 * and the map, calendar and phone buttons, formats them into a template, writes it to a temp file
 * and loads that file. A second handler swaps in the full image when its own download ends.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.belvinor.parse.Event;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.ShareData;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.DateUtils;
import com.belvinor.util.ShareContactUtils;

/**
 * Both inner Handler subclasses are non-static and so hold this fragment; the annotation silences
 * that lint warning along with the one for JavaScript in the web view.
 */
@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class EventDetailFragment extends BaseWebViewFragment {	
	// Tag passed to every debugLog call in this class.
	private final String LOGID = "EventDetailFragment";

	// HTML fragments fed into the page template; each starts empty so a section that is never
	// built renders as nothing rather than as the text null.
	private String mTitleTag = "", mDescTag = "", mImageTag = "";
	private String mCalendarButtonTag = "", mPhoneButtonTag = "", mVideoOverlayTag = ""; 
	// mOriginalImgPath is the local image file last shown or downloaded; getMailAttachmentFilePath
	// reads it when sharing.
	private String mOriginalImgPath = "", mLocationButtonTag = "";
	// Set in onRestorePreviousState before onActivityCreated reads it to choose between rendering
	// restored data and requesting fresh detail.
	private boolean isRestoringPreviousState = false;

	// Event being shown; it is cleared in onDestroyView, and the detail handler checks for that
	// before using it.
	private Event mSelectedEvent;
	private JSONResponseParseHandler mJsonResponseParseHandler;	
	private HttpConnection mHttpConnection;
	private Facebook mFacebook;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Runs before the view is built so mSelectedEvent is set before onActivityCreated and the
		// handlers use it.
		onRestorePreviousState(savedInstanceState);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shown before either path; the detail handler hides it once it has handled a reply.
		showLoadingView(true);

		// A restored event is rendered straight from the bundle with no network call; otherwise
		// the detail is fetched and rendered by EventDetailRequestHandler.
		if(isRestoringPreviousState) {
			updateDataIntoTags();
			loadWebViewWithData();
		} else
			requestToGetEventDetailForRestaurantID();
	}

	// Called on every resume, so the reload and share header buttons come back each time this page
	// returns to the front.
	private void setHeaderButtons() {
		showReloadButton(true);
		showShareButton(true);
	}

	// With a saved bundle it reads back the three values onSaveInstanceState wrote and pushes them
	// into GlobalVariables, so other code sees the same event, restaurant and theme, and then
	// reapplies the theme. With a null bundle it takes the event already placed in
	// GlobalVariables.
	private void onRestorePreviousState(Bundle inState) {
		ALCUtils.debugLog(LOGID, "onRestorePreviousState()");

		if (inState != null) { //Restoring previous state
			ALCUtils.debugLog(LOGID, "Restoring previous state");
			isRestoringPreviousState = true;

			mSelectedEvent = inState.getParcelable("selectedEvent");
			GlobalVariables.getInstance().setSelectedEvent(mSelectedEvent);

			GlobalVariables.getInstance().setRestaurantId(inState.getString("restaurantId"));
			GlobalVariables.getInstance().setThemeInfo(inState.getParcelable("themeInfo"));
			// Runs after setThemeInfo so that the theme being reapplied is the restored one.
			getJSONResponseParseHandler().updateThemeInfo();
		} else {// Getting data from global variables.
			ALCUtils.debugLog(LOGID, "Getting from GlobalVariable");
			mSelectedEvent = GlobalVariables.getInstance().getSelectedEvent();
			isRestoringPreviousState = false;
		}
	}

	// These key names must match the ones read in onRestorePreviousState. The restaurant id and
	// theme come from GlobalVariables because the detail request and the styling read them from
	// there.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		ALCUtils.debugLog(LOGID, "onSaveInstanceState()");
		outState.putParcelable("selectedEvent", mSelectedEvent);
		outState.putParcelable("themeInfo", GlobalVariables.getInstance().getThemeInfo());
		outState.putString("restaurantId", GlobalVariables.getInstance().getRestaurantId());
		super.onSaveInstanceState(outState);
	}

	// Fallback render used when the detail request fails or there is no network; it builds tags
	// only from what the event already holds. It sets no description tag and, unlike
	// updateDataIntoTags, never starts an image download. It tests the thumbnail URL rather than
	// the original image URL to decide whether to show an image block.
	private void setupAvailableDataIntoTags() {
		ALCUtils.debugLog(LOGID, "setupAvailableDataIntoTags()");
		//Setup the tag for Title
		mTitleTag = String.format("<div style='text-align:center; font-family:titlefont; color:%s; font-size:20px;'>%s</div><br>", ALCUtils.getColorString(ALCSettings.TITLE_FONT_COLOR), TextUtils.htmlEncode(mSelectedEvent.getTitle()));

		// Cleared so a media or image block from an earlier render is not reused when the event no
		// longer has one.
		mImageTag = "";
		mVideoOverlayTag = ""; 
		// The map button needs both coordinates to be numbers and a latitude not equal to zero.
		// For example, a NaN or 0.0 latitude gives no button, while latitude 51.5 with longitude
		// 0.0 still shows it.
		if (!Double.isNaN(mSelectedEvent.getLatitude()) && !Double.isNaN(mSelectedEvent.getLongitude()) && Double.compare(mSelectedEvent.getLatitude(),0) != 0) {
			// The map, calendar and phone rows share one table layout; only the href, icon file
			// and label differ.
			mLocationButtonTag = String.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"file:///android_res/drawable/%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>", "inapp://openMapEvent",  ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR), "ic_map.png", "Show on Map");
		}
		// Offer adding to the calendar only on ICS or later and with a valid event date
		if (ALCUtils.isOSVersionIsICS() && isValidEventDateTime()) {
			// The time appears in the button label as yyyy-MM-dd HH:mm:ss; isValidEventDateTime
			// has already rejected the all-zero placeholder string.
			String dateStr = DateUtils.systemFormatDate(mSelectedEvent.getEventDateTime(), "yyyy-MM-dd HH:mm:ss");
			mCalendarButtonTag = String.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"file:///android_res/drawable/%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>", "inapp://openCalendar", ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR), "ic_calendar.png", "Add to Calendar : " + dateStr);
		}

		// A phone button appears only for a non-empty number. Both the tel link and the visible
		// number are HTML-encoded because they go inside an attribute and into page text.
		if (!TextUtils.isEmpty(mSelectedEvent.getPhone())) {
			String phoneLink = String.format("tel://%s", mSelectedEvent.getPhone());
			mPhoneButtonTag = String.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"file:///android_res/drawable/%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>", TextUtils.htmlEncode(phoneLink), ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR), "ic_phone.png", TextUtils.htmlEncode(mSelectedEvent.getPhone()));
		}

		//Setup the tag for image or video.
		if(!TextUtils.isEmpty(mSelectedEvent.getMediaURL())) { //is Video.
			// A video is shown as its original image under a play overlay that links to the media
			// URL. With no connection neither can load, so only the error image is used.
			if(ALCUtils.checkConnection(getActivity())) {// Internet on, display thumb-image & video_overlay
				mVideoOverlayTag = String.format("<div class='play'><a href='%s'><img src='%s' style='width:100%%; height:auto;'></a></div>", TextUtils.htmlEncode(mSelectedEvent.getMediaURL()), "file:///android_res/raw/video_overlay_button_big.png");
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", TextUtils.htmlEncode(mSelectedEvent.getOriginalImageURL()));
			} else {// Internet off, display error image.
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", "file:///android_res/raw/loading_error.png");
			}
		} else if (mSelectedEvent.getThumbnailImageURL().length() != 0) { // Not a Video, just show ImageView.
			// Local cache name for the full-size image; for example, news id 7 and image date 1234
			// give event7_preview_1234.png.
			String previewImageName = String.format("event%s_preview_%s.png", mSelectedEvent.getNewsID(), mSelectedEvent.getImageDate());					
			// A cached copy is preferred even when online, so no download is needed.
			if(ImageLoader.getInstance().isFileExits(previewImageName)) { //Get the preview.
				mOriginalImgPath = ImageLoader.getInstance().getBitmapLoacation("", previewImageName);
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", mOriginalImgPath);
			} else if(ALCUtils.checkConnection(getActivity())) { //Show the default loading image.
				// Online without a cached copy shows the loading placeholder, and it stays there
				// because this path starts no download.
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", ALCSettings.LOADING_DETAIL_IMAGE);
			} else { //Internet off, display error image.
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", "file:///android_res/raw/loading_error.png");
			}
		}
	}

	//Setup the tags with the full event detail.
	private void updateDataIntoTags() {	
		//Setup the tag for Title
		mTitleTag = String.format("<div style='text-align:center; font-family:titlefont; color:%s; font-size:20px;'>%s</div><br>", ALCUtils.getColorString(ALCSettings.TITLE_FONT_COLOR), TextUtils.htmlEncode(mSelectedEvent.getTitle()));
		
		//Setup the tag for Description 
		mDescTag = String.format("<div style='font-family:bodyfont; color:%s; font-size:14px; line-height:18px;'>%s</div>", ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR), TextUtils.htmlEncode(mSelectedEvent.getDescription()).replace("\n", "<br>"));

		//Setup the tag for Fields
		if (!Double.isNaN(mSelectedEvent.getLatitude()) && !Double.isNaN(mSelectedEvent.getLongitude()) && Double.compare(mSelectedEvent.getLatitude(),0) != 0) {
			// Full render, used after a successful parse or for a restored bundle. It uses the
			// same layout as setupAvailableDataIntoTags plus the description and an image download
			// when no cached preview exists. The description is HTML-encoded first and only then
			// are newlines turned into br tags, so the tags themselves are not escaped.
			mLocationButtonTag = String.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"file:///android_res/drawable/%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>", "inapp://openMapEvent",  ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR), "ic_map.png", "Show on Map");
		}

		// Offer adding to the calendar only on ICS or later and with a valid event date
		if (ALCUtils.isOSVersionIsICS() && isValidEventDateTime()) {
			String dateStrCalender = DateUtils.systemFormatDate(mSelectedEvent.getEventDateTime(), "yyyy-MM-dd HH:mm:ss");
			mCalendarButtonTag = String.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"file:///android_res/drawable/%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>", "inapp://openCalendar", ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR), "ic_calendar.png", "Add to Calendar : " + dateStrCalender);
		}

		if (!TextUtils.isEmpty(mSelectedEvent.getPhone())) {
			String phoneLink = String.format("tel://%s", mSelectedEvent.getPhone());
			mPhoneButtonTag = String.format("<a href=\"%s\"><div style=\"border-bottom:1px; width:100%%; height:auto; text-shadow:none;\"><table width=\"100%%\" cellspacing=\"0\" cellpadding=\"5\" border=\"0\" bgcolor=\"%s\" style=\"background-image:url('file:///android_res/drawable/btn_gradient_trans_bg.png');\"><tr><td width=\"10%%\" align=\"right\"><img src=\"file:///android_res/drawable/%s\"/></td><td width=\"80%%\" style=\"color:#FFFFFF;font-weight:bold;font-size:14px;\">%s</td><td width=\"10%%\" align=\"center\"><img src=\"file:///android_res/drawable/ic_arrow.png\"/></td></tr></table></div></a>", TextUtils.htmlEncode(phoneLink), ALCUtils.getColorString(ALCSettings.HEADER_BG_COLOR), "ic_phone.png", TextUtils.htmlEncode(mSelectedEvent.getPhone()));
		}

		//Setup the tag for image or video.
		if(!TextUtils.isEmpty(mSelectedEvent.getMediaURL())) { //is Video.
			if(ALCUtils.checkConnection(getActivity())) {// Internet on, display thumb-image & video_overlay
				mVideoOverlayTag = String.format("<div class='play'><a href='%s'><img src='%s' style='width:100%%; height:auto;'></a></div>", TextUtils.htmlEncode(mSelectedEvent.getMediaURL()), "file:///android_res/raw/video_overlay_button_big.png");
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", TextUtils.htmlEncode(mSelectedEvent.getOriginalImageURL()));

			} else {// Internet off, display error image.
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", "file:///android_res/raw/loading_error.png");
			}
		} else if (mSelectedEvent.getOriginalImageURL().length() != 0) { // Not a Video, just show ImageView.
			// The same name is looked up here and passed as the file name to
			// requestEventOriginalImage, so the cache check and the download point at one file.
			String previewImageName = String.format("event%s_preview_%s.png", mSelectedEvent.getNewsID(), mSelectedEvent.getImageDate());
			if(ImageLoader.getInstance().isFileExits(previewImageName)) { //Get the preview.
				mOriginalImgPath = ImageLoader.getInstance().getBitmapLoacation("", previewImageName);
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", mOriginalImgPath);

			} else if(ALCUtils.checkConnection(getActivity())) { //Show the loading image, and request to get the real one.
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", ALCSettings.LOADING_DETAIL_IMAGE);	
				// The placeholder stays until iHandler gets the download result and calls
				// changeDetailImage.
				requestEventOriginalImage(mSelectedEvent.getOriginalImageURL(), previewImageName);
			} else { //Internet off, display error image.
				mImageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>", "file:///android_res/raw/loading_error.png");
			}
		}
	}

	// Fills event_detail_template with the fragments, writes the result to event_temp.html in the
	// file cache and points the web view at that file. It also runs again on theme changes, so the
	// tag fields must already hold the current content.
	private void loadWebViewWithData(){
		ALCUtils.debugLog(LOGID, "loadWebViewWithData()");

		// The arguments are positional: a width value, the two font file names and the background
		// colour, then the fragments in the order the template's slots expect. Reordering them
		// moves content to different slots.
		String formattedHTML = String.format(getTemplate("event_detail_template"), "75%",
				ALCSettings.TITLE_FONT_FILE_NAME, ALCSettings.DESCRIPTION_FONT_FILE_NAME, ALCUtils.getColorString(ALCSettings.BG_COLOR),
				mVideoOverlayTag, mImageTag, mCalendarButtonTag, mPhoneButtonTag, mLocationButtonTag, mTitleTag, mDescTag);

		FileLoader.cacheJSONResponseAsFile(formattedHTML, "event_temp.html");
		try {
			// A NullPointerException here, for example when no web view is available, is caught
			// and the load is skipped.
			getWebView().loadUrl(FileLoader.getFilePath("event_temp.html"));
		}catch (NullPointerException e) {
		}
	}

	// Re-renders from the tag fields as they stand; only the values loadWebViewWithData reads
	// itself, such as the background colour and font files, are fetched again.
	@Override
	public void onThemeUpdateListener() {
		super.onThemeUpdateListener();
		loadWebViewWithData();
	}

	// Created on first use and then reused, so every detail request, reloads included, goes
	// through one connection whose handler setHandler replaces.
	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null)
			mHttpConnection =  new HttpConnection(getActivity());
		return mHttpConnection;
	}

	// Lazy in the same way; onDestroyView drops it, so a later call makes a new one.
	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null)
			mJsonResponseParseHandler = new JSONResponseParseHandler(getActivity());
		return mJsonResponseParseHandler;
	}

	private void requestToGetEventDetailForRestaurantID() {
		ALCUtils.debugLog(LOGID, "--- requestToGetMenuDetailForRestaurantID() ---");
		getHttpConnection().setHandler(new EventDetailRequestHandler());
		// Example: with restaurant id 5 and news id 42, the request goes to the API base URL
		// followed by v2/event_detail.php?rid=5&eid=42.
		getHttpConnection().get(String.format("%sv2/event_detail.php?rid=%s&eid=%s",
				ALCSettings.getApiURL(), 
				GlobalVariables.getInstance().getRestaurantId(),
				mSelectedEvent.getNewsID()));
	}

	private void requestEventOriginalImage(String url, String fileName) {
		ALCUtils.debugLog(LOGID, "requestEventOriginalImage()");
		// Each image gets its own connection, so iHandler does not displace the detail handler on
		// the shared connection.
		HttpConnection httpConnection = new HttpConnection(getActivity());
		httpConnection.setHandler(new iHandler());
		httpConnection.bitmap(url, ImageLoader.getInstance(), fileName);
	}

	// Sends the detail request again, and the reply re-renders through EventDetailRequestHandler.
	// The fragment's arguments must hold tab_name for the tracking calls here and in the other
	// click and resume methods.
	@Override
	protected void onReloadClick() {
		showLoadingView(true);
		requestToGetEventDetailForRestaurantID();
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mSelectedEvent.getTitle(), "Reload");
	}

	@Override
	protected void onShareClick() {
		super.onShareClick();
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mSelectedEvent.getTitle(), "Share");
		ShareData shareData = new ShareData();

		String mailBody = "";
		String link ;
		// The event's own share URL wins; otherwise one is formatted from the share server,
		// restaurant id and news id.
		if(mSelectedEvent.getShareURL().length() != 0) {
			link = mSelectedEvent.getShareURL();
		} else {
			link = String.format(ALCSettings.EVENT_SHARE_URL, ALCSettings.SHARE_SERVER_URL, GlobalVariables.getInstance().getRestaurantId(), mSelectedEvent.getNewsID());
		}
		// The mail body is HTML with the title, link and full description, while the share
		// description uses the shorter synopsis.
		mailBody += String.format("<br><font font-size='12px'>%s</font><br><br>%s<br><br>%s<br><br>", 
				mSelectedEvent.getTitle(), link, mSelectedEvent.getDescription());

		shareData.setTitle(mSelectedEvent.getTitle());
		shareData.setDescription(mSelectedEvent.getSynopsis());
		shareData.setLink(link);
		shareData.setMailBody(mailBody);
		shareData.setMailSubject(mSelectedEvent.getTitle());
		shareData.setMailTo("");
		// This may copy a cached image to the SD card; onDestroy clears those copies.
		shareData.setMailAttachment(getMailAttachmentFilePath());
		shareData.setImageURL(mSelectedEvent.getOriginalImageURL());
		shareData.setFbImageURL("");
		shareData.setFbShareType(1);
		shareData.setSmsBody(link);
		ShareContactUtils shareUtils = new ShareContactUtils(getActivity(),shareData);
		shareUtils.showShareOptionView(getActivity(), 1);
	}

	public void onLinkOpenMapClick() {
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mSelectedEvent.getTitle(), "Show on Map");
		Intent mapIntent = new Intent(getActivity(),BasicMapActivity.class);
		mapIntent.putExtra("type", "Event");
		mapIntent.putExtra("title", mSelectedEvent.getTitle());
		mapIntent.putExtra("address", mSelectedEvent.getAddress());
		mapIntent.putExtra("latitude", mSelectedEvent.getLatitude());
		mapIntent.putExtra("longitude", mSelectedEvent.getLongitude());
		startActivity(mapIntent);
	}

	public void onLinkSaveInCalenderClick() {
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mSelectedEvent.getTitle(), "Add to Calender");
		ShareContactUtils shareUtils = new ShareContactUtils(getActivity());
		shareUtils.openCalenderEvent(mSelectedEvent.getTitle(), mSelectedEvent.getSynopsis(), mSelectedEvent.getEventDateTime());
	}

	// An event time equal to the all-zero string, compared without regard to case, is treated as
	// having no date.
	private boolean isValidEventDateTime() {
		return !mSelectedEvent.getEventDateTime().equalsIgnoreCase("0000-00-00 00:00:00");
	}

	// Picks a file to attach to the share mail. For a video it uses the cached thumbnail, named
	// like the preview, such as event7_thumbnail_1234.png; otherwise it uses the last shown image
	// path. Either one is copied to the SD card, and an empty copy result falls back to
	// mOriginalImgPath. With no video and no image path it returns an empty string.
	private String getMailAttachmentFilePath() {
		String filePath = "";

		if(mSelectedEvent.getMediaURL().length() > 0) {
			String imageName = String.format("event%s_thumbnail_%s.png", mSelectedEvent.getNewsID(), mSelectedEvent.getImageDate());
			String sdFilePath = ImageLoader.getInstance().moveFileToSDCard(ImageLoader.getInstance().getBitmapLoacation("", imageName));

			if(sdFilePath.length() > 0) 
				filePath = sdFilePath;
			else
				filePath = mOriginalImgPath;
		} else {
			if(mOriginalImgPath.length() != 0) {
				String sdFilePath = ImageLoader.getInstance().moveFileToSDCard(mOriginalImgPath);

				if(sdFilePath.length() > 0) 
					filePath = sdFilePath;
				else
					filePath = mOriginalImgPath;
			}
		}

		return filePath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mFacebook != null)
			mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		// The casts need the host activity to be a BelviNorTabActivity; the side menu button and
		// sliding touch are turned off while this page is showing.
		setHeaderButtons();
		((BelviNorTabActivity)getActivity()).enableLeftSlideMenuHeaderButton(false);
		((BelviNorTabActivity)getActivity()).disableSlidingMenuTouch();
		GAUtils.trackDetailPageView(getArguments().getString("tab_name"), mSelectedEvent.getTitle());
	}

	@Override
	public void onStop() {
		super.onStop();	
		ALCUtils.debugLog(LOGID, "onStop()");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Set on every pause; nothing in this class clears it.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
	}

	@Override
	public void onDestroyView() {
		// Nulling the event here is what lets EventDetailRequestHandler drop late replies.
		mJsonResponseParseHandler = null;
		mSelectedEvent = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ALCUtils.debugLog(LOGID, "onDestroy()");
		// Clears SD card files through ImageLoader, where getMailAttachmentFilePath puts its
		// copies, and deletes the temp page that loadWebViewWithData wrote.
		ImageLoader.getInstance().clearSDCardFiles();
		FileLoader.deleteCacheJSONFile("event_temp.html");
	}

	//Handles the response of the event detail request.
	private class EventDetailRequestHandler extends Handler {
		/**
		 * Routes the detail reply: both failure codes fall back to setupAvailableDataIntoTags,
		 * while success parses into mSelectedEvent and uses the full render.
		 */
		@Override
		public void handleMessage(Message message) {
			// The iHandler log names these codes: 1 is an error, 2 is success and 3 is no
			// connectivity. Both failures still show whatever data is already held.
			// A reply after the user left the screen is dropped: onDestroyView cleared the event.
			if (mSelectedEvent == null)
				return;
			switch (message.what) {
			case HttpConnection.DID_ERROR:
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

			case HttpConnection.DID_SUCCEED:
				// On success the payload is the response body as a String.
				String response = (String) message.obj;				
				ALCUtils.debugLog(LOGID, "---Event detail:---\n" + response + "\n---End---");
				// Parsing fills the existing event object in place, and isValidParse then says
				// whether the reply was usable. On an invalid reply nothing is re-rendered and any
				// earlier page stays, but the loading view is still hidden.
				getJSONResponseParseHandler().parseEventDetail(response, mSelectedEvent);
				if(mSelectedEvent != null && mSelectedEvent.isValidParse()){
					updateDataIntoTags();
					loadWebViewWithData();
				}else {
					ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
				}
				showLoadingView(false);
				break;

			default:
				break;
			}
		}
	}

	// Receives the result of requestEventOriginalImage and updates only the image element through
	// changeDetailImage, without rebuilding the page.
	private class iHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HttpConnection.DID_ERROR:
				ALCUtils.debugLog(LOGID, "iHandler - DID_ERROR");
				changeDetailImage("file:///android_res/raw/loading_error.png");
				break;

			case HttpConnection.DID_SUCCEED:
				String response = (String) message.obj;
				// Stored even when empty; in that case getMailAttachmentFilePath yields no
				// attachment for an event without video.
				mOriginalImgPath = response;

				ALCUtils.debugLog(LOGID, "iHandler - DID_SUCCEED");

				if(response.length() <= 0) {
					changeDetailImage("file:///android_res/raw/loading_error.png");
				} else {
					// Success gives a local path, which is turned into a file URL for the image
					// src.
					changeDetailImage("file://" + mOriginalImgPath);
				}
				break;

			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				ALCUtils.debugLog(LOGID, "iHandler - NO_NETWORK_CONNECTIVITY");
				changeDetailImage("file:///android_res/raw/loading_error.png");
				break;
			default:
				break;
			}
		}
	}

}
