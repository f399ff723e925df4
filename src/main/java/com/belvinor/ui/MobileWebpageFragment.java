/*
 * Loads the target URL of this fragment's tab, which it finds through the tab activity by its
 * "tab_type" argument. The page shows in a WebView with JavaScript on. Links open inside the same
 * view, and a loading view is shown from each page start to its finish. Each resume rebuilds the
 * header with a reload button and applies a pending background colour change.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.belvinor.GlobalVariables;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

/** The tab's web page (its Tab target URL) in a WebView that follows links inside itself. */
@SuppressLint("SetJavaScriptEnabled")
public class MobileWebpageFragment extends Fragment {
	private static final String LOGID = MobileWebpageFragment.class.getSimpleName();

	private WebView mWebView;
	private View mLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_webview_base"), container, false);
		mLoadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
		mWebView = (WebView) view.findViewById(ALCUtils.getResourceId("id", "detail_webview"));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load the link itself rather than handing it to
				// another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingView.setVisibility(View.GONE);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The background is set before loading so any area the page does not cover uses the theme
		// colour.
		mWebView.setBackgroundColor(ALCSettings.BG_COLOR);
		// The tab's target is read and loaded only here. Later resumes do not reload it unless the
		// view is recreated.
		String url = ((BelviNorTabActivity) getActivity()).getRequiredTab(getArguments().getString("tab_type")).getTarget();
		ALCUtils.debugLog(LOGID, "url: " + url);
		mWebView.loadUrl(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		ImageButton reloadButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);
		reloadButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This reloads the page currently shown, which may be a link the user followed
				// rather than the tab's target.
				mWebView.reload();
				GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
			}
		});
		// The flag is cleared after the new colour is applied, so the work happens once per theme
		// change.
		if (GlobalVariables.getInstance().isMWThemeUpdatedRequired) {
			mWebView.setBackgroundColor(ALCSettings.BG_COLOR);
			GlobalVariables.getInstance().isMWThemeUpdatedRequired = false;
		}
	}
}
