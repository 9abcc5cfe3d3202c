/*
 * Covers the account-and-password login screen: success, refusals, an email account containing a
 * plus sign, and a broadcast sent from another package. A successful login finishes the screen
 * with result code 257. It also writes uid, token, user name and the logged-in flag to keeconfig.
 * When the screen was opened from LoginActivity with transfer 5, that screen finishes and starts
 * MyDecorateActivity once it receives the result. Refusals are read through refusal, which resets
 * the toast record first, so each call returns only the toast produced by its own click.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.velterix.ServerTestBase;
import com.velterix.scene3d.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 28: log in with account and password (MD5, 6–20 characters). */
public class LoginWnwActivityTest extends ServerTestBase {

	private static void fill(LoginWnwActivity a, String account, String password) {
		((EditText) a.findViewById(R.id.login_wnw_account_edit)).setText(account);
		((EditText) a.findViewById(R.id.login_wnw_password_edit)).setText(password);
	}

	/** Clicks login and waits for the toast it gives. */
	private static String refusal(LoginWnwActivity a, String account, String password) throws Exception {
		ShadowToast.reset();
		fill(a, account, password);
		a.findViewById(R.id.login_wnw_login_bn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void accountAndPasswordLogInAndTheLoginScreenRoutesOn() throws Exception {
		int uid = registerUser("13600000001", "pass1234");
		registerUser("13600000002", "other999");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(app, LoginActivity.class).putExtra("login_transfor", 5)).setup().get();
		// Clicking this button on LoginActivity only starts LoginWnwActivity. The Intent it
		// started is kept, so the result can later be delivered back against it.
		login.findViewById(R.id.login_wnw_login_bn).performClick();
		Intent ask = nextStarted(login);
		final LoginWnwActivity wnw = Robolectric.buildActivity(LoginWnwActivity.class, ask).setup().get();

		fill(wnw, "13600000001", "pass1234");
		wnw.findViewById(R.id.login_wnw_login_bn).performClick();
		waitFor(wnw::isFinishing);

		assertEquals(257, shadowOf(wnw).getResultCode());
		SharedPreferences prefs = app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		assertEquals(uid, prefs.getInt("uid", -1));
		assertEquals(server.tokenOf(uid), prefs.getString("token", ""));
		assertEquals("13600000001", prefs.getString("user_name", ""));
		assertTrue(prefs.getBoolean("isLogined", false));

		// Hands the result to LoginActivity as the framework would after the child finishes; this
		// is what triggers its routing.
		shadowOf(login).receiveResult(ask, 257, null);
		assertTrue(login.isFinishing());
		assertEquals(MyDecorateActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void badLengthWrongPasswordAndUnknownAccountAreRefused() throws Exception {
		registerUser("13600000003", "pass1234");
		LoginWnwActivity wnw = Robolectric.buildActivity(LoginWnwActivity.class).setup().get();
		// pass1 has 5 characters and the next password 21, both outside 6 to 20, so both get the
		// same refusal as a wrong password. pass12345 differs from the registered pass1234 by one
		// extra character.
		assertEquals("账号或密码输入错误", refusal(wnw, "13600000003", "pass1"));
		assertEquals("账号或密码输入错误", refusal(wnw, "13600000003", "pass1234pass1234pass1"));
		assertEquals("账号未注册", refusal(wnw, "13600000009", "pass1234"));
		assertEquals("账号或密码输入错误", refusal(wnw, "13600000003", "pass12345"));
		assertFalse(wnw.isFinishing());
		// Uses a null default, so after four refusals the token key must not exist at all.
		assertNull(app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE).getString("token", null));
	}

	@Test
	public void anEmailAccountWithAPlusLogsInAndTheAccountAndPasswordGoOnlyToTheAppItself() throws Exception {
		int uid = registerUser("13600000004", "pass1234");
		server.setEmail(uid, "li+home@example.com");
		final LoginWnwActivity wnw = Robolectric.buildActivity(LoginWnwActivity.class).setup().get();
		ShadowToast.reset();
		fill(wnw, "li+home@example.com", "pass1234");
		wnw.findViewById(R.id.login_wnw_login_bn).performClick();
		// Waiting for either outcome lets the next line tell them apart: any toast here means the
		// plus sign broke the login.
		waitFor(() -> wnw.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(257, shadowOf(wnw).getResultCode());
		assertEquals(uid, app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE).getInt("uid", -1));
		Intent sent = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("keeshow.get.login.wnw.broadcast.action".equals(intent.getAction())) {
				sent = intent;
			}
		}
		assertEquals("li+home@example.com", sent.getStringExtra("account"));
		assertEquals(app.getPackageName(), sent.getPackage());
	}

	@Test
	public void aResultFromAnotherAppLogsNobodyIn() throws Exception {
		LoginWnwActivity wnw = Robolectric.buildActivity(LoginWnwActivity.class).setup().get();
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "com.example.other";
		otherApp.applicationInfo = new ApplicationInfo();
		otherApp.applicationInfo.packageName = otherApp.packageName;
		// Gives the installed package a data directory under this app's cache dir, for the context
		// created from it below.
		otherApp.applicationInfo.dataDir = new File(app.getCacheDir(), otherApp.packageName).getPath();
		shadowOf(app.getPackageManager()).installPackage(otherApp);
		Context other = app.createPackageContext(otherApp.packageName, 0);
		// The broadcast claims a successful login for an account, but it comes from the other
		// package's context. The screen must therefore stay open and keeconfig must stay empty.
		other.sendBroadcast(new Intent("keeshow.to.login.wnw.result.broadcast.action")
				.putExtra("result", true).putExtra("account", "13600000005"));
		settle();
		assertFalse(wnw.isFinishing());
		SharedPreferences prefs = app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("isLogined", false));
		assertNull(prefs.getString("user_name", null));
	}
}
