/*
 * Tests the design detail as reached from a house type's design list. openDesign walks that path,
 * holding every worker looper except designHandler while the detail opens, so the detail reply is
 * handled before the others. Tests then wait on screen text with waitWithClock. One test also
 * checks the cached banner when the server URL points at a closed port. The other collects through
 * a login round trip, then uncollects and checks the heart icon and the removal of the downloaded
 * scene folder.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;
import com.velterix.user.LoginActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Design detail: banner, specs, goods and events, offline banner, collect / uncollect with login first. */
public class DesignInfoActivityTest extends ServerTestBase {


	/** Opens the design as a user does: a house type's designs (as the home tab sends it), then the design. */
	private DesignInfoActivity openDesign(String houseTypeId, String houseName, String title) throws Exception {
		// The building name is fixed; only the house type id, house name and design title vary
		// between calls.
		Intent search = new Intent(app, DesignSearchActivity.class).putExtra("house_type_id", houseTypeId)
				.putExtra("building_name", "阳光花园").putExtra("house_name", houseName);
		DesignSearchActivity searchScreen = Robolectric.buildActivity(DesignSearchActivity.class, search).setup().visible().get();
		final ViewGroup list = (ViewGroup) searchScreen.findViewById(R.id.design_search_listView1);
		waitWithClock(() -> screenText(list).contains(title));
		childWithText(list, title).performClick();
		Intent detail = nextStarted(searchScreen);
		// the detail's reply, whose status tells whether the user has collected it, comes first
		List<Looper> held = holdWorkersBut("designHandler");
		// Built while the other worker loopers are held.
		final DesignInfoActivity info = Robolectric.buildActivity(DesignInfoActivity.class, detail).setup().visible().get();
		// The title line starts with the house name and a spaced middle dot, e.g. A户型 · 两室一厅 ·
		// 89.5m².
		waitFor(() -> screenText(info.getWindow().getDecorView()).contains(houseName + " · "));
		// The held loopers are released here so the remaining replies (specs, goods, events) can
		// be handled.
		releaseWorkers(held);
		return info;
	}

	@Test
	public void showsBannerSpecsGoodsAndEventsAndTheCachedBannerWhenOffline() throws Exception {
		final DesignInfoActivity info = openDesign("101", "A户型", "阳光花园A户型·北欧暖居");
		final View page = info.getWindow().getDecorView();
		waitWithClock(() -> screenText(page).contains("北欧布艺三人沙发") && screenText(page).contains("北欧家具节"));
		String text = screenText(page);
		// 1/6 is the banner position over six images, matching the six URLs later handed to the
		// thumbs screen.
		for (String shown : new String[] {"1/6", "阳光花园A户型 · 两室一厅 · 89.5m²", "浅色木作与布艺搭配", "A户型\n", "两室一厅\n",
				"三口之家\n", "北欧\n", "89.5m²\n", "李明\n", "实木圆形茶几", "双人实木床", "简约护眼台灯", "卧室家具清仓", "建材开放日"}) {
			assertTrue(shown + " in\n" + text, text.contains(shown));
		}
		// This event's name must not appear on this design.
		assertFalse(text.contains("灯饰焕新季"));

		// a banner image opens the full-screen images
		((ViewGroup) ((ViewGroup) info.findViewById(R.id.designinfo_viewFlow)).getChildAt(0)).getChildAt(0).performClick();
		// The first image of the view flow's first page must open GoodsThumbsActivity at position
		// 0.
		Intent thumbs = nextStarted(info);
		assertEquals(GoodsThumbsActivity.class.getName(), thumbs.getComponent().getClassName());
		assertEquals(0, thumbs.getIntExtra("position", -1));
		// The images travel through app.thumbsImageUrls rather than the intent, and it must hold
		// all six.
		assertEquals(6, app.thumbsImageUrls.size());

		// "进入3D体验" opens the design in 3D
		info.findViewById(R.id.designinfo_experient_button).performClick();
		Intent scene = nextStarted(info);
		assertEquals(com.velterix.scene3d.MainActivity.class.getName(), scene.getComponent().getClassName());
		assertEquals("D1001", scene.getStringExtra("designno"));
		// The first detail is finished before the same intent is reopened offline.
		info.finish();

		// offline: the room images come from the cache
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		final DesignInfoActivity offline = Robolectric.buildActivity(DesignInfoActivity.class, info.getIntent()).setup().visible().get();
		waitWithClock(() -> screenText(offline.getWindow().getDecorView()).contains("1/3"));
		assertTrue(screenText(offline.getWindow().getDecorView()).contains("三口之家"));
	}

	@Test
	public void collectAsksForLoginFirstThenUncollectDropsTheDownloadedScene() throws Exception {
		final DesignInfoActivity info = openDesign("102", "B户型", "阳光花园B户型·现代简约");
		waitWithClock(() -> screenText(info.getWindow().getDecorView()).contains("二代同堂"));
		final ImageButton heart = (ImageButton) info.findViewById(R.id.designinfo_collection);
		heart.performClick();
		// Collect while logged out starts login for a result, so the detail can carry on once the
		// result comes back.
		Intent login = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// logInOnScreen must return result code 3, which is then delivered to the detail as if
		// LoginActivity had finished with it.
		assertEquals(3, logInOnScreen(login, "13900000010"));
		shadowOf(info).receiveResult(login, 3, null);
		waitWithClock(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// After collecting, the heart shows designinfo_collection_button_p; after uncollecting it
		// shows designinfo_collection_selected.
		assertEquals(R.drawable.designinfo_collection_button_p, shadowOf(heart.getDrawable()).getCreatedFromResId());

		// A D1002 folder with a models subfolder under the scenes directory acts as the downloaded
		// scene that uncollect must delete.
		final File scene = new File(AppUtils.getScenesDir() + "D1002");
		new File(scene, "models").mkdirs();
		heart.performClick();
		waitWithClock(() -> "取消收藏".equals(ShadowToast.getTextOfLatestToast()) && !scene.exists());
		assertEquals(R.drawable.designinfo_collection_selected, shadowOf(heart.getDrawable()).getCreatedFromResId());
	}
}
