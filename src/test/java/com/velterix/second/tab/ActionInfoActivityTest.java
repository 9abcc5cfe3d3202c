/*
 * Drives the event detail screen against the test server. Each test builds the activity from an
 * intent carrying the event id under "aid" and waits for loaded data to reach the views. It then
 * clicks and checks the next started intent or the latest toast. The open helper returns only once
 * the shop name field has text, so later lookups see a filled screen. Sign-up checks depend on
 * login state, and the tests rely on a signInBySms login still holding for the clicks after it.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.ServerTestBase;
import com.velterix.model.GoodsItem;
import com.velterix.scene3d.R;
import com.velterix.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Event detail: details, its goods, the call button and the sign-up button's state. */
public class ActionInfoActivityTest extends ServerTestBase {

	/**
	 * Builds, creates and shows the detail for one event id, then blocks until the store name view
	 * has text. Callers treat that as the point where the detail reply has been bound and any
	 * detail field can be read.
	 */
	private ActionInfoActivity open(String aid) throws Exception {
		Intent intent = new Intent(app, ActionInfoActivity.class).putExtra("aid", aid);
		final ActionInfoActivity info = Robolectric.buildActivity(ActionInfoActivity.class, intent).setup().visible().get();
		waitFor(() -> ((TextView) info.findViewById(R.id.actioninfo_store_name)).length() > 0);
		return info;
	}


	@Test
	public void detailShowsEventAndGoodsCallsAndSignsUpAfterLogin() throws Exception {
		ActionInfoActivity info = open("1");
		final ListView goods = (ListView) info.findViewById(R.id.actioninfo_tab2_myListView);
		// Waits for exactly two goods rows, the count event 1 has on the test server, before the
		// screen text is read.
		waitFor(() -> goods.getChildCount() == 2);
		String text = screenText(info.getWindow().getDecorView());
		System.out.println(text);
		// Each expected string is asserted on its own with itself as the message, so a failure
		// names the missing text.
		for (String shown : new String[] { "举办单位: 城东家居馆", "东湖路18号", "活动中", "全场北欧家具八折", "北欧布艺三人沙发", "实木圆形茶几", "立即报名" }) {
			assertTrue(shown, text.contains(shown));
		}

		// Registers a resolvable dialer for exactly the dial intent the phone button is expected
		// to send, so a lookup of that intent finds a handler; only the tel URI of the started
		// intent is compared.
		Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0571-88880001"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.example.dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
		info.findViewById(R.id.actioninfo_phone).performClick();
		assertEquals(dial.getData(), nextStarted(info).getData());

		// Clicking the first goods row must open the goods detail with that row's id, which is
		// 1001 for event 1.
		goods.getChildAt(0).performClick();
		Intent next = nextStarted(info);
		assertEquals(GoodsInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("goods_id"));

		Button signUp = (Button) info.findViewById(R.id.actioninfo_sigunup_button);
		// While logged out, sign-up leads to the login screen rather than the sign-up form.
		signUp.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(info).getComponent().getClassName());
		signInBySms("13800000011");
		// After login the same button opens the sign-up form, passing the event id and the state
		// value "3" that the detail sends for event 1.
		signUp.performClick();
		next = nextStarted(info);
		assertEquals(ActionSignActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("actionId"));
		assertEquals("3", next.getStringExtra("action_state"));
	}

	@Test
	public void signUpButtonFollowsTheEventsState() throws Exception {
		// Each pair is an event id and the button text expected for it. Only id 2 goes on to
		// login; every other case must repeat its text as a toast and start nothing.
		String[][] cases = { { "2", "立即报名" }, { "3", "报名已结束" }, { "5", "报名未开始" }, { "6", "报名人数已满" } };
		for (String[] c : cases) {
			ActionInfoActivity info = open(c[0]);
			Button signUp = (Button) info.findViewById(R.id.actioninfo_sigunup_button);
			// The event id is the assertion message, so a failing case names itself.
			assertEquals(c[0], c[1], signUp.getText().toString());
			signUp.performClick();
			if (c[0].equals("2")) {
				// open, logged out: login first
				assertEquals(LoginActivity.class.getName(), nextStarted(info).getComponent().getClassName());
			} else {
				assertEquals(c[1], ShadowToast.getTextOfLatestToast());
				assertNull(nextStarted(info));
			}
		}
		// an event without sign-up hides the button
		assertEquals(View.GONE, open("4").findViewById(R.id.actioninfo_sigunup_button).getVisibility());

		// signed up: the user's own sign-ups come with the detail
		signInBySms("13800000012");
		// Signs up for event 1 by building the form directly with the extras the detail sends. The
		// coupon code appearing is taken as the server having recorded it, so the detail opened
		// next must show 已报名 and refuse a second sign-up.
		Intent intent = new Intent(app, ActionSignActivity.class).putExtra("actionId", "1").putExtra("action_state", "3");
		ActionSignActivity sign = Robolectric.buildActivity(ActionSignActivity.class, intent).setup().get();
		sign.findViewById(R.id.action_signup_sigunup_bn).performClick();
		final TextView code = (TextView) sign.findViewById(R.id.action_signup_Couponcode);
		waitFor(() -> code.length() > 0);
		ActionInfoActivity info = open("1");
		Button signUp = (Button) info.findViewById(R.id.actioninfo_sigunup_button);
		assertEquals("已报名", signUp.getText().toString());
		signUp.performClick();
		assertEquals("您已报名", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(info));
	}

	/**
	 * Item 0 is set to status "3" and item 1 to "1". The memory cache is cleared and both image
	 * views are emptied, so rebinding must load both images anew. Pausing ImageLoader holds those
	 * loads until notifyDataSetChanged has rebound both rows, so the first image arrives after the
	 * second row is bound. The grey filter must still follow each row's own item.
	 */
	@Test
	public void offShelfGoodsImageIsGreyWhenItLoadsAfterTheNextRowIsBound() throws Exception {
		ActionInfoActivity info = open("1");
		final ListView goods = (ListView) info.findViewById(R.id.actioninfo_tab2_myListView);
		waitFor(() -> goods.getChildCount() == 2);
		// the first goods is off the shelf, the second on sale; their images load anew, and only
		// once both rows are bound
		((GoodsItem) goods.getAdapter().getItem(0)).setStatus("3");
		((GoodsItem) goods.getAdapter().getItem(1)).setStatus("1");
		// Without clearing the memory cache the images could come from memory at bind time, and
		// the late-arrival case would never happen.
		ImageLoader.getInstance().clearMemoryCache();
		final ImageView first = (ImageView) goods.getChildAt(0).findViewById(R.id.designinfo_tab3_listview_item_imageView);
		final ImageView second = (ImageView) goods.getChildAt(1).findViewById(R.id.designinfo_tab3_listview_item_imageView);
		first.setImageDrawable(null);
		second.setImageDrawable(null);
		// Loads requested during the rebind queue up here and start only when resume is called.
		ImageLoader.getInstance().pause();
		((BaseAdapter) goods.getAdapter()).notifyDataSetChanged();
		waitFor(() -> true);
		ImageLoader.getInstance().resume();
		waitFor(() -> first.getDrawable() != null && second.getDrawable() != null);
		settle();
		assertTrue(isGrey(first));
		assertFalse(isGrey(second));
	}

	/**
	 * Samples one pixel at a quarter of the width and half the height, and counts it grey when its
	 * largest and smallest channels differ by at most 2. For example (120,121,122) spreads 2 and
	 * is grey; (200,80,40) spreads 160 and is not. A drawable other than BitmapDrawable makes the
	 * cast throw ClassCastException.
	 */
	private static boolean isGrey(ImageView image) {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int pixel = bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 2);
		int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
		return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) <= 2;
	}

	@Test
	public void unknownEventSaysSoAndClosesOnConfirm() throws Exception {
		// Does not use open, because an unknown event never fills the store name; it waits for a
		// showing dialog instead.
		Intent intent = new Intent(app, ActionInfoActivity.class).putExtra("aid", "99");
		final ActionInfoActivity info = Robolectric.buildActivity(ActionInfoActivity.class, intent).setup().visible().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(screenText(dialog.getWindow().getDecorView()).contains("该活动已不存在"));
		// Confirming the dialog's OK button must finish the activity.
		dialog.findViewById(R.id.dialog_exit_ok1).performClick();
		assertTrue(info.isFinishing());
	}
}
