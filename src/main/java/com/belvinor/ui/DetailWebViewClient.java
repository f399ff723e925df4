package com.belvinor.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvinor.GlobalVariables;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.ShareContactUtils;

/**
 * The Class DetailWebViewClient is used to handle and perform operations
 * for application specific URLs.
 */
public class DetailWebViewClient extends WebViewClient {
	/** The LOGID. */
	private final String LOGID = DetailWebViewClient.class.getSimpleName();

	/** The object mShareContactUtils to manage Share and Contact tasks. */
	private ShareContactUtils mShareContactUtils;

	/** Local Activity object. */
	private Activity activity;

	/**
	 * Instantiates a detail web view client.
	 *
	 * @param activity
	 *            Activity object is passed to handle Activity specific actions.
	 */
	public DetailWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		ALCUtils.debugLog(LOGID, "shouldOverrideUrlLoading()");
		ALCUtils.debugLog(LOGID, "URL :" + url);

		// This is set before any prefix check, so it holds even for URLs that match no branch.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;

		// A new helper is built on each tap, bound to the activity given to the constructor.
		mShareContactUtils = new ShareContactUtils(this.activity);

		/* Open urls within app */
		if (url.startsWith("file:///android_res/raw/")) {
			url = url.substring("file:///android_res/raw/".length());
		}
		if (url.startsWith("mailto")) {
			// The address is everything after the first colon; subject, body and the other fields
			// are passed as empty strings.
			final String mailTo = url.substring(url.indexOf(':') + 1);
			mShareContactUtils.openEmailView(mailTo, "", "", "", "");
		} else if (url.startsWith("tel")) {
			// For example, "tel://123" and "tel:123" both give "123".
			final String tel = url.substring(url.indexOf(':') + 1).replaceFirst("^//", "");
			mShareContactUtils.openPhoneDialer(tel);
		} else if (url.startsWith("inapp://gallery")) {
			// Gallery and comments links are served by both hosts: in the tab activity by the
			// fragment tagged "Wordpress", otherwise by the search detail activity. Any other host
			// does nothing.
			if (this.activity instanceof BelviNorTabActivity) {
				((WPArticleDetailFragment) ((BelviNorTabActivity) this.activity)
						.getSupportFragmentManager().findFragmentByTag(
								"Wordpress")).onGallaryClick();
			} else if (this.activity instanceof WPArticleSearchDetailActivity) {
				((WPArticleSearchDetailActivity) activity).onGallaryClick();
			}
		} else if (url.startsWith("inapp://comments")) {
			if (this.activity instanceof BelviNorTabActivity) {
				((WPArticleDetailFragment) ((BelviNorTabActivity) this.activity)
						.getSupportFragmentManager().findFragmentByTag(
								"Wordpress")).onViewCommentsClick();
			} else if (this.activity instanceof WPArticleSearchDetailActivity) {
				((WPArticleSearchDetailActivity) activity).onViewCommentsClick();
			}
		} else if (url.startsWith("inapp://openCalendar")) {
			((EventDetailFragment) ((BelviNorTabActivity) this.activity)
					.getSupportFragmentManager().findFragmentByTag(
							"Event")).onLinkSaveInCalenderClick();
		} else if (url.startsWith("inapp://openMapEvent")) {
			((EventDetailFragment) ((BelviNorTabActivity) this.activity)
					.getSupportFragmentManager().findFragmentByTag(
							"Event")).onLinkOpenMapClick();
		} else if (url.startsWith("inapp://openMapDirectory")) {

			// The map handler is looked up under "Directory" first; when that result is not a
			// MenuDetailFragment (a null result included), the fragment tagged "Favorite" is used.
			Fragment f = ((BelviNorTabActivity) this.activity)
					.getSupportFragmentManager().findFragmentByTag(
							"Directory");
			if (f instanceof MenuDetailFragment) {
				((MenuDetailFragment) f).onLinkOpenMapClick();
			} else {
				((MenuDetailFragment) ((BelviNorTabActivity) this.activity)
						.getSupportFragmentManager().findFragmentByTag(
								"Favorite")).onLinkOpenMapClick();
			}
		} else if (url.startsWith("inapp://customiseOrder")) {

			// The same fallback as the map link, here from the "Menu" tag to the "Favorite" tag.
			Fragment f = ((BelviNorTabActivity) this.activity)
					.getSupportFragmentManager().findFragmentByTag(
							"Menu");
			if (f instanceof MenuDetailFragment) {
				((MenuDetailFragment) f).onLinkCustomisedOrderClick();
			} else {
				((MenuDetailFragment) ((BelviNorTabActivity) this.activity)
						.getSupportFragmentManager().findFragmentByTag(
								"Favorite")).onLinkCustomisedOrderClick();
			}

		} else {
			if (url.startsWith("media")) {
				url = url.substring(url.indexOf(':') + 1);
			}

			/* Open urls outside app */
			if (url.contains("www.youtube.com")) {
				// The id parsed from the URL is sent both in the vnd.youtube URI and as the
				// VIDEO_ID extra.
				final String videoId = ALCUtils.parseYoutubeVideoId(url);
				ALCUtils.debugLog(LOGID, "videoId : " + videoId);
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("vnd.youtube:" + videoId));
					intent.putExtra("VIDEO_ID", videoId);
					this.activity.startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					// If no app can handle the video intent, the link opens as a web page.
					ALCUtils.debugLog(LOGID, "ActivityNotFoundException");
					this.launchWebViewWithURL(url);
				}
			} else {
				this.launchWebViewWithURL(url);
			}
		}

		// Returning true means the WebView never loads a tapped URL itself, whichever branch ran.
		return true;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		ALCUtils.debugLog(LOGID, "Resource: " + url);
		// This only logs the resource URL; loading is left to the default behaviour.
		super.onLoadResource(view, url);
	}

	/**
	 * Launch ALCWebView with specific URL.
	 *
	 * @param url
	 *            URL to Load on ALCWebView.
	 */
	private void launchWebViewWithURL(String url) {
		ALCUtils.debugLog(LOGID, "launchWebViewWithURL :" + url);
		// This exact asset-folder URL, compared case-insensitively, opens nothing.
		if (!url.equalsIgnoreCase("file:///android_asset/webkit/")) {
			// From the tab activity the page opens through the activity's own launcher, with the
			// EXTERNAL type and the value 2.
			if (this.activity instanceof BelviNorTabActivity) {
				((BelviNorTabActivity) this.activity).startDetailWebViewActivity(url,
						DetailsWebViewActivity.WebViewType.EXTERNAL,
						2);
			} else {
				// The search detail activity opens the page the same way, without a result.
				this.activity.startActivity(new Intent(this.activity, DetailsWebViewActivity.class)
						.putExtra("launch_url", url).putExtra("webview_type", DetailsWebViewActivity.WebViewType.EXTERNAL));
			}
		}
	}
}
