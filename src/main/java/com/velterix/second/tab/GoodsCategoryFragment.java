/*
 * Shows the brand groups of one goods category as a list whose rows each hold a grid of brand
 * tiles, and opens a brand's goods list when a tile is tapped. The host GoodsSearchActivity calls
 * selectCategory with an id, which shows cached groups at once or else a loading state. The data
 * arrives later by broadcast: TypeReceiver copies app.categoryMap into a local cache and refreshes
 * the list only when the reply's id matches the current selection. The retry button broadcasts a
 * new request for the selected id, and the receiver registered in onCreateView is unregistered in
 * onDestroy.
 */
package com.velterix.second.tab;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseFragment;
import com.velterix.common.LoadingView;
import com.velterix.common.LoadingView.OnRetryListener;
import com.velterix.common.MyApplication;
import com.velterix.model.Brand;
import com.velterix.model.CategoryGroup;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.view.sliding.MyGridView;
import com.velterix.view.sliding.MyListView;
import com.velterix.view.sliding.MyScrollView;
import com.velterix.view.sliding.MyScrollView.TabDisappearListener;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsCategoryFragment extends BaseFragment implements OnRetryListener, TabDisappearListener{

	private View loadingView;
	private MyScrollView scrollView;
	private View emptyView;
	/**
	 * Keyed by category id and replaced as a whole from app.categoryMap on every successful reply,
	 * so it mirrors the application map instead of adding to it; null after onDestroy.
	 */
	private HashMap<String, ArrayList<CategoryGroup>> categoryCache;
	
	private GoodsSearchActivity activity;
	private MyApplication app;
	private ImageLoader imageLoader;
	
	/**
	 * Same list object the CategoryAdapter reads, so it is cleared and refilled in place rather
	 * than reassigned while the views exist.
	 */
	private ArrayList<CategoryGroup> categories;
	private CategoryAdapter categoryAdapter;
	private MyListView categoryListView;
	private View noneDataView;
	private TypeReceiver typeReceiver;
	private LoadingView loading;
	
	/**
	 * Empty until the first selectCategory call; TypeReceiver compares reply ids against it,
	 * case-insensitively.
	 */
	private String selectedCategoryId = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These casts assume the host is GoodsSearchActivity running under MyApplication; any
		// other host throws ClassCastException here.
		app = (MyApplication) getActivity().getApplication();
		imageLoader = ImageLoader.getInstance();
		activity = (GoodsSearchActivity) getActivity();
		
		View view = inflater.inflate(R.layout.goods_category, null);
		// Views and collections must exist before the receiver is registered below, since
		// TypeReceiver uses categoryCache, categories and loading as soon as a broadcast arrives.
		initViews(view);
		
		IntentFilter filter=new IntentFilter();
		typeReceiver=new TypeReceiver();
		filter.addAction("keeshow.to.goodssearch.type.broadcast.action");
		// Registered on the activity because the broadcast comes app-wide; unregistered in onDestroy().
		getActivity().registerReceiver(typeReceiver, filter);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Matches the registration in onCreateView; the collections are nulled after it, which is
		// why selectCategory checks categoryCache for null.
		getActivity().unregisterReceiver(typeReceiver);
		categories.clear();
		categories = null;
		categoryCache.clear();
		categoryCache = null;
	}
	
	@Override
	public void setButtonClick(View v) {
		// 重新请求当前品类的数据
		Intent intent = new Intent("keeshow.get.goodssearch.type.broadcast.action");
		intent.putExtra("goods_category_id", selectedCategoryId);
		getActivity().sendBroadcast(intent);
		
 		// The spinner stays until TypeReceiver handles the reply for this id.
 		loading.showLoading();
	}
	
	private void initViews(View view) {
		categories = new ArrayList<CategoryGroup>();
		categoryCache = new HashMap<String, ArrayList<CategoryGroup>>();
		
		loadingView = view.findViewById(R.id.goods_category_loading_view);
		loading = new LoadingView(loadingView);
		
		categoryListView = (MyListView) view.findViewById(R.id.goods_category_listView1);
		scrollView = (MyScrollView) view.findViewById(R.id.goods_category_scrollView1);
		noneDataView = view.findViewById(R.id.goods_category_noneData_view);
		
		loading.setRetryListener(this);
		scrollView.setOnTabDisappearListener(this);
		
		// The adapter shares the fragment's categories list, so refilling that list and calling
		// notifyDataSetChanged is enough to redraw.
		categoryAdapter = new CategoryAdapter(getActivity(), categories);
		categoryListView.setAdapter(categoryAdapter);
	}
	
	/** 广播接收器 */
	private class TypeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("keeshow.to.goodssearch.type.broadcast.action")) {
				boolean succeed = intent.getBooleanExtra("result", false);
				String categoryId = intent.getStringExtra("goods_category_id");
				
				// On success the whole cache is refreshed even when the reply is for another id,
				// so a later selectCategory for that id is a cache hit.
				if (succeed) {
					categoryCache.clear();
					categoryCache.putAll(app.categoryMap);
				
					// Null when the application map has no entry for the id; the list is then left
					// as it was and the spinner keeps showing.
					ArrayList<CategoryGroup> tempCategories = categoryCache.get(categoryId);
					if (tempCategories != null) {
						// Only a reply for the currently selected id changes the list or hides the
						// spinner, so a slow reply for an old selection cannot overwrite the newer one.
						if (selectedCategoryId.equalsIgnoreCase(categoryId)) {				
							loading.setVisible(false);
							categories.clear();
							categories.addAll(tempCategories);
							categoryAdapter.notifyDataSetChanged();
							
							// An empty group list is a valid answer, shown as the "coming soon"
							// message instead of the list.
							if (tempCategories.size() == 0) {
								loading.showNoDataMessage("更多商品即将推出，敬请期待！");
								loading.setVisible(true);
							}
						}
					}
					
					// The activity's loading view is hidden on any successful reply, whether or
					// not the id matches the current selection.
					activity.loading.setVisible(false);
				} else {
					// A failed reply shows the failure view only when nothing is cached for that
					// id; if the id was cached earlier, the older data stays on screen.
					if(!categoryCache.containsKey(categoryId)){
						loading.setVisible(true);
						loading.showFailed();
					}
					
					activity.loading.setVisible(false);
				}
			}
		}
	}
	
	@Override
	public void onTabVisibilityChanged(Boolean visible) {
		if (emptyView != null) {
			if (visible) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/** 类别适配器 */
	private class CategoryAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<CategoryGroup> categories;
		
		public CategoryAdapter(Context context, ArrayList<CategoryGroup> categories) {
			this.context = context;
			this.categories = categories;
		}

		@Override
		public int getCount() {
			return categories == null ? 0 : categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CategoryItemHolder holder;
			if (convertView == null) {
				holder = new CategoryItemHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.goods_category_listview_item, null);
				holder.title = (TextView)convertView.findViewById(R.id.goods_category_listview_item_title);
				holder.gridView = (MyGridView)convertView.findViewById(R.id.goods_category_listview_item_gridView1);
				convertView.setTag(holder);
			} else {
				holder = (CategoryItemHolder) convertView.getTag();
			}
			
			// Each bind builds a new GridAdapter for the row's brands, so a recycled row never
			// keeps the grid of the row it showed before.
			final CategoryGroup category = categories.get(position);
			holder.title.setText(category.getName());
			
			ArrayList<Brand> brands = category.getBrands();
			GridAdapter goodsAdapter = new GridAdapter(context, holder.gridView, brands);
			holder.gridView.setAdapter(goodsAdapter);
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Every data change, from selectCategory or TypeReceiver, also passes the category
			// list to AppUtils.setListViewHeight.
			AppUtils.setListViewHeight(categoryListView);
		}
	}
	
	private class CategoryItemHolder {
		TextView title;
		MyGridView gridView;
	}

	
	private class GridAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Brand> items;
		private MyGridView gridView;
		
		/**
		 * These three values are filled by getCount and read by getView to size tiles; they stay 0
		 * until getCount has run with non-null items.
		 */
		private int numColumns;
		private int horizontalSpacing;
		private int gridWidth;
		
		public GridAdapter(Context context, MyGridView gridView, ArrayList<Brand> items) {
			this.context = context;
			this.items = items;
			this.gridView = gridView;
		}

		@SuppressLint("NewApi")
		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			} else {
				// Sizes are captured here, before the grid asks for views; the width is taken from
				// the outer category list, not from the grid itself.
				numColumns = gridView.getNumColumns();
				horizontalSpacing = gridView.getHorizontalSpacing();
				gridWidth = categoryListView.getWidth();
				return items.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			GridItemHolder holder;
			if (convertView == null) {
				holder = new GridItemHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.goods_category_listview_gridview_item, null);
				holder.image = (ImageView)convertView.findViewById(R.id.goods_category_listview_gridview_item_imageView);
				holder.title = (TextView)convertView.findViewById(R.id.goods_category_listview_gridview_item_title);
				
				final float ratio = 1.0f;
				View itemImageView = convertView.findViewById(R.id.goods_category_listview_gridview_item_imageView);
				// Tile width is the list width minus the gaps, split evenly: width 720, 3 columns,
				// spacing 15 gives (720 - 2 * 15) / 3 = 230; the integer division drops any
				// remainder, and with ratio 1.0 the height is also 230.
				int w = (gridWidth - (numColumns - 1) * horizontalSpacing) / numColumns;
				int h = (int) (w / ratio);
				// Sizing happens only when a view is inflated; recycled views keep the size they
				// were given then.
				AppUtils.setViewSize(itemImageView, w, h);

				convertView.setTag(holder);
			} else {
				holder = (GridItemHolder) convertView.getTag();
			}
			
			Brand item = items.get(position);
			imageLoader.displayImage(item.getImageUrl(), holder.image, MyApplication.displayOptionsAlt);
			holder.title.setText(item.getName());
			
			final String brandId = item.getId();
			final String brandName = item.getName();
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The brand screen opens only when the network is available; otherwise
					// AppUtils.showNetworkError reports the problem and nothing opens.
					if(NetworkManager.isNetworkAvailable(app)){
						Intent intent = new Intent(getActivity(), BrandGoodsListActivity.class);
						intent.putExtra("goods_type_id", brandId);
						intent.putExtra("brand_name", brandName);
						startActivity(intent);
					}else{
						AppUtils.showNetworkError(getActivity());
					}
				}
			});
			
			return convertView;
		}
	}
	
	private class GridItemHolder {
		ImageView image;
		TextView title;
	}
	
	/**
	 * Records the selection and scrolls back to the top but sends no request; callers in
	 * GoodsSearchActivity broadcast the request for the same id after calling this.
	 */
	public void selectCategory(String categoryId) {
		this.selectedCategoryId = categoryId;
		
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
		
		// Null check covers calls before the views are created or after onDestroy() cleared the cache.
		if (categoryCache != null && categoryCache.containsKey(categoryId)) {
			ArrayList<CategoryGroup> tempCategories = categoryCache.get(categoryId);
			
			categories.clear();
			categories.addAll(tempCategories);
			categoryAdapter.notifyDataSetChanged();
			
			if (tempCategories.size() == 0) {
				loading.showNoDataMessage("更多商品即将推出，敬请期待！");
				loading.setVisible(true);
			} else {
				loading.setVisible(false);
			}
			
			activity.loading.setVisible(false);
		} else {
			loading.showLoading();
			loading.setVisible(true);
		}
	}
}
