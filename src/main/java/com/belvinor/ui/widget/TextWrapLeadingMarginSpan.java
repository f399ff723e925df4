package com.belvinor.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/** Indents the first {@code lines} lines of a paragraph by {@code margin} px; later lines use the full width. */
public class TextWrapLeadingMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
	private final int mLines;
	private final int mMargin;

	public TextWrapLeadingMarginSpan(int lines, int margin) {
		mLines = lines;
		mMargin = margin;
	}

	@Override
	public int getLeadingMargin(boolean first) {
		return first ? mMargin : 0;
	}

	@Override
	public int getLeadingMarginLineCount() {
		return mLines;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
			CharSequence text, int start, int end, boolean first, Layout layout) {
	}
}
