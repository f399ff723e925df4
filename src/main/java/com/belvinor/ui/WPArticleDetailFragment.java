/*
 * Shows one article's details in the inherited web view. On first creation it takes the selected
 * article from GlobalVariables and fetches its details over HTTP. After recreation it rebuilds the
 * page from the saved Bundle instead. ArticleDetailHandler parses the reply into mArticle;
 * setupDataIntoTags turns its fields into HTML fragments, and updateWebViewWithArticlesData fills
 * a template with them, writes the page to a file and loads it. onRestorePreviousState must run
 * before onActivityCreated, because the isRestoringPreviousState flag it sets picks between those
 * two paths.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileLoader;
import com.belvinor.cache.ImageLoader;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.Article;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.ShareData;
import com.belvinor.parse.WPAPI;
import com.belvinor.parse.WPArticlesParser;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.DateUtils;
import com.belvinor.util.ShareContactUtils;

/**
 * The suppression covers ArticleDetailHandler, an inner class that keeps an implicit reference to
 * this fragment.
 */
@SuppressLint("HandlerLeak")
public class WPArticleDetailFragment extends BaseWebViewFragment{

	private final String LOGID = "ArticleDetailFragment";
	private HttpConnection mHttpConnection;
	/**
	 * Starts as the selected article from GlobalVariables or the Bundle, then is replaced by the
	 * parsed detail; every click handler reads it.
	 */
	private Article mArticle;
	/**
	 * The first %s takes the application name and the second the article's web link; line breaks
	 * are HTML because the body is HTML.
	 */
	private final String SHARE_EMAIL_BODY = "Hi, <br><br>Just been reading this article on the '%s' app.<br><br>I thought you might be interested to read it too.<br><br>%s";
	private final String SHARE_EMAIL_SUB = "%s app - %s ";
	private final String SHARE_SMS_BODY = "Check out this article !!\n%s";

	/**
	 * HTML fragments built by setupDataIntoTags; they start empty, and mGalleryTag stays empty
	 * when the article has no gallery images.
	 */
	private String mTitleTag = "";
	private String mDescriptionTag = "";
	private String mDateTag = "";
	private String mCommentsTag = "";
	private String mGalleryTag = "";

	/**
	 * True only when onCreateView received a saved Bundle; onActivityCreated then skips the
	 * network request.
	 */
	private boolean isRestoringPreviousState = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before the base view is built, so mArticle and the global state are in place before
		// onActivityCreated reads them.
		onRestorePreviousState(savedInstanceState);//call this function to get HTML data in webview, based on saved values if any
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showLoadingView(true);
		// A restored article already holds its parsed details, so the page is rebuilt from it
		// without a request.
		if(isRestoringPreviousState){
			setupDataIntoTags();
			updateWebViewWithArticlesData();
		}
		else
			requestToGetArticlesDetail();
	}

	/**
	 * Show the header buttons
	 */
	private void setHeaderButtons()
	{
		showReloadButton(true);
		showShareButton(true);
	}

	private void onRestorePreviousState(Bundle inState)
	{
		ALCUtils.debugLog(LOGID, "onRestorePreviousState()");
		// On recreation GlobalVariables is refilled from the Bundle, so later calls that read the
		// WP APIs, theme and restaurant id see the saved values.
		if(inState!=null)
		{
			ALCUtils.debugLog(LOGID, "Restoring previous state");
			isRestoringPreviousState = true;
			mArticle = inState.getParcelable("article");
			GlobalVariables.getInstance().setSelectedArticle(mArticle);
			GlobalVariables.getInstance().setRestaurantId(inState.getString("restaurantId"));
			GlobalVariables.getInstance().setThemeInfo(inState.getParcelable("themeInfo"));
			GlobalVariables.getInstance().setWPAPIs(inState.getParcelable("wpAPI"));
			// Called after setThemeInfo, so it works on the theme info just restored.
			JSONResponseParseHandler parseHandler = new JSONResponseParseHandler(getActivity());
			parseHandler.updateThemeInfo();
		}
		else
		{
			ALCUtils.debugLog(LOGID, "Getting from GlobalVariable");
			mArticle = GlobalVariables.getInstance().getSelectedArticle();
			isRestoringPreviousState = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		ALCUtils.debugLog(LOGID, "onSaveInstanceState()");
		// These keys must match the ones read back in onRestorePreviousState.
		outState.putParcelable("article", mArticle);
		outState.putParcelable("themeInfo", GlobalVariables.getInstance().getThemeInfo());
		outState.putParcelable("wpAPI", GlobalVariables.getInstance().getWPAPIs());
		outState.putString("restaurantId", GlobalVariables.getInstance().getRestaurantId());
		super.onSaveInstanceState(outState);
	}

	private void requestToGetArticlesDetail(){
		ALCUtils.debugLog(LOGID, "requestToGetArticlesDetail() ");
		WPAPI wpAPIs = GlobalVariables.getInstance().getWPAPIs();
		mHttpConnection = new HttpConnection(new ArticleDetailHandler(), getActivity());
		// The server prefix and the article-detail pattern are joined first, then the guid fills
		// the pattern's format placeholder.
		mHttpConnection.get( String.format(wpAPIs.getServer()+wpAPIs.getArticleDetail(), mArticle.getGuid()) );
	}

	private class ArticleDetailHandler extends Handler{
		@Override

		public void handleMessage(Message msg) {
			// HttpConnection reports its progress through these message codes; only DID_SUCCEED
			// carries the response string in msg.obj.
			switch(msg.what){
			case HttpConnection.DID_START:
				showLoadingView(true);
				break;

			case HttpConnection.DID_ERROR:
				showLoadingView(false);
				AlertUtils.showToast(getActivity(), 3);
				break;

			case HttpConnection.DID_SUCCEED:
				String serverResponse = (String) msg.obj;
				ALCUtils.debugLog(LOGID, "---Article detail:---\n" + serverResponse + "\n---End---");

				// The parser takes the current article and returns it with details filled in, or
				// null for a reply it cannot parse.
				mArticle = WPArticlesParser.parseArticleDetails(serverResponse,mArticle);
				if(mArticle != null)
				{
					setupDataIntoTags();
				}
				else
				{
					try
					{
						// The message is looked up by resource name; an exception only loses the
						// toast.
						AlertUtils.showToast(getActivity(), getString(ALCUtils.getResourceId("string", "wp_article_format_error")));
					}catch (Exception e) {
						e.printStackTrace();
					}
					// Falls back to the globally selected article so the click handlers still have
					// an article to read.
					mArticle = GlobalVariables.getInstance().getSelectedArticle();

				}

				showLoadingView(false);
				break;

			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				showLoadingView(false);
				AlertUtils.showToast(getActivity(), 2);
				break;
			}
		}
	}

	private void setupDataIntoTags()
	{
		ALCUtils.debugLog(LOGID, "setupDataIntoTags()");

		// Title and description are inserted into the markup as they are, with the configured font
		// family and colour.
		mTitleTag = String.format("<div style='font-family:titlefont; color:%s; font-size:20px;'>%s</div>", 
				ALCUtils.getColorString(ALCSettings.TITLE_FONT_COLOR), mArticle.getTitle());

		mDescriptionTag = String.format("<div style='font-family:bodyfont; " +
				"color:%s; font-size:14px; line-height:18px;'>%s</div>", 
				ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR),
				mArticle.getDescription());


		// The publication date is reformatted with the "yyyy-MM-dd HH:mm" pattern before display.
		String dateStr = DateUtils.systemFormatDateTime(mArticle.getPubDate(), "yyyy-MM-dd HH:mm");
		mDateTag = String.format("<div style='font-family:Helvetica; font-size:10px; color:%s;'>%s</div>",
				ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR), dateStr);

		// The comments button is always built, for example "Comments (0)". The gallery button is
		// built only for a positive count, so 3 images give "Gallery (3)".
		int galleyImgCount = mArticle.getGallayImageList().size();
		int commentsCount = mArticle.getCommentCount();
		mCommentsTag = String.format("<a href='%s' data-role='button' data-mini='true'>Comments (%d)</a>", "inapp://comments",commentsCount );
		if(galleyImgCount > 0)
		mGalleryTag = String.format("<a href='%s' data-role='button' data-mini='true'>Gallery (%d)</a>", "inapp://gallery", galleyImgCount);
		updateWebViewWithArticlesData();
	}

	private void updateWebViewWithArticlesData(){
		ALCUtils.debugLog(LOGID, "updateWebViewWithArticlesData()");
		// The template's placeholders are filled in this order: two font file names, background
		// colour, two "100%" sizes, then the five fragments. The sizes are passed as arguments
		// because a literal % in the format string would need escaping.
		String finalStr = String.format(getTemplate("article_detail_template"), 
				ALCSettings.TITLE_FONT_FILE_NAME, ALCSettings.DESCRIPTION_FONT_FILE_NAME,
				ALCUtils.getColorString(ALCSettings.BG_COLOR), "100%", "100%",
				mTitleTag, mDateTag, mDescriptionTag, mCommentsTag,
				mGalleryTag);
		// The same temporary file is overwritten on each render and deleted in onDestroy.
		FileLoader.cacheJSONResponseAsFile(finalStr, ALCSettings.ARTICLE_TEMP_HTML);
		try {
			getWebView().loadUrl(FileLoader.getFilePath(ALCSettings.ARTICLE_TEMP_HTML));
		} catch (NullPointerException e) {}
	}

	@Override
	public void onThemeUpdateListener() {
		super.onThemeUpdateListener();
		// Re-renders the page after a theme change.
		updateWebViewWithArticlesData();
	}

	@Override
	protected void onReloadClick() {
		showLoadingView(true);
		// The handler rebuilds the tags and the page when the new reply arrives.
		requestToGetArticlesDetail();
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mArticle.getTitle(), "Reload");
	}

	@Override
	protected void onShareClick() {
		super.onShareClick();
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mArticle.getTitle(), "Share");

		ShareData shareData  = new ShareData();
		// With an app named "News", the body names 'News' and ends with the article's web link.
		String mailBody = String.format(SHARE_EMAIL_BODY, ALCUtils.getApplicationName(),mArticle.getWebLink());
		String mailSubject = String.format(SHARE_EMAIL_SUB, ALCUtils.getApplicationName(), mArticle.getTitle());

		String link = mArticle.getWebLink();
		String smsBody = String.format(SHARE_SMS_BODY, mArticle.getWebLink());

		shareData.setTitle(mArticle.getTitle());
		shareData.setDescription(mArticle.getSynopsis());
		shareData.setLink(link);
		shareData.setMailBody(mailBody);
		shareData.setMailSubject(mailSubject);
		// Left empty so the user picks the recipient.
		shareData.setMailTo("");//Since No email by default
		shareData.setMailAttachment(getMailAttachmentFilePath());
		shareData.setImageURL(mArticle.getFeatureImageBig());
		shareData.setFbImageURL("");
		shareData.setFbShareType(1);
		shareData.setSmsBody(smsBody);
		
		// Creating an object of ShareContactUtils to use common fn.
		ShareContactUtils shareUtils = new ShareContactUtils(getActivity(), shareData);
		shareUtils.showShareOptionView(getActivity(), 1);

	}

	/**
	 * If available, returns file path of downloaded small image size to be attached in email
	 */
	private String getMailAttachmentFilePath(){

		// Returns "" when the article has no small feature image or the copy to the SD card yields
		// an empty path.
		String filePath = "";
		// We are using small image here. If required, use big image as well
		if(mArticle.getFeatureImageSmall().length() > 0){
			// For guid 42 the name is "article42_thumbnail.png".
			String articleImageName = String.format("article%s_thumbnail.png", mArticle.getGuid());
			String localImageFilePath = ImageLoader.getInstance().getBitmapLoacation("", articleImageName);
			// Files copied here are removed by clearSDCardFiles in onDestroy.
			String sdCardFilePath = ImageLoader.getInstance().moveFileToSDCard(localImageFilePath);
			if(sdCardFilePath.length() > 0){
				filePath = sdCardFilePath;
			}
			else
				filePath = "";
		}
		return filePath;
	}

	public void onViewCommentsClick() {
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mArticle.getTitle(), "View Comments");
		Intent commentsIntent = new Intent(getActivity(), WPCommentsActivity.class);
		// The comments screen receives the article guid and the tab name.
		commentsIntent.putExtra("ARTICLE_ID_EXTRA", mArticle.getGuid());
		commentsIntent.putExtra("tab_name", getArguments().getString("tab_name"));
		startActivity(commentsIntent);
	}

	public void onGallaryClick() {
		// The image list is passed through GlobalVariables, and the pager opens at index 0.
		if(mArticle.isGImagesAvailable()){
			GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mArticle.getTitle(), "View Gallery");
			GlobalVariables.getInstance().setArticleImageList(mArticle.getGallayImageList());
			((BelviNorTabActivity)getActivity()).startImagePagedActivity(0, ImagePagedActivity.WP_GALLERY, getArguments().getString("tab_name"));
		}else{
			AlertUtils.showToast(getActivity(), "Gallary Images are not available.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		// Header buttons are set on every resume, and the slide menu button and touch are disabled
		// while this detail is shown.
		setHeaderButtons();
		((BelviNorTabActivity)getActivity()).enableLeftSlideMenuHeaderButton(false);
		((BelviNorTabActivity)getActivity()).disableSlidingMenuTouch();
	}

	@Override
	public void onStop() {
		super.onStop();
		ALCUtils.debugLog(LOGID, "onStop()");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Set on every pause; other code reads this flag after leaving a detail view.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ALCUtils.debugLog(LOGID, "onDestroy()");
		//delete downloaded images
		ImageLoader.getInstance().clearSDCardFiles();
		//Delete temp cached HTML file
		FileLoader.deleteCacheJSONFile(ALCSettings.ARTICLE_TEMP_HTML);
		try{
			getWebView().clearCache(true);
		}catch (Exception e) {}
	}
}
