/*
 * Builds a coupon page for each PromotionInfo and handles the two ways a user acts on one:
 * redeeming after a confirmation dialog, and sharing to Facebook to unlock redeeming. getView
 * inflates the page, styles it, loads the image, and picks which of the redeem button, share
 * button or redeemed stamp to show from the promotion's status, type and dates. The click handlers
 * write the new date back onto the PromotionInfo, store an id|date record in a cached file built
 * on storedRecords, and call notifyDataSetChanged so that rebuilt pages pick up the new state. The
 * constructor and the redeem confirmation both look up the Coupon fragment through the activity.
 */
package com.belvinor.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinor.cache.FileLoader;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.facebook.BaseDialogListener;
import com.belvinor.ganalytics.GAUtils;
import com.belvinor.parse.PromotionInfo;
import com.belvinor.parse.ShareData;
import com.belvinor.ui.BelviNorTabActivity;
import com.belvinor.ui.PointsPagedFragment;
import com.belvinor.ui.widget.PagedAdapter;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.DateUtils;
import com.belvinor.util.ShareContactUtils;

import java.util.ArrayList;
import java.util.Date;

public class PromotionsSwipePageAdapter1 extends PagedAdapter {

	private final String LOGID = PromotionsSwipePageAdapter1.class.getSimpleName();
	private Activity mActivity = null;
	/**
	 * Static, so all instances share it and each constructor call replaces it.
	 */
	private static LayoutInflater mInflater = null;
	/**
	 * Promotion of the page being built; each getView call overwrites it, which is why the
	 * listeners use a captured copy.
	 */
	private PromotionInfo mPromotionInfo;
	private ArrayList<PromotionInfo> mPromotionInfoList;
    /**
     * Read once in the constructor and passed as the first argument to GAUtils.trackDetailEvent
     * for both the redeem and the share action.
     */
    private String tabTitle = "";
    /**
     * Holds the confirmation dialog while it is open; both dialog buttons set it back to null.
     */
    private AlertDialog redeemDialog = null;
    
	public PromotionsSwipePageAdapter1(Activity activity,ArrayList<PromotionInfo> promotionInfoList) {
		super();
		mActivity = activity;
		mPromotionInfoList = promotionInfoList;
		mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The activity must be an BelviNorTabActivity holding a PointsPagedFragment tagged
		// "Coupon". Otherwise the casts throw ClassCastException or the missing fragment throws
		// NullPointerException.
		tabTitle = ((PointsPagedFragment)((BelviNorTabActivity)mActivity).getSupportFragmentManager()
  				.findFragmentByTag("Coupon")).getTabTitle(); 
	}

	@Override
	public int getCount() {
		return mPromotionInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPromotionInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Per-page view lookups; getView creates a new holder for every page and does not reuse it.
	 */
	public static class ViewHolder {
		public ImageView couponItemImage;
        public TextView couponItemTitle;
        public TextView couponItemDescription;
        public TextView couponItemExpiry;
		public Button redeemButton;
		public Button shareToRedeemButton;
		public TextView redeemedDate;
		public View redeemButtonFrame;
		public FrameLayout redeemedFrame;
	    public View loadingView;
    }
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflates a new page from the promotions_page1 layout on every call; convertView is not
		// consulted.
		View view = mInflater.inflate(ALCUtils.getResourceId("layout", "promotions_page1"), parent, false);
		holder = new ViewHolder();

		holder.couponItemImage = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "coupon_item_image"));
		holder.couponItemTitle = (TextView) view.findViewById(ALCUtils.getResourceId("id", "coupon_item_title"));
		holder.couponItemDescription = (TextView) view.findViewById(ALCUtils.getResourceId("id", "coupon_item_description"));
		holder.couponItemExpiry = (TextView) view.findViewById(ALCUtils.getResourceId("id", "coupon_item_expiry_date"));
		holder.redeemButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_redeem"));
		holder.shareToRedeemButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_share_to_redeem"));
		holder.redeemButtonFrame = view.findViewById(ALCUtils.getResourceId("id", "btn_redeem_frame"));
		holder.loadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
		holder.redeemedFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "redeemed_frame"));
		holder.redeemedDate = (TextView) view.findViewById(ALCUtils.getResourceId("id", "redeemed_date"));
        
		// Title and expiry text use fixed black, while the description follows TITLE_FONT_COLOR.
		holder.couponItemTitle.setTextColor(Color.BLACK);
		holder.couponItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,ALCSettings.CARD_TITLE_FONT_SIZE);
		holder.couponItemTitle.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
        
		holder.couponItemDescription.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		holder.couponItemDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP,ALCSettings.CARD_OFFER_FONT_SIZE);
		holder.couponItemDescription.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
        
        holder.couponItemExpiry.setTextColor(Color.BLACK);
        
        // Button background
        ((GradientDrawable)holder.redeemButton.getBackground()).setColor(ALCSettings.HEADER_BG_COLOR);
        ((GradientDrawable)holder.shareToRedeemButton.getBackground()).setColor(ALCSettings.HEADER_BG_COLOR);
        
        holder.redeemButton.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
        holder.shareToRedeemButton.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
      
         mPromotionInfo = mPromotionInfoList.get(position);
         // The listeners keep this card's promotion; mPromotionInfo moves on to each page built later.
         final PromotionInfo promotionInfo = mPromotionInfo;
         
         // The listener captures this holder's views, so a confirmed redeem animates this exact
         // page and not the page built last.
         holder.redeemButton.setOnClickListener(new OnClickListener() {	
 			@Override
 			public void onClick(View v) {
 				onPromotionRedeemClick(promotionInfo, holder.redeemedFrame, holder.redeemButtonFrame, holder.redeemedDate);
 			}
 		});
         
         holder.shareToRedeemButton.setOnClickListener(new OnClickListener() {	
 			@Override
 			public void onClick(View v) {
 				onShareToRedeemClick(promotionInfo);
 			}
 		});
		
		
		holder.couponItemTitle.setText(mPromotionInfo.getPromotionOffer());
		holder.couponItemDescription.setText(mPromotionInfo.getPromotionDescription());
		holder.couponItemExpiry.setText(String.format("Expires: %s", 
				DateUtils.systemFormatDate(mPromotionInfo.getPromotionExpiryDate(), "yyyy-MM-dd")));	
		
		// With an image URL the spinner shows until the loader reports success or failure; without
		// one the spinner is hidden at once.
		if(mPromotionInfo.getPromotionImage().length() > 0)
		 {
			// The cache name follows the coupon<ID>_<image date>.png pattern, so a new image date
			// gives a new file.
			String promoImageName = String.format("coupon%s_%s.png", mPromotionInfo.getPromotionID(), mPromotionInfo.getPromoImageDate());
			showView(holder.loadingView, true);
			holder.couponItemImage.setTag(promoImageName);
			ImageLoader.getInstance().DisplayImage(mPromotionInfo.getPromotionImage(), mActivity, holder.couponItemImage, promoImageName, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(Bitmap loadedImage) {
			        showView(holder.loadingView, false);
			    }
			    @Override
			    public void onLoadingFailed() {
			        showView(holder.loadingView, false);
			    }
			});
		}
		else {
			showView(holder.loadingView, false);
		}
		
		
		// To redeem status
		if(mPromotionInfo.getPromoRedeemStatus().equalsIgnoreCase("false"))
		{
			// A status of false, in any case, hides both the button frame and the redeemed stamp,
			// whatever the type or dates are.
			showView(holder.redeemButtonFrame, false);
			showView(holder.redeemedFrame, false);
		}
		else if(mPromotionInfo.getPromoRedeemType().equalsIgnoreCase("None"))
		{
			// Type None also shows no redeem controls, even when the status is not false.
			showView(holder.redeemButtonFrame, false);
			showView(holder.redeemedFrame, false);
		}
		else if(mPromotionInfo.getPromoRedeemType().equalsIgnoreCase("Normal"))
		{
			// Normal type needs no share. If a redeem date exists, the stamp shows the redeem
			// timestamp as dd MM yyyy; otherwise only the redeem button shows.
			if(mPromotionInfo.getPromoRedeemDate().length() > 0)
			{
				showView(holder.redeemButtonFrame, false);
				showView(holder.redeemedFrame, true);
				holder.redeemedDate.setText(DateUtils.getFormatedSystemTime("dd MM yyyy", mPromotionInfo.getPromoRedeemDateTimestamp()));
			}
			else {
				showView(holder.redeemButtonFrame, true);
				showView(holder.redeemButton, true);
				showView(holder.shareToRedeemButton, false);
				showView(holder.redeemedFrame, false);
			}
		}
		else {
			// Any other type needs a share first. For example, status true, type Share and an
			// empty share date show only the share button; after a share, only the redeem button;
			// after a redeem, the stamp with its date.
			if(mPromotionInfo.getPromoShareToRedeemDate().length() > 0)
			{ 
				if(mPromotionInfo.getPromoRedeemDate().length() > 0)
				{ 	 
					showView(holder.redeemButtonFrame, false);
					showView(holder.redeemedFrame, true);
					holder.redeemedDate.setText(DateUtils.getFormatedSystemTime("dd MM yyyy", mPromotionInfo.getPromoRedeemDateTimestamp()));
				}
				else {
					showView(holder.redeemButtonFrame, true);
					showView(holder.redeemButton, true);
					showView(holder.shareToRedeemButton, false);
					showView(holder.redeemedFrame, false);
				}
			}	
			else {
				showView(holder.redeemButtonFrame, true);
				showView(holder.redeemButton, false);
				showView(holder.shareToRedeemButton, true);	
				showView(holder.redeemedFrame, false);
			}
		}
		
		return view;
	}
	
	/**
	 * Asks for confirmation in a dialog that tapping outside or pressing back cannot cancel. The
	 * views passed in belong to the page whose button was tapped.
	 */
	public void onPromotionRedeemClick(final PromotionInfo promotionInfo, final View reedeemedFrame,final View buttonFrame,
			final TextView reedeemDate)
	{
		ALCUtils.debugLog(LOGID, "onPromotionRedeemClick()");
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(mActivity.getResources().getString(ALCUtils.getResourceId("string", "coupon_redeem_mssg")))
				.setCancelable(false)
				.setTitle("Coupon Redeem")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								// Clears the field because this dialog is closing.
								redeemDialog = null;
								dialog.dismiss();
							
								// Fades the buttons out, then after 1000 ms hides them and fades
								// the stamp in, so the swap waits a second after the fade starts.
								buttonFrame.startAnimation(AnimationUtils.loadAnimation(mActivity, 
												ALCUtils.getResourceId("anim", "afade_out")));
								
								buttonFrame.postDelayed(new Runnable() {
									public void run()
									{
										buttonFrame.setVisibility(View.GONE);
										// The shown date is taken from the device clock at that
										// moment and formatted as dd MM yyyy; the stored date
										// comes from DateUtils.getCurrentDate.
										reedeemDate.setText(DateUtils.getFormatedSystemTime("dd MM yyyy", 
												new Date().getTime()));
										reedeemedFrame.startAnimation(AnimationUtils.loadAnimation(mActivity, 
												ALCUtils.getResourceId("anim", "afade_in")));
										
										showView(reedeemedFrame, true);
										
		                                String redeemDateStr = DateUtils.getCurrentDate();
		                                final String promoID = promotionInfo.getPromotionID(); 
										// The redeem date must be set before notifyDataSetChanged,
										// so that the rebuilt page sees a non-empty redeem date
										// and shows the stamp.
										promotionInfo.setPromoRedeemDate(redeemDateStr);
										// Adds a record of the form ID "|" date ",", e.g. "42|"
										// followed by the date and ",", to those in the file named
										// by the redeemed_promotions string.
										FileLoader
		                                		.cacheJSONResponseAsFile(storedRecords("redeemed_promotions") + promoID + "|"+ redeemDateStr + ",",
		                                				mActivity.getString(ALCUtils.getResourceId("string",
		                                						"redeemed_promotions")));
		                                
		                                notifyDataSetChanged();
		                                
		                                // Analytics and the Coupon fragment's redeem request for
		                                // this ID run only after the local state and file are
		                                // updated.
		                                GAUtils.trackDetailEvent(tabTitle, promotionInfo.getPromotionOffer(),
		            							"Redeemed");
		                                
				  						((PointsPagedFragment) ((BelviNorTabActivity) mActivity)
												.getSupportFragmentManager()
												.findFragmentByTag("Coupon"))
												.requestRedeemPromotion(promoID);
									} 
								}, 1000);
								
								
							}
						})
				.setNegativeButton("Dismiss",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// Dismiss only closes the dialog and clears the field; the
								// promotion is left unchanged.
								redeemDialog = null;		
								dialog.cancel();
								
							}
						});
		
		redeemDialog = builder.create();
		redeemDialog.show();
	}
	
	
	/**
	 * Shares the offer title and description with the promotion's share URL, or with the Play URL
	 * when that is null or empty. The share result arrives in ShareDialogListener.
	 */
	public void onShareToRedeemClick(PromotionInfo promotionInfo)
	{
		 ALCUtils.debugLog(LOGID, "onShareToRedeemClick()");

		ShareData shareCouponData = new ShareData();
		shareCouponData.setTitle(promotionInfo.getPromotionOffer());
		shareCouponData.setDescription(promotionInfo.getPromotionDescription());
		if(!TextUtils.isEmpty(promotionInfo.getPromoShareUrl()))
		{
			shareCouponData.setLink(promotionInfo.getPromoShareUrl());
		}
		
		else {
			shareCouponData.setLink(ALCSettings.ALC_ANDROID_PLAY_URL);
		}
		
		shareCouponData.setFbShareType(1);
		
		ShareContactUtils shareUtils = new ShareContactUtils(mActivity, shareCouponData);
		shareUtils.shareViaFacebook(new ShareDialogListener(promotionInfo));
		
		// Tracked as soon as the share is requested, whether or not a post is made.
		GAUtils.trackDetailEvent(tabTitle,promotionInfo.getPromotionOffer(),
				"Share To Redeemed");
		
	}
	/**
	 * Created for each share with the promotion it will mark; onComplete changes state only when
	 * the result carries a post_id.
	 */
	public class ShareDialogListener extends BaseDialogListener {
	    private final PromotionInfo mSharedPromotionInfo;

	    public ShareDialogListener(PromotionInfo promotionInfo) {
	        mSharedPromotionInfo = promotionInfo;
	    }

	    @Override
	    public void onComplete(Bundle values) {
	        final String postId = values.getString("post_id");
	        // A missing post_id means no post was made, so the share date stays empty and the page
	        // keeps its share button.
	        if (postId != null) {
				Log.d(LOGID, "Dialog Success! post_id=" + postId);
	             Toast.makeText(mActivity, "Successfully posted on your wall", 
	            		 		Toast.LENGTH_SHORT).show();
	           
	        	String shareID = mSharedPromotionInfo.getPromotionID(); 
	        	// Setting the share date and rebuilding the pages switches this promotion from the
	        	// share button to the redeem button through the branch in getView. The stored
	        	// record uses the same id|date, form as redeems.
	        	mSharedPromotionInfo.setPromoShareToRedeemDate(DateUtils.getCurrentDate());
				FileLoader
						.cacheJSONResponseAsFile(
								storedRecords("shared_promotions") + shareID + "|"
										 + DateUtils.getCurrentDate() + ",",
								mActivity.getString(ALCUtils.getResourceId(
										"string", "shared_promotions")));
                notifyDataSetChanged();
			} else {
				Log.d(LOGID, "No wall post made");
			}
	    }
	}
	
	/**
	 * The "id|date," records already in the file that the string names, or "" when there is none.
	 */
	private String storedRecords(String fileString) {
		// Resolves the string resource named fileString to a file name and reads that file through
		// FileLoader.
		String records = FileLoader.getCacheJSONResponseFileAsString(mActivity.getString(ALCUtils.getResourceId("string", fileString)));
		return (records == null) ? "" : records;
	}

	/**
	 * False maps to GONE rather than INVISIBLE, so hidden views take no layout space.
	 */
	private void showView(View v,boolean visibility)
	{
		 v.setVisibility((visibility)?View.VISIBLE:View.GONE);
	}

}
