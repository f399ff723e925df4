/*
 * Shows the current restaurant's links (website, email, phone, map), fetched from the links API
 * and kept as a cached JSON file. onResume chooses a request mode. requestToGetLinks reads the
 * cache, records whether it exists and starts a GET. LinksHandler parses the reply and hands it to
 * updateLinksInfo, which caches it and refills the adapter when there is no cache or its version
 * differs. Tapping an item acts on its type and sets global flags, so the onResume that follows
 * the launched screen skips the fetch.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.LinksInfo;
import com.belvinor.parse.Tab;
import com.belvinor.ui.adapter.LinksAdapter;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.ShareContactUtils;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class LinksFragment extends BaseListFragment {
	private final String LOGID = LinksFragment.class.getSimpleName();

	/**
	 * Extra keys under which the map screen receives a link's title and address.
	 */
	public static final String TITLE = "title";
	public static final String ADDRESS = "address";

	/**
	 * Compared case-insensitively with Tab.getType(); a type matching none of them opens nothing
	 * but is still reported to analytics.
	 */
	private static final String LINK_TYPE_WEB = "Website";
	private static final String LINK_TYPE_EMAIL = "Email";
	private static final String LINK_TYPE_PHONE = "Phone";
	private static final String LINK_TYPE_MAP = "Map";

	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;
	private LinksInfo mLinksInfo;
	private ArrayList<Tab> mLinksList;

	/**
	 * Cache text read at request time, compared in LinksHandler with the server reply to decide
	 * whether to redraw.
	 */
	private String cacheResponse;
	/**
	 * Decides both whether DID_START shows the loader and whether the server reply is
	 * version-checked before use.
	 */
	private boolean isCacheLinksJsonFileExits = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onActivityCreated()");

		setEmptyText("No Items Added");
	}

	/**
	 * Runs on every resume: clears the host's header buttons, then adds a 37 by 37 reload button
	 * wired to onLinksReload.
	 */
	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();

		ImageButton reloadButton = ((BelviNorTabActivity) getActivity())
				.getHeaderRightBtn1(37, 37);
		reloadButton.setImageResource(ALCUtils.getResourceId("drawable",
				"btn_square_reload"));
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLinksReload();
			}
		});
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		// Set before leaving for a detail screen so the next onResume skips reloading; onResume
		// clears only the fragment flag.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW = true;

		Tab tab = (Tab) lv.getItemAtPosition(position);
		ShareContactUtils shareContactUtils = new ShareContactUtils(
				getActivity());

		if (tab.getType().equalsIgnoreCase(LINK_TYPE_EMAIL)) {
			shareContactUtils.openEmailView(tab.getTarget(), "", "", "", "");
		} else if (tab.getType().equalsIgnoreCase(LINK_TYPE_PHONE)) {
			shareContactUtils.openPhoneDialer(tab.getTarget());
		} else if (tab.getType().equalsIgnoreCase(LINK_TYPE_WEB)) {
			((BelviNorTabActivity) getActivity())
					.startDetailWebViewActivity(tab.getTarget(),
							DetailsWebViewActivity.WebViewType.TWITTER, 2);
		} else if (tab.getType().equalsIgnoreCase(LINK_TYPE_MAP)) {
			Intent linksLocationIntent = new Intent(getActivity(),
					BasicMapActivity.class);
			linksLocationIntent.putExtra("type", "Links");
			linksLocationIntent.putExtra(TITLE, tab.getTitle());
			linksLocationIntent.putExtra(ADDRESS, tab.getTarget());
			startActivity(linksLocationIntent);
		}

		// Requires fragment arguments with a "tab_name" entry, since getArguments() is
		// dereferenced here and in onLinksReload.
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"),
				tab.getType(), "Clicked");
	}

	/**
	 * One connection is reused for all requests; its handler is replaced on each request.
	 */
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

	private LinksAdapter getLinksAdapter() {
		if (getListAdapter() == null)
			setListAdapter(new LinksAdapter(getActivity()));

		return (LinksAdapter) getListAdapter();
	}

	/**
	 * Requires mLinksInfo to be non-null. An empty list only shows the empty text and leaves the
	 * adapter's data as it was.
	 */
	private void setLinksInfoAdapter() {
		ALCUtils.debugLog(LOGID, "setLinksInfoAdapter()");

		mLinksList = mLinksInfo.getLinksList();

		if (mLinksList.size() > 0) {
			showEmptyTextView(false);
			getLinksAdapter().setListData(mLinksList);
			getLinksAdapter().notifyDataSetChanged();
		} else
			showEmptyTextView(true);
	}

	/**
	 * "Load" shows cached links at once if present and still fetches. "Reload" keeps the cache
	 * flag, so the reply is applied only if its version differs. "BReload" clears the flag, so the
	 * reply always replaces the list and cache. Any other string acts like "Reload". Example:
	 * "Load" with a cache fills the list, and a same-version reply changes nothing.
	 */
	private void requestToGetLinks(String requestType) {
		ALCUtils.debugLog(LOGID, "requestToGetLinks() - " + requestType);

		// Read on every call, even "BReload", so cacheResponse is current for the version
		// comparison.
		cacheResponse = FileLoader
				.getCacheJSONResponseFileAsString(FileCache.LINKS_JSON());
		if (cacheResponse != null)
			isCacheLinksJsonFileExits = true;
		else
			isCacheLinksJsonFileExits = false;

		if (requestType.equalsIgnoreCase("Load")) {
			if (isCacheLinksJsonFileExits) {
				ALCUtils.debugLog(LOGID, "--- Cache Links Load ---");

				mLinksInfo = getJSONResponseParseHandler()
						.parseLinksInfoResponse(cacheResponse);
				setLinksInfoAdapter();
			}
		} else if (requestType.equalsIgnoreCase("Reload")) {
			// Keeps the cache state so the server response is compared to it
		} else if (requestType.equalsIgnoreCase("BReload")) {
			isCacheLinksJsonFileExits = false;
		}

		getHttpConnection().setHandler(new LinksHandler());
		getHttpConnection().get(
				String.format("%sv2/links.php?rid=%s",
						ALCSettings.getApiURL(), GlobalVariables.getInstance()
								.getRestaurantId()));
	}

	private void updateLinksInfo(String serverResponse,
			LinksInfo linksInfoObj) {
		ALCUtils.debugLog(LOGID, "updateLinksInfo()");

		// Cached before the list is refilled, so the next "Load" shows this data and the next
		// comparison uses it.
		FileLoader.cacheJSONResponseAsFile(serverResponse,
				FileCache.LINKS_JSON());

		mLinksInfo = linksInfoObj;
		setLinksInfoAdapter();
	}

	public void onLinksReload() {
		// Skipped while a pull-to-refresh is running, so a second request does not overlap it.
		if (!getPullToRefreshListView().isRefreshing()) {
			showLoadingView(true);
			requestToGetLinks("BReload");

			GAUtils.trackEvent(
					getArguments().getString("tab_name"), "Reload");
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull always fetches as "BReload"; the handler ends the refresh on success, error or no
		// network.
		super.onRefresh(refreshView);
		requestToGetLinks("BReload");
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");

		setHeaderButtons();

		if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) {

			// Rows already present mean this fragment has shown links, so it refreshes quietly
			// without the loader.
			if (getLinksAdapter().getCount() > 0) {
				ALCUtils.debugLog(LOGID, "Links already available");

				requestToGetLinks("Reload");
			} else {
				ALCUtils.debugLog(LOGID, "Links not available");

				showLoadingView(true);
				requestToGetLinks("Load");
			}
		} else
			GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		ALCUtils.debugLog(LOGID, "onPause()");
	}

	private class LinksHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			// DID_SUCCEED carries the response String in obj. DID_ERROR and NO_NETWORK_CONNECTIVITY
			// end the refresh, hide the loader and show different toasts.
			switch (message.what) {
			case HttpConnection.DID_START:
				// With a cache, its data is already on screen, so the loader is shown only when
				// there is none.
				if (!isCacheLinksJsonFileExits)
					showLoadingView(true);

				break;
			case HttpConnection.DID_ERROR:
				onPullToRefreshComplete();
				showLoadingView(false);
				AlertUtils.showToast(getActivity(), 3);
				break;
			case HttpConnection.DID_SUCCEED:

				String serverResponse = (String) message.obj;
				ALCUtils.debugLog(LOGID, "---Links---" + "\n" + serverResponse
						+ "\n" + "---End---");

				showLoadingView(false);

				LinksInfo linksInfo = getJSONResponseParseHandler()
						.parseLinksInfoResponse(serverResponse);

				// A reply that fails to parse is only logged; the loader is already hidden and the
				// list keeps its data.
				if (linksInfo != null) {
					if (isCacheLinksJsonFileExits) {
						ALCUtils.debugLog(LOGID,
								"---File already exits in Cache---");

						// Redraws only when the server reply's version differs from the cached
						// one, avoiding a needless adapter refresh.
						if (!getJSONResponseParseHandler()
								.isServerAndCacheVersionSame(serverResponse,
										cacheResponse)) {
							ALCUtils.debugLog(LOGID,
									"---Both version's are not same---");

							updateLinksInfo(serverResponse, linksInfo);
						} else
							ALCUtils.debugLog(LOGID,
									"---Both version's are same---");
					} else {
						ALCUtils.debugLog(LOGID,
								"---File not exits in cache---");

						onPullToRefreshComplete();
						updateLinksInfo(serverResponse, linksInfo);
					}
				} else
					ALCUtils.debugLog(LOGID,
							"Parsing Exception: Invalid JSON response");

				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				onPullToRefreshComplete();
				showLoadingView(false);
				AlertUtils.showToast(getActivity(), 2);
				break;
			}
		}
	}
}
