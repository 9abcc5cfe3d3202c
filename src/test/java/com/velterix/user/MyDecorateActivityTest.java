/*
 * Tests the my-designs screen using scenes saved to the test server through saveScene. The first
 * test lists two saved scenes and opens the goods list of one. It downloads that scene's file into
 * its scene folder, opens it in 3D, and deletes it on confirm together with the folder. Then it
 * points bossUrl at a closed port and expects a fresh screen to show the list kept from the last
 * answer. The second test checks that a file already downloaded is not fetched again. The third
 * checks that a pull answered with an expired token shows a dialog and returns the refresh header
 * to its pull state.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.MainActivity;
import com.velterix.scene3d.R;
import com.velterix.second.tab.DesignGoodsListActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My designs: the saved scenes listed (and kept for offline), opened in 3D after download, their goods, deleted on confirm. */
public class MyDecorateActivityTest extends ServerTestBase {




	@Test
	public void listsOpensShowsGoodsDeletesAndKeepsTheListOffline() throws Exception {
		String user = signInBySms("13800000011");
		saveScene(user, "D1001", "1001_1003", "scene A");
		saveScene(user, "D1002", "1001_1003", "scene B");

		final MyDecorateActivity screen = Robolectric.buildActivity(MyDecorateActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(R.id.my_decorate_listView);
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() > 0);
		// A row is expected to show the title with a bracketed suffix, then a line with the layout
		// and the area.
		assertTrue(screenText(list).contains("阳光花园A户型·北欧暖居(我的搭配)\n阳光花园A户型 · 两室一厅 · 89.50m²"));

		list.getChildAt(0).findViewById(R.id.homepage_listview_item_design_goodslist).performClick();
		Intent goods = nextStarted(screen);
		assertEquals(DesignGoodsListActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("D1001", goods.getStringExtra("design_solution_no"));

		// 体验: the saved scene is downloaded into the design's scene folder, then opened in 3D
		list.getChildAt(0).findViewById(R.id.homepage_experence_btn).performClick();
		// The download must land in D1001's scene folder under this name, and the 3D screen must
		// receive the same name as scenename.
		final File wnw = new File(AppUtils.getScenesDir() + "D1001/custom_sunshine_a.wnw");
		waitFor(() -> wnw.exists());
		// The downloaded file must hold exactly the content given to saveScene.
		assertEquals("scene A", new String(Files.readAllBytes(wnw.toPath()), "UTF-8"));
		Intent scene = nextStarted(screen);
		assertEquals(MainActivity.class.getName(), scene.getComponent().getClassName());
		assertEquals("custom_sunshine_a.wnw", scene.getStringExtra("scenename"));

		// edit: nothing chosen is refused; the first chosen goes on confirm
		screen.findViewById(R.id.my_decorate_edit).performClick();
		screen.findViewById(R.id.my_decorate_delete_all).performClick();
		assertEquals("请您选中删除选项", ShadowToast.getTextOfLatestToast());
		list.getChildAt(0).performClick();
		screen.findViewById(R.id.my_decorate_delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_ok).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(screenText(list).contains("阳光花园B户型·现代简约(我的搭配)"));
		// Deleting a saved design also removes its whole scene folder, including the downloaded
		// file.
		assertTrue(!new File(AppUtils.getScenesDir() + "D1001").exists());

		// the server out of reach: a new visit shows the list kept from the last answer
		MyApplication.bossUrl = "http://127.0.0.1:9/api/";
		final MyDecorateActivity offline = Robolectric.buildActivity(MyDecorateActivity.class).setup().visible().get();
		final ListView offlineList = (ListView) offline.findViewById(R.id.my_decorate_listView);
		waitFor(() -> offlineList.getAdapter().getCount() == 1);
		assertTrue(screenText(offlineList).contains("阳光花园B户型·现代简约(我的搭配)"));
	}

	@Test
	public void openingAnotherSavedSceneKeepsTheFirstOnesDownload() throws Exception {
		String user = signInBySms("13800000012");
		saveScene(user, "D1001", "1001_1003", "scene A");
		saveScene(user, "D1002", "1001_1003", "scene B");
		final MyDecorateActivity screen = Robolectric.buildActivity(MyDecorateActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(R.id.my_decorate_listView);
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);

		// A, then B, then A again: the second visit of A opens the copy already downloaded
		final File a = new File(AppUtils.getScenesDir() + "D1001/custom_sunshine_a.wnw");
		list.getChildAt(0).findViewById(R.id.homepage_experence_btn).performClick();
		waitFor(() -> nextStarted(screen) != null);
		// Setting an old modified time marks the first download. If the third open fetched the
		// file again, its time would change and the last assert would fail.
		assertTrue(a.setLastModified(1000000000000L));
		list.getChildAt(1).findViewById(R.id.homepage_experence_btn).performClick();
		waitFor(() -> nextStarted(screen) != null);
		list.getChildAt(0).findViewById(R.id.homepage_experence_btn).performClick();
		waitFor(() -> nextStarted(screen) != null);
		settle();
		assertTrue(a.exists());
		assertEquals(1000000000000L, a.lastModified());
	}

	@Test
	public void aPullAnsweredWithAnExpiredLoginEndsTheRefresh() throws Exception {
		String user = signInBySms("13800000013");
		saveScene(user, "D1001", "1001_1003", "scene A");
		final MyDecorateActivity screen = Robolectric.buildActivity(MyDecorateActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(R.id.my_decorate_listView);
		waitFor(() -> list.getAdapter().getCount() == 1);

		// Expiring the token on the server makes the next list request come back as an expired
		// login.
		server.expireToken(server.uidOf("13800000013"));
		View refresh = screen.findViewById(R.id.my_decorate_pull_refresh_view);
		pullDown(refresh);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		settle();
		// After the dialog, the header must be back to its pull label, showing the refresh was
		// ended rather than left running.
		assertEquals(screen.getString(R.string.pull_to_refresh_pull_label),
				((TextView) refresh.findViewById(R.id.head_tipsTextView)).getText().toString());
	}
}
