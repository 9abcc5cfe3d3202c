/*
 * Scans a QR code from the back camera's preview. The camera opens in onResume and closes in
 * onPause. The preview starts only once both the camera and the surface exist, so it is started by
 * whichever of openCamera and surfaceCreated runs second. Frames arrive one at a time through a
 * one-shot preview callback, which onPreviewFrame re-arms after each frame that yields no text, so
 * decoding never overlaps. The first decoded text goes to ACTION_VIEW, or to a toast when no
 * activity takes it, and then the screen finishes.
 */
package com.velterix.code.zxing.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velterix.common.BaseActivity;
import com.velterix.common.LogUtil;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;

import java.io.IOException;
import java.util.List;

/**
 * 二维码扫描界面
 *
 * Opens the back camera, decodes the preview frames (NV21) with zxing's QRCodeReader and, on the
 * first code read, opens its text (ACTION_VIEW; a toast shows it where nothing opens it) and closes.
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera reads it to decide whether
	 * it can start the preview now or must leave that to surfaceCreated.
	 */
	private boolean hasSurface = false;
	/**
	 * One reader serves every frame; decode resets it after each attempt, whether it succeeded or
	 * not.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			// Camera.open() without an id opens the first back-facing camera. It returns null when
			// there is none and throws when the camera is busy or not permitted, so both cases end
			// in the same null check below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			LogUtil.error("capture", "open camera: " + e.toString());
			camera = null;
		}
		if (camera == null) {
			AppUtils.showShortToast(getApplicationContext(), "无法打开相机");
			finish();
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous-picture focus is set only when the device lists it; otherwise the camera
		// keeps its default focus mode.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		// Turns the shown preview 90 degrees for a portrait screen; the byte layout of the frames
		// passed to onPreviewFrame is not rotated.
		camera.setDisplayOrientation(90);
		// Armed before the preview starts, so the first frame after startPreview reaches
		// onPreviewFrame.
		camera.setOneShotPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			LogUtil.error("capture", "preview: " + e.toString());
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// A null field makes a late onPreviewFrame return at once and lets the next openCamera
			// take a fresh camera.
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Drops a frame that arrives after closeCamera has released the camera.
		if (camera == null) {
			return;
		}
		// The preview size is needed to cut the luminance plane out of the NV21 bytes, so it is
		// read from the camera for each frame.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text == null) {
			// Nothing read in this frame: wait for the next one.
			camera.setOneShotPreviewCallback(this);
			return;
		}
		LogUtil.debug("capture", "scan result: " + text);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
		} catch (ActivityNotFoundException e) {
			AppUtils.showShortToast(getApplicationContext(), text);
		}
		// The screen closes after either outcome, so each scan acts on one code only.
		finish();
	}

	/**
	 * 从预览帧的亮度部分解析二维码，读不到时返回 null
	 */
	private String decode(byte[] data, int width, int height) {
		try {
			// NV21 starts with width*height luminance bytes, one per pixel, which is all this
			// source reads. For a 640x480 preview that is the first 307200 bytes, with the crop
			// covering the whole frame and no mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// When the camera opened before the surface existed, the preview starts here instead.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
