/*
 * Covers the events tab of the main tabs screen against the test server. One test checks that the
 * banner and the list are filled, the list order by sign-ups, the status and countdown texts, a
 * ticking countdown, and that a row starts the event detail with its id. The other test turns the
 * network off and points the API base at a closed port, waits for the failure view, restores both
 * settings and shows that the retry button loads the list.
 */
package com.velterix.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.model.ActionItem;
import com.velterix.scene3d.R;
import com.velterix.second.tab.ActionInfoActivity;


import org.junit.Test;
import org.robolectric.Robolectric;

/** Events tab (tab 2): recommended events banner and the list ordered by sign-ups, with status and countdown. */
public class FragmentActionTest extends ServerTestBase {

	/**
	 * Index 2 in the tab widget is the events tab; the tab is switched by a click on its indicator
	 * view.
	 */
	private TabMainActivity openEventsTab() {
		Intent intent = new Intent(app, TabMainActivity.class).putExtra("startFrom", 0);
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, intent).setup().visible().get();
		((TabHost) tabs.findViewById(R.id.main_tabhost)).getTabWidget().getChildAt(2).performClick();
		return tabs;
	}


	@Test
	public void eventsTabShowsBannerAndListBySignupsWithLiveCountdown() throws Exception {
		final TabMainActivity tabs = openEventsTab();
		final ListView list = (ListView) tabs.findViewById(R.id.action_listview);
		final View banner = tabs.findViewById(R.id.action_heardview_viewflow);
		waitFor(() -> screenText(list).contains("北欧家具节") && screenText(banner).contains("北欧家具节"));
		System.out.println(screenText(tabs.findViewById(R.id.action_linear1)));
		screenshot(tabs, "events-tab");

		String[] bySignups = { "卧室家具清仓", "北欧家具节", "茶几限量抢购", "灯饰焕新季", "秋季软装预售", "建材开放日" };
		// Adapter positions count the header views first, so each list item is read at headers
		// plus its index.
		int headers = list.getHeaderViewsCount();
		// The adapter's count includes header and footer views, so both are subtracted to get the
		// number of events.
		assertEquals(bySignups.length, list.getAdapter().getCount() - headers - list.getFooterViewsCount());
		for (int i = 0; i < bySignups.length; i++) {
			assertEquals(bySignups[i], ((ActionItem) list.getAdapter().getItem(headers + i)).getTitle());
		}
		String rows = screenText(list);
		// screenText joins the texts of a row with newlines, so this checks the sign-up count,
		// title and "ended" status of one row in that order.
		assertTrue(rows, rows.contains("80人已报名\n卧室家具清仓\n已结束"));
		assertTrue(rows, rows.contains("北欧家具节\n活动中\n剩余: "));

		// The view tagged with the Integer 1 is taken as a countdown text in the list.
		final TextView countdown = (TextView) list.findViewWithTag(1);
		final String before = countdown.getText().toString();
		// The text must look like "3天4小时5分06秒", with two digits for the seconds.
		assertTrue(before, before.matches("\\d+天\\d+小时\\d+分\\d\\d秒"));
		// The countdown can only change once the clock moves on, which is why waitWithClock is
		// used here.
		waitWithClock(() -> !countdown.getText().toString().equals(before));

		// Child headers + 1 is the second event, 北欧家具节, whose detail must be started with aid "1".
		list.getChildAt(headers + 1).performClick();
		Intent next = nextStarted(tabs);
		assertEquals(ActionInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("aid"));
	}

	@Test
	public void failedLoadOffersRetryWhichLoadsTheList() throws Exception {
		// no network: the requests fail and are not retried
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be put back before the retry.
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		String bossUrl = MyApplication.bossUrl;
		// Port 1 on the loopback address refuses connections, so every request fails at once.
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		final TabMainActivity tabs = openEventsTab();
		final View loading = tabs.findViewById(R.id.action_loading_view);
		waitFor(() -> screenText(loading).contains("加载失败"));

		shadowOf(network).setActiveNetworkInfo(connected);
		MyApplication.bossUrl = bossUrl;
		// The network and base URL are restored before the click, so the retried request reaches
		// the test server.
		loading.findViewById(R.id.loading_fail_retry_button).performClick();
		final View list = tabs.findViewById(R.id.action_listview);
		waitFor(() -> screenText(list).contains("卧室家具清仓"));
		// After a successful load the loading and failure view is hidden with GONE.
		assertEquals(View.GONE, loading.getVisibility());
	}
}
