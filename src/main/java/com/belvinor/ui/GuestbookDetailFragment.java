/*
 * Shows one guestbook post with its comments in a pull-to-refresh list, fetches comment pages from
 * the server, and lets a user signed in with Facebook add a comment. Row 0 of the adapter's list
 * is the post itself, built from the fragment arguments. Comment pages are appended after it, and
 * a page-1 reply trims the list back to that row. Paging state is held in currentPage,
 * mPostCommentInfo and the footer text: a footer click raises the page before the request, and the
 * failure paths roll it back. The one lazily created HttpConnection gets a new handler before each
 * request, and the compose box opens only once a Facebook session and profile are available.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvinor.GlobalVariables;
import com.belvinor.facebook.AsyncFacebookRunner;
import com.belvinor.facebook.DialogError;
import com.belvinor.facebook.Facebook;
import com.belvinor.facebook.FacebookError;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.PostComment;
import com.belvinor.parse.PostCommentInfo;
import com.belvinor.ui.adapter.GuestbookCommentAdapter;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshListView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.ShareContactUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class GuestbookDetailFragment extends BaseListFragment {

	private static String LOGID = GuestbookDetailFragment.class.getSimpleName();

	private ImageView mVline;
	// Page number that is requested next or was loaded last; it starts at 1 and is reset to 1 by a
	// pull-to-refresh and after a comment is added successfully.
	public int currentPage = 1;
	// Stays -1 until a reply with at least one comment arrives; after that it only drives the
	// footer choice and the debug log.
	public int totalPageCount = -1;
	private View mLoadingView = null;
	private TextView mEmptyText = null;
	private RelativeLayout mMainLayout;
	// Set in onActivityCreated and cleared in onDestroyView, so a theme update re-applies colours
	// only while the views exist.
	private boolean isActivityCreatedCalled = false;
	// The footer click requests a page only while this is false; updateCommentsInfo sets it to
	// false after a page that has comments.
	private boolean isPostCommentsLoading = false;
	private ImageButton mPostButton;
	private View mAddPostView;
	private View mFooterView;
	private ScrollView mAddPostScrollView;
	private TextView mLoadingText;
	private ProgressBar mLoadingSpinner;
	private View mFooterMainLayout;
	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;
	private ArrayList<PostComment> mPostCommentList;

	// Last page info that parsed successfully, or null before any reply; resetFooterAndCurrentPage
	// restores the page and the footer from it.
	private PostCommentInfo mPostCommentInfo;
	// Post Fields
	private ImageView mPostImage;
	private EditText mPostDescription;
	private ToggleButton mLocationToggle;

	private ShareContactUtils shareContactUtils;

	// One map reused on each update and filled with the keys postID, commentCount and Position
	// before it is passed to GlobalVariables.
	private HashMap<String, Object> commentCountMap = new HashMap<String, Object>();

	// Footer states passed to setListFooterStatus.
	public static final int LOAD_MORE_POSTS = 0;
	public static final int LOADING_POSTS = 1;
	public static final int NO_MORE_POSTS = 2;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_guestbook"), container, false);
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup) lv.getParent();
		final int childCount = parent.getChildCount();
		// The plain ListView from the layout is swapped, at the same child index and with the same
		// layout params, for an inflated PullToRefreshListView, so the surrounding layout keeps
		// its order; the loop breaks at once because removing and adding children changes the
		// indexes.
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (child == lv) {
				parent.removeViewAt(i);
				mPullToRefreshListView = (PullToRefreshListView) inflater.inflate(ALCUtils.getResourceId("layout", "fragment_list"), null);
				parent.addView(mPullToRefreshListView, i, lv.getLayoutParams());
				break;
			}
		}
		setupViews(view);
		return view;
	}

	private void setupViews(View view) {
		// Registers this fragment as the refresh listener, so a pull calls onRefresh below.
		getPullToRefreshListView().setOnRefreshListener(this);
		mMainLayout = (RelativeLayout) view.findViewById(ALCUtils.getResourceId("id", "main_layout"));

		mVline = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "vline"));
		FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) mVline.getLayoutParams();
		fParams.width = ALCUtils.dpToPixels(64);
		mVline.setLayoutParams(fParams);

		mLoadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
		mEmptyText = (TextView) view.findViewById(ALCUtils.getResourceId("id", "empty_id"));
		mAddPostView = view.findViewById(ALCUtils.getResourceId("id", "add_post_frame"));
		mAddPostScrollView = (ScrollView) view.findViewById(ALCUtils.getResourceId("id", "post_scrollview"));
		mPostImage = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "post_image"));
		mPostDescription = (EditText) view.findViewById(ALCUtils.getResourceId("id", "post_description"));
		mLocationToggle = (ToggleButton) view.findViewById(ALCUtils.getResourceId("id", "location_toggle"));
		mPostButton = (ImageButton) view.findViewById(ALCUtils.getResourceId("id", "btn_post"));
		// The compose box takes text only, so the image and location controls are hidden.
		mPostImage.setVisibility(View.GONE);
		mLocationToggle.setVisibility(View.GONE);

		// Footer UI
		mFooterView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(ALCUtils.getResourceId("layout", "list_footer"), null, false);
		mLoadingSpinner = (ProgressBar) mFooterView.findViewById(ALCUtils.getResourceId("id", "loading_spinner"));
		mLoadingSpinner.setVisibility(View.GONE);
		mLoadingText = (TextView) mFooterView.findViewById(ALCUtils.getResourceId("id", "footer_text"));
		mLoadingText.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		mFooterMainLayout = mFooterView.findViewById(ALCUtils.getResourceId("id", "footer_layout"));
	}

	@Override
	protected void applyTheme() {
		mMainLayout.setBackgroundColor(ALCSettings.BG_COLOR);
		// A transparent selector and no divider let the comment rows and the themed background
		// show through; the colours come from ALCSettings, which is why onThemeUpdateListener
		// calls this again.
		getListView().setSelector(new ColorDrawable(0));
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		mEmptyText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		mEmptyText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
	}

	@Override
	protected void showLoadingView(boolean visibility) {
		mLoadingView.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void setEmptyText(String text) {
		mEmptyText.setText(text);
	}

	@Override
	protected void showEmptyTextView(boolean visibility) {
		mEmptyText.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onActivityCreated()");
		// Apps Tab Theme
		((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		applyTheme();

		this.isActivityCreatedCalled = true;

		setEmptyText(getString(ALCUtils.getResourceId("string", "no_posts_available")));

		// The footer is added before setAdapterToGuestbookCommensList sets the adapter, because
		// older Android versions accept footer views only before an adapter is set.
		getListView().addFooterView(mFooterView, null, true);
		mAddPostScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the area around the compose box closes it and keeps the typed text;
				// returning false lets the scroll view still handle the touch.
				hidePostView(false);
				return false;
			}
		});

		mPostButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				GAUtils.trackEvent(getArguments().getString("tab_name"),
						String.format("Send Comment for Post <%s>", getArguments().getString("pid")));

				String desc = mPostDescription.getText().toString();
				if (!TextUtils.isEmpty(desc)) {
					// These keys are the ones FBLoginDialogListener stores after login; if it
					// never ran, each value is an empty string.
					String username = ALCUtils.getSharedPreference().getString("fb_username", "");
					String userId = ALCUtils.getSharedPreference().getString("fb_username_id", "");
					String profilePicUrl = ALCUtils.getSharedPreference().getString("fb_profile_pic_url", "");

					requestToAddNewComment(desc, username, userId, profilePicUrl);
				} else {
					AlertUtils.showToast(getActivity(), "Please enter comment");
				}
			}
		});
		mFooterMainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ALCUtils.debugLog(LOGID, "Footer Click()");

				String footerText = mLoadingText.getText().toString();
				// A click loads more only while the footer shows the show-more string; while it
				// shows the loading text, or the text is hidden, the click does nothing.
				if (footerText.equalsIgnoreCase(getString(ALCUtils.getResourceId("string", "show_more_text")))) {
					if (!isPostCommentsLoading) {
						GAUtils.trackEvent(getArguments().getString("tab_name"),
								String.format("Load More Comments for Post <%s>", getArguments().getString("pid")));

						// The footer shows loading, the page is raised, then the request is sent.
						// If page 2 was loaded last, the request asks for page=3, and a failure
						// brings currentPage back to 2 in resetFooterAndCurrentPage.
						setListFooterStatus(LOADING_POSTS);
						currentPage++;
						requestToGetGuestbookCommentForPost();
					}
				}
			}
		});

		// The list is seeded with the post row before page 1 is requested, so the first reply has
		// a row 0 to keep.
		setAdapterToGuestbookCommensList();
		requestToGetGuestbookCommentForPost();
	}

	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();

		// Called from onResume, so the header button and its click handler are rebuilt each time
		// the fragment resumes.
		ImageButton addPostButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn2(40, 37);
		addPostButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_write_comment"));
		addPostButton.setVisibility(View.VISIBLE);
		addPostButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				GAUtils.trackEvent(getArguments().getString("tab_name"),
						String.format("Add Comment for Post <%s>", getArguments().getString("pid")));

				// A new ShareContactUtils is made on each click and kept in the field, because
				// onFacebookAuthenticationClick and FBLoginDialogListener use the same instance
				// later.
				shareContactUtils = new ShareContactUtils(getActivity());
				shareContactUtils.initFB(false);
				// validate session if available, if not show alert
				if (shareContactUtils.sessionValid(6)) {
					showPostView();
				} else {

					// show alert to authenticate
					showAuthenticationAlert();
				}
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		super.onRefresh(refreshView);
		// Starting again at page 1 makes updateCommentsInfo trim the list back to the post row
		// before it adds the fresh comments.
		currentPage = 1;
		requestToGetGuestbookCommentForPost();
	}

	/*
	 * Method to set Adapter to Comments List
	 */
	private void setAdapterToGuestbookCommensList() {
		showEmptyTextView(false);
		// The first row is the post itself; comment rows from the server are added after it.
		mPostCommentList = new ArrayList<PostComment>();
		mPostCommentList.add(getFirstRowAsHeader());
		getGuestbookCommentAdapter().setListData(mPostCommentList);
		getGuestbookCommentAdapter().notifyDataSetChanged();
	}

	// clearContent is true only after a comment was added; a touch outside the box or sending a
	// comment closes it with the text kept, so a failed send can be retried.
	private void hidePostView(boolean clearContent) {
		mAddPostView.setVisibility(View.GONE);
		hideSoftKeyboard();
		if (clearContent) {
			mPostDescription.setText("");
		}
	}

	private void showPostView() {
		ALCUtils.debugLog(LOGID, "showPostView()");
		mAddPostView.setVisibility(View.VISIBLE);
		// Focus moves to the field first, so the soft keyboard opens for it.
		mPostDescription.requestFocus();
		showSoftKeyboard();
	}

	// Handles the Facebook login dialog: on completion it saves the session, fetches the "me"
	// profile, stores the name, id and picture URL in shared preferences, and then opens the
	// compose box. A cancel or a dialog error does nothing visible.
	private class FBLoginDialogListener implements Facebook.DialogListener {

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Bundle values) {
			showLoadingView(true);
			shareContactUtils.saveSession();
			// The profile callbacks reach views only through runOnUiThread, both here and in
			// onProfileRequestFailed.
			shareContactUtils.facebookShare.asyncRequestToPost("me", "GET", new AsyncFacebookRunner.RequestListener() {

				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					onProfileRequestFailed();
				}

				@Override
				public void onIOException(IOException e, Object state) {
					onProfileRequestFailed();
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					onProfileRequestFailed();
				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {
					onProfileRequestFailed();
				}

				@Override
				public void onComplete(final String response, Object state) {
					// A null parse result is handled like a failed request.
					final HashMap<String, String> userInfo = getJSONResponseParseHandler().parseFBUserInfo(response);
					if (userInfo != null) {
						// Each value is committed with its own edit; these keys are read back by
						// the send button in onActivityCreated.
						ALCUtils.getSharedPreference().edit().putString("fb_username", userInfo.get("fb_username")).commit();
						ALCUtils.getSharedPreference().edit().putString("fb_username_id", userInfo.get("fb_username_id")).commit();
						ALCUtils.getSharedPreference().edit().putString("fb_profile_pic_url", userInfo.get("fb_profile_pic_url")).commit();
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showLoadingView(false);
								showPostView();
							}
						});
					} else {
						onProfileRequestFailed();
					}
				}

			}, values);
		}

		// Without the profile the compose box stays closed; the loading view goes and the user is told.
		private void onProfileRequestFailed() {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showLoadingView(false);
					AlertUtils.showToast(getActivity(), "Unable to get your Facebook profile, Please try again later.");
				}
			});
		}

		@Override
		public void onError(DialogError e) {
		}

		@Override
		public void onFacebookError(FacebookError e) {
		}
	}

	// Builds the map from the pid argument, the comment count from the add-comment reply and the
	// Position argument, then hands it to GlobalVariables.setCommentCounter.
	private void updateCommentCounter(String commentCount) {
		String postID = getArguments().getString("pid");
		commentCountMap.put("postID", postID);
		commentCountMap.put("commentCount", commentCount);
		// Position of the post in the parent list
		commentCountMap.put("Position", getArguments().getInt("Position"));
		GlobalVariables.getInstance().setCommentCounter(commentCountMap);
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPostDescription.getWindowToken(), 0);
	}

	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mPostDescription, InputMethodManager.SHOW_IMPLICIT);
	}

	// Creates the adapter on first use; setAdapterToGuestbookCommensList makes that first call,
	// which comes after the footer is attached.
	private GuestbookCommentAdapter getGuestbookCommentAdapter() {
		if (getListAdapter() == null) {
			setListAdapter(new GuestbookCommentAdapter(getActivity()));
		}
		return ((GuestbookCommentAdapter) getListAdapter());
	}

	/*
	 * Method to get First Row as Header of ListView
	 */
	private PostComment getFirstRowAsHeader() {
		// Maps the fragment arguments onto a PostComment for row 0, with the post id stored as the
		// cid.
		PostComment pComment = new PostComment();
		pComment.setDescription(getArguments().getString("post_description"));
		pComment.setUserImageUrl(getArguments().getString("post_image_url"));
		pComment.setCid(getArguments().getString("pid"));
		pComment.setDateTime(getArguments().getString("post_duration"));
		pComment.setUsername(getArguments().getString("user_name"));
		pComment.setPostUserImageUrl(getArguments().getString("post_user_image"));
		return pComment;
	}

	/*
	 * Method to request Server to get Guest book Comment List
	 */
	private void requestToGetGuestbookCommentForPost() {
		ALCUtils.debugLog(LOGID, "requestToGetGuestbookCommentForPost()");
		// With currentPage 2 the URL is the API base followed by
		// v2/guestbook_comments.php?rid=<restaurant id>&page=2&pid=<post id>.
		getHttpConnection().setHandler(new GuestBookCommentRequestHandler());
		getHttpConnection().get(
				String.format("%sv2/guestbook_comments.php?rid=%s&page=%s&pid=%s", ALCSettings.getApiURL(),
						GlobalVariables.getInstance().getRestaurantId(), currentPage, getArguments().getString("pid")));
	}

	/*
	 * Method to send Comment to server
	 */
	private void requestToAddNewComment(String desc, String username, String userId, String profilePic) {

		ALCUtils.debugLog(LOGID, desc + "\n" + username + "\n" + userId + "\n" + profilePic);
		// The box is hidden without clearing the text, and the loading view stays up until the add
		// handler or the list reload hides it.
		hidePostView(false);
		showLoadingView(true);
		getHttpConnection().setHandler(new AddNewPostCommentHandler());
		List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
		// Sent as form fields: restaurant and post id, the comment text and the stored Facebook
		// identity.
		postData.add(new BasicNameValuePair("rid", GlobalVariables.getInstance().getRestaurantId()));
		postData.add(new BasicNameValuePair("pid", getArguments().getString("pid")));
		postData.add(new BasicNameValuePair("Description", desc));
		postData.add(new BasicNameValuePair("Username", username));
		postData.add(new BasicNameValuePair("UserID", userId));
		postData.add(new BasicNameValuePair("UserType", "1"));
		postData.add(new BasicNameValuePair("UserImageUrl", profilePic));
		getHttpConnection().post(String.format("%sv2/guestbook_add_comment.php", ALCSettings.getApiURL()), postData, null);
		ALCUtils.debugLog("requestToAddNewComment",
				String.format("%sv2/guestbook_add_comment.php", ALCSettings.getApiURL() + postData));
	}

	// Created in requestToGetGuestbookCommentForPost, whose callers shown here all run on the UI
	// thread, so handleMessage can update views directly.
	private class GuestBookCommentRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			// A what of 0 marks the start, and 2 carries the reply string in obj. 1 and 3 are
			// failure paths that roll back the page and show different toasts.
			// A reply after the user left the screen is dropped.
			if (getView() == null)
				return;
			switch (message.what) {
				case HttpConnection.DID_START:
					showLoadingView(true);
					break;

				// A reply that cannot be parsed rolls the page back just like a failed request.
				case HttpConnection.DID_SUCCEED:
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---SUCCESS Comments: Response Start---\n" + serverResponse + "\n---Response End---");
					PostCommentInfo postCommentInfo = getJSONResponseParseHandler().parseGuestBookCommentsResponse(serverResponse);
					if (postCommentInfo != null) {
						updateCommentsInfo(serverResponse, postCommentInfo);
					} else {
						ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
						resetFooterAndCurrentPage();
					}
					// On success, on a parse failure and on an error alike, the loading view is
					// hidden and the pull-to-refresh spinner is stopped.
					showLoadingView(false);
					onPullToRefreshComplete();
					break;
				case HttpConnection.DID_ERROR:
					resetFooterAndCurrentPage();
					showLoadingView(false);
					onPullToRefreshComplete();
					AlertUtils.showToast(getActivity(), 3);
					break;

				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					resetFooterAndCurrentPage();
					showLoadingView(false);
					onPullToRefreshComplete();
					AlertUtils.showToast(getActivity(), 2);
					break;
			}
		}
	}

	/*
	 * Method to handle Posting of comment on Guest book
	 */
	private class AddNewPostCommentHandler extends Handler {
		/**
		 * There is no start case here: requestToAddNewComment already shows the loading view
		 * itself.
		 */
		@Override
		public void handleMessage(Message message) {
			// A reply after the user left the screen is dropped.
			if (getView() == null)
				return;
			switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---SUCCESS Comment: Response Start---\n" + serverResponse + "\n---Response End---");
					HashMap<String, String> responseMap = getJSONResponseParseHandler().parseAddPostCommentResponse(serverResponse);
					if (responseMap != null) {

						// An error_code of "1" is the success path; the server's msg is shown when
						// it is not empty, otherwise a default message.
						if (responseMap.get("error_code").equalsIgnoreCase("1")) {
							if (responseMap.get("msg").length() > 0) {
								AlertUtils.showToast(getActivity(), responseMap.get("msg"));
							} else {
								AlertUtils.showToast(getActivity(), "Comment added successfully");
							}
							// The loading view stays on while page 1 is reloaded; the list handler
							// hides it. The text is cleared only here, after a confirmed add.
							showLoadingView(true);
							hidePostView(true);
							currentPage = 1;
							requestToGetGuestbookCommentForPost();
							updateCommentCounter(responseMap.get("comment_cnt"));
						} else {
							showLoadingView(false);
							// A reply with another error_code shows the server's error_message and
							// keeps the compose text for a retry.
							AlertUtils.showToast(getActivity(), responseMap.get("error_message"));
						}
					} else {
						showLoadingView(false);
						AlertUtils.showToast(getActivity(), "Unable to add comment, Please try again later.");
					}
					break;
				case HttpConnection.DID_ERROR:
					showLoadingView(false);
					AlertUtils.showToast(getActivity(), 3);
					break;

				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					showLoadingView(false);
					AlertUtils.showToast(getActivity(), 2);
					break;
			}
		}
	}

	private void showAuthenticationAlert() {
		// Shown when there is no valid session; only the positive button starts the Facebook
		// login.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("You need to be logged in to add a post.");
		builder.setPositiveButton("Facebook login", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				onFacebookAuthenticationClick();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/*
	 * When Facebook login is chosen in the authentication alert
	 */
	private void onFacebookAuthenticationClick() {
		// Uses the ShareContactUtils created by the header button click; the listener continues
		// the flow after login.
		shareContactUtils.authorizeUserViaFB(new FBLoginDialogListener());
	}

	/*
	 * Reset Footer and unnecessarily incremented currentPage
	 */
	private void resetFooterAndCurrentPage() {
		// Goes back to the last page loaded when a request fails or its reply cannot be parsed,
		// also after a refresh or a new comment set page 1, and never goes below page 1. The footer
		// is then restored from the last page info. Before any page has loaded, the footer is left
		// as it is.
		if (mPostCommentInfo != null)
			currentPage = Math.max(1, mPostCommentInfo.getCurrentPage());
		else if (currentPage > 1)
			currentPage--;
		// Total equal to current means no more pages, total greater means show more; if total is
		// below current, the footer is left unchanged. With page 2 of 3 loaded, a failed request
		// for page 3 brings currentPage back to 2 and shows the show-more footer.
		if (mPostCommentInfo != null) {
			if (mPostCommentInfo.getTotalPageCount() == mPostCommentInfo.getCurrentPage()) {
				setListFooterStatus(NO_MORE_POSTS);
			} else if (mPostCommentInfo.getTotalPageCount() > mPostCommentInfo.getCurrentPage()) {
				setListFooterStatus(LOAD_MORE_POSTS);
			}

		}
	}

	/*
	 * Method to update information about comments and their content to List
	 */
	private void updateCommentsInfo(String serverResponse, PostCommentInfo postCommentInfo) {
		// Stored before anything else, so a later failure can roll back to this page.
		mPostCommentInfo = postCommentInfo;
		// A page-1 reply keeps only row 0, dropping the comments of the old pages before the new
		// ones are added.
		if (postCommentInfo.getCurrentPage() == 1) {
			PostComment pComment = mPostCommentList.get(0);
			mPostCommentList.clear();
			mPostCommentList.add(pComment);
			getGuestbookCommentAdapter().notifyDataSetChanged();
		}

		if (postCommentInfo.getmPostList().size() > 0) {
			showEmptyTextView(false);
			for (PostComment postComment : postCommentInfo.getmPostList()) {
				mPostCommentList.add(postComment);
			}
			getGuestbookCommentAdapter().notifyDataSetChanged();
			isPostCommentsLoading = false;
			// The page values are taken from the reply: with a total of 3, page 2 shows show-more
			// and page 3 hides the footer text.
			currentPage = postCommentInfo.getCurrentPage();
			totalPageCount = postCommentInfo.getTotalPageCount();
			mVline.setVisibility(View.VISIBLE);
			if (currentPage < totalPageCount) {
				setListFooterStatus(LOAD_MORE_POSTS);
			} else {
				setListFooterStatus(NO_MORE_POSTS);
			}
		} else {
			// Row 0 is the post header, so a list of that row alone has no comments.
			if (getGuestbookCommentAdapter().getCount() == 1) {
				showEmptyTextView(true);
				mVline.setVisibility(View.GONE);
				setListFooterStatus(NO_MORE_POSTS);
			} else {
				// A load-more page without comments ends the list at the last page loaded.
				currentPage--;
				setListFooterStatus(NO_MORE_POSTS);
			}
		}
		ALCUtils.debugLog(LOGID, "TotalPageCount : " + totalPageCount + "\nCurrentPage : " + currentPage);
	}

	/*
	 * Method to update Footer Status of List
	 */
	private void setListFooterStatus(int loadType) {
		ALCUtils.debugLog(LOGID, "setArticleListFooterStatus() : " + loadType);
		// The text is made visible first; the no-more case hides it again along with the spinner,
		// while the footer view itself stays in the list.
		mLoadingText.setVisibility(View.VISIBLE);
		switch (loadType) {
			case LOAD_MORE_POSTS:
				mFooterView.setVisibility(View.VISIBLE);
				// setText with a resource id shows that string, which is the same text the footer
				// click compares through getString.
				mLoadingText.setText(ALCUtils.getResourceId("string", "show_more_text"));
				mLoadingSpinner.setVisibility(View.GONE);
				break;

			case LOADING_POSTS:
				mFooterView.setVisibility(View.VISIBLE);
				mLoadingText.setText(ALCUtils.getResourceId("string", "loading_text"));
				mLoadingSpinner.setVisibility(View.VISIBLE);
				break;

			case NO_MORE_POSTS:
				mLoadingText.setVisibility(View.GONE);
				mLoadingSpinner.setVisibility(View.GONE);
				break;

			default:
				break;
		}
	}

	// One connection serves both requests; each request sets its own handler on it just before
	// sending.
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

	@Override
	public void onThemeUpdateListener() {
		// Theme updates that arrive before onActivityCreated or after onDestroyView are ignored,
		// because the views may not exist then.
		if (isActivityCreatedCalled)
			applyTheme();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		(((BelviNorTabActivity) getActivity())).setThemeUpdateListener(null);
	}

	@Override
	public void onDestroyView() {
		// The flag is cleared before the views are torn down and their drawables unbound.
		this.isActivityCreatedCalled = false;
		super.onDestroyView();
		ALCUtils.unbindDrawables(getView());
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		// Each resume logs a page view for this post and rebuilds the header buttons.
		GAUtils.trackDetailPageView(getArguments().getString("tab_name"),
				String.format("Guestbook Detail: <%s>", getArguments().getString("pid")));
		setHeaderButtons();
	}
}
