/*
 * Walks the goods popup over the 3D scene. The goods list first loads against a port with no
 * server and shows its failure text; a click on that text retries against the real bossUrl and
 * fills four rows. Clicking the fourth row opens the detail popup, whose collect label sends a
 * guest to log in before favouriting and toggles back when clicked again.
 */
package com.velterix.scene3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.user.LoginActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The goods list over the 3D scene: the design's goods, a goods item's detail, favourite it. */
public class GoodsPopupManagerTest extends ServerTestBase {



	@Test
	public void sceneGoodsShowAfterARetryAndOneIsFavouritedAfterLogin() throws Exception {
		AudioService music = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), music.onBind(null));
		Intent intent = sceneIntent("D1001");
		String bossUrl = MyApplication.bossUrl;
		// Port 1 on localhost has nothing listening, so the first load fails; the real URL is kept
		// so it can be put back before the retry.
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		MainActivity scene = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
		scene.findViewById(R.id.to_goodsList).performClick();
		View list = shadowOf(app).getLatestPopupWindow().getContentView();
		final TextView state = (TextView) list.findViewById(R.id.goods_popup_list_state);
		waitFor(() -> "加载失败，点击重试".equals(state.getText().toString()));

		MyApplication.bossUrl = bossUrl;
		// The failure label doubles as the retry button.
		state.performClick();
		final ListView goods = (ListView) list.findViewById(R.id.goods_popup_listview);
		waitFor(() -> state.getVisibility() == View.GONE && goods.getAdapter().getCount() == 4);
		waitFor(() -> screenText(goods).contains("北欧布艺三人沙发"));
		System.out.println(screenText(list));
		// Position 3 is the fourth of the four rows, and the detail popup then becomes the latest
		// popup window.
		goods.performItemClick(null, 3, 3);
		View detail = shadowOf(app).getLatestPopupWindow().getContentView();
		String shown = screenText(detail);
		System.out.println(shown);
		assertTrue(shown, shown.contains("简约护眼台灯") && shown.contains("¥ ") && shown.contains("个在售商家"));

		final TextView collect = (TextView) detail.findViewById(R.id.goods_popup_detail_collect);
		collect.performClick();
		ShadowActivity.IntentForResult ask = shadowOf(scene).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
		// logInOnScreen must return result code 6, and the same code is fed back to the scene so
		// it carries on with the pending favourite.
		assertEquals(6, logInOnScreen(ask.intent, "13900000016"));
		shadowOf(scene).receiveResult(ask.intent, 6, null);
		waitFor(() -> "取消收藏".equals(collect.getText().toString()));
		assertEquals("收藏成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// A second click on the label while logged in removes the favourite again.
		collect.performClick();
		waitFor(() -> "收藏".equals(collect.getText().toString()));
	}
}
