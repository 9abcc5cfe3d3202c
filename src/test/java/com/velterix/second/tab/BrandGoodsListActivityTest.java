/*
 * Exercises the goods list of one goods type. It covers paging by MyApplication.loadNum, the
 * footer that loads the next page, a pull-down that returns to the first page, and a retry after a
 * failed first load. Rows are counted by the 个在售商家 text each row shows. loadNum is static, so it
 * is set back to 10 after every test.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.view.sliding.CustomListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Goods of one type, as the goods tab opens them: paged, pulled, loaded on, retried after a failure. */
@Config(qualifiers = "h1800dp")
public class BrandGoodsListActivityTest extends ServerTestBase {

	@After
	public void resetPageSize() {
		// Restores the page size changed by the paging test, so later tests see 10 rows per page.
		MyApplication.loadNum = 10;
	}

	private BrandGoodsListActivity open(String typeId, String name) {
		Intent intent = new Intent(app, BrandGoodsListActivity.class);
		intent.putExtra("goods_type_id", typeId);
		intent.putExtra("brand_name", name);
		return Robolectric.buildActivity(BrandGoodsListActivity.class, intent).setup().visible().get();
	}

	/**
	 * Counts occurrences by splitting with limit -1, which keeps trailing empty parts: splitting
	 * "a个b个" on 个 gives 3 parts, so 2. The part is read as a regex, which matches literally for
	 * the plain Chinese text passed here.
	 */
	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void pagedGoodsWithPricesAndSellersPullAndLoadMore() throws Exception {
		// With 7 per page, type 113 shows 7 rows first; the footer then brings an eighth and
		// reports no more data.
		MyApplication.loadNum = 7;
		BrandGoodsListActivity screen = open("113", "餐椅");
		final View root = screen.getWindow().getDecorView();
		final CustomListView list = (CustomListView) screen.findViewById(R.id.goods_key_search_listView1);
		waitFor(() -> count(screenText(root), "个在售商家") == 7);
		String shown = screenText(root);
		assertTrue(shown.contains("餐椅的相关商品"));
		// A goods item sold at several prices shows a range, e.g. ¥ 599.00~629.00; one sold at a
		// single price shows that price alone.
		assertTrue(shown.contains("北欧实木餐椅") && shown.contains("¥ 599.00~629.00") && shown.contains("¥ 499.00\n"));
		assertTrue(shown.contains("共2个在售商家") && shown.contains("共1个在售商家"));
		assertFalse(shown.contains("高脚吧台椅"));
		assertTrue(list.getFootView().isShown());

		list.getFootView().performClick();
		waitFor(() -> screenText(root).contains("高脚吧台椅"));
		assertEquals(8, count(screenText(root), "个在售商家"));
		assertTrue(screenText(root).contains("没有更多数据了"));

		// pull down from the top: page 1 again
		pullDown(list);
		waitFor(() -> true);
		// After the pull the eighth item must be gone, the list must be back to 7 rows, and the
		// footer must read 上拉加载更多 again.
		waitFor(() -> !screenText(root).contains("高脚吧台椅"));
		assertEquals(7, count(screenText(root), "个在售商家"));
		assertTrue(screenText(root).contains("上拉加载更多"));

		// getHeaderViewsCount skips header views, so the first goods row is clicked; its id is
		// 1101.
		list.getChildAt(list.getHeaderViewsCount()).performClick();
		Intent next = nextStarted(screen);
		assertEquals(GoodsInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1101", next.getStringExtra("goods_id"));
	}

	@Test
	public void retryAfterAFailedFirstLoadShowsTheGoods() throws Exception {
		// The first load is made to fail on two fronts at once: no active network and a URL to a
		// closed port.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		BrandGoodsListActivity screen = open("111", "沙发");
		final View root = screen.getWindow().getDecorView();
		waitFor(() -> screenText(root).contains("加载失败"));

		// Both are restored before the retry, which must then load type 111 and hide the loading
		// view.
		shadowOf(cm).setActiveNetworkInfo(online);
		MyApplication.bossUrl = server.bossUrl();
		screen.findViewById(R.id.loading_fail_retry_button).performClick();
		waitFor(() -> screenText(root).contains("真皮转角沙发"));
		assertTrue(screenText(root).contains("北欧布艺三人沙发"));
		assertFalse(screen.findViewById(R.id.goods_key_search_loading_view).isShown());
	}

}
