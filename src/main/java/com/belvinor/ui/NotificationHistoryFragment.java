/*
 * Shows the push-notification history from the server, using a cached copy of the last reply to
 * fill the list at once and to skip redraws when nothing changed. requestToGetNotifications reads
 * that cache into cacheResponse and sets isCacheNotificationJsonFileExits. NotificationHandler
 * then uses that flag to decide on spinners and toasts and whether to rewrite the cache. The push
 * bar's two buttons subscribe or unsubscribe through the tab activity and then re-read the real
 * state. onResume picks the request type from whether the list already has rows.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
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
import com.belvinor.ui.adapter.NotificationHistoryAdapter;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;

/** The notification history from v2/notifications.php, with the push on/off bar. */
@SuppressLint("HandlerLeak")
public class NotificationHistoryFragment extends BaseListFragment {
	private static final String LOGID = NotificationHistoryFragment.class.getSimpleName();

	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;

	/**
	 * Refreshed from the cache file on every request, so the handler compares the reply with the
	 * cache as it stood when that request was sent.
	 */
	private String cacheResponse;
	/**
	 * True when a cached reply exists. It is forced to false for "BReload", which makes the
	 * handler show a spinner and toasts and apply the reply whatever its version.
	 */
	private boolean isCacheNotificationJsonFileExits = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onActivityCreated()");

		setEmptyText(getString(ALCUtils.getResourceId("string", "no_notifications_mssg")));

		showPushNotificationBar();
		getPushOnButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BelviNorTabActivity) getActivity()).subscribePushNotification();
				// The state is read back from the activity after the call, so the buttons follow
				// the real subscription rather than the tap.
				updatePushButtons();
			}
		});
		getPushOffButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BelviNorTabActivity) getActivity()).unSubscribePushNotification();
				updatePushButtons();
			}
		});
	}

	/** Only the button that changes the current state is enabled. */
	private void updatePushButtons() {
		boolean isSubscribed = ((BelviNorTabActivity) getActivity()).isAppSubscribedToPushNotification();
		getPushOnButton().setEnabled(!isSubscribed);
		getPushOffButton().setEnabled(isSubscribed);
	}

	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();

		ImageButton reloadButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);
		reloadButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNotificationReload();
			}
		});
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

	private NotificationHistoryAdapter getNotificationAdapter() {
		if (getListAdapter() == null)
			setListAdapter(new NotificationHistoryAdapter(getActivity()));

		return (NotificationHistoryAdapter) getListAdapter();
	}

	private void setNotificationAdapter(ArrayList<HashMap<String, String>> notificationList) {
		// An empty list turns on both the no-push view and the empty text, and any rows turn both
		// off.
		showNoPushNotifView(notificationList.size() == 0);
		showEmptyTextView(notificationList.size() == 0);
		// The adapter is created on first use by getNotificationAdapter.
		getNotificationAdapter().setListData(notificationList);
		getNotificationAdapter().notifyDataSetChanged();
	}

	/** "Load" shows the cache first, "Reload" applies a changed reply, "BReload" any reply. */
	private void requestToGetNotifications(String requestType) {
		ALCUtils.debugLog(LOGID, "requestToGetNotifications() - " + requestType);

		cacheResponse = FileLoader.getCacheJSONResponseFileAsString(FileCache.NOTIFICATION_JSON());
		isCacheNotificationJsonFileExits = cacheResponse != null;

		if (requestType.equalsIgnoreCase("Load")) {
			// With a cache, "Load" fills the list from it before the network reply arrives. The
			// request is still sent below in every case.
			if (isCacheNotificationJsonFileExits) {
				ArrayList<HashMap<String, String>> notificationList = getJSONResponseParseHandler()
						.parseNotificationHistoryResponse(cacheResponse);
				if (notificationList != null)
					setNotificationAdapter(notificationList);
			}
		} else if (requestType.equalsIgnoreCase("BReload")) {
			// Forgetting the cache here means a reply with the same version is still written and
			// shown, and failures still toast.
			isCacheNotificationJsonFileExits = false;
		}

		getHttpConnection().setHandler(new NotificationHandler());
		getHttpConnection().get(String.format("%sv2/notifications.php?rid=%s",
				ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId()));
	}

	public void onNotificationReload() {
		// Ignored while a pull-to-refresh is running. Otherwise it shows the spinner and forces a
		// full reload.
		if (!getPullToRefreshListView().isRefreshing()) {
			showLoadingView(true);
			requestToGetNotifications("BReload");
			GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		super.onRefresh(refreshView);
		requestToGetNotifications("BReload");
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");

		setHeaderButtons();
		updatePushButtons();

		if (GlobalVariables.getInstance().isNotificationThemeUpdatedRequired) {
			applyTheme();
			GlobalVariables.getInstance().isNotificationThemeUpdatedRequired = false;
		}

		if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) {
			// Rows already on screen trigger a quiet "Reload". An empty list shows the spinner and
			// uses "Load", which may fill the list from the cache first.
			if (getNotificationAdapter().getCount() > 0) {
				requestToGetNotifications("Reload");
			} else {
				showLoadingView(true);
				requestToGetNotifications("Load");
			}
		} else
			GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
	}

	private class NotificationHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HttpConnection.DID_START:
				// The spinner is shown only when no cached list can stand in while the request
				// runs.
				if (!isCacheNotificationJsonFileExits)
					showLoadingView(true);
				break;
			case HttpConnection.DID_ERROR:
				onPullToRefreshComplete();
				showLoadingView(false);
				// The toast appears only when no cached reply backs the screen. Otherwise the
				// cached rows stay as they are.
				if (!isCacheNotificationJsonFileExits)
					AlertUtils.showToast(getActivity(), 3);
				break;
			case HttpConnection.DID_SUCCEED:
				String serverResponse = (String) message.obj;
				ALCUtils.debugLog(LOGID, "---Notifications---\n" + serverResponse + "\n---End---");

				onPullToRefreshComplete();
				showLoadingView(false);

				ArrayList<HashMap<String, String>> notificationList = getJSONResponseParseHandler()
						.parseNotificationHistoryResponse(serverResponse);

				// A reply that does not parse leaves the list and the cache as they are.
				if (notificationList != null && !(isCacheNotificationJsonFileExits
						&& getJSONResponseParseHandler().isServerAndCacheVersionSame(serverResponse, cacheResponse))) {
					// The cache is rewritten before the list is shown, so the next "Load" starts
					// from this reply.
					FileLoader.cacheJSONResponseAsFile(serverResponse, FileCache.NOTIFICATION_JSON());
					setNotificationAdapter(notificationList);
				}
				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				onPullToRefreshComplete();
				showLoadingView(false);
				// As with errors, code 2 is shown only when there is no cached reply to fall back
				// on.
				if (!isCacheNotificationJsonFileExits)
					AlertUtils.showToast(getActivity(), 2);
				break;
			}
		}
	}
}
