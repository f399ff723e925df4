package com.belvinor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/** ListView with a pull-down header: a pull past it calls onUpdateStart; onUpdateComplete closes it. */
public class RefreshableListView extends android.widget.ListView {

	public interface OnUpdateTask {
		void onUpdateStart();

		void updateBackground();

		void updateUI();
	}

	private final TextView mHeader;
	private final int mRefreshHeight;
	private OnUpdateTask mOnUpdateTask;
	private boolean mUpdating;
	private boolean mPulling;
	private float mStartY = -1;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		// A frame around the text, so a height of 0 holds (the list measures its rows unbounded).
		FrameLayout frame = new FrameLayout(context);
		frame.addView(mHeader, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(frame, null, false);
		setHeaderDividersEnabled(false);
	}

	public void setOnUpdateTask(OnUpdateTask task) {
		mOnUpdateTask = task;
	}

	public void onUpdateComplete() {
		mUpdating = false;
		setHeaderHeight(0);
		if (mOnUpdateTask != null) {
			mOnUpdateTask.updateBackground();
			mOnUpdateTask.updateUI();
		}
	}

	private void setHeaderHeight(int height) {
		mHeader.getLayoutParams().height = height;
		mHeader.setText(mUpdating ? "Loading..." : height >= mRefreshHeight ? "Release to refresh" : "Pull down to refresh");
		mHeader.requestLayout();
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mUpdating || mOnUpdateTask == null) {
				break;
			}
			if (mStartY < 0 && isAtTop()) {
				mStartY = ev.getY();
			}
			float pull = mStartY < 0 ? 0 : (ev.getY() - mStartY) / 2;
			if (pull > 0) {
				mPulling = true;
				setHeaderHeight((int) pull);
				return true;
			}
			if (mPulling) {
				mPulling = false;
				setHeaderHeight(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			if (mPulling) {
				mPulling = false;
				mUpdating = mHeader.getLayoutParams().height >= mRefreshHeight;
				setHeaderHeight(mUpdating ? mRefreshHeight : 0);
				// The list gets a cancel so the pull does not end as a row click.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				if (mUpdating) {
					mOnUpdateTask.onUpdateStart();
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
