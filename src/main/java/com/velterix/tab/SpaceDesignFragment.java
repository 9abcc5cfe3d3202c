/*
 * Shows a paged list of design entries fetched from the server, narrowed by three filters (room,
 * area and style) that the user picks from a drop-down popup under a tab bar. A load starts in
 * loadRoomList, which fetches the room choices and then calls loadDesignPage. loadDesignPage
 * builds the list request, filters the reply, and hands it to applyListResult, which replaces or
 * extends designList according to load type 17, 18 or 19. Unfiltered pages that return results are
 * also written to cache files. loadFromCache reads those files back when there is no network, or
 * when the first room-list request fails. The load methods coordinate through the shared fields
 * for the filter values, loadedPage, cachePage, fromNetwork, firstLoad and cacheEnabled.
 */
package com.velterix.tab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.analytics.agent.Analytics;
import com.velterix.common.BaseFragment;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.common.PageTitles;
import com.velterix.model.DesignSolution;
import com.velterix.scene3d.R;
import com.velterix.network.NetworkManager;
import com.velterix.network.http.HttpRequest;
import com.velterix.network.http.RequestManager;
import com.velterix.network.http.ResponseCallback;
import com.velterix.second.tab.DesignInfoActivity;
import com.velterix.location.AppUtils;
import com.velterix.view.sliding.CustomListView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 这个类是首页“空间”模块.
 */
@SuppressLint("NewApi")
public class SpaceDesignFragment extends BaseFragment implements LoadingView.OnRetryListener, CustomListView.OnRefreshListener,
		CustomListView.LoadMoreListener, CustomListView.OnViewDisappearListener {
	/**
	 * Used for the network check, the 3D mode flag read in DesignAdapter, and the currentScene
	 * handed to the detail screen.
	 */
	private MyApplication app;
	private ImageLoader imageLoader;
	private RequestManager requestManager;

	/**
	 * Mirrors the last setUserVisibleHint value; onResume reloads only while it is true, and
	 * showFilterMenu refuses to open the popup while it is false.
	 */
	private boolean visible;

	/**
	 * Stays invisible until applyListResult or setLoadingVisible(false) reveals it; after that,
	 * onScrollDelta hides and shows it while scrolling.
	 */
	private View filterBar;

	private TextView roomTitle;
	private TextView areaTitle;
	private TextView styleTitle;

	/**
	 * roomList is replaced from the "roomlist" key of each getRoomList reply, areaList is built
	 * once in onCreateView, and styleList is replaced by every result except load-more. Each list
	 * keeps the same object for its whole life, so a FilterAdapter bound to it sees new contents.
	 */
	private ArrayList<JSONObject> roomList;
	private ArrayList<JSONObject> areaList;
	private ArrayList<JSONObject> styleList;

	// tab
	private View roomTab;// 空间
	private View areaTab;// 面积
	private View styleTab;// 风格

	// filter items drop-down list
	private PopupWindow filterPopup;
	private ListView filterListView;
	private View popupView;// pop
	private View popupListContainer;// pop's ListView

	/**
	 * The same list object is held by DesignAdapter, so every clear or addAll on it is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> designList;

	private CustomListView designListView;
	private ImageView toTopButton;

	private View loadingView;
	private LoadingView loadingController;

	private final int pageSize = 10;

	// tab title
	private final int roomTabIndex = 0;
	/**
	 * These indexes double as the view tags of the tabs, their positions in filterTabs, and the
	 * FilterAdapter filterType that selects which JSON key a row shows.
	 */
	private final int areaTabIndex = 1;
	private final int styleTabIndex = 2;
	/**
	 * Toggled by FilterClickListener so a second tap on the same tab closes its menu;
	 * resetFilterMenu sets all three back to false.
	 */
	private boolean roomMenuOpen = false;
	private boolean areaMenuOpen = false;
	private boolean styleMenuOpen = false;
	private View[] filterTabs = new View[3];// title of dropdown list
	private boolean pendingRefresh = false;
	private boolean pendingLoadMore = false;
	private boolean hasResults = false;
	/**
	 * True until the first applyListResult; while it is true, a failed room-list request falls
	 * back to the cache.
	 */
	private boolean firstLoad = true;
	/**
	 * Set to false only after a cached page has been displayed; setUserVisibleHint then reloads
	 * with type 19 instead of 17.
	 */
	private boolean fromNetwork = true;// check whether query for network

	/*
	 * 记录当前加载到内存中最后一页的页码
	 */
	private int loadedPage = 1;

	/*
	 * 记录下一个要从缓存中加载的页码
	 */
	private int cachePage = 1;

	// three filters
	private String roomFilter = "-1";
	/**
	 * "-1" means no filter and is sent to the server as is; pages are cached only while all three
	 * filters are "-1".
	 */
	private String areaFilter = "-1";
	private String styleFilter = "-1";

	// selected items
	private int roomSelected = -1;
	/**
	 * Selected row in each popup, where row 0 is the "不限" row and -1 means nothing has been picked
	 * yet.
	 */
	private int areaSelected = -1;
	private int styleSelected = -1;

	/**
	 * Holds the raw text of the most recent list reply; it is assigned before parsing.
	 */
	private String lastResponse;// temporary datas of each page
	/**
	 * Recomputed by every loadDesignPage call and read later in that call's success callback to
	 * decide whether the reply is written to disk.
	 */
	private boolean cacheEnabled;// whether or not cache
	/**
	 * Created the first time the matching tab's menu opens and reused afterwards.
	 */
	private FilterAdapter roomAdapter;// adapter for filter of space
	private FilterAdapter areaAdapter;
	private FilterAdapter styleAdapter;
	private DesignAdapter designAdapter;// adapter for design list
	
	/**
	 * Wires the views, the popup, the listeners and the fixed area list, but sends no request; the
	 * first load comes from setUserVisibleHint or onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		app = (MyApplication) getActivity().getApplication();
		imageLoader = ImageLoader.getInstance();
		requestManager = RequestManager.getInstance();

		View v = inflater.inflate(R.layout.fragment_space_design, null);

		designListView = (CustomListView) v.findViewById(R.id.lstcontent);

		FilterClickListener filterClickListener;

		filterBar = v.findViewById(R.id.design_topfilter_view);

		// room menu item
		roomTab = filterBar.findViewById(R.id.design_top_filter_tab0);
		roomTitle = (TextView) roomTab
				.findViewById(R.id.design_top_filter_tab0_title);
		// The tag is read back as an Integer by FilterClickListener and showFilterMenu to tell the
		// three tabs apart.
		roomTab.setTag(roomTabIndex);

		// area menu item
		areaTab = filterBar.findViewById(R.id.design_top_filter_tab1);
		areaTitle = (TextView) areaTab
				.findViewById(R.id.design_top_filter_tab1_title);
		areaTab.setTag(areaTabIndex);

		// style and style menu item
		styleTab = filterBar.findViewById(R.id.design_top_filter_tab2);
		styleTitle = (TextView) styleTab
				.findViewById(R.id.design_top_filter_tab2_title);
		styleTab.setTag(styleTabIndex);

		// Hidden until data arrives, so the filters can't be used over an empty loading screen.
		filterBar.setVisibility(View.INVISIBLE);

		filterTabs[0] = roomTab;// room
		filterTabs[1] = areaTab;// area
		filterTabs[2] = styleTab;// style
		
		//回到列表顶部
		toTopButton = (ImageView) v.findViewById(R.id.design_totop_button);

		//空间大图loading
		loadingView = v.findViewById(R.id.design_loading_view);
		loadingController = new LoadingView(loadingView);
		loadingController.setRetryListener(this);

		// popup window
		popupView = inflater.inflate(R.layout.design_space_pop_view, null);
		
		View popupOther = popupView.findViewById(R.id.design_pop_otherview);
		popupListContainer = popupView
				.findViewById(R.id.design_pop_listView_llayout);
		filterListView = (ListView) (popupView
				.findViewById(R.id.design_pop_listView0));
		// The popup fills the screen; its area outside the list acts as a tap-to-close backdrop.
		filterPopup = new PopupWindow(popupView,
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		filterPopup.setAnimationStyle(R.style.design_popwin_anim_style);
		
		popupOther.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// -1 closes the popup without highlighting any tab.
				resetFilterMenu(-1);
			}
		});
		
		filterClickListener = new FilterClickListener();
		roomTab.setOnClickListener(filterClickListener);
		areaTab.setOnClickListener(filterClickListener);
		styleTab.setOnClickListener(filterClickListener);
		
		toTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				designListView.setSelection(0);
			}
		});
		// Hidden until onHeaderState reports scrolling away from the top.
		toTopButton.setVisibility(View.GONE);
		
		//add listData
		designList = new ArrayList<JSONObject>();
		roomList = new ArrayList<JSONObject>();
		areaList = new ArrayList<JSONObject>();
		styleList = new ArrayList<JSONObject>();
		
		// fixed area ranges
		try {
			// The array index becomes area_id, and that is what gets sent as the area parameter;
			// picking "16-22m²" (popup row 3) sends area=2.
			String[] areas = { "10m²以下", "10-16m²", "16-22m²", "22㎡以上" };
			for (int i = 0; i < areas.length; i++) {
				JSONObject item = new JSONObject();
				item.put("area_id", i);
				item.put("area_name", areas[i]);
				areaList.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On a JSON failure the list is emptied, so the area popup offers only the "不限" row.
			areaList.clear();
		}
		
		//adapter
		designAdapter = new DesignAdapter(getActivity(), designList);
		// The adapter gets designList itself rather than a copy, so the load methods update the
		// screen by changing that list.
		designListView.setAdapter(designAdapter);
		designListView.setOnRefreshListener(SpaceDesignFragment.this);
		designListView.setOnLoadListener(SpaceDesignFragment.this);
		designListView.setOnViewDisappearListener(this);
		
		return v;
	}

	@Override
	public void setButtonClick(View v) {
		// Treated as a fresh network refresh from page 1 with the current filters.
		onRefresh();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		visible = isVisibleToUser;
		// On becoming visible, a full refresh (17) is done when the data came from the network;
		// when cached data is on screen, a reload of the loaded pages (19) is done instead.
		if(isVisibleToUser){
			if(fromNetwork){
				loadRoomList(17);
			}else{
				loadRoomList(19);
			}
		}
		
		// The popup is closed when the page is hidden so it does not stay over another page.
		if(!isVisibleToUser){
			if(filterPopup != null && filterPopup.isShowing()){
				resetFilterMenu(-1);
			}
		}
		
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onResume() {
		// Reloads every loaded page with type 19 rather than refreshing, so coming back from
		// another screen keeps the list length.
		if(visible){
			loadRoomList(19);
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Scene files are pruned, then any pending requests tagged with this fragment are
		// cancelled, so their callbacks don't touch destroyed views.
		clearStaleCache();
		
		requestManager.cancel(this);
		super.onDestroy();
	}
	
	@Override
	public void onHeaderState(int direction) {
		// Direction 0 shows the back-to-top button; any other value hides it.
		if(direction == 0){
			toTopButton.setVisibility(View.VISIBLE);
		}else{
			toTopButton.setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * 需要对数据进行网络请求
	 */
	@Override
	public void onRefresh() {
		// fromNetwork is set before the request so that loadRoomList's onFailure can show the
		// disconnected toast.
		fromNetwork = true;
		loadRoomList(17);
	}

	/* 加载更多
	 * 因为涉及到缓存，更多需要根据网络环境判断
	 */
	@Override
	public void onLoadMore() {
		// Offline, the next cache file is read; online, the page after loadedPage is requested
		// with type 18.
		if(!NetworkManager.isNetworkAvailable(app)){
			loadFromCache();
		}else{
			fromNetwork = true;
			loadDesignPage(roomFilter, areaFilter, styleFilter, 18, loadedPage + 1);
		}
	}

	/**
	 * 从缓存中加载数据
	 */
	private void loadFromCache() {
		// The file name ends in the next cache page number, so cachePage 2 reads
		// ".../design/space/SPACE_LIST2". A missing file shows the no-data state if the list is
		// empty; otherwise it falls through to a network load-more.
		File cacheFile = new File(PageTitles.cacheDir + "/design/space/"
				+ "SPACE_LIST" + cachePage);//命名有区分，不用分文件夹
		if (!cacheFile.exists()) {
			if(designList.size() == 0){
				loadingController.showFailed();//显示无数据
				loadingController.setVisible(true);
			}else{
				fromNetwork = true;
				loadDesignPage(roomFilter, areaFilter, styleFilter, 18, loadedPage + 1);
			}
		} else {
			InputStream is;
			try {
				is = new FileInputStream(cacheFile);
				ArrayList<JSONObject> list = parseCachedList(is);
				if (list != null) {
					// A cached page replaces the list contents instead of being appended, so only
					// one cached page is on screen at a time.
					designList.clear();
					designList.addAll(list);
					if (designList.size() == 0) {
						loadingController.showFailed();//显示无数据
						loadingController.setVisible(true);
					} else {
						setLoadingVisible(false);
						loadingController.setVisible(false);
						designAdapter.notifyDataSetChanged();
						designListView.onLoadMoreComplete();
						fromNetwork = false;//无网络
						
						// The offline toast is shown only for the first cached page, not on every
						// later one.
						if (!loadingController.isVisible() && cachePage == 1) {
							AppUtils.showNetworkToast(getActivity(), 1.0);
						}
						// loadedPage follows the page just shown and cachePage moves on, so the
						// next offline load-more reads the following file.
						loadedPage = cachePage;
						cachePage++;
					}
				}

			} catch (FileNotFoundException e) {
				// If the file vanishes between the exists check and opening it, the error is only
				// logged and the screen is left as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 重置筛选菜单
	 * @param activeTab 需要高亮的标签，-1表示不高亮
	 */
	private void resetFilterMenu(int activeTab) {
		
		// Closes the popup with its dismiss animation, resets every tab icon, and greys any tab
		// title that still shows its default label. A tab whose title was changed to a chosen
		// filter label keeps the highlight colour.
		popupListContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(),	R.anim.design_pop_listview_dismiss_anim));
		filterPopup.dismiss();
		
		// These defaults must match the labels that FilterAdapter writes back when row 0 ("不限") is
		// picked, or the title would stay highlighted.
		String[] titles = { "空间", "面积", "风格" };
		int[] iconIds = new int[] { R.id.design_top_filter_tab0_img,
				R.id.design_top_filter_tab1_img, R.id.design_top_filter_tab2_img };
		int[] titleIds = new int[] { R.id.design_top_filter_tab0_title,
				R.id.design_top_filter_tab1_title, R.id.design_top_filter_tab2_title };
		
		for (int i = 0; i < filterTabs.length; i++) {
			ImageView iconView = ((ImageView) filterTabs[i].findViewById(iconIds[i]));
			TextView titleView = (TextView) filterTabs[i].findViewById(titleIds[i]);
			// The lookup uses the room tab's id on every tab, so it is null on the other tabs and
			// the null check skips them.
			TextView roomIdView = (TextView) filterTabs[i].findViewById(R.id.design_top_filter_tab0_room);
			
			// A title already recoloured for activeTab is set back right after if it still shows
			// its default label.
			if (i == activeTab) {
				titleView.setTextColor(Color.parseColor("#32b7b9"));
				//只有空间需要改变选中空间的显示
				if(roomIdView != null)
				roomIdView.setTextColor(Color.parseColor("#32b7b9"));
			}
			//清除选择
			if (titleView.getText().toString().equals(titles[i])) {
				titleView.setTextColor(Color.parseColor("#363938"));
			}
			// Every icon, including the active tab's, goes back to the plain background.
			iconView.setImageResource(R.drawable.design_top_filter_tab_item_iconbg);
		}
		roomMenuOpen = areaMenuOpen = styleMenuOpen = false;
	}
	
	/**
	 * 切换加载视图与列表的可见性
	 * @param loading
	 */
	private void setLoadingVisible(boolean loading) {
		// Switches between the loading view and the list, taking the filter bar along with the
		// list.
		if (loading) {
			loadingController.setVisible(true);
			designListView.setVisibility(View.INVISIBLE);
			filterBar.setVisibility(View.INVISIBLE);
		} else {
			loadingController.setVisible(false);
			designListView.setVisibility(View.VISIBLE);
			filterBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理空间列表的请求结果
	 * 
	 * @param page
	 * @param loadType 17刷新、18加载更多、19重新加载已加载的页
	 * @param designs
	 * @param rooms
	 * @param styles
	 */
	public void applyListResult(int page, int loadType, ArrayList<JSONObject> designs, ArrayList<JSONObject> rooms, ArrayList<JSONObject> styles) {
		// Refresh (17) replaces the list and resets paging, load-more (18) appends, and reload
		// (19) replaces the list without touching paging. The rules after the switch hold for all
		// three.
		switch(loadType){
		case 17:{
			// The footer goes back to its normal text and load-more is re-enabled, because a
			// previous last-page marker no longer applies after a refresh.
			designListView.setFooterText(R.string.p2refresh_end_load_more);//确保footer都是去掉的
			loadedPage = page;
			designListView.setCanLoadMore(true);
			
			designList.clear();
			designList.addAll(designs);
			designAdapter.notifyDataSetChanged();
			//根据数量判断用列表显示还是loadingView显示
			if(designList.size() == 0){
				// An empty refresh hides the list and shows a "nothing found" message in the
				// loading view instead.
				hasResults = false;
				loadingController.setVisible(true);
				designListView.setVisibility(View.GONE);
				loadingController.setMessage("没有搜索到相关场景");
			}else{
				hasResults = true;
				loadingController.setVisible(false);
				designListView.setVisibility(View.VISIBLE);
			}
			// Ends the pull-to-refresh animation started by resetAndReload or by the user.
			designListView.onRefreshComplete(); 
			break;
		}
		case 18:{
			ArrayList<JSONObject> pageItems = new ArrayList<JSONObject>();
			// The size check below counts only the entries kept by the filter in loadDesignPage,
			// not the raw reply.
			pageItems.addAll(designs);
			designList.addAll(pageItems);
			designAdapter.notifyDataSetChanged();
			// A page shorter than MyApplication.loadNum is taken as the last one.
			if(pageItems.size() < MyApplication.loadNum){
				// With a loadNum of 10, a reply holding 7 entries switches the footer to its
				// no-more-data text.
				designListView.setFooterText(R.string.p2refresh_load_none_data);
			}else{
				designListView.setFooterText(R.string.p2refresh_end_load_more);
			}
			if(pageItems.size() > 0){
				// loadedPage advances only when the page returned something, so an empty reply
				// makes the next load-more ask for the same page again.
				loadedPage = page;
			}
			break;
		}
		case 19:{
			// Replaces the list with the single combined reply built by loadDesignPage for type
			// 19.
			designList.clear();
			designList.addAll(designs);
			designAdapter.notifyDataSetChanged();
			designListView.onRefreshComplete();
			break;
		}
		default:
			break;
		}
		
		// With fewer than 4 entries, load-more is turned off whatever the load type; a refresh
		// that returns 3 designs leaves no load-more.
		if(designList.size() < 4){
			designListView.setCanLoadMore(false);
		}
		
		//加载更多时不会带回风格列表
		if(loadType != 18){
			styleList.clear();
			styleList.addAll(styles);
		}
		
		filterBar.setVisibility(View.VISIBLE);
		// Clearing firstLoad stops loadRoomList's failure path from falling back to the cache.
		firstLoad = false;
	}
	
	/**
	 * 根据滑动距离改变FilterBar可见性
	 */
	@Override
	public void onScrollDelta(int scrollY) {
		//真正滑动时，才显示
		if(scrollY > 0 && Math.abs(scrollY) > 10){
			// A scroll delta must be more than 10 to count; +5 does nothing and +12 shows the bar.
			filterBar.setVisibility(View.VISIBLE);
		}
		//下滑时才隐藏
		if(scrollY < 0 && Math.abs(scrollY) > 10 && designListView.getFirstVisiblePosition() >= 1){
			// The bar is hidden on a negative delta only once the first visible row is at least 1,
			// so it stays shown while the list sits at the top.
			filterBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 先请求空间列表，再请求场景列表
	 * 
	 * @param loadType
	 *            加载方式：17刷新、19重新加载已加载的页
	 */
	private void loadRoomList(final int loadType) {
		// Fetches the room choices and then chains to loadDesignPage. If the reply can't be
		// parsed, the chain stops and an error message is shown in the loading view.
		String url = MyApplication.bossUrl + "getRoomList?"
				+ AppUtils.getRequestParams() + "&type=2";
		HttpRequest request = requestManager
				.createRequest(HttpRequest.HttpMethod.NOMAL_GET);
		request.setUrl(url);
		// The tag lets onDestroy cancel this request through requestManager.cancel(this).
		request.setTag(this);

		requestManager.send(request, new ResponseCallback<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject responseJson = new JSONObject(response);
					if (responseJson.has("roomlist")) {
						JSONArray roomArray = responseJson
								.getJSONArray("roomlist");
						// roomList is cleared only when the key is present; a reply without it
						// keeps the previous choices.
						roomList.clear();
						for (int i = 0; i < roomArray.length(); i++) {
							roomList.add(roomArray.getJSONObject(i));
						}
					}
					// A refresh (17) asks for page 1; for 19 loadedPage sizes the combined request.
					loadDesignPage(roomFilter, areaFilter, styleFilter, loadType, loadType == 17 ? 1 : loadedPage);
				} catch (Exception e) {
					e.printStackTrace();
					loadingController.setMessage("数据解析出错");
					loadingController.setVisible(true);
				}
			}

			@Override
			public void onFailure(String msg) {
				// The toast is skipped while the loading view is up or when the last data came
				// from the cache.
				if (!loadingController.isVisible() && fromNetwork) {
					AppUtils.showNetDisconnectedToast(getActivity());
				}
				designListView.onRefreshComplete();
				if (firstLoad) {
					// Only before any result has been shown does a failure fall back to cached
					// pages.
					loadFromCache();
				}
			}
		});
		
	}


	/**
	 * 根据筛选条件，请求场景列表
	 * 
	 * @param loadType
	 *            加载方式：17刷新、18加载更多、19重新加载已加载的页
	 * @param page
	 *            页码
	 */
	private void loadDesignPage(String roomFilter, String areaFilter, String styleFilter, final int loadType, final int page) {
		// Build the list request, then work out whether its reply may be cached, before sending
		// it.
		cacheEnabled = false;
		String url = MyApplication.bossUrl + "designSolutionListApp?"	+ AppUtils.getRequestParams() + "&hallType=1" + "&area=" + areaFilter
				+ "&room_id=" + roomFilter + "&type=2" + "&rtype=1" + "&plate_style_id=" + styleFilter;
		// 重新加载时一次请求已加载的全部页
		if (loadType == 19) {
			// With a loadNum of 10 and page 3, this sends page=1&page_size=30, so every loaded
			// page comes back in one reply.
			url += "&page=1" + "&page_size=" + MyApplication.loadNum * page;
			cacheEnabled = false;
		} else {
			// Refresh and load-more ask for one page of loadNum entries; page 2 with a loadNum of
			// 10 sends page=2&page_size=10.
			url += "&page=" + page + "&page_size=" + MyApplication.loadNum;
			cacheEnabled = true;
		}
		// cache when the filter is not on
		if (roomFilter.equals("-1") && areaFilter.equals("-1")
				&& this.styleFilter.equals("-1")) {
			// Caching happens only with no filter set and never for type 19, whose combined reply
			// doesn't match a single page file.
			if (loadType != 19) {
				cacheEnabled = true;
			}
		} else {
			cacheEnabled = false;
		}

		HttpRequest request = requestManager.createRequest(HttpRequest.HttpMethod.NOMAL_GET);
		request.setUrl(url);
		request.setTag(this);

		requestManager.send(request, new ResponseCallback<String>() {

			@Override
			public void onSuccess(String response) {
				ArrayList<JSONObject> designs = new ArrayList<JSONObject>();
				ArrayList<JSONObject> rooms = new ArrayList<JSONObject>();
				ArrayList<JSONObject> styles = new ArrayList<JSONObject>();
				try {
					// The raw text is kept before parsing, so it holds the reply even when parsing
					// then fails.
					lastResponse = response;
					JSONObject responseJson = new JSONObject(lastResponse);
					
					if (responseJson.has("model")
							&& !responseJson.getString("model").equals("null")) {
						JSONArray designArr = responseJson.getJSONArray("model");
						for (int i = 0; i < designArr.length(); i++) {
							String tw4Name = designArr.getJSONObject(i).getString("design_solution_tw4_name");
							//判断是否为空间数据
							if (!tw4Name.equals("") && !tw4Name.equals("null")) {
								designs.add(designArr.getJSONObject(i));
							}
						}
					}
					if (responseJson.has("style")) {
						JSONArray styleArr = responseJson.getJSONArray("style");
						for (int i = 0; i < styleArr.length(); i++) {
							styles.add(styleArr.getJSONObject(i));
						}
					}
				} catch (Exception e) {
					// After a parse error, whatever was collected before it, possibly nothing, is
					// still passed to applyListResult.
					e.printStackTrace();
				}
				// The screen is updated before the cache write.
				applyListResult(page, loadType, designs, rooms, styles);
				String cacheFolder = PageTitles.cacheDir + "/design/space";//同一文件夹
				String filename = "SPACE_LIST" + page;
				// The raw reply is stored, not the filtered list; parseCachedList filters it again
				// when it is read back.
				InputStream is = new ByteArrayInputStream(response.getBytes());
				// Nothing is written when the filtered page is empty, so a later offline load
				// finds no file for that page.
				if (cacheEnabled && designs != null && designs.size() > 0) {
					if (page == 1) {
						AppUtils.saveStreamToFile(is,
								cacheFolder, filename, true);
					} else if (page > 1) {
						AppUtils.saveStreamToFile(is,
								cacheFolder, filename, false);
					}
				}
			}

			@Override
			public void onFailure(String msg) {
				// A failed list request leaves the current list as it is; it just ends the refresh
				// animation and restores the footer text.
				if (!loadingController.isVisible()) {
					AppUtils.showNetDisconnectedToast(getActivity());
				}
				designListView.onRefreshComplete();
				designListView.setFooterText(R.string.p2refresh_end_load_more);
			}
		});
	}

	/**
	 * 删除场景目录下不含xml文件的子项。
	 */
	private void clearStaleCache() {
		// Each entry in the scenes directory is kept only if it is a directory holding a name
		// containing ".xml". Plain files are always deleted, and so are empty directories.
		String cacheDir = AppUtils.getScenesDir();// 获取场景目录
		File dirFile = new File(cacheDir);

		if (dirFile.exists()) {
			File[] subFiles = dirFile.listFiles();
			boolean shouldDelete;

			for (int i = 0; i < subFiles.length; i++) {
				File subFile = subFiles[i];
				shouldDelete = true;

				if (subFile.isDirectory()) {
					File[] children = subFile.listFiles();
					for (int j = 0; j < children.length; j++) {
						// The match is on ".xml" anywhere in the name, so "a.xml.tmp" also keeps
						// its folder.
						if (children[j].getName().indexOf(".xml") != -1) {
							shouldDelete = false;
							break;
						}
					}
				}
				// 如果文件中内容都不包含xml文件,则删除
				if (shouldDelete) {
					AppUtils.deleteRecursive(subFile);
				}
			}
		}

	}

	/**
	 * 解析缓存文件中的场景列表
	 * @param inputStream
	 * @return ArrayList<JSONObject>
	 */
	private ArrayList<JSONObject> parseCachedList(InputStream inputStream) {
		// Returns null for a null stream, a reply without "model", or any read or parse error. It
		// returns an empty list when every entry is filtered out, and loadFromCache treats that as
		// no data.
		if (inputStream != null) {
			try {
				String responseText = "";
				InputStreamReader isr = new InputStreamReader(inputStream);
				BufferedReader bf = new BufferedReader(isr);
				for (String read = ""; (read = bf.readLine()) != null;) {
					// The lines are joined without newlines, which is fine for JSON text.
					responseText += read;
				}
				// The stream is closed only on the success path; an exception skips this call.
				inputStream.close();
				
				JSONObject responseJson = new JSONObject(responseText);
				
				if (responseJson.has("model")) {
					ArrayList<JSONObject> designs = new ArrayList<JSONObject>();
					JSONArray designArr = responseJson.getJSONArray("model");
					for (int i = 0; i < designArr.length(); i++) {
						JSONObject designOne = designArr.getJSONObject(i);
						String tw4Name = designOne.getString("design_solution_tw4_name");
						if (!tw4Name.equals("") && !tw4Name.equals("null")) {
							designs.add(designArr.getJSONObject(i));
						}
					}
					return designs;
				}

			} catch (Exception e) {
				// 解析可能出错
			}
		}
		return null;
	}

	/**
	 * Offline, a tab tap shows only a toast and opens nothing. Online, it toggles that tab's menu
	 * and marks the other two closed.
	 */
	private class FilterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v != null && v.getTag() != null) {
				if (!NetworkManager.isNetworkAvailable(app)) {
					AppUtils.showNetDisconnectedToast(getActivity());
					
				}else {
					int tag = (Integer) v.getTag();
					switch (tag) {
					case roomTabIndex:
						// 空间标签处理事件
						roomMenuOpen = !roomMenuOpen;
						areaMenuOpen = styleMenuOpen = false;
						if (roomMenuOpen) {
							//封装，各自筛选显示不同的列表
							showFilterMenu(v, roomList);
						} else {
							// Closing a menu by tapping its own tab again keeps that tab's title
							// highlighted.
							resetFilterMenu(roomTabIndex);
						}
						break;
					case areaTabIndex:
						// 面积标签处理事件
						areaMenuOpen = !areaMenuOpen;
						roomMenuOpen = styleMenuOpen = false;
						if (areaMenuOpen) {
							// 设置列表填充器，将数据源与之绑定
							showFilterMenu(v, areaList);
						} else {
							resetFilterMenu(areaTabIndex);
						}
						break;
					case styleTabIndex:
						// 风格标签处理事件
						styleMenuOpen = !styleMenuOpen;
						roomMenuOpen = areaMenuOpen = false;
						if (styleMenuOpen) {
							// 设置列表填充器，将数据源与之绑定
							showFilterMenu(v, styleList);
						} else {// 重置样式
							resetFilterMenu(styleTabIndex);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 筛选项适配器
	 */
	private class FilterAdapter extends BaseAdapter {
		/**
		 * filterType picks the JSON key for the labels (0 room, 1 area, 2 style), and
		 * selectedIndex is the popup row drawn in the highlight colour.
		 */
		private int filterType = -1;
		private int selectedIndex = -1;
		private ArrayList<?> items;
		private boolean showArrow;
		/**
		 * The field is overwritten on every getView call and read straight after, so it never
		 * carries a value between rows.
		 */
		private String itemText = "";
		private Context context;
		
		public FilterAdapter(Context context, ArrayList<?> itemArr,
				boolean showArrow, int type) {
			this.context = context;
			this.items = itemArr;
			this.showArrow = showArrow;
			this.filterType = type;
		}
		
		/**
		 * Set inside the row click handler and read right after it to build the analytics event.
		 */
		private String filterKey;
		private String filterLabel;
		
		public void setSelectedIndex(int index){
			selectedIndex = index;
			//此处应该引发notify
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One extra leading row holds "不限", so four areas give 5 rows, an empty list gives 1,
			// and a null list gives 0.
			return items == null ? 0 : (items.size()==0?1:items.size()+1);
		}

		@Override
		public Object getItem(int position) {
			// Positions are shifted by the "any" row, so real items are read at position - 1.
			return items == null || position == 0 ? null : items.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PopupItemHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new PopupItemHolder();
				convertView = inflater.inflate(
						R.layout.design_pop_listview_item, null);
				holder.arrowView = (ImageView) convertView
						.findViewById(R.id.design_pop_listview_item_arrow);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.design_pop_listview_item_title);
				// Arrow visibility is decided only when a row view is inflated; a recycled view
				// keeps the state it was given then.
				if (!showArrow || position == 0) {
					holder.arrowView.setVisibility(View.GONE);
				}
				convertView.setTag(holder);
			} else {
				holder = (PopupItemHolder) convertView.getTag();
			}
			try {
				//从items列表中按position取出数据,将item列表中的数据显示出来
				if(position == 0){
					itemText = "不限";
				}else{
					// Items are read at position - 1 because row 0 is the synthetic "不限" entry.
					final JSONObject item = (JSONObject) items.get(position-1);
					switch(filterType){
					case 0:
						itemText = item.getString("room_dic");
						break;
					case 1:
						itemText = item.getString("area_name");
						break;
					case 2:
						itemText = item.getString("plate_style_name");
						break;
					}
				}
				holder.titleView.setText(itemText);
				if (position == selectedIndex) {
					// The selected row uses the same accent colour that resetFilterMenu gives an
					// active tab title.
					holder.titleView.setTextColor(Color.parseColor("#32b7b9"));
				} else {
					holder.titleView.setTextColor(Color.parseColor("#363938"));
				}

				// A final copy is needed so the click listener can read the area row's displayed
				// text.
				final PopupItemHolder holderCopy = holder;
				//增加点击时的事件
				convertView.setOnClickListener(new View.OnClickListener() {
					private String label = "";//统计用
					
					@Override
					public void onClick(View v) {
						try {
							switch(filterType){
							case 0:{
								// The clicked row becomes the remembered selection, so reopening
								// the popup highlights it again and scrolls to it.
								roomSelected = position;
								setSelectedIndex(position);
								roomAdapter.notifyDataSetChanged();
								
								if(position == 0){
									roomFilter = "-1";
									label = "空间";
									// Row 0 restores the tab's default title, which lets
									// resetFilterMenu grey it again.
									roomTitle.setText(label);
								}else{
									JSONObject item = (JSONObject) items.get(position-1);
									// The room filter value comes from room_dic_id, and the tab
									// title shows the matching room_dic text.
									roomFilter = item.getString("room_dic_id");
									label = item.getString("room_dic");
									roomTitle.setText(label);
								}
								
								resetFilterMenu(roomTabIndex);
								//重新下载数据
								resetAndReload();
								filterKey = "KONGJIAN";
								filterLabel = label;
								break;}
							case 1:{
								areaSelected = position;
								setSelectedIndex(position);
								areaAdapter.notifyDataSetChanged();
								if(position == 0){
									areaFilter = "-1";
									label = "面积";
									areaTitle.setText(label);
								}else{
									JSONObject item = (JSONObject) items.get(position-1);
									// area_id was stored as an integer, and getString turns it
									// into its text, for example "2".
									areaFilter = item.getString("area_id");
									// The area label is taken from the row's displayed text rather
									// than from the JSON.
									label = holderCopy.titleView.getText().toString();
									areaTitle.setText(label);
								}
								
								resetFilterMenu(areaTabIndex);
								resetAndReload();
								filterKey = "MIANJI";
								filterLabel = label;
								break;
							} 
							case 2:{
								styleSelected = position;
								setSelectedIndex(position);
								
								if(position == 0){
									styleFilter = "-1";
									label = "风格";
									styleTitle.setText(label);
								}else{
									JSONObject item = (JSONObject) items.get(position-1);
									styleFilter = item.getString("plate_style_id");
									label = item.getString("plate_style_name");
									styleTitle.setText(label);
								}
								
								resetFilterMenu(styleTabIndex);
								//重新下载数据
								resetAndReload();
								filterKey = "KONGJIAN_FENGGE";
								filterLabel = label;
								break;
							}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// One analytics event is sent per row tap, keyed by the tab kind and
						// carrying the chosen label.
						HashMap<String, String> valueMap = new HashMap<String, String>();
						valueMap.put(filterKey, filterLabel);
						Analytics.onEvent(getActivity(), "screening_click", valueMap);
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Does nothing while the page is hidden. Each tab's adapter is created on first open around
	 * the list passed in and reused later; since roomList and styleList are refilled in place, a
	 * reused adapter still shows current data.
	 */
	private void showFilterMenu(View v, ArrayList<?> itemsArr) {
		if(!visible){
			return;
		}
		filterPopup.showAsDropDown(v);
		int index = (Integer) v.getTag();
		switch (index) {
		case roomTabIndex:
			if(roomAdapter == null) 
			roomAdapter = new FilterAdapter(getActivity(), itemsArr, false, index);
			filterListView.setAdapter(roomAdapter);
			roomAdapter.setSelectedIndex(roomSelected);
			// With no selection yet (-1), the list scrolls to the top row.
			filterListView.setSelection(roomSelected == -1?0:roomSelected);
			break;
		case areaTabIndex:
			if(areaAdapter == null) 
			areaAdapter = new FilterAdapter(getActivity(), itemsArr, false, index);
			filterListView.setAdapter(areaAdapter);
			areaAdapter.setSelectedIndex(areaSelected);
			filterListView.setSelection(areaSelected == -1?0:areaSelected);
			break;
		case styleTabIndex:
			if(styleAdapter == null) 
			styleAdapter = new FilterAdapter(getActivity(), itemsArr, false, index);
			filterListView.setAdapter(styleAdapter);
			styleAdapter.setSelectedIndex(styleSelected);
			filterListView.setSelection(styleSelected == -1?0:styleSelected);
			break;
		default:
			break;
		}
		// 修改标签图标
		int[] iconIds = new int[] { R.id.design_top_filter_tab0_img,
				R.id.design_top_filter_tab1_img, R.id.design_top_filter_tab2_img };
		for (int i = 0; i < filterTabs.length; i++) {
			ImageView iconView = ((ImageView) filterTabs[i]
					.findViewById(iconIds[i]));
			if (index == i) {// 选中的标签使用高亮图标
				// Only the opened tab gets the pressed icon; resetFilterMenu puts it back when the
				// popup closes.
				iconView.setImageResource(R.drawable.design_top_filter_tab_item_iconbg_p);
			} else {
				iconView.setImageResource(R.drawable.design_top_filter_tab_item_iconbg);
			}
		}

	}
	/**
	 * 重新加载
	 */
	public void resetAndReload(){
		// Scrolls to the top, shows the list, and starts the refresh animation; onRefresh then
		// requests page 1 with the filters as they now stand.
		designListView.setSelection(0);
		designListView.setVisibility(View.VISIBLE);
		loadingController.setVisible(false);
		designListView.setStatus(2);
		designListView.startRefresh();
		onRefresh();//按自身刷新方法刷新页数据
	}

	public void refreshDesignList() {
		// Does nothing before onCreateView has created the adapter.
		if (designAdapter != null) {
			designAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns true only when it closed a showing popup, and false when nothing was open.
	 */
	public boolean dismissFilterMenu() {
		if (filterPopup != null) {
			if (filterPopup.isShowing()) {
				resetFilterMenu(-1);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 筛选项中的popup中的item对应的视图控件模型
	 */

	public class PopupItemHolder {
		private ImageView arrowView;
		private TextView titleView;
	}

	/**
	 * 场景适配器
	 * */
	public class DesignAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<JSONObject> designs;

		/**
		 * Keeps the list reference it is given, so changes made through designList appear after
		 * notifyDataSetChanged.
		 */
		public DesignAdapter(Context context, ArrayList<JSONObject> designs) {
			this.context = context;
			this.designs = designs;
		}

		@Override
		public int getCount() {
			return designs == null ? 0 : designs.size();
		}

		@Override
		public Object getItem(int position) {
			return designs == null ? null : designs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			DesignHolder holder;
			if (convertView == null) {
				holder = new DesignHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						R.layout.homepage_listview_item, null);
				holder.thumbView = (ImageView) convertView
						.findViewById(R.id.homepage_listview_item_design_image);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.homepage_listview_item_design_title);
				holder.sizeView = (TextView) convertView
						.findViewById(R.id.homepage_listview_item_design_roomsize);
				holder.vrButton = (ImageView) convertView
						.findViewById(R.id.homepage_experence_btn);
				View coverView = convertView.findViewById(R.id.content_view);
				
				int contentWidth = MyApplication.screenShortSide;
				// The cover's height comes from the short screen side divided by the constant; a
				// side of 1080 gives a height of about 770.
				int contentHeight = (int) (contentWidth / 1.4025974028f);
				
				AppUtils.setViewSize(coverView, contentWidth, contentHeight);
				convertView.setTag(holder);
			} else {
				holder = (DesignHolder) convertView.getTag();
			}

			// 4097: VR模式
			if (app.mode3d == 4097) {
				holder.vrButton.setImageResource(R.drawable.homepage_experence_vr_button_selector);
			} else {
				holder.vrButton.setImageResource(R.drawable.homepage_experence_button_selector);
			}

			// A room_name of "false" is shown as blank, and a building_name of "null" drops the
			// building prefix, leaving the formatted area, "m² · " and the room name.
			if (designs != null) {
				final JSONObject design = designs.get(position);
				try {
					String imgUrl = design.getString("design_solution_major_thumb");
					imageLoader.displayImage(imgUrl, holder.thumbView, MyApplication.displayOptions);

					holder.titleView.setText(design.getString("design_solution_title"));

					String size = AppUtils.formatTwoDecimals(design .getString("actual_inside_area"));
					String roomName = "";
					if (design.getString("room_name").equals("false")) {
						roomName = "";
					} else {
						roomName = design.getString("room_name");
					}

					if (design.getString("building_name").equals("null")) {
						holder.sizeView.setText(size + "m² · " + roomName);
					} else {
						holder.sizeView.setText(design.getString("building_name") + " · " + size + "m² · " + roomName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When buildDesignInfo returns null, neither click listener is set for this row.
				final DesignSolution solution = buildDesignInfo(design);

				if (solution != null) {
					holder.vrButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.openScene(getActivity(), solution,
									imageLoader);
						}
					});

					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The chosen scene is stored on the application before the detail
							// screen starts, and its number is also passed as an extra.
							app.currentScene = solution;
							Intent intent = new Intent(getActivity(),
									DesignInfoActivity.class);

							intent.putExtra("design_solution_no", solution.getSolutionNo());
							startActivity(intent);
						}
					});
				}
			}
			return convertView;
		}
	}

	/**
	 * 场景视图控件模型
	 * */
	private class DesignHolder {
		private TextView titleView;
		private ImageView thumbView;
		private TextView sizeView;
		private ImageView vrButton;
	}
	
	/**
	 * 将json列表中的数据填装到场景模型中
	 * @param jsonObj
	 * @return DesignSolution，解析失败时为null
	 */
	private DesignSolution buildDesignInfo(JSONObject jsonObj) {
        // Every key read below must exist; a single missing key or bad value makes the whole
        // result null through the catch.
        DesignSolution info = null; 
        
        try {
			info = new DesignSolution();

			info.setTw4Name(jsonObj
					.getString("design_solution_tw4_name"));
			info.setSolutionNo(jsonObj.getString("design_solution_no"));
			info.setTw4(jsonObj.getString("design_solution_tw4"));
			info.setTitle(jsonObj.getString("design_solution_title"));
			info.setImageUrl(jsonObj.getString("design_solution_major_thumb"));
			info.setOwner(jsonObj.getString("design_solution_owner"));
			info.setDesignerName(jsonObj
					.getString("design_solution_desiner_name"));
			info.setTitle(jsonObj.getString("design_solution_title"));
			info.setBuildingName(jsonObj.getString("building_name"));
			info.setHouseName(jsonObj.getString("house_name"));
			info.setHouseType(jsonObj.getString("plate_type_name"));
			info.setArea(AppUtils.formatTwoDecimals(
					jsonObj.getString("actual_inside_area").trim()));
			info.setMajorStory(jsonObj.getString("major_story"));
			info.setSuitableName(jsonObj.getString("suitable_name"));
			info.setStyle(jsonObj.getString("type_name"));
			info.setDesignerName(jsonObj
					.getString("design_solution_desiner_name"));
			info.setHouseMap(jsonObj.getString("design_solution_house_map"));
			info.setSolutionMap(jsonObj.getString("design_solution_map"));
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
        return info;
	}
}
