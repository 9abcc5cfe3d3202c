/*
 * Turns raw MotionEvents into drag, fling and pinch-scale callbacks on an OnGestureListener, using
 * the richest implementation the running API level supports. Each level builds on the one below.
 * The scale detector feeds every event to a ScaleGestureDetector and then to the pointer detector.
 * The pointer detector picks the active pointer and hands the event to the base detector for slop,
 * drag and velocity handling. The base class reads coordinates through getEventX and getEventY,
 * which the pointer detector overrides, so all drag math follows the active pointer.
 */
package com.velterix.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchDetector {

	/**
	 * Below API 5 there is no multitouch pointer API and below 8 no ScaleGestureDetector, so each
	 * range gets the deepest subclass it can run. The listener is assigned after construction
	 * because the constructors take only the context.
	 */
	public static TouchDetector create(Context context,
			OnGestureListener listener) {
		TouchDetector detector = null;
		if (Build.VERSION.SDK_INT < 5) {
			detector = new BaseTouchDetector(context);
		} else if (Build.VERSION.SDK_INT < 8) {
			detector = new PointerTouchDetector(context);
		} else {
			detector = new ScaleTouchDetector(context);
		}
		detector.listener = listener;
		return detector;
	}

	OnGestureListener listener;

	public abstract boolean isInProgress();

	public abstract boolean onTouchEvent(MotionEvent event);

	private static class BaseTouchDetector extends TouchDetector {
		final float touchSlop;
		final float minFlingVelocity;

		float lastX;
		float lastY;

		private boolean dragging;
		private VelocityTracker velocityTracker;

		public BaseTouchDetector(Context context) {
			ViewConfiguration configuration = ViewConfiguration.get(context);
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
			touchSlop = configuration.getScaledTouchSlop();
		}

		@Override
		public boolean isInProgress() {
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The action is not masked, so multi-pointer actions, which carry pointer-index bits,
			// match no case here and are left to the subclass.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				lastX = getEventX(event);
				lastY = getEventY(event);
				dragging = false;
				break;

			case MotionEvent.ACTION_MOVE: {
				float x = getEventX(event);
				float y = getEventY(event);
				float dx = x - lastX;
				float dy = y - lastY;

				if (!dragging) {
					// Drag starts once the distance from the last point reaches touchSlop. lastX
					// and lastY stay at the down point until then, so the slop is measured from
					// there. Example: slop 8, dx 6, dy 6 gives sqrt(72) ≈ 8.49, so dragging begins
					// and that full delta is reported.
					dragging = FloatMath.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
				}

				if (dragging) {
					listener.onDrag(dx, dy);
					lastX = x;
					lastY = y;

					if (velocityTracker != null) {
						velocityTracker.addMovement(event);
					}
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (dragging && velocityTracker != null) {
					lastX = getEventX(event);
					lastY = getEventY(event);

					velocityTracker.addMovement(event);
					// Units of 1000 make the velocities pixels per second, matching the scaled
					// minimum fling velocity.
					velocityTracker.computeCurrentVelocity(1000);

					float vX = velocityTracker.getXVelocity();
					float vY = velocityTracker.getYVelocity();

					// A fling fires when either axis is fast enough, and the velocities are
					// negated before they reach onFling.
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
						listener.onFling(lastX, lastY, -vX, -vY);
					}
				}

				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}
			return true;
		}

		/**
		 * gets the x source point
		 * 
		 * @param event
		 * @return point x
		 */
		float getEventX(MotionEvent event) {
			return event.getX();
		}

		/**
		 * gets the y source point
		 * 
		 * @param event
		 * @return point y
		 */
		float getEventY(MotionEvent event) {
			return event.getY();
		}
	}

	@TargetApi(5)
	private static class PointerTouchDetector extends BaseTouchDetector {
		private int activePointerIndex = 0;
		private int activePointerId = -1;

		public PointerTouchDetector(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = event.getPointerId(0);
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				activePointerId = -1;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Extracts which pointer lifted from the index bits of the action.
				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = event.getPointerId(pointerIndex);

				if (pointerId == activePointerId) {
					// When the tracked pointer lifts, the other of the first two pointers takes
					// over, and lastX and lastY jump to it. This keeps the gap between the fingers
					// out of the next move delta.
					final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
					activePointerId = event.getPointerId(newPointerIndex);
					lastX = event.getX(newPointerIndex);
					lastY = event.getY(newPointerIndex);
				}
				break;
			}

			// Recomputed on every event because pointer indices can shift between events while ids
			// stay fixed. With no active id, pointer id 0 is looked up.
			activePointerIndex = event.findPointerIndex(activePointerId != -1 ? activePointerId
					: 0);
			return super.onTouchEvent(event);
		}

		@Override
		float getEventX(MotionEvent event) {
			float x;
			try {
				// findPointerIndex gives -1 for an id not in the event, and getX(int) then throws,
				// so the fallback reads the first pointer instead.
				x = event.getX(activePointerIndex);
			} catch (Exception e) {
				x = event.getX();
			}
			return x;
		}

		@Override
		float getEventY(MotionEvent event) {
			float y;
			try {
				y = event.getY(activePointerIndex);
			} catch (Exception e) {
				y = event.getY();
			}
			return y;
		}
	}

	@TargetApi(8)
	private static class ScaleTouchDetector extends PointerTouchDetector {
		private final ScaleGestureDetector scaleDetector;

		private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				listener.onScale(detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true lets the gesture proceed so onScale gets called.
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		};

		public ScaleTouchDetector(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
		}

		@Override
		public boolean isInProgress() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The scale detector sees every event before drag handling, so a pinch can also
			// produce drag deltas from the active pointer.
			scaleDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}
	}

	public interface OnGestureListener {

		void onDrag(float dx, float dy);

		void onFling(float startX, float startY, float velocityX, float velocityY);

		void onScale(float scaleFactor, float focusX, float focusY);
	}

}
