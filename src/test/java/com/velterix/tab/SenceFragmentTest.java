/*
 * Covers the designs tab: whole-house designs in FragmentSenceDesign and single rooms in
 * SpaceDesignFragment, both nested in SenceFragment. pageOf finds a page by fragment class, rows
 * counts list items without header and footer, and pick taps a row by its text in the open filter
 * popup. The tests set MyApplication.loadNum to set how many rows each request brings, and the
 * original value is restored after each test. They check paging by the footer or onLoadMore, that
 * a pull goes back to page one, and the filters' results, including the empty message. The last
 * test adds SenceFragment to a plain activity after marking it visible and expects its pages to be
 * built.
 */
package com.velterix.tab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.view.sliding.CustomListView;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Designs tab: whole-house designs (FragmentSenceDesign) and single rooms (SpaceDesignFragment). */
public class SenceFragmentTest extends ServerTestBase {

	/**
	 * The static loadNum is read when the test instance is created, before any test changes it.
	 */
	private final int loadNum = MyApplication.loadNum;

	@After
	public void restoreLoadNum() {
		MyApplication.loadNum = loadNum;
	}

	/**
	 * Index 1 of the tab widget is the designs tab, selected by clicking its indicator view.
	 */
	private TabMainActivity openDesignsTab() {
		Intent intent = new Intent(app, TabMainActivity.class).putExtra("startFrom", 0);
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, intent).setup().visible().get();
		TabHost host = (TabHost) tabs.findViewById(R.id.main_tabhost);
		host.getTabWidget().getChildTabViewAt(1).performClick();
		return tabs;
	}

	/** The view of the tabs' page, or of the designs tab's page, of the given kind. */
	private static View pageOf(TabMainActivity tabs, Class<?> kind) {
		// Top-level fragments are checked first; inside SenceFragment, its child fragments are
		// searched too, and an AssertionError is thrown if no page matches.
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (kind.isInstance(f)) {
				return f.getView();
			}
			if (f instanceof SenceFragment) {
				for (Fragment child : f.getChildFragmentManager().getFragments()) {
					if (kind.isInstance(child)) {
						return child.getView();
					}
				}
			}
		}
		throw new AssertionError("no page " + kind);
	}

	private static int rows(ListView list) {
		// The list wraps its adapter for header and footer views, so the wrapped adapter's count
		// is the number of design rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Taps the row with the given text in the filter popup that is open now. */
	private void pick(String text) throws Exception {
		// Running the looper first lets the popup opened by the preceding click be shown.
		waitFor(() -> true);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Either of the popup's two lists may hold the rows, and a list that is missing or not
		// visible is skipped.
		for (int id : new int[] {R.id.design_pop_listView0, R.id.design_pop_listView1}) {
			ListView list = (ListView) popup.getContentView().findViewById(id);
			if (list == null || list.getVisibility() != View.VISIBLE) {
				continue;
			}
			for (int i = 0; i < list.getChildCount(); i++) {
				// Row texts are trimmed, since screenText ends each text with a newline.
				if (screenText(list.getChildAt(i)).trim().equals(text)) {
					list.getChildAt(i).performClick();
					return;
				}
			}
		}
		throw new AssertionError("no row " + text);
	}


	@Test
	public void wholeHouseDesignsPageRefreshAndFilter() throws Exception {
		// With loadNum at 4 the first request brings 4 designs, and the next page then brings the
		// fifth.
		MyApplication.loadNum = 4;
		TabMainActivity tabs = openDesignsTab();
		waitFor(() -> true);
		final View page = pageOf(tabs, FragmentSenceDesign.class);
		final CustomListView list = (CustomListView) page.findViewById(R.id.lstcontent);
		waitWithClock(() -> rows(list) == 4 && screenText(list).contains("阳光花园A户型·北欧暖居"));

		// scrolled to the end, the footer loads the next page, which the list then shows
		list.setSelection(list.getAdapter().getCount() - 1);
		waitWithClock(() -> list.getFootView().isAttachedToWindow());
		list.getFootView().performClick();
		waitWithClock(() -> rows(list) == 5);
		// Scrolling to the end again brings the fifth design's row into view so its text can be
		// read.
		list.setSelection(list.getAdapter().getCount() - 1);
		waitWithClock(() -> screenText(list).contains("阳光花园B户型·新中式"));

		// a pull starts again from page 1
		list.setSelection(0);
		// The pull only counts once the list is really at its top.
		waitWithClock(() -> list.getFirstVisiblePosition() == 0);
		pullDown(list);
		// After the pull the list holds only the first page's 4 rows again.
		waitWithClock(() -> rows(list) == 4);

		page.findViewById(R.id.design_top_filter_tab0).performClick();
		// The first filter tab is picked in two steps, the estate and then its house type, so two
		// popup lists are used.
		pick("阳光花园");
		pick("B户型");
		waitWithClock(() -> rows(list) == 2 && screenText(page).contains("阳光花园B户型\n"));

		page.findViewById(R.id.design_top_filter_tab2).performClick();
		pick("北欧");
		waitWithClock(() -> screenText(page).contains("没有搜索到相关场景"));

		page.findViewById(R.id.design_top_filter_tab2).performClick();
		pick("中式");
		waitWithClock(() -> rows(list) == 1 && screenText(list).contains("阳光花园B户型·新中式"));

		page.findViewById(R.id.design_top_filter_tab2).performClick();
		// "不限" clears the style filter, so both B house type designs come back.
		pick("不限");
		waitWithClock(() -> rows(list) == 2);

		page.findViewById(R.id.design_top_filter_tab0).performClick();
		// The estate filter is cleared before the room-count filter is picked, so the results are
		// filtered by room count alone.
		pick("不限");
		page.findViewById(R.id.design_top_filter_tab1).performClick();
		pick("两室一厅");
		waitWithClock(() -> rows(list) == 2 && screenText(list).contains("阳光花园A户型·北欧暖居")
				&& screenText(list).contains("滨江一号D户型·现代简约"));
	}

	@Test
	public void singleRoomsFilterByRoomAreaAndStyle() throws Exception {
		TabMainActivity tabs = openDesignsTab();
		waitFor(() -> true);
		// radio1 on SenceFragment switches from whole-house designs to single rooms.
		pageOf(tabs, SenceFragment.class).findViewById(R.id.radio1).performClick();
		waitFor(() -> true);
		final View page = pageOf(tabs, SpaceDesignFragment.class);
		final CustomListView list = (CustomListView) page.findViewById(R.id.lstcontent);
		waitWithClock(() -> rows(list) == 3 && screenText(list).contains("北欧风客厅"));

		page.findViewById(R.id.design_top_filter_tab0).performClick();
		pick("卧室");
		waitWithClock(() -> rows(list) == 1 && screenText(list).contains("简约主卧"));

		page.findViewById(R.id.design_top_filter_tab1).performClick();
		pick("22㎡以上");
		waitWithClock(() -> screenText(page).contains("没有搜索到相关场景"));

		page.findViewById(R.id.design_top_filter_tab0).performClick();
		pick("不限");
		page.findViewById(R.id.design_top_filter_tab1).performClick();
		pick("不限");
		waitWithClock(() -> rows(list) == 3);

		page.findViewById(R.id.design_top_filter_tab2).performClick();
		pick("中式");
		waitWithClock(() -> rows(list) == 1 && screenText(list).contains("中式书房"));
	}

	@Test
	public void singleRoomsPullAfterASecondPageStartsAgainFromPageOne() throws Exception {
		// With loadNum at 2, the three rooms need two pages.
		MyApplication.loadNum = 2;
		TabMainActivity tabs = openDesignsTab();
		waitFor(() -> true);
		pageOf(tabs, SenceFragment.class).findViewById(R.id.radio1).performClick();
		waitFor(() -> true);
		final View page = pageOf(tabs, SpaceDesignFragment.class);
		final CustomListView list = (CustomListView) page.findViewById(R.id.lstcontent);
		waitWithClock(() -> rows(list) == 2);

		// the list's load-more asks for page 2, which holds the last room
		SpaceDesignFragment rooms = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof SenceFragment) {
				for (Fragment child : f.getChildFragmentManager().getFragments()) {
					if (child instanceof SpaceDesignFragment) {
						rooms = (SpaceDesignFragment) child;
					}
				}
			}
		}
		// onLoadMore is called directly on the fragment rather than through the list's footer.
		rooms.onLoadMore();
		waitWithClock(() -> rows(list) == 3);

		pullDown(list);
		// A pull loads page one again, so the list drops back to 2 rows.
		waitWithClock(() -> rows(list) == 2);
	}

	@Test
	public void designsTabShownBeforeItsViewIsMadeBuildsItsPages() throws Exception {
		// The fragment is made here and not yet attached, so it has no view when the visibility
		// hint is set.
		final SenceFragment sence = new SenceFragment();
		// a parent pager marks its first page visible before that page's view is made
		sence.setUserVisibleHint(true);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
		// The fragment goes into the activity's content area, outside any pager.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sence).commit();
		// The pages must be built and loaded even though the visibility hint came before the view
		// existed.
		waitWithClock(() -> sence.getView() != null
				&& screenText(sence.getView()).contains("阳光花园A户型·北欧暖居"));
	}
}
