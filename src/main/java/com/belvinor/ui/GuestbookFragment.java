/*
 * Fetches the restaurant's guest book posts one page at a time into a list with a tap-to-load-more
 * footer, and offers a map frame switched by header buttons. Every request goes through one lazily
 * made HttpConnection, whose handler parses the reply and merges the page into mPostList, the same
 * list object the adapter holds. currentPage, isLoading and hasPosts carry the paging state across
 * footer taps, reloads and failures. The list or map choice lives in GlobalVariables so onResume
 * can restore it, and IS_COMING_FROM_DETAIL_VIEW_FRAGMENT stops a reload when the user returns
 * from a post.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.Post;
import com.belvinor.parse.PostInfo;
import com.belvinor.ui.adapter.GuestbookPostAdapter;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

import java.util.ArrayList;

/** Guest Book tab: the posts of v2/guestbook_posts.php page by page, in a list or map frame. */
@SuppressLint("HandlerLeak")
public class GuestbookFragment extends BaseListFragment {

	private static String LOGID = GuestbookFragment.class.getSimpleName();

	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;
	/**
	 * The adapter is given this very object in onActivityCreated, so pages are merged in place and
	 * only need notifyDataSetChanged. Assigning a new list here would detach it from the adapter.
	 */
	private ArrayList<Post> mPostList = new ArrayList<Post>();
	/**
	 * The last page number the server reported. The footer asks for currentPage + 1.
	 */
	private int currentPage = 1;
	/**
	 * Set when a request is sent and cleared on every reply or failure. It keeps a footer tap from
	 * sending a second page request while one is running.
	 */
	private boolean isLoading = false;
	/**
	 * Becomes true after the first parsed reply, even an empty one, and never goes back. It
	 * decides whether a failure shows a toast or just resets the footer.
	 */
	private boolean hasPosts = false;
	private View mFooterView;
	private TextView mLoadingText;
	private ProgressBar mLoadingSpinner;
	private ImageButton mMapButton;
	private ImageButton mListButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onActivityCreated()");
		setEmptyText(getString(ALCUtils.getResourceId("string", "no_guestbook_posts")));

		mFooterView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(ALCUtils.getResourceId("layout", "list_footer"), null, false);
		mLoadingSpinner = (ProgressBar) mFooterView.findViewById(ALCUtils.getResourceId("id", "loading_spinner"));
		mLoadingText = (TextView) mFooterView.findViewById(ALCUtils.getResourceId("id", "footer_text"));
		mLoadingText.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		mFooterView.findViewById(ALCUtils.getResourceId("id", "footer_layout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer's text doubles as its state: a tap fetches the next page only while
				// it reads the show-more string and no request is running.
				if (!isLoading && mLoadingText.getText().toString().equalsIgnoreCase(
						getString(ALCUtils.getResourceId("string", "show_more_text")))) {
					setListFooterStatus(ALCUtils.FooterStatus.LOADING_POSTS);
					requestToGetGuestbookPosts(currentPage + 1);
				}
			}
		});
		// The footer starts as "no more" until a reply reports more pages.
		setListFooterStatus(ALCUtils.FooterStatus.NO_MORE_POSTS);
		// Added before the adapter is set.
		getListView().addFooterView(mFooterView, null, false);
		// This first call creates the adapter and binds it to mPostList.
		getGuestbookPostAdapter().setListData(mPostList);

		// The map view needs its lifecycle calls forwarded. onResume and onPause below do the
		// same.
		getMapView().onCreate(savedInstanceState);
	}

	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		ImageButton reloadButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);
		reloadButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A reload is ignored while a pull-to-refresh is in progress. Otherwise it shows
				// the spinner and fetches page 1, which replaces the list.
				if (!getPullToRefreshListView().isRefreshing()) {
					showLoadingView(true);
					requestToGetGuestbookPosts(1);
					GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
				}
			}
		});

		mMapButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn2(40, 37);
		mMapButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_map_switch"));
		mMapButton.setVisibility(View.VISIBLE);
		mMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAUtils.trackEvent(getArguments().getString("tab_name"), "Map");
				showGuestbookMap();
			}
		});

		mListButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn3(40, 37);
		mListButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_list_switch"));
		mListButton.setVisibility(View.VISIBLE);
		mListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAUtils.trackEvent(getArguments().getString("tab_name"), "List");
				showGuestbookList();
			}
		});
	}

	private void showGuestbookMap() {
		// Stored so that onResume reopens the map frame. Sliding-menu touch stays off while the
		// map shows until showGuestbookList turns the menu back on.
		GlobalVariables.getInstance().setCurrentGuestbookState("map.state");
		mMapButton.setEnabled(false);
		mListButton.setEnabled(true);
		((BelviNorTabActivity) getActivity()).disableSlidingMenuTouch();
		showMapFrame();
	}

	private void showGuestbookList() {
		GlobalVariables.getInstance().setCurrentGuestbookState("branch.state");
		mMapButton.setEnabled(true);
		mListButton.setEnabled(false);
		// In the "tabs" layout the sliding menu is not turned back on.
		if (!((BelviNorTabActivity) getActivity()).getCurrentLayoutType().equalsIgnoreCase("tabs")) {
			((BelviNorTabActivity) getActivity()).enableSlidingMenu();
			((BelviNorTabActivity) getActivity()).enableLeftSlidingMenu();
		}
		showListFrame();
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		onPullToRefreshComplete();
		// The adapter is backed by mPostList, so the clicked item is a Post whose fields are
		// copied into the detail fragment's arguments.
		Post post = (Post) lv.getItemAtPosition(position);
		Bundle bundle = new Bundle();
		bundle.putString("tab_type", getArguments().getString("tab_type"));
		bundle.putString("tab_name", getArguments().getString("tab_name"));
		bundle.putString("pid", post.getPid());
		bundle.putInt("Position", position);
		bundle.putString("post_description", post.getDescription());
		bundle.putString("post_image_url", post.getThumbImageUrl());
		bundle.putString("post_user_image", post.getUserImageUrl());
		bundle.putString("post_duration", post.getPostTime());
		bundle.putString("user_name", post.getUsername());
		((BelviNorTabActivity) getActivity()).pushDetailFragment(GuestbookDetailFragment.class, bundle, true);
		// With this flag set, the next onResume skips the automatic reload and only refetches if a
		// comment counter was left set.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		super.onRefresh(refreshView);
		// Pull-to-refresh always starts again at page 1, which clears the list in updatePosts.
		requestToGetGuestbookPosts(1);
	}

	private GuestbookPostAdapter getGuestbookPostAdapter() {
		if (getListAdapter() == null) {
			setListAdapter(new GuestbookPostAdapter(getActivity()));
		}
		return (GuestbookPostAdapter) getListAdapter();
	}

	private void requestToGetGuestbookPosts(int page) {
		ALCUtils.debugLog(LOGID, "requestToGetGuestbookPosts() - " + page);
		isLoading = true;
		// A new handler is set for every request, so each reply is routed to this fragment's
		// parsing and paging logic.
		getHttpConnection().setHandler(new GuestbookPostsRequestHandler());
		// The API base URL is joined directly to "v2/...", so it must end with a slash.
		getHttpConnection().get(String.format("%sv2/guestbook_posts.php?rid=%s&page=%s", ALCSettings.getApiURL(),
				GlobalVariables.getInstance().getRestaurantId(), page));
	}

	/** Page 1 replaces the list, later pages are appended. */
	private void updatePosts(PostInfo postInfo) {
		// Page 0 is treated like page 1. For example, page 2 of 3 is appended, sets currentPage to
		// 2 and shows "load more"; page 3 of 3 shows "no more".
		if (postInfo.getCurrentPage() <= 1) {
			mPostList.clear();
		}
		mPostList.addAll(postInfo.getPostList());
		currentPage = postInfo.getCurrentPage();
		hasPosts = true;
		getGuestbookPostAdapter().notifyDataSetChanged();
		// The empty text appears only when the list is still empty after the merge, such as an
		// empty page 1.
		showEmptyTextView(mPostList.size() == 0);
		setListFooterStatus(currentPage < postInfo.getTotalPageCount() ? ALCUtils.FooterStatus.LOAD_MORE_POSTS
				: ALCUtils.FooterStatus.NO_MORE_POSTS);
	}

	private void onRequestFailed(int toastCode) {
		isLoading = false;
		onPullToRefreshComplete();
		showLoadingView(false);
		// With posts already shown, the footer goes back to "load more" so the user can retry the
		// same page. Without posts, a toast is the only feedback.
		if (hasPosts) {
			setListFooterStatus(ALCUtils.FooterStatus.LOAD_MORE_POSTS);
		} else {
			AlertUtils.showToast(getActivity(), toastCode);
		}
	}

	private class GuestbookPostsRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---Guestbook posts---\n" + serverResponse + "\n---End---");
					PostInfo postInfo = getJSONResponseParseHandler().parseGuestBookPostsResponse(serverResponse);
					// A reply that does not parse leaves the list unchanged but still ends the
					// loading state below.
					if (postInfo != null) {
						updatePosts(postInfo);
					}
					isLoading = false;
					onPullToRefreshComplete();
					showLoadingView(false);
					break;
				case HttpConnection.DID_ERROR:
					// Toast code 3 is used for a failed request and code 2 when there is no
					// network.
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
		getMapView().onResume();
		// Any state other than "map.state", including the list state, shows the list.
		if (GlobalVariables.getInstance().getCurrentGuestbookState().equalsIgnoreCase("map.state")) {
			showGuestbookMap();
		} else {
			showGuestbookList();
		}

		// A fresh visit always refetches page 1. The spinner covers the screen only when no posts
		// exist yet, so an existing list stays visible while it refreshes.
		if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) {
			if (!hasPosts) {
				showLoadingView(true);
			}
			requestToGetGuestbookPosts(1);
		} else {
			// Cleared so that the next ordinary resume reloads again.
			GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
			// A comment added in the detail view changed a post's count.
			if (GlobalVariables.getInstance().getCommentCounter() != null) {
				GlobalVariables.getInstance().setCommentCounter(null);
				requestToGetGuestbookPosts(1);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getMapView().onPause();
	}
}
