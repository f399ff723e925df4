package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.PromotionInfo;
import com.belvinor.parse.Promotions;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Class CouponsFragment.
 */

@SuppressLint("HandlerLeak")
public class CouponsFragment extends Fragment implements
		BelviNorTabActivity.ThemeUpdateListener,
		ViewPager.OnPageChangeListener {

	/** The LOGID. */
	private static final String LOGID = CouponsFragment.class.getSimpleName();

	/** The coupon view pager. */
	private ViewPager mCouponViewPager;

	/** The coupon page adapter. */
	private CouponPagerAdapter mCouponPageAdapter;

	/** The loading view. */
	private LinearLayout loadingView;

	/** The no offer text. */
	private TextView noOfferText;

	/** Main layout . */
	private RelativeLayout mainLayout;

	/** The http connection. */
	private HttpConnection mHttpConnection;

	/** Cache Response String **/
	private String cacheResponse;

	/**
	 * JSON parse handler object which gives JSON parsing
	 *
	 */
	private JSONResponseParseHandler mJsonResponseParseHandler;

	/** Whether a cached promotions response exists. */
	private boolean isCacheCouponJsonFileExits = false;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				ALCUtils.getResourceId("layout", "fragment_banners"), container, false);
		setupViews(view);
		return view;
	}

	/**
	 * Setup views.
	 *
	 * @param view
	 *            the view
	 */
	private void setupViews(View view) {
		ALCUtils.debugLog(LOGID, "setupViews()");

		mainLayout = (RelativeLayout) view.findViewById(ALCUtils
				.getResourceId("id", "main_layout"));

		loadingView = (LinearLayout) view.findViewById(ALCUtils
				.getResourceId("id", "promo_loading_view"));
		noOfferText = (TextView) view.findViewById(ALCUtils.getResourceId("id",
				"no_offer_text"));

		mCouponViewPager = (ViewPager) view.findViewById(ALCUtils
				.getResourceId("id", "view_pager"));
		mCouponPageAdapter = new CouponPagerAdapter(getChildFragmentManager());
		mCouponViewPager.setAdapter(mCouponPageAdapter);
		mCouponViewPager.setOnPageChangeListener(this);
		// Keeps up to three pages on each side of the current one alive.
		mCouponViewPager.setOffscreenPageLimit(3);
		// A negative margin pulls neighbouring pages closer so they overlap the current one.
		mCouponViewPager.setPageMargin(ALCUtils
				.dpToPixels(-35));

		setupThemeToViews();
	}

	/**
	 * Set Theme to View
	 */
	private void setupThemeToViews() {
		mainLayout.setBackgroundColor(ALCSettings.BG_COLOR);
		noOfferText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		noOfferText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
	}

	/**
	 * Sets the header buttons.
	 */
	private void setHeaderButtons() {
		((BelviNorTabActivity) getActivity()).resetHeaderButtons();

		ImageButton reloadButton = ((BelviNorTabActivity) getActivity())
				.getHeaderRightBtn1(37, 37);
		reloadButton
				.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
		reloadButton.setVisibility(View.VISIBLE);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onHeaderReloadClick();
			}
		});
	}

	/**
	 * On header reload click.
	 */
	public void onHeaderReloadClick() {

		if (ALCUtils.isNetworkConnectivityAvailabe(this.getActivity())) {

			requestCouponsForRestaurantID("BReload");

			GAUtils.trackEvent(
					getArguments().getString("tab_name"),
					"Reload");

		} else {
			AlertUtils.showToast(this.getActivity(), 2);
		}
	}

	/**
	 * Request coupons for restaurant id.
	 */
	private void requestCouponsForRestaurantID(String requestType) {
		ALCUtils.debugLog(LOGID, "--- requestCouponsForRestaurantID() ---" + requestType);

		// The cache is read on every request. A null result means no promotions response has been
		// cached yet.
		cacheResponse = FileLoader.getCacheJSONResponseFileAsString(FileCache
				.PROMOTION_JSON());

		if (cacheResponse != null) {
			isCacheCouponJsonFileExits = true;
		} else {
			isCacheCouponJsonFileExits = false;
		}

		if (requestType.equalsIgnoreCase("Load")) {
			// Only "Load" shows the cached list before the network answers. On "Reload" the pager
			// already holds data, so the version check in the handler can skip a rebuild when
			// nothing changed.
			if (isCacheCouponJsonFileExits) {
				ALCUtils.debugLog(LOGID, "--- Cache Promotions list Load ---");
				Promotions cachedPromotions = getJSONResponseParseHandler().parsePromotionsResponse(cacheResponse);
				// A cache that does not parse counts as none, so the server's reply replaces it.
				isCacheCouponJsonFileExits = (cachedPromotions != null);
				if (isCacheCouponJsonFileExits) {
					/** Setting cached Promotions details to the pager. */
					setCouponPagerInfo(cachedPromotions.getPromotionInfoList());
				}
			}
		} else if (requestType.equalsIgnoreCase("BReload")){
			// A manual reload treats the cache as absent. Failures then always show a toast, and
			// any parsed response is applied even when its version equals the cached one.
			isCacheCouponJsonFileExits = false;
		}

		// Each request installs its own handler on the single shared connection before sending.
		getHttpConnection().setHandler(new CouponsRequestHandler());
		// For example, with an API base "B" and restaurant id "12" this requests
		// "Bv2/coupons.php?rid=12&api_ver=4".
		getHttpConnection().get(
				String.format("%sv2/coupons.php?rid=%s&api_ver=4",
						ALCSettings.getApiURL(), GlobalVariables.getInstance()
								.getRestaurantId()));
	}

	/**
	 * Request to redeem coupon.
	 *
	 * @param promoID
	 */
	public void requestToRedeemCoupon(String promoID) {
		getHttpConnection().setHandler(new CouponRedeemHandler());
		List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
		postData.add(new BasicNameValuePair("udid", ALCUtils
				.getDeviceID()));
		postData.add(new BasicNameValuePair("rid",
				GlobalVariables.getInstance().getRestaurantId()));
		postData.add(new BasicNameValuePair("pid",
				promoID));
		getHttpConnection().post(
				ALCSettings.getApiURL() + "apis/coupon_redeem.php", postData);
	}

	/**
	 * Do update data.
	 *
	 * @param serverResponse
	 *            the server response
	 * @param promotionsObj
	 *            the promotions obj
	 */
	private void updatePromotions(String serverResponse, Promotions promotionsObj) {
		// The raw response is cached so the next "Load" can show it at once and later responses
		// can be version-compared against it.
		ALCUtils.debugLog(LOGID, "updatePromotions()");

		/** Cache Promotions response JSON */
		FileLoader.cacheJSONResponseAsFile(serverResponse, FileCache
				.PROMOTION_JSON());

		/** Setting Promotions details to the pager. */
		setCouponPagerInfo(promotionsObj.getPromotionInfoList());
	}

	/**
	 * Sets the Coupons info to the pager
	 *
	 * @param couponsList
	 *            the new Coupons info
	 */
	private void setCouponPagerInfo(ArrayList<PromotionInfo> couponsList) {
		hideLoadingView(true);

		// An empty list leaves the adapter's previous data in place and only shows the no-offer
		// text.
		if (couponsList.size() > 0) {
			hideNoCouponText(true);
			mCouponPageAdapter.setPagerData(couponsList);
			/**
			 * Next two lines are required to force the ViewPager to rebuild all
			 * its pages
			 */
			mCouponPageAdapter.reloadAllViews(true);
			// This must run between setting and clearing the reload flag, because getItemPosition
			// reads the flag during this call.
			mCouponPageAdapter.notifyDataSetChanged();
			// Clearing the flag right after the rebuild keeps later notifyDataSetChanged calls,
			// from refreshCouponPageAdapter and theme updates, from recreating every page again.
			mCouponPageAdapter.reloadAllViews(false);
		} else {
			hideNoCouponText(false);
		}
	}

	/**
	 * Refresh coupon page adapter.
	 */
	public void refreshCouponPageAdapter() {
		mCouponPageAdapter.notifyDataSetChanged();
	}

	/**
	 * The Class CouponPagerAdapter.
	 */
	private class CouponPagerAdapter extends FragmentStatePagerAdapter {

		/** List of Promotions Info from server. */
		private ArrayList<PromotionInfo> mCouponsList;
		private boolean shouldReloadAllViews = false;

		/**
		 * Instantiates a new coupon pager adapter.
		 *
		 * @param fm
		 *            the fm
		 */
		public CouponPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Sets the pager data.
		 *
		 * @param couponsList
		 *            the new pager data
		 */
		public void setPagerData(ArrayList<PromotionInfo> couponsList) {
			this.mCouponsList = couponsList;
		}

		/**
		 * Forces the ViewPager to rebuild its pages.
		 *
		 * @param flag
		 *            the flag
		 */
		public void reloadAllViews(boolean flag) {
			shouldReloadAllViews = flag;
		}

		public ArrayList<PromotionInfo> getCouponList() {
			// Never returns null. Before data is set it returns a new empty list, so changes to
			// that list are not kept.
			return (this.mCouponsList != null) ? this.mCouponsList : new ArrayList<PromotionInfo>();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem(int position) {
			// Each page is a new CouponPageFragment carrying its promotion and the parent's tab
			// name.
			Bundle bundle = new Bundle();
			bundle.putParcelable("CouponObj",
					this.mCouponsList.get(position));
			bundle.putString("tab_name",
					CouponsFragment.this.getArguments().getString(
							"tab_name"));
			return Fragment.instantiate(CouponsFragment.this.getActivity(),
					CouponPageFragment.class.getName(), bundle);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Reports zero pages until data is set, so getItem is never called while the list is
			// null.
			return (this.mCouponsList != null) ? this.mCouponsList.size() : 0;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.support.v4.view.PagerAdapter#getItemPosition(java.lang.Object)
		 */
		@Override
		public int getItemPosition(Object object) {
			// While the reload flag is set, every page reports POSITION_NONE, so the ViewPager
			// drops it and requests a fresh fragment from getItem. Otherwise the default keeps
			// existing pages.
			return (this.shouldReloadAllViews) ? POSITION_NONE : super
					.getItemPosition(object);
		}
	}

	/**
	 * The Class CouponsRequestHandler.
	 */
	private class CouponsRequestHandler extends Handler {

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpConnection.DID_START:

				// The spinner is shown only when nothing cached is on screen. With a cache the old
				// pages stay visible during the request.
				if (!isCacheCouponJsonFileExits) {
					hideLoadingView(false);
				}

				break;

			case HttpConnection.DID_ERROR:

				hideLoadingView(true);

				// Without a cache the user gets a toast. With a cache the stale list remains and
				// no toast is shown.
				if (!isCacheCouponJsonFileExits) {
					AlertUtils.showToast(CouponsFragment.this.getActivity(), 3);
				}

				/** Check and scroll to the current page index */
				checkAndScrollToPage();

				break;

			case HttpConnection.DID_SUCCEED: {

				String serverResponse = (String) msg.obj;

				ALCUtils.debugLog(LOGID, "---Pramotions:---\n"
						+ serverResponse + "\n---End---");

				// A null result leaves the pager and the cache unchanged, and ends like a failed request.
				Promotions promotions = getJSONResponseParseHandler().parsePromotionsResponse(serverResponse);
				if (promotions != null) {
					if (isCacheCouponJsonFileExits) {
						ALCUtils.debugLog(LOGID, "---File already exits in Cache---");
						// When the versions match, the cached pages stay and neither the cache
						// file nor the pager is rewritten.
						boolean isServerAndCacheVersionSame = getJSONResponseParseHandler()
								.isServerAndCacheVersionSame(serverResponse, cacheResponse);
						if (!isServerAndCacheVersionSame) {
							ALCUtils.debugLog(LOGID, "---Both version's are not same---");

							/** Call to Update Promotions Info. */
							updatePromotions(serverResponse, promotions);

							/** Check and scroll to the current page index */
							checkAndScrollToPage();
						} else {
							ALCUtils.debugLog(LOGID, "---Both version's are same---");

							hideLoadingView(true);

							/** Check and scroll to the current page index */
							checkAndScrollToPage();
						}
					} else {
						ALCUtils.debugLog(LOGID, "---File not exits in cache---");

						/** Call to Update Promotions Info. */
						updatePromotions(serverResponse, promotions);

						/** Check and scroll to the current page index */
						checkAndScrollToPage();
					}
				} else {
					ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
					hideLoadingView(true);
					if (!isCacheCouponJsonFileExits) {
						AlertUtils.showToast(CouponsFragment.this.getActivity(), 3);
					}
				}

				break;
			}
			case HttpConnection.NO_NETWORK_CONNECTIVITY:

				hideLoadingView(true);

				if (!isCacheCouponJsonFileExits) {
					AlertUtils.showToast(CouponsFragment.this.getActivity(), 2);
				}

				/** Check and scroll to the current page index */
				checkAndScrollToPage();

				break;
			default:
				break;
			}
		}

	}

	/**
	 * The Class CouponRedeemHandler.
	 */
	private class CouponRedeemHandler extends Handler {

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpConnection.DID_ERROR:

				AlertUtils.showToast(CouponsFragment.this.getActivity(), 3);

				break;
			case HttpConnection.DID_SUCCEED: {

				String serverResponse = (String) msg.obj;
				ALCUtils.debugLog(LOGID, "---SUCCESS PramotionsRedeem:---\n"
						+ serverResponse + "\n---Response End---");

				break;
			}
			case HttpConnection.NO_NETWORK_CONNECTIVITY:

				AlertUtils.showToast(CouponsFragment.this.getActivity(), 2);

				break;
			default:
				break;
			}
		}

	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
	 */
	@Override
	public void onPageScrollStateChanged(int scrollState) {

	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	@Override
	public void onPageSelected(int page) {
		if (page > -1) {
			GAUtils.trackDetailPageView(
					getArguments()
							.getString("tab_name"),
					mCouponPageAdapter.getCouponList().get(page)
							.getPromotionOffer());
		}
	}

	/**
	 * Gets the JSON response parse handler.
	 *
	 * @return the JSON response parse handler
	 */
	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null) {
			mJsonResponseParseHandler = new JSONResponseParseHandler(getActivity());
		}
		return mJsonResponseParseHandler;
	}

	/**
	 * Gets the http connection.
	 *
	 * @return the http connection
	 */
	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null) {
			mHttpConnection = new HttpConnection(CouponsFragment.this.getActivity());
		}
		return mHttpConnection;
	}

	/**
	 * Hide loading view.
	 *
	 * @param visibility
	 *            the visibility
	 */
	private void hideLoadingView(boolean visibility) {
		this.loadingView.setVisibility((visibility) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Hide no coupon text.
	 *
	 * @param visibility
	 *            the visibility
	 */
	private void hideNoCouponText(boolean visibility) {
		this.noOfferText.setVisibility((visibility) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Sets the Promotion current page index from Promotion id.
	 *
	 * @param promotionId the promotion id
	 */
	private void setPromotionCurrentPageIndexFromPromotionId(String promotionId) {
		for (int i = 0; i < this.mCouponPageAdapter.getCouponList().size(); i++) {
			// The first id match wins, compared ignoring case.
			if (this.mCouponPageAdapter.getCouponList().get(i).getPromotionID().equalsIgnoreCase(promotionId)) {
				GlobalVariables.getInstance().setPromotionCurrentPageIndex(i);
				return;
			}
		}
	}

	/**
	 * Check and scroll to page
	 */
	private void checkAndScrollToPage() {

		String promotionId = GlobalVariables.getInstance().getScannedItemId();
		if (promotionId != null) {

			if ((this.mCouponPageAdapter.getCouponList() != null) && (this.mCouponPageAdapter.getCouponList().size() > 0)) {
				// The global page index is borrowed as the output of
				// setPromotionCurrentPageIndexFromPromotionId. It is set to -1 as a not-found
				// marker, read back, and then restored, so the stored index never changes here.
				int savedIndex = GlobalVariables.getInstance().getPromotionCurrentPageIndex();
				GlobalVariables.getInstance().setPromotionCurrentPageIndex(-1);

				setPromotionCurrentPageIndexFromPromotionId(promotionId);

				int promotionCurrentPageIndex = GlobalVariables.getInstance().getPromotionCurrentPageIndex();
				GlobalVariables.getInstance().setPromotionCurrentPageIndex(savedIndex);

				if (promotionCurrentPageIndex == -1) {
					ALCUtils.debugLog(LOGID, "Scanned Item Not Found");
				} else {
					this.mCouponViewPager.setCurrentItem(promotionCurrentPageIndex, true);
				}

			} else {
				ALCUtils.debugLog(LOGID, "Local Promotions List is null or empty");
			}

			// The scanned id is acted on once. It is cleared whether or not it matched, and also
			// when the list is empty.
			GlobalVariables.getInstance().setScannedItemId(null);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		ALCUtils.debugLog(LOGID, "onResume()");
		setHeaderButtons();
		// A theme change flagged while this tab was not visible is applied on resume.
		if (GlobalVariables.getInstance().isCouponsThemeUpdatedRequired) {
			ALCUtils.debugLog(LOGID, "Coupons theme update");
			onThemeUpdateListener();
		}

		// With pages already shown, "Reload" refreshes them in place. Otherwise the spinner is
		// shown and "Load" tries the cache first.
		if (mCouponPageAdapter.getCount() > 0) {
			ALCUtils.debugLog(LOGID, "Coupons already available");
			/** Send request for promotions data. */
			requestCouponsForRestaurantID("Reload");
		} else {
			ALCUtils.debugLog(LOGID, "Coupons not available");
			hideLoadingView(false);
			/** Send request for promotions data. */
			requestCouponsForRestaurantID("Load");
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((BelviNorTabActivity) this.getActivity())
		.setThemeUpdateListener(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ALCUtils.debugLog(LOGID, "onDestroyView()");
	}

	@Override
	public void onThemeUpdateListener() {
		setupThemeToViews();
		// The reload flag is false here, so existing page fragments are kept and only the page
		// count is re-read.
		mCouponPageAdapter.notifyDataSetChanged();
		// The flag is cleared only after the theme has been applied.
		GlobalVariables.getInstance().isCouponsThemeUpdatedRequired = false;
	}
}
