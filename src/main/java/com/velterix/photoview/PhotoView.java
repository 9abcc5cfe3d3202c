/*
 * Displays an image through two matrices: baseMatrix fits the drawable into the view, suppMatrix
 * carries the user's zoom and pan, and their product is set as the image matrix. Each zoom or pan
 * is followed by checkAndDisplayMatrix, which pulls the image back inside the view and records
 * which horizontal edge it touches. onTouchEvent feeds every event to a GestureDetector for taps
 * and to TouchDetector, which calls onDrag, onScale and onFling. A fling then runs frame by frame
 * in FlingRunnable. A new drawable or view size rebuilds baseMatrix and drops any zoom.
 */
package com.velterix.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch or a double tap, pans and flings the zoomed image, and asks
 * to close on a single tap. At the image's left or right edge a drag is left to the parent pager,
 * so swiping to the next image still works.
 */
public class PhotoView extends ImageView implements TouchDetector.OnGestureListener {

	/**
	 * Scales are relative to the fitted size: 1.0 is the image fitted to the view, 1.75 the
	 * double-tap zoom and 3.0 the pinch limit.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3.0f;

	/**
	 * Which horizontal edge of the image is flush with the view; onDrag uses it to decide whether
	 * the parent may take the drag.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	// 图片适配视图的基础矩阵、用户缩放平移矩阵及两者之积
	private Matrix baseMatrix;
	private Matrix suppMatrix;
	private Matrix drawMatrix;
	private final RectF displayRect = new RectF();
	private final float[] matrixValues = new float[9];
	/**
	 * Starts at EDGE_BOTH, so before the first bounds check any horizontal drag can go to the
	 * parent.
	 */
	private int scrollEdge = EDGE_BOTH;

	private TouchDetector touchDetector;
	private GestureDetector gestureDetector;
	private FlingRunnable currentFling;
	private PhotoViewCallbacks.OnCloseClickListener closeListener;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The matrices are made here, after ImageView's constructor, which may already have set
		// a drawable from the layout.
		baseMatrix = new Matrix();
		suppMatrix = new Matrix();
		drawMatrix = new Matrix();
		// Calls super because only the MATRIX scale type makes ImageView draw with setImageMatrix.
		super.setScaleType(ScaleType.MATRIX);
		touchDetector = TouchDetector.create(context, this);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (closeListener != null) {
					closeListener.onCloseRequested();
				}
				// Consumes the tap even with no listener set.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// 双击在原始大小与放大之间切换
				if (getScale() < MID_SCALE) {
					// For example, at scale 1.2 a double tap zooms to 1.75 around the tapped
					// point. At 1.75 or above it returns to 1.0 around the view's centre.
					setScale(MID_SCALE, e.getX(), e.getY());
				} else {
					setScale(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
				}
				return true;
			}
		});
	}

	public void setOnCloseClickListener(PhotoViewCallbacks.OnCloseClickListener listener) {
		closeListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Skips the update while ImageView's constructor runs; onSizeChanged builds the matrix
		// once the view has a size.
		if (baseMatrix != null) {
			updateBaseMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A resize resets any zoom, because updateBaseMatrix clears suppMatrix.
		updateBaseMatrix();
	}

	/** 当前缩放倍数，1 为适配视图的大小 */
	public float getScale() {
		// Reads only suppMatrix, so the fit scale in baseMatrix does not count. X alone is enough
		// because every scale here is uniform.
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	public void setScale(float scale, float focusX, float focusY) {
		// Replaces the whole matrix, dropping any pan; the bounds check then re-centres or clamps
		// the image.
		suppMatrix.setScale(scale, scale, focusX, focusY);
		checkAndDisplayMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		ViewParent parent = getParent();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The pager may take the gesture back once a drag reaches an edge (see onDrag).
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// A new touch stops a running fling, so the image halts under the finger.
			cancelFling();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 缩得比原始大小还小时恢复原始大小
			if (getScale() < MIN_SCALE) {
				// For example, a pinch that ends at 0.8 snaps back to 1.0 around the centre.
				setScale(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
			}
			break;
		}
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// to this view.
		gestureDetector.onTouchEvent(ev);
		touchDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// While a pinch is in progress, finger movement only scales and does not pan.
		if (touchDetector.isInProgress()) {
			return;
		}
		suppMatrix.postTranslate(dx, dy);
		checkAndDisplayMatrix();

		// At an edge in the drag's direction the parent gets the gesture, to page to the next image.
		ViewParent parent = getParent();
		// Example: EDGE_LEFT means the image's left edge is at the view's left, so a drag with dx
		// ≥ 1 (finger moving right) releases the gesture to the pager. The 1-pixel threshold
		// ignores jitter.
		if (parent != null && (scrollEdge == EDGE_BOTH
				|| (scrollEdge == EDGE_LEFT && dx >= 1f)
				|| (scrollEdge == EDGE_RIGHT && dx <= -1f))) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		// A new runnable is created for each fling, and currentFling keeps it so the next
		// ACTION_DOWN can stop it.
		currentFling = new FlingRunnable(getContext());
		currentFling.fling(getWidth(), getHeight(), (int) velocityX, (int) velocityY);
		post(currentFling);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		// Zooming out is always allowed, and zooming in only while below 3.0. One step can still
		// overshoot: 2.9 × 1.1 gives 3.19.
		if (getScale() < MAX_SCALE || scaleFactor < 1f) {
			suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
			checkAndDisplayMatrix();
		}
	}

	private void cancelFling() {
		if (currentFling != null) {
			currentFling.cancelFling();
			currentFling = null;
		}
	}

	/** 按图片与视图的大小重算基础矩阵，并清除用户的缩放 */
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Both matrices are cleared before the checks, so even an early return leaves identity
		// matrices.
		baseMatrix.reset();
		suppMatrix.reset();
		// Before layout the size is 0, so nothing is applied yet; onSizeChanged calls this again
		// later.
		if (d == null || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		int drawableWidth = d.getIntrinsicWidth();
		int drawableHeight = d.getIntrinsicHeight();
		// A drawable without an intrinsic size, reported as -1, keeps an identity base matrix and
		// is drawn unscaled.
		if (drawableWidth > 0 && drawableHeight > 0) {
			// CENTER keeps the aspect ratio. For example, a 2000×1000 image in a 1000×1000 view
			// scales by 0.5 to 1000×500, placed 250 px from the top.
			baseMatrix.setRectToRect(new RectF(0, 0, drawableWidth, drawableHeight),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		checkAndDisplayMatrix();
	}

	private Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		// postConcat applies the fit first and the user's zoom and pan after it, in view
		// coordinates.
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	/**
	 * Returns the shared displayRect, which the next call overwrites, so callers read it at once.
	 */
	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(displayRect);
		return displayRect;
	}

	private void checkAndDisplayMatrix() {
		// Applies the matrix only when a drawable exists, since the bounds check returns false
		// otherwise.
		if (checkMatrixBounds()) {
			setImageMatrix(getDrawMatrix());
		}
	}

	/**
	 * Keeps the image inside the view: centred where it is smaller than the view, and with no gap
	 * at an edge where it is larger. Records which horizontal edge is reached.
	 */
	private boolean checkMatrixBounds() {
		// The rect is taken before the correction, so scrollEdge describes the position the
		// correction moves the image to.
		RectF rect = getDisplayRect();
		if (rect == null) {
			return false;
		}
		float deltaX = 0;
		float deltaY = 0;

		int viewHeight = getHeight();
		if (rect.height() <= viewHeight) {
			// Example: view height 1000, image height 500 with its top at 100 gives deltaY = 250 −
			// 100 = 150, which centres it.
			deltaY = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		int viewWidth = getWidth();
		if (rect.width() <= viewWidth) {
			deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			scrollEdge = EDGE_BOTH;
		} else if (rect.left >= 0) {
			deltaX = -rect.left;
			scrollEdge = EDGE_LEFT;
		} else if (rect.right <= viewWidth) {
			deltaX = viewWidth - rect.right;
			scrollEdge = EDGE_RIGHT;
		} else {
			// Both horizontal edges are outside the view, so drags stay with this view.
			scrollEdge = EDGE_NONE;
		}

		// The correction goes into suppMatrix itself, so the following getDrawMatrix() already
		// includes it.
		suppMatrix.postTranslate(deltaX, deltaY);
		return true;
	}

	/** 放大后的惯性滑动 */
	private class FlingRunnable implements Runnable {

		private final ScrollerCompat scroller;
		/**
		 * The previous scroller position; each frame translates by the change since the last
		 * frame.
		 */
		private int currentX, currentY;

		public FlingRunnable(Context context) {
			scroller = ScrollerCompat.create(context);
		}

		public void cancelFling() {
			scroller.forceFinished(true);
		}

		public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
			RectF rect = getDisplayRect();
			if (rect == null) {
				return;
			}
			// The scroller works in scroll offsets, where the image moved left counts as positive.
			// For example, rect.left = −300 gives startX = 300. With image width 2000 and view
			// width 1000, maxX is 1000.
			int startX = Math.round(-rect.left);
			int startY = Math.round(-rect.top);
			int minX, maxX, minY, maxY;
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				// On an axis where the image fits, min and max equal the start, so the fling
				// cannot move along it.
				minX = maxX = startX;
			}
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}
			currentX = startX;
			currentY = startY;
			// No fling is started when the start equals the maximum on both axes.
			if (startX != maxX || startY != maxY) {
				// Overscroll is 0, so the fling stops exactly at the image's edges.
				scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}

		@Override
		public void run() {
			// computeScrollOffset() returns false once the fling ends or cancelFling() forces it
			// to finish, which stops the reposting.
			if (scroller.computeScrollOffset()) {
				int newX = scroller.getCurrX();
				int newY = scroller.getCurrY();
				// The offset grows as the image moves left, so the translation is old minus new.
				// Going from 300 to 340 moves the image 40 px left.
				suppMatrix.postTranslate(currentX - newX, currentY - newY);
				checkAndDisplayMatrix();
				currentX = newX;
				currentY = newY;
				// Reschedules for the next animation frame until the scroller finishes.
				postOnAnimation(this);
			}
		}
	}
}
