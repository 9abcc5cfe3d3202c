/*
 * Exercises the 3D scene activity from opening to leaving. It covers the first load with its
 * download and second load from cache, the camera buttons and the rocking pad, the rule that marks
 * a scene loaded, the quit dialog without a network, saving after login, sharing, head tracking in
 * VR mode, and the pad's redraw thread. open and loaded wait until the progress view is gone, and
 * loaded also records the progress texts seen on the way. confirm and touch drive dialogs and the
 * pad.
 */
package com.velterix.scene3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.ExitActivity;
import com.velterix.common.LoadedConfigStore;
import com.velterix.location.AppUtils;
import com.velterix.model.DesignSolution;
import com.velterix.user.LoginActivity;
import com.velterix.user.MyDecorateActivity;
import com.velterix.view.sliding.RockingSurfaceView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;

/** The 3D scene viewer opened from a design's "体验". */
public class MainActivityTest extends ServerTestBase {

	/**
	 * Every test binds AudioService to a real service instance first, because opening a scene
	 * binds to it.
	 */
	@Before
	public void bindMusicService() {
		AudioService service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}


	/** Opens the design in 3D as the card's "体验" does, the window focused; waits until the scene is loaded. */
	private MainActivity open(String designNo) throws Exception {
		MainActivity scene = Robolectric.buildActivity(MainActivity.class, sceneIntent(designNo)).setup().windowFocusChanged(true).get();
		loaded(scene);
		return scene;
	}


	/** Writes a scene file of ten meshes for design no, with the first present of them on disk. */
	private static void localScene(String no, int present) throws Exception {
		// The scene lives under the scenes directory named after the design number; for example,
		// localScene("T7", 7) writes t.tw4 with lines "mesh m0.msh" to "mesh m9.msh" and creates
		// empty models/m0.msh to models/m6.msh.
		File dir = new File(AppUtils.getScenesDir() + no);
		new File(dir, "models").mkdirs();
		StringBuilder tw4 = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			tw4.append("mesh m").append(i).append(".msh\n");
			if (i < present) {
				new FileOutputStream(new File(dir, "models/m" + i + ".msh")).close();
			}
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "t.tw4"));
		out.write(tw4.toString().getBytes("UTF-8"));
		out.close();
	}

	/** Waits until the progress view is gone; returns the progress texts shown on the way. */
	private static List<String> loaded(MainActivity scene) throws Exception {
		final TextView text = (TextView) scene.findViewById(R.id.progressBar1_tv);
		final List<String> seen = new ArrayList<String>();
		waitFor(() -> {
			// A text is added only if it has not been seen yet, so the list holds each distinct
			// progress text once, in the order it was first seen.
			if (!seen.contains(text.getText().toString())) {
				seen.add(text.getText().toString());
			}
			return scene.findViewById(R.id.progress_view).getVisibility() == View.GONE;
		});
		return seen;
	}

	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// One helper confirms either dialog layout: it clicks dialog_exit_ok when that button is
		// present and shown, and dialog_exit_ok1 otherwise.
		View ok = dialog.findViewById(R.id.dialog_exit_ok);
		(ok != null && ok.isShown() ? ok : dialog.findViewById(R.id.dialog_exit_ok1)).performClick();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now; the event has a single pointer at x, y in the
		// view's coordinates with metaState 0.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void designOpensIn3dAndItsButtonsDriveTheCamera() throws Exception {
		Intent intent = sceneIntent("D1001");
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity scene = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		List<String> seen = loaded(scene);
		System.out.println("progress: " + seen);
		// The first open downloads the scene, so the last progress text seen starts with the
		// download prefix.
		assertTrue(seen.toString(), seen.get(seen.size() - 1).startsWith("下载中... "));
		File dir = new File(AppUtils.getScenesDir() + "D1001");
		// All ten meshes are on disk, which is more than the 70 percent that the mesh test below
		// requires, so the design is marked loaded.
		assertEquals(10, new File(dir, "models").list().length);
		assertTrue(new File(dir, "D1001.xml").exists());
		assertTrue(LoadedConfigStore.getInstance().isLoaded("D1001"));
		assertTrue(KeeLib.isRoaming());

		// Switching auto run off ends roaming and shows the rocking pad.
		scene.findViewById(R.id.to_autoRun).performClick();
		assertFalse(KeeLib.isRoaming());
		View pad = scene.findViewById(R.id.rocking_view);
		assertTrue(pad.isShown());
		// A drag from the pad's centre to its left edge gives a positive getMove(13), and lifting
		// the finger sets it back to 0.
		touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f);
		touch(pad, MotionEvent.ACTION_MOVE, 0, pad.getHeight() / 2f);
		assertTrue(KeeLib.getMove(13) > 0);
		touch(pad, MotionEvent.ACTION_UP, 0, pad.getHeight() / 2f);
		assertEquals(0, KeeLib.getMove(13));
		// The camera is moved away first so that to_getOrigin has something to reset; only x is
		// checked.
		KeeLib.MoveToPosition(new float[]{120, 0, 40});
		scene.findViewById(R.id.to_getOrigin).performClick();
		assertEquals(0f, KeeLib.GetCameraCurrentPosition()[0], 0f);
		scene.findViewById(R.id.to_airspace).performClick();
		assertTrue(KeeLib.isBirdView());
		scene.findViewById(R.id.to_airspace).performClick();
		assertFalse(KeeLib.isBirdView());
		scene.findViewById(R.id.to_allshow).performClick();
		assertTrue(KeeLib.isAllShown());
		screenshot(scene, "scene3d");

		// Resetting confirms the dialog and goes through ExitActivity with reset true, and
		// ExitActivity then starts MainActivity again.
		scene.findViewById(R.id.to_reSetScene).performClick();
		confirm();
		Intent exit = nextStarted(scene);
		assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("reset", false));
		assertTrue(scene.isFinishing());
		ExitActivity reset = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
		MainActivity again = Robolectric.buildActivity(MainActivity.class, nextStarted(reset)).setup().get();
		seen = loaded(again);
		// The second load reads the files already on disk, so no download text appears.
		assertFalse(seen.toString(), seen.toString().contains("下载中"));

		again.findViewById(R.id.to_return).performClick();
		confirm();
		// Returning also goes through the exit intent, but with reset false.
		assertFalse(nextStarted(again).getBooleanExtra("reset", true));
		assertTrue(again.isFinishing());
	}

	@Test
	public void withoutNetworkTheLoadingSceneOffersToQuit() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network, the quit dialog is already showing right after setup.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, sceneIntent("D1002")).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(screenText(dialog.getWindow().getDecorView()), screenText(dialog.getWindow().getDecorView()).contains("退出"));
		confirm();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy(); // its progress thread stops with it
	}

	@Test
	public void sceneIsMarkedLoadedOnlyWithMoreThanSeventyPercentOfItsMeshes() throws Exception {
		// Seven of ten meshes is exactly 70 percent, not more, so T7 must stay unmarked; eight of
		// ten is 80 percent, so T8 must be marked loaded.
		for (int present : new int[]{7, 8}) {
			String no = "T" + present;
			localScene(no, present);
			DesignSolution design = new DesignSolution();
			design.setSolutionNo(no);
			design.setTw4("t.tw4");
			design.setTw4Name("t");
			// openScene starts MainActivity by intent; the test takes that intent from the app and
			// builds the activity from it.
			AppUtils.openScene(app, design, ImageLoader.getInstance());
			MainActivity scene = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			loaded(scene);
			waitFor(() -> true);
			assertEquals(no, present > 7, LoadedConfigStore.getInstance().isLoaded(no));
		}
	}

	@Test
	public void savedSceneIsUploadedAfterLoginAndReopensFromMyDesigns() throws Exception {
		MainActivity scene = open("D1002");
		scene.findViewById(R.id.to_save).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(scene).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
		// Saving as a guest asks for LoginActivity; the login's result code 8 is fed back so the
		// scene goes on with the save.
		assertEquals(8, logInOnScreen(ask.intent, "13900000015"));
		shadowOf(scene).receiveResult(ask.intent, 8, null);
		waitFor(() -> "保存场景成功".equals(ShadowToast.getTextOfLatestToast()));

		final MyDecorateActivity mine = Robolectric.buildActivity(MyDecorateActivity.class).setup().get();
		final android.widget.ListView list = (android.widget.ListView) mine.findViewById(R.id.my_decorate_listView);
		waitFor(() -> screenText(list).contains("阳光花园B户型·现代简约"));
		assertEquals(1, list.getAdapter().getCount());
		// Drains the intents started so far, so that the next one read is the one from the
		// experience button.
		while (nextStarted(mine) != null) {
			// the login screen asked for before
		}
		list.getChildAt(0).findViewById(R.id.homepage_experence_btn).performClick();
		waitFor(() -> shadowOf(mine).peekNextStartedActivity() != null);
		Intent reopen = nextStarted(mine);
		// The reopened scene names the saved file, and that file is on disk under the design's
		// directory.
		assertEquals("custom_sunshine_b.wnw", reopen.getStringExtra("scenename"));
		assertTrue(new File(AppUtils.getScenesDir() + "D1002/custom_sunshine_b.wnw").exists());
		MainActivity again = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
		loaded(again);

		// Once the user's token is expired on the server, saving again must fail.
		server.expireToken(server.uidOf("13900000015"));
		again.findViewById(R.id.to_save).performClick();
		waitFor(() -> "保存场景失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void panoramaIsSharedWithTheUploadsReplyAndAnAbandonedShareIsDropped() throws Exception {
		// Platform.shared collects what is shared; it is cleared before and after the test so that
		// no other test sees its entries.
		Platform.shared.clear();
		MainActivity scene = open("D1001");
		View share = scene.findViewById(R.id.to_share);
		share.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.share_popup_qq).performClick();
		// Cancelling the first share's dialog abandons that share; the cover view, the last child
		// of content, must then be hidden.
		ShadowDialog.getLatestDialog().cancel();
		android.view.ViewGroup content = (android.view.ViewGroup) scene.findViewById(android.R.id.content);
		final View cover = content.getChildAt(content.getChildCount() - 1);
		waitFor(() -> cover.getVisibility() == View.GONE);

		share.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.share_popup_wechat).performClick();
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		waitFor(() -> true);
		System.out.println(Platform.shared);
		// Only the second share is recorded, so the abandoned first one left nothing behind.
		assertEquals(1, Platform.shared.size());
		assertTrue(Platform.shared.get(0), Platform.shared.get(0).startsWith("Wechat title=阳光花园A户型·北欧暖居 text=浅色木作与布艺搭配"));
		// The share url points under the server's files/share360/ path, taken from the upload's
		// reply.
		assertTrue(Platform.shared.get(0), Platform.shared.get(0).contains(" url=" + server.bossUrl() + "files/share360/"));
		Platform.shared.clear();
	}

	@Test
	public void vrModeTurnsTheViewWithTheHeadset() throws Exception {
		// mode3d is set before the activity is built; in this mode the function layout stays
		// hidden.
		app.mode3d = 4097;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, sceneIntent("D1003")).setup();
		MainActivity scene = controller.get();
		loaded(scene);
		assertFalse(scene.findViewById(R.id.function_llayout).isShown());
		assertTrue(KeeLib.isRoaming());
		// After a pause and resume, roaming is off.
		controller.pause().resume();
		assertFalse(KeeLib.isRoaming());
		// A unit quaternion whose two nonzero parts are sin 22.5° and cos 22.5°; while the
		// activity runs it reaches getAngle unchanged.
		float[] turned = {0f, 0.3826834f, 0f, 0.9238795f};
		MojingHeadTracker.feed(turned);
		org.junit.Assert.assertArrayEquals(turned, KeeLib.getAngle(), 1e-6f);
		controller.pause().stop();
		// After stop, the tracker feed no longer reaches KeeLib, so the angle keeps the y value
		// from the last feed.
		MojingHeadTracker.feed(new float[]{0, 0, 0, 1});
		assertEquals(0.3826834f, KeeLib.getAngle()[1], 1e-6f);
		controller.destroy();
		// The static tracker is reset so later tests start without its state.
		MojingHeadTracker.reset();
	}

	/** True once the thread is seen running (not waiting for work) within a short while. */
	private static boolean seenRunning(Thread thread) {
		// Samples the state up to 100000 times without sleeping, so a thread that runs only
		// briefly between waits is still likely to be caught RUNNABLE.
		for (int i = 0; i < 100000; i++) {
			if (thread.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void padStopsRedrawingWhenItsSurfaceIsDestroyedAndStartsAgainWithANewOne() throws Exception {
		MainActivity scene = open("D1002");
		RockingSurfaceView pad = (RockingSurfaceView) scene.findViewById(R.id.rocking_view);
		Field field = RockingSurfaceView.class.getDeclaredField("drawHandler");
		field.setAccessible(true);
		// The pad redraws on the looper thread behind its drawHandler, and that thread's state
		// shows whether it is drawing or idle.
		Thread drawing = ((Handler) field.get(pad)).getLooper().getThread();

		pad.surfaceCreated(pad.getHolder());
		// The result is kept in a variable and asserted only after surfaceDestroyed, so the
		// surface is released even when the check fails.
		boolean redrawing = seenRunning(drawing);
		pad.surfaceDestroyed(pad.getHolder());
		assertTrue("no redrawing with the surface", redrawing);
		// After a 100 ms grace period, 50 samples taken 5 ms apart must never find the thread
		// running.
		Thread.sleep(100);
		for (int i = 0; i < 50; i++) {
			assertFalse("still redrawing after the surface went", drawing.getState() == Thread.State.RUNNABLE);
			Thread.sleep(5);
		}

		// A second surface must start the redrawing again on the same thread.
		pad.surfaceCreated(pad.getHolder());
		redrawing = seenRunning(drawing);
		pad.surfaceDestroyed(pad.getHolder());
		assertTrue("no redrawing with a new surface", redrawing);
	}
}
