/*
 * Exercises the "My" tab (index 4) against the test server, using users registered and signed in
 * for the test and the "keeconfig" preferences. The profile test checks the server's user on the
 * tab, then runs the avatar flow: it answers the gallery pick and the crop with faked results and
 * waits for the new head URL, the server's copy and the file saved locally. The VR test shows that
 * switching on is refused without a gyroscope and stored with one. The stale-token test expires
 * the token on the server while the tabs show another tab, and expects the relogin dialog when tab
 * 4 reloads, leading to login. NetworkManager.requestCode is static, so it is reset after each
 * test.
 */
package com.velterix.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velterix.ServerTestBase;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.scene3d.R;
import com.velterix.user.ConfirmDialog;
import com.velterix.user.LoginActivity;
import com.velterix.user.RegistActivityTest;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Job 31 (profile, avatar, VR switch on the "My" tab) and job 4 (relogin on a stale token). */
public class MyFragmentTest extends ServerTestBase {

	@After
	public void resetStatus() {
		// requestCode is a static field and outlives the activity, so -1 is put back for the next
		// test.
		NetworkManager.requestCode = -1;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
	}

	/**
	 * Tab 4 is selected directly on the TabHost, and the method waits until the switch is done.
	 */
	private TabMainActivity myTab() throws Exception {
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class,
				new Intent(app, TabMainActivity.class).putExtra("startFrom", 0)).setup().visible().get();
		final TabHost host = (TabHost) tabs.findViewById(R.id.main_tabhost);
		host.setCurrentTab(4);
		waitFor(() -> host.getCurrentTab() == 4);
		return tabs;
	}

	@Test
	public void profileShowsTheServersUserAndANewAvatarFromTheGalleryIsUploadedAndShown() throws Exception {
		// registerUser returns the new user's id, which later identifies the avatar path.
		final int uid = registerUser("13400000001", "pass1234");
		// A second user exists so that the profile shown must be the signed-in one, not just any
		// user on the server.
		registerUser("13400000002", "pass5678");
		RegistActivityTest.signIn(app, "13400000001");
		final TabMainActivity tabs = myTab();
		// A non-empty head URL in the preferences shows that the profile reply has been handled.
		waitFor(() -> !prefs().getString("user_headUrl", "").isEmpty());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.my_user_info).getVisibility());
		assertEquals("13400000001", ((TextView) tabs.findViewById(R.id.user_phone)).getText().toString());

		tabs.findViewById(R.id.my_logo_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.headimage_gallery).performClick();
		Intent pick = nextStarted(tabs);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// receiveResult hands the faked gallery result to the activity as if the picker had
		// returned.
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = nextStarted(tabs);
		assertEquals(picked, crop.getData());
		// A solid 60×60 bitmap is passed as the crop result's "data" extra.
		Bitmap cropped = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(tabs).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		// The uploaded avatar's URL holds the user's id followed by an underscore after
		// "/avatar/".
		waitFor(() -> prefs().getString("user_headUrl", "").contains("/avatar/" + uid + "_"));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		String head = prefs().getString("user_headUrl", "");
		// The part of the URL from "avatar/" on is the key under which the server stored the
		// upload.
		assertNotNull(server.uploaded(head.substring(head.indexOf("avatar/"))));
		// The local copy is named after the URL's last path segment, inside the "user" folder of
		// the data directory.
		final File shown = new File(AppUtils.getDataDir() + "user", head.substring(head.lastIndexOf('/') + 1));
		waitFor(shown::exists);
	}

	@Test
	public void vrSwitchNeedsAGyroscopeAndIsKeptInPrefs() throws Exception {
		TabMainActivity tabs = myTab();
		ToggleButton vr = (ToggleButton) tabs.findViewById(R.id.my_vr_toggleButton);
		vr.performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals("对不起，您的设备不支持陀螺仪，无法使用魔镜模式", ((TextView) tip.findViewById(R.id.describle)).getText());
		assertFalse(vr.isChecked());
		// A refused switch writes nothing, so the key is absent from the preferences.
		assertFalse(prefs().contains("mode_3d"));
		tip.findViewById(R.id.my_vr_tipdialog_okBn).performClick();

		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		vr.performClick();
		assertTrue(vr.isChecked());
		// Switching on stores the same value in the preferences and in the application's mode3d
		// field.
		assertEquals(4097, prefs().getInt("mode_3d", 0));
		assertEquals(4097, app.mode3d);
		// The my_mojing view also switches the mode off, unchecking the toggle and storing 4096.
		tabs.findViewById(R.id.my_mojing).performClick();
		assertFalse(vr.isChecked());
		assertEquals(4096, prefs().getInt("mode_3d", 0));
		assertEquals(4096, app.mode3d);

		// a tab opened on the device with a gyroscope: switching on shows how to use the headset
		myTab().findViewById(R.id.my_vr_toggleButton).performClick();
		// With a gyroscope present, a newly opened tab's toggle shows the headset instructions
		// instead of the refusal.
		assertEquals("您已开启VR虚拟现实体验模式，请戴上暴风魔镜进行体验。",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.describle)).getText().toString());
	}

	/** The relogin dialog among those shown (the tabs' update offer may show too). */
	private static Dialog relogin() {
		// Returns the first ConfirmDialog among the shown dialogs that is still showing, or null
		// if there is none yet.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ConfirmDialog && dialog.isShowing()) {
				return dialog;
			}
		}
		return null;
	}

	@Test
	public void staleTokenShowsTheReloginDialogWhichOpensLogin() throws Exception {
		int uid = registerUser("13400000003", "pass1234");
		RegistActivityTest.signIn(app, "13400000003");
		final TabMainActivity tabs = myTab();
		final TabHost host = (TabHost) tabs.findViewById(R.id.main_tabhost);
		// Leaving tab 4 first means that selecting it again, after the token expires, starts a new
		// request that meets the stale token.
		host.setCurrentTab(2);
		settle(); // every other request of the start is answered: a later one would reset the status the reply leaves
		// The token is expired only after the start-up requests are answered, so the next
		// authenticated request gets the stale-token reply.
		server.expireToken(uid);
		host.setCurrentTab(4);
		waitWithClock(() -> relogin() != null);
		Dialog relogin = relogin();
		assertEquals("登录已失效，请重新登录", ((TextView) relogin.findViewById(R.id.dialog_text)).getText().toString());
		// With the relogin dialog showing, the tab shows my_user_info1 rather than the signed-in
		// profile.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.my_user_info1).getVisibility());
		relogin.findViewById(R.id.dialog_exit_ok).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());
		// Confirming both starts login and closes the dialog.
		assertFalse(relogin.isShowing());
	}
}
