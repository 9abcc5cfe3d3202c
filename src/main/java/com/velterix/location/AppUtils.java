package com.velterix.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.model.ActionItem;
import com.velterix.model.DesignSolution;
import com.velterix.scene3d.MainActivity;
import com.velterix.scene3d.R;
import com.velterix.user.ConfirmDialog;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's shared helpers: the common request parameters, the app's folders, toasts, files,
 * list and view sizes, formats, countdowns and the start of a 3D scene.
 *
 * Folders (each returned with a trailing "/") lie under the app's external files dir, or its
 * files dir when there is none: scenes/ holds one folder per design number (the scene file,
 * textures/, models/, goods/, temp/{no}.CWL with the design's description, {no}.PT thumbnail),
 * data/ the offline lists and the avatar, temp/ and temp/360/ the scene save and the panorama,
 * apk/ the downloaded update.
 */
public final class AppUtils {

	private static final String TAG = "AppUtils";

	/** The loading progress of the scene, 0..1, reported by the renderer. */
	public static volatile float ratio = 0f;
	/** The city of the last location fix; sent with every request. */
	public static String city = "";

	/**
	 * LinkedHashMap keeps insertion order, so the query is always os, version, city, ip. It is
	 * only used under the class lock.
	 */
	private static final Map<String, String> params = new LinkedHashMap<String, String>();
	/**
	 * Until initRequestParams runs, only os is sent.
	 */
	private static String requestParams = "os=android";
	private static String localIp = "";

	private AppUtils() {
	}

	// ---- request parameters ----

	/** Builds the parameters sent with every request: os, version, city and local ip. */
	public static synchronized void initRequestParams(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogUtil.error(TAG, "版本号读取失败");
		}
		// Rebuilt as a whole under the lock, so readers see the old or the new set, never a mix.
		params.clear();
		params.put("os", "android");
		params.put("version", version == null ? "" : version);
		// city is read now, so a later change is sent only after the next rebuild.
		params.put("city", city == null ? "" : city);
		params.put("ip", localIp);
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestParams = sb.toString();
	}

	/** The common parameters as "k=v&k=v", to follow the "?" of a url. */
	public static synchronized String getRequestParams() {
		return requestParams;
	}

	/** A fresh copy of the common parameters, for the caller to add its own. */
	public static synchronized Map<String, String> getParamMap() {
		// A copy, so a caller's additions never reach the shared parameters. HashMap drops the
		// order.
		return new HashMap<String, String>(params);
	}

	/** Takes the device's current IPv4 address into the common parameters. */
	public static void loadLocalIp(Context context) {
		String ip = "";
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						// With several interfaces the last non-loopback IPv4 address wins. When
						// there is none, or on failure, the ip is empty.
						ip = address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "本机IP获取失败");
		}
		localIp = ip;
		// Rebuilt so the new ip goes out with the next request.
		initRequestParams(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// Only a connected network counts, not one still connecting.
		return info != null && info.isConnected();
	}

	// ---- folders ----

	private static String rootDir() {
		// Needs MyApplication.onCreate to have set the instance.
		Context context = MyApplication.getInstance();
		File root = context.getExternalFilesDir(null);
		// The external dir is null when that storage is unavailable. The root is chosen on every
		// call, so paths move if storage comes or goes.
		if (root == null) {
			root = context.getFilesDir();
		}
		return root.getAbsolutePath() + "/";
	}

	public static void initAppDirs() {
		// mkdirs makes parents and ignores existing folders, so order and repeat calls do not
		// matter.
		String[] dirs = {getAppDir(), getDataDir(), getScenesDir(), getTempDir(), getTempDir360()};
		for (String dir : dirs) {
			new File(dir).mkdirs();
		}
	}

	/** Where the update apk is downloaded. */
	public static String getAppDir() {
		return rootDir() + "apk/";
	}

	public static String getDataDir() {
		return rootDir() + "data/";
	}

	public static String getScenesDir() {
		return rootDir() + "scenes/";
	}

	public static String getTempDir() {
		return rootDir() + "temp/";
	}

	public static String getTempDir360() {
		return rootDir() + "temp/360/";
	}

	// ---- files ----

	public static void saveStreamToFile(InputStream is, String dir, String name, boolean append) {
		OutputStream out = null;
		try {
			File folder = new File(dir);
			folder.mkdirs();
			// append true adds to an existing file; false replaces it.
			out = new FileOutputStream(new File(folder, name), append);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "文件保存失败: " + dir + name);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				// The input stream is closed too, so the caller must not reuse it. On a failed
				// copy the partial file stays.
				is.close();
			} catch (Exception e) {
			}
		}
	}

	public static void deleteRecursive(File file) {
		// Null for a plain file or an unreadable folder, which then just gets deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	public static void savePreviewBitmap(String dir, String name, Bitmap bitmap) {
		try {
			File folder = new File(dir);
			folder.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			// PNG is lossless, and the quality argument of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			LogUtil.error(TAG, "图片保存失败: " + name);
		}
	}

	public static String md5(String text) {
		try {
			// Gives 32 lower-case hex digits, or "" on failure, never null.
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	public static String md5OfFile(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			return toHex(digest.digest());
		} catch (Exception e) {
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask gives 0..255, so byte -1 prints as "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// ---- toasts ----

	private static void toast(Context context, String text, int gravity, double seconds) {
		// Toast has only two durations, so 3 seconds or more is long and anything less, 0
		// included, is short.
		Toast toast = Toast.makeText(context, text, seconds >= 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		// Gravity 0 keeps the system's default position.
		if (gravity != 0) {
			toast.setGravity(gravity, 0, 0);
		}
		toast.show();
	}

	public static void showShortToast(Context context, String text) {
		toast(context, text, 0, 0);
	}

	public static void showToast(Context context, String text) {
		toast(context, text, 0, 0);
	}

	/** seconds: how long the text should stay; 3 or more shows it long. */
	public static void showToast(Context context, String text, double seconds) {
		toast(context, text, 0, seconds);
	}

	public static void showToastAt(Context context, String text, int gravity, double seconds) {
		toast(context, text, gravity, seconds);
	}

	public static void showNetDisconnectedToast(Context context) {
		toast(context, "网络未连接，请检查网络设置", 0, 0);
	}

	public static void showNoNetwork(Context context) {
		toast(context, "网络未连接，请检查网络设置", 0, 0);
	}

	public static void showNetworkError(Context context) {
		toast(context, "网络异常，请稍后重试", 0, 0);
	}

	/** Told when a screen falls back to its cached list. */
	public static void showNetworkToast(Context context, double seconds) {
		toast(context, "网络不给力，当前显示的是缓存内容", 0, seconds);
	}

	// ---- dialogs ----

	/** The prompt shown when the server answers 9996 (login no longer valid); its caller sets the listener. */
	public static ConfirmDialog createLogoutDialog(Context context) {
		return new ConfirmDialog(context, R.style.FullHeightDialog, R.string.data_relogin_tip, true, "重新登录", "取消");
	}

	// ---- views ----

	public static float dpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static void setViewSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			// New params are made only when the view has none. Width and height may also be
			// MATCH_PARENT or WRAP_CONTENT.
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);
	}

	/** Sets the list's height to that of all its rows, so it shows them all inside a scroll view; returns it. */
	public static int fixListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		int height = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// No convert view is passed, so every row is built anew; the cost grows with the row
			// count.
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		if (count > 1) {
			// Dividers lie only between rows. Example: 3 rows of 50 px with 2 px dividers give
			// 154.
			height += listView.getDividerHeight() * (count - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Without layout params the height is only returned.
		if (params != null) {
			params.height = height;
			listView.setLayoutParams(params);
		}
		return height;
	}

	public static void setListViewHeight(ListView listView) {
		fixListViewHeight(listView);
	}

	/** Records the row's height under its position once it is laid out. */
	public static void recordItemHeightOnLayout(final View item, final int position, ListView listView,
			final HashMap<Integer, Integer> heights) {
		item.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed at the first layout, so each row is recorded once and later size changes
				// are not.
				item.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				heights.put(position, item.getHeight());
			}
		});
	}

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean hasSensor(Context context, int sensorType) {
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return manager != null && manager.getDefaultSensor(sensorType) != null;
	}

	public static Bitmap toGrayscale(Bitmap source) {
		Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 gives gray. The source stays as it is, and the result is a new ARGB_8888
		// bitmap of the same size.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(source, 0, 0, paint);
		return gray;
	}

	// ---- text ----

	/** Full-width letters, digits and signs become their half-width forms, so the text wraps evenly. */
	public static String toHalfWidth(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The ideographic space becomes an ASCII space.
			if (chars[i] == '\u3000') {
				chars[i] = ' ';
			} else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F') {
				chars[i] = (char) (chars[i] - 65248);
			}
		}
		return new String(chars);
	}

	/** Two decimals, e.g. "120.5" gives "120.50"; text that is no number comes back as it is. */
	public static String formatTwoDecimals(String number) {
		try {
			// DecimalFormat rounds half-even, so "0.125" gives "0.12". It uses the default
			// locale's separator. A null number comes back as null.
			return new DecimalFormat("0.00").format(Double.parseDouble(number.trim()));
		} catch (Exception e) {
			return number;
		}
	}

	public static String formatMoney(String price) {
		return formatTwoDecimals(price);
	}

	public static String formatPrice(String price) {
		return formatTwoDecimals(price);
	}

	public static boolean isValidPhone(String phone) {
		// The whole text must be 11 digits starting with 1, e.g. "10000000000". "+86…" fails.
		return phone != null && phone.matches("1\\d{10}");
	}

	public static boolean isPhoneNumber(String phone) {
		return isValidPhone(phone);
	}

	public static boolean isValidEmail(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	// ---- event countdowns ----

	/**
	 * At server time now (ms), moves each event on from not started ("2") to running ("3") to
	 * ended ("4"), and puts the time left of each running one into texts under its position, as
	 * "d天h小时m分ss秒". The adapter is told when a status changed.
	 */
	public static void updateCountdowns(Context context, ArrayList<ActionItem> actions, HashMap<String, String> texts,
			BaseAdapter adapter, long now) {
		// A new format on each call, since SimpleDateFormat must not be shared between threads.
		// Times are read in the device's time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean changed = false;
		// Cleared first, so events no longer running lose their texts.
		texts.clear();
		for (int i = 0; i < actions.size(); i++) {
			ActionItem item = actions.get(i);
			try {
				long rest = format.parse(item.getEndTime()).getTime() - now;
				long passed = now - format.parse(item.getStartTime()).getTime();
				// The end check runs before the start check. An event still "2" after its end only
				// becomes "3" in this call and "4" on the next.
				if (rest <= 0 && "3".equals(item.getStatus())) {
					item.setStatus("4");
					changed = true;
				}
				if (passed > 0 && "2".equals(item.getStatus())) {
					item.setStatus("3");
					changed = true;
				}
				if ("3".equals(item.getStatus())) {
					// Example: rest 90061000 ms gives "1天1小时1分01秒".
					long day = rest / (24 * 3600 * 1000L);
					long hour = rest / (3600 * 1000L) % 24;
					long minute = rest / (60 * 1000L) % 60;
					long second = rest / 1000L % 60;
					// The keys are list positions as strings.
					texts.put(i + "", day + "天" + hour + "小时" + minute + "分" + (second < 10 ? "0" : "") + second + "秒");
				}
			} catch (Exception e) {
				// an event without parsable times keeps its status and gets no countdown
			}
		}
		if (changed) {
			// Only a status change notifies; the caller must redraw for the ticking texts.
			adapter.notifyDataSetChanged();
		}
	}

	// ---- 3D scenes ----

	/**
	 * Keeps what the cache screen shows of a design in its scene folder (temp/{no}.CWL, the
	 * design in the list format XmlListParser.parseDesignSolutions reads, and {no}.PT, its
	 * thumbnail from the image loader's disk cache), then opens the design in 3D.
	 */
	public static void cacheSceneThumbnail(Context context, DesignSolution design, ImageLoader loader) {
		String no = design.getSolutionNo();
		File sceneDir = new File(getScenesDir() + no);
		File tempDir = new File(sceneDir, "temp");
		// mkdirs also makes the scene folder above it.
		tempDir.mkdirs();
		try {
			OutputStream out = new FileOutputStream(new File(tempDir, no + ".CWL"));
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "root");
			xml.startTag(null, "item");
			String[][] fields = {
					{"design_solution_no", no},
					{"design_solution_title", design.getTitle()},
					{"design_solution_script", design.getScript()},
					{"design_solution_major_thumb", design.getImageUrl()},
					{"design_solution_house_map", design.getHouseMap()},
					{"design_solution_map", design.getSolutionMap()},
					{"design_solution_tw4", design.getTw4()},
					{"design_solution_tw4_name", design.getTw4Name()},
					{"design_solution_owner", design.getOwner()},
					{"design_solution_desiner_name", design.getDesignerName()},
					{"building_name", design.getBuildingName()},
					{"house_name", design.getHouseName()},
					{"plate_type_name", design.getHouseType()},
					{"rooms", design.getRooms()},
					{"halls", design.getHalls()},
					{"actual_inside_area", design.getArea()},
					{"type_name", design.getStyle()},
					{"major_story", design.getMajorStory()},
					{"suitable_name", design.getSuitableName()}};
			for (String[] field : fields) {
				xml.startTag(null, field[0]);
				// A null field is written empty, so every element is always present.
				xml.text(field[1] == null ? "" : field[1]);
				xml.endTag(null, field[0]);
			}
			xml.endTag(null, "item");
			xml.endTag(null, "root");
			xml.endDocument();
			out.close();

			// The disk cache is keyed by url. The .PT file is written only if the loader has
			// already cached the thumbnail.
			File thumb = loader.getDiskCache().get(design.getImageUrl());
			if (thumb != null && thumb.exists()) {
				saveStreamToFile(new FileInputStream(thumb), sceneDir.getPath(), no + ".PT", false);
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "场景缩略图缓存失败: " + e);
		}
		// The scene opens even when caching failed.
		openScene(context, design, loader);
	}

	/**
	 * Opens the design in scene3d.MainActivity. tw4 is the scene file's name ("x.tw4") and tw4Name
	 * its id ("x"); a saved scene ("我的搭配", with a custom name) starts from its custom_x.wnw.
	 */
	public static void openScene(Context context, DesignSolution design, ImageLoader loader) {
		String no = design.getSolutionNo();
		new File(getScenesDir() + no).mkdirs();
		// The custom name must not be null. An empty one means the tw4 scene file is used.
		boolean custom = design.getCustomName().length() > 0;
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("scenepath", getScenesDir() + no);
		intent.putExtra("scenename", custom ? design.getCustomName() + ".wnw" : design.getTw4());
		intent.putExtra("tw4_flag", design.getTw4Name());
		intent.putExtra("tw4_name", design.getTw4());
		intent.putExtra("backurl", "");
		intent.putExtra("designno", no);
		intent.putExtra("design_ownerId", design.getOwner());
		intent.putExtra("isUseUserId", custom);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Copies the sky textures shipped in the assets folder "sky" into the scene's textures folder. */
	public static void copySkyResources(Context context, String designNo) {
		try {
			String[] names = context.getAssets().list("sky");
			File textures = new File(getScenesDir() + designNo + "/textures");
			textures.mkdirs();
			for (int i = 0; names != null && i < names.length; i++) {
				// Existing files are kept, so each scene is copied once and a changed asset does
				// not replace an old copy.
				if (!new File(textures, names[i]).exists()) {
					saveStreamToFile(context.getAssets().open("sky/" + names[i]), textures.getPath(), names[i], false);
				}
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "天空贴图复制失败: " + e);
		}
	}
}
