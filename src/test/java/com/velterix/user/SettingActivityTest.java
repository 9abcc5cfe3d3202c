/*
 * Checks the settings screen in three flows. Reached from the tab host's fifth tab, its first list
 * item opens IntroduceActivity, and home finishes it and returns the tabs to the first. Logout
 * asks in a dialog and only on confirm clears the login from keeconfig, empties the user's token
 * on the test server and opens LoginActivity, leaving other prefs and other users untouched. The
 * logout broadcast carries the uid and is addressed to the app's own package, and a later
 * connectivity broadcast leaves NetworkManager logged out with no stored token.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.velterix.ServerTestBase;
import com.velterix.network.NetworkManager;
import com.velterix.scene3d.R;
import com.velterix.tab.TabMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 35: settings — about, home, and logout on confirm. */
public class SettingActivityTest extends ServerTestBase {

	@Test
	public void aboutOpensTheIntroductionAndHomeGoesToTheFirstTab() throws Exception {
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class,
				new Intent(app, TabMainActivity.class).putExtra("startFrom", 0)).setup().visible().get();
		final TabHost host = (TabHost) tabs.findViewById(R.id.main_tabhost);
		host.setCurrentTab(4);
		waitFor(() -> host.getCurrentTab() == 4);
		tabs.findViewById(R.id.my_setting).performClick();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, nextStarted(tabs)).setup().get();
		// With nobody signed in, the logout button exists but is invisible.
		assertEquals(View.INVISIBLE, setting.findViewById(R.id.setting_loginout).getVisibility());

		shadowOf((ListView) setting.findViewById(R.id.lst_setting_info)).performItemClick(0);
		assertEquals(IntroduceActivity.class.getName(), nextStarted(setting).getComponent().getClassName());

		setting.findViewById(R.id.setting_home).performClick();
		assertTrue(setting.isFinishing());
		// Finishing happens within the click; the tab host's switch back to tab 0 is waited for.
		waitFor(() -> host.getCurrentTab() == 0);
	}

	@Test
	public void logoutAsksFirstThenDropsTheServerTokenAndTheLoginKeepingSettings() throws Exception {
		final int uid = registerUser("13500000001", "pass1234");
		int other = registerUser("13500000002", "pass5678");
		RegistActivityTest.signIn(app, "13500000001");
		final SharedPreferences prefs = app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		// mode_3d stands as an unrelated setting that logout must keep; 4097 only needs to differ
		// from the default 0 used when it is read back.
		prefs.edit().putInt("mode_3d", 4097).commit();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		View logout = setting.findViewById(R.id.setting_loginout);
		assertEquals(View.VISIBLE, logout.getVisibility());

		logout.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and keeps both the screen and the login.
		dialog.findViewById(R.id.dialog_exit_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(setting.isFinishing());
		assertTrue(prefs.getBoolean("isLogined", false));

		logout.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_ok).performClick();
		assertTrue(setting.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted(setting).getComponent().getClassName());
		assertFalse(prefs.getBoolean("isLogined", true));
		// The server's token turns empty only after the request completes, so it is polled. The
		// uid pref is removed, reading back as the default -1, while mode_3d and the second user's
		// token stay.
		waitFor(() -> "".equals(server.tokenOf(uid)));
		assertEquals(-1, prefs.getInt("uid", -1));
		assertEquals(4097, prefs.getInt("mode_3d", 0));
		assertFalse(server.tokenOf(other).isEmpty());
	}

	@Test
	public void theLogoutGoesOnlyToTheAppAndANetworkChangeAfterItFindsNoLogin() throws Exception {
		final int uid = registerUser("13500000003", "pass1234");
		signInBySms("13500000003");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_loginout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_ok).performClick();
		waitFor(() -> "".equals(server.tokenOf(uid)));
		Intent sent = null;
		// The last matching broadcast is kept if several were sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("keeshow.loginout.broadcast.action".equals(intent.getAction())) {
				sent = intent;
			}
		}
		assertEquals(uid, sent.getIntExtra("uid", -1));
		// A package set on the intent restricts delivery to this app's receivers.
		assertEquals(app.getPackageName(), sent.getPackage());
		settle();

		// A connectivity change after logout must not bring a login back.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertFalse(NetworkManager.isLoggedIn);
		assertNull(app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE).getString("token", null));
	}
}
