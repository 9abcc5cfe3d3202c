/*
 * Tests the cache screen. The screen lists downloaded scene folders with their design titles and
 * sizes, shows the size of the general cache, opens a scene in 3D and deletes the chosen entries.
 * scene builds a folder the way the listing reads it: a models file that supplies most of the
 * size, and a temp CWL file whose XML carries the number and title. It also writes a scene XML
 * with a set modified time. The tests check the MB formatting, including under a locale with a
 * decimal comma. They also check that a folder with many XML files yields one row.
 */
package com.velterix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.MainActivity;
import com.velterix.scene3d.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cache: downloaded scenes with size and title plus the general cache; the chosen ones deleted on confirm and rescanned. */
public class MyCacheActivityTest extends ServerTestBase {

	private static void write(File file, byte[] bytes) throws Exception {
		// Parent folders are created first, so nested paths such as models/house.dat can be
		// written.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	/** A scene folder as a visit in 3D leaves it: the scene's .xml and models, and temp/{no}.CWL with the design. */
	private static File scene(String no, String title, int modelBytes, long time) throws Exception {
		File dir = new File(AppUtils.getScenesDir() + no);
		write(new File(dir, "models/house.dat"), new byte[modelBytes]);
		write(new File(dir, "temp/" + no + ".CWL"), ("<root><item><design_solution_no>" + no + "</design_solution_no><design_solution_title>"
				+ title + "</design_solution_title></item></root>").getBytes("UTF-8"));
		File xml = new File(dir, no + ".xml");
		write(xml, "<scene/>".getBytes("UTF-8"));
		xml.setLastModified(time);
		return dir;
	}

	@Test
	public void listsScenesAndGeneralCacheDeletesTheChosenAndRescans() throws Exception {
		// A is given a later modified time than B, and A is expected first in the list.
		File a = scene("D1001", "阳光花园A户型·北欧暖居", 1572864, 2000000000000L);
		File b = scene("D1002", "阳光花园B户型·现代简约", 262144, 1000000000000L);
		new File(AppUtils.getScenesDir() + "D1003/models").mkdirs(); // a download never finished: not listed
		File cached = new File(app.getCacheDir(), "cache_3k");
		write(cached, new byte[3072]);

		final MyCacheActivity screen = Robolectric.buildActivity(MyCacheActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(R.id.my_cache_listView1);
		waitFor(() -> list.getChildCount() == 2);
		// 1572864 bytes is 1.5 × 1048576, shown as 1.50MB, and 262144 bytes shows as 0.25MB; the
		// small text files do not move the rounding. The 3072-byte cache file shows as 3KB.
		assertEquals("阳光花园A户型·北欧暖居\n1.50MB\n阳光花园B户型·现代简约\n0.25MB\n", screenText(list));
		assertEquals("3KB", ((TextView) screen.findViewById(R.id.my_cache_pt_size)).getText().toString());

		list.getChildAt(0).performClick();
		Intent open = nextStarted(screen);
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("D1001", open.getStringExtra("designno"));

		// nothing chosen is refused; the second scene and the general cache go on confirm
		screen.findViewById(R.id.my_cache_delete_all).performClick();
		assertEquals("请选择要删除的数据", ShadowToast.getTextOfLatestToast());
		list.getChildAt(1).findViewById(R.id.my_cache_listview_item_checkBox).performClick();
		// Clicking the general cache view marks it for deletion alongside the checked second row,
		// as the assertions after the dialog confirm.
		screen.findViewById(R.id.my_cache_pt_view).performClick();
		screen.findViewById(R.id.my_cache_delete_all).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_ok).performClick();
		// Deletion only starts after the dialog's OK, so this wait covers both the rescanned list
		// and the removal of B's folder.
		waitFor(() -> list.getChildCount() == 1 && !b.exists());
		assertTrue(a.exists());
		assertFalse(cached.exists());
		assertEquals("阳光花园A户型·北欧暖居\n1.50MB\n", screenText(list));
		assertEquals("0KB", ((TextView) screen.findViewById(R.id.my_cache_pt_size)).getText().toString());
	}

	@Test
	public void sizesAreShownWhereTheLocaleWritesADecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// Locale.setDefault changes the default for the whole process, so the finally block
		// restores it for the other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			scene("D1001", "阳光花园A户型·北欧暖居", 1572864, 2000000000000L);
			final MyCacheActivity screen = Robolectric.buildActivity(MyCacheActivity.class).setup().visible().get();
			final ListView list = (ListView) screen.findViewById(R.id.my_cache_listView1);
			waitFor(() -> list.getChildCount() == 1);
			assertEquals("阳光花园A户型·北欧暖居\n1,50MB\n", screenText(list));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aSceneFolderWithManyXmlFilesIsListedOnce() throws Exception {
		File a = scene("D1001", "阳光花园A户型·北欧暖居", 1024, 2000000000000L);
		for (int i = 1; i <= 12; i++) {
			File xml = new File(a, "D1001_" + i + ".xml");
			write(xml, "<scene/>".getBytes("UTF-8"));
			xml.setLastModified(2000000000000L);
		}

		final MyCacheActivity screen = Robolectric.buildActivity(MyCacheActivity.class).setup().visible().get();
		final ListView list = (ListView) screen.findViewById(R.id.my_cache_listView1);
		waitFor(() -> list.getChildCount() > 0);
		settle();
		assertEquals(1, list.getAdapter().getCount());
		// 1024 model bytes plus a few small files round to 0.00MB. The single adapter count shows
		// the twelve extra XML files add no rows.
		assertEquals("阳光花园A户型·北欧暖居\n0.00MB\n", screenText(list));
	}
}
