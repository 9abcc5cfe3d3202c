/*
 * Walks one search screen through its keyword rules and history. Each search is stored in the
 * keeconfig preferences under goods_search_key as keys each ending in a slash, newest first.
 * Searching a stored key again moves it to the front, and confirming the clear dialog leaves an
 * empty string. Results and history share the screen, so each step reads screenText again.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Keyword search as the goods tab's search box opens it: results, history newest first, cleared on confirm. */
@Config(qualifiers = "h1200dp")
public class GoodsKeySearchActivityTest extends ServerTestBase {

	@Test
	public void searchKeepsHistoryNewestFirstAndClearsItOnConfirm() throws Exception {
		GoodsKeySearchActivity screen = Robolectric.buildActivity(GoodsKeySearchActivity.class,
				new Intent(app, GoodsKeySearchActivity.class)).setup().visible().get();
		final View root = screen.getWindow().getDecorView();
		EditText edit = (EditText) screen.findViewById(R.id.goods_key_search_editView);
		View searchButton = screen.findViewById(R.id.goods_key_search_searchBn);

		// an empty keyword is refused
		edit.setText("  ");
		// A keyword of spaces only counts as empty and is refused with a toast.
		searchButton.performClick();
		assertEquals("请输入商品名称关键字", ShadowToast.getTextOfLatestToast());

		edit.setText("沙发");
		searchButton.performClick();
		waitFor(() -> screenText(root).contains("真皮转角沙发"));
		assertTrue(screenText(root).contains("北欧布艺三人沙发") && screenText(root).contains("共2个在售商家"));

		// a keyword nothing matches
		edit.setText("摇椅");
		// A keyword with no match must show the empty message and drop the previous results.
		searchButton.performClick();
		waitFor(() -> screenText(root).contains("没有查询到相关商品"));
		assertFalse(screenText(root).contains("真皮转角沙发"));

		edit.setText("吊灯");
		searchButton.performClick();
		waitFor(() -> screenText(root).contains("水晶客厅吊灯"));
		// Three searches give 吊灯/摇椅/沙发/: newest first, each key followed by a slash, and the
		// search that found nothing is stored too.
		assertEquals("吊灯/摇椅/沙发/", screen.getSharedPreferences("keeconfig", Context.MODE_PRIVATE)
				.getString("goods_search_key", null));

		// back to the history: newest first; a key searched again moves to the front
		edit.setText("");
		edit.performClick();
		waitFor(() -> true);
		String shown = screenText(root);
		assertTrue(shown, shown.indexOf("吊灯") < shown.indexOf("摇椅") && shown.indexOf("摇椅") < shown.indexOf("沙发"));
		ListView history = (ListView) screen.findViewById(R.id.goods_key_search_history_listview);
		// Row 2 is 沙发, the oldest key; picking it searches again and moves it to the front, giving
		// 沙发/吊灯/摇椅/.
		history.performItemClick(history.getChildAt(2), 2, 2);
		waitFor(() -> screenText(root).contains("真皮转角沙发"));
		assertEquals("沙发/吊灯/摇椅/", screen.getSharedPreferences("keeconfig", Context.MODE_PRIVATE)
				.getString("goods_search_key", null));

		edit.setText("");
		edit.performClick();
		assertTrue(screen.findViewById(R.id.goods_key_history_listview_clear).isShown());
		// Clear asks for confirmation; OK stores an empty string rather than removing the key, so
		// the read gives "" and not null.
		screen.findViewById(R.id.goods_key_history_listview_clear).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_exit_ok).performClick();
		waitFor(() -> true);
		assertEquals("", screen.getSharedPreferences("keeconfig", Context.MODE_PRIVATE).getString("goods_search_key", null));
		assertFalse(dialog.isShowing());
		// The history list must no longer show any stored key.
		assertFalse(screenText(screen.findViewById(R.id.goods_key_search_history_listview)).contains("沙发"));
	}
}
