/*
 * Runs once per process before any activity. It publishes itself through getInstance and overrides
 * the server addresses from assets/server.properties. It then records the screen's short and long
 * sides, the cache root and the saved 3D mode, and after that sets up the image loader, the app's
 * folders, the common request parameters and the NetworkManager, in that order. The public lists
 * are shared state: NetworkManager fills them and the screens read them through this one instance,
 * with no locking here.
 */
package com.velterix.common;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velterix.location.AppUtils;
import com.velterix.model.ActionItem;
import com.velterix.model.BuildingGroup;
import com.velterix.model.CategoryGroup;
import com.velterix.model.DesignSolution;
import com.velterix.model.GoodsCategory;
import com.velterix.model.GoodsDetail;
import com.velterix.model.GoodsItem;
import com.velterix.model.GoodsMode;
import com.velterix.model.HouseItem;
import com.velterix.model.HouseTypeItem;
import com.velterix.model.PlateStyleInfo;
import com.velterix.model.RichTextInfo;
import com.velterix.model.ShopInfo;
import com.velterix.network.NetworkManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The application: reads the server addresses, sets up the image loader, creates the one
 * NetworkManager, and holds the lists that NetworkManager fills and the screens read.
 */
public class MyApplication extends Application {

	private static final String tag = "MyApplication";

	// 服务器地址, read from assets/server.properties; tests may assign them directly
	public static String bossUrl = "http://127.0.0.1:8080/api/";
	/**
	 * Each default stays when the properties file lacks the key or cannot be read.
	 */
	public static String baseUrl = "http://127.0.0.1:8080/";
	public static String d360Url = "http://127.0.0.1:8080/upload360";
	public static String timeUrl = "http://127.0.0.1:8080/time";

	// 每页条数
	public static int loadNum = 10;
	/**
	 * Placeholders until onCreate replaces them from the display metrics; the short side is the
	 * smaller dimension in any orientation, so 1080x1920 and 1920x1080 both give 1080 and 1920.
	 */
	public static int screenShortSide = 720;
	public static int screenLongSide = 1280;
	// 滑动动画时长(ms)
	public static long slideSpan = 300;
	// 轮播间隔(ms)
	public static long timeSpan = 4000;
	/**
	 * displayOptions becomes the loader's default. displayOptionsAlt decodes to RGB_565, which
	 * takes two bytes per pixel instead of ARGB_8888's four and has no alpha.
	 */
	public static DisplayImageOptions displayOptions;
	public static DisplayImageOptions displayOptionsAlt;

	/**
	 * Set in onCreate; getInstance returns null before the application object has been created.
	 */
	private static MyApplication instance;
	private NetworkManager networkManager;

	// 4096 普通模式, 4097 VR模式
	public int mode3d = 4096;

	public ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	public ArrayList<ActionItem> actionInfoItems = new ArrayList<ActionItem>();
	public ArrayList<ActionItem> myUpcomingActions = new ArrayList<ActionItem>();
	public ArrayList<ActionItem> myRunningActions = new ArrayList<ActionItem>();
	public ArrayList<ActionItem> myEndedActions = new ArrayList<ActionItem>();
	public ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
	public ArrayList<ActionItem> homeActions = new ArrayList<ActionItem>();
	public ArrayList<BuildingGroup> buildings = new ArrayList<BuildingGroup>();
	public ArrayList<GoodsMode> goodsModes = new ArrayList<GoodsMode>();
	public ArrayList<String> thumbsImageUrls = new ArrayList<String>();
	public ArrayList<String> extraBannerUrls = new ArrayList<String>();
	public HashMap<String, ArrayList<CategoryGroup>> categoryMap = new HashMap<String, ArrayList<CategoryGroup>>();
	public ArrayList<DesignSolution> homeDesigns = new ArrayList<DesignSolution>();
	public ArrayList<DesignSolution> designList = new ArrayList<DesignSolution>();
	public ArrayList<DesignSolution> sceneDesigns = new ArrayList<DesignSolution>();
	public ArrayList<DesignSolution> scenes = new ArrayList<DesignSolution>();
	public ArrayList<DesignSolution> userDesigns = new ArrayList<DesignSolution>();
	/**
	 * ExitActivity reopens this design when started with reset; null means there is nothing to
	 * reopen.
	 */
	public DesignSolution currentScene;
	public ArrayList<GoodsCategory> goodsCategories = new ArrayList<GoodsCategory>();
	public GoodsDetail goodsDetail;
	public ArrayList<GoodsItem> goodsItems = new ArrayList<GoodsItem>();
	public ArrayList<GoodsItem> userGoods = new ArrayList<GoodsItem>();
	public ArrayList<GoodsItem> keyGoodsList = new ArrayList<GoodsItem>();
	public ArrayList<HouseItem> homeHouses = new ArrayList<HouseItem>();
	public ArrayList<HouseTypeItem> houseTypes = new ArrayList<HouseTypeItem>();
	public ArrayList<PlateStyleInfo> designStyles = new ArrayList<PlateStyleInfo>();
	public ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();
	public HashMap<String, String> signedUpMap = new HashMap<String, String>();
	public RichTextInfo userInfo;
	// 推荐活动(活动页轮播)
	private ArrayList<ActionItem> recommendedActions = new ArrayList<ActionItem>();
	// 版本信息: edition, download ...
	private HashMap<String, String> versionInfo = new HashMap<String, String>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first: AppUtils.initAppDirs below finds its root folder through getInstance,
		// and LoadedConfigStore reads its prefs through it.
		instance = this;
		loadServerConfig();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenShortSide = Math.min(dm.widthPixels, dm.heightPixels);
		screenLongSide = Math.max(dm.widthPixels, dm.heightPixels);
		// The internal cache path, stored without a trailing slash.
		PageTitles.cacheDir = getCacheDir().getAbsolutePath();
		// Read from the "keeconfig" prefs under "mode_3d"; 4096 (normal mode) when nothing was
		// saved.
		mode3d = getSharedPreferences("keeconfig", Context.MODE_PRIVATE).getInt("mode_3d", 4096);

		initImageLoader();
		AppUtils.initAppDirs();
		AppUtils.initRequestParams(this);
		// Created last, after the folders and the common request parameters exist.
		networkManager = new NetworkManager(this);
	}

	private void loadServerConfig() {
		try {
			// A missing or unreadable file is only logged, so the built-in defaults stay in force.
			InputStream in = getAssets().open("server.properties");
			Properties props = new Properties();
			props.load(in);
			in.close();
			// getProperty with a default keeps the current value for any key the file leaves out.
			bossUrl = props.getProperty("boss_url", bossUrl);
			baseUrl = props.getProperty("base_url", baseUrl);
			d360Url = props.getProperty("d360_url", d360Url);
			timeUrl = props.getProperty("time_url", timeUrl);
		} catch (Exception e) {
			LogUtil.error(tag, "server.properties 读取失败: " + e);
		}
	}

	private void initImageLoader() {
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
		displayOptionsAlt = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(displayOptions).build();
		// The loader singleton must be initialised before any display call; calls that pass no
		// options then use displayOptions.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns the live list, not a copy, so callers see later changes made by
	 * setRecommendedActions.
	 */
	public ArrayList<ActionItem> getRecommendedActions() {
		return recommendedActions;
	}

	public void setRecommendedActions(ArrayList<ActionItem> list) {
		// The same list object is cleared and refilled, so a reference taken from
		// getRecommendedActions stays current; null just empties it.
		recommendedActions.clear();
		if (list != null) {
			recommendedActions.addAll(list);
		}
	}

	public HashMap<String, String> getVersionInfo() {
		return versionInfo;
	}

	/**
	 * Unlike setRecommendedActions, this replaces the reference, so a map fetched earlier is not
	 * updated. A null map is stored as given, and UpdateManager treats it as an unknown version.
	 */
	public void setVersionInfo(HashMap<String, String> map) {
		versionInfo = map;
	}
}
