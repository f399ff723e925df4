/*
 * Shows a restaurant's events in a pull-to-refresh list, backed by a cached events JSON file and a
 * two-step server fetch. Each load, button reload or pull first requests the events version.
 * EventsVersionRequestHandler compares that version with the cached JSON, or skips the comparison
 * when no cache counts. When they differ, requestToGetEventsForRestaurantID fetches the full list,
 * and EventsRequestHandler writes it to the cache and rebuilds the adapter. Both handlers then
 * call checkAndStartEventDetailActivity, which opens the detail screen for a scanned event id. The
 * selected event, the scanned id and a return-from-detail flag are shared with other screens
 * through GlobalVariables.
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
import com.belvinor.parse.Event;
import com.belvinor.parse.EventInfo;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.ui.adapter.EventAdapter;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

import java.util.ArrayList;

/**
 * The Handler subclasses below are non-static inner classes that keep a reference to the fragment,
 * and this annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class EventFragment extends BaseListFragment {

    private static String LOGID = EventFragment.class.getSimpleName();

    private HttpConnection mHttpConnection;
    private EventInfo mEventInfo;
    private JSONResponseParseHandler mJsonResponseParseHandler;
    /**
     * Memoised text of the cached events JSON; null means not yet read or no cache file, and it is
     * reset after a new cache is written and in onDestroyView.
     */
    private String cacheResponse = null;
    /**
     * Records whether a cache existed when the current request started; the handlers read it to
     * choose between comparing versions and fetching everything, and to decide whether a failure
     * shows a toast.
     */
    private boolean isCacheEventJsonFileExits = false;

    public EventFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ALCUtils.debugLog(LOGID, "onActivityCreated()");

        setEmptyText(getString(ALCUtils.getResourceId("string", "no_events_mssg")));
    }

    private void setHeaderButtons() {
        ((BelviNorTabActivity) getActivity()).resetHeaderButtons();
        ImageButton reloadButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);
        reloadButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
        reloadButton.setVisibility(View.VISIBLE);
        // A tap goes to onReloadClick, which does nothing while a pull-to-refresh is already
        // running.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadClick();
            }
        });
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);

        // Position 0 is ignored, and setSelectedEventFromEventId likewise starts its search at
        // index 1.
        if (position > 0) {
            // Ends any running pull-to-refresh animation before the detail screen is pushed.
            onPullToRefreshComplete();
            Event event = (Event) lv.getItemAtPosition(position);
            GlobalVariables.getInstance().setSelectedEvent(event);
            startEventDetailActivity();
        }
    }

    private void setAdapterToEventList() {
        showLoadingView(false);
        // mEventInfo must already be set here; with an empty list only the empty text is shown,
        // and the adapter keeps whatever rows it had before.
        if (mEventInfo.getEventsList().size() > 0) {
            showEmptyTextView(false);
            getEventAdapter().setListData(mEventInfo.getEventsList());
            getEventAdapter().notifyDataSetChanged();
        } else {
            showEmptyTextView(true);
        }
    }

    private EventAdapter getEventAdapter() {
        // Creates the adapter on first use, so callers such as onResume can read its count before
        // any data has arrived.
        if (getListAdapter() == null) {
            setListAdapter(new EventAdapter(getActivity()));
        }
        return (EventAdapter) getListAdapter();
    }

    /**
     * In this method checks for events json file availability and made an
     * request to server accordingly.
     */
    public void onReloadClick() {
        // This guard keeps a button tap from starting a second request on top of a pull refresh,
        // which uses the same "BReload" path.
        if (!getPullToRefreshListView().isRefreshing()) {
            showLoadingView(true);
            requestToGetEventsVersionForRestaurantID("BReload");
            GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        super.onRefresh(refreshView);
        // Pull and button reloads share "BReload", so both skip the version comparison and always
        // fetch the full list.
        requestToGetEventsVersionForRestaurantID("BReload");
    }

    /**
     * @return - Cache JSON String
     */
    private String getCacheResponse() {
        // A missing cache file yields null, so the file is read again on every call until one
        // exists.
        if (cacheResponse == null) {
            cacheResponse = FileLoader.getCacheJSONResponseFileAsString(FileCache.EVENT_JSON());
        }
        return cacheResponse;
    }

    /**
     * In this method, a call to check whether server json and cache json are
     * same or not (Newly added or changed news).
     *
     * @param requestType Button Reload/Load/Pull Reload
     */
    private void requestToGetEventsVersionForRestaurantID(String requestType) {
        ALCUtils.debugLog(LOGID, "requestToGetEventsVersionForRestaurantID() - " + requestType);

        // The flag is recomputed at the start of every request, so it reflects the cache as it is
        // now.
        if (getCacheResponse() != null) {
            isCacheEventJsonFileExits = true;
        } else {
            isCacheEventJsonFileExits = false;
        }

        // On a first visit with an empty adapter, "Load" shows cached events at once and still
        // falls through to the network version check below.
        if (requestType.equalsIgnoreCase("Load")) {
            if (isCacheEventJsonFileExits) {
                ALCUtils.debugLog(LOGID, "--- Cache Events Load ---");
                mEventInfo = getJSONResponseParseHandler().parseEventResponse(getCacheResponse());
                setAdapterToEventList();
            }
        } else if (requestType.equalsIgnoreCase("BReload")) {
            // Clearing the flag makes the version handler fetch the full list without comparing,
            // and makes errors show a toast even when a cache file exists.
            isCacheEventJsonFileExits = false;
        } else if (requestType.equalsIgnoreCase("Reload")) {

        }

        /** JSON Request **/
        getHttpConnection().setHandler(new EventsVersionRequestHandler());
        getHttpConnection().get(String.format("%sv2/events.php?rid=%s&ver=T&api_ver=3", ALCSettings.getApiURL(),
                GlobalVariables.getInstance().getRestaurantId()));
    }

    /**
     * In this method, newly added or changed events are retrieved and all the
     * events are loaded into view
     */
    private void requestToGetEventsForRestaurantID() {
        ALCUtils.debugLog(LOGID, "requestToGetEventsForRestaurantID()");

        // A fresh connection with its own handler keeps this response apart from the version
        // request's handler.
        HttpConnection httpConnection = new HttpConnection(getActivity());
        httpConnection.setHandler(new EventsRequestHandler());
        httpConnection.get(String.format("%sv2/events.php?rid=%s&api_ver=3", ALCSettings.getApiURL(),
                GlobalVariables.getInstance().getRestaurantId()));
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

    private void updateEvents(String serverResponse, EventInfo eventInfoObj) {
        ALCUtils.debugLog(LOGID, "---updateEvents()---");
        // The new response is written before cacheResponse is cleared, so the next
        // getCacheResponse reads the updated file for later version comparisons.
        FileLoader.cacheJSONResponseAsFile(serverResponse, FileCache.EVENT_JSON());
        cacheResponse = null;

        /** Updating In-Memory Data **/
        mEventInfo = eventInfoObj;
        setAdapterToEventList();
    }

    /**
     * DID_SUCCEED carries the response String in obj. DID_ERROR and NO_NETWORK_CONNECTIVITY
     * differ only in the toast shown. Any other code is ignored.
     */
    private class EventsRequestHandler extends Handler {
        public void handleMessage(Message message) {
            switch (message.what) {
                case HttpConnection.DID_SUCCEED:
                    String serverResponse = (String) message.obj;

                    ALCUtils.debugLog(LOGID, "---SUCCESS Events: Response Start---\n"
                            + serverResponse + "\n---Response End---");
                    EventInfo eventInfo = getJSONResponseParseHandler().parseEventResponse(serverResponse);

                    // A null parse result leaves the cache file and the list untouched, and only
                    // hides the loading view.
                    if (eventInfo != null) {
                        updateEvents(serverResponse, eventInfo);
                        checkAndStartEventDetailActivity();
                    } else {
                        ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
                        showLoadingView(false);
                    }
                    // The refresh animation ends on both the parsed and the unparsable path.
                    onPullToRefreshComplete();
                    break;

                case HttpConnection.DID_ERROR:
                    onPullToRefreshComplete();
                    showLoadingView(false);
                    // Show alert only for no cache
                    if (!isCacheEventJsonFileExits) {
                        AlertUtils.showToast(getActivity(), 3);
                    }

                    // The scanned id is still checked after a failure, against whatever events
                    // mEventInfo already holds, whether from the cache or an earlier fetch.
                    checkAndStartEventDetailActivity();
                    break;

                case HttpConnection.NO_NETWORK_CONNECTIVITY:

                    onPullToRefreshComplete();
                    showLoadingView(false);
                    // Show alert only for no cache
                    if (!isCacheEventJsonFileExits) {
                        AlertUtils.showToast(getActivity(), 2);
                    }
                    checkAndStartEventDetailActivity();
                    break;
            }
        }
    }

    /**
     * Handles the version-only response. With a cache present, it fetches the full list only when
     * isServerAndCacheVersionSame says the versions differ; without a cache, it always fetches.
     * When a fetch starts, the loading view stays up until EventsRequestHandler finishes.
     */
    private class EventsVersionRequestHandler extends Handler {
        public void handleMessage(Message message) {
            switch (message.what) {
                case HttpConnection.DID_SUCCEED:
                    String serverResponse = (String) message.obj;

                    ALCUtils.debugLog(LOGID, "---SUCCESS Events Version: Response Start---\n"
                            + serverResponse + "\n---Response End---");

                    if (isCacheEventJsonFileExits) {
                        ALCUtils.debugLog(LOGID, "---File already exits in Cache---");
                        if (!getJSONResponseParseHandler().isServerAndCacheVersionSame(serverResponse, getCacheResponse())) {
                            ALCUtils.debugLog(LOGID, "---Both version's are not same---");
                            requestToGetEventsForRestaurantID();
                        } else {
                            ALCUtils.debugLog(LOGID, "---Both version's are same---");
                            showLoadingView(false);
                            // The versions match, so the list already shown from the cache or
                            // memory stays as it is.
                            checkAndStartEventDetailActivity();
                        }
                    } else {
                        ALCUtils.debugLog(LOGID, "---File not exits in cache---");
                        requestToGetEventsForRestaurantID();
                    }
                    break;

                case HttpConnection.DID_ERROR:
                    onPullToRefreshComplete();
                    showLoadingView(false);
                    // Show alert only for no cache
                    if (!isCacheEventJsonFileExits) {
                        AlertUtils.showToast(getActivity(), 3);
                    }
                    checkAndStartEventDetailActivity();
                    break;

                case HttpConnection.NO_NETWORK_CONNECTIVITY:
                    onPullToRefreshComplete();
                    showLoadingView(false);
                    // Show alert only for no cache
                    if (!isCacheEventJsonFileExits) {
                        AlertUtils.showToast(getActivity(), 2);
                    }
                    checkAndStartEventDetailActivity();
                    break;
            }
        }
    }

    /**
     * Passes the tab type and name on, and sets the flag so that the next onResume of this
     * fragment skips one reload.
     */
    public void startEventDetailActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("tab_type", getArguments().getString("tab_type"));
        bundle.putString("tab_name", getArguments().getString("tab_name"));
        ((BelviNorTabActivity) getActivity()).pushDetailFragment(EventDetailFragment.class, bundle, true);

        GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ALCUtils.debugLog(LOGID, "onResume()");
        setHeaderButtons();

        // Coming back from the detail screen consumes the flag without a request. Otherwise a list
        // with rows runs a silent "Reload" version check with no loading view, and an empty list
        // shows the loading view and uses "Load".
        if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) {
            if (getEventAdapter().getCount() > 0) {
                ALCUtils.debugLog(LOGID, "Events already available");
                requestToGetEventsVersionForRestaurantID("Reload");
            } else {
                ALCUtils.debugLog(LOGID, "Events not available");
                showLoadingView(true);
                requestToGetEventsVersionForRestaurantID("Load");
            }
        } else {
            GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
        }
    }

    private void setSelectedEventFromEventId(String eventId) {
        // Clearing the selection first means a miss leaves it null, which
        // checkAndStartEventDetailActivity reports as not found.
        GlobalVariables.getInstance().setSelectedEvent(null);
        if (mEventInfo != null) {
            ArrayList<Event> eventList = mEventInfo.getEventsList();

            for (int i = 1; i < eventList.size(); i++) {
                // The first event whose getNewsID matches the id, ignoring case, is taken.
                if (eventList.get(i).getNewsID().equalsIgnoreCase(eventId)) {
                    GlobalVariables.getInstance().setSelectedEvent(eventList.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Once a scanned id is present, every path sets it back to null, so each scan is acted on at
     * most once; offline, it only shows toast 2 before dropping the id.
     */
    private void checkAndStartEventDetailActivity() {
        String eventId = GlobalVariables.getInstance().getScannedItemId();
        if (eventId != null) {
            if (ALCUtils.checkConnection(getActivity())) {
                setSelectedEventFromEventId(eventId);
                Event selectedEvent = GlobalVariables.getInstance().getSelectedEvent();
                if (selectedEvent != null) {
                    startEventDetailActivity();
                } else {
                    ALCUtils.debugLog(LOGID, "Scanned Item Not Found");
                }
                GlobalVariables.getInstance().setScannedItemId(null);
            } else {
                AlertUtils.showToast(getActivity(), 2);
                GlobalVariables.getInstance().setScannedItemId(null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the memoised JSON makes a recreated view read the cache file again.
        cacheResponse = null;
        super.onDestroyView();
    }
}
