package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileLoader;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.Article;
import com.belvinor.parse.WPAPI;
import com.belvinor.parse.WPArticlesParser;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.DateUtils;

/** A Wordpress search's article (GlobalVariables.getSelectedArticle()) in its own activity. */
@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
public class WPArticleSearchDetailActivity extends Activity {

	private static final String LOGID = WPArticleSearchDetailActivity.class.getSimpleName();

	private Article mArticle;
	private WebView mWebView;
	private View mLoadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onCreate()");
		setContentView(ALCUtils.getResourceId("layout", "activity_wp_article_search_detail"));
		mLoadingView = findViewById(ALCUtils.getResourceId("id", "loading_view"));
		mWebView = (WebView) findViewById(ALCUtils.getResourceId("id", "detail_webview"));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(ALCSettings.BG_COLOR);
		mWebView.setWebViewClient(new DetailWebViewClient(this));

		// The caller must set the selected article before starting this activity; its guid builds
		// the request URL.
		mArticle = GlobalVariables.getInstance().getSelectedArticle();
		WPAPI wpAPI = GlobalVariables.getInstance().getWPAPIs();
		new HttpConnection(new ArticleDetailHandler(), this).get(
				String.format(wpAPI.getServer() + wpAPI.getArticleDetail(), mArticle.getGuid()));
	}

	private class ArticleDetailHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HttpConnection.DID_SUCCEED:
					// The parser receives the current article and returns the detailed one, or
					// null when the reply cannot be parsed, in which case the old article is kept.
					Article article = WPArticlesParser.parseArticleDetails((String) msg.obj, mArticle);
					if (article != null) {
						mArticle = article;
					} else {
						AlertUtils.showToast(WPArticleSearchDetailActivity.this,
								getString(ALCUtils.getResourceId("string", "wp_article_format_error")));
					}
					showArticle();
					break;
				case HttpConnection.DID_ERROR:
					AlertUtils.showToast(WPArticleSearchDetailActivity.this, 3);
					// Errors only add a toast; the article held so far is still shown.
					showArticle();
					break;
				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					AlertUtils.showToast(WPArticleSearchDetailActivity.this, 2);
					showArticle();
					break;
			}
		}
	}

	/** Fills article_detail_template as WPArticleDetailFragment does. */
	private void showArticle() {
		// The loading view shown while details load is hidden once rendering starts, whatever the
		// outcome.
		mLoadingView.setVisibility(View.GONE);
		String title = String.format("<div style='font-family:titlefont; color:%s; font-size:20px;'>%s</div>",
				ALCUtils.getColorString(ALCSettings.TITLE_FONT_COLOR), mArticle.getTitle());
		String description = String.format("<div style='font-family:bodyfont; color:%s; font-size:14px; line-height:18px;'>%s</div>",
				ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR), mArticle.getDescription());
		String date = String.format("<div style='font-family:Helvetica; font-size:10px; color:%s;'>%s</div>",
				ALCUtils.getColorString(ALCSettings.DESCRIPTION_FONT_COLOR),
				DateUtils.systemFormatDateTime(mArticle.getPubDate(), "yyyy-MM-dd HH:mm"));
		// %d needs an integral count.
		String comments = String.format("<a href='%s' data-role='button' data-mini='true'>Comments (%d)</a>",
				"inapp://comments", mArticle.getCommentCount());
		String gallery = "";
		// Without gallery images the slot is filled with an empty string, so no gallery button
		// appears.
		if (mArticle.getGallayImageList().size() > 0) {
			gallery = String.format("<a href='%s' data-role='button' data-mini='true'>Gallery (%d)</a>",
					"inapp://gallery", mArticle.getGallayImageList().size());
		}
		// The template's ten placeholders are filled in order: title font file, body font file,
		// background colour, width, height, title, date, description, comments and gallery. Any
		// literal percent sign in the template has to be written as %%.
		String page = String.format(ALCUtils.getTemplateFromResources("article_detail_template"),
				ALCSettings.TITLE_FONT_FILE_NAME, ALCSettings.DESCRIPTION_FONT_FILE_NAME,
				ALCUtils.getColorString(ALCSettings.BG_COLOR), "100%", "100%",
				title, date, description, comments, gallery);
		// The page is written to a file and loaded by its path rather than passed as a string to
		// the WebView.
		FileLoader.cacheJSONResponseAsFile(page, ALCSettings.ARTICLE_TEMP_HTML);
		mWebView.loadUrl(FileLoader.getFilePath(ALCSettings.ARTICLE_TEMP_HTML));
	}

	public void onGallaryClick() {
		GAUtils.trackDetailEvent(getIntent().getStringExtra("tab_name"), mArticle.getTitle(), "View Gallery");
		GlobalVariables.getInstance().setArticleImageList(mArticle.getGallayImageList());
		Intent intent = new Intent(this, ImagePagedActivity.class);
		// The gallery opens at its first image; the image list itself travels through
		// GlobalVariables, not the intent.
		intent.putExtra("SELECTED_IMAGE", 0);
		intent.putExtra(ImagePagedActivity.GALLERY_EXTRA, ImagePagedActivity.WP_GALLERY);
		intent.putExtra("tab_name", getIntent().getStringExtra("tab_name"));
		startActivity(intent);
	}

	public void onViewCommentsClick() {
		GAUtils.trackDetailEvent(getIntent().getStringExtra("tab_name"), mArticle.getTitle(), "View Comments");
		Intent intent = new Intent(this, WPCommentsActivity.class);
		// The guid is passed as the article id for the comments screen.
		intent.putExtra("ARTICLE_ID_EXTRA", mArticle.getGuid());
		intent.putExtra("tab_name", getIntent().getStringExtra("tab_name"));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the temporary page written by showArticle.
		FileLoader.deleteCacheJSONFile(ALCSettings.ARTICLE_TEMP_HTML);
	}
}
