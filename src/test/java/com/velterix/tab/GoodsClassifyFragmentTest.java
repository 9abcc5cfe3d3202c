/*
 * Walks the goods tab as a real start reaches it: the splash screen's next intent opens the tabs,
 * and tab 3 shows the categories. Choosing a category must swap its groups and types in; choosing
 * a type must start the brand goods list with that type's id and name. clickText finds a text by
 * depth-first search with findText and clicks the nearest ancestor that has a click listener, then
 * lets the main looper run.
 */
package com.velterix.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.SplashActivity;
import com.velterix.scene3d.R;
import com.velterix.second.tab.BrandGoodsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The goods tab: top categories, the groups and types of the chosen one, a type opens its goods. */
public class GoodsClassifyFragmentTest extends ServerTestBase {

	@Test
	public void categoriesThenGroupsAndTypesThenATypeOpensItsGoods() throws Exception {
		// The intent the splash screen starts is reused so the tabs get the same extras as after a
		// real start.
		Intent start = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
		final TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, start).setup().visible().get();
		((TabHost) tabs.findViewById(R.id.main_tabhost)).setCurrentTab(3);
		// The list's root view is searched, so the right-hand groups and types are included in
		// screenText.
		final View tab = tabs.findViewById(R.id.goods_serach_listView).getRootView();
		// the first category is chosen by itself; "建材" has no goods and is dropped
		waitFor(() -> screenText(tab).contains("客厅家具") && screenText(tab).contains("卧室家具"));
		String shown = screenText(tab);
		// "家具\n" matches the category name on its own line, not only as part of 客厅家具 or 卧室家具.
		assertTrue(shown.contains("家具\n") && shown.contains("灯具") && shown.contains("沙发") && shown.contains("衣柜"));
		assertFalse(shown.contains("建材"));

		clickText(tab, "灯具");
		waitFor(() -> screenText(tab).contains("室内灯"));
		shown = screenText(tab);
		assertTrue(shown.contains("吊灯") && shown.contains("台灯"));
		assertFalse(shown.contains("客厅家具"));

		clickText(tab, "吊灯");
		Intent next = nextStarted(tabs);
		assertEquals(BrandGoodsListActivity.class.getName(), next.getComponent().getClassName());
		// The type id and name travel as string extras; 吊灯 is expected as type "211".
		assertEquals("211", next.getStringExtra("goods_type_id"));
		assertEquals("吊灯", next.getStringExtra("brand_name"));
	}

	/** Clicks the nearest clickable view holding the text. */
	private static void clickText(View root, String text) throws Exception {
		View v = findText(root, text);
		// The walk climbs from the text view up through its parents until one has a click
		// listener, such as a list row or its container.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		// An always-true condition lets waitFor run the main looper once, so work posted by the
		// click is done before the caller checks the screen.
		waitFor(() -> true);
	}

	/**
	 * Depth-first search in child order that returns the first TextView whose text equals the
	 * given string, or null when there is none.
	 */
	private static View findText(View view, String text) {
		// contentEquals compares against any CharSequence, so styled text such as a Spanned also
		// matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
