/*
 * Runs registration end to end under Robolectric. The login screen starts RegistActivity for a
 * result; the rules link opens a page that loads a bundled HTML asset; the code button makes the
 * test server issue an SMS code, which the test reads back and types in. A success finishes with
 * result code 256 and writes the login into the keeconfig prefs, and the login screen then routes
 * on to MyActionActivity. A phone that is already registered and a too-short password are both
 * refused, and neither leaves anything on the server. signIn is shared with other tests to fake a
 * login.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 29: register with phone, code and password; the rules page. */
public class RegistActivityTest extends ServerTestBase {


	/** Stores a registered user's login in prefs as the app's login does. */
	public static void signIn(Context context, String phone) {
		// Writes the same keys and server-issued token that a successful registration writes, so
		// screens reading keeconfig treat the phone as logged in. commit writes synchronously, so
		// the next screen sees them.
		int uid = server.uidOf(phone);
		context.getSharedPreferences("keeconfig", Context.MODE_PRIVATE).edit().putString("user_name", phone)
				.putString("token", server.tokenOf(uid)).putInt("uid", uid).putBoolean("isLogined", true).commit();
	}


	private static void type(RegistActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void newPhoneRegistersAndTheLoginScreenRoutesOn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(app, LoginActivity.class).putExtra("login_transfor", 0)).setup().get();
		login.findViewById(R.id.login_regist_bn).performClick();
		Intent ask = nextStarted(login);
		final RegistActivity reg = Robolectric.buildActivity(RegistActivity.class, ask).setup().get();

		reg.findViewById(R.id.regist_regist_rule).performClick();
		Intent rules = nextStarted(reg);
		RegistRuleActivity rule = Robolectric.buildActivity(RegistRuleActivity.class, rules).setup().get();
		assertEquals("file:///android_asset/regist_rule.html",
				shadowOf((WebView) rule.findViewById(R.id.webView1)).getLastLoadedUrl());

		type(reg, R.id.regist_phone_edit, "13900000001");
		final Button getKey = (Button) reg.findViewById(R.id.regist_getkey_btn);
		getKey.performClick();
		// Both conditions are needed: the code must exist on the server, and the button must show
		// its countdown, matched as 5, a digit and s (50s–59s).
		waitFor(() -> server.lastCode("13900000001") != null && getKey.getText().toString().matches("5\\ds"));
		type(reg, R.id.regist_key_edit, server.lastCode("13900000001"));
		type(reg, R.id.regist_password_edit, "abc12345");
		reg.findViewById(R.id.regist_regist_bn).performClick();
		waitFor(reg::isFinishing);

		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		// 256 is the code fed back to the login screen below, which makes that screen finish and
		// open MyActionActivity.
		assertEquals(256, shadowOf(reg).getResultCode());
		SharedPreferences prefs = app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		int uid = server.uidOf("13900000001");
		assertEquals(uid, prefs.getInt("uid", -1));
		assertEquals(server.tokenOf(uid), prefs.getString("token", ""));
		assertEquals("13900000001", prefs.getString("user_name", ""));
		assertTrue(prefs.getBoolean("isLogined", false));

		shadowOf(login).receiveResult(ask, 256, null);
		assertTrue(login.isFinishing());
		assertEquals(MyActionActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void registeredPhoneAndBadPasswordAreRefused() throws Exception {
		registerUser("13900000002", "first123");
		final RegistActivity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(reg, R.id.regist_phone_edit, "13900000002");
		reg.findViewById(R.id.regist_getkey_btn).performClick();
		waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		// No code is stored for the registered phone, so the refusal comes before any code is
		// issued.
		assertNull(server.lastCode("13900000002"));

		type(reg, R.id.regist_phone_edit, "13900000003");
		type(reg, R.id.regist_key_edit, "123456");
		type(reg, R.id.regist_password_edit, "abc12");
		reg.findViewById(R.id.regist_regist_bn).performClick();
		// abc12 has 5 characters, one short of the 6–20 range. The check is synchronous, with no
		// wait, and no account is created for the new phone (uidOf gives -1).
		assertEquals("请设置密码为6~20位字符", ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());
		assertEquals(-1, server.uidOf("13900000003"));
	}
}
