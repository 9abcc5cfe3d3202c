/*
 * Builds the main screen, where a TabHost of five icon tabs stays in step with a ViewPager of five
 * fragments: a tab change swaps the icons and moves the pager without animation, and a swipe
 * selects the matching tab. onCreate also registers an exit-broadcast control and a receiver for
 * page-jump, tab-tip, restart and connectivity broadcasts. It then starts repeating battery-saving
 * location updates, which store the city and stop after a success or ten failures. Back needs two
 * presses within two seconds before a finish broadcast goes out, and resumes may ask the update
 * manager for a version check; onDestroy undoes the registrations.
 */
package com.velterix.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseFragmentActivity;
import com.velterix.common.ExitBroadcastControl;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.common.UpdateManager;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;
import com.velterix.network.NetworkManager;
import com.velterix.view.sliding.Main_Custom_Pager;

import java.util.ArrayList;

/**
 * Hosts five tabs backed by a ViewPager of five fragments; tab selection and page selection drive
 * each other through listeners.
 */
public class TabMainActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private TabHost mainTabHost;
	private Main_Custom_Pager mainPager;
	/**
	 * Index of the selected tab, refreshed in the tab-change listener and used there to pick each
	 * icon and the pager page.
	 */
	private int currentTab = 0;
	/**
	 * Tab drawn with its selected icon at startup and selected at the end of initTabs.
	 */
	private int defaultTab = 0;
	/**
	 * Icons come in pairs per tab: index i*2 is the normal icon, i*2+1 the selected one, so the
	 * tab count is length/2, here 5.
	 */
	private int[] tabIconIds = new int[] { R.drawable.icon_tab_home,
			R.drawable.icon_tab_home_p, R.drawable.icon_tab_design,
			R.drawable.icon_tab_design_p, R.drawable.icon_tab_action, R.drawable.icon_tab_action_p,
			 R.drawable.icon_tab_goods, R.drawable.icon_tab_goods_p,
			R.drawable.icon_tab_my, R.drawable.icon_tab_my_p };
	private ArrayList<Fragment> fragments;
	private ExitBroadcastControl exitControl;
	/**
	 * Static, so every instance shares it; true means one Back press was seen and the delayed -1
	 * message has not yet cleared it.
	 */
	private static boolean exitPending = false;
	private Handler exitHandler;
	private UpdateManager updateManager;
	private MainReceiver mainReceiver;
	private MyApplication appInstance;
	private final String analyticsPage = "AnalyticsHome";
	/**
	 * Static flag, true from onCreate until onDestroy, readable from other classes without an
	 * instance.
	 */
	public static boolean activityRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent controllerIntent = getIntent();
		// A missing extra gives -1, so only startFrom=0 avoids finish(); finish() only marks the
		// activity to close, so the rest of onCreate still runs and onDestroy later unregisters
		// what it registers.
		int startFromWhere = controllerIntent.getIntExtra("startFrom", -1);
		if (startFromWhere != 0) {
			finish();
		}
		activityRunning = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main_tab);

		appInstance = (MyApplication) getApplication();
		exitControl = new ExitBroadcastControl(this, this);
		// Listens for the "finish" action that handleBackPress broadcasts on the second press.
		exitControl.register("finish");

		mainReceiver = new MainReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("keeshow.transfer.broadcast.action");
		filter.addAction("keeshow.to.set.icontip.broadcast.action");
		filter.addAction("keeshow.kill.allactivity.broadcast.action");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mainReceiver, filter);
		// initTabs ends by calling initLocation, so location updates begin during onCreate.
		initTabs();

		exitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Only the delayed message posted by handleBackPress carries -1; its arrival two
				// seconds later closes the double-press window.
				case -1:
					exitPending = false;
					break;
				}
			}
		};
	}

	/*
	 * 定位回调
	 */
	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation loc) {
			if (loc != null) {
				// An error code of 0 is success: the city goes into AppUtils, request parameters
				// are rebuilt from it and updates stop, so one success ends the two-minute
				// polling.
				if (loc.getErrorCode() == 0) {
					AppUtils.city = loc.getCity();
					AppUtils.initRequestParams(getApplicationContext());
					stopLocation();
				} else {
					// The count is never reset; if every attempt fails, the tenth comes about nine
					// intervals, some 18 minutes, after the first.
					locateFailures++;
					if (locateFailures >= 10) {
						stopLocation();
					}
					LogUtil.error("yy", "定位失败：" + loc.getErrorCode());
				}
			}

		}
	};

	private void initTabs() {
		mainPager = (Main_Custom_Pager) findViewById(R.id.main_viewpager);
		// A limit of 4 keeps all five fragments alive off screen, so switching tabs does not
		// recreate them.
		mainPager.setOffscreenPageLimit(4);
		mainTabHost = (TabHost) findViewById(R.id.main_tabhost);
		mainTabHost.setup();
		// Loops length/2 = 5 times; for i = 2 the normal icon is tabIconIds[4] and the selected
		// one tabIconIds[5].
		for (int i = 0; i < tabIconIds.length / 2; i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.main_tabhost_item, null);
			ImageView image = (ImageView) view
					.findViewById(R.id.main_tabhost_image);
			if (i == defaultTab) {
				image.setImageResource(tabIconIds[i * 2 + 1]);
			} else {
				image.setImageResource(tabIconIds[i * 2]);
			}
			// Tab ids are the strings "0" to "4"; all tabs share R.id.main_tv as content because
			// the pager shows the real pages.
			mainTabHost.addTab(mainTabHost.newTabSpec("" + i)
					.setIndicator(view).setContent(R.id.main_tv));
		}

		// Order must match the tabs, since tab index and pager position are used interchangeably;
		// onKeyDown and MainReceiver read index 1 as a SenceFragment.
		fragments = new ArrayList<Fragment>();
		fragments.add(new HomeFragment());
		fragments.add(new SenceFragment());
		fragments.add(new FragmentAction());
		fragments.add(new GoodsClassifyFragment());
		fragments.add(new MyFragment());
		mainPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(),
				fragments));

		mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The tab listener then calls setCurrentItem with this same position, and TabHost
				// ignores a request for the tab already current, so the two listeners do not call
				// each other without end.
				mainTabHost.setCurrentTab(position);
			}
		});

		mainTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				currentTab = mainTabHost.getCurrentTab();
				for (int i = 0; i < mainTabHost.getTabWidget().getChildCount(); i++) {
					ImageView image = (ImageView) mainTabHost.getTabWidget()
							.getChildAt(i)
							.findViewById(R.id.main_tabhost_image);
					if (currentTab == i) {
						image.setImageResource(tabIconIds[i * 2 + 1]);
					} else {
						image.setImageResource(tabIconIds[i * 2]);
					}
				}

				// false switches pages at once on a tab tap, with no scroll animation.
				mainPager.setCurrentItem(currentTab, false);
			}
		});

		// With defaultTab 0, addTab has already made tab 0 current, so this call may not reach the
		// listener; the loop above sets the selected icon itself for that reason.
		mainTabHost.setCurrentTab(defaultTab);

		initLocation();
	}

	/*
	 * 开启定位
	 */
	private void startLocation() {
		// Needs a non-null locationClient, so it runs only after initLocation.
		locationClient.setLocationOption(locationOption);
		locationClient.startLocation();
	}

	/*
	 * 停止定位
	 */
	private void stopLocation() {
		// The null check lets this run safely from the listener or after releaseLocation has
		// cleared the client.
		if (locationClient != null)
			locationClient.stopLocation();
	}

	/*
	 * 释放资源
	 */
	private void releaseLocation() {
		if (null != locationClient) {
			locationClient.onDestroy();
			// With the field null, stopLocation's check skips any later call, including one from a
			// late location callback.
			locationClient = null;
			locationOption = null;
			stopLocation();
		}
	}

	private AMapLocationClientOption buildLocationOption() {
		AMapLocationClientOption option = new AMapLocationClientOption();
		// 设置定位模式为低功耗模式
		option.setLocationMode(AMapLocationMode.Battery_Saving);
		option.setGpsFirst(false);
		// 30 second network timeout, with an update every two minutes that keeps repeating until
		// the listener stops it.
		option.setHttpTimeOut(1000 * 30);
		option.setInterval(1000 * 60 * 2);
		option.setNeedAddress(true);
		option.setOnceLocation(false);
		option.setOnceLocationLatest(false);
		return option;
	}

	private AMapLocationClient locationClient = null;
	/**
	 * Replaced by null in releaseLocation; initLocation puts the configured option here before
	 * startLocation passes it on.
	 */
	private AMapLocationClientOption locationOption = new AMapLocationClientOption();
	private int locateFailures = 0;

	/*
	 * 初始化定位
	 */
	public void initLocation() {
		// 初始化client
		locationClient = new AMapLocationClient(getApplicationContext());
		// 设置定位参数
		locationOption = buildLocationOption();
		locationClient.setLocationOption(locationOption);
		// 设置定位监听
		locationClient.setLocationListener(locationListener);
		// 开启地理定位
		startLocation();
	}

	/**
	 * Serves pages from the list it is given, in list order; a null list gives zero pages and
	 * getItem returns null.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments;

		public MainPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			if (fragments != null) {
				return fragments.get(position);
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			if (fragments != null) {
				return fragments.size();
			} else {
				return 0;
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The receivers and location client are released before super.onDestroy, matching what
		// onCreate and initTabs set up.
		exitControl.unregister();
		unregisterReceiver(mainReceiver);
		releaseLocation();
		activityRunning = false;
		// ImageLoader is a process-wide singleton, so this empties its in-memory cache for the
		// whole app.
		ImageLoader.getInstance().clearMemoryCache();
		if (null != updateManager) {
			updateManager.unregister();
		}
		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
	}

	// 退出程序
	public void handleBackPress() {
		// With presses at 0 ms and 1500 ms the second sends "finish"; with presses at 0 ms and
		// 2500 ms the flag has been cleared, so the second only shows the toast again and starts a
		// new window.
		if (!exitPending) {
			exitPending = true;
			Toast.makeText(getApplicationContext(),
					"再按一次返回键将退出这么装", Toast.LENGTH_SHORT).show();
			Message msg = exitHandler.obtainMessage();
			msg.what = -1;
			exitHandler.sendMessageDelayed(msg, 2000);
		} else {
			// 发送广播
			sendBroadcast(new Intent("finish"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While the SenceFragment at index 1 reports pending changes, returning true consumes
			// Back and no exit prompt appears.
			SenceFragment senceFragment = (SenceFragment) fragments.get(1);
			if (senceFragment.hasPendingChanges()) {
				return true;
			} else {
				handleBackPress();
				return false;
			}

		default:
			return false;
		}
	}

	class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("keeshow.transfer.broadcast.action")) {
				// Defaults to page 0 and scrolls smoothly; onPageSelected then selects the
				// matching tab.
				int position = intent.getIntExtra("position", 0);
				mainPager.setCurrentItem(position, true);
				((SenceFragment) fragments.get(1)).refreshPages();
			}
			if (intent.getAction().equals(
					"keeshow.to.set.icontip.broadcast.action")) {
				// The default -1 matches no case, so an intent without the extra changes nothing.
				int iconIndex = intent.getIntExtra("main_icon_index", -1);
				boolean flag = intent.getBooleanExtra("main_icon_flag", false);
				switch (iconIndex) {

				case 4:
					// Only index 4, the "My" tab, is handled.
					ImageView myTip = (ImageView) mainTabHost.getTabWidget()
							.getChildAt(4)
							.findViewById(R.id.main_tabhost_tip);
					if (flag) {
						myTip.setVisibility(View.VISIBLE);
					} else {
						myTip.setVisibility(View.GONE);
					}
					break;
				}
			}
			// Restarting this activity with CLEAR_TOP removes activities above it; startFrom=0
			// lets the new instance stay.
			if (intent.getAction().equals(
					"keeshow.kill.allactivity.broadcast.action")) {
				// Restarting this activity with CLEAR_TOP removes activities above it; startFrom=0
				// lets the new instance stay.
				Intent restartIntent = new Intent(TabMainActivity.this,
						TabMainActivity.class);
				restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				restartIntent.putExtra("startFrom", 0);
				startActivity(restartIntent);
			}

			if (ConnectivityManager.CONNECTIVITY_ACTION
					.equals(intent.getAction()) && NetworkManager.isNetworkAvailable(TabMainActivity.this)) {
					// Calls onResume directly when connectivity changes and a network is
					// available, which can repeat the version request.
					onResume();
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new manager is made on the first resume; after that a request is sent again only while
		// updateType is -1 or above 0, so updateType 0 skips it.
		if(updateManager == null || updateManager.updateType == -1 || updateManager.updateType > 0){
			if(null == updateManager){
				updateManager = new UpdateManager(appInstance, this);
			}
			updateManager.requestVersion();
		}
	}
}
