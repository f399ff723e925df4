/*
 * Lists link tabs; each row shows a title, the link's target text and a thumbnail. setListData
 * supplies the Tab list that getCount and getView read. There is only one row layout, so any
 * recycled view can be rebound from its ViewHolder tag. Every bind restyles the text and asks the
 * shared ImageLoader for the thumbnail under a file name built from the tab's id, type and image
 * date.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.Tab;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;

public class LinksAdapter extends BaseAdapter {

	private Activity activity;
	private static LayoutInflater inflater = null;
	private ArrayList<Tab> mLinksList;

	public LinksAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListData(ArrayList<Tab> linksList) {
		this.mLinksList = linksList;
	}

	public int getCount() {
		// A null list yields zero rows, so getView is not called before setListData.
		return (mLinksList != null ? mLinksList.size() : 0);
	}

	public Object getItem(int position) {
		return mLinksList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Subviews are looked up only when a new row is inflated; recycled rows reuse the holder
		// from their tag.
		if (convertView == null) {
			vi = inflater.inflate(ALCUtils.getResourceId("layout",
					"links_list_item"), null);
			holder = new ViewHolder();
			holder.linksTitle = (TextView) vi.findViewById(ALCUtils
					.getResourceId("id", "link_title"));
			holder.linkDesc = (TextView) vi.findViewById(ALCUtils
					.getResourceId("id", "link_description"));
			holder.linksThumbnail = (ImageView) vi.findViewById(ALCUtils
					.getResourceId("id", "link_img"));
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		holder.linksTitle.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		// Title and description use fixed sizes of 25sp and 10sp; only their colours and typefaces
		// come from ALCSettings.
		holder.linksTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		holder.linksTitle.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);

		holder.linkDesc.setTextColor(ALCSettings.DESCRIPTION_FONT_COLOR);
		holder.linkDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		holder.linkDesc.setTypeface(ALCSettings.DESCRIPTION_FONT_TYPEFACE);

		holder.linksTitle.setText(mLinksList.get(position).getTitle());
		holder.linkDesc.setText(mLinksList.get(position).getTarget());

		// Download image
		// The shared ImageLoader stub is set on every bind, since other adapters leave their own
		// stub in place.
		ImageLoader.getInstance().setDefualtStub(-1);
		Bitmap loadingThumb = GlobalVariables.getInstance().getLoadingThumbImage();

		// For example, id 3, type 2 and image date 7 give link3_2_7.png, so a new image date
		// produces a different name.
		final String imageName = (String.format("link%s_%s_%s.png",
				mLinksList.get(position).getId(), mLinksList.get(position)
						.getType(),
				mLinksList.get(position).getImageDate()));
		// The loading bitmap is used only when no file of this name exists yet and GlobalVariables
		// has one; otherwise DisplayImage alone fills the view.
		if (!ImageLoader.getInstance().isFileExits(imageName)) {
			if (loadingThumb != null) {
				holder.linksThumbnail.setImageBitmap(loadingThumb);
			}
		}
		holder.linksThumbnail.setTag(imageName);

		ImageLoader.getInstance().DisplayImage(
				mLinksList.get(position).getImgUrl(), activity,
				holder.linksThumbnail, imageName,
				new SimpleImageLoadingListener());
		return vi;
	}

	public static class ViewHolder {
		public TextView linksTitle, linkDesc;
		public ImageView linksThumbnail;
	}
}
