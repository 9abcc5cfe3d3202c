/*
 * Vertical LinearLayout that wraps an AdapterView or ScrollView and lets the user pull past its
 * top edge to refresh or past its bottom edge to load more, as set by the refreshMode attribute (0
 * none, 1 down, 2 up, 3 both). A header sits above the content at a negative top margin equal to
 * its height, and that one margin is the offset that moves every later child. For modes 2 and 3 a
 * footer is appended below the content. onInterceptTouchEvent takes a drag only when the content
 * is at the matching edge; onTouchEvent then shifts the margin and updates the state, a release
 * starts a refresh or snaps back, and onRefreshComplete restores the resting layout.
 */
package com.velterix.view.sliding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velterix.scene3d.R;

public class PullToRefreshView extends LinearLayout {
	
	/** 下拉刷新 */
	public static final int DOWN_TO_REFRESH = 1;
	/** 上拉刷新 */
	public static final int UP_TO_REFRESH = 2;
	/** 同时支持上拉下拉 */
	public static final int BOTH = 3;
	
	// 刷新状态
	private final static int RELEASE_TO_REFRESH = 3;
	/**
	 * These state values share numbers with the mode constants (3 is both BOTH and
	 * RELEASE_TO_REFRESH), but they are only compared against headerState and footerState.
	 */
	private final static int PULL_TO_REFRESH = 2;
	private final static int REFRESHING = 4;
	
	/**
	 * 0代表上拉 1代表下拉
	 */
	private int pullDirection;
	/**
	 * 刷新模式
	 */
	private int mode;
	
	/** 默认布局 */
	private final static int DEFAULT_LAYOUT_MODE = -1;
	
	/**
	 * Indexed by extraLayoutMode. Value 0 inflates the first entry as this layout's first child,
	 * ahead of the header.
	 */
	private int[] extraLayouts = new int[]{
		R.layout.design_top_extra_layout,	
	};
	
	/** 扩展布局 */
	private int extraLayoutMode;
	
	/**
	 * 上一次触屏Y坐标
	 */
	private int lastY;							
	/**
	 * 滚动条的view
	 */
	private ScrollView scrollView;
	/**
	 * 滚动条滚动的view
	 */
	private AdapterView<?> adapterView;			
	/**
	 * 头部的高度值
	 */
	private int headerHeight;				
	/**
	 * 尾部的高度值
	 */
	private int footerHeight;				
	/**
	 * 头部View
	 */
	private View headerView;						
	/**
	 * 尾部View
	 */
	private View footerView;
	/**
	 * 提示文本
	 */
	private TextView lastUpdatedText, headerTipsText, footerTipsText;
	/**
	 * 箭头
	 */
	private ImageView arrowImage;
	/**
	 * 进度条
	 */
	private ProgressBar headerProgress, footerProgress;
	/**
	 * 上下翻转的动画
	 */
	private RotateAnimation flipAnimation, reverseFlipAnimation;
	/**
	 * LayoutInflater
	 */
	private LayoutInflater inflater;								
	/**
	 * 头部刷新的状态
	 */
	private int headerState;										
	/**
	 * 尾部刷新的状态
	 */
	private int footerState;							
	/**
	 * 下拉刷新监听器
	 */
	private HeaderRefreshListener headerRefreshListener;		
	/**
	 * 上拉加载刷新监听器
	 */
	private FooterRefreshListener footerRefreshListener;
	
	
	/**
	 * Only this constructor reads the XML attributes. The extra layout is added before initView,
	 * so it comes before the header in child order.
	 */
	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshView);
		mode = array.getInt(R.styleable.PullToRefreshView_refreshMode, 0);
		extraLayoutMode = array.getInt(R.styleable.PullToRefreshView_extraLayoutMode, DEFAULT_LAYOUT_MODE);
		array.recycle();
		addExtraLayout(context, extraLayoutMode);
		initView();
	}

	/**
	 * mode stays 0 here, so no header, animations or inflater are created.
	 */
	public PullToRefreshView(Context context) {
		super(context);
		initView();
	}
	
	private void addExtraLayout(Context context, int layoutMode) {
		LayoutInflater inflater = LayoutInflater.from(context);
		switch(layoutMode) {
		case 0:
			View extraView = inflater.inflate(extraLayouts[layoutMode], null);
			// Measured up front so the extra view gets a fixed height equal to its natural height.
			measureView(extraView);
			int extraHeight = extraView.getMeasuredHeight();
			addView(extraView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, extraHeight));
			break;
		
		case DEFAULT_LAYOUT_MODE:
			break;
		
		default:
			break;
		}
		
	}

	/**
	 * Both branches set the header's top margin to -headerHeight, so it starts hidden. Only the
	 * branch for modes other than UP_TO_REFRESH binds the arrow, tip, update-time and progress
	 * views that the header state methods use.
	 */
	private void setupHeader(int mode) {
		LinearLayout.LayoutParams lp;
		if(mode == UP_TO_REFRESH) {
			headerView = inflater.inflate(R.layout.head, this, false);
			measureView(headerView);
			headerHeight = headerView.getMeasuredHeight();
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
			// In UP_TO_REFRESH the header is still added, hidden, because its top margin is the
			// offset that lifts the content to reveal the footer.
			lp.topMargin = -headerHeight;
		}
		else {
			headerView = inflater.inflate(R.layout.head, this, false);
			arrowImage = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
			headerTipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);
			lastUpdatedText = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);
			headerProgress = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
			measureView(headerView);
			headerHeight = headerView.getMeasuredHeight();
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
			lp.topMargin = -headerHeight;
		}
		addView(headerView, lp);
	}

	/**
	 * Measures a view that has no parent yet. Spec 0 means UNSPECIFIED, so the width is
	 * unconstrained; a positive layout height is imposed EXACTLY, and any other height lets the
	 * view take its natural size, which callers read as headerHeight or footerHeight.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null)
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int childWidthSpec = getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0)
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		else
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Decides whether this layout takes the drag, and records pullDirection (1 for the header, 0
	 * for the footer) when it does. The AdapterView tests can return at once; otherwise the
	 * ScrollView test and the final refresh check decide.
	 */
	private boolean isPullIntercepted(int move, int direction) {
		boolean intercepted = false;
		if (adapterView != null) {
			switch(direction) {
			case DOWN_TO_REFRESH:
				if (move > 0) {
					View firstChild = adapterView.getChildAt(0);
					if (firstChild != null) {
						if (adapterView.getFirstVisiblePosition() == 0 && firstChild.getTop() == 0) {
							pullDirection = 1;
							return true;
						} else {
							int top = firstChild.getTop();
							int padding = adapterView.getPaddingTop();
							// Counts as being at the top when the first child is within 8 px of
							// the top padding: padding 10 and top 14 give |14 - 10| = 4.
							if (adapterView.getFirstVisiblePosition() == 0 && Math.abs(top - padding) <= 8) {
								pullDirection = 1;
								return true;
							}
						}
					} else
						return false;
				}
				break;
			
			case UP_TO_REFRESH:
				if (move < 0) {
					View lastChild = adapterView.getChildAt(adapterView.getChildCount() - 1);
					if (lastChild != null) {
						// The last item must be on screen, and the last child's bottom is compared
						// with this layout's height.
						if (lastChild.getBottom() <= getHeight() && adapterView.getLastVisiblePosition() == adapterView.getCount() - 1) {
							pullDirection = 0;
							return true;
						}
					} else
						return false;
				}
				break;
			case BOTH:
				if (move > 0) {
					View firstChild = adapterView.getChildAt(0);
					if (firstChild != null) {
						if (adapterView.getFirstVisiblePosition() == 0 && firstChild.getTop() == 0) {
							pullDirection = 1;
							return true;
						} else {
							int top = firstChild.getTop();
							int padding = adapterView.getPaddingTop();
							if (adapterView.getFirstVisiblePosition() == 0 && Math.abs(top - padding) <= 8) {
								pullDirection = 1;
								return true;
							}
						}
					} else
						return false;
				} else if (move < 0) {
					View lastChild = adapterView.getChildAt(adapterView.getChildCount() - 1);
					if (lastChild != null) {
						if (lastChild.getBottom() <= getHeight() && adapterView.getLastVisiblePosition() == adapterView.getCount() - 1) {
							pullDirection = 0;
							return true;
						}
					} else
						return false;
				}
				break;
			}
		}

		if (scrollView != null) {
			View child = scrollView.getChildAt(0);
			switch(direction) {
			case DOWN_TO_REFRESH:
				if (move > 0 && scrollView.getScrollY() == 0) {
					pullDirection = 1;
					intercepted = true;
				}
				break;
			case UP_TO_REFRESH:
				// The ScrollView is at its bottom when its content height is at most this layout's
				// height plus scrollY: content 1500, height 800 and scrollY 700 give 1500 <= 1500.
				if (move < 0 && child.getMeasuredHeight() <= getHeight() + scrollView.getScrollY()) {
					pullDirection = 0;
					intercepted = true;
				}
				break;
			case BOTH:
				if (move > 0 && scrollView.getScrollY() == 0) {
					pullDirection = 1;
					intercepted = true;
				} else if (move < 0 && child.getMeasuredHeight() <= getHeight() + scrollView.getScrollY()) {
					pullDirection = 0;
					intercepted = true;
				}
				break;
			}
		}
		// While a refresh runs and the header is away from its rest margin, every move is taken,
		// so the drag keeps moving the header instead of the content.
		if ((headerState == REFRESHING || footerState == REFRESHING) && getHeaderTopMargin() != -headerHeight)
			intercepted = true;
		return intercepted;
	}

	/**
	 * Mode 0 creates no animations, inflater or header. Every other value, including unknown ones,
	 * builds all three, and the DOWN_TO_REFRESH branch builds the same things as the default
	 * branch.
	 */
	private void initView() {
		setOrientation(LinearLayout.VERTICAL);
		switch(mode) {
		case DOWN_TO_REFRESH:
			flipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			flipAnimation.setInterpolator(new LinearInterpolator());
			flipAnimation.setDuration(250);
			flipAnimation.setFillAfter(true);
			reverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			reverseFlipAnimation.setInterpolator(new LinearInterpolator());
			reverseFlipAnimation.setDuration(250);
			reverseFlipAnimation.setFillAfter(true);
			inflater = LayoutInflater.from(getContext());
			setupHeader(mode);
			break;
		
		case 0:
			break;
		
		default:
			flipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			flipAnimation.setInterpolator(new LinearInterpolator());
			flipAnimation.setDuration(250);
			flipAnimation.setFillAfter(true);
			inflater = LayoutInflater.from(getContext());
			reverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			reverseFlipAnimation.setInterpolator(new LinearInterpolator());
			reverseFlipAnimation.setDuration(250);
			reverseFlipAnimation.setFillAfter(true);
			setupHeader(mode);
			break;
		}
	}

	/**
	 * direction is the mode. Mode 0 needs at least 1 child, DOWN_TO_REFRESH needs 2 (header and
	 * content), and any other mode needs 3 (header, content, footer); an extra layout counts
	 * toward these minimums. The loop keeps the last AdapterView and the last ScrollView it finds.
	 */
	private void checkChildCount(int direction) { 
		int childCount = getChildCount();
		switch (direction) {
		case 0:
			if (childCount < 1)
				throw new IllegalArgumentException(
						"This layout must contain 1 child views,and AdapterView or ScrollView must in the frist position!");
			break;

		case DOWN_TO_REFRESH:
			if (childCount < 2)
				throw new IllegalArgumentException(
						"This layout must contain 2 child views,and AdapterView or ScrollView must in the second position!");
			break;
			
		default:
			if (childCount < 3)
				throw new IllegalArgumentException(
						"This layout must contain 3 child views,and AdapterView or ScrollView must in the frist position!");
			break;
		}
		for (int i = 0; i <= childCount - 1; i++) {
			View childView = getChildAt(i);
			if (childView instanceof AdapterView<?>)
				adapterView = (AdapterView<?>) childView;
			if (childView instanceof ScrollView)
				scrollView = (ScrollView) childView;
		}
		if (adapterView == null && scrollView == null)
			throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
	}

	/**
	 * Runs after the XML children are added, so the footer lands below the content and shows only
	 * when the header margin drops below -headerHeight.
	 */
	private void addFooter() {
		footerView = inflater.inflate(R.layout.listfooter_more, this, false);
		footerTipsText = (TextView) footerView.findViewById(R.id.load_more);		
		footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_refresh_progress);
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
		addView(footerView, lp);
	}

	/**
	 * With headerHeight 60 and a rest margin of -60, a 100 px downward drag raises the margin to
	 * -30 and shows the pull label. A 200 px drag reaches 0, flips the arrow once and enters the
	 * release state.
	 */
	private void updateHeaderState(int move) {
		int topMargin = applyPullOffset(move);
		if (topMargin >= 0 && headerState != RELEASE_TO_REFRESH) {
			headerTipsText.setText(R.string.pull_to_refresh_release_label);
			lastUpdatedText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipAnimation);
			// A REFRESHING state is kept, so dragging during a refresh cannot arm a second one.
			if (headerState != REFRESHING)
				headerState = RELEASE_TO_REFRESH;
		} else if (topMargin < 0 && topMargin > -headerHeight) {
			// Turns the arrow back only when coming back from the release zone.
			if (headerState == RELEASE_TO_REFRESH) {
				arrowImage.clearAnimation();
				arrowImage.startAnimation(reverseFlipAnimation);
			}
			headerTipsText.setText(R.string.pull_to_refresh_pull_label);
			if (headerState != REFRESHING)
				headerState = PULL_TO_REFRESH;
		}
	}
	
	/**
	 * 根据滑动的偏移量处理刷新状态
	 * @param move 滑动的偏移量
	 */
	private void updateFooterState(int move) {
		int topMargin = applyPullOffset(move);
		// The footer arms at margin -(headerHeight + footerHeight). With a header of 60 and a
		// footer of 50 that is -110, an upward drag of about 167 px from rest.
		if (Math.abs(topMargin) >= headerHeight + footerHeight && footerState != RELEASE_TO_REFRESH) {
			footerTipsText.setText(R.string.pull_to_refresh_footer_release_label);
			if (footerState != REFRESHING)
				footerState = RELEASE_TO_REFRESH;
		} else if (Math.abs(topMargin) < headerHeight + footerHeight) {
			footerTipsText.setText(R.string.pull_to_refresh_footer_pull_label);
			if (footerState != REFRESHING)
				footerState = PULL_TO_REFRESH;
		}
	}
	
	/**
	 * 按滑动距离的0.3倍移动headerView的topMargin，超出拉动范围时不移动
	 * @param move 代表滚动的距离
	 * @return 当前的topMargin
	 */
	private int applyPullOffset(int move) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		// Finger movement is damped to 0.3, so a 10 px step moves the margin 3 px.
		float newTopMargin = lp.topMargin + move * 0.3f;
		// Checked against the margin before the step. A footer pull moving down stops once the
		// margin is back within headerHeight of zero, so it cannot drag the header into view. A
		// header pull moving up stops at -headerHeight.
		if (move > 0 && pullDirection == 0 && Math.abs(lp.topMargin) <= headerHeight)
			return lp.topMargin;
		else if (move < 0 && pullDirection == 1 && Math.abs(lp.topMargin) >= headerHeight)
			return lp.topMargin;
		else {
			// The cast truncates toward zero, so a negative margin with a fractional step rounds
			// up: -60 + 0.9 becomes -59.
			lp.topMargin = (int) newTopMargin;
			headerView.setLayoutParams(lp);
			invalidate();
		}
		return lp.topMargin;
	}

	/**
	 * The listener fires only on entering REFRESHING, so a second release during a refresh just
	 * pins the header at margin 0 again.
	 */
	private void onHeaderRefresh() {
		setHeaderTopMargin(0);
		arrowImage.setVisibility(View.GONE);
		arrowImage.clearAnimation();
		arrowImage.setImageDrawable(null);
		headerProgress.setVisibility(View.VISIBLE);
		headerTipsText.setText(R.string.pull_to_refresh_refreshing_label);
		if (headerRefreshListener != null && headerState != REFRESHING)
			headerRefreshListener.onRefresh(this);
		headerState = REFRESHING;
	}

	private void onFooterRefresh() {
		// This margin keeps the header hidden and lifts the content by exactly the footer's
		// height, so the footer stays visible.
		setHeaderTopMargin(-(headerHeight + footerHeight));
		footerProgress.setVisibility(View.VISIBLE);
		footerTipsText.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (footerRefreshListener != null && footerState != REFRESHING)
			footerRefreshListener.onRefresh(this);
		footerState = REFRESHING;
	}

	private int getHeaderTopMargin() {
		return ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		lp.topMargin = topMargin;
		headerView.setLayoutParams(lp);
		invalidate();
	}
	
	/**
	 * 重置下拉刷新的header信息
	 */
	public void resetHeader() {
		// Returning to PULL_TO_REFRESH is what lets the next release call the header listener
		// again.
		setHeaderTopMargin(-headerHeight);
		arrowImage.setVisibility(View.VISIBLE);
		arrowImage.setImageResource(R.drawable.arrow);
		headerTipsText.setText(R.string.pull_to_refresh_pull_label);
		headerProgress.setVisibility(View.GONE);
		headerState = PULL_TO_REFRESH;
	}
	
	/**
	 * 刷新完成，设置更新时间并重置header
	 * @param label 最后更新时间的文本
	 */
	public void onRefreshComplete(CharSequence label) {
		// Only modes with a pull-down header reset the header. In UP_TO_REFRESH only the footer
		// branch below applies.
		if (mode == DOWN_TO_REFRESH || mode == BOTH) {
			setLastUpdated(label);
			resetHeader();
		}
		// A finished load-more lowers the content again and lets the next footer pull load.
		if (footerState == REFRESHING) {
			setHeaderTopMargin(-headerHeight);
			footerProgress.setVisibility(View.GONE);
			footerTipsText.setText(R.string.pull_to_refresh_footer_pull_label);
			footerState = PULL_TO_REFRESH;
		}
	}

	public View getFootView() {
		return footerView;
	}
	
	@Override
	protected void onFinishInflate() {
		// Runs after the XML children are attached, so addFooter places the footer after them, and
		// checkChildCount then counts it.
		super.onFinishInflate();
		switch (mode) {
		case DOWN_TO_REFRESH:
			checkChildCount(mode);
			break;
		case UP_TO_REFRESH:
			addFooter();
			checkChildCount(mode);
			break;
		case BOTH:
			addFooter();
			checkChildCount(mode);
			break;
		case 0:
			checkChildCount(mode);
			break;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;
		switch (mode) {
		case 0:
			break;
			
		default:
			// Raw screen Y. The value stored on down is the base that onTouchEvent's first move is
			// measured from.
			int y = (int) ev.getRawY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				intercepted = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int move = y - lastY;
				// lastY is not advanced while testing, so once a test passes, the first move seen
				// by onTouchEvent carries all the travel since the down.
				intercepted = isPullIntercepted(move, mode);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				intercepted = false;
				break;
			}
			break;
		}
		
		return intercepted;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			// pullDirection keeps whatever the last successful edge test recorded; it is not reset
			// between gestures.
			int move = y - lastY;
			/**
			 * 判断是上拉还是下拉
			 */
			if (pullDirection == 1)
				updateHeaderState(move);
			else if (pullDirection == 0)
				updateFooterState(move);
			// Advancing lastY means each later call receives only the step since the previous
			// move.
			lastY = y;
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			int topMargin = getHeaderTopMargin();
			if (pullDirection == 1) {
				// On release, a header at margin 0 or above starts a refresh and anything short of
				// that snaps back to rest. The footer uses the same threshold as
				// updateFooterState.
				if (topMargin >= 0) 
					onHeaderRefresh();
				else
					setHeaderTopMargin(-headerHeight);
			} else if (pullDirection == 0) {
				if (Math.abs(topMargin) >= headerHeight + footerHeight)
					onFooterRefresh();
				else
					setHeaderTopMargin(-headerHeight);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}


	public void setLastUpdated(CharSequence lastUpdated) {
		// A null value hides the update-time text instead of showing it empty.
		if (lastUpdated != null) {
			lastUpdatedText.setVisibility(View.VISIBLE);
			lastUpdatedText.setText(lastUpdated);
		} else
			lastUpdatedText.setVisibility(View.GONE);
	}


	public interface FooterRefreshListener {
		void onRefresh(PullToRefreshView view);
	}

	public interface HeaderRefreshListener {
		void onRefresh(PullToRefreshView view);
	}

	/**
	 * Called with this view when a footer pull is released past its threshold and no footer
	 * refresh is already running.
	 */
	public void setOnFooterRefreshListener(FooterRefreshListener footerRefreshListener) {
		this.footerRefreshListener = footerRefreshListener;
	}

	public void setOnHeaderRefreshListener(HeaderRefreshListener headerRefreshListener) {
		this.headerRefreshListener = headerRefreshListener;
	}

}
