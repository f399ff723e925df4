/*
 * Shows one coupon card. The PromotionInfo arrives as a parcelable argument, the text and buttons
 * are styled from ALCSettings, and the image loads behind a spinner that hides on success or
 * failure. showRedeemState chooses between no buttons, a redeemed stamp, a redeem button and a
 * share-to-redeem button, going by the coupon's status, redeem type and recorded dates. Redeeming
 * runs through a confirm dialog and a fade, then records the date locally and asks the parent
 * CouponsFragment to send it. Sharing through Facebook records a share date and re-runs
 * showRedeemState, so redeeming becomes possible.
 */
package com.belvinor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.DateUtils;
import com.belvinor.util.ShareContactUtils;

/** One coupon card of CouponsFragment's pager, with the steps of PromotionsSwipePageAdapter1. */
public class CouponPageFragment extends Fragment {
	private static final String LOGID = CouponPageFragment.class.getSimpleName();

	/**
	 * Changed in place when a redeem or share date is recorded, and showRedeemState reads the
	 * card's state from it.
	 */
	private PromotionInfo mPromotionInfo;
	private View redeemButtonFrame, redeemedFrame, loadingView;
	private Button redeemButton, shareToRedeemButton;
	private TextView redeemedDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ALCUtils.getResourceId("layout", "promotions_page1"), container, false);
		mPromotionInfo = getArguments().getParcelable("CouponObj");

		ImageView couponImage = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "coupon_item_image"));
		TextView title = (TextView) view.findViewById(ALCUtils.getResourceId("id", "coupon_item_title"));
		TextView description = (TextView) view.findViewById(ALCUtils.getResourceId("id", "coupon_item_description"));
		TextView expiry = (TextView) view.findViewById(ALCUtils.getResourceId("id", "coupon_item_expiry_date"));
		redeemButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_redeem"));
		shareToRedeemButton = (Button) view.findViewById(ALCUtils.getResourceId("id", "btn_share_to_redeem"));
		redeemButtonFrame = view.findViewById(ALCUtils.getResourceId("id", "btn_redeem_frame"));
		loadingView = view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
		redeemedFrame = view.findViewById(ALCUtils.getResourceId("id", "redeemed_frame"));
		redeemedDate = (TextView) view.findViewById(ALCUtils.getResourceId("id", "redeemed_date"));

		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, ALCSettings.CARD_TITLE_FONT_SIZE);
		title.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
		description.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		description.setTextSize(TypedValue.COMPLEX_UNIT_SP, ALCSettings.CARD_OFFER_FONT_SIZE);
		description.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
		expiry.setTextColor(Color.BLACK);
		((GradientDrawable) redeemButton.getBackground()).setColor(ALCSettings.HEADER_BG_COLOR);
		((GradientDrawable) shareToRedeemButton.getBackground()).setColor(ALCSettings.HEADER_BG_COLOR);
		redeemButton.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
		shareToRedeemButton.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);

		title.setText(mPromotionInfo.getPromotionOffer());
		description.setText(mPromotionInfo.getPromotionDescription());
		expiry.setText(String.format("Expires: %s",
				DateUtils.systemFormatDate(mPromotionInfo.getPromotionExpiryDate(), "yyyy-MM-dd")));

		// Without an image URL the spinner hides at once; with one, it stays until the listener
		// reports either outcome.
		if (mPromotionInfo.getPromotionImage().length() > 0) {
			// The cache name joins the id and the image date, so a new image date fetches the
			// image again.
			String promoImageName = String.format("coupon%s_%s.png", mPromotionInfo.getPromotionID(), mPromotionInfo.getPromoImageDate());
			showView(loadingView, true);
			couponImage.setTag(promoImageName);
			ImageLoader.getInstance().DisplayImage(mPromotionInfo.getPromotionImage(), getActivity(), couponImage,
					promoImageName, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(Bitmap loadedImage) {
							showView(loadingView, false);
						}

						@Override
						public void onLoadingFailed() {
							showView(loadingView, false);
						}
					});
		} else {
			showView(loadingView, false);
		}

		redeemButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPromotionRedeemClick();
			}
		});
		shareToRedeemButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareToRedeemClick();
			}
		});

		showRedeemState();
		return view;
	}

	/** Same states as PromotionsSwipePageAdapter1. */
	private void showRedeemState() {
		// A coupon counts as redeemed once it has any redeem date. It needs sharing when its type
		// is anything but Normal and no share date is recorded.
		boolean redeemed = mPromotionInfo.getPromoRedeemDate().length() > 0;
		boolean needsShare = !mPromotionInfo.getPromoRedeemType().equalsIgnoreCase("Normal")
				&& mPromotionInfo.getPromoShareToRedeemDate().length() == 0;
		// A disabled status or type None hides everything, even a recorded redemption. Example: a
		// type other than Normal or None, with a redeem date but no share date, falls to the last
		// branch and shows only the share button.
		if (mPromotionInfo.getPromoRedeemStatus().equalsIgnoreCase("false")
				|| mPromotionInfo.getPromoRedeemType().equalsIgnoreCase("None")) {
			showView(redeemButtonFrame, false);
			showView(redeemedFrame, false);
		} else if (redeemed && !needsShare) {
			showView(redeemButtonFrame, false);
			showView(redeemedFrame, true);
			redeemedDate.setText(DateUtils.getFormatedSystemTime("dd MM yyyy", mPromotionInfo.getPromoRedeemDateTimestamp()));
		} else {
			showView(redeemButtonFrame, true);
			showView(redeemButton, !needsShare);
			showView(shareToRedeemButton, needsShare);
			showView(redeemedFrame, false);
		}
	}

	private void onPromotionRedeemClick() {
		ALCUtils.debugLog(LOGID, "onPromotionRedeemClick()");
		// Not cancelable, so the user must pick one of the two buttons.
		new AlertDialog.Builder(getActivity())
				.setMessage(getString(ALCUtils.getResourceId("string", "coupon_redeem_mssg")))
				.setCancelable(false)
				.setTitle("Coupon Redeem")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						redeemButtonFrame.startAnimation(AnimationUtils.loadAnimation(getActivity(),
								ALCUtils.getResourceId("anim", "afade_out")));
						// Waits for the fade-out before the stamp fades in.
						redeemButtonFrame.postDelayed(new Runnable() {
							// The delayed call is posted on the frame view and can run after the
							// page has left; onRedeemConfirmed checks for that.
							public void run() {
								onRedeemConfirmed();
							}
						}, 1000);
					}
				})
				.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create().show();
	}

	private void onRedeemConfirmed() {
		// After detaching, getActivity, getString and getParentFragment are no longer usable, so
		// nothing is recorded.
		if (!isAdded()) {
			return;
		}
		String redeemDateStr = DateUtils.getCurrentDate();
		String promoID = mPromotionInfo.getPromotionID();
		// The date goes on the model and into the file before the parent's request, so the local
		// state does not wait on that request.
		mPromotionInfo.setPromoRedeemDate(redeemDateStr);
		addRecord("redeemed_promotions", redeemDateStr);

		showView(redeemButtonFrame, false);
		// The stamp shows the current time, formatted the same way showRedeemState formats a
		// stored timestamp.
		redeemedDate.setText(DateUtils.getFormatedSystemTime("dd MM yyyy", System.currentTimeMillis()));
		redeemedFrame.startAnimation(AnimationUtils.loadAnimation(getActivity(), ALCUtils.getResourceId("anim", "afade_in")));
		showView(redeemedFrame, true);

		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mPromotionInfo.getPromotionOffer(), "Redeemed");
		((CouponsFragment) getParentFragment()).requestToRedeemCoupon(promoID);
	}

	private void onShareToRedeemClick() {
		ALCUtils.debugLog(LOGID, "onShareToRedeemClick()");
		ShareData shareCouponData = new ShareData();
		shareCouponData.setTitle(mPromotionInfo.getPromotionOffer());
		shareCouponData.setDescription(mPromotionInfo.getPromotionDescription());
		// An empty share URL falls back to ALC_ANDROID_PLAY_URL.
		shareCouponData.setLink(TextUtils.isEmpty(mPromotionInfo.getPromoShareUrl())
				? ALCSettings.ALC_ANDROID_PLAY_URL : mPromotionInfo.getPromoShareUrl());
		shareCouponData.setFbShareType(1);
		new ShareContactUtils(getActivity(), shareCouponData).shareViaFacebook(new ShareDialogListener());
		GAUtils.trackDetailEvent(getArguments().getString("tab_name"), mPromotionInfo.getPromotionOffer(), "Share To Redeemed");
	}

	/** A post id means the share was posted: it is recorded and the card moves on to redeem. */
	private class ShareDialogListener extends BaseDialogListener {
		@Override
		public void onComplete(Bundle values) {
			// A dialog closed without posting has no post_id, and a page that left meanwhile can't
			// show a toast or reach its parent; both return here with nothing recorded.
			if (values.getString("post_id") == null || !isAdded()) {
				return;
			}
			Toast.makeText(getActivity(), "Successfully posted on your wall", Toast.LENGTH_SHORT).show();
			String shareDate = DateUtils.getCurrentDate();
			mPromotionInfo.setPromoShareToRedeemDate(shareDate);
			addRecord("shared_promotions", shareDate);
			// Re-running the state swaps the share button for the redeem button, or for the stamp
			// if already redeemed; the parent then refreshes its pager.
			showRedeemState();
			((CouponsFragment) getParentFragment()).refreshCouponPageAdapter();
		}
	}

	/** Adds this coupon's "id|date," record to the others in the file that the string names. */
	private void addRecord(String fileString, String date) {
		String file = getString(ALCUtils.getResourceId("string", fileString));
		String records = FileLoader.getCacheJSONResponseFileAsString(file);
		FileLoader.cacheJSONResponseAsFile((records == null ? "" : records) + mPromotionInfo.getPromotionID() + "|" + date + ",", file);
	}

	/**
	 * GONE rather than INVISIBLE, so hidden frames take no layout space.
	 */
	private void showView(View v, boolean visible) {
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
