/*
 * Exercises the login screen's SMS-code and WeChat paths against the test server, with the
 * login_transfor extra choosing what follows a success. Each login that succeeds is checked in the
 * keeconfig preferences: the user name, a uid the server knows, a token equal to the server's, and
 * the logged-in flag. It is then checked through the next screen started or the result code set.
 * askCode is the shared first step for the SMS tests. resetSignIn clears the WeChat user set
 * through Platform, so one test's sign-in cannot carry into the next.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;

/** Jobs 26 and 27: log in with an SMS code or with WeChat, routed by login_transfor. */
public class LoginActivityTest extends ServerTestBase {

	@After
	public void resetSignIn() {
		Platform.setUser(null);
	}

	/**
	 * Builds the login screen through full setup with the given transfer value. With 2 the tests
	 * expect MyCollectionActivity to start next, with 0 MyActionActivity, and with 3 a result code
	 * of 3.
	 */
	private LoginActivity open(int transfer) {
		Intent it = new Intent(app, LoginActivity.class).putExtra("login_transfor", transfer);
		return Robolectric.buildActivity(LoginActivity.class, it).setup().get();
	}

	private static void type(LoginActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
	}

	private String askCode(final LoginActivity login, final String phone) throws Exception {
		type(login, R.id.login_getkey_edit, phone);
		final Button getKey = (Button) login.findViewById(R.id.login_getkey_btn);
		getKey.performClick();
		// The label regex accepts 50s through 59s, so the wait ends only once the server holds a
		// code and the countdown has started; the button must stay disabled during it.
		waitFor(() -> server.lastCode(phone) != null && getKey.getText().toString().matches("5\\ds"));
		assertFalse(getKey.isEnabled());
		return server.lastCode(phone);
	}

	@Test
	public void smsCodeLogsInWritesPrefsAndOpensTheScreenThatAsked() throws Exception {
		final LoginActivity login = open(2);
		String code = askCode(login, "13800000001");
		type(login, R.id.login_input_key_edit, code);
		login.findViewById(R.id.login_login).performClick();
		waitFor(login::isFinishing);

		int uid = server.uidOf("13800000001");
		assertTrue(uid > 0);
		assertEquals("13800000001", prefs().getString("user_name", ""));
		assertEquals(uid, prefs().getInt("uid", -1));
		assertEquals(server.tokenOf(uid), prefs().getString("token", ""));
		assertTrue(prefs().getBoolean("isLogined", false));
		assertEquals(MyCollectionActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void emptyPhoneAndWrongCodeAreRefusedThenTheSignupButtonLogsIn() throws Exception {
		final LoginActivity login = open(3);
		login.findViewById(R.id.login_getkey_btn).performClick();
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

		String code = askCode(login, "13800000002");
		// Appending a digit makes the code wrong while keeping the real one for the retry below.
		type(login, R.id.login_input_key_edit, code + "9");
		login.findViewById(R.id.login_login).performClick();
		waitFor(() -> "手机验证码输入错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(prefs().getBoolean("isLogined", false));
		// After a refusal the login button must be enabled again, or the retry could not be
		// clicked.
		assertTrue(login.findViewById(R.id.login_login).isEnabled());

		// the second button sends the same login; its reply must be taken too
		type(login, R.id.login_input_key_edit, code);
		login.findViewById(R.id.login_signup).performClick();
		waitFor(login::isFinishing);
		assertEquals(3, shadowOf(login).getResultCode());
		assertEquals(server.uidOf("13800000002"), prefs().getInt("uid", -1));
	}

	@Test
	public void thePhoneAndCodeGoOnlyToTheAppItself() throws Exception {
		final LoginActivity login = open(2);
		String code = askCode(login, "13800000003");
		type(login, R.id.login_input_key_edit, code);
		login.findViewById(R.id.login_login).performClick();
		waitFor(login::isFinishing);
		Intent sent = null;
		// Keeps the last broadcast with the login action; the asserts require it to carry the code
		// and to be addressed to this app's package only.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("keeshow.login.broadcast.action".equals(intent.getAction())) {
				sent = intent;
			}
		}
		assertEquals(code, sent.getStringExtra("key"));
		assertEquals(app.getPackageName(), sent.getPackage());
	}

	@Test
	public void weChatSignInLogsInThroughTheServerAndCancelIsReported() throws Exception {
		final LoginActivity login = open(0);
		login.findViewById(R.id.login_wx_login_bn).performClick();
		// With no Platform user set, the WeChat click is expected to report a cancel and leave the
		// screen open.
		waitFor(() -> "已取消登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("openid", "wx-open-1");
		user.put("unionid", "wx-union-1");
		user.put("nickname", "小禾");
		user.put("headimgurl", server.bossUrl() + "files/img/wx1.png");
		// Once a user map is set, the same click must log in through the server, storing the
		// nickname as user name and 3 as login_sorce.
		Platform.setUser(user);
		login.findViewById(R.id.login_wx_login_bn).performClick();
		waitFor(login::isFinishing);

		assertEquals("小禾", prefs().getString("user_name", ""));
		assertEquals(3, prefs().getInt("login_sorce", -1));
		assertTrue(prefs().getBoolean("isLogined", false));
		int uid = prefs().getInt("uid", -1);
		assertTrue(uid > 0);
		assertEquals(server.tokenOf(uid), prefs().getString("token", ""));
		assertEquals(MyActionActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}
}
