/*
 * Shows the about-us page in the base web view. Data comes from the cached JSON file first and
 * then from the server, and each usable reply fills the event detail template, which is written to
 * a file and loaded by its path. requestToGetAboutUs and the handler share the cached reply text
 * and whether it existed; together these decide whether the loading view and error toasts appear,
 * and whether a new reply replaces the page. The parsed AboutUs is kept in GlobalVariables, so it
 * survives re-creation of the fragment and theme redraws.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.AboutUs;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

/** The about-us page of v2/aboutus.php, drawn into the event detail template. */
@SuppressLint("HandlerLeak")
public class AboutUsFragment extends BaseWebViewFragment {
	private static final String LOGID = AboutUsFragment.class.getSimpleName();
	private static final String ABOUT_US_HTML = "aboutus_temp.html";

	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;

	/**
	 * Set anew by each request and read by AboutUsHandler when the reply arrives. The text is the
	 * version the reply is compared against, and the flag hides the loading view and error toasts
	 * while cached content is already on screen.
	 */
	private String cacheResponse;
	private boolean isCacheAboutUsJsonFileExits = false;

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		// A tab keeps the header title that the detail pages hide.
		((BelviNorTabActivity) getActivity()).showHeaderTitleImage(true);
		showReloadButton(true);

		// Redraws with the new theme before any reload; onThemeUpdateListener clears the flag.
		if (GlobalVariables.getInstance().isAboutThemeUpdatedRequired) {
			onThemeUpdateListener();
		}

		// Coming back from a detail view skips the request once and resets the flag, so returning
		// to the tab does not fetch again.
		if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) {
			// With data already in memory, the page shows at once and the request runs as a silent
			// Reload.
			if (GlobalVariables.getInstance().getAboutUs() != null) {
				loadWebViewWithData();
				requestToGetAboutUs("Reload");
			} else {
				requestToGetAboutUs("Load");
			}
		} else
			GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
	}

	@Override
	protected void onReloadClick() {
		showLoadingView(true);
		requestToGetAboutUs("BReload");
		GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
	}

	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null)
			mHttpConnection = new HttpConnection(getActivity());

		return mHttpConnection;
	}

	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null)
			mJsonResponseParseHandler = new JSONResponseParseHandler(getActivity());

		return mJsonResponseParseHandler;
	}

	/** "Load" shows the cache first, "Reload" applies a changed reply, "BReload" any reply. */
	private void requestToGetAboutUs(String requestType) {
		ALCUtils.debugLog(LOGID, "requestToGetAboutUs() - " + requestType);

		cacheResponse = FileLoader.getCacheJSONResponseFileAsString(FileCache.ABOUTUS_JSON());
		isCacheAboutUsJsonFileExits = cacheResponse != null;

		if (requestType.equalsIgnoreCase("Load")) {
			if (isCacheAboutUsJsonFileExits) {
				AboutUs aboutUs = getJSONResponseParseHandler().parseAboutUsResponse(cacheResponse);
				if (aboutUs != null) {
					GlobalVariables.getInstance().setAboutUs(aboutUs);
					loadWebViewWithData();
				}
			}
		} else if (requestType.equalsIgnoreCase("BReload")) {
			// Forcing the flag false makes the handler show the spinner and errors, and accept any
			// parsed reply even when it matches the cached version.
			isCacheAboutUsJsonFileExits = false;
		}

		getHttpConnection().setHandler(new AboutUsHandler());
		getHttpConnection().get(String.format("%sv2/aboutus.php?rid=%s",
				ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId()));
	}

	private void loadWebViewWithData() {
		AboutUs aboutUs = GlobalVariables.getInstance().getAboutUs();

		// Only the title is HTML-escaped, so characters like < or & in it show as text.
		String titleTag = String.format("<div style='text-align:center; font-family:titlefont; color:%s; font-size:20px;'>%s</div><br>",
				ALCUtils.getColorString(ALCSettings.TITLE_FONT_COLOR), TextUtils.htmlEncode(aboutUs.getTitle()));
		// The description is HTML already.
		String descTag = String.format("<div style='font-family:bodyfont; color:%s; font-size:14px; line-height:18px;'>%s</div>",
				ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR), aboutUs.getDescription());
		String imageTag = "";
		if (aboutUs.getImageURL().length() != 0) {
			imageTag = String.format("<div class='imgBack'><img id='img01' src='%s' style='width:100%%; height:auto;'></div>",
					TextUtils.htmlEncode(aboutUs.getImageURL()));
		}

		// Same argument order as EventDetailFragment: no video, calendar, phone or map tags here.
		String formattedHTML = String.format(getTemplate("event_detail_template"), "75%",
				ALCSettings.TITLE_FONT_FILE_NAME, ALCSettings.DESCRIPTION_FONT_FILE_NAME, ALCUtils.getColorString(ALCSettings.BG_COLOR),
				"", imageTag, "", "", "", titleTag, descTag);
		// The HTML goes to a file through the JSON cache writer and is loaded by path; each redraw
		// overwrites the same file.
		FileLoader.cacheJSONResponseAsFile(formattedHTML, ABOUT_US_HTML);
		getWebView().loadUrl(FileLoader.getFilePath(ABOUT_US_HTML));
	}

	@Override
	public void onThemeUpdateListener() {
		super.onThemeUpdateListener();
		GlobalVariables.getInstance().isAboutThemeUpdatedRequired = false;
		if (GlobalVariables.getInstance().getAboutUs() != null) {
			loadWebViewWithData();
		}
	}

	private class AboutUsHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HttpConnection.DID_START:
				// A cached page is already visible, so the spinner shows only when there was no
				// cache.
				if (!isCacheAboutUsJsonFileExits)
					showLoadingView(true);
				break;
			case HttpConnection.DID_ERROR:
				showLoadingView(false);
				// Errors stay quiet when cached content is showing.
				if (!isCacheAboutUsJsonFileExits)
					AlertUtils.showToast(getActivity(), 3);
				break;
			case HttpConnection.DID_SUCCEED:
				String serverResponse = (String) message.obj;
				ALCUtils.debugLog(LOGID, "---About us---\n" + serverResponse + "\n---End---");
				showLoadingView(false);

				AboutUs aboutUs = getJSONResponseParseHandler().parseAboutUsResponse(serverResponse);
				// A reply that does not parse leaves the page and the cache as they are.
				if (aboutUs != null && !(isCacheAboutUsJsonFileExits
						&& getJSONResponseParseHandler().isServerAndCacheVersionSame(serverResponse, cacheResponse))) {
					FileLoader.cacheJSONResponseAsFile(serverResponse, FileCache.ABOUTUS_JSON());
					GlobalVariables.getInstance().setAboutUs(aboutUs);
					loadWebViewWithData();
				}
				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				showLoadingView(false);
				if (!isCacheAboutUsJsonFileExits)
					AlertUtils.showToast(getActivity(), 2);
				break;
			}
		}
	}
}
