/*
 * ViewPager whose paging can be switched off, whose page changes animate over a fixed 100 ms
 * through a scroller put in by reflection at construction, and which can keep its parent from
 * intercepting drags that run mostly sideways. canSlide gates both interception and touch
 * handling. Once setDirectionalDispatch turns on the directional mode, each down, move and up
 * first decides whether the parent may intercept, then the event goes on to the normal dispatch.
 */
package com.velterix.view.sliding;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class Main_Custom_Pager extends ViewPager {

	/**
	 * Position of the last down; in directional mode each move is measured against it.
	 */
	private float downX, downY;

	private boolean useDefaultDispatch = true;

	/**
	 * Factor applied to the vertical distance in the move test. With 0.5, a drag of 30 px across
	 * and 50 px down still counts as sideways, since 30 > 25.
	 */
	private float slideRatio = 0.5f;

	private boolean canSlide = true;

	private int scrollSpeed = 0;
	
	public Main_Custom_Pager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller();
	}

	public Main_Custom_Pager(Context context) {
		super(context);
		initScroller();
	}

	private void initScroller() {
		try {
			// Reads the private scroller field that ViewPager uses to animate page changes.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(this, new FixedSpeedScroller(getContext()));
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			// 替换失败时保留默认的Scroller
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Stays true until setDirectionalDispatch is called, and nothing sets it back.
		if (useDefaultDispatch) {
			return super.dispatchTouchEvent(ev);
		} else {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - downX) > slideRatio * Math.abs(ev.getY() - downY)) {
					getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (canSlide) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (canSlide) {
			return super.onTouchEvent(ev);
		} else {
			return false;
		}
	}

	public void setCanSlide(boolean canSlide) {
		this.canSlide = canSlide;
	}

	public void setDirectionalDispatch(float slideRatio) {
		this.useDefaultDispatch = false;
		this.slideRatio = slideRatio;
	}

	public void setScrollSpeed(int speed) {
		this.scrollSpeed = speed;
	}

	

	// 滚动时长固定为100毫秒
	private class FixedSpeedScroller extends Scroller {
		public FixedSpeedScroller(Context context) {
			super(context);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Both overloads pass 100 ms, so whatever duration ViewPager asks for is replaced.
			super.startScroll(startX, startY, dx, dy, 100);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, 100);
		}
	}
}
