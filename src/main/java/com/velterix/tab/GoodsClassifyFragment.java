/*
 * Shows a two-pane goods category screen: first-level categories on the left, and on the right a
 * scrolling list of groups, each with a grid of brand tiles. Data moves by broadcast. The fragment
 * sends "get" requests, and CategoryReceiver handles the "to" replies by copying lists from
 * MyApplication into the fragment's own collections, which the adapters hold by reference.
 * selectedCategoryId decides which reply may change the right pane, and brandMap lets showCategory
 * show groups at once when they are already loaded. Tapping a brand opens its goods list if the
 * network is up.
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.code.zxing.camera.MipcaActivityCapture;
import com.velterix.common.BaseFragment;
import com.velterix.common.LoadingView;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.model.Brand;
import com.velterix.model.CategoryGroup;
import com.velterix.model.GoodsCategory;
import com.velterix.scene3d.R;
import com.velterix.network.NetworkManager;
import com.velterix.second.tab.BrandGoodsListActivity;
import com.velterix.second.tab.GoodsKeySearchActivity;
import com.velterix.location.AppUtils;
import com.velterix.view.sliding.MyGridView;
import com.velterix.view.sliding.MyListView;
import com.velterix.view.sliding.MyScrollView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 商品分类界面
 *
 */
public class GoodsClassifyFragment extends BaseFragment implements View.OnClickListener, LoadingView.OnRetryListener {
	/**二维码扫描按钮*/
	private ImageButton codeButton;
	/**搜索布局*/
	private View searchLayout;
	/**
	 * Kept from onCreateView so CategoryAdapter can inflate its rows.
	 */
	private LayoutInflater inflater;
	/**一级分类列表*/
	private ListView listView;
	/**品牌列表*/
	private MyListView categoryListView;
	/**二级分类数据接收器*/
	private CategoryReceiver receiver;
	/**加载布局*/
	private View classifyLoadingView;
	/**加载控制器*/
	private LoadingView classifyLoading;
	/**品牌列表加载布局*/
	private View categoryLoadingView;
	/**品牌列表加载控制器*/
	private LoadingView categoryLoading;
	/**二级分类滚动容器*/
	private MyScrollView categoryScrollView;
	/**当前选择分类*/
	private GoodsCategory selectedCategory;
	/**分类集合*/
	private ArrayList<GoodsCategory> categories;
	/**
	 * Shared by reference with groupAdapter, so it is always cleared and refilled in place, never
	 * reassigned.
	 */
	private ArrayList<CategoryGroup> groups;
	/**
	 * Copy of app.categoryMap keyed by first-level category id, replaced as a whole on each
	 * successful type reply.
	 */
	private HashMap<String, ArrayList<CategoryGroup>> brandMap;
	private MyApplication app;
	private CategoryAdapter categoryAdapter;
	private CategoryListAdapter groupAdapter;
	private ImageLoader imageLoader;
	/**品牌列表无数据刷新布局*/
	private View categoryNoneDataView;
	/**只加载第一次商品分类*/
	private boolean firstLoad = true;
	private final int firstPosition = 0;
	/**
	 * Set by showCategory before any type request goes out, so the receiver can tell whether a
	 * reply belongs to the category on screen.
	 */
	private String selectedCategoryId = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast gives access to goodsCategories and categoryMap, which the receiver reads when
		// replies arrive.
		app = (MyApplication) getActivity().getApplication(); 
		imageLoader = ImageLoader.getInstance();
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.activity_goods_classify, null);
		initViews(view);
		IntentFilter filter = new IntentFilter();
		receiver = new CategoryReceiver();
		// Only the two reply actions are registered; the matching "get" actions are the ones this
		// fragment sends.
		filter.addAction("keeshow.to.goodssearch.category.broadcast.action");
		filter.addAction("keeshow.to.goodssearch.type.broadcast.action");
		// Registered here and unregistered in onDestroy(), so both lifecycle calls must stay paired or the
		// receiver leaks or unregistering throws.
		getActivity().registerReceiver(receiver, filter);
		return view;
	}

	/**
	 * Retry for the brand pane, registered at categoryLoading.setRetryListener(this); it asks
	 * again for the groups of selectedCategoryId.
	 */
	@Override
	public void setButtonClick(View v) {
		Intent intent = new Intent("keeshow.get.goodssearch.type.broadcast.action");
		intent.putExtra("goods_category_id", selectedCategoryId);
		getActivity().sendBroadcast(intent);
		categoryLoading.showLoading();
	}
	
	/**
	 * 显示品牌数据
	 */
	public void showCategory(String typeId){
		// Stored first so that a reply arriving after the request matches this id in
		// CategoryReceiver.
		selectedCategoryId = typeId;
		// categoryScrollView is null until initViews has run.
		if(categoryScrollView!=null)
			categoryScrollView.scrollTo(0, 0);
		// On a cache hit the groups show at once; otherwise the pane shows loading until the
		// receiver handles the reply for this id.
		if(brandMap!=null && brandMap.containsKey(typeId)){
			// This local shadows the field; the field list is refilled below so groupAdapter keeps
			// the same list object.
			ArrayList<CategoryGroup> groups = brandMap.get(typeId);
			this.groups.clear(); 
			this.groups.addAll(groups);
			groupAdapter.notifyDataSetChanged();
			// A known category with zero groups gets the no-data message rather than an empty
			// pane.
			if(groups.size()==0){
				// 显示无数据布局
				categoryLoading.showNoDataMessage("更多商品即将推出，敬请期待！");
				categoryLoading.setVisible(true);
			}else{
				categoryLoading.setVisible(false);
			}
		}else{
			// 显示加载布局
			categoryLoading.showLoading();
			categoryLoading.setVisible(true);
		}
	}
	
	/**
	 * 初始化界面
	 */
	private void initViews(View view){
		// Created before the adapters because each adapter keeps a reference to its list.
		categories = new ArrayList<GoodsCategory>();
		groups = new ArrayList<CategoryGroup>();
		brandMap = new HashMap<String, ArrayList<CategoryGroup>>();
		codeButton = (ImageButton) view.findViewById(R.id.goods_search_codeBn);
		searchLayout = view.findViewById(R.id.goods_search_searchLLayout);
		listView = (ListView) view.findViewById(R.id.goods_serach_listView);
		classifyLoadingView = view.findViewById(R.id.goods_classify_fragment_loading_view);
		classifyLoading = new LoadingView(classifyLoadingView);
		categoryLoadingView = view.findViewById(R.id.goods_category_loading_view);
		categoryLoading = new LoadingView(categoryLoadingView);
		categoryListView = (MyListView) view.findViewById(R.id.goods_category_listView1);
		categoryScrollView = (MyScrollView) view.findViewById(R.id.goods_category_scrollView1);
		categoryNoneDataView = view.findViewById(R.id.goods_category_noneData_view);
		searchLayout.setOnClickListener(this);
		categoryAdapter = new CategoryAdapter(categories);
		listView.setAdapter(categoryAdapter);
		// Row 0 starts highlighted because CategoryAdapter.selectedPosition also starts at
		// firstPosition.
		listView.setSelection(firstPosition);
		// The left-pane retry asks again for both the category list and, if a category was already
		// chosen, its groups.
		classifyLoading.setRetryListener(new LoadingView.OnRetryListener() {
			@Override
			public void setButtonClick(View v) {
				// 点击重新加载分类
				Intent intent = new Intent("keeshow.get.goodssearch.category.broadcast.action");
				getActivity().sendBroadcast(intent);
				if(selectedCategory!=null){
					Intent typeIntent = new Intent("keeshow.get.goodssearch.type.broadcast.action");
					typeIntent.putExtra("goods_category_id", selectedCategory.getId()); // 一级分类id
					getActivity().sendBroadcast(typeIntent);
				}
			}
		});
		categoryLoading.setRetryListener(this);
		groupAdapter = new CategoryListAdapter(getActivity(), groups);
		categoryListView.setAdapter(groupAdapter);
		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MipcaActivityCapture.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing scanner activity in the task, closing
				// the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if(visible){
			Intent intent = new Intent("keeshow.get.goodssearch.category.broadcast.action");
			getActivity().sendBroadcast(intent);
			if(selectedCategory!=null){ // 如果已经存在选择分类
				Intent typeIntent = new Intent("keeshow.get.goodssearch.type.broadcast.action");
				typeIntent.putExtra("goods_category_id", selectedCategory.getId()); // 一级分类id
				getActivity().sendBroadcast(typeIntent);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Handles both replies. The first-level category list comes from app.goodsCategories and brand
	 * groups from app.categoryMap; the intents only carry the result flag and id.
	 */
	private class CategoryReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Two separate if checks, one for each registered action.
			String action = intent.getAction();
			if(action.equals("keeshow.to.goodssearch.category.broadcast.action")){
				// A missing "result" extra counts as failure.
				boolean result = intent.getBooleanExtra("result", false);
				if(result){
					categories.clear();
					categories.addAll(app.goodsCategories);
					categoryAdapter.notifyDataSetChanged();
					// Only the first successful reply with at least one category picks row 0 and
					// asks for its groups; later replies keep the user's choice. If the list is
					// empty, firstLoad stays true, so the next non-empty reply still picks row 0.
					if(firstLoad){
						if(categories!=null && categories.size()>0){
							selectedCategory = categories.get(firstPosition);
							showCategory(selectedCategory.getId());
							Intent typeIntent = new Intent("keeshow.get.goodssearch.type.broadcast.action");
							typeIntent.putExtra("goods_category_id", selectedCategory.getId()); // 一级分类id
							getActivity().sendBroadcast(typeIntent);
							// 除第一次加载外
							firstLoad = false;
						}
					}
					// Whenever the reply succeeds, the left pane ends in one of two states: empty
					// state, or the loading view hidden.
					if(categories.size()==0)classifyLoading.showEmptyState();
					else classifyLoading.setVisible(false);
				}else{
					// On failure the old list stays in the adapter behind the failed view.
					classifyLoading.showFailed();
				}
			}
			if(action.equals("keeshow.to.goodssearch.type.broadcast.action")){
				boolean result = intent.getBooleanExtra("result", false);
				// The id of the category this reply belongs to. It may differ from
				// selectedCategoryId if the user switched categories while waiting.
				String catId = intent.getStringExtra("goods_category_id");
				if(result){
					// The whole map is replaced, so groups for every category loaded in
					// app.categoryMap become available to showCategory.
					brandMap.clear();
					brandMap.putAll(app.categoryMap);
					// Hides loading only for a reply to the selected category; for another one the
					// selected one stays as showCategory left it until its own reply comes.
					if(selectedCategoryId.equalsIgnoreCase(catId)) categoryLoading.setVisible(false);
					// cats is null when app.categoryMap has no entry for catId; then the groups
					// list is left as it was.
					ArrayList<CategoryGroup> cats = brandMap.get(catId);
					if(cats!=null && selectedCategoryId.equalsIgnoreCase(catId)){
						groups.clear();
						groups.addAll(cats);
						groupAdapter.notifyDataSetChanged();
						// Only a known empty category shows the no-data message; a non-empty one
						// stays with the loading view hidden.
						if(cats.size()==0){
							// 显示无数据布局
							categoryLoading.showNoDataMessage("更多商品即将推出，敬请期待！");
							categoryLoading.setVisible(true);
						}
					}
				}else{
					// A failed reply shows the failed view only when brandMap holds nothing for
					// catId; if data is already cached, it stays visible.
					if(!brandMap.containsKey(catId)){
						categoryLoading.setVisible(true);
						categoryLoading.showFailed();
					}
				}
			}
		}
	}

	/**
	 * Left-pane adapter over the fragment's categories list; the highlighted row is tracked by
	 * index, not by item.
	 */
	private class CategoryAdapter extends BaseAdapter{

		private ArrayList<GoodsCategory> items;

		public CategoryAdapter(ArrayList<GoodsCategory> items) {
			this.items = items;
		}
		
		/**
		 * Index of the highlighted row. It follows clicks, as selectedCategory does.
		 */
		private int selectedPosition = firstPosition;
		
		/**
		 * Redraws every row so the old highlight is cleared and the new one drawn.
		 */
		public void setSelected(int pos){
			selectedPosition = pos;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items==null?0:items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View cv, ViewGroup group) {
			SearchItemHolder holder;
			if(cv==null){
				holder = new SearchItemHolder();
				cv = inflater.inflate(R.layout.goods_search_listview_item, null);
				holder.title = (TextView) cv.findViewById(R.id.goods_search_listview_item_category);
				cv.setTag(holder);
			}else{
				holder = (SearchItemHolder) cv.getTag();
			}
			final GoodsCategory item = items.get(position);
			if(item!=null){
				String content = item.getName();
				// The last row gets a plain color in place of the selected drawable. With 5 items,
				// position 4 is the last row.
				if(position==selectedPosition){
					holder.title.setTextColor(Color.parseColor("#32b7b9"));
					if(position!=items.size()-1)
						cv.setBackgroundResource(R.drawable.goods_search_listview_item_bg_p);
					else
						cv.setBackgroundColor(Color.parseColor("#eeeeee"));
				}else{
					holder.title.setTextColor(Color.parseColor("#4b4b4b"));
					cv.setBackgroundResource(R.drawable.goods_search_listview_item_bg);
				}
				holder.title.setText(content);
				// A new listener on each bind captures this row's position and item, so a recycled
				// view never acts for its old row.
				cv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The order matters: showCategory sets selectedCategoryId before the
						// request is broadcast, so the reply for catId passes the receiver's id
						// check.
						categoryAdapter.setSelected(position);
						selectedCategory = item;
						String catId = item.getId();
						showCategory(catId);
						Intent intent = new Intent("keeshow.get.goodssearch.type.broadcast.action");
						intent.putExtra("goods_category_id", catId); // 一级分类id
						LogUtil.error("yy", "一级品类ID="+catId);
						getActivity().sendBroadcast(intent);
					}
				});
			}
			return cv;
		}
		
		@Override
		public boolean isEnabled(int position) {
			if(position==selectedPosition)
				return false;
			return true;
		}
	}
	
	private class CategoryHolder{
		TextView title;
		MyGridView grid;
	}
	
	/**
	 * Right-pane adapter; each group row shows a title and a grid of that group's brands.
	 */
	private class CategoryListAdapter extends BaseAdapter{

		private Context context;
		private ArrayList<CategoryGroup> groups;

		public CategoryListAdapter(Context context, ArrayList<CategoryGroup> groups) {
			this.context = context;
			this.groups = groups;
		}

		@Override
		public int getCount() {
			return groups==null?0:groups.size();
		}

		@Override
		public Object getItem(int pos) {
			return groups.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup group) {
			CategoryHolder holder;
			if(cv==null){
				holder = new CategoryHolder();
				cv = LayoutInflater.from(context).inflate(R.layout.goods_category_listview_item, null);
				holder.title = (TextView) cv.findViewById(R.id.goods_category_listview_item_title);
				holder.grid = (MyGridView) cv.findViewById(R.id.goods_category_listview_item_gridView1);
				cv.setTag(holder);
			}else{
				holder = (CategoryHolder) cv.getTag();
			}
			CategoryGroup category = groups.get(position);
			holder.title.setText(category.getName());
			ArrayList<Brand> brands = category.getBrands();
			// Each bind gives the row's grid a new BrandGridAdapter, so a recycled row never keeps
			// the previous group's brands.
			BrandGridAdapter adapter = new BrandGridAdapter(context, holder.grid, brands);
			holder.grid.setAdapter(adapter);
			return cv;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			AppUtils.fixListViewHeight(categoryListView);
		}
		
	}
	
	/**
	 * Brand tiles for one group; tile size is derived from the width of the right-pane list.
	 */
	private class BrandGridAdapter extends BaseAdapter{

		private Context context;
		private MyGridView grid;
		private ArrayList<Brand> brands;

		public BrandGridAdapter(Context context, MyGridView grid, ArrayList<Brand> brands) {
			this.context = context;
			this.brands = brands;
			this.grid = grid;
		}

		@Override
		@SuppressLint("NewApi")
		public int getCount() {
			// Besides counting, this records the grid layout values that getView uses to size new
			// tiles, so it must run before any tile is built.
			int count = 0;
			if(brands!=null){
				numColumns = grid.getNumColumns();
				spacing = grid.getHorizontalSpacing();
				// The width is taken from categoryListView, not from the grid itself.
				width = categoryListView.getWidth();
				count = brands.size();
			}
			return count;
		}

		@Override
		public Object getItem(int pos) {
			return brands.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private int numColumns;
		private int spacing;
		private int width;
		@Override
		@SuppressLint("NewApi")
		public View getView(int position, View cv, ViewGroup group) {
			GridItemHolder holder;
			if(cv==null){
				holder = new GridItemHolder();
				cv = LayoutInflater.from(context).inflate(R.layout.goods_category_listview_gridview_item, null);
				holder.image = (ImageView) cv.findViewById(R.id.goods_category_listview_gridview_item_imageView);
				holder.title = (TextView) cv.findViewById(R.id.goods_category_listview_gridview_item_title);
				// This is the same view as holder.image, looked up again to be resized.
				View imageView = cv.findViewById(R.id.goods_category_listview_gridview_item_imageView);
				// Width left after the gaps, split evenly. For example, width 720, 3 columns and
				// spacing 10 give (720 - 2*10)/3 = 233.
				int itemWidth = (width-((numColumns-1)*spacing))/numColumns;
				// Dividing by 1f makes the tile square, and the int cast truncates, so 233 gives a
				// 233x233 image.
				int itemHeight = (int) (itemWidth/1f);
				// The size is set only when a tile is first inflated; recycled tiles keep the size
				// they were given then.
				AppUtils.setViewSize(imageView, itemWidth, itemHeight);
				cv.setTag(holder);
			}else{
				holder = (GridItemHolder) cv.getTag();
			}
			Brand brand = brands.get(position);
			imageLoader.displayImage(brand.getImageUrl(), holder.image, MyApplication.displayOptionsAlt);
			holder.title.setText(brand.getName());
			final String goodsTypeId = brand.getId();
			final String brandName = brand.getName();
			cv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks the network first; with no connection a toast is shown and no
					// activity starts.
					if(NetworkManager.isNetworkAvailable(app)){ // 跳转品牌商品列表
						Intent intent = new Intent(getActivity(), BrandGoodsListActivity.class);
						// The brand's id is passed under the key "goods_type_id".
						intent.putExtra("goods_type_id", goodsTypeId);
						intent.putExtra("brand_name", brandName); // 品牌名称
						startActivity(intent);
					}else{
						AppUtils.showNetDisconnectedToast(getActivity());
					}
				}
			});
			return cv;
		}
		
	}
	
	private class GridItemHolder{
		ImageView image;
		TextView title;
	}
	
	private class SearchItemHolder{
		TextView title;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goods_search_searchLLayout:
			Intent keyIntent = new Intent(getActivity(), GoodsKeySearchActivity.class);
			startActivity(keyIntent);
			break;
		}
	}

}
