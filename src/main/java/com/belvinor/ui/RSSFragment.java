/*
 * Fetches, caches and lists RSS news items for one list tab, with a banner ad row pinned at the
 * top. onResume calls requestToGetRSSLink, which reads the cached feed-list JSON, may apply it at
 * once, and then requests the current list from the API. RSSLinkHandler passes a new or changed
 * reply to updateRssInfo, which caches it, picks the last selected feed, hands the list to the
 * activity's right slide menu and requests that feed through requestToGetRSSInfo. RSSInfoHandler
 * parses the feed XML, inserts a blank item at index 0 for the ad and binds the items to
 * RSSAdapter. The handlers share the cache flags, cacheResponse and the LAST_SELECTED_CAT_ID
 * preference.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.RSSInfo;
import com.belvinor.parse.Rss;
import com.belvinor.rss.RssFeed;
import com.belvinor.rss.RssItem;
import com.belvinor.rss.RssReader;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;
import com.belvinor.util.DateUtils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.SAXException;

/**
 * RSS Fragment handle list of RSS News.
 * 
 */
@SuppressLint("HandlerLeak")
public class RSSFragment extends BaseListFragment {

    /**
     * Tag passed to every debugLog call in this class.
     */
    private final String LOGID = "RSSFragment";

    /**
     * Feed parsed by the latest successful feed request, or null after a parse failure.
     */
    private RssFeed mRssFeed;

    /**
     * Only the most recent alert is held here, so onPause can dismiss that one.
     */
    private AlertDialog mAlertDialog;
    private JSONResponseParseHandler mJsonResponseParseHandler;
    private HttpConnection mHttpConnection;

    /**
     * Preference key holding the id of the feed whose items are shown.
     */
    private String LAST_SELECTED_CAT_ID = "LAST_SELECTED_CAT_ID"; //$NON-NLS-1$
    /**
     * Fallback returned when nothing is stored under the key, so no feed id compared against it
     * will match.
     */
    private String DEFAULT_SELECTED_CAT_ID = "DEFAULT_SELECTED_CAT_ID\t"; //$NON-NLS-1$

    /**
     * True when a cached feed-list JSON was read at the start of the last links request;
     * RSSLinkHandler uses it to choose between comparing with the cache and applying the reply
     * directly.
     */
    private boolean isCacheRssJsonFileExits = false;
    /**
     * Starts true and is cleared by noRssLinks; while false, a links request does not show the
     * loading view when it starts.
     */
    private boolean isRssUrlExits = true;
    /**
     * Cached feed-list JSON read by requestToGetRSSLink, compared with the server reply to detect
     * a change.
     */
    private String cacheResponse = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Clears the activity's header buttons first, so buttons from another tab do not remain, then
     * shows one right-side button that opens the right slide menu.
     */
    private void setHeaderButtons() {
        // Reset Header Buttons
        ((BelviNorTabActivity) getActivity()).resetHeaderButtons();

        // Setup Right Button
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

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        // Row 0 is the ad placeholder inserted by RSSInfoHandler, so only rows from 1 up open a
        // story.
        if (position > 0) {
            RssItem rssItem = (RssItem) lv.getItemAtPosition(position);
            if (ALCUtils.checkConnection(getActivity())) {
                if (rssItem.getLink() != null && rssItem.getLink().length() > 0) {
                    ((BelviNorTabActivity) getActivity()).startDetailWebViewActivity(
                            rssItem.getLink(),
                            DetailsWebViewActivity.WebViewType.RSS, 2);
                    // Makes the next onResume skip reloading, so returning from the story keeps
                    // the list and scroll position.
                    GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
                } else {
                    // An item with a null or empty link cannot be opened and gets an alert
                    // instead.
                    displayAlert_Positive(ALCUtils.getResourceId("string", "invalid_detail_webview"));
                }
            } else {
                // With no connection the list is re-enabled and a toast is shown; no page opens.
                getListView().setEnabled(true);
                AlertUtils.showToast(getActivity(), 2);
            }
            // Record page view in Google Analytics
            GAUtils.trackDetailPageView(getArguments().getString("tab_name"), rssItem.getTitle());
        }
    }

    /**
     * Switches to the feed in rss. When its id differs case-insensitively from the stored one, the
     * list is cleared first so the old feed's items are not shown while the new one loads. For
     * example, stored "12" and new "7" clears the list, while "12" again keeps the rows until the
     * new data arrives. The id is stored before the request so later list loads select this feed.
     */
    public void updateRssList(Rss rss) {
        String previousCat = ALCUtils.getSharedPreference().getString(LAST_SELECTED_CAT_ID, DEFAULT_SELECTED_CAT_ID);
        if (!rss.getId().equalsIgnoreCase(previousCat)) {
            // Clear the Old data.
            setAdapterToRSSList(new ArrayList<RssItem>());
        }
        ALCUtils.setStringPreference(LAST_SELECTED_CAT_ID, rss.getId());
        requestToGetRSSInfo(rss.getUrl());
    }

    // Setup RSSAdapter for List View.
    private RSSAdapter getRSSAdapter() {
        // The adapter is created on first use, so onResume can read its count before any data has
        // arrived.
        if (this.getListAdapter() == null) {
            this.setListAdapter(new RSSAdapter(getActivity()));
        }
        return (RSSAdapter) this.getListAdapter();
    }

    /**
     * Set the RSS items to the RSS ListView.
     * 
     */
    private void setAdapterToRSSList(ArrayList<RssItem> rssItemList) {
        // Stop Animation View
        showLoadingView(false);

        // Set RSS Adapter to RSS ListView.
        getRSSAdapter().setListData(rssItemList);
        // Replacing the list alone does not redraw the ListView; this call makes it rebind every
        // visible row.
        getRSSAdapter().notifyDataSetChanged();
    }

    /**
     * RSS Adapter Class.
     */
    public class RSSAdapter extends BaseAdapter {

        /**
         * Null until the first setListData call; getCount treats null as empty.
         */
        private ArrayList<RssItem> mRSSItemList;

        private LayoutInflater inflater = null;
        private Activity activity;

        // Constructor
        public RSSAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setListData(ArrayList<RssItem> rssItemList) {
            this.mRSSItemList = rssItemList;
        }

        @Override
        public int getCount() {
            // Returning 0 for a null list keeps getItem and getView from being asked for rows
            // before data is set.
            return mRSSItemList != null ? mRSSItemList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mRSSItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they are not stable when the list is replaced.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0 is always the ad row (type 1), and every later row is a story (type 0).
            if (position == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Declaring two types makes the ListView recycle a view only into a row of the same
            // type. Without it, a story view could be handed to the ad row, and the holder fields
            // this row needs would be null.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            int type = getItemViewType(position);
            ViewHolder holder;
            // A new view is inflated for its type, and its child views are looked up once and kept
            // in the tag. Recycled views reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case 0:
                        vi = inflater.inflate(
                                ALCUtils.getResourceId("layout", "rss_list_snippet"), null); //$NON-NLS-1$ //$NON-NLS-2$
                        holder.rssTitle = (TextView) vi.findViewById(ALCUtils.getResourceId("id", "rss_title")); //$NON-NLS-1$
                        holder.rssDescription = (TextView) vi
                                .findViewById(ALCUtils.getResourceId("id", "rss_description")); //$NON-NLS-1$
                        holder.rssDate = (TextView) vi.findViewById(ALCUtils.getResourceId("id", "rss_date")); //$NON-NLS-1$
                        holder.rssThumb = (ImageView) vi.findViewById(ALCUtils.getResourceId("id", "rss_thumbnail")); //$NON-NLS-1$ //$NON-NLS-2$
                        holder.rss_thumbnail_layer = (LinearLayout) vi.findViewById(ALCUtils.getResourceId("id",
                                "rss_thumbnail_layer")); //$NON-NLS-1$ //$NON-NLS-2$
                        break;
                    case 1:
                        vi = inflater.inflate(
                                ALCUtils.getResourceId("layout", "adview"), null); //$NON-NLS-1$ //$NON-NLS-2$
                        holder.adViewContainer = (LinearLayout) vi.findViewById(ALCUtils.getResourceId("id", //$NON-NLS-1$
                                "adview_container")); //$NON-NLS-1$
                        break;
                }
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            switch (type) {
                case 0:
                    // The item at this position is bound to this row; the ad row never reaches
                    // here, so the blank item at index 0 is never bound.
                    RssItem rssItem = mRSSItemList.get(position);

                    // A thumbnail is shown only when its URL is non-empty and does not end in
                    // ".mp3". For example, "…/cover.jpg" shows the image layer, while
                    // "…/episode.mp3" or "" hides it.
                    if (rssItem.getThumbnail().length() > 0 && !rssItem.getThumbnail().endsWith(".mp3")) { //$NON-NLS-1$
                        // Show Image Layer
                        holder.rss_thumbnail_layer.setVisibility(View.VISIBLE);

                        // The default stub is set on the shared loader before each thumbnail
                        // request.
                        ImageLoader.getInstance().setDefualtStub(-1);

                        Bitmap loadingThumb = GlobalVariables.getInstance().getLoadingThumbImage();

                        // The cache file name is derived from the thumbnail URL, so the same image
                        // is found again on later binds and later runs.
                        String rssImageName = String.format("rss_%s.png", FileCache.createRssFileName(rssItem //$NON-NLS-1$
                                .getThumbnail()));
                        // The blank image is set first so a recycled row never shows the previous
                        // item's picture. The loading bitmap is then placed on top only when the
                        // file is not yet cached.
                        holder.rssThumb.setImageResource(ALCUtils.getResourceId("drawable", "ic_blank_img")); //$NON-NLS-1$ //$NON-NLS-2$
                        if (!ImageLoader.getInstance().isFileExits(rssImageName)) {
                            if (loadingThumb != null) {
                                holder.rssThumb.setImageBitmap(loadingThumb);
                            }
                        }

                        // The tag records which cache file this view now expects, since the view
                        // may be recycled for another row before the image arrives.
                        holder.rssThumb.setTag(rssImageName);

                        // Get the Image From Server and Cache for next time
                        ImageLoader.getInstance().DisplayImage(rssItem.getThumbnail(), activity, holder.rssThumb,
                                rssImageName, new SimpleImageLoadingListener());
                    } else {
                        // Hide Image layer
                        holder.rss_thumbnail_layer.setVisibility(View.GONE);
                    }

                    // Title and description styles come from ALCSettings and are applied on every
                    // bind, not only when the view is inflated.
                    holder.rssTitle.setText(rssItem.getTitle());
                    holder.rssTitle.setTextColor(ALCSettings.TITLE_FONT_COLOR);
                    holder.rssTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    holder.rssTitle.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);

                    if (rssItem.getDescription() != null) {
                        // HTML tags are stripped with a non-greedy match that may span lines. For
                        // example, "<p>Hi <b>there</b></p>" becomes "Hi there". The description is
                        // preferred, and the content is used only when there is no description.
                        holder.rssDescription.setText(rssItem.getDescription().replaceAll("<(.|\n)*?>", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$
                    } else if (rssItem.getContent() != null) {
                        holder.rssDescription.setText(rssItem.getContent().replaceAll("<(.|\n)*?>", "").trim());
                    }
                    holder.rssDescription.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
                    holder.rssDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    holder.rssDescription.setTypeface(ALCSettings.DESCRIPTION_FONT_TYPEFACE);

                    // The date shows only the time for today's items and the system date format
                    // otherwise; see getDateString.
                    holder.rssDate.setText(getDateString(rssItem.getPubDate()));
                    holder.rssDate.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
                    holder.rssDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    break;

                case 1:
                    // Ads show only when the setting is exactly "1", compared case-insensitively.
                    // Any other value hides the container.
                    if (ALCSettings.ADMOB_TO_SHOW.equalsIgnoreCase("1")) { //$NON-NLS-1$
                        // Display AdView
                        if (holder.adViewContainer.getChildCount() == 0) {
                            AdView adView = new AdView(activity, AdSize.BANNER, ALCSettings.ADMOB_ID);
                            holder.adViewContainer.addView(adView);
                            // Initiate a generic request to load it with an ad
                            adView.loadAd(new AdRequest());
                        }
                    } else {
                        // Hide ADView
                        holder.adViewContainer.setVisibility(View.GONE);
                    }
                    break;
            }
            return vi;
        }

        /*
         * RSS List Item View
         */
        public class ViewHolder {
            /**
             * Story rows fill the first five fields, and the ad row fills only adViewContainer.
             */
            public TextView rssTitle;
            public TextView rssDescription;
            public TextView rssDate;
            public ImageView rssThumb;
            public LinearLayout rss_thumbnail_layer;
            public LinearLayout adViewContainer; // ADView Container
        }

        // Get the date text; only the time for today's date
        @SuppressLint("SimpleDateFormat")
        private String getDateString(Date pubDate) {
            // Both dates go through the same system formatter, so the string comparison tells
            // whether the item is from today. A match is replaced by a 12-hour time such as "3:05
            // PM", and a null date gives "".
            String dateText;
            if (pubDate != null) {
                dateText = DateUtils.systemFormatDate(pubDate);

                String todayDateStr = DateUtils.systemFormatDate(new Date());

                if (todayDateStr.equals(dateText)) {
                    // Get default time format.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
                    dateText = timeFormat.format(pubDate);
                }
            } else {
                dateText = ""; //$NON-NLS-1$
            }
            return dateText;
        }

    }

    /**
     * RSS Link HTTP Request/Response Handler
     */
    private class RSSLinkHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            // on start
                case HttpConnection.DID_START:
                    // Loading is shown only when the last run found feed links and no cached list
                    // was shown. With a cached list, the user already sees content while this
                    // request runs.
                    if (RSSFragment.this.isRssUrlExits && !RSSFragment.this.isCacheRssJsonFileExits) {
                        // Show loading view when RSS links exist and
                        // cache file not exits.
                        showLoadingView(true);
                    }
                    break;

                // Task complete
                case HttpConnection.DID_SUCCEED:
                    String serverResponse = (String) message.obj;
                    ALCUtils.debugLog(LOGID, "---RSS:---\n" + serverResponse + "\n---End---"); //$NON-NLS-1$ //$NON-NLS-2$

                    // A null result means the reply could not be parsed as a feed list.
                    RSSInfo rssInfoServer = getJSONResponseParseHandler().parseRSSResponse(serverResponse);
                    if (rssInfoServer != null) {
                        // With a cached list already applied, a reply of the same version is
                        // skipped, avoiding a second feed download. Any refresh still pending is
                        // ended by the feed request that the cached list started.
                        if (isCacheRssJsonFileExits) {
                            if (!getJSONResponseParseHandler().isServerAndCacheVersionSame(serverResponse,
                                    cacheResponse)) {
                                ALCUtils.debugLog(LOGID, "---Both RSS are different---"); //$NON-NLS-1$
                                // Update RSS Info.
                                updateRssInfo(serverResponse, rssInfoServer, false);
                            } else {
                                ALCUtils.debugLog(LOGID, "---Both RSS are Same: Doing nothig---"); //$NON-NLS-1$
                            }
                        } else {
                            ALCUtils.debugLog(LOGID, "---RSS Cache don't exits ---"); //$NON-NLS-1$
                            // Update RSS Info.
                            updateRssInfo(serverResponse, rssInfoServer, false);
                        }
                    } else {
                        // An unreadable links reply ends the refresh and the spinner like a failed
                        // request does.
                        onPullToRefreshComplete();
                        showLoadingView(false);
                        // The toast codes are passed to AlertUtils as they stand: 11 is used for
                        // unreadable data, 3 for request errors and 2 for no connectivity.
                        AlertUtils.showToast(getActivity(), 11);
                    }
                    break;

                case HttpConnection.DID_ERROR:
                    // Every failure path ends the pull-to-refresh and hides the loading view, so
                    // neither is left spinning.
                    onPullToRefreshComplete();
                    showLoadingView(false);
                    AlertUtils.showToast(getActivity(), 3);
                    break;

                case HttpConnection.NO_NETWORK_CONNECTIVITY:
                    onPullToRefreshComplete();
                    // Stop Cycle Progress with message
                    showLoadingView(false);
                    AlertUtils.showToast(getActivity(), 2);
                    break;
            }
        }
    }

    /**
     * RSS Info HTTP Request/Response Handler
     */
    private class RSSInfoHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            // on start
                case HttpConnection.DID_START:
                    // Loading is always shown for a feed request, whatever the cache state.
                    showLoadingView(true);
                    break;

                // Task complete
                case HttpConnection.DID_SUCCEED:
                    String serverResponse = (String) message.obj;
                    ALCUtils.debugLog(LOGID, "---RSS---\n" + serverResponse + "\n---End---"); //$NON-NLS-1$ //$NON-NLS-2$

                    try {
                        // Any of the three parse failures leaves mRssFeed null, and the else
                        // branch below then reports it.
                        mRssFeed = RssReader.read(serverResponse);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        mRssFeed = null;
                    } catch (SAXException e) {
                        e.printStackTrace();
                        mRssFeed = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mRssFeed = null;
                    }

                    // The refresh gesture is ended before either outcome is shown.
                    onPullToRefreshComplete();
                    if (mRssFeed != null) {
                        // Insert empty item at top position for ADView.
                        mRssFeed.getRssItems().add(0, new RssItem());

                        // Set the List adapter to RSS ListView
                        setAdapterToRSSList(mRssFeed.getRssItems());
                    } else {
                        // Stop Animation View
                        showLoadingView(false);
                        AlertUtils.showToast(getActivity(), 11);
                    }
                    break;

                case HttpConnection.DID_ERROR:
                    onPullToRefreshComplete();
                    showLoadingView(false);
                    AlertUtils.showToast(getActivity(), 3);
                    break;

                case HttpConnection.NO_NETWORK_CONNECTIVITY:
                    onPullToRefreshComplete();
                    // Stop Cycle Progress with message
                    showLoadingView(false);
                    AlertUtils.showToast(getActivity(), 2);
                    break;
            }
        }
    }

    private JSONResponseParseHandler getJSONResponseParseHandler() {
        // The parser is created on first use and reused for both cached and server replies.
        if (mJsonResponseParseHandler == null) {
            mJsonResponseParseHandler = new JSONResponseParseHandler(getActivity());
        }
        return mJsonResponseParseHandler;
    }

    private HttpConnection getHttpConnection() {
        // One connection is reused for every links request, while requestToGetRSSInfo creates a
        // new one for each feed request.
        if (mHttpConnection == null) {
            mHttpConnection = new HttpConnection(getActivity());
        }
        return mHttpConnection;
    }

    /*
     * 
     * requestToGetRSSLink method
     */
    private void requestToGetRSSLink(String requestType) {
        // requestType is "Load" for a first display, "Reload" when rows are already shown, and
        // "BReload" for pull-to-refresh.
        ALCUtils.debugLog(LOGID, "requestToGetRSSLink(): " + requestType); //$NON-NLS-1$

        // Load Cache RSS_Json file
        cacheResponse = FileLoader.getCacheJSONResponseFileAsString(FileCache.RSS_JSON());
        // The flag follows whether cached JSON could be read at this moment, so a cache written by
        // an earlier reply counts on the next call.
        if (cacheResponse != null) {
            isCacheRssJsonFileExits = true;
        } else {
            isCacheRssJsonFileExits = false;
        }

        if (requestType.equalsIgnoreCase("Load")) { //$NON-NLS-1$
            // On a first load, the cached list is applied at once with isInitailCache true. It is
            // therefore not rewritten, and no "no links" alert is shown for it.
            if (isCacheRssJsonFileExits) {
                ALCUtils.debugLog(LOGID, "--File Already Exits in Cache--"); //$NON-NLS-1$
                RSSInfo rssInfoCache = getJSONResponseParseHandler().parseRSSResponse(cacheResponse);
                // Update RSS Info.
                updateRssInfo(cacheResponse, rssInfoCache, true);
            }
        } else if (requestType.equalsIgnoreCase("BReload")) { //$NON-NLS-1$
            // Clearing the flag after the cache was read makes RSSLinkHandler apply the server
            // reply without comparing. The loading view then shows for that request, even when the
            // cached list matches.
            isCacheRssJsonFileExits = false;
        }

        getHttpConnection().setHandler(new RSSLinkHandler());
        // The links URL is the API base followed by "v2/rss.php?rid=<restaurant id>&api_ver=3".
        getHttpConnection().get(
                String.format("%sv2/rss.php?rid=%s&api_ver=3", ALCSettings.getApiURL(), GlobalVariables.getInstance() //$NON-NLS-1$
                        .getRestaurantId()));
    }

    /*
     * 
     * requestToGetRSSInfo method
     */
    private void requestToGetRSSInfo(String rssLink) {
        ALCUtils.debugLog(LOGID, "requestToGetRSSInfo(): " + rssLink); //$NON-NLS-1$

        // Each feed request has its own connection and handler, separate from the links
        // connection.
        HttpConnection httpConnection = new HttpConnection(getActivity());
        httpConnection.setHandler(new RSSInfoHandler());
        httpConnection.get(rssLink);
    }

    // Update Rss link and Info from server
    private void updateRssInfo(String response, RSSInfo rssInfo, boolean isInitailCache) {
        ALCUtils.debugLog(LOGID, "updateRssInfo()"); //$NON-NLS-1$

        // Cache RSS_Json only when it is not the initial cache load
        if (!isInitailCache) {
            // Only server replies are written to the cache, since a reply read from the cache is
            // already there.
            FileLoader.cacheJSONResponseAsFile(response, FileCache.RSS_JSON());
        }

        // A null list, an empty list and a feed without a URL end in noRssLinks. Only an empty
        // list also clears the menu selection and the rows, and it always alerts, even during the
        // initial cache load.
        if (rssInfo.getRssList() != null) {
            int rssListSize = rssInfo.getRssList().size();
            if (rssListSize > 0) {
                // Safe to pick here because the list size was checked as above zero.
                Rss lastRssItem = getLastSelectedRssItem(rssInfo);
                String firstURL = lastRssItem.getUrl();
                String firstCatId = lastRssItem.getId();

                // Pass RSS list to Right side slider menu
                ((BelviNorTabActivity) getActivity()).setRightSlideRSSInfo(firstCatId, rssInfo.getRssList());
                // isValidURL checks only that the URL is not null or empty.
                if (isValidURL(firstURL)) {
                    // Making a HTTP Request with the RSS Data Link.
                    requestToGetRSSInfo(firstURL);
                } else {
                    noRssLinks(isInitailCache);
                }
            } else {
                ((BelviNorTabActivity) getActivity()).setRightSlideRSSInfo("", rssInfo.getRssList()); //$NON-NLS-1$
                setAdapterToRSSList(new ArrayList<RssItem>());
                noRssLinks(false);
            }
        } else {
            noRssLinks(isInitailCache);
        }
    }

    // No RSS Links
    private void noRssLinks(boolean isInitialCacheLoad) {
        // Also stops later links requests from showing the loading view when they start.
        isRssUrlExits = false;

        // During the initial cache load the alert is held back, since the server reply that
        // follows reports the same case again if it still applies.
        if (!isInitialCacheLoad) {
            // Show Alert message no RSS Links
            displayAlert_Positive(ALCUtils.getResourceId("string", "invaild_rss_feed"));
        }

        // Stop loading view
        showLoadingView(false);
        onPullToRefreshComplete();

        ALCUtils.debugLog(LOGID, "No RSS Links or Invalid Rss url");
    }

    private Rss getLastSelectedRssItem(RSSInfo rssInfo) {
        // The stored id is matched case-insensitively against each feed, and the first match wins.
        // When none matches, the first feed is used and stored. For example, stored "5" with ids
        // "3" and "9" returns "3" and stores "3". The caller must pass a non-empty list.
        String lastSelectedId = ALCUtils.getSharedPreference().getString(LAST_SELECTED_CAT_ID, DEFAULT_SELECTED_CAT_ID);
        Rss selectedRssItem = null;

        // Check the Last selected RSS Item from the list
        for (Rss rss : rssInfo.getRssList()) {
            if (rss.getId().equalsIgnoreCase(lastSelectedId)) {
                selectedRssItem = rss;
                break;
            }
        }

        if (selectedRssItem == null) {
            // If not found, get the first RSS Item.
            selectedRssItem = rssInfo.getRssList().get(0);
            // Store the First Cat Item as Last Selected Item.
            ALCUtils.setStringPreference(LAST_SELECTED_CAT_ID, selectedRssItem.getId());
        }
        return selectedRssItem;
    }

    // Check String is Valid URL or not.
    private boolean isValidURL(String url) {
        // Returns true for any non-empty string; the text is not checked as a URL.
        if (url != null && url.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    // Pull To Refresh Callback
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        super.onRefresh(refreshView);

        // Fetch Fresh RSS on PullToRefresh.
        requestToGetRSSLink("BReload");
    }

    @Override
    public void onResume() {
        super.onResume();
        ALCUtils.debugLog(LOGID, "onResume()"); //$NON-NLS-1$
        // The header is rebuilt on every resume because the activity's header buttons are reset
        // for each tab.
        setHeaderButtons();

        if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) {
            // The count includes the ad row, so any loaded feed gives "Reload" here. An empty
            // list, including one cleared for a new feed, gives "Load", which shows the cache
            // first.
            if (getRSSAdapter().getCount() > 0) {
                requestToGetRSSLink("Reload");
            } else {
                requestToGetRSSLink("Load");
            }
        } else {
            // The flag set by onListItemClick is consumed once here, so the next resume reloads as
            // usual.
            GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ALCUtils.debugLog(LOGID, "onPause()"); //$NON-NLS-1$
        // Close Alert dialog if open
        if (mAlertDialog != null) {
            // Dismissing the stored alert keeps it from staying on screen after the fragment is
            // paused; only the latest dialog is stored.
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ALCUtils.debugLog(LOGID, "onDestroyView()"); //$NON-NLS-1$
        // Unbinds the drawables of the fragment's view tree when the view is torn down.
        ALCUtils.unbindDrawables(getView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ALCUtils.debugLog(LOGID, "onDestroy()"); //$NON-NLS-1$
    }

    // ---Display Alert with Positive Button---
    private void displayAlert_Positive(int msgResourceID) {

        // The dialog uses the app name as its title, the system alert icon and a single OK button
        // that cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(ALCUtils.getResourceId("string", "app_name")));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msgResourceID);
        builder.setPositiveButton(
                ALCUtils.getResourceId("string", "button_ok"), new DialogInterface.OnClickListener() { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Each call replaces the stored dialog, so an earlier one that is still open is no longer
        // reachable from onPause.
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
}
