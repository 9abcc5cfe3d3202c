/*
 * Draws an on-screen joystick on a SurfaceView: a large ring bitmap centred at (centerX, centerY)
 * and a small thumb bitmap that follows the finger but is held inside the ring. onTouchEvent moves
 * the thumb and reports its offset from the centre to an OnOrientationChangedListener, then snaps
 * it back and calls onRelease when the finger lifts. Frames are rendered on a private
 * HandlerThread: surfaceCreated posts run, which draws one frame and reposts itself until
 * surfaceDestroyed sets destroyed. Multi-finger events are handed to a KeeView.
 */
package com.velterix.view.sliding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.velterix.common.LogUtil;
import com.velterix.scene3d.KeeView;
import com.velterix.scene3d.R;

public class RockingSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	private Paint bitmapPaint = null;
	private Paint smallCirclePaint = null;
	private Paint trackPaint = null;
	private int trackStrokeWidth = 2;
	private int thumbStrokeWidth = 8;

	private int centerX = 120;
	private int centerY = 120;

	/**
	 * init replaces both radii with half the bitmap widths; they only drive the clamp in
	 * onTouchEvent, while draw sizes the images from the bitmaps.
	 */
	private int bigRadius = 137;

	private float thumbX = 120;
	private float thumbY = 120;
	private float smallRadius = 63;

	private int maxValue = 100;

	private int startOffset = 0;

	private int stepSize = 5;

	private OnOrientationChangedListener orientationListener = null;
	private int screenWidth = 0;
	private int screenHeight = 0;

	private boolean released = true;

	/**
	 * Volatile because the surface callbacks write it and run reads it on the drawing thread to
	 * decide whether to repost.
	 */
	private volatile boolean destroyed = false;

	private boolean surfaceReady;
	private SurfaceHolder holder;
	private Bitmap bigBitmap = null;
	private Bitmap smallBitmap = null;
	private int tick = 0;

	private KeeView keeView;

	private boolean gesture = false;
	private int downX;
	private int downY;
	private int pointerId;

	private HandlerThread drawingThread;
	private Handler drawHandler;

	public RockingSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public RockingSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Sends the thumb position relative to the centre: a thumb at (120, 46) around a centre of
	 * (120, 120) gives onMove(0, -74), and negative y means up.
	 */
	private void notifyMove(float oldX, float oldY, float newX, float newY) {
		float xChange = newX - oldX;
		float yChange = newY - oldY;
		if (null != orientationListener) {
			orientationListener.onMove(xChange, yChange);
		}
	}

	/**
	 * Gives the direction from the first point to the second in radians for screen coordinates,
	 * where y grows downward. acos yields 0..π from the horizontal part, and the sign flips for
	 * points above the first one, so cos and sin of the result land on the correct side in
	 * moveThumb. Example: from (120, 120) to (120, 20), acos(0) = π/2 is negated to -π/2.
	 */
	public double angleBetween(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y1 - y2;
		float angle = (float) Math.acos(dx / (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2)));
		if (y2 < y1) {
			angle = -angle;
		}
		return angle;
	}

	/**
	 * Drops any queued frame and ends the drawing looper; the thread is only started in init, so
	 * nothing here restarts it.
	 */
	public void stop() {
		if (drawingThread != null) {
			drawHandler.removeCallbacks(this);
			drawingThread.getLooper().quit();
		}
	}

	/**
	 * With radius 74 and angle -π/2 around (120, 120), the thumb lands at (120, 46).
	 */
	public void moveThumb(float cx, float cy, float radius, double angle) {
		thumbX = (float) (radius * Math.cos(angle)) + cx;
		thumbY = (float) (radius * Math.sin(angle)) + cy;
	}

	/**
	 * Overrides the radii that init took from the bitmaps, so it only takes effect when called
	 * after construction.
	 */
	public void configure(int radius, int thumbRadius, int centerx,
			int centery) {
		bigRadius = radius;
		smallRadius = thumbRadius;
		centerX = centerx;
		centerY = centery;
		thumbX = centerX;
		thumbY = centerY;
	}

	public void init(Context context) {
		LogUtil.verbose("Himi", "MySurfaceView");
		setKeepScreenOn(true);

		holder = getHolder();
		holder.addCallback(this);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);

		bitmapPaint.setColor(0x4000FFFF);

		smallCirclePaint = new Paint();
		smallCirclePaint.setAntiAlias(true);

		smallCirclePaint.setStrokeWidth(thumbStrokeWidth);
		smallCirclePaint.setStyle(Paint.Style.STROKE);

		smallCirclePaint.setColor(0xD200FFFF);

		trackPaint = new Paint();
		trackPaint.setColor(0x7000CCCC);

		trackPaint.setStrokeWidth(trackStrokeWidth);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setAntiAlias(true);

		this.setFocusable(true);

		this.setFocusableInTouchMode(true);

		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		bigBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.browsscene_circle_big);
		smallBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.browsscene_circle_small);

		this.bigRadius = bigBitmap.getWidth() / 2;
		this.smallRadius = smallBitmap.getWidth() / 2;

		drawingThread = new HandlerThread("DrawingThread");
		drawingThread.start();
		drawHandler = new Handler(drawingThread.getLooper());
	}

	@SuppressLint("WrongCall")
	@Override
	public void draw(Canvas canvas) {
		super.onDraw(canvas);
		// The locked canvas is not guaranteed to be blank, so it is cleared with the CLEAR mode
		// before both bitmaps are drawn at their own sizes.
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		paint.setXfermode(xfermode);
		canvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		Rect src = new Rect(0, 0, bigBitmap.getWidth(), bigBitmap.getHeight());
		RectF dst = new RectF(centerX - bigBitmap.getWidth() / 2, centerY
				- bigBitmap.getHeight() / 2, centerX + bigBitmap.getWidth() / 2,
				centerY + bigBitmap.getHeight() / 2);
		canvas.drawBitmap(bigBitmap, src, dst, bitmapPaint);

		src = new Rect(0, 0, smallBitmap.getWidth(), smallBitmap.getHeight());
		dst = new RectF(thumbX - smallBitmap.getWidth() / 2, thumbY
				- smallBitmap.getHeight() / 2, thumbX + smallBitmap.getWidth()
				/ 2, thumbY + smallBitmap.getHeight() / 2);

		canvas.drawBitmap(smallBitmap, src, dst, smallCirclePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int pointerCount = ev.getPointerCount();
		pointerId = ev.getPointerId(0);
		if (pointerCount > 1 && keeView != null) { // 触摸屏触摸事件
			gesture = keeView.onTouchEvent2(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			released = false;
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			// 将小圆设置为大圆中心
			thumbX = centerX;
			thumbY = centerY;
		}
		// Inside bigRadius - smallRadius the thumb sits under the finger. Farther out it is put on
		// that circle along the same angle, which keeps the thumb bitmap within the ring.
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {

			// thumb位置计算
			double thumbAngle = angleBetween(centerX, centerY, ev.getX(),
					ev.getY());
			// 在圆内，有效区域
			double thumbDist = Math.sqrt(Math.pow((centerX - (int) ev.getX()),
					2) + Math.pow((centerY - (int) ev.getY()), 2));

			if (thumbDist >= bigRadius - smallRadius) {
				moveThumb(centerX, centerY, bigRadius - smallRadius, thumbAngle);
			} else {
				thumbX = (int) ev.getX();
				thumbY = (int) ev.getY();
			}
			notifyMove(centerX, centerY, thumbX, thumbY);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Lifting the finger recentres the thumb and signals the listener through onRelease
			// rather than a final onMove.
			thumbX = centerX;
			thumbY = centerY;
			released = true;
			if (null != orientationListener) {
				orientationListener.onRelease();
			}
			return super.onTouchEvent(ev);
		}
		// While a gesture flag is set, by KeeView or setIsGesture, and the id of pointer index 0
		// is 1, the joystick resets as on release and the event goes to KeeView again.
		if (pointerId == 1 && gesture) {
			thumbX = centerX;
			thumbY = centerY;
			released = true;
			if (null != orientationListener) {
				orientationListener.onRelease();
			}
			keeView.onTouchEvent2(ev);
			return super.onTouchEvent(ev);
		}
		// Returning true keeps this view as the target of the rest of the touch stream, so its
		// move and up events keep arriving.
		return true;
	}

	@Override
	public void run() {
		try {
			if (surfaceReady && holder.getSurface().isValid()) {
				Canvas canvas = holder.lockCanvas();
				draw(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reposts itself without any delay, so the redraw loop spins continuously until the
		// surface is destroyed.
		if (!destroyed) {
			drawHandler.post(this);
		}
	}

	public void setIsGesture(boolean b) {
		this.gesture = b;
	}

	public void setKeeView(KeeView keeView) {
		this.keeView = keeView;
	}

	public interface OnOrientationChangedListener {
		/**
		 * 触摸小圆，返回偏移量
		 */
		public void onMove(float x, float y);

		/**
		 * 当小圆返回大圆圆心时被调用
		 */
		public void onRelease();
	}

	public void setOnOrientationChangedListener(
			OnOrientationChangedListener orientationListener) {
		// A null argument is ignored, so a listener once set cannot be cleared here.
		if (null != orientationListener) {
			this.orientationListener = orientationListener;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		LogUtil.verbose("yy", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		destroyed = false;
		// run is posted before surfaceReady is set; a pass that still sees it false skips drawing
		// and reposts.
		drawHandler.post(this);
		surfaceReady = true;
		LogUtil.error("yy", "你好");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Removing callbacks drops the queued frame, and destroyed stops a pass already running
		// from posting again.
		drawHandler.removeCallbacks(this);
		surfaceReady = false;
		destroyed = true;
		LogUtil.error("yy", "surfaceDestroyed");
	}

}
