package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.j256.ormlite.dao.Dao;
import com.velterix.ServerTestBase;
import com.velterix.parser.Message2;
import com.velterix.parser.MessageDao;
import com.velterix.parser.NotifyDatabaseHelper;
import com.velterix.scene3d.R;
import com.velterix.second.tab.ActionInfoActivity;
import com.velterix.tab.TabMainActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Notifications (kee_notify, put in through the app's MessageDao and announced as the absent push writer would):
 * the unread tip, list, open, delete.
 */
public class MyNotifyActivityTest extends ServerTestBase {

	/** The app keeps one notification database helper per process; each test starts as a new process with its own database. */
	@Before
	public void newDatabaseHelper() throws Exception {
		// Relies on the private static field being named instance. Clearing it makes the next
		// MessageDao open a new helper instead of reusing the previous test's.
		Field field = NotifyDatabaseHelper.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * Raw SQL puts rows in as the push writer would: unread ('0') and titled 活动提醒. The event id
	 * follows 》 in the content.
	 */
	private static void insert(Dao<Message2, Integer> dao, String aid, String content, String time, int uid) throws Exception {
		dao.executeRaw("INSERT INTO kee_notify (notify_action_id, notify_content, notify_time, notify_isreaded, notify_title, notify_user_id)"
				+ " VALUES (?, ?, ?, '0', '活动提醒', ?)", aid, content, time, String.valueOf(uid));
	}

	@Test
	public void listsTheUsersNotificationsOpensOneAndDeletesOnConfirm() throws Exception {
		// Signed in as uid 7, so only uid 7's rows may be listed.
		app.getSharedPreferences("keeconfig", 0).edit().putInt("uid", 7).putBoolean("isLogined", true).commit();
		Dao<Message2, Integer> dao = new MessageDao(app).getDao();
		// Only the text before 》 is displayed, so this row lists as 您报名的北欧家具节已开始, and 1 becomes
		// its aid.
		insert(dao, "1", "您报名的北欧家具节已开始》1", "2016-05-20 10:00", 7);
		insert(dao, "2", "灯饰焕新季报名即将截止》2", "2016-05-21 09:00", 7);
		// Belongs to uid 8: it is never listed and is the only row left after delete all.
		insert(dao, "3", "别人的消息》3", "2016-05-22 09:00", 8);

		// the writer's broadcast: the tabs, "My" seen and then left for the goods tab, show the unread tip on tab 4
		ActivityController<TabMainActivity> tabs = Robolectric.buildActivity(TabMainActivity.class,
				new Intent(app, TabMainActivity.class).putExtra("startFrom", 0)).setup().visible();
		TabHost host = (TabHost) tabs.get().findViewById(R.id.main_tabhost);
		// The tabs must have shown tab 4 and then left it for tab 3 before the broadcast; this is
		// the state the tip is checked from.
		host.setCurrentTab(4);
		settle();
		host.setCurrentTab(3);
		waitFor(() -> true);
		final View tip = host.getTabWidget().getChildAt(4).findViewById(R.id.main_tabhost_tip);
		assertFalse(tip.isShown());
		app.sendBroadcast(new Intent("keeshow.to.set.notifytip.broadcast.action"));
		waitFor(tip::isShown);
		tabs.pause().stop().destroy();

		final MyNotifyActivity screen = Robolectric.buildActivity(MyNotifyActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(R.id.my_notify_listView);
		waitFor(() -> list.getChildCount() == 2);
		// Newest first by notify_time, each row as its cut content and then its time.
		assertEquals("灯饰焕新季报名即将截止\n2016-05-21 09:00\n您报名的北欧家具节已开始\n2016-05-20 10:00\n", screenText(list));

		// open the newest: the detail gets the cut text and the event id; the row is stored as read
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = nextStarted(screen);
		assertEquals(NotifyInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("灯饰焕新季报名即将截止", detail.getStringExtra("notify_content"));
		assertEquals("2", detail.getStringExtra("aid"));
		// Only the opened row is marked read; the count shows the other two are still '0'.
		assertEquals(1, dao.queryBuilder().where().eq("notify_isreaded", "1").countOf());

		NotifyInfoActivity info = Robolectric.buildActivity(NotifyInfoActivity.class, detail).setup().get();
		assertTrue(screenText(info.getWindow().getDecorView()).contains("灯饰焕新季报名即将截止"));
		info.findViewById(R.id.notifyinfo_action_bn).performClick();
		Intent event = nextStarted(info);
		assertEquals(ActionInfoActivity.class.getName(), event.getComponent().getClassName());
		assertEquals("2", event.getStringExtra("aid"));
		info.findViewById(R.id.notifyinfo_home).performClick();
		Intent home = nextStarted(info);
		assertEquals(TabMainActivity.class.getName(), home.getComponent().getClassName());
		// Home restarts the tabs at startFrom 0 and finishes the detail.
		assertEquals(0, home.getIntExtra("startFrom", -1));
		assertTrue(info.isFinishing());

		// edit: nothing selected is refused; select all, delete, confirm
		screen.findViewById(R.id.my_notify_edit).performClick();
		// With nothing selected, delete is refused with a toast and no dialog.
		screen.findViewById(R.id.my_notify_delete_all).performClick();
		assertEquals("请您选中删除选项", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.my_notify_selected_all).performClick();
		screen.findViewById(R.id.my_notify_delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_ok).performClick();
		waitFor(() -> true);
		List<Message2> left = dao.queryForAll();
		// Delete all removes only the signed-in user's two rows; uid 8's row stays.
		assertEquals(1, left.size());
		assertEquals(8, left.get(0).getUid());
		assertTrue(screenText(screen.getWindow().getDecorView()).contains("暂无消息"));
		assertFalse(screen.findViewById(R.id.my_notify_select_llayout).isShown());
	}

	@Test
	public void aNotificationThatCameWhileAwayShowsOnReturn() throws Exception {
		app.getSharedPreferences("keeconfig", 0).edit().putInt("uid", 9).putBoolean("isLogined", true).commit();
		Dao<Message2, Integer> dao = new MessageDao(app).getDao();
		insert(dao, "1", "您报名的北欧家具节已开始》1", "2016-05-20 10:00", 9);
		ActivityController<MyNotifyActivity> controller = Robolectric.buildActivity(MyNotifyActivity.class).setup().visible();
		final ListView list = (ListView) controller.get().findViewById(R.id.my_notify_listView);
		waitFor(() -> list.getChildCount() == 1);

		// The row added while the screen is stopped appears only because the list reloads on
		// return.
		controller.pause().stop();
		insert(dao, "2", "灯饰焕新季报名即将截止》2", "2016-05-21 09:00", 9);
		controller.restart().start().resume();
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("灯饰焕新季报名即将截止\n2016-05-21 09:00\n您报名的北欧家具节已开始\n2016-05-20 10:00\n", screenText(list));
	}
}
