/*
 * Backs a list of events in which row 0 is an ad banner and every later row shows one Event's
 * title, synopsis, optional thumbnail and video marker. setListData supplies the list that
 * getCount and getView read. getItemViewType and getViewTypeCount let the list hand getView only a
 * recycled view of the same type, so a ViewHolder built for one layout is never rebound as the
 * other. Thumbnails go through the shared ImageLoader singleton, whose default stub is reset
 * before each request.
 */
package com.belvinor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.Event;
import com.belvinor.ui.widget.EllipsizingTextView;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class EventAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Static, so it is shared by all instances and replaced by each constructor call; it must be
	 * set before getView runs.
	 */
	private static LayoutInflater inflater = null;

	private ArrayList<Event> mEventsList;

	public EventAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListData(ArrayList<Event> eventsList) {
		this.mEventsList = eventsList;
	}

	public int getCount() {
		// A null list yields zero rows, so the adapter can be attached before setListData supplies
		// data.
		return (mEventsList != null ? mEventsList.size() : 0);
	}

	public Object getItem(int position) {
		// Throws on a null list or an out-of-range position; only getCount guards against null.
		return mEventsList.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is the ad header and type 0 an event row. Both values must stay below
		// getViewTypeCount's 2, because the list uses them as indexes into its recycle pools.
		return (position == 0 ? 1 : 0);
	}

	public int getViewTypeCount() {
		return 2;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		int type = getItemViewType(position);
		ViewHolder holder;
		// A new view is inflated for its type, and its subviews are cached in a ViewHolder stored
		// as the tag. A recycled view already carries the holder for this type.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case 0:
				vi = inflater.inflate(
						ALCUtils.getResourceId("layout", "event_list_snippet"),
						null);
				LinearLayout priceLayout = (LinearLayout) vi.findViewById(
						ALCUtils.getResourceId("id", "price_layout"));
				// Event rows never show prices, so this section is hidden once, when the view is
				// built.
				priceLayout.setVisibility(View.GONE);
				holder.title = (EllipsizingTextView) vi.findViewById(ALCUtils
						.getResourceId("id", "list_title"));
				holder.desc = (EllipsizingTextView) vi.findViewById(ALCUtils
						.getResourceId("id", "list_desc"));
				holder.desc.setMaxLines(4);
				// Fixing both the maximum and the actual line count at 4 keeps every event row the
				// same height, whatever the synopsis length.
				holder.desc.setLines(4);
				holder.thumbnailImg = (ImageView) vi.findViewById(ALCUtils
						.getResourceId("id", "list_thumbnail"));
				holder.specialImg = (ImageView) vi.findViewById(ALCUtils
						.getResourceId("id", "special_img"));
				holder.videoOverlayImg = (ImageView) vi.findViewById(ALCUtils
						.getResourceId("id", "video_overlay_img"));
				holder.thumbnailFrame = (FrameLayout) vi.findViewById(ALCUtils
						.getResourceId("id", "thumbnail_frame"));
				break;
			case 1:
				vi = inflater.inflate(
						ALCUtils.getResourceId("layout", "adview"), null);
				holder.adViewContainer = (LinearLayout) vi.findViewById(ALCUtils
						.getResourceId("id", "adview_container"));
				break;
			}
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		switch (type) {
		case 0:
			// Every text, colour and visibility is set again on each bind, because a recycled row
			// still holds the previous event's values.
			holder.title.setText(mEventsList.get(position).getTitle());
			holder.title.setTextColor(ALCSettings.TITLE_FONT_COLOR);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					ALCSettings.TITLE_FONT_SIZE);
			holder.title.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);

			holder.desc.setText(mEventsList.get(position).getSynopsis());
			holder.desc.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
			holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					ALCSettings.DESCRIPTION_FONT_SIZE);
			holder.desc.setTypeface(ALCSettings.DESCRIPTION_FONT_TYPEFACE);

			holder.specialImg.setVisibility(View.GONE);
			// An empty thumbnail URL hides both the frame and the image. Otherwise both are made
			// visible again, since a recycled row may have hidden them.
			if (mEventsList.get(position).getThumbnailImageURL()
					.compareTo("") == 0) {
				holder.thumbnailFrame.setVisibility(View.GONE);
				holder.thumbnailImg.setVisibility(View.GONE);
			} else {
				// Download image
				holder.thumbnailFrame.setVisibility(View.VISIBLE);
				holder.thumbnailImg.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().setDefualtStub(-1);
				Bitmap loadingThumb = GlobalVariables.getInstance()
						.getLoadingThumbImage();
				// The cache name joins the news id and the image date, e.g. id 12 and date 7 give
				// event12_thumbnail_7.png, so a changed image date yields a new name.
				String imageName = String
						.format("event%s_thumbnail_%s.png",
								mEventsList.get(position).getNewsID(),
								mEventsList.get(position).getImageDate());
				// The loading bitmap is shown only when no file of this name exists yet and
				// GlobalVariables has one; otherwise the view keeps its current bitmap until
				// DisplayImage fills it.
				if (!ImageLoader.getInstance().isFileExits(imageName)) {
					if (loadingThumb != null) {
						holder.thumbnailImg.setImageBitmap(loadingThumb);
					}
				}
				holder.thumbnailImg.setTag(imageName);
				ImageLoader.getInstance().DisplayImage(
						mEventsList.get(position).getThumbnailImageURL(),
						activity, holder.thumbnailImg, imageName,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed() {
							}
						});
			}

			// Show video overlay if video url is there
			if (mEventsList.get(position).getMediaURL().length() > 0) {
				holder.videoOverlayImg.setVisibility(View.VISIBLE);
			} else {
				holder.videoOverlayImg.setVisibility(View.GONE);
			}
			break;
		case 1:
			// The banner is shown only when ADMOB_TO_SHOW equals "1", ignoring case; any other
			// value hides the container.
			if (ALCSettings.ADMOB_TO_SHOW.equalsIgnoreCase("1")) {
				// Create an ad banner view and add it to the container
				if (holder.adViewContainer.getChildCount() == 0) {
					// Because of the child-count check, a recycled header keeps its existing
					// banner instead of adding and loading another one on each bind.
					AdView adView = new AdView(activity, AdSize.SMART_BANNER,
							ALCSettings.ADMOB_ID);
					holder.adViewContainer.addView(adView);
					adView.loadAd(new AdRequest());
				}
			} else {
				holder.adViewContainer.setVisibility(View.GONE);
			}
			break;
		}

		return vi;
	}

	/**
	 * Event rows fill every field except adViewContainer; the ad row fills only adViewContainer,
	 * and its other fields stay null.
	 */
	public static class ViewHolder {
		public LinearLayout adViewContainer;
		public FrameLayout thumbnailFrame;
		public EllipsizingTextView title, desc;
		public ImageView thumbnailImg, specialImg, videoOverlayImg;
	}
}
