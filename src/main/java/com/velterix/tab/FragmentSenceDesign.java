/*
 * Shows a paged list of design solutions under a bar of three filter tabs (building with unit,
 * house type, style), but never fetches data itself. sendFilterRequest broadcasts the current
 * filter ids, page and request type. FreshDataBroadCast receives the result broadcasts, and
 * applyListResult then copies items from the shared MyApplication lists into designList. Choosing
 * a row in a FilterAdapter changes the filter id fields and calls resetListToTop, which asks again
 * for page 1. Without a network, pages are read from cached XML files numbered by nextCachePage.
 * The receiver is registered in onCreateView and unregistered in onDestroy, which also prunes the
 * scenes folder.
 */
package com.velterix.tab;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.common.PageTitles;
import com.velterix.model.BuildingGroup;
import com.velterix.model.DesignSolution;
import com.velterix.model.HouseTypeItem;
import com.velterix.model.HouseUnit;
import com.velterix.model.PlateStyleInfo;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.parser.XmlListParser;
import com.velterix.second.tab.DesignInfoActivity;
import com.velterix.view.sliding.CustomListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class FragmentSenceDesign extends BaseFragment implements LoadingView.OnRetryListener,
		CustomListView.OnRefreshListener, CustomListView.LoadMoreListener,
		CustomListView.OnViewDisappearListener {

	/**
	 * Pull-to-refresh list; this fragment is its refresh, load-more and header-visibility
	 * listener.
	 */
	private CustomListView designListView;
	private View topFilterView;
	/**
	 * A single popup serves all three tabs; the tag of the tapped tab decides which lists and
	 * adapters it shows.
	 */
	private PopupWindow popupWindow;
	private TextView floorTabText;
	private TextView floorTabSubText;
	private TextView typeTabText;
	private TextView styleTabText;
	/**
	 * The first column is used only by tab 0 for buildings; the second column shows units, house
	 * types or styles depending on the tab.
	 */
	private ListView firstListView;
	private ListView secondListView;
	private View popView;
	private View popListLayout;
	/**
	 * Adapters are built the first time their column opens and are reused afterwards, so they keep
	 * pointing at the same backing lists.
	 */
	private FilterAdapter floorAdapter;
	private FilterAdapter typeAdapter;
	private FilterAdapter styleAdapter;
	private FilterAdapter unitAdapter;
	private FreshDataBroadCast freshReceiver;
	/**
	 * These lists are created once in onCreateView and afterwards only cleared and refilled,
	 * because the adapters hold references to them.
	 */
	private ArrayList<PlateStyleInfo> styleList;
	private ArrayList<BuildingGroup> buildingList;
	private ArrayList<HouseUnit> unitList;
	private ArrayList<HouseTypeItem> houseTypeList;
	private ArrayList<DesignSolution> designList;
	private DesignListAdapter designAdapter;
	private ImageLoader imageLoader;
	private View floorTab;
	private View typeTab;
	private View styleTab;
	private LoadingView loadingController;
	/**
	 * Reused for every request; sendFilterRequest overwrites all of its extras each time, so no
	 * stale filter value survives.
	 */
	private Intent filterIntent;

	/**
	 * Last value given to setUserVisibleHint; it gates opening the popup and the reload in
	 * onResume.
	 */
	private boolean userVisible;
	private MyApplication app;

	private final int pageSize = 10;
	/**
	 * Set once onCreateView has built the views; requestFilterData does nothing before that.
	 */
	private boolean initialized = false;

	private ImageView toTopButton;
	private View loadingView;
	private final int tabAllIndex = 0;
	private final int tabFloorIndex = 1;
	private final int tabTypeIndex = 2;
	private final int tabStyleIndex = 3;
	/**
	 * Toggled by FilterClickListener so that a second tap on the same tab closes the popup;
	 * dismissFilterPopup clears all three.
	 */
	private boolean floorFilterOpen = false;
	private boolean typeFilterOpen = false;
	private boolean styleFilterOpen = false;
	private String selectedBuildingName;
	/**
	 * Holds tabs 0 to 2 in the same order as their tags and the icon and title id arrays that loop
	 * over them.
	 */
	private View[] tabViews = new View[3];
	/**
	 * The receiver shows the filter bar only after both the building result and a successful
	 * design result have arrived.
	 */
	private boolean buildingLoaded = false;
	private boolean designResultOk = false;
	private boolean hasDesigns = false;

	/**
	 * Stays true until a cache page has been read; while it is true, a failed request falls back
	 * to the cache.
	 */
	private boolean firstLoad = true;
	/**
	 * True while a request from onRefresh, onLoadMore or the cache path is outstanding. It picks
	 * type 17 over 19 in requestFilterData and decides whether a failure shows a toast;
	 * onDataResult clears it.
	 */
	private boolean refreshing = true;
	/**
	 * currentPage is the last page shown; nextCachePage is the number of the next cache file to
	 * read, starting at 1.
	 */
	private int currentPage = 1;
	private int nextCachePage = 1;
	/**
	 * "-1" means no filter for each id. selectedBuildingId keeps the building picked in the first
	 * column until a unit row copies it into buildingId.
	 */
	private String selectedBuildingId = "-1";
	private String buildingId = "-1";
	private String houseTypeId = "-1";
	private String plateTypeId = "-1";
	private String plateStyleId = "-1";
	/**
	 * Adapter row numbers: 0 is the "不限" row and -1 means nothing has been chosen.
	 * pendingFloorPosition keeps the building row until a unit row commits it to floorPosition.
	 */
	private int floorPosition = -1;
	private int unitPosition = -1;
	private int typePosition = -1;
	private int stylePosition = -1;
	private int pendingFloorPosition = -1;

	/**
	 * Reads the cache file SCENE_LIST plus nextCachePage under PageTitles.cacheDir and appends its
	 * items. For example, the first call reads SCENE_LIST1 and leaves currentPage 1 and
	 * nextCachePage 2. If the file is missing, an empty list shows the failed state, and a
	 * non-empty list asks the network for the next page as type 18.
	 */
	private void loadCachedDesigns() {
		String path = PageTitles.cacheDir + "/design/scene/SCENE_LIST" + nextCachePage;
		File cacheFile = new File(path);
		if (!cacheFile.exists()) {
			if (designList.size() == 0) {
				loadingController.showFailed();
				loadingController.setVisible(true);
			} else {
				// Marks a request as outstanding so that a failure of this network request shows
				// the failed state.
				refreshing = true;
				sendFilterRequest(filterIntent, currentPage + 1, 18);
			}
		} else {
			try {
				FileInputStream is = new FileInputStream(cacheFile);
				ArrayList<DesignSolution> designs = XmlListParser.parseDesignSolutions(is);
				is.close();
				// Returning here skips clearing firstLoad, so the next failed request tries the
				// cache again.
				if (designs == null) {
					return;
				}
				designList.addAll(designs);
				// Still empty after adding means this file held no items and nothing was read
				// earlier.
				if (designList.size() == 0) {
					loadingController.showFailed();
					loadingController.setVisible(true);
					return;
				}
				setLoadingVisible(false);
				loadingController.setVisible(false);
				designAdapter.notifyDataSetChanged();
				designListView.onLoadMoreComplete();
				// The loading view was just hidden, so this toast shows only for the first cache
				// page.
				if (!loadingController.isVisible() && nextCachePage == 1) {
					AppUtils.showNetworkToast(getActivity(), 1.0);
				}
				// currentPage moves only after a successful parse, so a later online load-more
				// asks for the page after the last cached one.
				currentPage = nextCachePage;
				nextCachePage++;
			} catch (IOException e) {
				e.printStackTrace();
			}
			firstLoad = false;
		}
	}

	/**
	 * Keeps only buildings that have at least one unit, so any building row opens a unit column
	 * with rows in it; null input gives an empty list.
	 */
	private ArrayList<BuildingGroup> filterNonEmptyBuildings(ArrayList<BuildingGroup> allBuildings) {
		ArrayList<BuildingGroup> result = new ArrayList<BuildingGroup>();
		if (allBuildings != null) {
			for (int i = 0; i < allBuildings.size(); i++) {
				BuildingGroup group = allBuildings.get(i);
				if (group.getUnits().size() > 0) {
					result.add(allBuildings.get(i));
				}
			}
		}
		return result;
	}

	/**
	 * Sets the tab titles from the current filter ids after the building and house type lists are
	 * refilled, so a reload keeps showing the chosen filter. The building title becomes the
	 * building name followed by the unit name, for example "Tower A" and "2B" give "Tower A2B". A
	 * tab whose id is "-1" or not found keeps its current text.
	 */
	private void refreshFilterTexts() {
		for (int i = 0; i < buildingList.size(); i++) {
			BuildingGroup group = buildingList.get(i);
			String gid = group.getId();
			if (buildingId.equals(gid)) {
				floorTabText.setText(group.getName());

				ArrayList<HouseUnit> units = group.getUnits();
				for (int j = 0; j < units.size(); j++) {
					HouseUnit unit = units.get(j);
					String unitId = unit.getId();
					if (houseTypeId.equals(unitId)) {
						floorTabSubText.setText(unit.getName());
						String unitString = floorTabText.getText().toString() + unit.getName();
						floorTabText.setText(unitString);
					}
				}
			}
		}
		for (int j = 0; j < houseTypeList.size(); j++) {
			HouseTypeItem htItem = houseTypeList.get(j);
			String ptId = htItem.getId(); // type id
			if (plateTypeId.equals(ptId)) {
				typeTabText.setText(htItem.getName());
			}
		}
		for (int k = 0; k < styleList.size(); k++) {
			PlateStyleInfo pstyle = styleList.get(k);
			String styleId = pstyle.getId(); // type id
			if (plateStyleId.equals(styleId)) {
				styleTabText.setText(pstyle.getName());
			}
		}
	}

	// Deletes every entry of the scenes folder except directories that hold an .xml file
	private void clearDesignCache() {
		String scenesDir = AppUtils.getScenesDir();
		File dirFile = new File(scenesDir);
		if (dirFile.exists()) {
			File[] designDirs = dirFile.listFiles();
			for (int i = 0; i < designDirs.length; i++) {
				File designFile = designDirs[i];
				boolean shouldDelete = true;
				// A plain file is always deleted; a directory is kept if the name of any entry in
				// it contains ".xml" anywhere.
				if (designFile.isDirectory()) {
					File[] files = designFile.listFiles();
					for (int j = 0; j < files.length; j++) {
						if (files[j].getName().indexOf(".xml") != -1) {
							shouldDelete = false;
							break;
						}
					}
				}
				if (shouldDelete) {
					AppUtils.deleteRecursive(designDirs[i]);
				}
			}
		}
	}

	/**
	 * Opens the popup below the tab and binds the columns by the tab's tag, doing nothing while
	 * the fragment is not visible. firstItems is used only for tab 0 and secondItems only for tabs
	 * 1 and 2, and only when the adapter is first built; later calls rely on the adapter already
	 * holding the same list object.
	 */
	private void showFilterPopup(View tab, ArrayList<?> firstItems, ArrayList<?> secondItems) {
		if (!userVisible) {
			return;
		}
		popupWindow.showAsDropDown(tab);
		int tabIndex = (Integer) tab.getTag();
		switch (tabIndex) {
		case 0:
			if (floorAdapter == null) {
				floorAdapter = new FilterAdapter(getActivity(), firstItems, tabIndex);
			}
			// A floorPosition of 0 or -1 means no building is committed, so the unit column stays
			// hidden; above 0 it is shown.
			if (floorPosition <= 0) {
				firstListView.setAdapter(floorAdapter);
				floorAdapter.setSelectedPosition(floorPosition);
				secondListView.setVisibility(View.INVISIBLE);
			} else {
				firstListView.setAdapter(floorAdapter);
				floorAdapter.setSelectedPosition(floorPosition);
				secondListView.setVisibility(View.VISIBLE);
			}
			floorAdapter.setSelectedPosition(floorPosition);

			if (unitAdapter != null) {
				// Rows are offset by one for the "不限" row, so floorPosition 3 means buildingList
				// index 2. The unit column is refilled from that building because browsing another
				// building may have replaced unitList.
				if (floorPosition > 0) {
					ArrayList<HouseUnit> units = buildingList.get((floorPosition - 1)).getUnits();
					unitList.clear();
					unitList.addAll(units);
					secondListView.setAdapter(unitAdapter);
					unitAdapter.notifyDataSetChanged();
					unitAdapter.setSelectedPosition(unitPosition);
				}
			}

			// -1 means nothing chosen, so scrolling falls back to row 0.
			firstListView.setSelection(floorPosition == -1 ? 0 : floorPosition);
			secondListView.setSelection(unitPosition == -1 ? 0 : unitPosition);
			break;
		case 1:
			if (typeAdapter == null) {
				typeAdapter = new FilterAdapter(getActivity(), secondItems, false, tabIndex);
			}
			secondListView.setAdapter(typeAdapter);
			typeAdapter.setSelectedPosition(typePosition);
			secondListView.setSelection(typePosition == -1 ? 0 : typePosition);
			break;
		case 2:
			if (styleAdapter == null) {
				styleAdapter = new FilterAdapter(getActivity(), secondItems, false, tabIndex);
			}
			secondListView.setAdapter(styleAdapter);
			styleAdapter.setSelectedPosition(stylePosition);
			secondListView.setSelection(stylePosition == -1 ? 0 : stylePosition);
			break;
		default:
			break;
		}
		// Gives the opened tab the pressed icon and resets the other two.
		int[] ids = { R.id.design_top_filter_tab0_img, R.id.design_top_filter_tab1_img,
				R.id.design_top_filter_tab2_img };
		for (int i = 0; i < tabViews.length; i++) {
			View tabView = tabViews[i];
			ImageView iconImage = (ImageView) tabView.findViewById(ids[i]);
			if (tabIndex == i) {
				iconImage.setImageResource(R.drawable.design_top_filter_tab_item_iconbg_p);
			} else {
				iconImage.setImageResource(R.drawable.design_top_filter_tab_item_iconbg);
			}
		}
	}

	/**
	 * Closes the popup and resets the tab icons. The title of activeTab, and its room text when
	 * that view exists, gets the highlight color; -1 highlights none.
	 */
	private void dismissFilterPopup(int activeTab) {
		popListLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.design_pop_listview_dismiss_anim));
		popupWindow.dismiss();

		String[] titles = { "楼盘", "户型类别", "风格" };
		int[] ids = { R.id.design_top_filter_tab0_img, R.id.design_top_filter_tab1_img,
				R.id.design_top_filter_tab2_img };
		int[] titleIds = { R.id.design_top_filter_tab0_title, R.id.design_top_filter_tab1_title,
				R.id.design_top_filter_tab2_title };
		for (int i = 0; i < tabViews.length; i++) {
			View tabView = tabViews[i];
			ImageView iconImage = (ImageView) tabView.findViewById(ids[i]);
			TextView titleTextView = (TextView) tabView.findViewById(titleIds[i]);
			// findViewById may return null here for a tab that lacks the room view, which is why
			// the null check below is needed.
			TextView roomTextView = (TextView) tabView.findViewById(R.id.design_top_filter_tab0_room);
			if (i == activeTab) {
				titleTextView.setTextColor(Color.parseColor("#32b7b9"));
				if (roomTextView != null) {
					roomTextView.setTextColor(Color.parseColor("#32b7b9"));
				}
			}
			// A tab still showing its default title is set back to the normal color, so only a tab
			// with a chosen value keeps a highlight.
			String titleText = titleTextView.getText().toString();
			if (titleText.equals(titles[i])) {
				titleTextView.setTextColor(Color.parseColor("#363938"));
			}
			iconImage.setImageResource(R.drawable.design_top_filter_tab_item_iconbg);
		}
		// Clearing all open flags means the next tap on any tab opens the popup instead of
		// toggling it shut.
		floorFilterOpen = false;
		typeFilterOpen = false;
		styleFilterOpen = false;
	}

	/**
	 * Shows the loading view in place of the list and filter bar, or the reverse.
	 */
	private void setLoadingVisible(boolean show) {
		if (show) {
			loadingController.setVisible(true);
			designListView.setVisibility(View.INVISIBLE);
			topFilterView.setVisibility(View.INVISIBLE);
		} else {
			loadingController.setVisible(false);
			designListView.setVisibility(View.VISIBLE);
			topFilterView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This calls setUserVisibleHint(userVisible) with the stored flag, so the same request logic
	 * runs again as if visibility had just been reported.
	 */
	public void refreshList() {
		if (designAdapter != null) {
			designAdapter.notifyDataSetChanged();
		}
		setUserVisibleHint(userVisible);
	}

	/**
	 * Does nothing before onCreateView. It sends type 17 to restart the list while refreshing and
	 * type 19 to reload the current page otherwise. It also asks for building and house data,
	 * whose answer comes back as the fresh.buildhouse broadcast.
	 */
	public void requestFilterData() {
		if (initialized) {
			if (refreshing) {
				sendFilterRequest(filterIntent, currentPage, 17);
			} else {
				sendFilterRequest(filterIntent, currentPage, 19);
			}
			Intent intent = new Intent("keeshow.get.buildhouse.broadcast.action");
			getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * Besides scrolling to the top, this restarts the list from page 1 with the current filter
	 * through onRefresh.
	 */
	public void resetListToTop() {
		// The list is made visible and the loading view hidden first, so the refresh header shows
		// while page 1 loads.
		designListView.setSelection(0);
		designListView.setVisibility(View.VISIBLE);
		loadingController.setVisible(false);
		designListView.setStatus(2);
		designListView.startRefresh();
		onRefresh();
	}

	/**
	 * Returns true only when it closed an open popup, so the caller can tell whether anything was
	 * consumed.
	 */
	public boolean dismissPopupIfShowing() {
		if (popupWindow != null && popupWindow.isShowing()) {
			dismissFilterPopup(-1);
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (MyApplication) getActivity().getApplication();
		imageLoader = ImageLoader.getInstance();
		View mainView = inflater.inflate(R.layout.fragment_sence_design, null);
		designListView = (CustomListView) mainView.findViewById(R.id.lstcontent);
		topFilterView = mainView.findViewById(R.id.design_topfilter_view);
		floorTab = topFilterView.findViewById(R.id.design_top_filter_tab0);
		floorTabText = (TextView) floorTab.findViewById(R.id.design_top_filter_tab0_title);
		floorTabSubText = (TextView) floorTab.findViewById(R.id.design_top_filter_tab0_room);
		// Tags 0, 1 and 2 are the tab indexes that FilterClickListener and showFilterPopup read
		// back.
		floorTab.setTag(Integer.valueOf(0));
		typeTab = topFilterView.findViewById(R.id.design_top_filter_tab1);
		typeTabText = (TextView) typeTab.findViewById(R.id.design_top_filter_tab1_title);
		typeTab.setTag(Integer.valueOf(1));
		styleTab = topFilterView.findViewById(R.id.design_top_filter_tab2);
		styleTabText = (TextView) styleTab.findViewById(R.id.design_top_filter_tab2_title);
		styleTab.setTag(Integer.valueOf(2));
		// The filter bar stays hidden until the receiver sees both results.
		topFilterView.setVisibility(View.INVISIBLE);
		tabViews[0] = floorTab;
		tabViews[1] = typeTab;
		tabViews[2] = styleTab;
		toTopButton = (ImageView) mainView.findViewById(R.id.design_totop_button);
		loadingView = mainView.findViewById(R.id.design_loading_view);
		loadingController = new LoadingView(loadingView);
		loadingController.setRetryListener(this);

		popView = inflater.inflate(R.layout.design_pop_view, null);
		View otherView = popView.findViewById(R.id.design_pop_otherview);
		popListLayout = popView.findViewById(R.id.design_pop_listView_llayout);
		firstListView = (ListView) popView.findViewById(R.id.design_pop_listView0);
		secondListView = (ListView) popView.findViewById(R.id.design_pop_listView1);
		// The popup fills the screen; otherView is the area outside the lists, and tapping it
		// closes the popup.
		popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.design_popwin_anim_style);
		otherView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissFilterPopup(-1);
			}
		});
		FilterClickListener clickListener = new FilterClickListener();
		floorTab.setOnClickListener(clickListener);
		typeTab.setOnClickListener(clickListener);
		styleTab.setOnClickListener(clickListener);
		toTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				designListView.setSelection(0);
			}
		});
		toTopButton.setVisibility(View.GONE);
		// These lists are created only here; designAdapter and the filter adapters keep these
		// exact instances.
		designList = new ArrayList<DesignSolution>();
		buildingList = new ArrayList<BuildingGroup>();
		styleList = new ArrayList<PlateStyleInfo>();
		houseTypeList = new ArrayList<HouseTypeItem>();
		unitList = new ArrayList<HouseUnit>();
		designAdapter = new DesignListAdapter(getActivity(), designList);
		designListView.setAdapter(designAdapter);
		designListView.setOnRefreshListener(this);
		designListView.setOnLoadListener(this);
		designListView.setOnViewDisappearListener(this);
		designListView.setVisibility(View.INVISIBLE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("keeshow.to.changedesign.broadcast.action");
		filter.addAction("keeshow.to.fresh.buildhouse.broadcast.action");
		freshReceiver = new FreshDataBroadCast();
		// Registered here and unregistered in onDestroy; results for every request arrive through
		// this receiver.
		getActivity().registerReceiver(freshReceiver, filter);
		filterIntent = new Intent("keeshow.get.filterdesign.broadcast.action");
		// Must be set before requestFilterData, or the first request would be skipped.
		initialized = true;
		requestFilterData();
		return mainView;
	}

	@Override
	public void onHeaderState(int visibility) {
		if (visibility == CustomListView.VISIBLE) {
			toTopButton.setVisibility(View.VISIBLE);
		} else {
			toTopButton.setVisibility(View.INVISIBLE);
		}
	}

	// type 17: first page after a new filter, 18: next page, 19: reload of the current list
	public void applyListResult(int curPage, int type) {
		// Results are read from app.sceneDesigns, which must already hold the items for this
		// broadcast.
		switch (type) {
		case 17:
			designListView.setFooterText(R.string.p2refresh_end_load_more);
			// Type 17 takes the page number from the result and re-enables load-more that an
			// earlier short list may have disabled.
			this.currentPage = curPage;
			designListView.setCanLoadMore(true);
			designList.clear();
			designList.addAll(app.sceneDesigns);
			designAdapter.notifyDataSetChanged();
			if (designList.size() == 0) {
				hasDesigns = false;
				loadingController.setVisible(true);
				designListView.setVisibility(View.GONE);
				// An empty first page replaces the list with a no-data message and clears
				// hasDesigns, which keeps the receiver from showing the filter bar.
				loadingController.showNoDataMessage("没有搜索到相关场景");
			} else {
				hasDesigns = true;
				loadingController.setVisible(false);
				designListView.setVisibility(View.VISIBLE);
			}
			designListView.onRefreshComplete();
			break;
		case 18:
			ArrayList<DesignSolution> pageItems = new ArrayList<DesignSolution>();
			pageItems.addAll(app.sceneDesigns);
			designList.addAll(pageItems);
			designAdapter.notifyDataSetChanged();
			// A page shorter than MyApplication.loadNum means the end was reached. For example,
			// with loadNum 10 and 6 items the footer says there is no more data.
			if (pageItems.size() < MyApplication.loadNum) {
				designListView.setFooterText(R.string.p2refresh_load_none_data);
			} else {
				designListView.setFooterText(R.string.p2refresh_end_load_more);
			}
			// An empty page leaves currentPage unchanged, so the next load-more asks for the same
			// page again.
			if (pageItems.size() > 0) {
				this.currentPage = curPage;
			}
			break;
		case 19:
			designList.clear();
			designList.addAll(app.sceneDesigns);
			designAdapter.notifyDataSetChanged();
			designListView.onRefreshComplete();
			break;
		default:
			break;
		}
		// The style filter list is refreshed from app.designStyles on every result. styleAdapter sees
		// the change because it holds this same list.
		styleList.clear();
		styleList.addAll(app.designStyles);
		// Fewer than 4 items in total turn off load-more whatever the type.
		if (designList.size() < 4) {
			designListView.setCanLoadMore(false);
		}
	}

	/**
	 * Writes all four filter ids, the type and the page into the given intent and broadcasts it.
	 * The result comes back later through FreshDataBroadCast with the same TYPE and page extras.
	 */
	public void sendFilterRequest(Intent intent, int page, int type) {
		intent.putExtra("building_id", buildingId);
		intent.putExtra("house_type_id", houseTypeId);
		intent.putExtra("plate_type_id", plateTypeId);
		intent.putExtra("plate_style_id", plateStyleId);
		intent.putExtra("TYPE", type);
		intent.putExtra("page", page);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Offline at creation and no cache page read yet (nextCachePage is 1), so the first cached
		// page is shown.
		if (!NetworkManager.isNetworkAvailable(app) && nextCachePage == 1) {
			loadCachedDesigns();
		}
	}

	/**
	 * On success it applies the result and hides the loading view if there are items. On failure
	 * it shows the failed state, stops both list indicators and, on first load, falls back to the
	 * cache.
	 */
	public void onDataResult(boolean success, int curPage, int type) {
		if (success) {
			designResultOk = true;
			applyListResult(curPage, type);
			if (designList.size() > 0) {
				setLoadingVisible(false);
			}
		} else {
			designResultOk = false;
			loadingController.showFailed();
			if (refreshing) {
				// The toast appears only when the loading view is hidden, that is when a list was
				// already on screen.
				if (!loadingController.isVisible()) {
					AppUtils.showNetDisconnectedToast(getActivity());
				}
				loadingController.showFailed();
			}
			designListView.onRefreshComplete();
			designListView.onLoadMoreComplete();
			if (firstLoad) {
				loadCachedDesigns();
			}
		}
		// Cleared after every result, so a later requestFilterData reloads the current page with
		// type 19.
		refreshing = false;
	}

	@Override
	public void onLoadMore() {
		// Offline, load-more continues through cached pages. Online, it requests the page after
		// currentPage as type 18.
		if (!NetworkManager.isNetworkAvailable(app)) {
			loadCachedDesigns();
		} else {
			refreshing = true;
			sendFilterRequest(filterIntent, currentPage + 1, 18);
		}
	}

	@Override
	public void onScrollDelta(int dy) {
		if (dy > 0 && Math.abs(dy) > 10) {
			topFilterView.setVisibility(View.VISIBLE);
		}
		if (dy < 0 && Math.abs(dy) > 10) {
			if (designListView.getFirstVisiblePosition() >= 1) {
				topFilterView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRefresh() {
		refreshing = true;
		sendFilterRequest(filterIntent, 1, 17);
		Intent intent = new Intent("keeshow.get.buildhouse.broadcast.action");
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		userVisible = isVisibleToUser;
		if (isVisibleToUser) {
			if (initialized) {
				requestFilterData();
			}
		}
		if (!isVisibleToUser) {
			if (popupWindow != null && popupWindow.isShowing()) {
				dismissFilterPopup(-1);
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onResume() {
		if (userVisible) {
			sendFilterRequest(filterIntent, currentPage, 19);
			Intent intent = new Intent("keeshow.get.buildhouse.broadcast.action");
			getActivity().sendBroadcast(intent);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(freshReceiver);
		clearDesignCache();
		super.onDestroy();
	}

	/**
	 * Toggles the popup for the tapped tab, or shows a toast and does nothing when offline.
	 * Opening one tab clears the flags of the other two, so switching tabs opens the new one
	 * directly.
	 */
	private class FilterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == null || v.getTag() == null) {
				return;
			}
			if (!NetworkManager.isNetworkAvailable(app)) {
				AppUtils.showNetDisconnectedToast(getActivity());
				return;
			}
			int tabIndex = (Integer) v.getTag();
			switch (tabIndex) {
			case 0:
				floorFilterOpen = !floorFilterOpen;
				typeFilterOpen = false;
				styleFilterOpen = false;
				if (floorFilterOpen) {
					firstListView.setVisibility(View.VISIBLE);
					// With no building chosen yet, only the building column is shown.
					if (floorPosition == -1) {
						secondListView.setVisibility(View.INVISIBLE);
					}
					showFilterPopup(v, buildingList, unitList);
				} else {
					dismissFilterPopup(0);
				}
				break;
			case 1:
				typeFilterOpen = !typeFilterOpen;
				floorFilterOpen = false;
				styleFilterOpen = false;
				if (typeFilterOpen) {
					// Tabs 1 and 2 use only the second column.
					firstListView.setVisibility(View.GONE);
					secondListView.setVisibility(View.VISIBLE);
					showFilterPopup(v, buildingList, houseTypeList);
				} else {
					dismissFilterPopup(1);
				}
				break;
			case 2:
				styleFilterOpen = !styleFilterOpen;
				floorFilterOpen = false;
				typeFilterOpen = false;
				if (styleFilterOpen) {
					firstListView.setVisibility(View.GONE);
					secondListView.setVisibility(View.VISIBLE);
					showFilterPopup(v, buildingList, styleList);
				} else {
					dismissFilterPopup(2);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles two actions: design results, which go through onDataResult, and building data, which
	 * refills buildingList and houseTypeList from MyApplication.
	 */
	public class FreshDataBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("keeshow.to.changedesign.broadcast.action")) {
				boolean success = intent.getBooleanExtra("result", false);
				int type = intent.getIntExtra("TYPE", -1);
				int page = intent.getIntExtra("page", -1);
				onDataResult(success, page, type);
				// The filter bar is shown only when the design result succeeded, buildings are
				// loaded and the list has items; the loading view is kept if it holds the no-data
				// message.
				if (designResultOk && buildingLoaded && hasDesigns) {
					if (!loadingController.isNoDataShown()) {
						loadingController.setVisible(false);
					}
					topFilterView.setVisibility(View.VISIBLE);
				}
			}
			if (intent.getAction().equals("keeshow.to.fresh.buildhouse.broadcast.action")) {
				boolean success = intent.getBooleanExtra("result", false);
				if (success) {
					buildingLoaded = true;
					buildingList.clear();
					buildingList.addAll(filterNonEmptyBuildings(app.buildings));
					houseTypeList.clear();
					houseTypeList.addAll(app.houseTypes);

					// Runs after the lists are refilled so the tab titles can find the names for
					// the current ids.
					refreshFilterTexts();
				}
				// Either broadcast may arrive last, so both branches check the two flags before
				// showing the bar.
				if (designResultOk && buildingLoaded) {
					topFilterView.setVisibility(View.VISIBLE);
					if (!loadingController.isNoDataShown()) {
						loadingController.setVisible(false);
					}
				}
			}
		}
	}

	@Override
	public void setButtonClick(View v) {
		onRefresh();
	}

	/**
	 * Rows for one filter column: row 0 is "不限" and rows 1 to n map to items 0 to n-1. level
	 * selects the filter a tap changes: 0 building, 1 house type, 2 style, 3 unit. A tap updates
	 * the fragment's filter fields, refreshes the list when a choice is complete and sends an
	 * analytics event.
	 */
	private class FilterAdapter extends BaseAdapter {

		private ArrayList<?> items;
		private Context context;
		private boolean showArrow;
		private int level = -1;
		private int selectedPosition = -1;
		private String label = "";
		private String filterKey;
		private String filterValue;

		/**
		 * Redraws the rows so the highlight color follows the new selection.
		 */
		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
			notifyDataSetChanged();
		}

		public FilterAdapter(Context context, ArrayList<?> items, int level) {
			this(context, items, true, level);
		}

		public FilterAdapter(Context context, ArrayList<?> items, boolean showArrow, int level) {
			this.context = context;
			this.items = items;
			this.showArrow = showArrow;
			this.level = level;
		}

		@Override
		public int getCount() {
			// An empty or null list gives no rows at all, not even the "不限" row.
			if (items == null || items.size() == 0) {
				return 0;
			}
			return items.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 is the "不限" row, so real items are read at position - 1 as in getView.
			if (items == null || position == 0) {
				return null;
			}
			return items.get(position - 1);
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
				convertView = inflater.inflate(R.layout.design_pop_listview_item, null);
				holder.arrowImage = (ImageView) convertView
						.findViewById(R.id.design_pop_listview_item_arrow);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.design_pop_listview_item_title);
				convertView.setTag(holder);
			} else {
				holder = (PopupItemHolder) convertView.getTag();
			}

			// Only the building column shows an arrow, and never on row 0, because a building row
			// opens the unit column.
			if (showArrow) {
				if (position == 0) {
					holder.arrowImage.setVisibility(View.INVISIBLE);
				} else {
					holder.arrowImage.setVisibility(View.VISIBLE);
				}
			} else {
				holder.arrowImage.setVisibility(View.INVISIBLE);
			}
			// label is shared by all rows and set again before each use; the row's type decides
			// which name it takes.
			if (position == 0) {
				label = "不限";
			} else {
				Object obj = items.get((position - 1));
				if (obj instanceof BuildingGroup) {
					BuildingGroup group = (BuildingGroup) obj;
					label = group.getName();
				}
				if (obj instanceof HouseUnit) {
					HouseUnit unit = (HouseUnit) obj;
					label = unit.getName();
				}
				if (obj instanceof HouseTypeItem) {
					HouseTypeItem htItem = (HouseTypeItem) obj;
					label = htItem.getName();
				}
				if (obj instanceof PlateStyleInfo) {
					PlateStyleInfo pstyle = (PlateStyleInfo) obj;
					label = pstyle.getName();
				}
			}
			holder.titleText.setText(label);
			// The selected row gets the highlight color and every other row the normal color.
			if (position == selectedPosition) {
				holder.titleText.setTextColor(Color.parseColor("#32b7b9"));
			} else {
				holder.titleText.setTextColor(Color.parseColor("#363938"));
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				String selectedLabel = "";

				@Override
				public void onClick(View v) {
					// index is the position in the backing list; for row 0 it is -1 and is not
					// used.
					int index = position - 1;
					switch (level) {
					case 0:
						// A building row only stages the choice and opens the unit column; nothing
						// is requested until a unit row is tapped. The "不限" row instead clears
						// both ids and refreshes at once.
						pendingFloorPosition = position;
						setSelectedPosition(position);
						if (position == 0) { // 不限
							floorTabText.setText("楼盘");
							floorTabSubText.setVisibility(View.GONE);
							buildingId = "-1";
							houseTypeId = "-1";
							floorPosition = 0;
							dismissFilterPopup(0);
							resetListToTop();
							return;
						} else {
							selectedBuildingId = buildingList.get(index).getId();
							selectedBuildingName = buildingList.get(index).getName();
							unitList.clear();
							BuildingGroup group = buildingList.get(index);
							unitList.addAll(group.getUnits());
							if (unitAdapter == null) {
								unitAdapter = new FilterAdapter(getActivity(), unitList, false, 3);
							}
							secondListView.setAdapter(unitAdapter);
							// Picking a building other than the committed one clears the unit
							// highlight.
							if (position != floorPosition) {
								unitAdapter.setSelectedPosition(-1);
							}
							secondListView.setVisibility(View.VISIBLE);
							filterKey = "LOUPAN";
							filterValue = selectedBuildingName;
						}
						break;
					case 1:
						typePosition = position;
						setSelectedPosition(position);
						// At this level this adapter is typeAdapter, so the call redraws the same
						// rows again.
						typeAdapter.notifyDataSetChanged();
						if (position == 0) { // 不限
							plateTypeId = "-1";
							selectedLabel = "户型类别";
							typeTabText.setText(selectedLabel);
						} else {
							plateTypeId = houseTypeList.get(index).getId();
							selectedLabel = houseTypeList.get(index).getName();
							typeTabText.setText(selectedLabel);
						}
						dismissFilterPopup(1);
						resetListToTop();
						filterKey = "HUXING";
						filterValue = selectedLabel;
						break;
					case 2:
						stylePosition = position;
						setSelectedPosition(position);
						if (position == 0) { // 不限
							plateStyleId = "-1";
							selectedLabel = "风格";
							styleTabText.setText(selectedLabel);
						} else {
							plateStyleId = styleList.get(index).getId();
							selectedLabel = styleList.get(index).getName();
							styleTabText.setText(selectedLabel);
						}
						dismissFilterPopup(2);
						resetListToTop();
						filterKey = "FENGGE";
						filterValue = selectedLabel;
						break;
					case 3:
						unitPosition = position;
						// Commits the staged building row together with the unit choice.
						floorPosition = pendingFloorPosition;
						setSelectedPosition(position);
						if (position == 0) { // 不限
							// The "不限" unit means the whole building: buildingId is set and
							// houseTypeId goes back to "-1".
							buildingId = selectedBuildingId;
							houseTypeId = "-1";
							selectedLabel = "";
							floorTabText.setText(selectedBuildingName);
							floorTabSubText.setVisibility(View.GONE);
						} else {
							buildingId = selectedBuildingId;
							houseTypeId = unitList.get(index).getId();
							selectedLabel = unitList.get(index).getName();
							floorTabText.setText(selectedBuildingName + selectedLabel);
						}
						LogUtil.error("yy", "楼盘ID=" + buildingId);

						dismissFilterPopup(0);
						resetListToTop();
						filterKey = "DONGBIE";
						filterValue = selectedLabel;
						break;
					default:
						break;
					}
					// Sends one key (LOUPAN, HUXING, FENGGE or DONGBIE) with the chosen label. The
					// level 0 "不限" path returns earlier, so it sends no event.
					HashMap<String, String> param = new HashMap<String, String>();
					param.put(filterKey, filterValue);
					Analytics.onEvent(getActivity(), "screening_click", param);
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches the arrow and title views of a popup row in the row's tag.
	 */
	public class PopupItemHolder {
		private ImageView arrowImage;
		private TextView titleText;
	}

	/**
	 * Rows for designList. Tapping a row stores its design as app.currentScene and opens
	 * DesignInfoActivity with the solution number; the VR button caches the design thumbnail.
	 */
	public class DesignListAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<DesignSolution> designs;

		public DesignListAdapter(Context context, ArrayList<DesignSolution> designs) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			DesignItemHolder holder;
			if (convertView == null) {
				holder = new DesignItemHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.homepage_listview_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.homepage_listview_item_design_image);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.homepage_listview_item_design_title);
				holder.roomSizeText = (TextView) convertView
						.findViewById(R.id.homepage_listview_item_design_roomsize);
				holder.vrButton = (ImageView) convertView
						.findViewById(R.id.homepage_experence_btn);
				int screenSize = MyApplication.screenShortSide;
				View sceneImage = convertView.findViewById(R.id.content_view);
				// The image area is as wide as the screen's short side, with its height that width
				// divided by 1.4025974f; for example 1080 gives 770.
				AppUtils.setViewSize(sceneImage, screenSize, (int) (screenSize / 1.4025974f));

				convertView.setTag(holder);
			} else {
				holder = (DesignItemHolder) convertView.getTag();
			}
			if (designs != null) {
				final DesignSolution design = designs.get(position);

				String imageUrl = design.getImageUrl();
				imageLoader.displayImage(imageUrl, holder.image, MyApplication.displayOptions);

				holder.titleText.setText(design.getTitle());
				// With an empty building name the row reads type and area, for example "TypeA ·
				// 90m²"; otherwise the building and house names come first.
				if (design.getBuildingName().equals("")) {
					holder.roomSizeText.setText(design.getHouseType() + " · " + design.getArea() + "m\u00B2");
				} else {
					holder.roomSizeText.setText(design.getBuildingName() + design.getHouseName() + " · "
							+ design.getHouseType() + " · " + design.getArea() + "m\u00B2");
				}
				// app.mode3d picks which of the two button images the VR button shows.
				if (app.mode3d == 4097) {
					holder.vrButton.setImageResource(R.drawable.homepage_experence_vr_button_selector);
				} else {
					holder.vrButton.setImageResource(R.drawable.homepage_experence_button_selector);
				}
				holder.vrButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.cacheSceneThumbnail(getActivity(), design, imageLoader);
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						app.currentScene = design;
						Intent intent = new Intent(getActivity(), DesignInfoActivity.class);
						intent.putExtra("design_solution_no", design.getSolutionNo());
						FragmentSenceDesign.this.startActivity(intent);
					}
				});
			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Caches the views of a design row so getView can reuse a recycled row.
	 */
	private class DesignItemHolder {
		private ImageView image;
		private TextView titleText;
		private TextView roomSizeText;
		private ImageView vrButton;
	}
}
