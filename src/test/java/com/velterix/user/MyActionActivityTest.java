/*
 * Checks the my-events screen, whose pager holds one list per state tab, against events the user
 * signed up for. signUp completes one sign-up through the sign-up screen and waits for its coupon
 * code to appear. page picks a pager child by its left edge rather than its child index, and
 * pageText turns that child into text for the waits. The first test expects event 1 on the first
 * tab with an eight-digit coupon and event 2 on the second. It expects the empty message on the
 * third tab. The second test makes the first load fail, then retries it.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.second.tab.ActionInfoActivity;
import com.velterix.second.tab.ActionSignActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** My events: the running, not started and ended events the user signed up for, each on its tab. */
public class MyActionActivityTest extends ServerTestBase {


	private void signUp(String actionId) throws Exception {
		Intent intent = new Intent(app, ActionSignActivity.class).putExtra("actionId", actionId).putExtra("action_state", "3");
		ActionSignActivity sign = Robolectric.buildActivity(ActionSignActivity.class, intent).setup().get();
		sign.findViewById(R.id.action_signup_sigunup_bn).performClick();
		final TextView code = (TextView) sign.findViewById(R.id.action_signup_Couponcode);
		waitFor(() -> code.length() > 0);
	}

	/** The text of the pager's page at this index (laid out at index * width), or "" while it is not there. */
	private static String pageText(MyActionActivity my, int index) {
		View page = page(my, index);
		return page == null ? "" : screenText(page);
	}

	private static View page(MyActionActivity my, int index) {
		ViewGroup pager = (ViewGroup) my.findViewById(R.id.my_action_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A zero width means the pager is not laid out yet, so nothing matches and null is
			// returned. For a 480-pixel pager, index 2 matches the child whose left edge is at
			// 960.
			if (pager.getWidth() > 0 && pager.getChildAt(i).getLeft() == index * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void myEventsAreListedByStateAndOpenTheirDetail() throws Exception {
		signInBySms("13800000031");
		signUp("1");
		signUp("2");
		final MyActionActivity my = Robolectric.buildActivity(MyActionActivity.class, new Intent(app, MyActionActivity.class))
				.setup().visible().get();
		waitFor(() -> pageText(my, 0).contains("北欧家具节"));
		RadioButton tab = (RadioButton) my.findViewById(R.id.my_action_radio0);
		assertTrue(tab.isChecked());
		assertEquals("进行中", tab.getText().toString());
		String text = pageText(my, 0);
		System.out.println(text);
		// (?s) lets .* cross line breaks. The pattern wants the title line, then a line containing
		// 至, then the coupon label, then an eight-digit code on its own line.
		assertTrue(text, text.matches("(?s).*北欧家具节\n.*至.*\n优惠码：\n\\d{8}\n.*"));
		assertTrue(text, !text.contains("灯饰焕新季"));

		ListView list = (ListView) page(my, 0).findViewById(R.id.my_action_viewpager_listView);
		// The item click must start the event's detail screen with the event id passed as aid.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = nextStarted(my);
		assertEquals(ActionInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("aid"));

		my.findViewById(R.id.my_action_radio1).performClick();
		assertEquals("未开始", ((RadioButton) my.findViewById(R.id.my_action_radio1)).getText().toString());
		waitFor(() -> pageText(my, 1).contains("灯饰焕新季"));
		my.findViewById(R.id.my_action_radio2).performClick();
		waitFor(() -> pageText(my, 2).contains("没有报名的相关活动！"));
	}

	@Test
	public void failedLoadOffersRetryThatReloadsThePages() throws Exception {
		signInBySms("13800000032");
		signUp("1");
		// no network: the requests fail and are not retried
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// bossUrl is a static field, so it is saved together with the network info and both are
		// put back before the retry.
		String bossUrl = MyApplication.bossUrl;
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		final MyActionActivity my = Robolectric.buildActivity(MyActionActivity.class, new Intent(app, MyActionActivity.class))
				.setup().visible().get();
		waitFor(() -> pageText(my, 0).contains("加载失败"));

		shadowOf(network).setActiveNetworkInfo(connected);
		MyApplication.bossUrl = bossUrl;
		// The retry button sits inside the failed page, so it is found through page and not
		// through the activity.
		page(my, 0).findViewById(R.id.loading_fail_retry_button).performClick();
		waitFor(() -> pageText(my, 0).contains("北欧家具节"));
	}
}
