/*
 * Tests the goods detail and its not-found dialog. The main test holds all worker loopers but
 * goodsHandler until the name shows, then lets the shop and design lists load. It checks images,
 * properties, per-shop prices, the full-screen images, collect and uncollect through a login for
 * result with request code 4, and opening a design. Collect state is checked on the server itself:
 * the test fetches checkUserGoods with the user's uid and token and reads its status element.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.user.LoginActivity;


import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Goods detail as a goods list opens it: images, properties, shops, designs, collect after logging in. */
@Config(qualifiers = "h2400dp")
public class GoodsInfoActivityTest extends ServerTestBase {

	private GoodsInfoActivity open(String goodsId) {
		Intent intent = new Intent(app, GoodsInfoActivity.class);
		intent.putExtra("goods_id", goodsId);
		return Robolectric.buildActivity(GoodsInfoActivity.class, intent).setup().visible().get();
	}

	@Test
	public void detailShowsImagesPropertiesShopsDesignsAndCollectsAfterLogin() throws Exception {
		List<Looper> held = holdWorkersBut("goodsHandler"); // its detail's reply, whose status tells a guest has not collected it, comes first
		final GoodsInfoActivity screen = open("1001");
		final View root = screen.getWindow().getDecorView();
		waitFor(() -> screenText(root).contains("北欧布艺三人沙发"));
		// Releasing the held loopers lets the shop and design replies through.
		releaseWorkers(held);
		waitFor(() -> screenText(root).contains("城西建材城") && screenText(root).contains("北欧风客厅"));
		String shown = screenText(root);
		// 1/3 is the pager position over the goods' three images.
		assertTrue(shown, shown.contains("北欧布艺三人沙发") && shown.contains("¥ 3999.00~4299.00") && shown.contains("1/3"));
		// Each property row renders as name, tab, colon, tab, newline, value.
		assertTrue(shown, shown.contains("品牌\t:\t\n木语") && shown.contains("材质\t:\t\n棉麻") && shown.contains("高回弹海绵"));
		// the first shop sells it at its event's price
		assertTrue(shown, shown.contains("城东家居馆\n¥ 3299.00\n东湖路18号") && shown.contains("城西建材城\n¥ 4299.00\n"));
		assertTrue(shown, shown.contains("阳光花园A户型·北欧暖居"));

		// an image opens full screen with this goods' images
		ViewPager pager = (ViewPager) ((ViewGroup) screen.findViewById(R.id.goodsinfo_viewflow)).getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).performClick();
			}
		}
		Intent thumbs = nextStarted(screen);
		assertEquals(GoodsThumbsActivity.class.getName(), thumbs.getComponent().getClassName());
		assertEquals(0, thumbs.getIntExtra("position", -1));
		// The three image URLs are handed over through app.thumbsImageUrls.
		assertEquals(3, app.thumbsImageUrls.size());

		// collecting while logged out asks for a login first, then collects
		screen.findViewById(R.id.goodsinfo_collection).performClick();
		// Collect while logged out must start LoginActivity for a result with request code 4.
		ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(4, login.requestCode);
		signInBySms("13900001101");
		// The uid and token come from the test server so that the collect state can be checked
		// outside the app.
		int uid = server.uidOf("13900001101");
		shadowOf(screen).receiveResult(login.intent, 4, null);
		waitFor(() -> ShadowToast.showedToast("收藏成功"));
		// The test server answers checkUserGoods with status 0 after collecting and 1 after
		// uncollecting.
		assertTrue(fetch(MyApplication.bossUrl + "checkUserGoods?goodsid=1001&uid=" + uid + "&token=" + server.tokenOf(uid))
				.contains("<status>0</status>"));

		screen.findViewById(R.id.goodsinfo_collection).performClick();
		waitFor(() -> ShadowToast.showedToast("取消收藏"));
		assertTrue(fetch(MyApplication.bossUrl + "checkUserGoods?goodsid=1001&uid=" + uid + "&token=" + server.tokenOf(uid))
				.contains("<status>1</status>"));

		// a design using it opens the design
		ViewGroup designs = (ViewGroup) screen.findViewById(R.id.goodsinfo_tab3_myListView);
		((android.widget.ListView) designs).performItemClick(designs.getChildAt(0), 0, 0);
		// Item 0 of the design list must open the detail of design D1001.
		Intent design = nextStarted(screen);
		assertEquals(DesignInfoActivity.class.getName(), design.getComponent().getClassName());
		assertEquals("D1001", design.getStringExtra("design_solution_no"));
	}

	@Test
	public void goodsThatNoLongerExistsSaysSoAndCloses() throws Exception {
		final GoodsInfoActivity screen = open("9999");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog text must equal the none_goods string resource, whatever it holds.
		assertEquals(screen.getString(R.string.none_goods), ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		dialog.findViewById(R.id.dialog_exit_ok1).performClick();
		assertTrue(screen.isFinishing());
	}
}
