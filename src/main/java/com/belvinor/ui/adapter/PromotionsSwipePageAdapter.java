/*
 * Builds one swipeable promotion card for each PromotionInfo in the list, styles it from
 * ALCSettings, and picks which redeem controls show from the promotion's share, redeem and status
 * fields. getView inflates a fresh page, fills a ViewHolder, starts the card image download
 * through ImageLoader and tilts the redeem frame with setRotateAnimation. After each getView call
 * the five reference fields point at views of the page built last, and the getters hand those
 * views out. Which page that is depends on the order in which the pager asks for pages.
 */
package com.belvinor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.PromotionInfo;
import com.belvinor.ui.widget.PagedAdapter;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.DateUtils;

import java.util.ArrayList;

public class PromotionsSwipePageAdapter extends PagedAdapter {

	private Activity mActivity = null;
	/**
	 * Static, so every instance shares it and each constructor call replaces it; getView uses
	 * whichever inflater was set last.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Promotion of the page being built; each getView call overwrites it.
	 */
	private PromotionInfo mPromotionInfo;
	private ArrayList<PromotionInfo> mPromotionInfoList;
	/**
	 * These five fields refer to views of the most recently built page and are overwritten at the
	 * end of every getView.
	 */
	private View redeemFrameRef = null;
	private View buttonRedeemFrameRef = null;
	private View redeemTextRef = null;
	private View promoFrameReference = null;
	private View redeemImgReference = null;
	
	public PromotionsSwipePageAdapter(Activity activity,ArrayList<PromotionInfo> promotionInfoList) {
		super();
		mActivity = activity;
		mPromotionInfoList = promotionInfoList;
		inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	 * Per-page view lookups; getView makes a new holder for every page and never stores it on the
	 * view, so holders are not carried across calls.
	 */
	public static class ViewHolder {
		public ImageView promotionImg;
		public ImageView redeemImg;
		public TextView promotionTitle;
		public TextView promotionDesc;
		public TextView promotionExpiredText;
        public View buttonRedeemBackground;
        public FrameLayout buttonRedeemFrame;
		public ImageButton redeemButton;
		public Button shareToRedeemButton;
		public TextView redeemText;
		public FrameLayout promoFrame;
		public LinearLayout redeemFrame;
        public View loadingView;
  }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflates a new page from the promotions_page layout on every call, without consulting
		// convertView; layout and view ids are looked up by name.
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "promotions_page"), parent, false);
		holder = new ViewHolder();

		holder.promotionImg = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "promotion_img"));
		holder.redeemImg = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "redeemed_img"));
		holder.promotionTitle = (TextView) view.findViewById(ALCUtils.getResourceId("id", "promotion_title"));
		holder.promotionDesc = (TextView) view.findViewById(ALCUtils.getResourceId("id", "promotion_desc"));
		holder.promotionExpiredText = (TextView) view.findViewById(ALCUtils.getResourceId("id", "promotion_expire_text"));
		holder.buttonRedeemBackground = view.findViewById(ALCUtils.getResourceId("id", "btn_redeem_background"));
		holder.buttonRedeemFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "btn_redeem_frame"));
		holder.redeemButton = (ImageButton) view.findViewById(ALCUtils.getResourceId("id", "btn_redeem"));
		holder.shareToRedeemButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_share_to_redeem"));
	    // The redeem button starts hidden; only a non-empty share-to-redeem date further down
	    // makes it visible again.
	    holder.redeemButton.setVisibility(View.GONE);
		holder.redeemText = (TextView) view.findViewById(ALCUtils.getResourceId("id", "redeem_text"));
		holder.promoFrame = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "promo_frame"));
		holder.redeemFrame = (LinearLayout) view.findViewById(ALCUtils.getResourceId("id", "redeem_frame"));
        holder.loadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
        
        // On small screens the title gets 18 px above and below and the description 18 px above;
        // setMargins takes raw pixels, not dp.
        if(ALCUtils.isSmallScreen()) {
    		LayoutParams paramsTitle = (LayoutParams) holder.promotionTitle.getLayoutParams();
        	paramsTitle.setMargins(0, 18, 0, 18);
        	holder.promotionTitle.setLayoutParams(paramsTitle);
            
    		LayoutParams paramsDesc = (LayoutParams) holder.promotionDesc.getLayoutParams();
    		paramsDesc.setMargins(0, 18, 0, 0);
    		holder.promotionDesc.setLayoutParams(paramsDesc);
        }
        
   		holder.promotionTitle.setTextColor(ALCSettings.TITLE_FONT_COLOR);
   		holder.promotionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,ALCSettings.CARD_TITLE_FONT_SIZE);
   		holder.promotionTitle.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
        
   		holder.promotionDesc.setTextColor(ALCSettings.TITLE_FONT_COLOR);
   		holder.promotionDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP,ALCSettings.CARD_OFFER_FONT_SIZE);
   		holder.promotionDesc.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
        
        holder.promotionExpiredText.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
        
   		// Button background
        ((GradientDrawable)holder.buttonRedeemBackground.getBackground()).setColor(ALCSettings.HEADER_BG_COLOR);
       
   		holder.redeemText.setTextColor(ALCSettings.TITLE_FONT_COLOR);
   		holder.redeemText.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
      
         mPromotionInfo = mPromotionInfoList.get(position);
         
		 holder.promotionTitle.setText(mPromotionInfo.getPromotionOffer());
		 holder.promotionDesc.setText(mPromotionInfo.getPromotionDescription());
		 // Passes the expiry date and the yyyy-MM-dd pattern to DateUtils and prefixes the result
		 // with Expires:.
		 holder.promotionExpiredText.setText("Expires: " + DateUtils.systemFormatDate(mPromotionInfo.getPromotionExpiryDate(), "yyyy-MM-dd"));	
		 
		 // Applies the same fixed tilt to every page, whatever its redeem state.
		 setRotateAnimation(holder.redeemFrame);
		 
		 // With an empty image URL no download is requested, and the loading view keeps whatever
		 // visibility the layout gives it.
		 if(mPromotionInfo.getPromotionImage().length() > 0)
		 {
		    holder.promotionImg.setAdjustViewBounds(true);
		    holder.promotionImg.setScaleType(ScaleType.FIT_XY);
			// The cache name combines the ID and the image date, so ID 7 with image date 20 gives
			// coupon7_20.png, and a new image date yields a new file name.
			String promoImageName = String.format("coupon%s_%s.png", mPromotionInfo.getPromotionID(), mPromotionInfo.getPromoImageDate());
			holder.loadingView.setVisibility(View.VISIBLE);
			// The same name is stored as the ImageView tag before the loader is given it.
			holder.promotionImg.setTag(promoImageName);
			ImageLoader.getInstance().DisplayImage(mPromotionInfo.getPromotionImage(), mActivity, holder.promotionImg, promoImageName, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(Bitmap loadedImage) {
			        // The spinner is hidden on both success and failure, so it comes down once the
			        // loader reports back either way.
			        holder.loadingView.setVisibility(View.GONE);
			    }
			    @Override
			    public void onLoadingFailed() {
			        holder.loadingView.setVisibility(View.GONE);
			    }
			});
		 }
		 
		 // A non-empty share date swaps the share button for the redeem button and its background.
		 // The text and stamp are hidden here, but the redeemed block below can show them again,
		 // so the order of these two blocks matters.
		 if(mPromotionInfo.getPromoShareToRedeemDate().length() > 0)
		 {
			 holder.shareToRedeemButton.setVisibility(View.GONE);
			 holder.redeemButton.setVisibility(View.VISIBLE);
			 holder.buttonRedeemBackground.setVisibility(View.VISIBLE);
			 holder.redeemText.setVisibility(View.GONE);
			 holder.redeemImg.setVisibility(View.GONE);
		 }
		 
		 // A redeemed promotion loses the whole button frame and shows the formatted redeem
		 // timestamp and the stamp image. It also gets a white foreground at alpha 150 of 255,
		 // about 59 percent opaque, which fades the card.
		 if(mPromotionInfo.getPromoRedeemDate().length() > 0)
		 {
			 holder.buttonRedeemFrame.setVisibility(View.GONE);
			 holder.redeemText.setVisibility(View.VISIBLE);
			 holder.redeemText.setText(DateUtils.systemFormatDateTime(mPromotionInfo.getPromoRedeemDateTimestamp()));
			 holder.promoFrame.setForeground(new ColorDrawable(Color.WHITE));
			 holder.promoFrame.getForeground().setAlpha(150);
			 holder.redeemImg.setVisibility(View.VISIBLE);
			 holder.redeemImg.setBackgroundColor(ALCSettings.HEADER_BG_COLOR);
		 }
		 else{
		 	// Not yet redeemed: the button frame shows only when the status equals true in any
		 	// case, such as TRUE or True. Any other value, false included, hides it.
		 	if (mPromotionInfo.getPromoRedeemStatus().equalsIgnoreCase("true")) {
		 		holder.buttonRedeemFrame.setVisibility(View.VISIBLE);
		 	}
		 	else {
		 		holder.buttonRedeemFrame.setVisibility(View.GONE);
		 	}
		 	
		 	holder.redeemText.setVisibility(View.GONE);
		 	holder.redeemImg.setVisibility(View.GONE);
		 }
		 
		 // Each tag holds the list index as an Integer, so a click handler can map the button back
		 // to its PromotionInfo.
		 holder.redeemButton.setTag(Integer.valueOf(position));
		 holder.shareToRedeemButton.setTag(Integer.valueOf(position));
		 
		 buttonRedeemFrameRef = holder.buttonRedeemFrame;
		 redeemTextRef = holder.redeemText;
		 promoFrameReference = holder.promoFrame;
		 redeemImgReference = holder.redeemImg;
		 redeemFrameRef = holder.redeemFrame;
		
		return view;
	}
	
	public View getRedeemFrameReference()
	{
		return redeemFrameRef;
	}
	
	public View getButtonRedeemFrameReference()
	{
		return buttonRedeemFrameRef;
	}
	
	public View getRedeemTextReference()
	{
		return redeemTextRef;
	}
	
	public View getPromoFrameReference()
	{
		return promoFrameReference;
	}
	
	public View getRedeemImgReference()
	{
		return redeemImgReference;
	}
	
	/**
	 * Rotates from 0 to -5 degrees about the view's top-left point (0,0). With zero duration and
	 * fill-after, the view stays at -5 degrees, a slight counter-clockwise tilt. setAnimation
	 * attaches the animation without calling start.
	 */
	public void setRotateAnimation(View view){
		final RotateAnimation rotate = new RotateAnimation(
				0,
				-5,
				0f,
				0f);
				rotate.setDuration(0);
		rotate.setRepeatCount(0);
		rotate.setRepeatMode(Animation.REVERSE);
		rotate.setFillAfter(true);
		
		view.setAnimation(rotate);
	}
}
