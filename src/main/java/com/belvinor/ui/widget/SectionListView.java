package com.belvinor.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/** Refreshable list that pins the header row (String item) of the section in view to its top. */
public class SectionListView extends RefreshableListView {
	private View mPinned;
	private boolean mHideSectionHeader;

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void hideSectionHeaderView() {
		mHideSectionHeader = true;
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mHideSectionHeader = false;
		mPinned = null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition();
		if (mHideSectionHeader || getChildCount() == 0) {
			return;
		}
		int section = first;
		while (section >= 0 && !(getItemAtPosition(section) instanceof String)) {
			section--;
		}
		if (section < 0 || (section == first && getChildAt(0).getTop() >= 0)) {
			return;
		}
		mPinned = getAdapter().getView(section, mPinned, this);
		mPinned.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mPinned.layout(0, 0, mPinned.getMeasuredWidth(), mPinned.getMeasuredHeight());
		// The next section's header pushes the pinned one up as it reaches the top.
		int top = 0;
		for (int i = 1; i < getChildCount(); i++) {
			if (getItemAtPosition(first + i) instanceof String) {
				top = Math.min(0, getChildAt(i).getTop() - mPinned.getMeasuredHeight());
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		mPinned.draw(canvas);
		canvas.restore();
	}
}
