/*
 * Builds every activity the package manager lists with one intent that carries all the extras any
 * screen reads. Each activity is run through its whole lifecycle, and any throwable is recorded
 * instead of stopping the loop. It then walks the fragments of the tab activity and of the goods
 * search activity, and their child fragments, recording each one that has no view. All failures
 * are gathered into one string, so one run names every broken screen, and the test passes only
 * when that string is empty.
 */
package com.velterix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.velterix.scene3d.AudioService;
import java.util.List;
import com.velterix.second.tab.GoodsSearchActivity;
import com.velterix.tab.TabMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Every Activity in the manifest and every Fragment starts with its resources and views. */
public class ScreensTest extends ServerTestBase {

	@Test
	public void everyScreenInflates() throws Exception {
		// Screens that bind AudioService get the binder of a real service instance instead of a
		// failed bind.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.setupService(AudioService.class).onBind(null));
		StringBuilder failures = new StringBuilder();
		ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : activities) {
			// the extras each screen's caller sends
			Intent intent = new Intent().setClassName(app, info.name).putExtra("aid", "1").putExtra("goods_id", "1001")
					.putExtra("partner_id", "1").putExtra("design_solution_no", "D1001").putExtra("goods_type_id", "1")
					.putExtra("house_type_id", "101").putExtra("actionId", "1").putExtra("action_state", "3")
					.putExtra("startFrom", 0).putExtra("designno", "D1001").putExtra("scenepath", "")
					.putExtra("scenename", "sunshine_a.tw4").putExtra("tw4_flag", "sunshine_a").putExtra("tw4_name", "sunshine_a.tw4");
			try {
				// asSubclass throws if a listed class is not an Activity, and the catch below
				// reports that like any other failure.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
				// Ending the lifecycle also runs each screen's pause, stop and destroy code, so
				// faults there are caught too.
				controller.pause().stop().destroy();
			} catch (Throwable t) {
				// Catching Throwable also records errors such as failed inflation or class
				// loading, and the loop moves on to the next screen.
				failures.append(info.name).append(": ").append(t).append('\n');
			}
		}
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("startFrom", 0)).setup().get();
		final GoodsSearchActivity goods = Robolectric.buildActivity(GoodsSearchActivity.class).setup().get();
		// The support fragment manager can return null before any fragment is added, so the main
		// looper runs until the list exists.
		waitFor(() -> goods.getSupportFragmentManager().getFragments() != null);
		checkViews(tabs.getSupportFragmentManager().getFragments(), failures);
		checkViews(goods.getSupportFragmentManager().getFragments(), failures);
		assertEquals("", failures.toString());
	}

	/**
	 * Recurses into child fragment managers only when they return a list, since getFragments may
	 * return null.
	 */
	private static void checkViews(List<Fragment> fragments, StringBuilder failures) {
		for (Fragment fragment : fragments) {
			if (fragment.getView() == null) {
				failures.append(fragment).append(": no view\n");
			} else if (fragment.getChildFragmentManager().getFragments() != null) {
				checkViews(fragment.getChildFragmentManager().getFragments(), failures);
			}
		}
	}
}
