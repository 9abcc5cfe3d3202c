/*
 * Tests the list of events tied to one goods item. The first test reaches it as a user does: from
 * a keyword search whose row badge starts ActionSearchActivity, which is then built from the
 * captured intent. The second test opens it through openFor and keeps a TabMainActivity alive, so
 * "更多活动" has a tab host to switch. The countdown check advances only the main looper's clock, so
 * the text must change within one simulated second.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;
import com.velterix.tab.TabMainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Events featuring a goods item, opened from its event badge in a goods list: status and live countdown;
 * "更多活动" goes to the events tab.
 */
public class ActionSearchActivityTest extends ServerTestBase {

	/**
	 * Builds the screen straight from a goods id and name, without going through a goods list.
	 */
	private ActionSearchActivity openFor(String goodsId, String goodsName) {
		Intent intent = new Intent(app, ActionSearchActivity.class).putExtra("goods_id", goodsId).putExtra("goods_name", goodsName);
		return Robolectric.buildActivity(ActionSearchActivity.class, intent).setup().visible().get();
	}

	@Test
	public void eventsOfAGoodsItemCountDownAndOpenTheirDetail() throws Exception {
		GoodsKeySearchActivity goods = Robolectric.buildActivity(GoodsKeySearchActivity.class,
				new Intent(app, GoodsKeySearchActivity.class)).setup().visible().get();
		((EditText) goods.findViewById(R.id.goods_key_search_editView)).setText("大理石");
		goods.findViewById(R.id.goods_key_search_searchBn).performClick();
		final View goodsRoot = goods.getWindow().getDecorView();
		waitFor(() -> screenText(goodsRoot).contains("大理石长方茶几"));
		// Clicks the event badge of the first matching row; the intent it starts becomes the
		// activity under test.
		goodsRoot.findViewById(R.id.designinfo_tab3_listview_item_button).performClick();
		final ActionSearchActivity search = Robolectric.buildActivity(ActionSearchActivity.class, nextStarted(goods))
				.setup().visible().get();
		final ListView list = (ListView) search.findViewById(R.id.action_search_listView1);
		waitFor(() -> screenText(list).contains("茶几限量抢购"));
		String text = screenText(search.getWindow().getDecorView());
		System.out.println(text);
		assertTrue(text, text.contains("大理石长方茶几的相关活动"));
		// screenText joins each row's sign-up count, title, state and time label with newlines. A
		// not-yet-started event shows 开始 and a running one shows 剩余.
		assertTrue(text, text.contains("5人已报名\n秋季软装预售\n未开始\n开始: "));
		assertTrue(text, text.contains("20人已报名\n茶几限量抢购\n活动中\n剩余: "));

		// The running event's countdown text is found by its view tag, the Integer 1.
		TextView countdown = (TextView) list.findViewWithTag(1);
		String before = countdown.getText().toString();
		// Expected shape is days, hours, minutes and two-digit seconds, e.g. 2天3小时5分07秒.
		assertTrue(before, before.matches("\\d+天\\d+小时\\d+分\\d\\d秒"));
		// Idling the main looper for one simulated second must re-render the countdown; unchanged
		// text means it is not ticking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals(before, countdown.getText().toString());

		// Clicking row 1 must open the detail of event 6.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = nextStarted(search);
		assertEquals(ActionInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("6", next.getStringExtra("aid"));
	}

	@Test
	public void goodsWithoutEventsShowsNoneAndMoreOpensTheEventsTab() throws Exception {
		Intent start = new Intent(app, TabMainActivity.class).putExtra("startFrom", 0);
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, start).setup().visible().get();
		final ActionSearchActivity search = openFor("1002", "真皮转角沙发");
		final View loading = search.findViewById(R.id.action_search_loading_view);
		// Goods 1002 has no events, so the loading view shows 暂无数据 instead of rows.
		waitFor(() -> screenText(loading).contains("暂无数据"));

		// 更多活动 must finish this screen and leave the main tabs on index 2.
		search.findViewById(R.id.action_search_morebn).performClick();
		waitFor(() -> true);
		assertTrue(search.isFinishing());
		assertEquals(2, ((TabHost) tabs.findViewById(R.id.main_tabhost)).getCurrentTab());
	}
}
