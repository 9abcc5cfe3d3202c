package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The category browser: categories on the left, the chosen one's groups and types on the right. */
public class GoodsSearchActivityTest extends ServerTestBase {

	@Test
	public void returningFromKeySearchReloadsTheChosenCategorysTypes() throws Exception {
		ActivityController<GoodsSearchActivity> controller = Robolectric.buildActivity(GoodsSearchActivity.class).setup().visible();
		GoodsSearchActivity screen = controller.get();
		final View root = screen.getWindow().getDecorView();
		waitFor(() -> screenText(root).contains("客厅家具"));

		// 灯具's types fail to load while the network is down
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network info can be put back before the user returns.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Both the network state and the server address are broken, so the load fails whichever
		// one the screen checks first.
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		childWithText((ViewGroup) screen.findViewById(R.id.goods_serach_listView), "灯具").performClick();
		waitFor(() -> screenText(root).contains("加载失败"));

		// back online, the search box opens key search, and the user comes back
		shadowOf(cm).setActiveNetworkInfo(online);
		MyApplication.bossUrl = server.bossUrl();
		screen.findViewById(R.id.goods_search_searchLLayout).performClick();
		assertEquals(GoodsKeySearchActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		// Leaving for key search and coming back; the assertion holds only if the return reloads
		// the chosen category instead of keeping its failed state.
		controller.pause().stop().restart().start().resume();
		settle();
		String shown = screenText(root);
		assertTrue(shown, shown.contains("室内灯") && shown.contains("吊灯") && shown.contains("台灯"));
	}
}
