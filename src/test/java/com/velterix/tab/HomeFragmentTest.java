/*
 * Tests the home tab of the main tabs screen and the design search screen it leads to. openTabs
 * returns the controller rather than the activity, so a test can drive the lifecycle up to
 * destroy. The first test makes the initial request fail by pointing the static API base at a
 * closed port, recovers with the retry button, checks the hot house types, featured designs and
 * event banner, refreshes by a pull, and then delivers a home broadcast as the tabs are destroyed.
 * The second test opens a design detail and a house type's design search, where it also recovers
 * from a failure, and checks that the "more" button finishes the search and moves the tabs to
 * index 1.
 */
package com.velterix.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.second.tab.DesignInfoActivity;
import com.velterix.second.tab.DesignSearchActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Home tab: hot house types, featured designs and the event banner; a house type's designs (DesignSearchActivity). */
public class HomeFragmentTest extends ServerTestBase {

	/**
	 * The extra "startFrom" 0 is passed as the other tab tests pass it.
	 */
	private ActivityController<TabMainActivity> openTabs() {
		Intent intent = new Intent(app, TabMainActivity.class).putExtra("startFrom", 0);
		return Robolectric.buildActivity(TabMainActivity.class, intent).setup().visible();
	}



	@Test
	public void homeLoadsAfterAFailedRequestByRetryAndRefreshesOnPull() throws Exception {
		// The loopback address with port 1 refuses connections, so the home tab's first load
		// fails.
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		ActivityController<TabMainActivity> controller = openTabs();
		TabMainActivity tabs = controller.get();
		final View page = tabs.findViewById(R.id.homepage_pull_refresh_view);
		final View loading = tabs.findViewById(R.id.homepage_loading_view);
		waitWithClock(() -> screenText(loading).contains("加载失败"));
		// Nothing from the server may be shown while the load has failed.
		assertFalse(screenText(page).contains("阳光花园"));

		// Only the base URL is restored; the retry click must then bring the data.
		MyApplication.bossUrl = server.bossUrl();
		loading.findViewById(R.id.loading_fail_retry_button).performClick();
		// hot house types, featured designs, and the banner of recommended events with their countdowns
		waitWithClock(() -> screenText(page).contains("阳光花园B户型\n") && screenText(page).contains("滨江一号C户型\n")
				&& screenText(page).contains("阳光花园A户型·北欧暖居\n阳光花园A户型 · 两室一厅 · 89.5m²")
				&& screenText(page).contains("阳光花园B户型·现代简约") && screenText(page).matches("(?s).*\\d+天\\d+小时.*"));
		// The featured designs hold only those checked above, so this design must not appear.
		assertFalse(screenText(page).contains("滨江一号C户型·新中式"));
		// The banner container must be visible once recommended events have arrived.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.homepage_viewflow_rlayout).getVisibility());

		// at the top (the page may have moved to a list that took the focus), a pull refreshes
		tabs.findViewById(R.id.homepage_scrollView1).scrollTo(0, 0);
		pullDown(page);
		// The refreshing text is checked straight after the pull, before any looper time passes.
		assertTrue(screenText(page).contains("正在刷新"));
		waitWithClock(() -> !screenText(page).contains("正在刷新") && screenText(page).contains("阳光花园A户型·北欧暖居"));

		// a reply already on its way as the tabs close finds the home tab's view gone
		app.sendBroadcast(new Intent("keeshow.to.home.recomaction.broadcast.action").putExtra("result", true));
		// The broadcast is only queued by sendBroadcast, so it is delivered after the activity has
		// been destroyed.
		controller.pause().stop().destroy();
		// Running the looper delivers the queued broadcast; the test passes as long as handling it
		// throws nothing.
		waitFor(() -> true);
	}

	@Test
	public void aDesignOpensItsDetailAndAHouseTypeItsDesignsWhoseMoreGoesToTheDesignsTab() throws Exception {
		final TabMainActivity tabs = openTabs().get();
		final ListView designs = (ListView) tabs.findViewById(R.id.homepage_recomdesign_listView);
		// The featured-design list must have both of its rows laid out before one can be clicked.
		waitWithClock(() -> designs.getChildCount() == 2);
		// Position 1 is the second design, D1002; the click must both put it in the intent and
		// make it the application's current scene.
		designs.performItemClick(designs.getChildAt(1), 1, designs.getItemIdAtPosition(1));
		Intent detail = nextStarted(tabs);
		assertEquals(DesignInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("D1002", detail.getStringExtra("design_solution_no"));
		assertEquals("D1002", app.currentScene.getSolutionNo());

		// the house type's designs; the first request fails, a retry brings them
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		// With the base URL pointed at a closed port, the search screen started from this house
		// type fails its first request.
		childWithText((ViewGroup) tabs.findViewById(R.id.homepage_horizontal_scrollLayout), "阳光花园B户型").performClick();
		Intent search = nextStarted(tabs);
		assertEquals(DesignSearchActivity.class.getName(), search.getComponent().getClassName());
		// The started intent is only recorded, so the search screen is built here from that
		// intent.
		final DesignSearchActivity searchScreen = Robolectric.buildActivity(DesignSearchActivity.class, search).setup().visible().get();
		final View searchPage = searchScreen.getWindow().getDecorView();
		waitWithClock(() -> screenText(searchPage).contains("加载失败"));
		MyApplication.bossUrl = server.bossUrl();
		searchScreen.findViewById(R.id.loading_fail_retry_button).performClick();
		waitWithClock(() -> screenText(searchPage).contains("阳光花园B户型·现代简约") && screenText(searchPage).contains("阳光花园B户型·新中式"));
		// The estate and the house type appear as separate texts, each on its own line.
		assertTrue(screenText(searchPage).contains("阳光花园\n") && screenText(searchPage).contains("B户型\n"));
		// Only this house type's designs may be listed, so the A house type's design is absent.
		assertFalse(screenText(searchPage).contains("北欧暖居"));

		ListView list = (ListView) searchScreen.findViewById(R.id.design_search_listView1);
		childWithText(list, "阳光花园B户型·新中式").performClick();
		// Clicking the new-Chinese design starts its detail with number D1005.
		assertEquals("D1005", nextStarted(searchScreen).getStringExtra("design_solution_no"));

		searchScreen.findViewById(R.id.design_search_morebn).performClick();
		// The "more" button finishes the search screen, and the tabs then switch to index 1, the
		// designs tab.
		assertTrue(searchScreen.isFinishing());
		final TabHost host = (TabHost) tabs.findViewById(R.id.main_tabhost);
		waitWithClock(() -> host.getCurrentTab() == 1);
	}
}
