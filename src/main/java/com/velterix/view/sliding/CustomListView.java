/*
 * Extends ListView with a pull-to-refresh header and a load-more footer, each driven by a small
 * state machine. onTouchEvent tracks a downward drag from the top of the list and moves headState
 * through DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and LOADING. It reveals the header by changing
 * its top padding and calls OnRefreshListener on release. onScrollStateChanged or a footer click
 * sets footState to FOOT_LOADING and calls LoadMoreListener when the last row is reached. The
 * caller must end each load with onRefreshComplete or onLoadMoreComplete, because the matching
 * state stays LOADING until then and blocks new requests. An OnViewDisappearListener also receives
 * scroll deltas and a header flag.
 */
package com.velterix.view.sliding;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velterix.scene3d.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Header states: LOADING (2) and DONE (3) are declared below.
     */
    private static final int RELEASE_TO_REFRESH = 0;
    /**
     * Values 0 to 3 share headState with DONE and LOADING; a value of 4, reachable only through
     * setStatus, makes onTouchEvent ignore pulls.
     */
    private static final int PULL_TO_REFRESH = 1;
    /**
     * the header view
     */
    private LinearLayout headView;
    /**
     * Indexed by the listExtraLayout attribute; only value 0 adds a header.
     */
    private int[] extraLayoutIds = {R.layout.design_top_extra_layout};
    /**
     * the hint text in the head view
     */
    private TextView headTipsText;
    /**
     * the text for the last refresh time
     */
    private TextView lastUpdatedText;
    /**
     * the arrow image in the head view
     */
    private ImageView arrowImage;
    /**
     * the progress bar in the head view
     */
    private ProgressBar headProgress;
    /**
     * the footer view
     */
    public View footView;
    /**
     * the progress bar in the footer view
     */
    private ProgressBar footProgress;
    /**
     * the text in the footer view
     */
    private TextView loadMoreText;
    // Head states:
    private static final int DONE = 3;
    /**
     * While LOADING, the header stays fully shown and pull gestures are ignored until
     * onRefreshComplete.
     */
    private static final int LOADING = 2;
    /**
     * flag to indicate if the current position is 0
     */
    private boolean pullStarted;
    /**
     * the head view's height
     */
    private int headHeight;
    /**
     * the head view's width
     */
    private int headWidth;
    /**
     * Current header state; initHeader starts it at DONE.
     */
    private int headState;
    // Footer state:
    private static final int FOOT_LOADING = 1;
    private static final int FOOT_MORE = 2;
    private static final int FOOT_DONE = 3;
    /**
     * Current footer state; it is 0 until initFooter sets FOOT_DONE or FOOT_MORE.
     */
    private int footState;
    /**
     * height when the view begin,to record the Y when action down
     */
    private int startY;
    /**
     * Set when a pull reaches RELEASE_TO_REFRESH, so that falling back to PULL_TO_REFRESH can flip
     * the arrow down; cleared on finger up.
     */
    private boolean armed;
    private LoadMoreListener loadListener;
    private OnRefreshListener refreshListener;
    /**
     * rotates the arrow up
     */
    private RotateAnimation flipUpAnimation;
    /**
     * rotates the arrow back down
     */
    private RotateAnimation flipDownAnimation;
    private LayoutInflater inflater;
    /**
     * Updated by onScroll; a pull can start only while this is 0.
     */
    private int firstVisibleItem;
    /**
     * 最后一项
     */
    private int lastVisibleItem;
    /**
     * ListView的count
     */
    private int totalItems;
    public boolean canScroll;
    private OnViewDisappearListener scrollListener;
    /**
     * Scroll position recorded at the start of a scroll gesture; onScrollDelta reports the
     * distance from it.
     */
    private int scrollYSnapshot = 0;
    /**
     * True until the first onScroll after going idle whose scroll passes extraHeight, and that
     * call takes the snapshot.
     */
    private boolean initialScrollPending = true;
    private boolean notifyScroll = true;
    /**
     * Height of the optional extra header, so scrolling within it does not set the snapshot.
     */
    private int extraHeight = 0;
    private int extraLayoutType;
    private boolean canLoadMore = false;
    private boolean canRefresh = false;
    /**
     * When true, reaching the end loads automatically; when false, the footer waits for a click.
     */
    private boolean autoLoadMore = true;
    private boolean moveToFirstAfterRefresh = false;

    private boolean scrolledPastThree;

    public CustomListView(Context context) {
        super( context );
        init( context );
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super( context, attrs );
        // get defined xml attributes
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.CustomListView );
        // -1 when the attribute is absent, which adds no extra header.
        extraLayoutType = a.getInt( R.styleable.CustomListView_listExtraLayout, -1 );
        a.recycle();
        // The extra header is added before init adds the refresh header, so it sits above it in
        // the list.
        addExtraHeader( context, extraLayoutType );
        init( context );
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        // get defined xml attributes
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.CustomListView );
        extraLayoutType = a.getInt( R.styleable.CustomListView_listExtraLayout, -1 );
        a.recycle();
        addExtraHeader( context, extraLayoutType );
        init( context );
    }

    private void init(Context context) {
        setCacheColorHint( context.getResources().getColor( R.color.transparent ) );
        inflater = LayoutInflater.from( context );
        initHeader();
        this.setOnScrollListener( this );
        // 0 selects the default 250 ms rotation.
        setupAnimations( 0 );
    }

    /**
     * Add a custom header layout
     */
    private void addExtraHeader(Context context, int layoutType) {

        LayoutInflater inflater = LayoutInflater.from( context );
        switch (layoutType) {
            case 0:
                View extraView = inflater.inflate( extraLayoutIds[layoutType], null );
                measureView( extraView );
                // Measured here, before layout, so onScroll can compare scroll positions against
                // it.
                extraHeight = extraView.getMeasuredHeight();

                addHeaderView( extraView );

                break;
        }
    }

    /**
     * Measures a view that is not attached yet so its size is known before layout. Width comes
     * from its layout params with no parent size; height is exact when the params give a positive
     * height and unspecified otherwise.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec( 0, 0, p.width );
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec( lpHeight, MeasureSpec.EXACTLY );
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED );
        }
        child.measure( childWidthSpec, childHeightSpec );
    }

    /**
     * init rotate animation
     *
     * @param rotateDuration
     */
    private void setupAnimations(int rotateDuration) {
        if (rotateDuration <= 0) {
            rotateDuration = 250;
        }
        LinearInterpolator interpolator = new LinearInterpolator();
        // Rotates the arrow from 0 to -180 degrees about its centre. fillAfter keeps it turned
        // after the animation ends, which is why the down flip starts from -180.
        flipUpAnimation = new RotateAnimation( 0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f );
        flipUpAnimation.setInterpolator( interpolator );
        flipUpAnimation.setDuration( rotateDuration );
        flipUpAnimation.setFillAfter( true );
        flipDownAnimation = new RotateAnimation( -180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f );
        flipDownAnimation.setInterpolator( interpolator );
        flipDownAnimation.setDuration( rotateDuration );
        flipDownAnimation.setFillAfter( true );
    }

    private void initHeader() {
        headView = (LinearLayout) inflater.inflate( R.layout.head, null );
        arrowImage = (ImageView) headView.findViewById( R.id.head_arrowImageView );
        arrowImage.setMinimumWidth( 70 );
        arrowImage.setMinimumHeight( 50 );
        headProgress = (ProgressBar) headView.findViewById( R.id.head_progressBar );
        headTipsText = (TextView) headView.findViewById( R.id.head_tipsTextView );
        lastUpdatedText = (TextView) headView.findViewById( R.id.head_lastUpdatedTextView );
        measureView( headView );
        headHeight = headView.getMeasuredHeight();
        headWidth = headView.getMeasuredWidth();
        // A top padding of minus the measured height hides the header above the list;
        // updateHeaderState and the drag code change this padding to reveal it.
        headView.setPadding( 0, -1 * headHeight, 0, 0 );
        headView.invalidate();
        // Not selectable, so it does not respond as a list item.
        addHeaderView( headView, null, false );
        headState = DONE;
    }

    /**
     * ListView add 'more' views
     */
    private void initFooter() {
        footView = inflater.inflate( R.layout.listfooter_more, null );
        footView.setVisibility( View.VISIBLE );
        footProgress = (ProgressBar) footView.findViewById( R.id.pull_to_refresh_progress );
        loadMoreText = (TextView) footView.findViewById( R.id.load_more );
        footView.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while a load is running and, when refresh is enabled, also while the
                // header is refreshing, so a click never starts a load during a refresh.
                if (canLoadMore) {
                    if (canRefresh) {
                        if (footState != FOOT_LOADING && headState != LOADING) {
                            footState = FOOT_LOADING;
                            fireLoad();
                        }
                    } else {
                        if (footState != FOOT_LOADING) {
                            footState = FOOT_LOADING;
                            fireLoad();
                        }
                    }
                }
            }
        } );

        addFooterView( footView );
        // Auto-load shows the FOOT_DONE text; otherwise FOOT_MORE invites a click.
        if (autoLoadMore) {
            footState = FOOT_DONE;
        } else {
            footState = FOOT_MORE;
        }
    }

    /**
     * Update footState
     */
    private void updateFooterState() {
        // Applies only while load-more is enabled; FOOT_LOADING skips the update when the text
        // already shows loading.
        if (canLoadMore) {
            switch (footState) {
                case FOOT_LOADING:
                if (!loadMoreText.getText().toString().equals( getResources().getString( R.string.p2refresh_doing_end_refresh ) )) {
                    loadMoreText.setText( R.string.p2refresh_doing_end_refresh );
                    loadMoreText.setVisibility( View.VISIBLE );
                    footProgress.setVisibility( View.VISIBLE );
                }
                break;
                case FOOT_MORE:
                loadMoreText.setText( R.string.p2refresh_end_click_load_more );
                loadMoreText.setVisibility( View.VISIBLE );
                footProgress.setVisibility( View.GONE );
                footView.setVisibility( View.VISIBLE );
                break;
                case FOOT_DONE:
                loadMoreText.setText( R.string.p2refresh_end_load_more );
                loadMoreText.setVisibility( View.VISIBLE );
                footProgress.setVisibility( View.GONE );
                footView.setVisibility( View.VISIBLE );
                break;
                default:
                    break;
            }
        }
    }

    private void fireRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    private void fireLoad() {
        if (loadListener != null) {
            // Shows the loading text and spinner before calling the listener, and only when a
            // listener exists.
            loadMoreText.setText( R.string.p2refresh_doing_end_refresh );
            loadMoreText.setVisibility( View.VISIBLE );
            footProgress.setVisibility( View.VISIBLE );
            loadListener.onLoadMore();
        }
    }

    /**
     * Update the header view.
     */
    public void updateHeaderState() {

        // Applies the visuals for headState; callers set headState first and then call this.
        switch (headState) {
            case RELEASE_TO_REFRESH:
                arrowImage.setVisibility( View.VISIBLE );
                headProgress.setVisibility( View.GONE );
                headTipsText.setVisibility( View.VISIBLE );
                lastUpdatedText.setVisibility( View.VISIBLE );
                arrowImage.clearAnimation();
                arrowImage.startAnimation( flipUpAnimation );
                headTipsText.setText( R.string.p2refresh_release_refresh );
                break;
            case PULL_TO_REFRESH:
                headProgress.setVisibility( View.GONE );
                headTipsText.setVisibility( View.VISIBLE );
                lastUpdatedText.setVisibility( View.VISIBLE );
                arrowImage.clearAnimation();
                arrowImage.setVisibility( View.VISIBLE );
                // armed is set only on entering RELEASE_TO_REFRESH, so the arrow flips back down
                // only when the pull retreats from RELEASE_TO_REFRESH.
                if (armed) {
                    armed = false;
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation( flipDownAnimation );
                    headTipsText.setText( R.string.p2refresh_pull_to_refresh );

                } else {
                    headTipsText.setText( R.string.p2refresh_pull_to_refresh );
                }
                break;
            case LOADING:
                // Zero top padding shows the whole header while refreshing.
                headView.setPadding( 0, 0, 0, 0 );
                headProgress.setVisibility( View.VISIBLE );
                arrowImage.clearAnimation();
                arrowImage.setVisibility( View.GONE );
                headTipsText.setText( R.string.p2refresh_doing_head_refresh );
                lastUpdatedText.setVisibility( View.VISIBLE );
                break;
            case DONE:
                // Restores the negative padding that hides the header.
                headView.setPadding( 0, -1 * headHeight, 0, 0 );
                headProgress.setVisibility( View.GONE );
                arrowImage.clearAnimation();
                arrowImage.setImageResource( R.drawable.arrow );
                headTipsText.setText( R.string.p2refresh_pull_to_refresh );
                lastUpdatedText.setVisibility( View.VISIBLE );
                break;
            default:
                break;
        }
    }

    public void setFooterText(int contentId) {
        if (autoLoadMore) {
            footState = FOOT_DONE;
        } else {
            footState = FOOT_MORE;
        }
        updateFooterState();
        // Set after updateFooterState so the given text replaces the state's default text.
        loadMoreText.setText( contentId );
    }

    public interface OnViewDisappearListener {
        void onHeaderState(int headerState);
        void onScrollDelta(int dScroll);
    }

    /**
     * update the refresh time and set the head state to 'DONE'
     */
    public void onRefreshComplete() {
        // Optional jump back to the first row before the header is hidden.
        if (moveToFirstAfterRefresh) {
            this.setSelection( 0 );
        }
        headState = DONE;
        // Stamps the time as year, month and day plus hours and minutes, using a Chinese date
        // pattern.
        lastUpdatedText.setText( getResources().getString( R.string.p2refresh_refresh_lasttime )
                + new SimpleDateFormat( "yyyy年MM月dd日 HH:mm", Locale.CHINA ).format( new Date() ) );
        updateHeaderState();
    }

    /**
     * Returns the footer to its idle state, FOOT_DONE with auto-load and FOOT_MORE without, which
     * ends the FOOT_LOADING block on new loads.
     */
    public void onLoadMoreComplete() {
        if (autoLoadMore) {
            footState = FOOT_DONE;
        } else {
            footState = FOOT_MORE;
        }
        updateFooterState();
    }

    /**
     * Shows the header refreshing; the caller starts the load itself.
     */
    public void startRefresh() {
        // Shows the whole header with the progress bar; it is hidden again only by
        // onRefreshComplete.
        headState = LOADING;
        updateHeaderState();
    }

    /**
     * @return footView
     */
    public View getFootView() {
        return footView;
    }

    public int getListViewScrollY() {
        // Approximates the scroll offset by assuming each row above has the height of the first
        // visible child. First position 2, height 100 and top -30 give 30 + 200 = 230; an empty
        // list gives 0.
        View firstChild = getChildAt( 0 );
        if (firstChild == null) {
            return 0;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        int top = firstChild.getTop();
        return -top + firstVisiblePosition * firstChild.getHeight();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalCount) {

        // The snapshot is taken once per gesture, the first time the scroll passes the extra
        // header.
        if (initialScrollPending) {
            if (getListViewScrollY() > extraHeight) {
                scrollYSnapshot = getListViewScrollY();
                initialScrollPending = false;
            }
        }

        if (scrollListener != null && notifyScroll) {
            // Positive when the list has moved back up past the snapshot, and negative when it has
            // scrolled further down.
            scrollListener.onScrollDelta( scrollYSnapshot - getListViewScrollY() );
        }

        this.firstVisibleItem = firstVisibleItem;
        // Subtracting 2 from both the last and total positions makes lastVisibleItem equal
        // totalItems exactly when the final row is visible: first 8, 5 visible and 13 total give
        // 11 and 11.
        this.lastVisibleItem = firstVisibleItem + visibleItemCount - 2;
        this.totalItems = (totalCount - 2);
        // canScroll is true when not every row fits on screen.
        if (totalCount > visibleItemCount) {
            canScroll = true;
        } else {
            canScroll = false;
        }

        if (scrollListener != null) {
            // Reports 0 once the fourth row or a later one is at the top, and 1 while one of the
            // first three is.
            if (firstVisibleItem >= 3) {
                scrolledPastThree = true;
                scrollListener.onHeaderState( 0 );
            } else {
                scrollListener.onHeaderState( 1 );
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // Going idle re-arms the snapshot for the next gesture.
            initialScrollPending = true;
        }
        if (canLoadMore) {
            // Loads only when the last row is visible, scrolling has stopped and no load is
            // running.
            if (lastVisibleItem == totalItems && scrollState == OnScrollListener.SCROLL_STATE_IDLE
                    && footState != FOOT_LOADING) {

                if (autoLoadMore) {
                    if (canRefresh) {
                        if (headState != LOADING) {
                            footState = FOOT_LOADING;
                            fireLoad();
                            updateFooterState();
                        }
                    } else {
                        footState = FOOT_LOADING;
                        fireLoad();
                        updateFooterState();
                    }
                } else {
                    // Without auto-load, reaching the end only shows the click-to-load text.
                    footState = FOOT_MORE;
                    updateFooterState();
                }

            }
        } else {
            // When load-more is off, the first idle event removes a visible footer.
            if (footView != null) {
                if (footView.getVisibility() == View.VISIBLE) {
                    footView.setVisibility( View.GONE );
                    this.removeFooterView( footView );
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (canRefresh) {
            // While a load-more is running, pull gestures go straight to ListView.
            if (canLoadMore && footState == FOOT_LOADING) {
                return super.onTouchEvent( event );
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the drag start only when the first row is at the top and no pull is
                    // in progress.
                    if (firstVisibleItem == 0) {
                        if (!pullStarted) {
                            pullStarted = true;
                            startY = (int) event.getY();
                        }

                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int tempY = (int) event.getY();
                    // A drag that began lower in the list can still start a pull once the top is
                    // reached, and its start is then the current point.
                    if (!pullStarted && firstVisibleItem == 0) {
                        pullStarted = true;
                        startY = tempY;
                    }
                    // One move event can pass through several states, because the checks run in
                    // order and each may change headState for the next.
                    if (headState != LOADING && pullStarted && headState != 4) {
                        if (headState == RELEASE_TO_REFRESH) {
                            // Keeps the list at the top while the header is pulled.
                            setSelection( 0 );

                            // Drag distance is divided by 3. With headHeight 60, a drag of 180 px
                            // or more arms release, and a drag back to or above the start hides
                            // the header.
                            if (((tempY - startY) / 3 < headHeight)
                                    && (tempY - startY) > 0) {
                                headState = PULL_TO_REFRESH;
                                updateHeaderState();
                            } else if (tempY - startY <= 0) {
                                headState = DONE;
                                updateHeaderState();
                            }
                        }
                        if (headState == PULL_TO_REFRESH) {
                            setSelection( 0 );
                            if ((tempY - startY) / 3 >= headHeight) {
                                headState = RELEASE_TO_REFRESH;
                                armed = true;
                                updateHeaderState();
                            } else if (tempY - startY <= 0) {
                                headState = DONE;
                                updateHeaderState();
                            }
                        }
                        if (headState == DONE) {
                            if (tempY - startY > 0) {
                                headState = PULL_TO_REFRESH;
                                updateHeaderState();
                            }
                        }
                        if (headState == PULL_TO_REFRESH) {
                            // Reveals the header by a third of the drag: headHeight 60 and a 90 px
                            // drag give padding -30, so half the header shows.
                            headView.setPadding( 0, -1 * headHeight + (tempY - startY) / 3, 0, 0 );
                        }
                        if (headState == RELEASE_TO_REFRESH) {
                            // Beyond the arming point the padding turns positive and pushes the
                            // header further down.
                            headView.setPadding( 0, (tempY - startY) / 3 - headHeight, 0, 0 );
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (headState != LOADING && headState != 4) {
                        // Releasing before the arming point hides the header; releasing while
                        // armed starts the refresh and notifies the listener.
                        if (headState == PULL_TO_REFRESH) {
                            headState = DONE;
                            updateHeaderState();
                        }
                        if (headState == RELEASE_TO_REFRESH) {
                            headState = LOADING;
                            updateHeaderState();
                            fireRefresh();
                        }
                    }
                    // Reset so the next gesture records a new start point.
                    pullStarted = false;
                    armed = false;
                    break;
            }
        }
        return super.onTouchEvent( event );
    }

    /**
     * Overloads rather than overrides ListView.setAdapter, so it runs only when the argument's
     * static type is BaseAdapter; it seeds the last-updated text with the current time.
     */
    public void setAdapter(BaseAdapter adapter) {
        lastUpdatedText.setText( getResources().getString( R.string.p2refresh_refresh_lasttime )
                + new SimpleDateFormat( "yyyy年MM月dd日 HH:mm", Locale.CHINA ).format( new Date() ) );
        super.setAdapter( adapter );
    }

    public void setAutoLoadMore(boolean b) {
        autoLoadMore = b;
    }

    /**
     * The footer is created once, when none exists, and removed when load-more is turned off.
     */
    public void setCanLoadMore(boolean hasMore) {
        canLoadMore = hasMore;
        if (canLoadMore && getFooterViewsCount() == 0) {
            initFooter();
        } else if (!canLoadMore && getFooterViewsCount() != 0) {
            removeFooterView( getFootView() );
        }
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setMoveToFirstItemAfterRefresh(boolean move) {
        moveToFirstAfterRefresh = move;
    }

    /**
     * A null listener is ignored; a non-null one also enables load-more and creates the footer if
     * it is missing.
     */
    public void setOnLoadListener(LoadMoreListener onLoadListener) {
        if (onLoadListener != null) {
            loadListener = onLoadListener;
            canLoadMore = true;
            if (canLoadMore && getFooterViewsCount() == 0) {
                initFooter();
            }
        }
    }

    /**
     * A non-null listener enables pull-to-refresh; null is ignored and leaves canRefresh
     * unchanged.
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        if (onRefreshListener != null) {
            refreshListener = onRefreshListener;
            canRefresh = true;
        }
    }

    /**
     * Null is ignored, so an earlier listener stays in place.
     */
    public void setOnViewDisappearListener(OnViewDisappearListener onScrollListener) {
        if (onScrollListener != null) {
            scrollListener = onScrollListener;
        }
    }

    /**
     * Sets headState without redrawing the header.
     */
    public void setStatus(int status) {
        headState = status;
    }

    /**
     * Interface when head loading begins
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Interface when foot loading begins
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }
}
