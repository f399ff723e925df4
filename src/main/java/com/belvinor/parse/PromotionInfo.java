/*
 * Wraps one promotion from the server and can be passed between Android components as a
 * Parcelable. The redeem and share date setters write into the same JSON the server fields are
 * read from, and getPromoRedeemDateTimestamp turns the stored redeem date back into milliseconds.
 */
package com.belvinor.parse;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvinor.util.DateUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The redeem and share dates are local records from DateUtils.getCurrentDate(), "" when none. */
public class PromotionInfo extends JSONModel implements Parcelable {
	PromotionInfo(JSONObject json) {
		super(json);
	}

	public String getPromotionID() { return get("id"); }
	public String getPromotionOffer() { return get("offer"); }
	public String getPromotionDescription() { return get("description"); }
	public String getPromotionExpiryDate() { return get("expiry_date"); }
	public String getPromotionImage() { return get("image_url"); }
	public String getPromoImageDate() { return get("image_date"); }
	public String getPromoRedeemType() { return get("redeem_type"); }
	public String getPromoRedeemStatus() { return get("redeem_status"); }
	public String getPromoShareUrl() { return get("share_url"); }
	public String getPromoRedeemDate() { return get("redeem_date"); }
	public void setPromoRedeemDate(String date) { set("redeem_date", date); }
	public String getPromoShareToRedeemDate() { return get("share_date"); }
	public void setPromoShareToRedeemDate(String date) { set("share_date", date); }

	/** The redeem date in milliseconds, 0 when there is none. */
	public long getPromoRedeemDateTimestamp() {
		try {
			// A new SimpleDateFormat is made on each call because that class keeps mutable parsing
			// state, and Locale.US keeps the parse from depending on the device language.
			return new SimpleDateFormat(DateUtils.CURRENT_DATE_PATTERN, Locale.US).parse(getPromoRedeemDate()).getTime();
		} catch (Exception e) {
			// A blank date makes parse throw ParseException, so a date that is absent and one that
			// cannot be parsed both come out as 0.
			return 0;
		}
	}

	/**
	 * Reads one string from the parcel and rebuilds the promotion from what the base model's read
	 * makes of it.
	 */
	public static final Creator<PromotionInfo> CREATOR = new Creator<PromotionInfo>() {
		public PromotionInfo createFromParcel(Parcel in) { return new PromotionInfo(read(in.readString())); }
		public PromotionInfo[] newArray(int size) { return new PromotionInfo[size]; }
	};
}
