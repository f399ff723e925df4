/*
 * Fetches the restaurant's gallery as one GalleryInfo and shows its thumbnails in a three-column
 * pull-to-refresh grid. The reply handler stores the parsed info in mGalleryInfo, which
 * GalleryAdapter reads directly, and also in GlobalVariables. A tap starts the image activity with
 * the tapped grid index. The fragment registers with the tab activity for theme changes, and
 * isActivityCreatedCalled keeps a theme callback from touching views before they exist or after
 * they are gone.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.GalleryImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.GalleryInfo;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshBase;
import com.belvinor.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

/** Gallery tab: a grid of thumbnails from v2/gallery.php; a tap opens the image. */
@SuppressLint("HandlerLeak")
public class ImageGalleryFragment extends Fragment implements BelviNorTabActivity.ThemeUpdateListener,
		PullToRefreshBase.OnRefreshListener<GridView> {

	private static String LOGID = ImageGalleryFragment.class.getSimpleName();

	private View mMainLayout;
	private PullToRefreshGridView mPullToRefreshGridView;
	private View mLoadingView;
	private TextView mEmptyText;
	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;
	private GalleryImageLoader mGalleryImageLoader;
	/**
	 * Null until the first good reply. Every adapter method depends on it, and getCount guards the
	 * others by returning 0 while it is null.
	 */
	private GalleryInfo mGalleryInfo;
	/**
	 * True only from onActivityCreated until onDestroyView, the span in which the themed views
	 * exist.
	 */
	private boolean isActivityCreatedCalled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_gallery"), container, false);
		mMainLayout = view.findViewById(ALCUtils.getResourceId("id", "main_layout"));
		mPullToRefreshGridView = (PullToRefreshGridView) view.findViewById(ALCUtils.getResourceId("id", "gallery_grid"));
		mLoadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
		mEmptyText = (TextView) view.findViewById(ALCUtils.getResourceId("id", "empty_id"));
		mPullToRefreshGridView.setOnRefreshListener(this);

		GridView gridView = mPullToRefreshGridView.getRefreshableView();
		gridView.setNumColumns(3);
		// The adapter reads mGalleryInfo, so the grid stays empty until the first reply arrives.
		gridView.setAdapter(new GalleryAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Returning from the image activity must not reload the grid.
				GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
				((BelviNorTabActivity) getActivity()).startImagePagedActivity(position,
						ImagePagedActivity.ALC_GALLERY, getArguments().getString("tab_name"));
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ALCUtils.debugLog(LOGID, "onActivityCreated()");
		((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);
		mEmptyText.setText(ALCUtils.getResourceId("string", "no_gallery_images"));
		applyTheme();
		isActivityCreatedCalled = true;
	}

	private void applyTheme() {
		mMainLayout.setBackgroundColor(ALCSettings.BG_COLOR);
		mEmptyText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		mEmptyText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
	}

	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();
		ImageButton reloadButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);
		reloadButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A reload is ignored while a pull-to-refresh is in progress. The gallery has no
				// paging, so every reply replaces the whole grid.
				if (!mPullToRefreshGridView.isRefreshing()) {
					mLoadingView.setVisibility(View.VISIBLE);
					requestToGetGallery();
					GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
				}
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		requestToGetGallery();
	}

	private void requestToGetGallery() {
		ALCUtils.debugLog(LOGID, "requestToGetGallery()");
		getHttpConnection().setHandler(new GalleryRequestHandler());
		getHttpConnection().get(String.format("%sv2/gallery.php?rid=%s", ALCSettings.getApiURL(),
				GlobalVariables.getInstance().getRestaurantId()));
	}

	/**
	 * Reached only on failure. It always ends the refresh state and hides the spinner, whatever
	 * was shown before.
	 */
	private void onRequestEnded(int toastCode) {
		mPullToRefreshGridView.onRefreshComplete();
		mLoadingView.setVisibility(View.GONE);
		// Shown only when there is nothing on screen.
		if (mGalleryInfo == null) {
			AlertUtils.showToast(getActivity(), toastCode);
		}
	}

	private class GalleryRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					String serverResponse = (String) message.obj;
					ALCUtils.debugLog(LOGID, "---Gallery---\n" + serverResponse + "\n---End---");
					GalleryInfo galleryInfo = getJSONResponseParseHandler().parseGalleryResponse(serverResponse);
					// A reply that does not parse keeps the previous gallery on screen.
					if (galleryInfo != null) {
						mGalleryInfo = galleryInfo;
						GlobalVariables.getInstance().setGalleryDetail(galleryInfo);
						// For example, an image list of size 0 shows the empty text, and any
						// larger list hides it.
						mEmptyText.setVisibility(galleryInfo.getImageList().size() > 0 ? View.GONE : View.VISIBLE);
						((BaseAdapter) mPullToRefreshGridView.getRefreshableView().getAdapter()).notifyDataSetChanged();
					}
					mPullToRefreshGridView.onRefreshComplete();
					mLoadingView.setVisibility(View.GONE);
					break;
				case HttpConnection.DID_ERROR:
					onRequestEnded(3);
					break;
				case HttpConnection.NO_NETWORK_CONNECTIVITY:
					onRequestEnded(2);
					break;
			}
		}
	}

	/** One square thumbnail per image; a new view each time, since loads are not tied to views. */
	private class GalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returning 0 while there is no data means the grid never calls getItem or getView
			// with a null mGalleryInfo.
			return mGalleryInfo != null ? mGalleryInfo.getImageList().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mGalleryInfo.getImageList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(getActivity());
			// Each cell fills its column's width and is 100dp high, converted to pixels.
			// CENTER_CROP fills the cell without distorting the image.
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					ALCUtils.dpToPixels(100)));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The blank placeholder shows until the loader delivers the thumbnail.
			imageView.setImageResource(ALCUtils.getResourceId("drawable", "ic_blank_img"));
			String thumbUrl = mGalleryInfo.getImageList().get(position).getThumbnailImageUrl();
			// The "thumb_" prefix makes the cached file name differ from the plain name FileCache
			// derives from the same URL.
			getGalleryImageLoader().DisplayImage(thumbUrl, imageView,
					"thumb_" + FileCache.createFileName(thumbUrl), new SimpleImageLoadingListener());
			return imageView;
		}
	}

	private GalleryImageLoader getGalleryImageLoader() {
		if (mGalleryImageLoader == null) {
			mGalleryImageLoader = new GalleryImageLoader(getActivity());
		}
		return mGalleryImageLoader;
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
	public void onThemeUpdateListener() {
		if (isActivityCreatedCalled) {
			applyTheme();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		setHeaderButtons();
		// The flag can be set while this tab is hidden. It is applied once on the next resume and
		// then cleared.
		if (GlobalVariables.getInstance().isGalleryThemeUpdatedRequired) {
			applyTheme();
			GlobalVariables.getInstance().isGalleryThemeUpdatedRequired = false;
		}
		// A fresh visit refetches the gallery. The spinner shows only when nothing is on screen
		// yet. Returning from the image activity just clears the flag.
		if (!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT) {
			if (mGalleryInfo == null) {
				mLoadingView.setVisibility(View.VISIBLE);
			}
			requestToGetGallery();
		} else {
			GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared before the views are torn down, so a theme callback arriving after this point
		// does nothing.
		isActivityCreatedCalled = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((BelviNorTabActivity) getActivity()).setThemeUpdateListener(null);
	}
}
