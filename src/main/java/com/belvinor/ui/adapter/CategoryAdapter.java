package com.belvinor.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.cache.ImageLoader;
import com.belvinor.cache.SimpleImageLoadingListener;
import com.belvinor.parse.Tab;
import com.belvinor.parse.ThemeInfo;
import com.belvinor.ui.BelviNorTabActivity;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;

/** Left slide-menu rows: tab icon, title and badge; the selected tab's row is highlighted. */
public class CategoryAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private ArrayList<Tab> mTabList = new ArrayList<Tab>();
	private String mSelectedCategoryID = "-1";

	public CategoryAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	public void setTabListInfo() {
		mTabList = GlobalVariables.getInstance().getThemeInfo().getTabsList();
	}

	public void setSelectedCategoryID(String tabType) {
		mSelectedCategoryID = tabType;
	}

	@Override
	public int getCount() {
		return mTabList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTabList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(ALCUtils.getResourceId("layout", "slide_menu_list_item"), parent, false);
			holder = new ViewHolder();
			holder.cellContainer = (LinearLayout) view.findViewById(ALCUtils.getResourceId("id", "category_container"));
			holder.categoryIcon = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "category_icon"));
			holder.categoryName = (TextView) view.findViewById(ALCUtils.getResourceId("id", "category_name"));
			holder.categoryBadge = (TextView) view.findViewById(ALCUtils.getResourceId("id", "category_badge"));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Tab tab = mTabList.get(position);
		ThemeInfo themeInfo = GlobalVariables.getInstance().getThemeInfo();

		holder.categoryName.setText(tab.getTitle());
		holder.categoryName.setTextColor(ALCUtils.getColorInt(themeInfo.getSlideHeaderFont()));
		holder.cellContainer.setBackgroundColor(tab.getType().equalsIgnoreCase(mSelectedCategoryID)
				? ALCUtils.getColorInt(themeInfo.getSlideHeaderLine()) : Color.TRANSPARENT);

		// 2439 is the "new" sentinel that BelviNorTabActivity sets for badges without a count.
		int badge = tab.getTabBadgeCount();
		holder.categoryBadge.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
		holder.categoryBadge.setText(badge == 2439 ? "N" : String.valueOf(badge));

		if (tab.getTabBitmap() != null) {
			holder.categoryIcon.setImageBitmap(tab.getTabBitmap());
		} else {
			holder.categoryIcon.setImageDrawable(null);
			String url = BelviNorTabActivity.getTabImageURL(tab);
			if (url.length() > 0) {
				String name = ((BelviNorTabActivity) mActivity).getTabIconName(tab);
				holder.categoryIcon.setTag(name);
				ImageLoader.getInstance().DisplayImage(url, mActivity, holder.categoryIcon, name,
						new SimpleImageLoadingListener());
			}
		}
		return view;
	}

	private static class ViewHolder {
		LinearLayout cellContainer;
		ImageView categoryIcon;
		TextView categoryName, categoryBadge;
	}
}
