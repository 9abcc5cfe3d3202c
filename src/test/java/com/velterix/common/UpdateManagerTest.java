/*
 * Covers the update offer the tab activity makes once it is running. startApp goes from the splash
 * to a visible tab activity, and offered() waits until the latest dialog is a showing
 * UpdateDialog. The first test presses update, waits for the finished state and compares the saved
 * APK byte for byte with what the server serves. It then checks the install intent. The second
 * test switches the server's forced flag: a forced offer cannot be cancelled and hides the select
 * buttons, while a cancelled normal offer is replaced by a new dialog after pause and resume.
 */
package com.velterix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.velterix.ServerTestBase;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;
import com.velterix.tab.TabMainActivity;
import com.velterix.view.sliding.UpdateDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app update: the tabs ask for the version on resume; a newer one is offered, downloaded with progress and installed. */
public class UpdateManagerTest extends ServerTestBase {

	/**
	 * The server is static and shared by the class's tests, so the forced flag is cleared to keep
	 * it from reaching the next test.
	 */
	@After
	public void resetServer() {
		server.setForcedUpdate(false);
	}

	private static ActivityController<TabMainActivity> startApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return Robolectric.buildActivity(TabMainActivity.class, nextStarted(splash)).setup().visible();
	}

	private static UpdateDialog offered() throws Exception {
		// Checking both the type and isShowing skips other dialogs and closed ones; the offer
		// appears only after the version reply passes through the main looper.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing());
		return (UpdateDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionIsDownloadedWithProgressAndInstalled() throws Exception {
		TabMainActivity tabs = startApp().get();
		final UpdateDialog dialog = offered();
		assertEquals("发现新版本 1.1.0", dialog.titleView.getText().toString());
		assertEquals("修复已知问题，优化场景加载速度", dialog.tipView.getText().toString());
		assertEquals(View.GONE, dialog.forceUpdateButton.getVisibility());

		dialog.updateButton.performClick();
		// The download runs off the main thread and posts its progress, so the main looper runs
		// until the finished button appears.
		waitFor(() -> dialog.experienceOkButton.getVisibility() == View.VISIBLE);
		assertEquals("下载完成", dialog.titleView.getText().toString());
		assertEquals("100%", dialog.downPercentView.getText().toString());
		File apk = new File(AppUtils.getAppDir(), "1.1.0.apk");
		// The URL comes from the version info the app stored, so the comparison is against the
		// exact file the app fetched.
		InputStream served = new URL(app.getVersionInfo().get("download")).openStream();
		assertArrayEquals(readAll(served), Files.readAllBytes(apk.toPath()));

		dialog.experienceOkButton.performClick();
		Intent install = nextStarted(tabs);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void forcedUpdateOffersOnlyUpdateAndACancelledOneIsOfferedAgainOnResume() throws Exception {
		server.setForcedUpdate(true);
		ActivityController<TabMainActivity> forced = startApp();
		UpdateDialog dialog = offered();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.VISIBLE, dialog.forceUpdateButton.getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.update_dialog_select_rlayout).getVisibility());
		// A non-cancelable dialog is dismissed directly, and the activity is destroyed so that it
		// takes no part in the second half.
		dialog.dismiss();
		forced.pause().stop().destroy();

		server.setForcedUpdate(false);
		ActivityController<TabMainActivity> tabs = startApp();
		final Dialog first = offered();
		assertTrue(shadowOf(first).isCancelable());
		first.findViewById(R.id.update_dialog_select_cancel).performClick();
		assertFalse(first.isShowing());
		// Resuming makes the tabs ask for the version again; assertNotSame proves a new dialog was
		// made rather than the cancelled one being shown again.
		tabs.pause().resume();
		assertNotSame(first, offered());
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1, then closes the stream.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
