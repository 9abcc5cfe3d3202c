/*
 * Wraps a platform scroller behind one fling API so callers can run the same fling animation on
 * any API level. create picks the implementation from the running SDK version. Callers then start
 * a fling, poll computeScrollOffset each frame while it returns true, read getCurrX and getCurrY
 * for the new position, and may stop early with forceFinished.
 */
package com.velterix.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

public abstract class ScrollerCompat {

	/**
	 * Below API 9 only Scroller exists, so OverScroller, which supports overscroll, is used from 9
	 * upward.
	 */
	public static ScrollerCompat create(Context context) {
		if (Build.VERSION.SDK_INT < 9) {
			return new LegacyScrollerCompat(context);
		} else {
			return new OverScrollerCompat(context);
		}
	}

	public abstract void fling(int startX, int startY, int velocityX,
			int velocityY, int minX, int maxX, int minY, int maxY, int overX,
			int overY);

	public abstract void forceFinished(boolean finished);

	public abstract boolean computeScrollOffset();

	public abstract int getCurrX();

	public abstract int getCurrY();

	/**
	 * Delegates to android.widget.Scroller, which has no overscroll range.
	 */
	private static class LegacyScrollerCompat extends ScrollerCompat {
		private Scroller scroller;

		public LegacyScrollerCompat(Context context) {
			scroller = new Scroller(context);
		}
		
		@Override
		public void fling(int startX, int startY, int velocityX, int velocityY,
				int minX, int maxX, int minY, int maxY, int overX, int overY) {
			// overX and overY are dropped because Scroller.fling takes only the eight bounds
			// arguments, so a fling here stops at the min and max bounds.
			scroller.fling(startX, startY, velocityX, velocityY, minX, maxX,
					minY, maxY);
		}

		@Override
		public void forceFinished(boolean finished) {
			scroller.forceFinished(finished);
		}

		@Override
		public boolean computeScrollOffset() {
			return scroller.computeScrollOffset();
		}

		@Override
		public int getCurrX() {
			return scroller.getCurrX();
		}

		@Override
		public int getCurrY() {
			return scroller.getCurrY();
		}
	}

	@TargetApi(9)
	private static class OverScrollerCompat extends ScrollerCompat {
		private OverScroller scroller;

		public OverScrollerCompat(Context context) {
			scroller = new OverScroller(context);
		}

		@Override
		public void fling(int startX, int startY, int velocityX, int velocityY,
				int minX, int maxX, int minY, int maxY, int overX, int overY) {
			// Passes overX and overY on, so OverScroller may carry the fling that far past the
			// bounds.
			scroller.fling(startX, startY, velocityX, velocityY, minX, maxX,
					minY, maxY, overX, overY);
		}

		@Override
		public void forceFinished(boolean finished) {
			scroller.forceFinished(finished);
		}

		@Override
		public boolean computeScrollOffset() {
			return scroller.computeScrollOffset();
		}

		@Override
		public int getCurrX() {
			return scroller.getCurrX();
		}

		@Override
		public int getCurrY() {
			return scroller.getCurrY();
		}
	}
}
