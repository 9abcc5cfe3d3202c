/*
 * Covers the sign-up form. The signUp helper builds the form with the extras the event detail
 * sends and presses confirm, so each test begins once the request has been triggered. The outcome
 * is then read from the coupon code view, the toasts and the success layout's visibility. The
 * failure test points the static MyApplication.bossUrl at a closed local port and puts the saved
 * value back after the wait.
 */
package com.velterix.second.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.user.MyActionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign-up: a logged-in user gets a code; signing again says so; a failed request is no success. */
public class ActionSignActivityTest extends ServerTestBase {


	/** Opens the sign-up for an event as the event detail does, and presses 确认报名. */
	private ActionSignActivity signUp(String actionId) {
		// action_state is always "3" here, the value ActionInfoActivityTest expects the detail to
		// pass for event 1.
		Intent intent = new Intent(app, ActionSignActivity.class).putExtra("actionId", actionId).putExtra("action_state", "3");
		ActionSignActivity sign = Robolectric.buildActivity(ActionSignActivity.class, intent).setup().visible().get();
		// Confirm is pressed before returning, so callers only wait for the result.
		sign.findViewById(R.id.action_signup_sigunup_bn).performClick();
		return sign;
	}

	@Test
	public void loggedInUserGetsACodeAndASecondSignUpSaysAlreadySigned() throws Exception {
		signInBySms("13800000021");
		final ActionSignActivity sign = signUp("1");
		final TextView code = (TextView) sign.findViewById(R.id.action_signup_Couponcode);
		waitFor(() -> code.length() > 0);
		String text = screenText(sign.getWindow().getDecorView());
		System.out.println(text);
		// The code must be exactly eight digits and must also appear in the screen text.
		assertTrue(text, code.getText().toString().matches("\\d{8}") && text.contains(code.getText()));
		assertEquals("您已成功报名！", ShadowToast.getTextOfLatestToast());

		// OK must open MyActionActivity with int extra state 3 and finish the form.
		sign.findViewById(R.id.action_signup_ok_bn).performClick();
		Intent next = nextStarted(sign);
		assertEquals(MyActionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("state", -1));
		assertTrue(sign.isFinishing());

		// A second sign-up for the same event and user must show the already-signed message and
		// hide the code view.
		final ActionSignActivity again = signUp("1");
		final View root = again.getWindow().getDecorView();
		waitFor(() -> screenText(root).contains("您已报名，无需重新报名"));
		assertEquals(View.GONE, again.findViewById(R.id.action_signup_Couponcode).getVisibility());
	}

	@Test
	public void failedRequestIsNotReadAsSuccess() throws Exception {
		signInBySms("13800000022");
		String bossUrl = MyApplication.bossUrl;
		// Port 1 on the loopback address gets no answer, so the sign-up request fails; the saved
		// URL is put back once the failure toast appears.
		MyApplication.bossUrl = "http://127.0.0.1:1/api/";
		final ActionSignActivity sign = signUp("2");
		waitFor(() -> "报名失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		MyApplication.bossUrl = bossUrl;
		// After a failure the success layout stays hidden, confirm stays enabled for another try,
		// and the form stays open.
		assertEquals(View.GONE, sign.findViewById(R.id.action_signup_succeed_rlayout).getVisibility());
		assertTrue(sign.findViewById(R.id.action_signup_sigunup_bn).isEnabled());
		assertFalse(sign.isFinishing());
	}
}
