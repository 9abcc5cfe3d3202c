/*
 * Runs the favourites screen against the test server. Favourites are added through direct fetch
 * calls, then the screen's designs and goods tabs are listed, opened, refreshed by a pull and
 * deleted. The design and goods lists are reached as the first and second children of the pager.
 * Deleting every favourite is expected to also remove the scene folder of design D1001 and to
 * leave no D100 number in the server's user design list.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;
import com.velterix.second.tab.DesignInfoActivity;
import com.velterix.second.tab.GoodsInfoActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites: designs and goods tabs, pull, open, edit → select all → delete (with the designs' scene folders). */
public class MyCollectionActivityTest extends ServerTestBase {




	@Test
	public void listsBothTabsPullsOpensAndDeletesSelected() throws Exception {
		String user = signInBySms("13800000001");
		// user, as returned by signInBySms, is appended directly to the query, so it must begin
		// with its own separator; the last fetch strips that first character to put it right after
		// the question mark.
		fetch(MyApplication.bossUrl + "userDesignFavorites?designId=D1001_D1002" + user);
		fetch(MyApplication.bossUrl + "userGoodsFavorites?goodsid=1001_1002" + user);
		File sceneDir = new File(AppUtils.getScenesDir() + "D1001");
		// An empty scene folder is enough for the delete check below.
		sceneDir.mkdirs();

		final MyCollectionActivity screen = Robolectric.buildActivity(MyCollectionActivity.class).setup().visible().get();
		final ViewGroup pager = (ViewGroup) screen.findViewById(R.id.my_collection_viewpager);
		final View designPage = pager.getChildAt(0);
		final ListView designs = (ListView) designPage.findViewById(R.id.my_action_viewpager_listView);
		final ListView goods = (ListView) pager.getChildAt(1).findViewById(R.id.my_action_viewpager_listView);
		waitFor(() -> designs.getAdapter().getCount() == 2);
		assertTrue(screenText(designs).contains("阳光花园A户型·北欧暖居"));

		screen.findViewById(R.id.my_collection_radio1).performClick();
		waitFor(() -> goods.getChildCount() == 2);
		// The first good shows a price range and two sellers, the second a single price and one
		// seller.
		assertEquals("北欧布艺三人沙发\n¥ 3999.00~4299.00\n共2个在售商家\n真皮转角沙发\n¥ 7599.00\n共1个在售商家\n", screenText(goods));
		goods.getChildAt(0).performClick();
		Intent item = nextStarted(screen);
		assertEquals(GoodsInfoActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("1001", item.getStringExtra("goods_id"));

		screen.findViewById(R.id.my_collection_radio0).performClick();
		designs.getChildAt(0).performClick();
		Intent design = nextStarted(screen);
		assertEquals(DesignInfoActivity.class.getName(), design.getComponent().getClassName());
		assertEquals("D1001", design.getStringExtra("design_solution_no"));

		// a design collected elsewhere shows after a pull
		fetch(MyApplication.bossUrl + "userDesignFavorites?designId=D1003" + user);
		// The pull gesture is given to the list's parent, not to the list itself.
		pullDown((View) designs.getParent());
		waitFor(() -> designs.getAdapter().getCount() == 3);

		// delete with none chosen is refused, then all go on confirm
		screen.findViewById(R.id.my_collection_edit).performClick();
		screen.findViewById(R.id.my_collection_delete_all).performClick();
		assertEquals("请选择需要删除的收藏", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.my_collection_selected_all).performClick();
		screen.findViewById(R.id.my_collection_delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_ok).performClick();
		// The wait ends only once the list is empty and D1001's scene folder has been removed.
		waitFor(() -> designs.getAdapter().getCount() == 0 && !sceneDir.exists());
		assertTrue(screenText(designPage).contains("您还没有收藏内容"));
		assertFalse(fetch(MyApplication.bossUrl + "userDesign?" + user.substring(1)).contains("D100"));
	}
}
