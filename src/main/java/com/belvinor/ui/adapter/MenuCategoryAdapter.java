package com.belvinor.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.MenuCategory;
import com.belvinor.parse.MultiTierMenu;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;

/** Category grid cells: thumbnail and title, over the caller's list. */
public class MenuCategoryAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private ArrayList<MultiTierMenu> mCategoryList;

	public MenuCategoryAdapter(Activity activity, ArrayList<MultiTierMenu> categoryList) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mCategoryList = categoryList;
	}

	@Override
	public int getCount() {
		return mCategoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(ALCUtils.getResourceId("layout", "menu_category_grid_item"), parent, false);
		}
		ImageView thumb = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "menu_category_thumb"));
		TextView title = (TextView) view.findViewById(ALCUtils.getResourceId("id", "menu_category_title"));

		MenuCategory category = (MenuCategory) mCategoryList.get(position);
		title.setText(category.getTitle());
		title.setTextColor(ALCSettings.TITLE_FONT_COLOR);
		title.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);

		// Same cache name and placeholder as MenuAdapter's category rows.
		if (category.getThumbnailImageURL().length() > 0) {
			String imageName = String.format("menucat%s_thumbnail_%s.png", category.getCategoryId(), category.getImageDate());
			Bitmap loadingBitmap = GlobalVariables.getInstance().getLoadingThumbImage();
			if (!ImageLoader.getInstance().isFileExits(imageName) && loadingBitmap != null) {
				thumb.setImageBitmap(loadingBitmap);
			}
			thumb.setTag(imageName);
			ImageLoader.getInstance().setDefualtStub(-1);
			ImageLoader.getInstance().DisplayImage(category.getThumbnailImageURL(), mActivity, thumb, imageName,
					new SimpleImageLoadingListener());
		} else {
			thumb.setTag(null);
			thumb.setImageResource(ALCUtils.getResourceId("drawable", "ic_no_thumb_menucat_small"));
		}
		return view;
	}
}
