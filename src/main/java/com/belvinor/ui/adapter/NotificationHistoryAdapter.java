/*
 * Shows notification history rows from a list of string maps read by the keys SentDate,
 * Notification and IsNew. getView inflates one layout, caches its views in a ViewHolder and binds
 * the formatted date, the message and a new-item icon. For new items the message is wrapped in a
 * TextWrapLeadingMarginSpan sized by leftMargin, which the constructor computes once from the
 * icon's width.
 */
package com.belvinor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.ui.widget.TextWrapLeadingMarginSpan;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationHistoryAdapter extends BaseAdapter {
	private Activity activity;

	/**
	 * Static, so all instances share one inflater and each constructor replaces it.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> mNotificationList;
	private int leftMargin;

	public NotificationHistoryAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Half the ic_new icon's intrinsic width plus 10 pixels; e.g. a 48 px icon gives 24 + 10 =
		// 34.
		leftMargin = this.activity.getResources().getDrawable(ALCUtils.getResourceId("drawable", "ic_new")).getIntrinsicWidth()/2+10;
						
	}

	/**
	 * Keeps the list by reference; the caller must notify the adapter after setting or changing
	 * it.
	 */
	public void setListData(ArrayList<HashMap<String, String>> notificationList) {
		mNotificationList = notificationList;
	}
	
	@Override
	public int getCount() {
		return mNotificationList != null ? mNotificationList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mNotificationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public ImageView notificationIcon;
		public TextView notificationMssg;
		public TextView sentDate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {
			vi = inflater.inflate(ALCUtils.getResourceId("layout", "notification_list_item"), null);
			holder = new ViewHolder();
			holder.sentDate = (TextView) vi
					.findViewById(ALCUtils.getResourceId("id", "sent_date"));
			holder.notificationMssg = (TextView) vi
                		.findViewById(ALCUtils.getResourceId("id", "notification"));
			holder.notificationIcon = (ImageView) vi
            		.findViewById(ALCUtils.getResourceId("id", "notification_icon"));
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		// The date and message sizes are fixed at 10 sp and 14 sp rather than taken from
		// ALCSettings.
		holder.sentDate.setText(DateUtils.systemFormatDateTime(
				mNotificationList.get(position).get("SentDate"), "yyyy-MM-dd HH:mm:ss"));
		holder.sentDate.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		holder.sentDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		holder.sentDate.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
		
		holder.notificationMssg
				.setText(mNotificationList.get(position).get("Notification"));
		holder.notificationMssg.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		holder.notificationMssg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		holder.notificationMssg.setTypeface(ALCSettings.DESCRIPTION_FONT_TYPEFACE);
		
		// Boolean.valueOf gives true only for "true" in any case, so a missing key or any other
		// text counts as not new.
		if (Boolean.valueOf(mNotificationList.get(position).get("IsNew"))) {
			holder.notificationIcon.setVisibility(View.VISIBLE);

			SpannableString ss = new SpannableString(mNotificationList
					.get(position).get("Notification"));
			// The span covers the whole message, from 0 to its length.
			ss.setSpan(new TextWrapLeadingMarginSpan(1, leftMargin), 0,
					ss.length(),  0);
			holder.notificationMssg.setText(ss);
		} else {
			holder.notificationIcon.setVisibility(View.GONE);
			// Plain text here drops any span a recycled row kept from a new item.
			holder.notificationMssg.setText(mNotificationList
				.get(position).get("Notification"));
		}
		return vi;
	}
}
