package com.belvinor.ui.widget.slidemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** Content view over a left and (LEFT_RIGHT) a right menu; a tap on the content left in view closes them. */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int CLOSED = 0, SHOWING_LEFT = 1, SHOWING_RIGHT = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mContent;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_FULLSCREEN;
	private int mState = CLOSED;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private Drawable mSecondaryShadow;
	private float mFadeDegree;
	private OnOpenListener mOpenListener;
	private OnClosedListener mClosedListener;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private ObjectAnimator mAnimator;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMenu = addFrame(Gravity.LEFT);
		mSecondaryMenu = addFrame(Gravity.RIGHT);
		mContent = addFrame(Gravity.FILL);
	}

	private FrameLayout addFrame(int gravity) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.setVisibility(gravity == Gravity.FILL ? VISIBLE : INVISIBLE);
		addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		return frame;
	}

	private static void inflate(FrameLayout frame, int layoutRes) {
		frame.removeAllViews();
		LayoutInflater.from(frame.getContext()).inflate(layoutRes, frame, true);
	}

	void setContent(int layoutRes) {
		inflate(mContent, layoutRes);
	}

	void setMenu(int layoutRes) {
		inflate(mMenu, layoutRes);
	}

	public void setSecondaryMenu(int layoutRes) {
		inflate(mSecondaryMenu, layoutRes);
	}

	public void setMode(int mode) {
		mMode = mode;
		if (mode == LEFT && mState == SHOWING_RIGHT) {
			show(CLOSED);
		}
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
		((LayoutParams) mSecondaryMenu.getLayoutParams()).leftMargin = mBehindOffset;
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getResources().getDrawable(resId);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mState != CLOSED;
	}

	public void showSecondaryMenu() {
		if (mMode == LEFT_RIGHT) {
			show(SHOWING_RIGHT);
		}
	}

	void toggle() {
		show(mState == CLOSED ? SHOWING_LEFT : CLOSED);
	}

	private float contentOffset(int state) {
		int menuWidth = getWidth() - mBehindOffset;
		return state == SHOWING_LEFT ? menuWidth : state == SHOWING_RIGHT ? -menuWidth : 0;
	}

	private void show(final int state) {
		if (state == mState) {
			return;
		}
		mState = state;
		if (state != CLOSED) {
			mMenu.setVisibility(state == SHOWING_LEFT ? VISIBLE : INVISIBLE);
			mSecondaryMenu.setVisibility(state == SHOWING_RIGHT ? VISIBLE : INVISIBLE);
			if (mOpenListener != null) {
				mOpenListener.onOpen();
			}
		}
		cancelAnimation();
		mAnimator = ObjectAnimator.ofFloat(mContent, View.TRANSLATION_X, contentOffset(state)).setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (state == CLOSED && mState == CLOSED) {
					mMenu.setVisibility(INVISIBLE);
					mSecondaryMenu.setVisibility(INVISIBLE);
					if (mClosedListener != null) {
						mClosedListener.onClosed();
					}
				}
			}
		});
		mAnimator.start();
	}

	/** Stops the running slide without its end action, as a new slide or a size change does. */
	private void cancelAnimation() {
		if (mAnimator != null) {
			mAnimator.removeAllListeners();
			mAnimator.cancel();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		cancelAnimation();
		mContent.setTranslationX(contentOffset(mState));
		if (mState == CLOSED) {
			mMenu.setVisibility(INVISIBLE);
			mSecondaryMenu.setVisibility(INVISIBLE);
		}
	}

	/** Shadows beside the content's edges; the shown menu darkens by the fade degree while covered. */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		float x = mContent.getTranslationX();
		if (child != mContent && child.getVisibility() == VISIBLE) {
			float covered = 1 - Math.abs(x) / Math.max(1, getWidth() - mBehindOffset);
			canvas.drawColor(Color.argb((int) (255 * mFadeDegree * covered), 0, 0, 0));
		} else if (child == mContent && x > 0 && mShadow != null) {
			mShadow.setBounds((int) x - mShadowWidth, 0, (int) x, getHeight());
			mShadow.draw(canvas);
		} else if (child == mContent && x < 0 && mSecondaryShadow != null) {
			mSecondaryShadow.setBounds((int) x + getWidth(), 0, (int) x + getWidth() + mShadowWidth, getHeight());
			mSecondaryShadow.draw(canvas);
		}
		return result;
	}

	private boolean onContent(float x) {
		float left = mContent.getTranslationX();
		return x >= left && x < left + getWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			return mState != CLOSED && onContent(mDownX);
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			return mTouchMode == TOUCHMODE_FULLSCREEN && onContent(mDownX) && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) <= mTouchSlop || mTouchMode != TOUCHMODE_FULLSCREEN) {
				show(CLOSED);
			} else if (dx > 0) {
				show(mState == SHOWING_RIGHT ? CLOSED : SHOWING_LEFT);
			} else if (mState == SHOWING_LEFT) {
				show(CLOSED);
			} else if (mMode == LEFT_RIGHT) {
				show(SHOWING_RIGHT);
			}
		}
		return true;
	}
}
