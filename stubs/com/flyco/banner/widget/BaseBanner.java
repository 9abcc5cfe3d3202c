// Stand-in for the FlycoBanner widget base (com.flyco.banner.widget.BaseBanner): a ViewPager over the
// source list, whose pages subclasses make in onCreateItemView; looping, auto-scroll (paused while touched),
// an item click listener and a page-change listener that get the position within the list.
package com.flyco.banner.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBanner<E, T extends BaseBanner<E, T>> extends RelativeLayout {

	public interface OnItemClickL {
		void onItemClick(int position);
	}

	/** Pages a looping banner offers per item, so it can be swiped far either way. */
	private static final int LOOP_ROUNDS = 10000;
	private static final long SCROLL_PERIOD = 5000;

	protected Context context;
	protected List<E> list = new ArrayList<E>();

	private final ViewPager pager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean canLoop = true;
	private boolean autoScroll = true;
	private boolean scrolling;
	private OnItemClickL itemClickListener;
	private ViewPager.OnPageChangeListener pageChangeListener;

	private final Runnable scrollNext = new Runnable() {
		@Override
		public void run() {
			int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
			if (count > 1) {
				pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
			}
			handler.postDelayed(this, SCROLL_PERIOD);
		}
	};

	public BaseBanner(Context context) {
		this(context, null, 0);
	}

	public BaseBanner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseBanner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		pager = new ViewPager(context);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if (pageChangeListener != null && !list.isEmpty()) {
					pageChangeListener.onPageScrolled(position % list.size(), offset, offsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (pageChangeListener != null && !list.isEmpty()) {
					pageChangeListener.onPageSelected(position % list.size());
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	/** The page for the item at position. */
	public abstract View onCreateItemView(int position);

	@SuppressWarnings("unchecked")
	public T setSource(List<E> list) {
		this.list = list;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setAutoScrollEnable(boolean enable) {
		autoScroll = enable;
		return (T) this;
	}

	/** Shows the source from its first item and scrolls on when auto-scroll is on. */
	public void startScroll() {
		refresh();
		pauseScroll();
		if (autoScroll && list.size() > 1) {
			scrolling = true;
			handler.postDelayed(scrollNext, SCROLL_PERIOD);
		}
	}

	public void pauseScroll() {
		scrolling = false;
		handler.removeCallbacks(scrollNext);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
		setOnPageChangeListener(listener);
	}

	public void setOnItemClickL(OnItemClickL listener) {
		itemClickListener = listener;
	}

	public void setCanLoop(boolean canLoop) {
		this.canLoop = canLoop;
	}

	public void setImages(List<E> list) {
		setSource(list);
	}

	/** Shows the current source from its first item. */
	public void refresh() {
		pager.setAdapter(new BannerAdapter());
		setCurrentItem(0);
	}

	public void setCurrentItem(int position) {
		pager.setCurrentItem(isLooping() ? list.size() * (LOOP_ROUNDS / 2) + position : position, false);
	}

	public void release() {
		pauseScroll();
		pageChangeListener = null;
		itemClickListener = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN && scrolling) {
			handler.removeCallbacks(scrollNext);
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling) {
			handler.removeCallbacks(scrollNext);
			handler.postDelayed(scrollNext, SCROLL_PERIOD);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		pauseScroll();
		super.onDetachedFromWindow();
	}

	private boolean isLooping() {
		return canLoop && list.size() > 1;
	}

	private class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return isLooping() ? list.size() * LOOP_ROUNDS : list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final int item = position % list.size();
			View view = onCreateItemView(item);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(item);
					}
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
