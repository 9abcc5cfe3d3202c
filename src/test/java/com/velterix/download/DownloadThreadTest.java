/*
 * Opens the 3D scene for design D1002 twice. The first time, baseUrl points at an address the test
 * expects to fail, and the test checks that no models, no scene XML and no loaded flag are left
 * behind. The second time, it uses the server's real base URL and records the progress texts
 * shown. It expects a downloading text among them, 11 model files, the scene XML, the loaded flag
 * and a DownloadInfoDao record of 11.
 */
package com.velterix.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import com.velterix.ServerTestBase;
import com.velterix.common.LoadedConfigStore;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.AudioService;
import com.velterix.scene3d.MainActivity;
import com.velterix.scene3d.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The scene's pieces downloaded by the renderer through DownloadThread, kept in DownloadInfoDao. */
public class DownloadThreadTest extends ServerTestBase {


	/** Opens the scene and waits until it is loaded; returns the progress texts shown on the way. */
	private List<String> openScene(String designNo) throws Exception {
		// sceneIntent also sets app.currentScene and returns the intent a design card starts, so
		// the scene screen finds its design.
		final MainActivity scene = Robolectric.buildActivity(MainActivity.class, sceneIntent(designNo)).setup().get();
		final TextView text = (TextView) scene.findViewById(R.id.progressBar1_tv);
		final List<String> seen = new ArrayList<String>();
		// Progress text changes between looper runs, so each new text is recorded before checking
		// whether the progress view is gone.
		waitFor(() -> {
			if (!seen.contains(text.getText().toString())) {
				seen.add(text.getText().toString());
			}
			return scene.findViewById(R.id.progress_view).getVisibility() == View.GONE;
		});
		// Runs the main looper once more so work posted as loading ends is done before the checks.
		waitFor(() -> true);
		return seen;
	}

	@Test
	public void scenePiecesDownloadWithProgressAndAFailedDownloadIsRetriedOnTheNextOpen() throws Exception {
		AudioService music = Robolectric.setupService(AudioService.class);
		// The scene screen binds AudioService, and this gives it the real service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), music.onBind(null));
		File dir = new File(AppUtils.getScenesDir() + "D1002");
		String baseUrl = MyApplication.baseUrl;
		MyApplication.baseUrl = "http://127.0.0.1:1/";
		openScene("D1002");
		// list() returns null for a missing folder, so this line also requires that the models
		// folder exists and is empty.
		assertFalse(new File(dir, "models").list().length > 0);
		assertFalse(new File(dir, "D1002.xml").exists());
		assertFalse(LoadedConfigStore.getInstance().isLoaded("D1002"));

		MyApplication.baseUrl = baseUrl;
		List<String> seen = openScene("D1002");
		System.out.println("progress: " + seen);
		assertTrue(seen.toString(), seen.toString().contains("下载中... "));
		// Eleven pieces come down for D1002, and the DAO record checked below counts the same 11.
		assertEquals(11, new File(dir, "models").list().length);
		assertTrue(new File(dir, "models/goods_1006.msh").exists());
		assertTrue(new File(dir, "D1002.xml").exists());
		assertTrue(LoadedConfigStore.getInstance().isLoaded("D1002"));
		assertEquals(11, new DownloadInfoDao(app).queryInfo(0, "D1002").getDownloadLength());
	}
}
