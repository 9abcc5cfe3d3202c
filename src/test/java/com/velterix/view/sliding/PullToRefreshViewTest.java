/*
 * Builds a PullToRefreshView by hand with refreshMode 2 from an attribute set. It adds a three-row
 * ListView and calls onFinishInflate as inflation would, then pulls up twice. A pull should fire
 * the footer listener once, lift the list by the footer's height and show the footer's progress.
 * onRefreshComplete should lower the list back to 0 and hide the progress, so that a second pull
 * loads again.
 */
package com.velterix.view.sliding;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A list in a PullToRefreshView that loads more when its footer is pulled up (refreshMode 2). */
public class PullToRefreshViewTest extends ServerTestBase {

	/** A finger drags the view up from the list's bottom far enough to show its footer, then lets go. */
	private static void pullUp(View view) {
		// All events share one timestamp. The moves step from y 190 down to -800 in strides of 110
		// (190, 80, -30 … -800), ten moves in all, and the up comes at the last point.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		for (int y = 190; y >= -800; y -= 110) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, -800, 0));
	}

	@Test
	public void aFinishedLoadMoreLowersTheListAndTheNextPullLoadsAgain() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().visible().get();
		PullToRefreshView view = new PullToRefreshView(screen,
				Robolectric.buildAttributeSet().addAttribute(R.attr.refreshMode, "2").build());
		final ListView list = new ListView(screen);
		list.setAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, Arrays.asList("一", "二", "三")));
		view.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		view.onFinishInflate();
		screen.setContentView(view);
		final int[] loads = {0};
		view.setOnFooterRefreshListener(v -> loads[0]++);
		waitFor(() -> list.getChildCount() == 3);
		assertEquals(0, list.getTop());

		pullUp(view);
		waitFor(() -> true);
		assertEquals(1, loads[0]);
		// A top of minus the footer height means the footer is held fully in view while loading.
		assertEquals(-view.getFootView().getHeight(), list.getTop());
		assertEquals(View.VISIBLE, view.getFootView().findViewById(R.id.pull_to_refresh_progress).getVisibility());

		view.onRefreshComplete("更新于:今天");
		waitFor(() -> true);
		assertEquals(0, list.getTop());
		assertEquals(View.GONE, view.getFootView().findViewById(R.id.pull_to_refresh_progress).getVisibility());

		pullUp(view);
		waitFor(() -> true);
		// A count of 2 shows the completed load re-armed the footer.
		assertEquals(2, loads[0]);
	}
}
