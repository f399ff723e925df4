/*
 * Shows the "launch_url" page in a WebView with JavaScript on, keeps every link inside that view,
 * and shows a spinner from each page start to its finish. The "webview_type" extra picks the mode.
 * Only CART mode reads the cart count, once per page start, so the stored count follows each page
 * the user moves to.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvinor.util.ALCUtils;

/** A WebView for extra "launch_url"; in CART mode a URL's "cart_count" is kept as preference CART_COUNT. */
@SuppressLint("SetJavaScriptEnabled")
public class DetailsWebViewActivity extends Activity {
	private static final String LOGID = DetailsWebViewActivity.class.getSimpleName();

	public static enum WebViewType {
		CART, RSS, EXTERNAL, TWITTER
	}

	private WebViewType mWebViewType;
	private View mLoadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ALCUtils.getResourceId("layout", "activity_details_webview"));

		// getSerializableExtra returns null when the extra is absent, and the cast of null
		// succeeds, so a missing type just means the CART check below is false.
		mWebViewType = (WebViewType) getIntent().getSerializableExtra("webview_type");
		// Launch type 1 came from a freestyle page link; RESULT_OK tells it to show that page again.
		if (getIntent().getIntExtra("launch_type", 2) == 1) {
			// Set here in onCreate, so the result holds however the activity is later closed. Any
			// other launch type keeps the default RESULT_CANCELED.
			setResult(RESULT_OK);
		}

		mLoadingView = findViewById(ALCUtils.getResourceId("id", "loading_spinner"));
		WebView webView = (WebView) findViewById(ALCUtils.getResourceId("id", "webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load the link itself instead of handing it to
				// another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoadingView.setVisibility(View.VISIBLE);
				if (mWebViewType == WebViewType.CART) {
					updateCartCount(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingView.setVisibility(View.GONE);
			}
		});

		String url = getIntent().getStringExtra("launch_url");
		ALCUtils.debugLog(LOGID, "launch_url: " + url);
		webView.loadUrl(url);
	}

	private void updateCartCount(String url) {
		// getQueryParameter returns the decoded value, or null when the parameter is absent. The
		// value must be a decimal integer for parseInt.
		String count = Uri.parse(url).getQueryParameter("cart_count");
		if (count != null) {
			// For example, a page URL ending "?cart_count=3" stores 3. A URL without the parameter
			// leaves the stored count as it was.
			ALCUtils.getSharedPreference().edit().putInt("CART_COUNT", Integer.parseInt(count)).commit();
		}
	}
}
