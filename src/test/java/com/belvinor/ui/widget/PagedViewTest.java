package com.belvinor.ui.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagedViewTest {
	private int mCount = 3;
	private final List<String> mCalls = new ArrayList<String>();

	@Test
	public void swipeAndShrinkingDataReachTheListener() {
		final Context context = RuntimeEnvironment.getApplication();
		PagedAdapter adapter = new PagedAdapter() {
			public int getCount() { return mCount; }
			public Object getItem(int position) { return position; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) { return new TextView(context); }
		};
		PagedView pagedView = new PagedView(context, null);
		pagedView.setAdapter(adapter);
		pagedView.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {
			public void onPageChanged(PagedView view, int previousPage, int newPage) { mCalls.add(previousPage + ">" + newPage); }
			public void onStartTracking(PagedView view) { mCalls.add("start"); }
			public void onStopTracking(PagedView view) { mCalls.add("stop"); }
		});
		FrameLayout parent = new FrameLayout(context);
		parent.addView(pagedView);
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 480, 800);

		long t = SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 300, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 300, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(1, pagedView.getCurrentPage());

		mCount = 0;
		adapter.notifyDataSetChanged();
		assertEquals(Arrays.asList("start", "0>1", "stop", "1>-1"), mCalls);
	}
}
