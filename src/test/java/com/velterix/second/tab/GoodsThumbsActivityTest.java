/*
 * Drives the full-screen image viewer: three image URLs are put in the application's list, the
 * viewer opens at position 1, and synthetic touch streams built by event are fed to it.
 * waitDrawing advances the main looper and redraws the root so the pager's movement actually
 * happens. shown picks the page whose left edge equals the pager's scroll offset. The test checks
 * the "2/3" counter, then that a left drag reaches "3/3", that a two-finger spread lifts
 * PhotoView's scale above 1.5, and that a single tap finishes the activity.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.photoview.PhotoView;
import com.velterix.scene3d.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Full-screen images: "n/N", swipe, pinch-zoom, tap closes. */
public class GoodsThumbsActivityTest extends ServerTestBase {

	/** Runs the main looper with the clock moving on, drawing the screen as frames do (a pager scrolls as it is drawn). */
	private static void waitDrawing(View screen, Callable<Boolean> condition) throws Exception {
		View root = screen.getRootView();
		// The bitmap takes the root's laid-out size, so the root must already be measured when
		// this is called.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Up to 100 rounds of 200 ms of looper time, about 20 s of simulated clock, before the
		// final assertion reports the condition as unmet.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			root.draw(canvas);
			// A short real sleep gives threads outside the main looper wall-clock time to run
			// between rounds.
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** The image the pager shows now, or null while it is between images. */
	private static PhotoView shown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// Only an exact match counts, so while a page is settling no child lines up with the
			// scroll offset and the loop falls through to null.
			if (page.getLeft() == pager.getScrollX()) {
				return (PhotoView) page.findViewById(R.id.design_thumbs_viewflow_item_image);
			}
		}
		return null;
	}

	/**
	 * Each x,y pair in xy becomes one finger whose pointer id is the pair's index, so ids stay the
	 * same across a gesture; for example, four floats give pointers 0 and 1.
	 */
	private static MotionEvent event(long down, long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The remaining arguments set meta state and button state to 0, x and y precision to 1,
		// and device id, edge flags, source and flags to 0.
		return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void swipePinchZoomAndTapToClose() throws Exception {
		// as the design detail's banner hands its images over
		app.thumbsImageUrls.clear();
		for (String name : new String[] {"design_D1001", "room_D1001_1", "room_D1001_2"}) {
			app.thumbsImageUrls.add(server.bossUrl() + "files/img/" + name + ".png");
		}
		// Position 1 selects the second of the three URLs, so the counter reads "2/3".
		Intent intent = new Intent(app, GoodsThumbsActivity.class).putExtra("position", 1);
		final GoodsThumbsActivity thumbs = Robolectric.buildActivity(GoodsThumbsActivity.class, intent).setup().visible().get();
		final TextView counter = (TextView) thumbs.findViewById(R.id.design_thumbs_indication_text);
		// The pager is the first child of the banner view, not the banner itself.
		final ViewPager pager = (ViewPager) ((ViewGroup) thumbs.findViewById(R.id.design_thumbs_viewflow)).getChildAt(0);
		waitDrawing(pager, () -> shown(pager) != null && shown(pager).getDrawable() != null);
		assertEquals("2/3", counter.getText().toString());

		// a swipe to the left shows the next image
		View banner = thumbs.findViewById(R.id.design_thumbs_viewflow);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at x=280, moves 30 px left in each of 8 steps and lifts at x=40, so
		// the gesture is a 240 px leftward drag over 90 ms.
		banner.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 280, 200));
		for (int i = 1; i <= 8; i++) {
			banner.dispatchTouchEvent(event(t, t + 10 * i, MotionEvent.ACTION_MOVE, 280 - 30 * i, 200));
		}
		banner.dispatchTouchEvent(event(t, t + 90, MotionEvent.ACTION_UP, 40, 200));
		waitDrawing(pager, () -> "3/3".equals(counter.getText().toString()));

		// two fingers spread apart zoom the image in
		waitDrawing(pager, () -> shown(pager) != null && shown(pager).getDrawable() != null);
		final PhotoView image = shown(pager);
		assertEquals(1f, image.getScale(), 0.01f);
		t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 140, 180));
		// Shifting pointer index 1 into the action bits marks the second finger as the one that
		// goes down.
		image.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180, 180, 220));
		// d takes the values 36, 52 and so on up to 148, which is 8 moves. The fingers stay
		// symmetric around (160,200), so their distance, 2d·√2, grows from about 102 px to about
		// 419 px, against about 57 px when the second finger went down.
		for (int d = 36; d <= 148; d += 16) {
			image.dispatchTouchEvent(event(t, t + 10 + d, MotionEvent.ACTION_MOVE, 160 - d, 200 - d, 160 + d, 200 + d));
		}
		// These points are the d=148 positions (160−148=12, 200−148=52, 308, 348), so lifting the
		// finger adds no movement.
		image.dispatchTouchEvent(event(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 12, 52, 308, 348));
		image.dispatchTouchEvent(event(t, t + 210, MotionEvent.ACTION_UP, 12, 52));
		assertTrue("scale " + image.getScale(), image.getScale() > 1.5f);
		assertFalse(thumbs.isFinishing());

		// a single tap closes the viewer
		t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart, with no move in between, form a tap
		// rather than a drag.
		image.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 160, 200));
		image.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 160, 200));
		// The close is waited for rather than asserted at once, so it may come only after the
		// looper has run on.
		waitDrawing(pager, () -> thumbs.isFinishing());
	}
}
