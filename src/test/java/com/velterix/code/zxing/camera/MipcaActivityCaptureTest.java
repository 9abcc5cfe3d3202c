/*
 * Drives the goods tab's scanner from the launcher: the splash intent opens the tabs, tab 3's scan
 * button yields the intent for MipcaActivityCapture, and that intent builds the scanner. preview()
 * fires the surface callbacks by hand so that the activity opens its camera. It then reads that
 * private camera to reach its shadow, which feeds the NV21 frames that frame() builds. A blank
 * frame must leave the scanner open, and a URL must be opened with ACTION_VIEW and release the
 * camera on pause. A text that no activity resolves must show up as a toast.
 */
package com.velterix.code.zxing.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TabHost;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velterix.ServerTestBase;
import com.velterix.common.SplashActivity;
import com.velterix.scene3d.R;
import com.velterix.tab.TabMainActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The goods tab's scan button opens the scanner on the camera; a QR code in the preview is read and
 * opened, or shown where nothing opens it.
 */
public class MipcaActivityCaptureTest extends ServerTestBase {

	/** An NV21 preview frame (640x480, the camera's preview size) showing the text as a QR code, or blank. */
	private static byte[] frame(String text) throws Exception {
		// These are the preview size the scanner is expected to use.
		int w = 640, h = 480;
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes: 307200 + 153600 =
		// 460800 for 640x480.
		byte[] nv21 = new byte[w * h * 3 / 2];
		// A light luma background, so the dark modules below stand out.
		Arrays.fill(nv21, 0, w * h, (byte) 230);
		// 128 is neutral chroma, which keeps the frame grey.
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		if (text != null) {
			// The encoder returns a 300x300 module matrix, quiet zone included.
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < qr.getHeight(); y++) {
				for (int x = 0; x < qr.getWidth(); x++) {
					if (qr.get(x, y)) {
						// Only the luma plane is written, at row (90+y) and column (170+x); these
						// offsets center the square, since (640-300)/2 = 170 and (480-300)/2 = 90.
						nv21[(90 + y) * w + 170 + x] = 20;
					}
				}
			}
		}
		return nv21;
	}

	/** Makes the scanner's preview surface; returns the camera it previews on. */
	private static ShadowCamera preview(ActivityController<MipcaActivityCapture> controller) throws Exception {
		SurfaceView preview = (SurfaceView) controller.get().findViewById(R.id.capture_preview_view);
		SurfaceHolder holder = preview.getHolder();
		// Robolectric creates no surface by itself, so each registered callback is told the
		// surface exists, which is when the scanner starts its camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The camera is a private field, so reflection reaches it to get its shadow.
		Field field = MipcaActivityCapture.class.getDeclaredField("camera");
		field.setAccessible(true);
		ShadowCamera device = shadowOf((Camera) field.get(controller.get()));
		// Frames only matter once preview runs on this holder, so both are checked before any
		// frame is fed.
		assertTrue(device.isPreviewing());
		assertEquals(holder, device.getPreviewDisplay());
		return device;
	}

	@Test
	public void scanButtonOpensTheCameraAndAQrCodeIsOpened() throws Exception {
		Intent start = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, start).setup().visible().get();
		((TabHost) tabs.findViewById(R.id.main_tabhost)).setCurrentTab(3);
		// A condition that is already true idles the main looper once, letting the tab switch
		// settle before the click.
		waitFor(() -> true);
		tabs.findViewById(R.id.goods_search_codeBn).performClick();
		Intent scan = nextStarted(tabs);
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());

		ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class, scan)
				.setup().visible();
		MipcaActivityCapture capture = controller.get();
		ShadowCamera device = preview(controller);

		// a frame without a code: it keeps looking
		device.invokePreviewCallback(frame(null));
		assertFalse(capture.isFinishing());

		device.invokePreviewCallback(frame("http://127.0.0.1/goods/1001"));
		assertTrue(capture.isFinishing());
		Intent opened = nextStarted(capture);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://127.0.0.1/goods/1001", opened.getDataString());
		// Pausing is expected to release the camera.
		controller.pause();
		assertTrue(device.isReleased());

		// a text nothing can open is shown
		shadowOf(app).checkActivities(true);
		// With activity checking switched on, a start that nothing resolves fails as it would on a
		// device; the same scan intent builds a fresh scanner.
		ActivityController<MipcaActivityCapture> again = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().visible();
		preview(again).invokePreviewCallback(frame("goods:1001"));
		assertTrue(again.get().isFinishing());
		assertEquals("goods:1001", ShadowToast.getTextOfLatestToast());
	}
}
