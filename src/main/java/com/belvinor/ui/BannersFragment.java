/*
 * Shows a row of banners in a ViewPager that seems endless: the adapter reports PAGES × LOOPS
 * items, the pager starts at the middle item FIRST_PAGE, and each position maps back to a banner
 * by modulo. On resume, banners come from a cached JSON file first, if one exists, and then from
 * an HTTP request. BannersRequestHandler decides whether that reply replaces the pager and the
 * cache through updateBannerInfo. A Handler runnable advances one page every five seconds; a
 * finger lift pauses it, and a CountDownTimer restarts it five seconds later. While scrolling, the
 * current and next pages are scaled between 1.0 and 0.7. PAGES, LOOPS and FIRST_PAGE are static,
 * so every instance shares them.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.Banner;
import com.belvinor.parse.BannerInfo;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.ui.widget.PageLinearLayout;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class BannersFragment extends Fragment implements ViewPager.OnPageChangeListener {

	private static final String LOGID = BannersFragment.class.getSimpleName();

	private ImageView backgroundImage;

	private RelativeLayout mainLayout;
	private View loadingView;

	private BannersPageAdapter mBannersPageAdapter;

	private ViewPager mViewPager;
	/**
	 * Number of real banners; it stays 0 until data arrives, which makes the adapter count 0.
	 */
	public static int PAGES = 0;
	/**
	 * Copies of the banner set laid end to end: 10 when there is more than one banner, else 1.
	 */
	public static int LOOPS = 10;
	/**
	 * Middle item the pager starts on. With 4 banners and 10 loops it is 4 * 10 / 2 = 20; with one
	 * banner it is 1 * 1 / 2 = 0.
	 */
	public static int FIRST_PAGE = PAGES * LOOPS / 2;
	public static final float BIG_SCALE = 1.0f;
	public static final float SMALL_SCALE = 0.7f;
	/**
	 * Range of 0.3 that onPageScrolled interpolates over as the scroll offset goes from 0 to 1.
	 */
	public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
	
	/**
	 * Layouts scaled by onPageScrolled; nextPageLayout keeps its old value between calls when the
	 * next page cannot be found.
	 */
	private PageLinearLayout currentPageLayout = null, nextPageLayout = null;
	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;

	/**
	 * Cached banner JSON read by requestToGetBanners, later compared with the server reply to
	 * check the version.
	 */
	private String cacheResponse = null;
	/**
	 * When true, a server reply rebuilds the pager only if its version differs from cacheResponse.
	 */
	private boolean isCacheBannersJsonFileExits = false;
	/**
	 * Banner index last set by getItem as position % PAGES, or restored from GlobalVariables.
	 */
	private int currentPage = 0;
	/**
	 * True from DID_START until the request ends; onReloadClick does nothing while it is set.
	 */
	private boolean isLoading = false;
	/**
	 * Set by a reload click; whichever path ends that reload hides the loading view, restarts
	 * auto-scroll and clears the flag.
	 */
	private boolean isComingFromReload = false;

	private final long ANIM_VIEWPAGER_DELAY = 5000;
	private final long PAUSE_AUTO_SCROLL_INTERVAL = 5000;

	private Handler mHandler = new Handler();
	/**
	 * Moves one item forward with animation, then reposts itself, so it repeats every
	 * ANIM_VIEWPAGER_DELAY ms until it is removed from mHandler.
	 */
	private Runnable mAutoScrollViewPager = new Runnable() {
		@Override
		public void run() {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
			mHandler.postDelayed(mAutoScrollViewPager, ANIM_VIEWPAGER_DELAY);
		}
	};

	/**
	 * Pause timer started on a finger lift; the field is replaced on each lift.
	 */
	private CountDownTimer mCountDownTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout",
				"fragment_banners"), container, false);
		setupViews(view);
		return view;
	}

	private void setupViews(View view) {
		ALCUtils.debugLog(LOGID, "setupViews()");
		// Resets the shared counts to zero, so the pager has no items until banners arrive.
		setupDummyPageLoops(0);

		backgroundImage = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "bg_image"));
		mainLayout = (RelativeLayout) view.findViewById(ALCUtils.getResourceId("id", "main_layout"));
		mainLayout.setBackgroundColor(ALCSettings.BG_COLOR);
		loadingView = view.findViewById(ALCUtils.getResourceId("id", "promo_loading_view"));
		mViewPager = (ViewPager) view.findViewById(ALCUtils.getResourceId("id", "view_pager"));
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_MASK drops the pointer index bits, so multi-touch events still compare
				// equal to ACTION_UP.
				final int action = event.getAction() & MotionEvent.ACTION_MASK; 
				switch (action) {
		            case MotionEvent.ACTION_UP: {
						ALCUtils.debugLog(LOGID, "ACTION_UP");
						// The old timer is cancelled before a new one starts, so auto-scroll
						// resumes five seconds after the latest lift, not the first.
						stopPauseCounter();
						startPauseCounter();
		            	break;
		            }
		            default:
		            	break;
		        }
				// Returning false leaves the event to the pager, so swiping still works.
				return false;
			}
		});
		// Three built pages on each side let getRootView usually reach the neighbours during
		// scaling.
		mViewPager.setOffscreenPageLimit(3);
		// A negative margin pulls the neighbouring pages in so they overlap the current page's
		// edges.
		mViewPager.setPageMargin(ALCUtils.dpToPixels(-100));
	}

	/**
	 * Clears the host activity's header and shows a single reload button that calls onReloadClick;
	 * the host must be a BelviNorTabActivity.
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
				onReloadClick();
			}
		});
	}

	private void setBannerAdapterToViewPager(ArrayList<Banner> bannerList) {
		ALCUtils.debugLog(LOGID, "setBannerAdapterToViewPager()");
		PAGES = 0;
		mBannersPageAdapter = new BannersPageAdapter(BannersFragment.this);
		mViewPager.setAdapter(mBannersPageAdapter);
		mBannersPageAdapter.setPagerData(bannerList);
		mBannersPageAdapter.notifyDataSetChanged();
		
		int size = bannerList.size();
		// setPagerData set PAGES and LOOPS but not FIRST_PAGE; this recomputes all three for the
		// new size before the current item is chosen below.
		setupDummyPageLoops(size);
		
		currentPage = GlobalVariables.getInstance().getBannerCurrentPage();
		// Only a saved index from 1 to PAGES - 1 is restored. With 4 banners and a saved 2, this
		// selects item 2 + 20 = 22.
		if (currentPage > 0 && PAGES > currentPage) {
			mViewPager.setCurrentItem(currentPage + FIRST_PAGE);
		} else {
			mViewPager.setCurrentItem(FIRST_PAGE);
		}
		
		// Auto-scroll restarts here only after a reload click; on a plain load it is already
		// running from onResume.
		loadingView.setVisibility(View.GONE);
		if (isComingFromReload) {
			startViewPagerAutoScroll();
			isComingFromReload = false;
		}
	}

	/**
	 * With 0 pages, all three shared values become 0.
	 */
	private void setupDummyPageLoops(int pages) {
		PAGES = pages;
		LOOPS = PAGES > 1 ? 10 : 1;
		FIRST_PAGE = PAGES * LOOPS / 2;
	}

	/**
	 * Both getters create their object on first use and return the same one afterwards.
	 */
	private HttpConnection getHttpConnection() {
		if (mHttpConnection == null) {
			mHttpConnection = new HttpConnection(getActivity());
		}
		return mHttpConnection;
	}
	
	private JSONResponseParseHandler getJSONResponseParseHandler() {
		if (mJsonResponseParseHandler == null) {
			mJsonResponseParseHandler = new JSONResponseParseHandler(
					getActivity());
		}
		return mJsonResponseParseHandler;
	}

	/**
	 * Reads the cached JSON, applies the request type, then always sends a GET for the current
	 * restaurant, with the reply going to a new BannersRequestHandler. "Load" shows the cached
	 * banners at once without rewriting the cache. "Reload" keeps the flag from the cache check,
	 * so an unchanged server version leaves the pager as it is. "BReload" clears the flag, so any
	 * parsable reply rebuilds the pager and rewrites the cache. Any other type behaves like
	 * "Reload".
	 */
	private void requestToGetBanners(String requestType) {
		ALCUtils.debugLog(LOGID, "requestToGetBanners() - " + requestType);
		cacheResponse = FileLoader.getCacheJSONResponseFileAsString(FileCache
				.BANNERS_JSON());
		if (cacheResponse != null) {
			isCacheBannersJsonFileExits = true;
		} else {
			isCacheBannersJsonFileExits = false;
		}

		if (requestType.equalsIgnoreCase("Load")) {
			if (isCacheBannersJsonFileExits) {
				ALCUtils.debugLog(LOGID, "--File Already Exits in Cache--");
				updateBannerInfo("", getJSONResponseParseHandler()
					.parseBannerResponse(cacheResponse), true);
			}
		} else if (requestType.equalsIgnoreCase("Reload")) {
			// Reload keeps the cache state as it is
		} else if (requestType.equalsIgnoreCase("BReload")) {
			isCacheBannersJsonFileExits = false;
		}
		getHttpConnection().setHandler(new BannersRequestHandler());
		getHttpConnection().get(String.format("%sv2/banners.php?rid=%s", 
				ALCSettings.getApiURL(), 
				GlobalVariables.getInstance().getRestaurantId()));
	}

	/**
	 * Runs on the thread that created it and turns the connection's progress codes into loading
	 * state, toasts and pager updates.
	 */
	private class BannersRequestHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HttpConnection.DID_START:
				isLoading = true;
				break;
			case HttpConnection.DID_ERROR:
				isLoading = false;
				AlertUtils.showToast(getActivity(), 3);
				break;
			case HttpConnection.DID_SUCCEED:
				String serverResponse = (String) message.obj;
				ALCUtils.debugLog(LOGID, "---Banners:---\n" + serverResponse
						+ "\n---End---");

				BannerInfo bannerInfo = getJSONResponseParseHandler()
						.parseBannerResponse(serverResponse);
				// A null parse result leaves both the pager and the cache untouched.
				if (bannerInfo != null) {
					if (isCacheBannersJsonFileExits) {
						if (!getJSONResponseParseHandler().isServerAndCacheVersionSame(
								serverResponse, cacheResponse)) {
							ALCUtils.debugLog(LOGID,
									"--Both version are not same--");
							updateBannerInfo(serverResponse, bannerInfo, false);
						} else {
							ALCUtils.debugLog(LOGID, "--Both version are same--");
						}
					} else {
						ALCUtils.debugLog(LOGID, "--File doesn't exits in cache--");
						updateBannerInfo(serverResponse, bannerInfo, false);
					}
				} else {
					ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
				}
				isLoading = false;
				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				isLoading = false;
				AlertUtils.showToast(getActivity(), 2);
				break;
			// Other message codes change nothing, not even isLoading.
			default:
				break;
			}
			// A reload that ended without rebuilding the pager (failure or unreadable reply) still
			// hides the loading view and restarts auto-scroll.
			if (message.what != HttpConnection.DID_START && isComingFromReload) {
				loadingView.setVisibility(View.GONE);
				startViewPagerAutoScroll();
				isComingFromReload = false;
			}
		}
	}

	/**
	 * Writes the cache only for server data, so cached JSON that was just shown is not written
	 * back. It then sets the background image, if there is one, and rebuilds the pager.
	 */
	private void updateBannerInfo(String serverResponse, BannerInfo bannerInfo, boolean isFromCache) {
		ALCUtils.debugLog(LOGID, "updateBannerInfo()");
		if (!isFromCache) 
			FileLoader.cacheJSONResponseAsFile(serverResponse, FileCache.BANNERS_JSON());

		String bgImageUrl = bannerInfo.getBgImageUrl();
		if (bgImageUrl != null && bgImageUrl.length() > 0) {
			// Only the background date varies in this name, so a new date gives a new name; the
			// view is tagged with it.
			String bgImageName = String.format("banner%s_%s.png", "99999", bannerInfo.getBgImageDate());
			backgroundImage.setTag(bgImageName);
			ImageLoader.getInstance().setDefualtStub(-1);
			ImageLoader.getInstance().DisplayImage(bgImageUrl, getActivity(),
					backgroundImage, bgImageName, new SimpleImageLoadingListener());
		}
		
		setBannerAdapterToViewPager(bannerInfo.getBannerList());
	}

	//-------------Custom Pager & Click (START)-------------//
	public class BannersPageAdapter extends FragmentStatePagerAdapter {

		private float scale;
    	private ArrayList<Banner> mBannerList;
		
		public BannersPageAdapter(Fragment f) {
			super(f.getChildFragmentManager());
		}

		/**
		 * Stores the list and sets PAGES and LOOPS from its size; FIRST_PAGE is left for the
		 * caller to recompute.
		 */
		public void setPagerData(ArrayList<Banner> bannerList) {
			mBannerList = bannerList;
	    	PAGES = mBannerList.size();
	    	LOOPS = PAGES > 1 ? 10 : 1;
		}

		@Override
		public Fragment getItem(int position) {
			// Only the start page is built at full size, matching the scale onPageScrolled gives
			// the page in view; all others start small.
			if (position == FIRST_PAGE) {
				scale = BIG_SCALE;
			} else {
				scale = SMALL_SCALE;
			}
			// Maps the looping position to a real banner index. With 4 banners, position 21 gives
			// banner 1.
			currentPage = position % PAGES;
			return BannerPageFragment.newInstance(getActivity(), mBannerList.get(currentPage), scale);
		}

		@Override
		public int getCount() {
			// With 4 banners this is 4 * 10 = 40 items; with none it is 0.
			return PAGES * LOOPS;
		}
	}

	/**
	 * Ignored while a request is running. Otherwise it stops auto-scroll, shows the loading view
	 * and forces a full refresh with "BReload"; isComingFromReload makes the end of the request
	 * restore both.
	 */
	private void onReloadClick() {
		if (!isLoading) {
			stopViewPagerAutoScroll();
			loadingView.setVisibility(View.VISIBLE);
			isComingFromReload = true;
			requestToGetBanners("BReload");
			GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPx) {
		// Scrolls from item 0 are not scaled; with a single banner the count is 1, so no scaling
		// happens at all.
		if (position == 0) return;
		if (positionOffset >= 0f && positionOffset <= 1.0f) {
			currentPageLayout = getRootView(position);
			// If the next page cannot be reached, the layout from the previous call is scaled
			// instead. A page whose view is not built yet is not scaled.
			if (getRootView(position + 1) != null) {
				nextPageLayout = getRootView(position + 1);
			}

			// Halfway, at offset 0.5, the pages get 1.0 - 0.3 * 0.5 = 0.85 and 0.7 + 0.3 * 0.5 =
			// 0.85, so both are the same size.
			if (currentPageLayout != null)
				currentPageLayout.setScaleBoth(BIG_SCALE - DIFF_SCALE * positionOffset);
			if (nextPageLayout != null)
				nextPageLayout.setScaleBoth(SMALL_SCALE + DIFF_SCALE * positionOffset);
		}
	}

	/**
	 * Returns the root layout of the page fragment at the given position, or null.
	 */
	private PageLinearLayout getRootView(int position) {
		PageLinearLayout pageLinearLayout = null;
		try {
			// instantiateItem returns the page fragment for that position, building it if needed.
			// A missing view, a wrong type or any other exception is caught and logged, and the
			// result is null.
			pageLinearLayout = (PageLinearLayout) ((BannerPageFragment) mViewPager
					.getAdapter().instantiateItem(mViewPager, position))
					.getView().findViewById(ALCUtils.getResourceId("id", "root"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pageLinearLayout;
	}

	private void startViewPagerAutoScroll() {
		ALCUtils.debugLog(LOGID, "startViewPagerAutoScroll()");
		// A pending step is removed first, so only one self-reposting runnable ever runs.
		mHandler.removeCallbacks(mAutoScrollViewPager);
		mHandler.postDelayed(mAutoScrollViewPager, ANIM_VIEWPAGER_DELAY);
	};

	private void stopViewPagerAutoScroll() {
		ALCUtils.debugLog(LOGID, "stopViewPagerAutoScroll()");
		if (mHandler != null)
			mHandler.removeCallbacks(mAutoScrollViewPager);
	}

	/**
	 * Stops auto-scroll and restarts it after PAUSE_AUTO_SCROLL_INTERVAL; the one-second ticks do
	 * nothing.
	 */
	private void startPauseCounter() {
		ALCUtils.debugLog(LOGID, "startPauseCounter()");
		stopViewPagerAutoScroll();
		mCountDownTimer = new CountDownTimer(PAUSE_AUTO_SCROLL_INTERVAL, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				startViewPagerAutoScroll();
			}
		}.start();
	}

	/**
	 * Cancels the pending restart; a null timer means none has been started yet.
	 */
	private void stopPauseCounter() {
		ALCUtils.debugLog(LOGID, "stopPauseCounter()");
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	//-------------Custom Pager & Click (END)-------------//

	@Override
	public void onPause() {
		super.onPause();
		ALCUtils.debugLog(LOGID, "onPause()");
		// The runnable and the timer are both stopped so nothing moves the pager while it is
		// paused; the saved index is the real banner, so item 22 with 4 banners saves 2.
		stopViewPagerAutoScroll();
		stopPauseCounter();
		// The shown banner is saved so the next setBannerAdapterToViewPager can return to it.
		GlobalVariables.getInstance().setBannerCurrentPage(PAGES > 0 ? mViewPager.getCurrentItem() % PAGES : 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");
		
		// Auto-scroll starts at once; until an adapter with items exists, its steps have no page
		// to move to.
		startViewPagerAutoScroll();
		setHeaderButtons();

		// Once the pager holds banners, the cache is not shown again and only a changed server
		// version replaces them; otherwise cached banners, if any, appear first.
		if (mBannersPageAdapter != null && mBannersPageAdapter.getCount() > 0) {
			requestToGetBanners("Reload");
		} else {
			requestToGetBanners("Load");
		}
	}
}
