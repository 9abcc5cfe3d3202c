/*
 * Drives NetworkManager end to end through broadcasts. Each test sends a request intent the way a
 * screen does, waits for the reply action that NetworkManager broadcasts, then checks the reply
 * extras and the lists and fields filled on MyApplication. The ask and listen helpers register
 * receivers that keep the received intent in a one-element array, which the anonymous receivers
 * can write and the test thread can poll. Later tests change what the manager sees: a closed port
 * as bossUrl, no active network, no mobile radio, and a manager rebuilt with an older SDK_INT.
 */
package com.velterix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.common.PageTitles;
import com.velterix.model.DesignSolution;
import com.velterix.model.GoodsCategory;
import com.velterix.parser.XmlListParser;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The broadcast bus as the screens use it: a keeshow.get.* broadcast in, NetworkManager's worker
 * calls ApiClient against the stand-in server, the MyApplication field filled and the reply out.
 */
public class NetworkManagerTest extends ServerTestBase {

	/** Sends the request as a screen does and returns the reply NetworkManager broadcasts. */
	private Intent ask(Intent request, String replyAction) throws Exception {
		// A one-element array is used because the anonymous receiver can only capture effectively
		// final locals; the slot stays null until the reply arrives.
		final Intent[] reply = new Intent[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reply[0] = intent;
			}
		};
		// The receiver is registered before the request is sent, so a reply broadcast at once is
		// not missed; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		app.registerReceiver(receiver, new IntentFilter(replyAction), Context.RECEIVER_NOT_EXPORTED);
		app.sendBroadcast(request);
		waitFor(() -> reply[0] != null);
		// Unregistering once the reply is in means later asks for the same action do not leave
		// extra receivers writing into old slots.
		app.unregisterReceiver(receiver);
		return reply[0];
	}

	/** Keeps the last broadcast of the given action in the returned slot. */
	private Intent[] listen(String action) {
		final Intent[] reply = new Intent[1];
		// Unlike the receiver in ask, this one stays registered for the rest of the test, and each
		// later broadcast of the action overwrites the slot; tests set the slot back to null
		// before waiting again.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reply[0] = intent;
			}
		}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		return reply;
	}

	private Intent get(String action) {
		// For example, get("get.goodsinfo") gives "keeshow.get.goodsinfo.broadcast.action"; reply
		// actions are written out in full at each call instead.
		return new Intent("keeshow." + action + ".broadcast.action");
	}

	@Test
	public void goodsCatalogueFillsCategoriesTypesSearchDetailShopsAndTemplates() throws Exception {
		assertTrue(ask(get("get.goodssearch.category"), "keeshow.to.goodssearch.category.broadcast.action").getBooleanExtra("result", false));
		// The first category is checked by name, and the loop below shows that no category with a
		// goods count of "0" is kept.
		assertEquals("家具", app.goodsCategories.get(0).getName());
		for (GoodsCategory category : app.goodsCategories) {
			assertFalse(category.getGoodsNum().equals("0")); // the empty 建材 is dropped
		}

		// The type request names the category by goods_category_id, and its result lands in
		// categoryMap under that same id, "1" here.
		ask(get("get.goodssearch.type").putExtra("goods_category_id", "1"), "keeshow.to.goodssearch.type.broadcast.action");
		assertEquals(2, app.categoryMap.get("1").size());
		assertEquals("沙发", app.categoryMap.get("1").get(0).getBrands().get(0).getName());

		Intent keyReply = ask(get("get.key.goods").putExtra("keyWord", "沙发").putExtra("type", 17).putExtra("page", 1),
				"keeshow.to.fresh.key.goods.broadcast.action");
		assertEquals("沙发", keyReply.getStringExtra("keyWord"));
		assertEquals(2, app.keyGoodsList.size());
		assertEquals("3999", app.keyGoodsList.get(0).getLowestPrice());
		// A keyword with no matches leaves keyGoodsList empty, which shows the list is replaced on
		// each reply rather than appended to.
		ask(get("get.key.goods").putExtra("keyWord", "没有这个").putExtra("type", 17).putExtra("page", 1),
				"keeshow.to.fresh.key.goods.broadcast.action");
		assertEquals(0, app.keyGoodsList.size());

		ask(get("get.searchgoods.data").putExtra("goods_type_id", "112").putExtra("type", 17).putExtra("page", 1),
				"keeshow.to.searchgoods.fresh.broadcast.action");
		assertEquals(3, app.goodsItems.size());

		assertTrue(ask(get("get.goodsinfo").putExtra("goods_id", "1001"), "keeshow.to.goodsinfo.fresh.broadcast.action")
				.getBooleanExtra("result", false));
		assertEquals("北欧布艺三人沙发", app.goodsDetail.getTitle());
		assertEquals(3, app.goodsDetail.getImageUrls().size());
		assertEquals(1, NetworkManager.getRequestCode()); // a guest: not collected

		ask(get("get.goodsstore").putExtra("goods_id", "1001"), "keeshow.to.goodsstore.fresh.broadcast.action");
		assertEquals(2, app.shops.size());
		assertEquals("城东家居馆", app.shops.get(0).getName());

		// get.recomgoods takes no extras, and its reply action name does not follow the request
		// name, so the reply action is spelled out here.
		ask(get("get.recomgoods"), "keeshow.to.setgoodsdata.broadcast.action");
		assertEquals(2, app.goodsModes.size());
		assertTrue(app.goodsModes.get(0).getTemplates().size() > 1);
	}

	@Test
	public void designCatalogueFillsFiltersListsDetailAndHomeCaches() throws Exception {
		// With -1 in every filter, at least three designs come back and designStyles is filled;
		// the next call sets building_id to 2, and every design returned then carries the same
		// building name.
		ask(get("get.filterdesign").putExtra("building_id", "-1").putExtra("house_type_id", "-1").putExtra("plate_type_id", "-1")
				.putExtra("plate_style_id", "-1").putExtra("TYPE", 17).putExtra("page", 1), "keeshow.to.changedesign.broadcast.action");
		assertTrue(app.sceneDesigns.size() >= 3);
		assertEquals(3, app.designStyles.size());
		ask(get("get.filterdesign").putExtra("building_id", "2").putExtra("house_type_id", "-1").putExtra("plate_type_id", "-1")
				.putExtra("plate_style_id", "-1").putExtra("TYPE", 17).putExtra("page", 1), "keeshow.to.changedesign.broadcast.action");
		assertEquals("D1003", app.sceneDesigns.get(0).getSolutionNo());
		for (DesignSolution design : app.sceneDesigns) {
			assertEquals("滨江一号", design.getBuildingName());
		}

		ask(get("get.buildhouse"), "keeshow.to.fresh.buildhouse.broadcast.action");
		assertEquals(3, app.houseTypes.size());
		assertEquals(2, app.buildings.size());
		assertEquals(2, app.buildings.get(0).getUnits().size());

		assertTrue(ask(get("get.designinfo").putExtra("design_solution_no", "D1001"), "keeshow.to.designinfo.fresh.broadcast.action")
				.getBooleanExtra("result", false));
		assertEquals("阳光花园A户型·北欧暖居", app.scenes.get(0).getTitle());
		assertEquals(3, app.extraBannerUrls.size());
		// Asking for the design info also writes a room cache file named after the design number
		// under PageTitles.cacheDir.
		assertTrue(new File(PageTitles.cacheDir + "/ROOM/D1001_ROOM").exists());

		ask(get("get.searchdesign.data").putExtra("house_type_id", "102"), "keeshow.to.searchdesign.fresh.broadcast.action");
		assertEquals("D1002", app.designList.get(0).getSolutionNo());
		for (DesignSolution design : app.designList) {
			assertEquals("B户型", design.getHouseName());
		}

		// the home tab asks once and gets the hot house types and featured designs back
		final Intent[] design = listen("keeshow.to.home.recomdesign.broadcast.action");
		ask(get("get.home.recomaction"), "keeshow.to.home.recomhouse.broadcast.action");
		waitFor(() -> design[0] != null && app.homeActions.size() > 0); // and the banner's events
		assertEquals(3, app.homeHouses.size());
		assertEquals("阳光花园", app.homeHouses.get(0).getBuildingName());
		assertEquals(2, app.homeDesigns.size());
		// The home house types are also cached to the file H_02, and parsing that file with
		// XmlListParser gives the same three entries as homeHouses.
		assertEquals(3, XmlListParser.parseHouseTypes(new FileInputStream(PageTitles.cacheDir + "/H_02")).size());
	}

	private static long retriesLogged() {
		// Counts the log lines under tag yy with exactly this message; the retry test reads each
		// such line as one resend.
		return ShadowLog.getLogsForTag("yy").stream().filter(log -> log.msg.equals("重新发送消息")).count();
	}

	@Test
	public void unreachableServerIsRetriedThreeTimesThreeSecondsApartThenFails() throws Exception {
		// Binding to port 0 takes a free port, and closing it at once leaves a URL whose
		// connections are refused.
		ServerSocket socket = new ServerSocket(0);
		MyApplication.bossUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/api/";
		socket.close();

		final Intent[] reply = listen("keeshow.to.goodssearch.category.broadcast.action");
		app.sendBroadcast(get("get.goodssearch.category"));
		for (int retry = 1; retry <= 3; retry++) { // each failed try is sent again once the clock has moved 3 s on
			final int n = retry;
			// The nth log line must appear before the clock is moved on, and no reply may be out
			// yet, because the failure reply only follows the last retry.
			waitFor(() -> retriesLogged() == n);
			assertNull(reply[0]);
			// Moving the main looper 3 seconds on lets the delayed resend run; without this step
			// the next retry would never be sent.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		waitFor(() -> reply[0] != null);
		// After three resends, the failure reply is broadcast with result false, and no fourth
		// resend is logged.
		assertEquals(3, retriesLogged());
		assertFalse(reply[0].getBooleanExtra("result", true));

		// without a network there is no retry
		reply[0] = null;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the request fails at once: the reply is false and the resend
		// count stays at 3.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(get("get.goodssearch.category"));
		waitFor(() -> reply[0] != null);
		assertFalse(reply[0].getBooleanExtra("result", true));
		assertEquals(3, retriesLogged());
	}

	@Test
	public void aNetworkChangeWithoutMobileRadioAndWifiOffLeavesNoNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a WiFi-only device
		assertFalse(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
		// The state is set to a nonzero value first, so that the reset to 0 on the connectivity
		// broadcast is visible.
		NetworkManager.networkState = 256;
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// settle is used here because there is no reply broadcast to wait for.
		settle();
		assertEquals(0, NetworkManager.networkState);
	}

	/**
	 * Makes the app's NetworkManager again as on a device before Android 13 (the host is newer) and
	 * puts it in place of the one the app made.
	 */
	private void useNetworkManagerBeforeAndroid13() throws Exception {
		// The app's own manager registered a MyBroadCastReceiver; it is unregistered so that only
		// the rebuilt manager answers requests.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver instanceof NetworkManager.MyBroadCastReceiver) {
				app.unregisterReceiver(wrapper.broadcastReceiver);
			}
		}
		Field appField = MyApplication.class.getDeclaredField("networkManager");
		appField.setAccessible(true);
		// The looper behind every Handler-typed field of the old manager is quit safely, so its
		// worker threads finish their queued work and stop.
		for (Field field : NetworkManager.class.getDeclaredFields()) {
			if (field.getType() == Handler.class) {
				field.setAccessible(true);
				((Handler) field.get(appField.get(app))).getLooper().quitSafely();
			}
		}
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is changed only around the constructor, S_V2 being the last level below Android
		// 13, and it is restored in finally so the rest of the test runs on the host level even if
		// the constructor throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
		try {
			appField.set(app, new NetworkManager(app));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		final Object manager = appField.get(app);
		// The static networkManager in ServerTestBase is pointed at the new instance too, so the
		// base class works with the manager that now serves requests.
		ReflectionHelpers.setStaticField(ServerTestBase.class, "networkManager", manager);
		// Waits until every Handler field of the new manager is non-null, so no request is sent
		// before its workers are in place.
		waitFor(() -> {
			for (Field field : NetworkManager.class.getDeclaredFields()) {
				field.setAccessible(true);
				if (field.getType() == Handler.class && field.get(manager) == null) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void beforeAndroid13RequestsAreTakenOnlyFromSendersWithTheAppsPermission() throws Exception {
		useNetworkManagerBeforeAndroid13();
		// A request from the app itself, which still holds its own permission, is answered as
		// before.
		assertTrue(ask(get("get.goodssearch.category"), "keeshow.to.goodssearch.category.broadcast.action").getBooleanExtra("result", false));

		// a sender without the app's permission (another app) is not heard
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Leaving INTERNET as the only granted permission makes the app look like a sender without
		// its own permission, so the rebuilt manager's receiver should ignore the request.
		info.requestedPermissions = new String[] {"android.permission.INTERNET"};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		final Intent[] reply = listen("keeshow.to.goodssearch.category.broadcast.action");
		app.sendBroadcast(get("get.goodssearch.category"));
		// settle is used instead of waitFor, since the expected outcome is that no reply ever
		// comes.
		settle();
		assertNull(reply[0]);
	}
}
