/*
 * Lists WordPress articles in one of three modes: all articles, one category, or search results.
 * The list has a search bar header and a "show more" footer for paging. Each resume, except the
 * one after returning from a detail, and each pull-to-refresh first fetches the WPAPI description
 * from the app server. Only after it is stored in GlobalVariables are the categories (sent to the
 * right slide menu) and page 1 requested, because every article URL is built from it. Article
 * pages go through one shared HttpConnection whose handler is replaced on each request.
 * updateArticles replaces or appends rows by page number, and the footer shows whether more pages
 * remain.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.Article;
import com.belvinor.parse.ArticleInfo;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.WPAPI;
import com.belvinor.parse.WPArticlesParser;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Wordpress tab: v2/wordpress.php names the server; categories go to the right menu, articles page by page. */
@SuppressLint("HandlerLeak")
public class WPArticlesListFragment extends BaseListFragment {

	private static String LOGID = WPArticlesListFragment.class.getSimpleName();

	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;
	private ArrayList<Article> mArticleList = new ArrayList<Article>();
	/**
	 * The page number last reported by the server; "show more" asks for the page after it.
	 */
	private int currentPage = 1;
	/**
	 * Set when an article request goes out and cleared on its reply or failure; it stops repeated
	 * "show more" taps while a page is pending.
	 */
	private boolean isLoading = false;
	// "" shows every category's articles.
	private String mSelectedCatId = "";
	// Not null while search results are shown.
	private String mSearchText = null;
	private EditText mSearchField;
	private View mFooterView;
	private TextView mLoadingText;
	private ProgressBar mLoadingSpinner;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onActivityCreated()");
		setEmptyText(getString(ALCUtils.getResourceId("string", "no_wp_articles")));
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View searchBar = inflater.inflate(ALCUtils.getResourceId("layout", "search_bar"), null, false);
		searchBar.findViewById(ALCUtils.getResourceId("id", "search_main_layout")).setBackgroundDrawable(
				ALCUtils.getWPSearchAndNotificationBarGradient());
		mSearchField = (EditText) searchBar.findViewById(ALCUtils.getResourceId("id", "article_search"));
		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Trimmed here, and an empty result is ignored by performSearch.
					performSearch(mSearchField.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		searchBar.findViewById(ALCUtils.getResourceId("id", "btn_clear")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text alone does not leave search mode; only cancel does.
				mSearchField.setText("");
			}
		});
		searchBar.findViewById(ALCUtils.getResourceId("id", "btn_cancel")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchField.setText("");
				hideSoftKeyboard();
				// Results reload only when search results are showing; otherwise cancel just
				// clears the field and the keyboard.
				if (mSearchText != null) {
					mSearchText = null;
					reloadArticles();
				}
			}
		});
		// The header shifts adapter positions by one, which is why clicks use lv.getItemAtPosition
		// rather than indexing mArticleList.
		getListView().addHeaderView(searchBar, null, false);

		mFooterView = inflater.inflate(ALCUtils.getResourceId("layout", "list_footer"), null, false);
		mLoadingSpinner = (ProgressBar) mFooterView.findViewById(ALCUtils.getResourceId("id", "loading_spinner"));
		mLoadingText = (TextView) mFooterView.findViewById(ALCUtils.getResourceId("id", "footer_text"));
		mLoadingText.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		mFooterView.findViewById(ALCUtils.getResourceId("id", "footer_layout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer acts only when no request is pending and it shows the "show more"
				// text. For example, after page 2 of 5 a tap requests page 3.
				if (!isLoading && mLoadingText.getText().toString().equalsIgnoreCase(
						getString(ALCUtils.getResourceId("string", "show_more_text")))) {
					GAUtils.trackEvent(getArguments().getString("tab_name"), "Show More");
					setListFooterStatus(ALCUtils.FooterStatus.LOADING_POSTS);
					requestToGetArticles(currentPage + 1);
				}
			}
		});
		// The footer starts with no "show more" until the first page reports more pages.
		setListFooterStatus(ALCUtils.FooterStatus.NO_MORE_POSTS);
		// Header and footer are both added before setListAdapter, which older Android versions
		// require.
		getListView().addFooterView(mFooterView, null, false);
		setListAdapter(new ArticleAdapter());
	}

	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		ImageButton rightSlideMenu = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(46, 38);
		rightSlideMenu.setImageResource(ALCUtils.getResourceId("drawable", "btn_right_slider"));
		rightSlideMenu.setVisibility(View.VISIBLE);
		rightSlideMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BelviNorTabActivity) getActivity()).showRightSideMenu();
			}
		});
	}

	/** Called from a right slide menu click with the chosen category row (keys id, title). */
	public void updateWPList(HashMap<String, String> selectedWP) {
		ALCUtils.debugLog(LOGID, "updateWPList() - " + selectedWP.get("id"));
		GAUtils.trackEvent(getArguments().getString("tab_name"), selectedWP.get("title"));
		// Picking a category ends any search, so the category URL is used from now on.
		mSelectedCatId = selectedWP.get("id");
		mSearchText = null;
		mSearchField.setText("");
		reloadArticles();
	}

	private void performSearch(String text) {
		// An empty query does nothing and leaves the current list in place.
		if (text.length() > 0) {
			GAUtils.trackEvent(getArguments().getString("tab_name"), "Search " + text);
			hideSoftKeyboard();
			mSearchText = text;
			reloadArticles();
		}
	}

	private void reloadArticles() {
		// Old rows are cleared and the footer reset before the request, so nothing stale shows
		// while page 1 loads.
		mArticleList.clear();
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		showEmptyTextView(false);
		setListFooterStatus(ALCUtils.FooterStatus.NO_MORE_POSTS);
		showLoadingView(true);
		requestToGetArticles(1);
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		// Ends any pull-to-refresh indicator before leaving the list.
		onPullToRefreshComplete();
		Article article = (Article) lv.getItemAtPosition(position);
		GlobalVariables.getInstance().setSelectedArticle(article);
		GAUtils.trackDetailPageView(getArguments().getString("tab_name"), article.getTitle());
		// Returning from the detail must not reload the list.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
		// Search results open the separate search detail activity; other articles are pushed as a
		// detail fragment inside the tab.
		if (mSearchText != null) {
			Intent intent = new Intent(getActivity(), WPArticleSearchDetailActivity.class);
			intent.putExtra("tab_name", getArguments().getString("tab_name"));
			startActivity(intent);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("tab_type", getArguments().getString("tab_type"));
			bundle.putString("tab_name", getArguments().getString("tab_name"));
			((BelviNorTabActivity) getActivity()).pushDetailFragment(WPArticleDetailFragment.class, bundle, true);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		super.onRefresh(refreshView);
		// A refresh starts over from the WPAPI request, so the categories and page 1 are fetched
		// again too.
		requestToGetWPAPI();
	}

	/** v2/wordpress.php, then the categories and the first page of articles. */
	private void requestToGetWPAPI() {
		ALCUtils.debugLog(LOGID, "requestToGetWPAPI()");
		new HttpConnection(new WPAPIRequestHandler(), getActivity()).get(String.format("%sv2/wordpress.php?rid=%s",
				ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId()));
	}

	private void requestToGetCategories() {
		WPAPI wpAPI = GlobalVariables.getInstance().getWPAPIs();
		new HttpConnection(new CategoriesRequestHandler(), getActivity()).get(wpAPI.getServer() + wpAPI.getCategories());
	}

	private void requestToGetArticles(int page) {
		ALCUtils.debugLog(LOGID, "requestToGetArticles() - " + page);
		WPAPI wpAPI = GlobalVariables.getInstance().getWPAPIs();
		String url;
		// Search wins over category, and category over all articles. For example, with no search,
		// category "5" and page 2, the category pattern is formatted with "5" and 2. Search text
		// is URL-encoded first.
		if (mSearchText != null) {
			url = String.format(wpAPI.getServer() + wpAPI.getSearch(), ALCUtils.toURLEncoder(mSearchText), page);
		} else if (mSelectedCatId.length() > 0) {
			url = String.format(wpAPI.getServer() + wpAPI.getCategoryArticles(), mSelectedCatId, page);
		} else {
			url = String.format(wpAPI.getServer() + wpAPI.getArticles(), page);
		}
		isLoading = true;
		// The handler is replaced before each request on the shared connection, so the reply goes
		// to the new handler.
		getHttpConnection().setHandler(new ArticlesRequestHandler());
		getHttpConnection().get(url);
	}

	/** Page 1 replaces the list, later pages are appended. */
	private void updateArticles(ArticleInfo articleInfo) {
		// Page 1 replaces rows, so a refresh, which does not clear the list first, does not
		// duplicate them.
		if (articleInfo.getCurrentPage() <= 1) {
			mArticleList.clear();
		}
		mArticleList.addAll(articleInfo.getArticleList());
		// The page number is taken from the server's reply, not from the page that was requested.
		currentPage = articleInfo.getCurrentPage();
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		showEmptyTextView(mArticleList.size() == 0);
		// For example, page 2 of 3 shows "show more", while page 3 of 3 shows no more.
		setListFooterStatus(currentPage < articleInfo.getTotalPageCount() ? ALCUtils.FooterStatus.LOAD_MORE_POSTS
				: ALCUtils.FooterStatus.NO_MORE_POSTS);
	}

	private void onRequestFailed(int toastCode) {
		isLoading = false;
		onPullToRefreshComplete();
		showLoadingView(false);
		// With rows already shown, the footer returns to "show more" so the user can retry, and no
		// toast appears; the toast is used only when the list is empty.
		if (mArticleList.size() > 0) {
			setListFooterStatus(ALCUtils.FooterStatus.LOAD_MORE_POSTS);
		} else {
			AlertUtils.showToast(getActivity(), toastCode);
		}
	}

	private class WPAPIRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---Wordpress---\n" + serverResponse + "\n---End---");
					WPAPI wpAPI = getJSONResponseParseHandler().parseWPAPIResponse(serverResponse);
					// Categories and page 1 are requested together once the WPAPI is stored; they
					// use separate connections and handlers.
					if (wpAPI != null) {
						GlobalVariables.getInstance().setWPAPIs(wpAPI);
						requestToGetCategories();
						requestToGetArticles(1);
					} else {
						// A WPAPI reply that cannot be parsed stops the indicators without a toast
						// and leaves isLoading unchanged.
						onPullToRefreshComplete();
						showLoadingView(false);
					}
					break;
				case HttpConnection.DID_ERROR:
					onRequestFailed(3);
					break;
				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					onRequestFailed(2);
					break;
			}
		}
	}

	private class CategoriesRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			// Category failures are ignored, and the menu keeps its previous categories.
			if (message.what == HttpConnection.DID_SUCCEED) {
				List<HashMap<String, String>> categories = WPArticlesParser.parseCategories((String) message.obj);
				// A reply can arrive after the fragment has left its activity; in that case the
				// categories are dropped.
				if (categories != null && getActivity() != null) {
					((BelviNorTabActivity) getActivity()).setRightSlideWPInfo(mSelectedCatId, categories);
				}
			}
		}
	}

	private class ArticlesRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---Articles---\n" + serverResponse + "\n---End---");
					ArticleInfo articleInfo = WPArticlesParser.parseArticles(serverResponse);
					// A reply that cannot be parsed shows a format toast and leaves the list as it
					// was.
					if (articleInfo != null) {
						updateArticles(articleInfo);
					} else {
						AlertUtils.showToast(getActivity(),
								getString(ALCUtils.getResourceId("string", "wp_article_format_error")));
					}
					// Reached for both parse outcomes, so the loading state always ends on a
					// successful HTTP reply.
					isLoading = false;
					onPullToRefreshComplete();
					showLoadingView(false);
					break;
				case HttpConnection.DID_ERROR:
					onRequestFailed(3);
					break;
				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					onRequestFailed(2);
					break;
			}
		}
	}

	private void setListFooterStatus(ALCUtils.FooterStatus loadType) {
		ALCUtils.setFooterStatus(mLoadingText, mLoadingSpinner, loadType);
	}

	/** Article rows in the RSS row layout; thumbnails are cached as article<guid>_thumbnail.png. */
	private class ArticleAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mArticleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mArticleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = getActivity();
			View vi = convertView;
			if (vi == null) {
				// Rows reuse the RSS row layout, inflated with no parent.
				vi = activity.getLayoutInflater().inflate(ALCUtils.getResourceId("layout", "rss_list_snippet"), null);
			}
			Article article = mArticleList.get(position);
			TextView title = (TextView) vi.findViewById(ALCUtils.getResourceId("id", "rss_title"));
			title.setText(Html.fromHtml(article.getTitle()));
			title.setTextColor(ALCSettings.TITLE_FONT_COLOR);
			title.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
			TextView description = (TextView) vi.findViewById(ALCUtils.getResourceId("id", "rss_description"));
			// The synopsis HTML is reduced to plain text and trimmed.
			description.setText(Html.fromHtml(article.getSynopsis()).toString().trim());
			description.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
			TextView date = (TextView) vi.findViewById(ALCUtils.getResourceId("id", "rss_date"));
			date.setText(DateUtils.systemFormatDateTime(article.getPubDate(), "yyyy-MM-dd HH:mm"));
			date.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);

			ImageView thumb = (ImageView) vi.findViewById(ALCUtils.getResourceId("id", "rss_thumbnail"));
			View thumbLayer = vi.findViewById(ALCUtils.getResourceId("id", "rss_thumbnail_layer"));
			// Rows are recycled, so the thumbnail layer is set visible or gone on every bind. An
			// empty small feature image URL hides it.
			if (article.getFeatureImageSmall().length() > 0) {
				thumbLayer.setVisibility(View.VISIBLE);
				// For guid "42" the cached file and the view's tag are "article42_thumbnail.png".
				String imageName = String.format("article%s_thumbnail.png", article.getGuid());
				thumb.setTag(imageName);
				ImageLoader.getInstance().setDefualtStub(ALCUtils.getResourceId("drawable", "ic_blank_img"));
				ImageLoader.getInstance().DisplayImage(article.getFeatureImageSmall(), activity, thumb, imageName,
						new SimpleImageLoadingListener());
			} else {
				thumbLayer.setVisibility(View.GONE);
			}
			return vi;
		}
	}

	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null) {
			mHttpConnection = new HttpConnection(getActivity());
		}
		return mHttpConnection;
	}

	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null) {
			mJsonResponseParseHandler = new JSONResponseParseHandler(getActivity());
		}
		return mJsonResponseParseHandler;
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		setHeaderButtons();
		// A pending theme change recolours the list and redraws its rows once, then the flag is
		// cleared.
		if (GlobalVariables.getInstance().isWPThemeUpdatedRequired) {
			applyTheme();
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			GlobalVariables.getInstance().isWPThemeUpdatedRequired = false;
		}
		// Returning from a detail skips the reload exactly once, because the flag is reset here.
		if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) {
			// The full loading view appears only for an empty list; otherwise existing rows stay
			// visible while the data refreshes.
			if (mArticleList.size() == 0) {
				showLoadingView(true);
			}
			requestToGetWPAPI();
		} else {
			GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
		}
	}
}
