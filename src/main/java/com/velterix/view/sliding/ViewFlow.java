/*
 * Keeps a sliding window of adapter views side by side, each one view wide, and scrolls across
 * them. loadedViews mirrors the child order, and currentBufferIndex and currentAdapterIndex tie a
 * child slot to an adapter position. A touch drags within the loaded children and, on release,
 * picks a target slot for snapToScreen. The Scroller animates there, and once it finishes,
 * computeScroll calls postViewSwitched to shift the window, recycle views that fall out and make
 * new ones. setSelection rebuilds the whole window, and the data observer calls it on each change.
 */
package com.velterix.view.sliding;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontal pager over an adapter that keeps the current view and up to sideBuffer views on
 * each side loaded, snaps to a page after a drag or fling, and can turn the page by itself every
 * timeSpan milliseconds. An attached ViewFlowIndicator follows the scroll and the page switches.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Measured in pixels per second, matching the 1000 ms unit passed to computeCurrentVelocity. A
	 * slower release snaps to the nearest slot.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private static final int INVALID_SCREEN = -1;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int MSG_AUTO_FLOW = 1;

	/** 已加载的视图，与子视图顺序一致 */
	private LinkedList<View> loadedViews = new LinkedList<View>();
	/**
	 * Views removed from the window. The next view made takes one back from here as the adapter's
	 * convertView.
	 */
	private LinkedList<View> recycledViews = new LinkedList<View>();
	/** index of the current view in loadedViews */
	private int currentBufferIndex = 0;
	/** adapter position of the current view */
	private int currentAdapterIndex = 0;
	/**
	 * Views kept on each side of the current one. With 2, the window holds up to five views.
	 */
	private int sideBuffer = 2;
	/**
	 * Child slot that a running snap is heading for, or INVALID_SCREEN. When the animation ends,
	 * computeScroll turns it into a page switch.
	 */
	private int nextScreen = INVALID_SCREEN;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchState = TOUCH_STATE_REST;
	private float lastMotionX;
	private int touchSlop;
	private int maximumVelocity;

	private Adapter adapter;
	private AdapterDataSetObserver dataSetObserver;
	private ViewFlowIndicator indicator;

	private long timeSpan = 3000;
	private Handler handler;

	/**
	 * Told when the flow settles on another view.
	 */
	public interface ViewFlowSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context) {
		super(context);
		init(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// Bound to the main looper so auto-flow runs on the UI thread. Each message posts the next
		// one, so the timer keeps running until stopAutoFlowTimer.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 自动翻到下一页；手指按住时本次跳过
				if (msg.what == MSG_AUTO_FLOW) {
					if (touchState == TOUCH_STATE_REST) {
						// A slot past the last child is clamped by snapToScreen, so at the end of
						// the window the flow stays where it is.
						snapToScreen(currentBufferIndex + 1);
					}
					sendEmptyMessageDelayed(MSG_AUTO_FLOW, timeSpan);
				}
			}
		};
	}

	/** 自动翻页的间隔（毫秒） */
	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		// Pending messages are removed first, so calling this twice still leaves a single timer
		// chain.
		handler.removeMessages(MSG_AUTO_FLOW);
		handler.sendEmptyMessageDelayed(MSG_AUTO_FLOW, timeSpan);
	}

	public void stopAutoFlowTimer() {
		handler.removeMessages(MSG_AUTO_FLOW);
	}

	/** 每侧预加载的视图数 */
	public void setSideBuffer(int sideBuffer) {
		this.sideBuffer = sideBuffer;
	}

	/**
	 * The number of distinct views the indicator shows: the callers set the side buffer to the
	 * number of real items, while the adapter may report many more positions for looping.
	 */
	public int getViewsCount() {
		return sideBuffer;
	}

	public int getCurrentIndex() {
		return currentAdapterIndex;
	}

	public void setFlowIndicator(ViewFlowIndicator flowIndicator) {
		indicator = flowIndicator;
		indicator.setViewFlow(this);
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// The old adapter stops notifying this view before the new one is attached.
		if (this.adapter != null && dataSetObserver != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			dataSetObserver = new AdapterDataSetObserver();
			this.adapter.registerDataSetObserver(dataSetObserver);
		}
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return currentBufferIndex < loadedViews.size() ? loadedViews.get(currentBufferIndex) : null;
	}

	/**
	 * Shows the given adapter position and loads the views around it. Large positions are fine:
	 * only the buffered views are made.
	 */
	@Override
	public void setSelection(int position) {
		// Any running snap is dropped and every child is recycled before the rebuild. With no
		// adapter or no items, the flow is left empty at index 0.
		nextScreen = INVALID_SCREEN;
		scroller.forceFinished(true);
		while (!loadedViews.isEmpty()) {
			recycleView(loadedViews.removeFirst());
		}
		currentBufferIndex = 0;
		currentAdapterIndex = 0;
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		// Out-of-range positions are clamped; for example, 7 on a five-item adapter shows item 4.
		position = Math.max(0, Math.min(position, adapter.getCount() - 1));

		View currentView = makeAndAddView(position, true);
		loadedViews.addLast(currentView);
		// Example: position 3 of 10 with sideBuffer 2 loads 1, 2, 3, 4, 5, and the current view
		// lands at buffer index 2. At position 0 only 0, 1, 2 load, and the index is 0.
		for (int offset = 1; offset <= sideBuffer; offset++) {
			int left = position - offset;
			int right = position + offset;
			if (left >= 0) {
				loadedViews.addFirst(makeAndAddView(left, false));
			}
			if (right < adapter.getCount()) {
				loadedViews.addLast(makeAndAddView(right, true));
			}
		}
		currentBufferIndex = loadedViews.indexOf(currentView);
		currentAdapterIndex = position;
		requestLayout();
		// Scrolls so that the current child fills the view. If the width is still 0, onLayout
		// repeats this scroll once the size is known.
		scrollTo(currentBufferIndex * getWidth(), 0);
		if (indicator != null) {
			indicator.onSwitched(currentView, currentAdapterIndex);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// 每个子视图与本视图等宽；高度未定时取子视图的最大高度
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, heightMode == MeasureSpec.EXACTLY ? heightSize : maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children sit left to right from 0, so child i starts at i times its width and scrollX
		// selects the slot.
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
			childLeft += childWidth;
		}
		if (changed && scroller.isFinished()) {
			scrollTo(currentBufferIndex * (r - l), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			addMovement(ev);
			// 横向移动超过阈值时接管触摸事件，外层的滚动视图不再拦截
			if (Math.abs(x - lastMotionX) > touchSlop) {
				touchState = TOUCH_STATE_SCROLLING;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTracking();
			break;
		}
		// Returning true once dragging begins takes the rest of the gesture from the children, so
		// a plain tap still reaches a child.
		return touchState == TOUCH_STATE_SCROLLING;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			addMovement(ev);
			int deltaX = (int) (lastMotionX - x);
			if (touchState != TOUCH_STATE_SCROLLING && Math.abs(deltaX) > touchSlop) {
				touchState = TOUCH_STATE_SCROLLING;
			}
			if (touchState == TOUCH_STATE_SCROLLING) {
				lastMotionX = x;
				// The scroll stays within the loaded views.
				int scrollX = getScrollX();
				// Example: three children 400 wide give a limit of 800, which is the left edge of
				// the last child.
				int maxScrollX = getChildAt(getChildCount() - 1).getRight() - getWidth();
				int newScrollX = Math.max(0, Math.min(scrollX + deltaX, maxScrollX));
				scrollBy(newScrollX - scrollX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchState == TOUCH_STATE_SCROLLING) {
				addMovement(ev);
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();
				// A fast fling moves one slot in its direction whatever the drag distance. A
				// positive velocity means the finger moved right, so the previous view comes in.
				if (velocityX > SNAP_VELOCITY && currentBufferIndex > 0) {
					snapToScreen(currentBufferIndex - 1);
				} else if (velocityX < -SNAP_VELOCITY && currentBufferIndex < getChildCount() - 1) {
					snapToScreen(currentBufferIndex + 1);
				} else {
					snapToDestination();
				}
			}
			endTracking();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endTracking();
			break;
		}
		// Always consumes the event so that the rest of the gesture keeps arriving here.
		return true;
	}

	private void startTracking(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.clear();
		velocityTracker.addMovement(ev);
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		lastMotionX = ev.getX();
		// A touch during a snap counts as scrolling at once: the animation is aborted and the
		// finger takes over.
		touchState = nextScreen == INVALID_SCREEN ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
	}

	private void addMovement(MotionEvent ev) {
		if (velocityTracker != null) {
			velocityTracker.addMovement(ev);
		}
	}

	private void endTracking() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		touchState = TOUCH_STATE_REST;
	}

	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			// Rounds to the nearest slot. With width 400, scrollX 599 gives 799/400 = 1, while
			// scrollX 601 gives 801/400 = 2.
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	private void snapToScreen(int whichScreen) {
		if (getChildCount() == 0) {
			return;
		}
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		nextScreen = whichScreen;
		// The distance is measured from the current scroll position, so a partly dragged page
		// animates only the rest of the way.
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (nextScreen != INVALID_SCREEN) {
			// The number of slots moved. A snap back to the same slot switches nothing and leaves
			// the indicator untouched.
			int direction = nextScreen - currentBufferIndex;
			nextScreen = INVALID_SCREEN;
			if (direction != 0) {
				postViewSwitched(direction);
			}
		}
	}

	/**
	 * Moves the current position by direction views and keeps sideBuffer views loaded on each
	 * side, recycling the ones that fall out.
	 */
	private void postViewSwitched(int direction) {
		// Each step shifts the window by one slot, then the whole result is laid out and scrolled
		// once.
		for (int step = 0; step < Math.abs(direction); step++) {
			if (direction > 0) {
				currentAdapterIndex++;
				currentBufferIndex++;
				if (currentBufferIndex > sideBuffer) {
					recycleView(loadedViews.removeFirst());
					currentBufferIndex--;
				}
				// Forward example with sideBuffer 2: window 1..5 at adapter 3 steps to 4, so the
				// buffer index becomes 3, view 1 is recycled and the index goes back to 2. next =
				// 4 - 2 + 4 = 6 is then appended if the adapter has it.
				int next = currentAdapterIndex - currentBufferIndex + loadedViews.size();
				if (next < adapter.getCount() && next <= currentAdapterIndex + sideBuffer) {
					loadedViews.addLast(makeAndAddView(next, true));
				}
			} else {
				currentAdapterIndex--;
				currentBufferIndex--;
				if (loadedViews.size() - 1 - currentBufferIndex > sideBuffer) {
					recycleView(loadedViews.removeLast());
				}
				// Backward example: window 2..6 at adapter 4 steps to 3, buffer index 1, and view
				// 6 is recycled. previous = 3 - 1 - 1 = 1 is prepended, which moves the buffer
				// index back to 2.
				int previous = currentAdapterIndex - currentBufferIndex - 1;
				if (previous >= 0 && previous >= currentAdapterIndex - sideBuffer) {
					loadedViews.addFirst(makeAndAddView(previous, false));
					currentBufferIndex++;
				}
			}
		}
		requestLayout();
		scrollTo(currentBufferIndex * getWidth(), 0);
		if (indicator != null) {
			indicator.onSwitched(loadedViews.get(currentBufferIndex), currentAdapterIndex);
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (indicator != null) {
			// 换算成整个适配器上的滚动位置
			int hPerceived = h + (currentAdapterIndex - currentBufferIndex) * getWidth();
			indicator.onScrolled(hPerceived, v, oldh, oldv);
		}
	}

	/**
	 * Reuses a recycled view if one is available, and a view without layout params fills the
	 * parent. Index -1 appends and 0 prepends, keeping the child order equal to loadedViews.
	 * Adding in layout skips a layout pass per view, and callers request layout afterwards.
	 */
	private View makeAndAddView(int position, boolean addToEnd) {
		View convertView = recycledViews.isEmpty() ? null : recycledViews.removeFirst();
		View child = adapter.getView(position, convertView, this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, addToEnd ? -1 : 0, params, true);
		return child;
	}

	private void recycleView(View view) {
		removeViewInLayout(view);
		recycledViews.add(view);
	}

	/**
	 * Any data change rebuilds the window at the current position, clamped if the list has shrunk.
	 */
	private class AdapterDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			// 数据变化后在当前位置重新加载视图
			setSelection(currentAdapterIndex);
		}

		@Override
		public void onInvalidated() {
		}
	}
}
