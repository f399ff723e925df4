package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.FileCache;
import com.belvinor.cache.FileLoader;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.http.HttpConnection;
import com.belvinor.parse.Branch;
import com.belvinor.parse.BranchInfo;
import com.belvinor.parse.JSONResponseParseHandler;
import com.belvinor.parse.PromotionInfo;
import com.belvinor.parse.Promotions;
import com.belvinor.qrcode.CaptureActivity;
import com.belvinor.ui.adapter.PromotionsSwipePageAdapter1;
import com.belvinor.ui.adapter.StampsSwipePageAdapter;
import com.belvinor.ui.widget.PagedView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows the stamp cards of the branches or the coupons of the restaurant
 * as swipeable pages, depending on the tab type ("Stamp" or "Coupon").
 */

@SuppressLint("HandlerLeak")
public class PointsPagedFragment extends Fragment implements BelviNorTabActivity.ThemeUpdateListener {

	/**
	 * Log tag for this class
	 */
	private final String LOGID = PointsPagedFragment.class.getSimpleName();


	// UI Elements
	private FrameLayout pointRootLayout;

	// Paged View and its page indicators
	private PagedView pagedView;
	private LinearLayout pageIndicatorContainer;
	private TextView[] circlePageIndicators = new TextView[0];	


	// Loading and empty views
	private LinearLayout loadingView;
	private LinearLayout noOfferLayout;
	private TextView noOfferText;


	// Branch Info
	private ArrayList<String> queuePages = new ArrayList<String>();
	private BranchInfo mBranchInfo;
	private ArrayList<Branch> mBranchList;
	/**
	 * Static, so it is shared by every instance; it is assigned just before each use.
	 */
	private static int STAMPS_PAGE_COUNT;

	// Promotion Info
	private ArrayList<PromotionInfo> mPromotionInfoList;
	private static int PROMO_PAGE_COUNT;


	// Cache Response	
	private boolean isCacheBranchesJsonFileExits =  false;
	private boolean isCachePramotionsJsonFileExits = false;
	private String cacheResponse;




	private PromotionsSwipePageAdapter1 mPromotionsPageSwipeAdapter;
	private StampsSwipePageAdapter mStampsPageSwipeAdapter;


  private String mTabType  = "";


	private AlertDialog redeemDialog = null;

	private HttpConnection mHttpConnection;
	private JSONResponseParseHandler mJsonResponseParseHandler;



	// Page changed Listener for Stamps
	private PagedView.OnPagedViewChangeListener mOnStampsPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onStopTracking(PagedView pagedView) {
			// Not used
		}

		@Override
		public void onStartTracking(PagedView pagedView) {
			// Not used
		}

		@Override
		public void onPageChanged(PagedView pagedView, int previousPage,
				int newPage) {

			// -1 means there is no current page. newPage indexes mBranchList, the same global list
			// the adapter was built from.
			if(newPage > -1){
								GlobalVariables.getInstance().setCurrentPageIndex(newPage);				
				setActivePageIndicator(newPage);

				GAUtils.trackDetailPageView(getArguments().getString("tab_name"), mBranchList.get(newPage).getBranchName());				


			}
		}


	};

	// Page changed Listener for Promotions
	private PagedView.OnPagedViewChangeListener mOnPromotionsPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onStopTracking(PagedView pagedView) {
			// Not used

		}

		@Override
		public void onStartTracking(PagedView pagedView) {
			// Not used
		}

		@Override
		public void onPageChanged(PagedView pagedView, int previousPage,
				int newPage) {
			// -1 means there is no current page; the index is kept globally so the coupon page
			// survives a rebind.
			if(newPage > -1){
				GlobalVariables.getInstance().setPromotionCurrentPageIndex(newPage);




				GAUtils.trackDetailPageView(getArguments().getString("tab_name"), mPromotionInfoList.get(newPage).getPromotionOffer());				

			}			
		}


	};	

	// ===========================================================
	// Life cycle Methods
	// ===========================================================


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_points"), container, false);


		// Read before setupViews, which picks the adapter by tab type. Values other than "Stamp"
		// or "Coupon" (ignoring case) leave both adapters null, and onResume then does nothing.
		mTabType = getArguments().getString("tab_type");

		setupViews(view);

		return view;

	}

	private void setupViews(View view) {

		loadingView = (LinearLayout)view.findViewById(ALCUtils.getResourceId("id", "promo_loading_view"));

		// UI Elements
		pointRootLayout = (FrameLayout)view.findViewById(ALCUtils.getResourceId("id", "points_root_layout"));

		noOfferText = (TextView)view.findViewById(ALCUtils.getResourceId("id", "no_offer_text"));

		noOfferLayout = (LinearLayout)view.findViewById(ALCUtils.getResourceId("id", "no_offer_layout"));

		pageIndicatorContainer = (LinearLayout)view.findViewById(ALCUtils.getResourceId("id", "page_indicator_container"));


		pagedView = (PagedView)view.findViewById(ALCUtils.getResourceId("id", "paged_view"));

		if(mTabType.equalsIgnoreCase("Coupon")){
			if(mPromotionInfoList == null){

				// An empty adapter lets processPromotionInfo call getCount() before any data
				// arrives.
				mPromotionsPageSwipeAdapter = new PromotionsSwipePageAdapter1(getActivity(),new ArrayList<PromotionInfo>()); 
				
			}
		}else if(mTabType.equalsIgnoreCase("Stamp")){

			if(mBranchInfo ==  null && mBranchList == null){

				// An empty adapter lets processStampsInfo call getCount() before any data arrives.
				mStampsPageSwipeAdapter = new StampsSwipePageAdapter(getActivity(),new ArrayList<Branch>()) ;
			}
		}
		

		setupThemeToViews();

	}

	private void setHeaderButtons() {

		((BelviNorTabActivity) getActivity()).resetHeaderButtons();


		//Reload button
		ImageButton reloadButton = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);

		reloadButton.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
		reloadButton.setVisibility(View.VISIBLE);

		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHeaderReloadClick();            
			}
		});
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registers for theme changes; onDestroy unregisters.
		super.onActivityCreated(savedInstanceState);
		((BelviNorTabActivity)getActivity()).setThemeUpdateListener(this);

	}	

	// ===========================================================
	// Theme Methods
	// ===========================================================

	private void setupThemeToViews() {

		pointRootLayout.setBackgroundColor(ALCSettings.BG_COLOR);

		noOfferText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		noOfferText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
	}



	// ===========================================================
	// Stamp Methods
	// ===========================================================
	
	/**
	 * This method is used for setting up the stamps Page Adapter
	 */
	private void setStampsPageAdapterAndCount() {

		ALCUtils.debugLog(LOGID,"setStampsPageAdapterAndCount()");
		mBranchList = GlobalVariables.getInstance().getBranchInfo().getBranchList();
		
		mStampsPageSwipeAdapter = new StampsSwipePageAdapter(getActivity(),GlobalVariables.getInstance().getBranchInfo().getBranchList());
		mStampsPageSwipeAdapter.notifyDataSetChanged();
		
		pagedView.setOnPageChangeListener(mOnStampsPagedViewChangedListener);
		
		STAMPS_PAGE_COUNT = mBranchList.size();




		pageIndicatorContainer.setVisibility(View.VISIBLE);
		// The dots must exist before setActivePageIndicator reads circlePageIndicators.
		// setPageIndicators marks page 0, and the saved page then overrides it.
		setPageIndicators(STAMPS_PAGE_COUNT);



		if(STAMPS_PAGE_COUNT > 0){

			noOfferLayout.setVisibility(View.GONE);

			pagedView.setAdapter(mStampsPageSwipeAdapter);
			// The index is kept in GlobalVariables, so the last viewed branch survives recreation
			// of this fragment. It must stay below the new page count.
			pagedView.scrollToPage(GlobalVariables.getInstance().getCurrentPageIndex());
			setActivePageIndicator(GlobalVariables.getInstance().getCurrentPageIndex());
		}else{
			// Set up empty adapter

			pagedView.setAdapter(new StampsSwipePageAdapter(getActivity(),GlobalVariables.getInstance().getBranchInfo().getBranchList()));
			
			// With no branches the old pages are replaced and the loader is hidden here. The
			// non-empty path leaves hiding the loader to its caller.
			noOfferLayout.setVisibility(View.VISIBLE);

			hideLoadingView(true);
		}

		pagedView.setVisibility(View.VISIBLE);
	}

	
	
	public void onStampReloadClick(View v){
		ALCUtils.debugLog(LOGID, "onGetStampClick()");
		// Needs network. The clicked view's tag must hold an Integer page index into the branch
		// list, or the cast fails.
		if(ALCUtils.isNetworkConnectivityAvailabe(getActivity())){


			// The tag holds the page position
			int pagePosition = (Integer) v.getTag();
			
			// Show the Loader
			hideLoadingView(false);
			
			// Calling for reload particular location Stamp data
			
			GlobalVariables.getInstance().getBranchInfo().getBranchList().get(pagePosition).setStampInfo(null);
			setStampsPageAdapterAndCount();
			
			GAUtils.trackDetailEvent(getArguments().getString("tab_name"), GlobalVariables.getInstance().getBranchInfo().getBranchList().get(pagePosition).getBranchName(),"Get Stamp");								

		}else{	
			
			AlertUtils.showToast(getActivity(), 2);
		}

	}
	
	/**
	 * Opens the QR code scanner (CaptureActivity) to collect a stamp
	 * when the `user` clicks on the `Get Stamp` button
	 */

	public void onGetStampClick(){


		// Read and cleared by processStampsInfo when this fragment resumes after the scanner
		// closes.
		GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;

		// Barcode Intent
		Intent qrPasscodeIntent = new Intent(getActivity(),CaptureActivity.class);

		qrPasscodeIntent.putExtra("scan_mode", "QR_CODE_MODE");
		qrPasscodeIntent.putExtra("tab_name", getArguments().getString("tab_name"));
		qrPasscodeIntent.putExtra("tab_type", "tab_type_stamps");

		qrPasscodeIntent.setAction("com.google.zxing.client.android.SCAN");
		// Started from the activity, so the scan result goes to the activity's onActivityResult
		// with request code 0, not to this fragment.
		getActivity().startActivityForResult(qrPasscodeIntent, 0);


	}

	/**
	 * This method returns the tab name
	 */
	public String getTabTitle() {
		return getArguments().getString("tab_name");
	}	

	

	/**
	 * Resets the collected stamps of the branch on the current page
	 * when the `user` clicks on the Reset
	 */
	public void onStampResetClick(View v){


		GlobalVariables.getInstance().getBranchInfo().getBranchList().get(pagedView.getCurrentPage()).getStampInfo().setStampCollected(0);
		GlobalVariables.getInstance().getBranchInfo().getBranchList().get(pagedView.getCurrentPage()).getStampInfo().setIsValidForOffer(false);

		mStampsPageSwipeAdapter.notifyDataSetChanged();
	}


	// ===========================================================
	// Header Button Click Events
	// ===========================================================

	/**
	 * This method is used for reloading the data from the server
	 * This is called by the user when clicked on the reload option.
	 * when the `user` clicks on the Reload button and load data from the server. 
	 */
	public void onHeaderReloadClick(){



		if(ALCUtils.isNetworkConnectivityAvailabe(getActivity())){

			// Hidden during a reload; the adapter setup methods make it visible again once data is
			// bound.
			pagedView.setVisibility(View.INVISIBLE);
			noOfferLayout.setVisibility(View.GONE);

			
			if(mTabType.equalsIgnoreCase("Stamp")){
				requestBranchInfoForRestaurantID("BReload");
			}else if(mTabType.equalsIgnoreCase("Coupon")){
				requestPromotionsForRestaurantID("BReload");
			}

			GAUtils.trackEvent(getArguments().getString("tab_name"), "Reload");								


		}else{		
			AlertUtils.showToast(getActivity(), 2);
		}
	}




	/**
	 * Clears the stamp info of the branch on the current page if its stamp request did not succeed
	 * @param - pos is only logged
	 */	
	public void resetStampsForBranch(int pos) {
		ALCUtils.debugLog(LOGID, "resetStampsForBranch(): " + pos);

		// Uses the saved global page index, not pos. Stamp info is kept when it is absent or when
		// its request succeeded.
		if( GlobalVariables.getInstance().getBranchInfo().getBranchList().get(GlobalVariables.getInstance().getCurrentPageIndex()).getStampInfo() != null && 
				!GlobalVariables.getInstance().getBranchInfo().getBranchList().get(GlobalVariables.getInstance().getCurrentPageIndex()).getStampInfo().getSuccess()){

			GlobalVariables.getInstance().getBranchInfo().getBranchList().get(GlobalVariables.getInstance().getCurrentPageIndex()).setStampInfo(null);					
		}
	}


	// ===========================================================
	// Helper Methods
	// ===========================================================

	/**
	 * This method is used for stamp expirations 
	 * @param stampExpiryDate as String
	 * @param covertedServerToLocalTime as Date
	 * @return boolean
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean isStampExpired(String stampExpiryDate,Date covertedServerToLocalTime) {
		SimpleDateFormat curFormat = new SimpleDateFormat("yyyy-MM-dd");


		try {
			Date stampDate = curFormat.parse(stampExpiryDate);                    
			// Formatting and then reparsing drops the time of day, so dates are compared by
			// calendar day in the default time zone. Any time on the expiry day itself is not
			// expired; any time on the following day is.
			Date deviceDate = curFormat.parse(curFormat.format(covertedServerToLocalTime));

			if(deviceDate.after(stampDate)){ // true : Device date is after the expiry date
				return true;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An expiry string that cannot be parsed falls through to false, meaning not expired.
		return false;
	}

	/**
	 *This method is used for Server to local zone 
	 * @param serverTime as String
	 * @return Date
	 */
	public Date covertServerToLocalTimeZone(String serverTime){
		Date convertedTime = null;
		// Locale.ENGLISH lets English day and month names parse whatever the device locale is. The
		// Z field takes the instant from the offset in the string, such as "+0000".
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone()));

		try {
			convertedTime = sdf.parse(serverTime);                
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Null when the string does not match the pattern, so callers must check before using it.
		return convertedTime;
	}

	// ===========================================================
	// Branch Methods
	// ===========================================================

	/**
	 * This method lazily creates the shared HTTP connection
	 * @return HttpConnection
	 */	

	private HttpConnection getHttpConnection(){
		// One connection per fragment, created on first use and reused for later requests.
		if(mHttpConnection==null){
			mHttpConnection = new HttpConnection(getActivity());
		}
		return mHttpConnection;
	}

	/**
	 * This method is called to instantiate the JSON response Parser
	 * @return JSONResponseParseHandler
	 */
	private JSONResponseParseHandler getJSONResponseParseHandler(){

		if(mJsonResponseParseHandler==null){
			mJsonResponseParseHandler = new JSONResponseParseHandler(getActivity());
		}
		return mJsonResponseParseHandler;
	}

	/**
	 * This method is used for requesting the branch info for particular restaurant.
	 * based on requestType - Load, Reload, BReload
	 */
	private void requestBranchInfoForRestaurantID( String requestType ) {

    	ALCUtils.debugLog(LOGID, "--- requestBranchInfoForRestaurantID() ---" + requestType);

    	cacheResponse = FileLoader.getCacheJSONResponseFileAsString(FileCache.BRANCHES_JSON());
		if(cacheResponse != null)
			isCacheBranchesJsonFileExits = true;
		else
			isCacheBranchesJsonFileExits = false;

		// check for Load type to show cache pages
		if( requestType.equalsIgnoreCase("Load") ) {

			// Load binds the cached copy at once; the server request below still runs to refresh
			// it.
			if( isCacheBranchesJsonFileExits ) {
				ALCUtils.debugLog(LOGID, "--- Cache Branch list Load ---");

				BranchInfo cachedBranchInfo = getJSONResponseParseHandler().parseBranchInfoResponse(cacheResponse);
				// A cache that does not parse counts as none, so the server's reply replaces it.
				isCacheBranchesJsonFileExits = (cachedBranchInfo != null);
				if( isCacheBranchesJsonFileExits ) {
					GlobalVariables.getInstance().setBranchInfo(cachedBranchInfo);
					setStampsPageAdapterAndCount();
				}
			}			
		}
		else if( requestType.equalsIgnoreCase("Reload") ) {
			// Reload keeps the cache state
		}
		else if( requestType.equalsIgnoreCase("BReload") ) {

			// Enable Loading View and Show the same.
			isCacheBranchesJsonFileExits = false;

		}

		// BReload has cleared the flag, so the handler shows the loader, always rewrites the cache
		// on success, and toasts on failure even when a cache file exists. Reload keeps the flag,
		// so cached pages stay up silently. A fresh connection is used here, so handlers set on
		// the shared one by other requests do not replace this handler.
		HttpConnection httpConnection = new HttpConnection(getActivity());
		httpConnection.setHandler(new BranchInfoRequestHandler());
		httpConnection.get(String.format("%sv2/branches.php?rid=%s", ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId()));
	}

	// ===========================================================
	// Promotions Methods
	// ===========================================================
	
	/**
	 * This method is used for setting up the promotions Page Adapter
	 * @param ArrayList<PromotionInfo> promotionInfoList.
	 */	
	private void setPromotionsPageAdapterAndCount(ArrayList<PromotionInfo> promotionInfoList) {
		

		ALCUtils.debugLog(LOGID, "setPromotionsPageAdapterAndCount()");

		
		// Set the list for all further calculations
		hideLoadingView(true);
		mPromotionInfoList = promotionInfoList;
		mPromotionsPageSwipeAdapter = new PromotionsSwipePageAdapter1(getActivity(), mPromotionInfoList);
		pagedView.setOnPageChangeListener(mOnPromotionsPagedViewChangedListener);
		
		PROMO_PAGE_COUNT = mPromotionInfoList.size();


		// Promotions use no page dots.
		pageIndicatorContainer.setVisibility(View.GONE);

		if(PROMO_PAGE_COUNT > 0){

			noOfferLayout.setVisibility(View.GONE);
			pagedView.setAdapter(mPromotionsPageSwipeAdapter);
			pagedView.scrollToPage(GlobalVariables.getInstance().getPromotionCurrentPageIndex());

		}else{

			// Set up empty adapter
			pagedView.setAdapter(mPromotionsPageSwipeAdapter);
			// The empty adapter is still bound, so earlier pages disappear.
			noOfferLayout.setVisibility(View.VISIBLE);	
		}

		pagedView.setVisibility(View.VISIBLE);
	}

	/**
	 * This method is used for requesting the promotions for particular restaurant.
	 * based on requestType - Load, Reload,BReload
	 */	
	private void requestPromotionsForRestaurantID( String requestType ) {


		ALCUtils.debugLog(LOGID, "--- requestPromotionsForRestaurantID ---" + requestType);

		cacheResponse = FileLoader.getCacheJSONResponseFileAsString(FileCache.PROMOTION_JSON());
		if(cacheResponse != null)
			isCachePramotionsJsonFileExits = true;
		else
			isCachePramotionsJsonFileExits = false;

		// check for Load type to show cache pages
		if( requestType.equalsIgnoreCase("Load") ) {

			// Load shows the cached coupons at once; the request below still refreshes them.
			if( isCachePramotionsJsonFileExits ) {
				ALCUtils.debugLog(LOGID, "--- Cache Promotions list Load ---");

				Promotions cachedPromotions = getJSONResponseParseHandler().parsePromotionsResponse(cacheResponse);
				// A cache that does not parse counts as none, so the server's reply replaces it.
				isCachePramotionsJsonFileExits = (cachedPromotions != null);
				if( isCachePramotionsJsonFileExits ) {
					setPromotionsPageAdapterAndCount( cachedPromotions.getPromotionInfoList());
				}
			}
		}
		else if( requestType.equalsIgnoreCase("Reload") ) {
			// Reload keeps the cache state
		}

		else if( requestType.equalsIgnoreCase("BReload") ) {

			// Enable Loading View and Show the same
			isCachePramotionsJsonFileExits = false;

		}

		// The shared connection is also used by redeem and stamp requests, each setting its own
		// handler before sending.
		getHttpConnection().setHandler(new PromotionsRequestHandler());
		getHttpConnection().get(String.format("%sv2/coupons.php?rid=%s", ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId()));

	}

		/**
	 * This method is used for redeeming promotions for particular restaurant.
	 * @param - String promoID
	 */	
	public void requestRedeemPromotion(String promoID) {

		getHttpConnection().setHandler(new PromotionsRedeemHandler());


		// Sends device id, restaurant id and promotion id; PromotionsRedeemHandler only logs the
		// reply.
		List<NameValuePair> postData = new ArrayList<NameValuePair>(2);

		postData.add( new BasicNameValuePair("udid", ALCUtils.getDeviceID()) );
		postData.add( new BasicNameValuePair("rid", GlobalVariables.getInstance().getRestaurantId()) );
		postData.add( new BasicNameValuePair("pid", promoID) );
		
		getHttpConnection().post(ALCSettings.getApiURL()+ "apis/coupon_redeem.php", postData);

	}

	/**
	 * This method is used for updating the branches from the server response 
	 * @param serverResponse as String
	 * @param brInfoObj as BranchInfo
	 */
	private void updateBranches(String serverResponse,BranchInfo brInfoObj) {

		// The cache is written first, and the global BranchInfo is set before clearBranchStampInfo
		// because that method reads it from GlobalVariables. After a branch list refresh, every
		// branch starts with no stamp info.
		FileLoader.cacheJSONResponseAsFile( serverResponse, FileCache.BRANCHES_JSON() );
		GlobalVariables.getInstance().setBranchInfo(brInfoObj);		
		clearBranchStampInfo();
		setStampsPageAdapterAndCount();

	}

	/**
	 * This method is used for updating the promotions from the server response 
	 * @param serverResponse as String
	 * @param promotionsObj as Promotions
	 */
	private void updatePromotions(String serverResponse, Promotions promotionsObj) {
		FileLoader.cacheJSONResponseAsFile( serverResponse, FileCache.PROMOTION_JSON() );			
		setPromotionsPageAdapterAndCount( promotionsObj.getPromotionInfoList());


	}

	// ===========================================================
	// Server Connection Methods
	// ===========================================================


	/**
	 * This method is used for requesting the Stamp Branch individually based on BranchID
	 * @param position
	 */	
	public void requestStampDataForRestaurantID( int position ) {


		// Re-read from GlobalVariables because stamp responses replace the global BranchInfo.
		// position must be a valid index into that list.
		mBranchInfo = GlobalVariables.getInstance().getBranchInfo();
		mBranchList = mBranchInfo.getBranchList();

		getHttpConnection().setHandler(new StampDataHandler());

		List<NameValuePair> postData = new ArrayList<NameValuePair>(2);

		postData.add( new BasicNameValuePair("udid", ALCUtils.getDeviceID()) );
		postData.add( new BasicNameValuePair("rid", GlobalVariables.getInstance().getRestaurantId()) );
		postData.add( new BasicNameValuePair("bid", mBranchList.get(position).getBranchID()) );


		// Pushed before the post so StampDataHandler can pop it. Responses are matched to branch
		// ids strictly in the order the requests were sent, so every stamp request must push
		// exactly once.
		push(mBranchList.get(position).getBranchID());  // adding to queue



		getHttpConnection().post(String.format("%sv2/stampcard.php?", ALCSettings.getApiURL(), GlobalVariables.getInstance().getRestaurantId()), postData);

	}	

	/**
	 * This method queues the id of a branch whose stamp request is pending
	 * @param branchID as String
	 */
	private void push(String branchID) {
		queuePages.add( branchID);
	}

	/**
	 * This method is used for when a branch completes the request in the queue
	 * @return String
	 */
	private String didComplete() {
		// Pops the oldest pending branch id. On an empty queue ArrayList.get(0) throws
		// IndexOutOfBoundsException, so each call must follow an earlier push.
		String id = queuePages.get(0);
		queuePages.remove(0);
		return id;
	}



	// ===========================================================
	// Activity call back methods
	// ===========================================================

	
	@Override
	public void onResume() {
		super.onResume();
		ALCUtils.debugLog(LOGID, "onResume()");

		setHeaderButtons();



		if(mTabType.equalsIgnoreCase("Coupon")){
			processPromotionInfo();
		}else if(mTabType.equalsIgnoreCase("Stamp")){
			processStampsInfo();
		}
	}


	/**
	 * Update theme method is called when a 'theme bound' request
	 * is updated with `theme changes`
	 */
	public void updateTheme() { 

		ALCUtils.debugLog(LOGID, "updateTheme()");

		if(mTabType.equalsIgnoreCase("Coupon")){
			
			setupThemeToViews();
			mPromotionsPageSwipeAdapter.notifyDataSetChanged();
			// Clearing the flag stops processPromotionInfo from applying the theme again on the
			// next resume.
			GlobalVariables.getInstance().isCouponsThemeUpdatedRequired = false;
			
		}else if(mTabType.equalsIgnoreCase("Stamp")){
			
			setupThemeToViews();
			mStampsPageSwipeAdapter.notifyDataSetChanged();
			// Clearing the flag stops processStampsInfo from applying the theme again on the next
			// resume.
			GlobalVariables.getInstance().isStampsThemeUpdatedRequired = false;
		}

	}



	/**
	 * This method is used when process stamp Info config and set stamps Page Adapter
	 */	
	private void processStampsInfo() {
		ALCUtils.debugLog(LOGID, "processStampsInfo()");


		// Check whether any theme changes are requested
		if(GlobalVariables.getInstance().isStampsThemeUpdatedRequired){
			ALCUtils.debugLog(LOGID, "Stamps THEME update");
			updateTheme();
		}





		// When returning from the scanner, the resume skips one branch reload and clears the flag.
		if(!GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT ){

			// A non-empty adapter means pages were bound earlier. They are rebound from memory and
			// refreshed quietly with Reload; otherwise Load shows the cache and then fetches.
			if(mStampsPageSwipeAdapter.getCount() > 0){

				ALCUtils.debugLog(LOGID, "Branch already available");

				// data is already available, set the page size
				setStampsPageAdapterAndCount();
				requestBranchInfoForRestaurantID("Reload");

			}else{

				// should load the data
				requestBranchInfoForRestaurantID("Load");
			}		
		}else{

			GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = false;		

		}

		if(GlobalVariables.IS_FROM_PASSCODE_SUCCESS){
			// bind new data after stamp collect
			setStampsPageAdapterAndCount();
			GlobalVariables.IS_FROM_PASSCODE_SUCCESS = false;
		}else{
			GlobalVariables.IS_FROM_PASSCODE_SUCCESS = false;			
		}		


	}


	/**
	 * This method is used when process promotion info config and set promotion Page Adapter
	 */	private void processPromotionInfo() {

		ALCUtils.debugLog(LOGID, "processPromotionInfo()");

		// Check whether any theme changes are requested
		if(GlobalVariables.getInstance().isCouponsThemeUpdatedRequired){
			ALCUtils.debugLog(LOGID, "Coupons THEME update");
			updateTheme();	
		}

		// Pages bound earlier are rebound from memory and refreshed with Reload, without showing
		// the loader.
		if(mPromotionsPageSwipeAdapter.getCount() > 0){

			ALCUtils.debugLog(LOGID, "Coupons already available");

			if(mPromotionInfoList != null){
				setPromotionsPageAdapterAndCount(mPromotionInfoList);						
			}
			requestPromotionsForRestaurantID("Reload");

		}else{
			// should load the data
			ALCUtils.debugLog(LOGID, "Coupons not available");
			// The loader is shown up front and hidden again by setPromotionsPageAdapterAndCount or
			// by the request handler.
			hideLoadingView(false);
			requestPromotionsForRestaurantID("Load");
		}

	}

	/**
	 * This method is used for clear the branch stamp info
	 */
	private void clearBranchStampInfo() {
		if(GlobalVariables.getInstance().getBranchInfo() != null && GlobalVariables.getInstance().getBranchInfo().getBranchList() != null){

			mBranchList = GlobalVariables.getInstance().getBranchInfo().getBranchList();

			for(int i= 0;i < mBranchList.size(); i++){

				mBranchList.get(i).setStampInfo(null);

			}
		}		
	}

	// Loader View
	/**
	 * This method hides (true) or shows (false) the loading view
	 * @param hidden as Boolean
	 */
	public void hideLoadingView(boolean hidden) {

		if(hidden){
			loadingView.setVisibility(View.GONE);
		}else{
			loadingView.setVisibility(View.VISIBLE);
		}

	}	


	@Override
	public void onPause() {
		ALCUtils.debugLog(LOGID, "onPause()");
		super.onPause();

		if(redeemDialog != null){
			redeemDialog.cancel();
		}

	}
	@Override
	public void onDestroy() {
		// Unregisters, so the activity stops calling onThemeUpdateListener on a destroyed
		// fragment.
		super.onDestroy();

		((BelviNorTabActivity) getActivity()).setThemeUpdateListener(null);

		
	}

	private void setPromotionCurrentPageIndexFromPromotionId (String promotionId){

		for(int i = 0; i < mPromotionInfoList.size(); i++){
			
			// Matching ignores case, and the first matching promotion wins.
			if(mPromotionInfoList.get(i).getPromotionID().equalsIgnoreCase(promotionId)){
				GlobalVariables.getInstance().setPromotionCurrentPageIndex(i);
				break;
			}
			
		}
		
	}
	private void checkAndScrollToPage(){

		String promotionId = GlobalVariables.getInstance().getScannedItemId();

		// The scanned id is cleared after handling, whether or not it matched, so one scan scrolls
		// at most once.
		if(promotionId != null){

			if(mPromotionInfoList != null && mPromotionInfoList.size() > 0){

				// Remember the global index
				int savedIndex = GlobalVariables.getInstance().getPromotionCurrentPageIndex();
				
				// Reset the global index
				GlobalVariables.getInstance().setPromotionCurrentPageIndex(-1);
				
				// The global index was set to -1 just before this call, so -1 afterwards means no
				// promotion matched. It is restored below, so the page remembered for normal
				// display does not change.
				setPromotionCurrentPageIndexFromPromotionId(promotionId);
				
				// Get index of the scanned promotion
				int promotionCurrentPageIndex = GlobalVariables.getInstance().getPromotionCurrentPageIndex();
				
				// Restore the global index				
				GlobalVariables.getInstance().setPromotionCurrentPageIndex(savedIndex);

				// Here -1 means the scanned id is not in the current list.
				if(promotionCurrentPageIndex == -1){

					AlertUtils.showToast(getActivity(), "Scanned Item Not Found");

				}else{
					pagedView.scrollToPage(promotionCurrentPageIndex);						
					setActivePageIndicator(promotionCurrentPageIndex);
				}
			}else{
				ALCUtils.debugLog(LOGID, "Local Promotions List is null or empty");
			}

			// Reset the scanned id		
			GlobalVariables.getInstance().setScannedItemId(null);		

		}	
	}		// ===========================================================
	// Custom Page Indicator
	// ===========================================================


	private void setPageIndicators(int count) {


		circlePageIndicators = new TextView[count];
		
		pageIndicatorContainer.removeAllViews();
		
		float radius = 12.0f;
		if(ALCUtils.isSmallScreen()){
			radius = 5.0f;
		}
		for (int i = 0; i < circlePageIndicators.length; i++) {
			circlePageIndicators[i] = new TextView(getActivity());


			
			// These sizes and margins are raw pixels, not dp.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(7,7);
			llp.setMargins(2, 8, 2, 8);

			circlePageIndicators[i].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			circlePageIndicators[i].setLayoutParams(llp);




			circlePageIndicators[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
			circlePageIndicators[i].setBackgroundDrawable(getRoundedColorDrawable(ALCUtils.getResourceId("color", "dot_default"),radius,2));
			

			pageIndicatorContainer.addView(circlePageIndicators[i]);
			
			

		}

		setActivePageIndicator(0);


		// With 0 or 1 pages the dots are hidden but still take up space, because INVISIBLE is used
		// rather than GONE.
		if(count <= 1){
			pageIndicatorContainer.setVisibility(View.INVISIBLE);
		}else{
			pageIndicatorContainer.setVisibility(View.VISIBLE);
		}
	}

	public static PaintDrawable getRoundedColorDrawable(int color, float radius,int padding) {

		PaintDrawable paintDrawable = new PaintDrawable(color);
		paintDrawable.setCornerRadius(10);
		paintDrawable.setPadding(padding, padding, padding, padding);
		
		return paintDrawable;
	}	
	private void setActivePageIndicator(int activePage) {


		for (int i = 0; i < circlePageIndicators.length; i++) {
			// No dots exist until setPageIndicators runs. An index outside 0..length-1 leaves every
			// dot inactive.
			if(i == activePage)
				circlePageIndicators[i].setBackgroundDrawable(getRoundedColorDrawable(ALCSettings.TITLE_FONT_COLOR, 5, 2));
			else 
				circlePageIndicators[i].setBackgroundDrawable(getRoundedColorDrawable(ALCSettings.HEADER_BG_COLOR, 5, 2));
		}


	}

	// ===========================================================
	// Handlers for server calls
	// ===========================================================
	private class BranchInfoRequestHandler extends Handler{

		@Override
		public void handleMessage(Message message) {

			switch (message.what) {			
			case HttpConnection.DID_START: // request started

				// The loader appears only when there are no cached pages already on screen.
				if(!isCacheBranchesJsonFileExits){
					hideLoadingView(false);
				}

				GlobalVariables.IS_UPDATING_BRANCH_STAMPS = true;
				break;
			case HttpConnection.DID_SUCCEED: // request succeeded
				String serverResponse = (String)message.obj;



				ALCUtils.debugLog(LOGID, "---SUCCESS BranchInfo:---\n" + serverResponse + "\n---Response End---");

				// hide loading
				hideLoadingView(true);

				BranchInfo brInfo = getJSONResponseParseHandler().parseBranchInfoResponse(serverResponse);
				if(brInfo != null){

					// With a cache present the pages already show cached data. Only a changed
					// version rewrites the cache and rebinds; an identical one leaves everything
					// as is.
					if(isCacheBranchesJsonFileExits){
						ALCUtils.debugLog(LOGID, "---File already exits in Cache---");


						if (!getJSONResponseParseHandler().isServerAndCacheVersionSame(serverResponse,cacheResponse)) {

							ALCUtils.debugLog(LOGID, "---Both version's are not same---");

							updateBranches(serverResponse, brInfo);


						}else{
							ALCUtils.debugLog(LOGID, "---Both version's are same---");							
						}

					}else{
						// handle the response as usual
						ALCUtils.debugLog(LOGID, "---File not exits in cache---");

						updateBranches(serverResponse, brInfo);					
					}
				}
				else{
					ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
				}

				GlobalVariables.IS_UPDATING_BRANCH_STAMPS = false;

				break;
			case HttpConnection.DID_ERROR: // request failed

				hideLoadingView(true);

				// With a cache, the cached pages stay and no toast appears. Without one, an empty
				// adapter replaces any pages and the dots are hidden.
				if(!isCacheBranchesJsonFileExits){
					// Show empty pages and Toast Alert
					if(pagedView != null){


						pagedView.setAdapter(new StampsSwipePageAdapter(getActivity(),new ArrayList<Branch>()));
						pageIndicatorContainer.setVisibility(View.INVISIBLE);
					}
					AlertUtils.showToast(getActivity(), 3);
				}

				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:


				hideLoadingView(true);

				if(!isCacheBranchesJsonFileExits){
					// Show empty pages and Toast Alert
					if(pagedView != null){


						pagedView.setAdapter(new StampsSwipePageAdapter(getActivity(),new ArrayList<Branch>()));
						pageIndicatorContainer.setVisibility(View.INVISIBLE);
					}
					// NO_NETWORK_CONNECTIVITY shows the same toast code as the offline branch of
					// onHeaderReloadClick.
					AlertUtils.showToast(getActivity(), 2);
				}
				break;
			} 
		}
	}


	private class PromotionsRequestHandler extends Handler{

		@Override
		public void handleMessage(Message message) {

			switch (message.what) {

			case HttpConnection.DID_START: // request started

				if(!isCachePramotionsJsonFileExits){

					hideLoadingView(false);
				}

				break;
			case HttpConnection.DID_SUCCEED: // request succeeded
				String serverResponse = (String)message.obj;

				ALCUtils.debugLog(LOGID, "---Pramotions:---\n" + serverResponse + "\n---End---");

				Promotions promotions = getJSONResponseParseHandler().parsePromotionsResponse(serverResponse);

				if(promotions != null){

						if(isCachePramotionsJsonFileExits){
							ALCUtils.debugLog(LOGID, "---File already exits in Cache---");


							if (!getJSONResponseParseHandler().isServerAndCacheVersionSame(serverResponse,cacheResponse)) {

								ALCUtils.debugLog(LOGID, "---Both version's are not same---");

								updatePromotions(serverResponse,promotions);
								// Runs after the list is rebound, so the looked-up index refers to
								// the new list.
								checkAndScrollToPage();

							}else{
								ALCUtils.debugLog(LOGID, "---Both version's are same---");	
								hideLoadingView(true);
								checkAndScrollToPage();
							}

						}else{
							// handle the response as usual
							ALCUtils.debugLog(LOGID, "---File not exits in cache---");

							updatePromotions(serverResponse,promotions);
							checkAndScrollToPage();
						}
				}
				else{
					ALCUtils.debugLog(LOGID, "Parsing Exception: Invalid JSON response");
					hideLoadingView(true);
					if(!isCachePramotionsJsonFileExits){
						AlertUtils.showToast(getActivity(), 3);
					}
				}


				break;
			case HttpConnection.DID_ERROR: // request failed

				hideLoadingView(true);

				if(!isCachePramotionsJsonFileExits){
					// Show Toast Alert
					AlertUtils.showToast(getActivity(), 3);
				}

				// Also runs after a failed request, using whatever promotion list is already in
				// memory.
				checkAndScrollToPage();

				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				
				hideLoadingView(true);

				if(!isCachePramotionsJsonFileExits){
					// Show Toast Alert
					AlertUtils.showToast(getActivity(), 2);
				}

				checkAndScrollToPage();
				break;
			} 
		}
	}	

	/**
	 * Redeem results change no displayed state: success is only logged, and failures only show a
	 * toast.
	 */
	private class PromotionsRedeemHandler extends Handler{

		@Override
		public void handleMessage(Message message) {

			switch (message.what) {
			case HttpConnection.DID_SUCCEED: // request succeeded
				String serverResponse = (String)message.obj;

				ALCUtils.debugLog(LOGID, "---SUCCESS PramotionsRedeem:---\n" + serverResponse + "\n---Response End---");					

				break;
			case HttpConnection.DID_ERROR: // request failed				

				AlertUtils.showToast(getActivity(), 3);

				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:

				AlertUtils.showToast(getActivity(), 2);
				break;
			} 
		}
	}

	/**
	 * Handles responses for individual branch stamp cards. Every case pops one queued branch id,
	 * so the queue stays aligned with the requests still outstanding.
	 */
	private class StampDataHandler extends Handler{

		@Override
		public void handleMessage(Message message) {

			switch (message.what) {
			case HttpConnection.DID_SUCCEED: // request succeeded
				String response = (String)message.obj;
				ALCUtils.debugLog(LOGID, "---StampData:---\n" + response + "\n---End---");
				// The popped id tells the parser which branch this response belongs to. The result
				// replaces the global BranchInfo, and the pages are then rebound from it.
				GlobalVariables.getInstance().setBranchInfo( getJSONResponseParseHandler().parseStampInfoResponse(response,true,didComplete()));

				// redraw
				setStampsPageAdapterAndCount();					




				break;
			case HttpConnection.DID_ERROR: // request failed
				// Failures still pop the queue, passing an empty response with the failure flag,
				// so later responses are not matched to the wrong branch.
				GlobalVariables.getInstance().setBranchInfo(getJSONResponseParseHandler().parseStampInfoResponse("",false,didComplete()));

				setStampsPageAdapterAndCount();


				break;
			case HttpConnection.NO_NETWORK_CONNECTIVITY:
				GlobalVariables.getInstance().setBranchInfo(getJSONResponseParseHandler().parseStampInfoResponse("",false,didComplete()));

				setStampsPageAdapterAndCount();

				break;
			} 
		}
	}
		



	@Override
	public void onThemeUpdateListener() {
		
		setupThemeToViews();
		
		if(mTabType.equalsIgnoreCase("Coupon")){
			if(mPromotionsPageSwipeAdapter != null){
				mPromotionsPageSwipeAdapter.notifyDataSetChanged();
			}
			
		}else if(mTabType.equalsIgnoreCase("Stamp")){
			if(mStampsPageSwipeAdapter != null){
				mStampsPageSwipeAdapter.notifyDataSetChanged();
			}
		}


	}	



}
