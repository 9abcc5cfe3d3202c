package com.velterix.parser;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class NotifyStoreTest {

	@Test
	public void storesNotifications() throws Exception {
		MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
		Message2 first = new Message2();
		first.setIsRead("0");
		dao.getNotifyDao().create(first);
		List<Message2> rows = dao.getNotifyDao().queryForEq("notify_isreaded", "0");
		assertEquals(1, rows.size());
	}
}
