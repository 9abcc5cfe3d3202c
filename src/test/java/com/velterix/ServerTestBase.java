package com.velterix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.velterix.common.MyApplication;
import com.velterix.download.DownloadThread;
import com.velterix.location.AppUtils;
import com.velterix.network.http.ResponseCallback;
import com.velterix.network.http.RequestManager;
import com.velterix.network.http.HttpRequest;
import com.velterix.parser.XmlListParser;
import com.velterix.scene3d.R;
import com.velterix.user.LoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.tab.TabMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, started in-process on a free
 * loopback port; the app's server settings are pointed at it before each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ServerTestBase {

	/**
	 * There is one server per test class, started and stopped around all of that class's tests.
	 */
	protected static StubServer server;
	protected MyApplication app;

	@BeforeClass
	public static void startServer() {
		// Port 0 lets the system pick a free port.
		server = StubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Filled by the lifecycle callback registered in pointAppAtServer.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Lets the app's work end, then destroys what a test left open and ends its NetworkManager's
	 * workers, so that no screen's replies or threads reach into the next test.
	 */
	@After
	public void destroyActivities() throws Exception {
		// Replies still in flight land first; otherwise they would reach screens already torn
		// down.
		settle();
		// ShadowActivity keeps the controller in a private field. Closing through it runs the
		// whole remaining lifecycle.
		Field field = ShadowActivity.class.getDeclaredField("controller");
		field.setAccessible(true);
		for (Activity activity : activities) {
			if (!activity.isDestroyed()) {
				((ActivityController<?>) field.get(shadowOf(activity))).close();
			}
		}
		// Work started by the teardown itself ends here, before the workers' loopers quit.
		settle();
		for (Handler handler : workers()) {
			// quitSafely still runs the messages already due, then ends the thread.
			handler.getLooper().quitSafely();
		}
		// windows left showing (dialogs, popups) go too, so that no frame of theirs runs in the next test
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (View view : windows.getWindowViews()) {
			windows.removeView(view, true);
		}
	}

	@Before
	public void pointAppAtServer() throws Exception {
		// Static fields keep their values from one test to the next, so every test starts as a
		// fresh launch.
		TabMainActivity.activityRunning = false;
		MyApplication.bossUrl = server.bossUrl();
		MyApplication.baseUrl = server.baseUrl();
		MyApplication.d360Url = server.d360Url();
		MyApplication.timeUrl = server.timeUrl();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// Records every Activity the test creates so destroyActivities can close it.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				activities.add(activity);
			}
			public void onActivityStarted(Activity activity) {
			}
			public void onActivityResumed(Activity activity) {
			}
			public void onActivityPaused(Activity activity) {
			}
			public void onActivityStopped(Activity activity) {
			}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
			public void onActivityDestroyed(Activity activity) {
			}
		});
		// NetworkManager's worker threads make their handlers as they start; requests wait for them
		Field field = MyApplication.class.getDeclaredField("networkManager");
		field.setAccessible(true);
		networkManager = field.get(app);
		// A null handler means that worker thread has not started its looper yet.
		waitFor(() -> !workers().contains(null));
	}

	/**
	 * Static because workers and settled are static. It holds the current test's manager, set in
	 * pointAppAtServer.
	 */
	private static Object networkManager;

	/** The handlers of NetworkManager's worker threads (null where a thread has not made its own yet). */
	private static List<Handler> workers() throws Exception {
		List<Handler> handlers = new ArrayList<Handler>();
		// Every Handler-typed field counts as a worker, so a worker added to NetworkManager is
		// covered here without change.
		for (Field field : networkManager.getClass().getDeclaredFields()) {
			if (field.getType() == Handler.class) {
				field.setAccessible(true);
				handlers.add((Handler) field.get(networkManager));
			}
		}
		return handlers;
	}

	/**
	 * True when none of the app's own work is under way: NetworkManager's workers wait with nothing
	 * due, RequestManager's pool runs nothing, no scene is being loaded, downloaded or captured, and
	 * the main looper has nothing due.
	 */
	private static boolean settled() throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// These threads have no looper to check, so while any of them exists the app is busy.
			if (thread instanceof DownloadThread || thread.getName().equals("KeeLoader") || thread.getName().equals("KeeCapture")) {
				return false;
			}
		}
		for (Handler handler : workers()) {
			if (!shadowOf(handler.getLooper()).isIdle()) {
				return false;
			}
		}
		Field field = RequestManager.class.getDeclaredField("executor");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(RequestManager.getInstance());
		// Settled only when the pool is empty and the main looper has nothing due.
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/**
	 * Holds every NetworkManager worker but the named one (a field of NetworkManager), so that a screen
	 * takes that worker's reply first; release them with releaseWorkers. Some screens read a state
	 * (whether an item is collected) from the status the last reply left, one field all workers share.
	 */
	public static List<Looper> holdWorkersBut(String worker) throws Exception {
		List<Looper> held = new ArrayList<Looper>();
		for (Field field : networkManager.getClass().getDeclaredFields()) {
			// The name must match a field exactly; an unknown name holds every worker.
			if (field.getType() == Handler.class && !field.getName().equals(worker)) {
				field.setAccessible(true);
				held.add(((Handler) field.get(networkManager)).getLooper());
				// Messages posted to a paused looper wait until releaseWorkers unpauses it.
				shadowOf(held.get(held.size() - 1)).pause();
			}
		}
		return held;
	}

	public static void releaseWorkers(List<Looper> held) {
		for (Looper looper : held) {
			shadowOf(looper).unPause();
		}
	}

	/** Runs the main looper until the app's own work is done: no request under way, no reply waiting. */
	public static void settle() throws Exception {
		// Gives up after the 15 seconds of waitFor.
		waitFor(ServerTestBase::settled);
	}

	/** Runs the main looper until the condition holds (background threads answer through it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Waits 15 seconds of real time, polling every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs only what is due now; the clock does not move, so delayed messages wait (see
			// waitWithClock).
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper with the clock moving on, so delayed retries and countdowns come due; the
	 * clock moves a second only once the app's work of the second before is done.
	 */
	public static void waitWithClock(Callable<Boolean> condition) throws Exception {
		// At most 60 steps, so 60 seconds of the app's clock. Each step may take up to 15 real
		// seconds in settle.
		for (int i = 0; i < 60; i++) {
			settle();
			if (condition.call()) {
				return;
			}
			// Moves the looper's clock one second, so messages due within it run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		throw new AssertionError("timed out waiting");
	}

	/** Reads a URL's body: arranges server state through its own endpoints. */
	public static String fetch(String url) throws Exception {
		// The delimiter "\\A" makes the whole stream one token. An empty body gives no token,
		// hence "".
		Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		String body = in.hasNext() ? in.next() : "";
		in.close();
		return body;
	}

	/** Registers a user through the server's own endpoints; returns its uid. */
	public static int registerUser(String phone, String password) throws Exception {
		// The code must be requested first; registration then uses the code the server last sent
		// to that phone. The password goes as its md5.
		fetch(server.bossUrl() + "VerificationCode?shoujihao=" + phone);
		fetch(server.bossUrl() + "MobileRegister?shoujihao=" + phone + "&code=" + server.lastCode(phone)
				+ "&pwd=" + AppUtils.md5(password));
		return server.uidOf(phone);
	}

	/** Logs in with an SMS code through the app's own requests, as LoginActivity does; returns "&uid=..&token=..". */
	public String signInBySms(final String phone) throws Exception {
		// Sends the same broadcasts LoginActivity sends: one asks for a code, the second logs in
		// with it.
		app.sendBroadcast(new Intent("keeshow.login.getkey.broadcast.action").putExtra("PhoneNumber", phone));
		waitFor(() -> server.lastCode(phone) != null);
		app.sendBroadcast(new Intent("keeshow.login.broadcast.action").putExtra("PhoneNumber", phone)
				.putExtra("key", server.lastCode(phone)));
		// The login is complete once the app has stored its logged-in flag.
		waitFor(() -> app.getSharedPreferences("keeconfig", Context.MODE_PRIVATE).getBoolean("isLogined", false));
		int uid = server.uidOf(phone);
		return "&uid=" + uid + "&token=" + server.tokenOf(uid);
	}

	/** The intent a design card's "体验" sends (AppUtils.cacheSceneThumbnail), for a design as the server lists it. */
	public Intent sceneIntent(String designNo) throws Exception {
		InputStream in = new URL(MyApplication.bossUrl + "getDesignSolutionByNo?designId=" + designNo).openStream();
		// Only the first design in the reply is used.
		app.currentScene = XmlListParser.parseDesignSolutions(in).get(0);
		in.close();
		AppUtils.cacheSceneThumbnail(app, app.currentScene, ImageLoader.getInstance());
		// getNextStartedActivity removes the intent it returns; a later call gives the next one,
		// or null.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Logs in on the login screen that was asked for, with the SMS code; returns its result code. */
	public int logInOnScreen(Intent ask, final String phone) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, ask).setup().get();
		((EditText) login.findViewById(R.id.login_getkey_edit)).setText(phone);
		login.findViewById(R.id.login_getkey_btn).performClick();
		waitFor(() -> server.lastCode(phone) != null);
		((EditText) login.findViewById(R.id.login_input_key_edit)).setText(server.lastCode(phone));
		login.findViewById(R.id.login_login).performClick();
		// The screen finishes itself once the login reply arrives.
		waitFor(login::isFinishing);
		return shadowOf(login).getResultCode();
	}

	/** A finger drags the view down far enough to arm its pull-to-refresh, then lets go. */
	public static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp. The finger goes down at y 10 and moves in 100-pixel
		// steps: y 30, 130, … 1030, 11 moves and 1020 pixels in all.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 1030; y += 100) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1030, 0));
	}

	/** The child of the group that shows the text. */
	public static View childWithText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (screenText(group.getChildAt(i)).contains(text)) {
				return group.getChildAt(i);
			}
		}
		// Throws rather than returning null, so the failure names the missing text.
		throw new AssertionError("nothing shows " + text);
	}

	/** Uploads a scene with the goods placed in it, as the 3D screen's 保存 does (userMatchDesign with the scene file). */
	public void saveScene(String user, String designNo, String goodsIds, String bytes) throws Exception {
		File file = new File(app.getFilesDir(), designNo + ".wnw");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes.getBytes("UTF-8"));
		out.close();
		HttpRequest request = RequestManager.getInstance().createRequest(HttpRequest.HttpMethod.POST);
		// user is the "&uid=..&token=.." that signInBySms returns.
		request.setUrl(MyApplication.bossUrl + "userMatchDesign?type=2&goods_ids=" + goodsIds + "&designId=" + designNo + user);
		Map<String, Object> files = new HashMap<String, Object>();
		files.put("upfile", file);
		request.setFiles(files);
		// An array so the callback can set it. A failure message lands in the same slot, so the
		// assert below prints it.
		final String[] reply = new String[1];
		RequestManager.getInstance().send(request, new ResponseCallback<String>() {
			@Override
			public void onSuccess(String response) {
				reply[0] = response;
			}

			@Override
			public void onFailure(String message) {
				reply[0] = message;
			}
		});
		waitFor(() -> reply[0] != null);
		// The upload counts only when the reply carries status "0".
		assertTrue(reply[0], reply[0].contains("\"status\":\"0\""));
	}

	/** The texts that the visible views show, one a line. */
	public static String screenText(View view) {
		StringBuilder sb = new StringBuilder();
		collectText(view, sb);
		return sb.toString();
	}

	private static void collectText(View view, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree, visible children included.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Saves what the activity shows as a PNG under target/. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, and the decor view measures 0 before
		// layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory the tests run in.
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Takes the intent out of the queue; a second call gives the next one.
	 */
	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
