package com.belvinor.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvinor.parse.SubMenu;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;

import java.util.ArrayList;

/** Wraps a list adapter, with a header row before each run of SubMenu rows of one category title. */
public class SectionListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ListAdapter mLinkedAdapter;
	/** One entry a row: the section title of a header row, or the linked adapter's position. */
	private ArrayList<Object> mRows = new ArrayList<Object>();

	public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
		mInflater = inflater;
		mLinkedAdapter = linkedAdapter;
		buildRows();
	}

	private void buildRows() {
		mRows.clear();
		String currentSection = "";
		for (int i = 0; i < mLinkedAdapter.getCount(); i++) {
			Object item = mLinkedAdapter.getItem(i);
			String section = (item instanceof SubMenu) ? ((SubMenu) item).getCategoryTitle() : null;
			if (section != null && section.length() > 0 && !section.equals(currentSection)) {
				mRows.add(section);
				currentSection = section;
			}
			mRows.add(Integer.valueOf(i));
		}
	}

	private boolean isSection(int position) {
		return mRows.get(position) instanceof String;
	}

	@Override
	public void notifyDataSetChanged() {
		buildRows();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return isSection(position) ? mRows.get(position) : mLinkedAdapter.getItem((Integer) mRows.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return mLinkedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? mLinkedAdapter.getViewTypeCount() : mLinkedAdapter.getItemViewType((Integer) mRows.get(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSection(position) && mLinkedAdapter.isEnabled((Integer) mRows.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isSection(position)) {
			return mLinkedAdapter.getView((Integer) mRows.get(position), convertView, parent);
		}
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(ALCUtils.getResourceId("layout", "section_list_header"), parent, false);
		}
		TextView title = (TextView) view.findViewById(ALCUtils.getResourceId("id", "section_title"));
		title.setText((String) mRows.get(position));
		title.setTextColor(ALCSettings.BG_COLOR);
		title.setTypeface(ALCSettings.TITLE_FONT_TYPEFACE);
		view.setBackgroundColor(ALCSettings.HEADER_BG_COLOR);
		return view;
	}
}
