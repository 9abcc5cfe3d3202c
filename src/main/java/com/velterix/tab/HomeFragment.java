/*
 * Builds the home tab: a looping banner carousel, a horizontal row of house types and a list of
 * design solutions. Data arrives by broadcast: the fragment sends a "get" broadcast, and
 * RecommendReceiver copies the matching list from MyApplication into the local lists and refreshes
 * the views. If the designs reply fails, or the device is offline when the view is created, the
 * lists are read once from cache files. A Handler runnable reposts itself every second to update
 * countdown text on the visible banner pages. The views, adapters and lists must exist before the
 * receiver is registered, and onDestroyView unregisters it, stops the timers and nulls mBanners.
 */
package com.velterix.tab;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseFragment;
import com.velterix.common.LoadingView;
import com.velterix.common.LoadingView.OnRetryListener;
import com.velterix.common.MyApplication;
import com.velterix.common.PageTitles;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.model.ActionItem;
import com.velterix.model.DesignSolution;
import com.velterix.model.HouseItem;
import com.velterix.network.NetworkManager;
import com.velterix.parser.XmlListParser;
import com.velterix.second.tab.ActionInfoActivity;
import com.velterix.second.tab.DesignInfoActivity;
import com.velterix.second.tab.DesignSearchActivity;
import com.velterix.view.sliding.CircleFlowIndicator;
import com.velterix.view.sliding.MyListView;
import com.velterix.view.sliding.PullToRefreshView;
import com.velterix.view.sliding.ViewFlow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Pull-to-refresh (onRefresh) and the retry button (setButtonClick) send the same request
 * broadcast, so their replies arrive through the same receiver path.
 */
@SuppressLint("NewApi")
public class HomeFragment extends BaseFragment implements OnRetryListener,
		PullToRefreshView.HeaderRefreshListener {

	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so broadcasts are only handled
	 * while the view exists.
	 */
	private RecommendReceiver mReceiver;
	private ViewFlowAdapter mBannerAdapter;
	private DesignAdapter mDesignAdapter;
	private View mRootView;
	private RelativeLayout mHouseTypeLayout, mViewFlowLayout;
	private Handler mHandler;
	/**
	 * Set by setUserVisibleHint and read by onResume to decide whether resuming should request
	 * banner data.
	 */
	private boolean mVisibleToUser;
	private boolean mDataLoaded = false;
	private ImageView mDefaultBanner;
	private ScrollView mScrollView;
	private MyListView mDesignList;
	private View mLoadingView;
	private ViewFlow mViewFlow;
	private MyApplication mApp;
	// 大图片数据
	private ArrayList<ActionItem> mBanners;
	// 户型数据
	private ArrayList<HouseItem> mHouseTypes;
	// 设计方案
	private ArrayList<DesignSolution> mDesigns;
	private LoadingView mLoading;
	private boolean mHasData = false;
	public final int mMaxItems = 8;
	private PullToRefreshView mRefreshView;
	private CircleFlowIndicator mFlowIndicator;
	/**
	 * Set only by pull-to-refresh, so only a user-started refresh that fails shows the
	 * disconnected toast; cleared once the toast has been shown.
	 */
	private boolean mRefreshPending = false;
	/**
	 * Starts true and is only ever set false, by loadCachedData, so the cache files are read at
	 * most once per fragment instance.
	 */
	private boolean mCachePending = true;
	private ImageLoader mImageLoader;
	private LinearLayout mScrollLinearLayout;
	private LinearLayout mHouseTypeContainer;
	private LayoutInflater mInflater;
	/**
	 * Created in initViews; it reposts itself every 1000 ms until removed from mHandler.
	 */
	private Runnable mPollRunnable = null;
	/**
	 * Passed to AppUtils.updateCountdowns on each tick; the poll runnable looks texts up by the
	 * banner index written as a decimal string.
	 */
	private HashMap<String, String> mTagTexts = null;
	private View mDesignContainer;
	/**
	 * Stays -1 until a reply brings a positive NetworkManager.serverTime, then moves forward 1000
	 * on each one-second tick.
	 */
	private long mPollTime = -1;
	// 预加载的大图片范围
	private final int mBannerPreload = 3;
	// 户型Gridview跨度
	private final int mHouseTypeSpan = 2;
	// 设计方案跨度
	private final int mDesignSpan = 4;

	/**
	 * Stored in the row view's tag so a recycled row skips its findViewById lookups.
	 */
	private class DesignHolder {
		private ImageView image;
		private TextView title, roomSize;
		private ImageView experienceButton;
	}

	private class ViewFlowHolder {
		private ImageView image;
		private TextView text;
	}

	// 广播接收器
	private class RecommendReceiver extends BroadcastReceiver {

		/**
		 * The three actions are checked one after another. Each one only changes its own list and
		 * views, and resetHeader runs for every broadcast that gets past the null check.
		 */
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (mBanners == null) {
				// a reply that comes after onDestroyView: the view is gone
				return;
			}
			String action = intent.getAction();

			// Banner reply. On success the app-wide list is copied in, the carousel is rebuilt and
			// the countdown ticker is restarted. On failure only a pending pull-to-refresh shows a
			// toast, and only when the loading screen is hidden.
			if (action
					.equals("keeshow.to.home.recomaction.broadcast.action")) {
				boolean billboardResult = intent.getBooleanExtra("result",
						false);
				if (billboardResult == true) {
					mHasData = true;
					setLoading(false);
					// 将全局信息复制一份
					mBanners.clear();
					mBanners.addAll(mApp.homeActions);
					// The poll time is only overwritten by a positive server time. Otherwise the
					// previous value keeps counting.
					if (NetworkManager.serverTime > 0) {
						mPollTime = NetworkManager.serverTime;
					}
					mBannerAdapter.notifyDataSetChanged();
					// 刷新大图片
					showBanners(mBanners);
					// Removing the callback before posting keeps a single ticker chain running;
					// without it, each successful reply would add another chain and the text would
					// update several times a second.
					mHandler.removeCallbacks(mPollRunnable);
					mHandler.post(mPollRunnable);
					mRefreshView.onRefreshComplete("更新于:"
							+ new Date().toLocaleString());
				} else if (mRefreshPending && !mLoading.isVisible()) {
					AppUtils.showNetDisconnectedToast(getActivity());
					mRefreshPending = false;
				}
			}

			// House-type reply. A failed reply changes nothing here.
			if (action
					.equals("keeshow.to.home.recomhouse.broadcast.action")) {
				boolean houseTypesResult = intent.getBooleanExtra("result",
						false);
				if (houseTypesResult == true) {
					mHasData = true;
					setLoading(false);
					// 先清空数据再更新数据
					mHouseTypes.clear();
					mHouseTypes.addAll(mApp.homeHouses);
					showHouseTypes(mHouseTypes);
					// The whole house-type section is hidden when the server returns an empty
					// list.
					if (mHouseTypes.size() > 0) {
						mHouseTypeLayout.setVisibility(View.VISIBLE);
					} else {
						mHouseTypeLayout.setVisibility(View.GONE);
					}
				}
			}

			// Designs reply. This is the only failure path that falls back to the cache files and
			// shows the failure view.
			if (action
					.equals("keeshow.to.home.recomdesign.broadcast.action")) {
				boolean designsResult = intent.getBooleanExtra("result", false);
				if (designsResult == true) {
					mHasData = true;
					setLoading(false);
					mDesigns.clear();
					mDesigns.addAll(mApp.homeDesigns);
					mDesignAdapter.notifyDataSetChanged();
					mRefreshView.onRefreshComplete("更新于:"
							+ new Date().toLocaleString());
				} else {
					// 提示网络异常
					if (mRefreshPending && !mLoading.isVisible()) {
						AppUtils.showNetDisconnectedToast(getActivity());
						mRefreshPending = false;
					}
					// 加载缓存数据
					if (mCachePending) {
						loadCachedData();
					}
					// 显示错误提示框
					mLoading.showFailed();
				}
			}

			mRefreshView.resetHeader();

		}

	}

	/** 载入缓存的数据 */
	private void loadCachedData() {
		// Becomes true if either cache file parses to a non-null list, so one readable file is
		// enough to skip the failure view.
		boolean cached = false;
		// 户型数据
		File houseTypeFile = new File(PageTitles.cacheDir + "/H_02");
		// A missing file raises FileNotFoundException, an IOException, which is caught here so
		// that the designs file is still tried.
		try {
			FileInputStream houseTypeStream = new FileInputStream(houseTypeFile);
			ArrayList<HouseItem> houseTypes = XmlListParser
					.parseHouseTypes(houseTypeStream);
			houseTypeStream.close();

			if (houseTypes != null) {
				mHouseTypes.clear();
				mHouseTypes.addAll(houseTypes);
				setLoading(false);
				showHouseTypes(mHouseTypes);
				cached = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		// 设计方案数据
		File designFile = new File(PageTitles.cacheDir + "/H_03");
		try {
			FileInputStream designStream = new FileInputStream(designFile);
			ArrayList<DesignSolution> designs = XmlListParser
					.parseDesignSolutions(designStream);
			designStream.close();

			if (designs != null) {
				mDesigns.clear();
				mDesigns.addAll(designs);
				setLoading(false);
				mDesignAdapter.notifyDataSetChanged();
				cached = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With neither list cached, the loading view is made visible in its failed state;
		// otherwise the cached data is on screen and only a toast is shown.
		if (!cached) {
			mLoading.showFailed();
			mLoading.setVisible(true);
		} else {
			AppUtils.showNetworkToast(getActivity(), 1.0);
		}
		// Cleared whichever way the reads went, so a later failure does not reread the files.
		mCachePending = false;
	}

	/** 显示户型信息 */
	private void showHouseTypes(final ArrayList<HouseItem> data) {
		// Each call rebuilds the row from scratch; null data leaves the existing views in place.
		if (data != null) {
			mHouseTypeContainer.removeAllViews();
			for (int i = 0; i < data.size(); i++) {
				View houseTypeItem = mInflater.inflate(
						R.layout.homepage_house_type_item, null);
				ImageView houseImage = (ImageView) houseTypeItem
						.findViewById(R.id.house_type_image);
				TextView houseName = (TextView) houseTypeItem
						.findViewById(R.id.house_type_building_name);
				// 左边的间隔View只在第一个View的时候才显示
				View leftMargin = houseTypeItem
						.findViewById(R.id.house_type_margin_view_left);
				// Only the first item keeps its left spacer, so the gap appears once at the start
				// of the row.
				if (i > 0) {
					leftMargin.setVisibility(View.GONE);
				} else {
					leftMargin.setVisibility(View.VISIBLE);
				}
				final HouseItem houseItem = data.get(i);
				// A null item keeps the text and image it was inflated with.
				if (houseItem != null) {
					houseName.setText(houseItem.getBuildingName() + houseItem.getHouseName());
					mImageLoader.displayImage(houseItem.getImageUrl(), houseImage,
							MyApplication.displayOptions);
				}
				// 房型值将作为参数传给户型查询接口
				houseTypeItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Offline taps show a toast and do not open the search screen.
						if (!NetworkManager.isNetworkAvailable(mApp)) {
							AppUtils.showNetDisconnectedToast(getActivity());
							return;
						}
						Intent intent = new Intent(getActivity(),
								DesignSearchActivity.class);
						intent.putExtra("house_type_id", houseItem.getId());
						intent.putExtra("building_name", houseItem.getBuildingName());
						intent.putExtra("house_name", houseItem.getHouseName());
						getActivity().startActivity(intent);
					}
				});
				mHouseTypeContainer.addView(houseTypeItem);
			}
		}
	}

	/**
	 * 设置是否显示加载界面
	 * 
	 * @param visible
	 */
	private void setLoading(boolean visible) {
		// The loading view and the refresh view are never shown together; INVISIBLE keeps the
		// refresh view's layout space.
		if (visible) {
			mLoading.setVisible(true);
			mRefreshView.setVisibility(View.INVISIBLE);
		} else {
			mLoading.setVisible(false);
			mRefreshView.setVisibility(View.VISIBLE);
		}
	}

	/** 根据屏幕宽度重设默认大图的尺寸 */
	public void resizeBannerPlaceholder() {
		// Height is width * 280 / 720; for example, a short side of 1080 gives 1080 / 2.571 = 420.
		ImageView image = (ImageView) mRootView
				.findViewById(R.id.homepage_default_viewfloew_image);
		int width = MyApplication.screenShortSide;
		AppUtils.setViewSize(image, width, (int) (width / ((float) 720 / 280)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mInflater and mHandler are set before initViews because the adapters and the ticker use
		// them, and the receiver is registered after initViews so onReceive finds the lists and
		// views already created.
		mApp = (MyApplication) getActivity().getApplication();
		mHandler = new Handler();
		mImageLoader = ImageLoader.getInstance();
		mRootView = inflater.inflate(R.layout.activity_homepage, null);
		mScrollLinearLayout = (LinearLayout) mRootView
				.findViewById(R.id.homepage_scrollView_linearLayout);
		mInflater = inflater;
		initViews(mRootView);
		// 注册广播接收器
		IntentFilter intentFilter = new IntentFilter();
		mReceiver = new RecommendReceiver();
		intentFilter.addAction("keeshow.to.home.recomaction.broadcast.action");
		intentFilter.addAction("keeshow.to.home.recomhouse.broadcast.action");
		intentFilter.addAction("keeshow.to.home.recomdesign.broadcast.action");
		// Registration here is paired with the unregister in onDestroyView.
		getActivity().registerReceiver(mReceiver, intentFilter);
		return mRootView;
	}

	/**
	 * Binds the views, creates the data lists and attaches the adapters. From here until
	 * onDestroyView, mBanners is non-null.
	 */
	@SuppressLint("UseSparseArrays")
	public void initViews(View v) {
		mHouseTypeContainer = (LinearLayout) v
				.findViewById(R.id.homepage_horizontal_scrollLayout);
		mDefaultBanner = (ImageView) v
				.findViewById(R.id.homepage_default_viewfloew_image);
		mViewFlowLayout = (RelativeLayout) v
				.findViewById(R.id.homepage_viewflow_rlayout);
		mHouseTypeLayout = (RelativeLayout) v
				.findViewById(R.id.homepage_type_Rlayout);
		mScrollView = (ScrollView) v.findViewById(R.id.homepage_scrollView1);
		mRefreshView = (PullToRefreshView) v
				.findViewById(R.id.homepage_pull_refresh_view);
		mViewFlow = (ViewFlow) v.findViewById(R.id.homepage_recommend_viewflow);
		mFlowIndicator = (CircleFlowIndicator) v
				.findViewById(R.id.homepage_circleFlowIndicator);
		mDesignList = (MyListView) v
				.findViewById(R.id.homepage_recomdesign_listView);
		mLoadingView = v.findViewById(R.id.homepage_loading_view);
		mLoading = new LoadingView(mLoadingView);
		mDesignContainer = v
				.findViewById(R.id.homepage_recomdesign_listView_frameLayout);

		mBanners = new ArrayList<ActionItem>();
		mHouseTypes = new ArrayList<HouseItem>();
		mDesigns = new ArrayList<DesignSolution>();
		mTagTexts = new HashMap<String, String>();

		// 加载默认的大图片
		mDefaultBanner.setImageResource(R.drawable.homepage_default_banner_image);
		// 倒计时文字刷新任务
		mPollRunnable = new Runnable() {

			@Override
			public void run() {
				// Countdown texts are recomputed first, then copied into the banner pages that are
				// on screen.
				refreshTextTicker();
				// 更新可见部分的文字
				Set<String> tags = mTagTexts.keySet();
				int selection = mViewFlow.getCurrentIndex();
				// With no banners there is nothing to update, but polling goes on so the texts
				// appear once data arrives.
				if (mBanners == null || mBanners.size() <= 0) {
					mHandler.postDelayed(this, 1000);
					return;
				}
				// Covers the current page and one on each side. The map key wraps the raw
				// position, while findViewWithTag uses the raw Integer set in getView. For
				// example, with 3 banners and selection 32766, positions 32765 to 32767 read keys
				// "2", "0" and "1".
				for (int i = selection - 1; i <= selection + 1; i++) {
					String tag = (i % mBanners.size()) + "";
					TextView tv = (TextView) mViewFlow.findViewWithTag(i);
					if (tv != null && mTagTexts.size() > 0
							&& tags.contains(tag)) {
						tv.setText(mTagTexts.get(tag));
					}
				}
				// The chain stops only when onDestroyView or a banner success removes this
				// runnable.
				mHandler.postDelayed(this, 1000);
			}
		};

		mLoading.setRetryListener(this);
		mRefreshView.setOnHeaderRefreshListener(this);
		// 大图片
		mBannerAdapter = new ViewFlowAdapter(getActivity(), mBanners);
		mViewFlow.setAdapter(mBannerAdapter);
		mViewFlow.setFlowIndicator(mFlowIndicator);
		// 设计方案
		mDesignAdapter = new DesignAdapter(getActivity(), mDesigns);
		mDesignList.setAdapter(mDesignAdapter);
		mDesignList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/** 点击设计方案跳到设计方案详细信息页 */
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// DesignAdapter.getItemId returns the position, so index is the row's position in
				// mDesigns. The design is stored in mApp.currentScene before the detail screen
				// starts.
				int index = (int) parent.getItemIdAtPosition(position);
				DesignSolution design = mDesigns.get(index);
				mApp.currentScene = mDesigns.get(index);
				Intent intent = new Intent(parent.getContext(),DesignInfoActivity.class);
				intent.putExtra("design_solution_no", design.getSolutionNo());
				startActivity(intent);
			}
		});

		// 让横向的户型列表响应滑动
		mHouseTypeContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down or moving, the parents are kept from intercepting, so
				// horizontal swipes reach the row; UP and CANCEL hand control back. Returning
				// false leaves the event for the row's own handling.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				return false;
			}
		});
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// When offline at creation, the cache is read at once instead of waiting for a failed
		// reply.
		if (!NetworkManager.isNetworkAvailable(mApp) && mCachePending) {
			loadCachedData();
		}
		resizeBannerPlaceholder();
	}

	/** 大图片Adapter */
	private class ViewFlowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// With 0 or 1 banner the real count is used and nothing wraps. With two or more,
			// 100000 positions are mapped back by modulo, which makes the carousel effectively
			// endless.
			return mBanners.size() < 2 ? mBanners.size() : 100000;
		}

		@Override
		public Object getItem(int position) {
			if (mBanners.size() != 0) {
				int index = position % mBanners.size();
				return mBanners.get(index);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// The id is the raw, unwrapped position.
			return position;
		}

		/**
		 * This is the same list object the fragment passes in initViews, so the fragment's clear()
		 * and addAll() calls show up here.
		 */
		private ArrayList<ActionItem> mBanners;
		private Context mContext;

		public ViewFlowAdapter(Context context, ArrayList<ActionItem> banners) {
			mBanners = banners;
			mContext = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewFlowHolder vh = null;
			// A new row is inflated only when no view is being recycled; otherwise the holder
			// comes back from the tag.
			if (convertView == null) {
				vh = new ViewFlowHolder();
				convertView = mInflater.inflate(R.layout.homepage_viewflow_item,
						null);
				vh.image = (ImageView) convertView
						.findViewById(R.id.homepage_viewflow_item_imageView);
				vh.text = (TextView) convertView
						.findViewById(R.id.homepage_viewflow_item_text);
				convertView.setTag(vh);
			} else {
				vh = (ViewFlowHolder) convertView.getTag();
			}
			// The ticker finds the countdown text by its raw position.
			vh.text.setTag(position);

			if (mBanners.size() != 0) {
				// The raw position wraps onto a real banner; for example, 3 banners and position
				// 32768 give index 2.
				final int index = position % mBanners.size();
				final ActionItem action = mBanners.get(index);
				mImageLoader.displayImage(action.getImageUrl(), vh.image,
						MyApplication.displayOptions);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (NetworkManager.isNetworkAvailable(mApp)) {
							Intent intent = new Intent(getActivity(),
									ActionInfoActivity.class);
							// The id is read when the page is clicked, from the list as it is at
							// that moment.
							intent.putExtra("aid", mBanners.get(index).getId());
							startActivity(intent);
						} else {
							AppUtils.showNetDisconnectedToast(getActivity());
						}
					}
				});
			}

			return convertView;
		}
	}

	@Override
	public void onRefresh(PullToRefreshView view) {
		// The flag must be set before sending, so that a failed reply knows the request came from
		// pull-to-refresh.
		mRefreshPending = true;
		Intent intent = new Intent();
		intent.setAction("keeshow.get.home.recomaction.broadcast.action");
		getActivity().sendBroadcast(intent);
	}

	/** 展现大图片 */
	public void showBanners(List<?> data) {
		// Null data leaves the carousel unchanged; an empty list switches to the placeholder
		// image.
		if (data != null) {
			if (data.size() > 0) {
				mDefaultBanner.setVisibility(View.GONE);
				mViewFlowLayout.setVisibility(View.VISIBLE);
				mDefaultBanner.setImageBitmap(null);
				// The number of pages ViewFlow keeps built is set to the number of banners.
				mViewFlow.setSideBuffer(data.size()); // 设置ViewFlow预加载的view数
				if (data.size() > 1) {
					// 初始位置取一个较大的、恰为数据条数整数倍的位置，使两个方向都能滑动
					int originPos = Short.MAX_VALUE - Short.MAX_VALUE
							% data.size();
					mViewFlow.setSelection(originPos);
					// Auto-scrolling and the page dots are only used when there are two or more
					// banners.
					mViewFlow.setTimeSpan(MyApplication.timeSpan);
					mViewFlow.startAutoFlowTimer(); // 重设定时器
					mFlowIndicator.setVisibility(View.VISIBLE);
				} else {
					mViewFlow.setSelection(0);
					mFlowIndicator.setVisibility(View.GONE);
				}
			} else {
				mViewFlowLayout.setVisibility(View.GONE);
				mDefaultBanner.setVisibility(View.VISIBLE);
				mDefaultBanner
						.setImageResource(R.drawable.homepage_default_banner_image);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this, mBanners is null, so any broadcast still being delivered returns early in
		// onReceive.
		getActivity().unregisterReceiver(mReceiver);
		 mBanners.clear();
		 mBanners = null;
		// The timer and the ticker callbacks are stopped before mHandler is nulled, so no posted
		// runnable runs against the cleared state.
		mViewFlow.stopAutoFlowTimer();
		mHandler.removeCallbacks(mPollRunnable);
		mHandler = null;
	}

	// 数据重新请求
	@Override
	public void setButtonClick(View v) {
		// Unlike pull-to-refresh this leaves mRefreshPending untouched, so a failed retry shows no
		// disconnected toast.
		Intent intent = new Intent();
		intent.setAction("keeshow.get.home.recomaction.broadcast.action");
		getActivity().sendBroadcast(intent);
	}

	private class DesignAdapter extends BaseAdapter {
		private ArrayList<DesignSolution> mDesigns;
		private Context mContext;
		private HashMap<Integer, Integer> mHeights = new HashMap<Integer, Integer>();

		public DesignAdapter(Context context, ArrayList<DesignSolution> designs) {
			mDesigns = designs;
			mContext = context;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return mDesigns == null ? 0 : mDesigns.size();
		}

		@Override
		public Object getItem(int position) {
			return mDesigns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DesignHolder dh;
			if (convertView == null) {
				dh = new DesignHolder();
				convertView = mInflater.inflate(R.layout.homepage_listview_item,
						null);
				dh.image = (ImageView) convertView
						.findViewById(R.id.homepage_listview_item_design_image);
				dh.title = (TextView) convertView
						.findViewById(R.id.homepage_listview_item_design_title);
				dh.roomSize = (TextView) convertView
						.findViewById(R.id.homepage_listview_item_design_roomsize);
				dh.experienceButton = (ImageView) convertView
						.findViewById(R.id.homepage_experence_btn);
				// Sized only when a row is first inflated: the width is the screen's short side
				// and the height is the width divided by 1.4025974, so 1080 gives 770.
				View contentView = convertView.findViewById(R.id.content_view);
				int width = MyApplication.screenShortSide;
				AppUtils.setViewSize(
						contentView,
						width,
						(int) (width / 1.4025974F));
				convertView.setTag(dh);
			} else {
				dh = (DesignHolder) convertView.getTag();
			}
			if (mDesigns != null) {
				final DesignSolution design = mDesigns.get(position);
				String url = design.getImageUrl();

				// 设置设计方案的图片
				mImageLoader.displayImage(url, dh.image,
						MyApplication.displayOptions);

				dh.title.setText(design.getTitle());
				// With an empty building name, only the house type and area are shown.
				if (design.getBuildingName().equals("")) {
					dh.roomSize.setText(design.getHouseType() + " · " + design.getArea() + "m²");
				} else {
					dh.roomSize.setText(design.getBuildingName() + design.getHouseName() + " · "
							+ design.getHouseType() + " · " + design.getArea() + "m²");
				}
				// The button image depends on whether mApp.mode3d equals 4097.
				if (mApp.mode3d == 4097) {
					dh.experienceButton
							.setImageResource(R.drawable.homepage_experence_vr_button_selector);
				} else {
					dh.experienceButton
							.setImageResource(R.drawable.homepage_experence_button_selector);
				}
				dh.experienceButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tap is handled entirely by AppUtils.cacheSceneThumbnail, with this
						// row's design.
						AppUtils.cacheSceneThumbnail(getActivity(), design, mImageLoader);
					}
				});

			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// After every data change, including the call from setUserVisibleHint, the container
			// height is set to the value AppUtils.fixListViewHeight returns for the list.
			super.notifyDataSetChanged();
			// 重设列表高度
			int height = AppUtils.fixListViewHeight(mDesignList);
			ViewGroup.LayoutParams params = mDesignContainer.getLayoutParams();
			params.height = height;
			mDesignContainer.setLayoutParams(params);
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		mVisibleToUser = isVisibleToUser;
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible always requests fresh banner data once attached; before that onResume
		// sends the first request.
		if (isVisibleToUser && getActivity() != null) {
			Intent intent = new Intent(
					"keeshow.get.home.recomaction.broadcast.action");
			getActivity().sendBroadcast(intent);
		}
		// The adapter is null until onCreateView has run.
		if (mDesignAdapter != null) {
			mDesignAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On resume a request is sent while the tab is visible to the user.
		if (mVisibleToUser) {
			Intent intent = new Intent(
					"keeshow.get.home.recomaction.broadcast.action");
			getActivity().sendBroadcast(intent);
		}
	}

	/** 刷新倒计时 */
	public void refreshTextTicker() {
		// The current mPollTime is used before it is advanced, so the first tick after a reply
		// works from the server time itself.
		AppUtils.updateCountdowns(getActivity(), mBanners, mTagTexts,
				mBannerAdapter, mPollTime);
		// This starts from -1 if no positive server time has arrived, giving 999, 1999 and so on.
		mPollTime += 1000;
	}

}
