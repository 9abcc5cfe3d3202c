/*
 * ScrollView that declines to intercept a drag once its summed horizontal travel exceeds its
 * summed vertical travel, so sideways gestures reach its children. It forwards each scroll change
 * to two optional listeners: one gets the raw vertical offset, the other gets whether that offset
 * is past 100.
 */
package com.velterix.view.sliding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	
	/**
	 * Absolute travel on each axis since the last down, summed per move, so back-and-forth motion
	 * adds up instead of cancelling out.
	 */
	private float sumDx, sumDy;
	private float lastX, lastY;

	private ScrollListener scrollListener;
	
	
	private TabDisappearListener tabDisappearListener;
		
		
	public interface ScrollListener {
		
		void onScrolled(int y);

	}
	
	public void setOnScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	public interface TabDisappearListener {
		
		void onTabVisibilityChanged(Boolean visibility);

	}
	
	public void setOnTabDisappearListener(TabDisappearListener tabDisappearListener) {
		// A null argument is ignored, and the earlier listener stays registered.
		if (tabDisappearListener != null)
			this.tabDisappearListener = tabDisappearListener;
	}
	
	private final int scrollThreshold = 100;
	
	
	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			sumDx = sumDy = 0;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float moveX = event.getX();
			float moveY = event.getY();
			float dX = Math.abs(moveX - lastX);
			float dY = Math.abs(moveY - lastY);
			// Moves of (5,2) and then (4,6) give sums of 9 and 8, so the drag still counts as
			// sideways.
			sumDx += dX;
			sumDy += dY;
			lastX = moveX;
			lastY = moveY;
			// 横向滑动为主时不拦截
			if (sumDx > sumDy)
				return false;
			break;
		}
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (scrollListener != null)
			scrollListener.onScrolled(t);
		
		if (tabDisappearListener != null) {
			// Called on every scroll change, not only when the threshold is crossed: offset 101
			// reports true and offset 100 reports false.
			if (t > scrollThreshold)
				tabDisappearListener.onTabVisibilityChanged(true);
			else
				tabDisappearListener.onTabVisibilityChanged(false);
		}
			
	}
		
}
