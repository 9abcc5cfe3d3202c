// Stand-in for the native 3D renderer's view: takes the scene settings, fetches the scene file when it
// is missing (cmdop.php on MyApplication.baseUrl, as the mesh downloads), loads the scene's meshes
// (TW4Parser) reporting progress through MainActivity.nativeReportProgress, starts a DownloadThread for
// them when some are missing (its fields set here, as the native side did, the user id and token too;
// leaving the scene stops it, the next load resumes where it stopped), writes <designNo>.xml into the
// scene folder once every mesh is there (the mark the cache screens keep a scene by), draws the camera
// state, turns two-finger drags into camera turns, and captures a panorama into AppUtils.getTempDir360().
package com.velterix.scene3d;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.velterix.common.MyApplication;
import com.velterix.download.DownloadInfo;
import com.velterix.download.DownloadInfoDao;
import com.velterix.download.DownloadThread;
import com.velterix.download.ProgressTracker;
import com.velterix.location.AppUtils;
import com.velterix.location.TW4Parser;
import com.velterix.view.sliding.RockingSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class KeeView extends View {

	private static final String[] PANORAMA_FACES = {"front", "right", "back", "left", "up", "down"};

	private static String scenePath, sceneName, tw4Id, tw4Name, backUrl, designId;
	private static KeeView current;

	private final MainActivity activity;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean stereo;
	private float progress;
	private int meshCount;
	private List<String> meshes = new ArrayList<String>();
	private float lastX, lastY;

	/** Gets the download's messages: 1 = pieces gone through ("downloadLength"), 0 = download ended. */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				report(msg.getData().getInt("downloadLength") / (float) meshCount);
			} else if (msg.what == 0) {
				report(1f);
			}
		}
	};

	public KeeView(MainActivity activity) {
		super(activity);
		this.activity = activity;
		current = this;
	}

	public static void setScenePath(String path) {
		scenePath = path;
	}

	public static void setSceneName(String name) {
		sceneName = name;
	}

	public static void setmTW4ID(String id) {
		tw4Id = id;
	}

	public static void setmTW4Name(String name) {
		tw4Name = name;
	}

	public static void setmBackURL(String url) {
		backUrl = url;
	}

	public static void setmDesignID(String id) {
		designId = id;
	}

	static String getScenePath() {
		return scenePath;
	}

	static String getSceneName() {
		return sceneName;
	}

	public void setStereo(boolean stereo) {
		this.stereo = stereo;
	}

	/** Starts loading the scene. */
	public void initSceneHolder() {
		KeeLib.reset();
		progress = 0f;
		DownloadThread.stopAll = false;
		new Thread("KeeLoader") {
			@Override
			public void run() {
				load();
			}
		}.start();
	}

	public void setSurfaceView(RockingSurfaceView surfaceView) {
		surfaceView.setKeeView(this);
	}

	public void onPause() {
	}

	public void onResume() {
		invalidate();
	}

	/** The scene is left: its download stops, to resume on the next load. */
	@Override
	protected void onDetachedFromWindow() {
		DownloadThread.stopAll = true;
		super.onDetachedFromWindow();
	}

	/** Two fingers dragged turn (12) and tilt (11) the camera; it stops when they lift. */
	public boolean onTouchEvent2(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (ev.getPointerCount() < 2 || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			KeeLib.OnMoveCamera(0, 0);
			return false;
		}
		float x = (ev.getX(0) + ev.getX(1)) / 2;
		float y = (ev.getY(0) + ev.getY(1)) / 2;
		if (action == MotionEvent.ACTION_MOVE) {
			KeeLib.OnMoveCamera(12, (int) (x - lastX));
			KeeLib.OnMoveCamera(11, (int) (y - lastY));
		}
		lastX = x;
		lastY = y;
		return true;
	}

	/** Writes the panorama of the current view into the 360 folder, then sends keeshow.end.360. */
	public static void startCapture() {
		final KeeView view = current;
		new Thread("KeeCapture") {
			@Override
			public void run() {
				File dir = new File(AppUtils.getTempDir360());
				dir.mkdirs();
				File[] old = dir.listFiles();
				for (int i = 0; old != null && i < old.length; i++) {
					old[i].delete();
				}
				float[] at = KeeLib.GetCameraCurrentPosition();
				for (int i = 0; i < PANORAMA_FACES.length; i++) {
					Bitmap face = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(face);
					canvas.drawColor(Color.HSVToColor(new float[]{i * 60f, 0.3f, 0.9f}));
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setTextSize(28);
					canvas.drawText(sceneName + " " + PANORAMA_FACES[i], 20, 240, paint);
					canvas.drawText(at[0] + ", " + at[1] + ", " + at[2], 20, 280, paint);
					try {
						FileOutputStream out = new FileOutputStream(new File(dir, "pano_" + PANORAMA_FACES[i] + ".jpg"));
						face.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					face.recycle();
				}
				view.getContext().sendBroadcast(new Intent(MainActivity.END_360_BRADCAST));
			}
		}.start();
	}

	/** Goes through the scene's meshes; the missing ones are downloaded. */
	private void load() {
		File sceneFile = new File(AppUtils.getScenesDir() + scenePath, sceneName);
		if (!sceneFile.exists()) {
			fetch(sceneName, sceneFile);
		}
		meshes = new TW4Parser().parseScene(scenePath);
		meshCount = meshes.size();
		File models = new File(AppUtils.getScenesDir() + scenePath + "/models");
		int present = 0;
		for (String mesh : meshes) {
			if (new File(models, mesh).exists()) {
				present++;
				report(present / (float) meshCount);
			}
		}
		if (present == meshCount) {
			report(1f);
		} else {
			startDownload(new ArrayList<String>(meshes));
		}
	}

	/** Gets one file of the scene from the server, as the mesh downloads do; a failure leaves it missing. */
	private void fetch(String name, File to) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
			URL url = new URL(MyApplication.baseUrl + "cmdop.php?opcode=6&devid=1&userid=" + prefs.getInt("uid", -1)
					+ "&token=" + URLEncoder.encode(prefs.getString("token", ""), "UTF-8") + "&type=2&file="
					+ URLEncoder.encode(name, "UTF-8") + "&scene=" + URLEncoder.encode(scenePath, "UTF-8") + ".tw4");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (connection.getResponseCode() == 200) {
				InputStream in = connection.getInputStream();
				AppUtils.saveStreamToFile(in, to.getParent(), to.getName(), false);
				in.close();
			}
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts one DownloadThread over the whole mesh list: it resumes where a stored run stopped, and
	 * goes through the list again when the stored run had gone through all of it.
	 */
	private void startDownload(ArrayList<String> meshes) {
		try {
			DownloadInfo stored = new DownloadInfoDao(activity.getApplicationContext()).queryInfo(0, scenePath);
			boolean restart = stored != null && stored.getDownloadLength() >= meshes.size();
			ProgressTracker tracker = new ProgressTracker();
			set(tracker, "handler", handler);
			DownloadThread thread = new DownloadThread();
			set(thread, "context", activity.getApplicationContext());
			set(thread, "handler", handler);
			set(thread, "progressTracker", tracker);
			SharedPreferences prefs = activity.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
			set(thread, "host", String.valueOf(prefs.getInt("uid", -1)));
			set(thread, "urlPath", prefs.getString("token", ""));
			set(thread, "fileName", scenePath);
			set(thread, "fileSuffix", "");
			set(thread, "pieceNames", meshes);
			set(thread, "threadId", 0);
			set(thread, "startOffset", 0);
			set(thread, "pieceCount", meshes.size() - 1);
			set(thread, "maxLength", meshes.size() - 1);
			set(thread, "restart", restart);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
			report(1f);
		}
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Progress only goes forward; at the end a scene with all its meshes is marked loaded. */
	private synchronized void report(float ratio) {
		if (ratio > progress) {
			progress = ratio;
			if (ratio >= 1f) {
				markLoaded();
			}
			activity.nativeReportProgress(ratio);
			postInvalidate();
		}
	}

	private void markLoaded() {
		File dir = new File(AppUtils.getScenesDir() + scenePath);
		for (String mesh : meshes) {
			if (!new File(dir, "models/" + mesh).exists()) {
				return;
			}
		}
		if (meshes.isEmpty()) {
			return;
		}
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, scenePath + ".xml")), "UTF-8");
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<scene no=\"" + scenePath + "\" name=\"" + sceneName
					+ "\" meshes=\"" + meshes.size() + "\"/>\n");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		paint.setColor(Color.WHITE);
		paint.setTextSize(32);
		float[] at = KeeLib.GetCameraCurrentPosition();
		int views = stereo ? 2 : 1;
		int width = getWidth() / views;
		for (int i = 0; i < views; i++) {
			canvas.drawText(sceneName + "  " + at[0] + ", " + at[1] + ", " + at[2], i * width + 20, getHeight() / 2, paint);
		}
	}
}
