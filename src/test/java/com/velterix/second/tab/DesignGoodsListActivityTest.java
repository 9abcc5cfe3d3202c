/*
 * Checks the goods list of a saved design. Each test saves a scene for a newly signed-in user,
 * with goods ids joined by underscores, then opens the list by design number and reads the screen
 * text. The second test reaches the private goodsList field by reflection and replaces its
 * contents. It then notifies the adapter wrapped inside the list's HeaderViewListAdapter, to check
 * how a reused row is rebound.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;


import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The goods placed in a saved design, as My designs' "商品" opens them. */
public class DesignGoodsListActivityTest extends ServerTestBase {


	private DesignGoodsListActivity open(String designNo) {
		Intent intent = new Intent(app, DesignGoodsListActivity.class);
		intent.putExtra("design_solution_no", designNo);
		return Robolectric.buildActivity(DesignGoodsListActivity.class, intent).setup().visible().get();
	}

	@Test
	public void savedSceneGoodsOncePerItemOnlyWithSellers() throws Exception {
		// the chair twice, a lamp, and a table no shop sells
		saveScene(signInBySms("13900001103"), "D1001", "1101_1007_1101_1009", "scene");
		final DesignGoodsListActivity screen = open("D1001");
		final View root = screen.getWindow().getDecorView();
		waitFor(() -> screenText(root).contains("水晶客厅吊灯"));
		String shown = screenText(root);
		// The chair 1101 appears twice in the scene but must give a single row with its price
		// range and 共2个在售商家; the lamp's range is 1499.00~1599.00.
		assertTrue(shown, shown.contains("北欧实木餐椅") && shown.contains("¥ 599.00~629.00") && shown.contains("共2个在售商家"));
		assertTrue(shown, shown.contains("¥ 1499.00~1599.00"));
		// Exactly two rows carry a seller count, so neither the duplicate chair nor the unsold
		// table 1009 adds a row.
		assertEquals(shown, 2, shown.split("个在售商家", -1).length - 1);
		assertFalse(shown.contains("岩板方形茶几") || shown.contains("实木圆形茶几"));

		ListView list = (ListView) screen.findViewById(R.id.design_goodslist_listview);
		// Skips header views so the first goods row, the chair 1101, is clicked.
		list.getChildAt(list.getHeaderViewsCount()).performClick();
		Intent next = nextStarted(screen);
		assertEquals(GoodsInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1101", next.getStringExtra("goods_id"));

		// a design the server does not know
		final DesignGoodsListActivity unknown = open("D9999");
		// D9999 was never saved, so the screen must show 方案不存在.
		waitFor(() -> screenText(unknown.getWindow().getDecorView()).contains("方案不存在"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void itemWithoutPricesShowsNothingOfTheRowItTakesOver() throws Exception {
		saveScene(signInBySms("13900001104"), "D1001", "1101_1007", "scene");
		final DesignGoodsListActivity screen = open("D1001");
		final View root = screen.getWindow().getDecorView();
		waitFor(() -> screenText(root).contains("北欧实木餐椅"));

		// the list now holds one goods that comes without prices; it takes over the chair's row
		Field field = DesignGoodsListActivity.class.getDeclaredField("goodsList");
		field.setAccessible(true);
		List<JSONObject> goods = (List<JSONObject>) field.get(screen);
		goods.clear();
		// The replacement entry has no price fields at all and an empty image URL.
		goods.add(new JSONObject("{\"goods_id\":\"1007\",\"partner_count\":\"1\",\"goods_name\":\"水晶客厅吊灯\",\"goods_img1\":\"\"}"));
		// HeaderViewListAdapter has no notifyDataSetChanged, so the change is announced through
		// the BaseAdapter it wraps.
		ListView list = (ListView) screen.findViewById(R.id.design_goodslist_listview);
		((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		waitFor(() -> true);
		String shown = screenText(root);
		assertTrue(shown, shown.contains("水晶客厅吊灯") && shown.contains("共1个在售商家"));
		// Neither the chair's name nor its price may remain in the row the lamp now uses.
		assertFalse(shown, shown.contains("北欧实木餐椅") || shown.contains("599.00"));
	}
}
