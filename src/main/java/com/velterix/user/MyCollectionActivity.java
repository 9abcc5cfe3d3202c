/*
 * Shows the user's collected design solutions and collected goods as two pages of a ViewPager,
 * each page a pull-to-refresh list with its own loading view. Lists are requested by broadcasting
 * request intents. CollectionReceiver handles the replies, copying MyApplication's userDesigns or
 * userGoods into the lists that the adapters display. Edit mode works on one page at a time: row
 * taps add items to selectedDesigns or selectedGoods, which the adapters and the activity share.
 * Deleting broadcasts the selected ids joined with underscores, and a successful reply forces a
 * reload. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.velterix.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velterix.model.DesignSolution;
import com.velterix.model.GoodsItem;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;
import com.velterix.network.NetworkManager;
import com.velterix.second.tab.ActionInfoActivity;
import com.velterix.second.tab.ActionSearchActivity;
import com.velterix.second.tab.DesignInfoActivity;
import com.velterix.second.tab.GoodsInfoActivity;
import com.velterix.view.sliding.Main_Custom_Pager;
import com.velterix.view.sliding.PullToRefreshView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyCollectionActivity extends BaseActivity implements OnClickListener,
		LoadingView.OnRetryListener, PullToRefreshView.HeaderRefreshListener {

	private LayoutInflater inflater;
	private MyApplication myApplication;
	private ArrayList<View> pageViews;

	// 返回键
	private ImageButton backButton;
	// 编辑按钮
	private ImageButton editButton;
	// 全选按钮
	private Button selectAllButton;
	// 删除按钮
	private Button deleteAllButton;
	// 取消按钮
	private TextView cancelText;

	// viewPager
	private Main_Custom_Pager viewPager;
	// pager适配器
	private CollectionPagerAdapter pagerAdapter;

	// radioGroup
	private RadioGroup radioGroup;
	// 页面选择按钮
	private ArrayList<RadioButton> tabButtons;

	// 广播接收器
	private CollectionReceiver receiver;
	/**
	 * Request intents indexed by page number, design at 0 and goods at 1; requestListIfNeeded uses
	 * the page index as the list index, so the order of the adds in onCreate must match the tab
	 * order.
	 */
	private ArrayList<Intent> listIntents;

	// “创作库”页面
	private PullToRefreshView designRefreshView;
	// ListView
	private ListView designListView;
	// 适配器
	private DesignAdapter designAdapter;
	// 显示数据的列表
	private ArrayList<DesignSolution> designList;
	// 加载页面
	private LoadingView designLoading;
	// 广播发送
	private Intent designListIntent;

	// “商品库”页面
	private PullToRefreshView goodsRefreshView;
	// 加载页面
	private LoadingView goodsLoading;
	// ListView
	private ListView goodsListView;
	// 适配器
	private GoodsAdapter goodsAdapter;
	// 显示数据的列表
	private ArrayList<GoodsItem> goodsList;
	// 广播发送
	private Intent goodsListIntent;

	// 选择栏
	private View selectLayout;
	/**
	 * The two request codes only pick which extra key confirmDelete uses for the joined ids:
	 * design_solution_no for 256 and goods_id for 257.
	 */
	private final int designRequestCode = 256;
	private final int goodsRequestCode = 257;
	/**
	 * previousPage is the page that leaves edit mode when the pager switches. currentPage is the
	 * page that the edit, delete, select-all and retry actions work on.
	 */
	private int previousPage = 0;
	private int currentPage = 0;
	/**
	 * One flag serves both pages. onRefresh sets it so the next request is sent regardless of the
	 * loading view, and the receiver clears it after the list reply, which also decides whether a
	 * failure shows a network toast.
	 */
	private boolean pullRefreshing = false;
	/**
	 * Shared with DesignAdapter, which adds and removes entries through contains and remove, so
	 * membership depends on DesignSolution's equals.
	 */
	private ArrayList<DesignSolution> selectedDesigns;
	// 收藏商品列表
	private ArrayList<GoodsItem> selectedGoods;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		inflater = LayoutInflater.from(this);
		myApplication = (MyApplication) getApplication();
		imageLoader = ImageLoader.getInstance();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_collection);

		// initViews must run before the intents are added, because it creates listIntents; adding
		// first would throw a NullPointerException.
		initViews();

		// Design request first and goods request second, so that index 0 and index 1 of
		// listIntents match the pages.
		designListIntent = new Intent("keeshow.get.designcollect.list.broadcast.action");
		listIntents.add(designListIntent);
		goodsListIntent = new Intent("keeshow.get.goodscollect.list.broadcast.action");
		listIntents.add(goodsListIntent);
		receiver = new CollectionReceiver();
		IntentFilter filter = new IntentFilter();
		// 接收到设计方案列表信息
		filter.addAction("keeshow.to.designcollect.list.fresh.broadcast.action");
		// 接收到商品列表信息
		filter.addAction("keeshow.to.goodscollect.list.broadcast.action");
		// 删除设计收藏信息订阅
		filter.addAction("keeshow.to.designcollection.fresh.broadcast.action");
		// 删除商品收藏信息订阅
		filter.addAction("keeshow.to.goodscollection.fresh.broadcast.action");
		filter.addAction("keeshow.transfer.broadcast.action");
		// The five actions above are all handled in CollectionReceiver.onReceive, and the transfer
		// action simply finishes this activity; the registration is undone in onDestroy.
		registerReceiver(receiver, filter);
	}

	private void initViews() {
		// The data and selection lists are created before the adapters, so both adapters keep the
		// same list instances that the receiver later clears and refills.
		designList = new ArrayList<DesignSolution>();
		goodsList = new ArrayList<GoodsItem>();
		listIntents = new ArrayList<Intent>();
		selectedDesigns = new ArrayList<DesignSolution>();
		selectedGoods = new ArrayList<GoodsItem>();
		pageViews = new ArrayList<View>();
		tabButtons = new ArrayList<RadioButton>();

		viewPager = (Main_Custom_Pager) findViewById(R.id.my_collection_viewpager);
		viewPager.setDirectionalDispatch(0.5f);
		backButton = (ImageButton) findViewById(R.id.my_collection_back);

		radioGroup = (RadioGroup) findViewById(R.id.my_collection_ridiogrp);
		RadioButton radio0 = (RadioButton) findViewById(R.id.my_collection_radio0);
		RadioButton radio1 = (RadioButton) findViewById(R.id.my_collection_radio1);
		tabButtons.add(radio0);
		tabButtons.add(radio1);

		editButton = (ImageButton) findViewById(R.id.my_collection_edit);
		cancelText = (TextView) findViewById(R.id.my_collection_cancel);
		selectLayout = findViewById(R.id.my_collection_select_llayout);
		selectAllButton = (Button) findViewById(R.id.my_collection_selected_all);
		deleteAllButton = (Button) findViewById(R.id.my_collection_delete_all);

		// 使用Viewpager的页面
		// 创作库
		View designPage = inflater.inflate(R.layout.fragment_my_action_viewpager_item, null);
		designRefreshView = (PullToRefreshView) designPage.findViewById(R.id.my_action_pull_refresh_view);
		designListView = (ListView) designPage.findViewById(R.id.my_action_viewpager_listView);
		View designLoadingLayout = designPage.findViewById(R.id.my_action_viewpager_loading_view);
		designLoading = new LoadingView(designLoadingLayout);
		// Both loading views report retries to this activity, and setButtonClick reloads
		// currentPage.
		designLoading.setRetryListener(this);
		pageViews.add(designPage);
		// 商品列表
		View goodsPage = inflater.inflate(R.layout.fragment_my_action_viewpager_item, null);
		goodsRefreshView = (PullToRefreshView) goodsPage.findViewById(R.id.my_action_pull_refresh_view);
		goodsListView = (ListView) goodsPage.findViewById(R.id.my_action_viewpager_listView);
		View goodsLoadingLayout = goodsPage.findViewById(R.id.my_action_viewpager_loading_view);
		goodsLoading = new LoadingView(goodsLoadingLayout);
		goodsLoading.setRetryListener(this);
		pageViews.add(goodsPage);

		radio0.setOnClickListener(this);
		radio1.setOnClickListener(this);

		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		deleteAllButton.setOnClickListener(this);
		cancelText.setOnClickListener(this);
		// 设置下拉刷新
		designRefreshView.setOnHeaderRefreshListener(this);
		goodsRefreshView.setOnHeaderRefreshListener(this);

		// The adapters keep references to designList and goodsList rather than copies, so clear
		// plus addAll followed by notifyDataSetChanged is enough to refresh them.
		designAdapter = new DesignAdapter(MyCollectionActivity.this, designList);
		goodsAdapter = new GoodsAdapter(MyCollectionActivity.this, goodsList);
		designListView.setAdapter(designAdapter);
		goodsListView.setAdapter(goodsAdapter);

		pagerAdapter = new CollectionPagerAdapter(pageViews);
    	viewPager.setAdapter(pagerAdapter);
    	
    	viewPager.setOnPageChangeListener(new  ViewPager.OnPageChangeListener() {


			@Override
			public void onPageScrollStateChanged(int state) {
			}


			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			// Keeps the radio tab in step with a swipe, requests the page's list (sent only when
			// its loading view is visible or a pull refresh is pending), and then takes the page
			// that was left out of edit mode.
			@Override
			public void onPageSelected(int index) {
				if(!tabButtons.get(index).isChecked()){
					tabButtons.get(index).setChecked(true);
				}

				currentPage = index;
					requestList(currentPage);
		
				// previousPage still holds the old page here, so moving from 0 to 1 turns off
				// design editing, clears selectedDesigns and hides the select bar before
				// previousPage becomes 1.
				setEditMode(false, previousPage);

				previousPage = index;
			}

        });
        
	}

	/**
	 * Row views cached in the view tag, so recycled goods rows skip the findViewById lookups.
	 */
	private class GoodsViewHolder{
		private View originView;
		private TextView titleText, storeText, priceText;
		private ImageView image, saleMarkIcon, actionIcon,checkIcon;
		private ImageButton actionButton;
		private View checkBoxView;
	}

	private class GoodsAdapter extends BaseAdapter{

		private Context context;
		private ArrayList<GoodsItem> items;
		private boolean editing;
		/**
		 * Recomputed for each row in getView and then read by the action-button check further down
		 * in that same call; it holds no value across rows.
		 */
		private int storeCount = 0;

		public GoodsAdapter(Context context, ArrayList<GoodsItem> items){
			super();
			editing = false;
			this.context = context;
			this.items = items;
		}

		public void setEditing(boolean editing){
			this.editing = editing;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Flips membership of the item at index in the activity's selectedGoods; the caller must
		 * call notifyDataSetChanged to redraw the check icon.
		 */
		public void toggleGoodsSelection(int index){
			if(selectedGoods.contains(items.get(index))){
				selectedGoods.remove(items.get(index));
			}
			else{
				selectedGoods.add(items.get(index));
			}
		}

		/**
		 * Called only when actionType and storeCount are both positive. Type 1 opens
		 * ActionInfoActivity with the aid extra; any other positive type opens
		 * ActionSearchActivity with the goods id and name. Without a network it only shows a
		 * toast.
		 */
		private void bindActionClick(final int actionType, final GoodsItem item, View v){

			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(NetworkManager.isNetworkAvailable(myApplication)){
						if(actionType == 1){
							
							Intent intent = new Intent(MyCollectionActivity.this, ActionInfoActivity.class);
							intent.putExtra("aid", item.getActionId());
							startActivity(intent);
						}
						else{
							//进入搜索货源
							Intent searchIntent = new Intent(MyCollectionActivity.this, ActionSearchActivity.class);
							searchIntent.putExtra("goods_id", item.getGoodsId());
							searchIntent.putExtra("goods_name", item.getName());
							startActivity(searchIntent);
						}
					}
					else{
						AppUtils.showNetDisconnectedToast(MyCollectionActivity.this);
					}
				}
			});
			
		}
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			GoodsViewHolder goodsViewHolder = null;
			if(view == null){
				LayoutInflater inflater = LayoutInflater.from(context);
				goodsViewHolder = new GoodsViewHolder();
				view = inflater.inflate(R.layout.designinfo_tab3_listview_item, null);
				goodsViewHolder.image = (ImageView) view.findViewById(R.id.designinfo_tab3_listview_item_imageView);
				goodsViewHolder.priceText = (TextView) view.findViewById(R.id.designinfo_tab3_listview_item_price);
				goodsViewHolder.actionButton = (ImageButton) view.findViewById(R.id.designinfo_tab3_listview_item_button);
				goodsViewHolder.storeText = (TextView) view.findViewById(R.id.designinfo_tab3_listview_item_store);
				goodsViewHolder.titleText = (TextView) view.findViewById(R.id.designinfo_tab3_listview_item_title);
				goodsViewHolder.actionIcon = (ImageView) view.findViewById(R.id.designinfo_tab3_listview_item_action);
				goodsViewHolder.saleMarkIcon = (ImageView) view.findViewById(R.id.designinfo_tab3_listview_item_saleMark);
				goodsViewHolder.checkBoxView = view.findViewById(R.id.designinfo_tab3_listview_item_checkBox_view);
				goodsViewHolder.checkIcon = (ImageView) view.findViewById(R.id.designinfo_tab3_listview_item_check_icon);
				goodsViewHolder.originView = view.findViewById(R.id.designinfo_tab3_listview_item_origin_view);
				// Origin view and sale mark are hidden only once, when the row is inflated;
				// recycled rows keep that state because nothing below shows them again.
				goodsViewHolder.originView.setVisibility(View.GONE);
				goodsViewHolder.saleMarkIcon.setVisibility(View.GONE);
				goodsViewHolder.storeText.setVisibility(View.VISIBLE);
				goodsViewHolder.actionButton.setVisibility(View.VISIBLE);
				view.setTag(goodsViewHolder);
			}
			else{
				goodsViewHolder = (GoodsViewHolder) view.getTag();
			}
			
			final GoodsItem item = items.get(position);
			//店家数量为0代表该商品已下架，大于0为在售商家数量
			try {
				// A partner count that is not numeric, such as an empty string, throws and falls
				// back to 0, which is then shown as off the shelf; "3" gives the text with 3
				// sellers.
				storeCount = Integer.parseInt(item.getPartnerCount());
			} catch (Exception e) {
				e.printStackTrace();
				storeCount = 0;
			}

			if(item != null){
				imageLoader.displayImage(item.getImageUrl(), goodsViewHolder.image, MyApplication.displayOptionsAlt, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

				// Both bounds are formatted before they are compared, so a lowest and max price
				// that format the same show one price; otherwise the row shows "lowest~max", for
				// example "¥ 10~25".
				String price = AppUtils.formatMoney(item.getLowestPrice());
				String secPrice = AppUtils.formatMoney(item.getMaxPrice());
				if( price.equalsIgnoreCase(secPrice)){
					goodsViewHolder.priceText.setText("¥ "+price);
				}else{
					goodsViewHolder.priceText.setText("¥ "+price + "~" + secPrice);
				}
				goodsViewHolder.titleText.setText(item.getName());
				if(storeCount == 0){
					goodsViewHolder.storeText.setVisibility(View.VISIBLE);
					goodsViewHolder.storeText.setText("该商品已下架");
				}
				else if(storeCount > 0){
					goodsViewHolder.storeText.setText("共" + storeCount + "个在售商家");
				}
			}

			// A missing or unparsable action type leaves actionType at 0, which hides the action
			// button.
			String actionTypeText = item.getActionType();
			int actionType = 0;
			try {
				actionType = Integer.parseInt(actionTypeText);
			} catch (Exception e) {
			}
			if(actionType > 0 && storeCount > 0){
				goodsViewHolder.actionButton.setVisibility(View.VISIBLE);
				bindActionClick(actionType, item, goodsViewHolder.actionButton);
			}
			else{
				// 设置按钮不可见
				goodsViewHolder.actionButton.setVisibility(View.INVISIBLE);
			}

			// In edit mode the check box is shown, the tick shows whether this item is selected,
			// and the action button is set to GONE, overriding the visibility chosen just above.
			if(editing){
				goodsViewHolder.checkBoxView.setVisibility(View.VISIBLE);
				if(selectedGoods.contains(items.get(position))){
					goodsViewHolder.checkIcon.setVisibility(View.VISIBLE);
				}
				else{
					goodsViewHolder.checkIcon.setVisibility(View.GONE);
				}
				goodsViewHolder.actionButton.setVisibility(View.GONE);
			}
			else{
				goodsViewHolder.checkBoxView.setVisibility(View.GONE);
			}
			
			// In edit mode a tap toggles the row's selection and relabels select-all: with 3 of 3
			// selected it reads "取消选择", with 2 of 3 it reads "全选". Outside edit mode a tap opens
			// the goods detail page for this goods id.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(editing){
						goodsAdapter.toggleGoodsSelection(position);
						goodsAdapter.notifyDataSetChanged();

						if(selectedGoods.size() == items.size()){
							selectAllButton.setText("取消选择");
						}
						else{
							selectAllButton.setText("全选");
						}
					}
					else{

						if (NetworkManager.isNetworkAvailable(myApplication)) {
							String id = item.getGoodsId();

							Intent intent = new Intent(MyCollectionActivity.this, GoodsInfoActivity.class);
							intent.putExtra("goods_id", id);
							startActivity(intent);
						} else {
							// 没有网络
							AppUtils.showNetDisconnectedToast(getApplicationContext());
						}
					}
				}
			});
			return view;
		}
 
	}

	/**
	 * Serves a fixed list of prebuilt page views. instantiateItem adds the stored view and returns
	 * it as its own key, so isViewFromObject only needs to compare identity.
	 */
	private class CollectionPagerAdapter extends PagerAdapter {
		private ArrayList<View> pages;
		
		public CollectionPagerAdapter(ArrayList<View> pages)
		{
			this.pages=pages;	
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(pages.get(position));
		}

		@Override
		public int getCount() {
			return pages == null ? 0 : pages.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
	} 

	public class DesignViewHolder{
		private ImageView image;
		private TextView titleText, roomSizeText;
		private ImageView experienceButton;
		private View checkBoxView;
		private ImageView checkIcon;
	}

	/**
	 * 记录设计方案的Adapter
	 *
	 */
	public class DesignAdapter extends BaseAdapter{
		private Context context;
		private ArrayList<DesignSolution> items;
		private boolean editing;

		public DesignAdapter(Context context, ArrayList<DesignSolution> items){
			super();
			editing = false;
			this.context = context;
			this.items = items;
		}

		public void setEditing(boolean editing){
			this.editing = editing;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int i) {
			return items == null ? null : items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		// 选择或者取消选择某个项目
		public void toggleDesignSelection(int index){
			if(selectedDesigns.contains(items.get(index))){
				selectedDesigns.remove(items.get(index));
			}
			else{
				selectedDesigns.add(items.get(index));
			}
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			DesignViewHolder holder = null;
			if(view == null){
				holder = new DesignViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.homepage_listview_item, null);
				holder.image = (ImageView) view.findViewById(R.id.homepage_listview_item_design_image);
				holder.titleText = (TextView) view.findViewById(R.id.homepage_listview_item_design_title);
				holder.roomSizeText = (TextView) view.findViewById(R.id.homepage_listview_item_design_roomsize);
				holder.experienceButton = (ImageView) view.findViewById(R.id.homepage_experence_btn);
				holder.checkBoxView = view.findViewById(R.id.homepage_checkbox_view);
				holder.checkIcon = (ImageView) view.findViewById(R.id.homepage_check_icon);
				View contentView = view.findViewById(R.id.content_view);

				// The row content takes the screen's short side as its width and divides it by a
				// fixed ratio for the height; a width of 720 gives (int)(720 / 1.4025974) = 513.
				int width = MyApplication.screenShortSide;
				int height = (int) (width / 1.4025974f);
				AppUtils.setViewSize(contentView, width, height);

				view.setTag(holder);
			}
			else{
				holder = (DesignViewHolder) view.getTag();
			}

			// Editing shows the check box and disables the experience button, so taps in edit mode
			// only toggle selection.
			if(editing){
				holder.checkBoxView.setVisibility(View.VISIBLE);
				if(selectedDesigns.contains(items.get(position))){
					holder.checkIcon.setVisibility(View.VISIBLE);
				}
				else{
					holder.checkIcon.setVisibility(View.GONE);
				}
				holder.experienceButton.setEnabled(false);
			}
			else{
				holder.checkBoxView.setVisibility(View.GONE);
				holder.experienceButton.setEnabled(true);
			}

			final DesignSolution design = items.get(position);

			if(design != null){
				imageLoader.displayImage(design.getImageUrl(), holder.image, MyApplication.displayOptionsAlt);

				holder.titleText.setText(design.getTitle());
				// When the building name is empty, the leading part of the text is dropped and only the
				// house type and the area are shown.
				if (design.getBuildingName().equals("")) {
					holder.roomSizeText.setText(design.getHouseType() + " · " + design.getArea() + "m²");
				} else {
					holder.roomSizeText.setText(design.getBuildingName() + design.getHouseName() + " · " + design.getHouseType() + " · " + design.getArea() + "m²");
				}
				
				if (myApplication.mode3d == 0x1001) {	// VR模式按钮
					holder.experienceButton.setImageResource(R.drawable.homepage_experence_vr_button_selector);
				} else {
					holder.experienceButton.setImageResource(R.drawable.homepage_experence_button_selector);
				}

				// The experience button passes this row's design and the shared image loader to
				// AppUtils.cacheSceneThumbnail.
				holder.experienceButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
								AppUtils.cacheSceneThumbnail(MyCollectionActivity.this, design, imageLoader);
					}
				});

				// In edit mode a tap toggles selection and updates the select-all label. Otherwise
				// it stores the design as myApplication.currentScene and opens DesignInfoActivity
				// with its solution number, using FLAG_ACTIVITY_NEW_TASK.
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(editing){
							designAdapter.toggleDesignSelection(position);
							designAdapter.notifyDataSetChanged();

							if(selectedDesigns.size() == items.size()){
								selectAllButton.setText("取消选择");
							}
							else{
								selectAllButton.setText("全选");
							}
						}
						else{
							// Re-reads the item at tap time and checks the bounds, because
							// designList may have been refilled since this row was bound.
							if(items.size() > position){
								DesignSolution design = items.get(position);

								myApplication.currentScene = items.get(position);
								Intent designIntent = new Intent(MyCollectionActivity.this, DesignInfoActivity.class);
								designIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								designIntent.putExtra("design_solution_no", design.getSolutionNo());
								startActivity(designIntent);
							}
						}
					}
				});
			}

			return view;
		}
 
	}

	/**
	 * 通过传入的调用参数以及list数组来确定删除列表。调用此接口的时候不需要判断当前展示的是哪个页面。
	 */
	private void confirmDelete(final Intent intent, final List dataList, final int requestCode){
		// Checks run in this order: no network shows a toast, an empty selection shows a prompt,
		// and only then is the confirm dialog shown.
		if (!NetworkManager.isNetworkAvailable(myApplication)) {
		    AppUtils.showNetDisconnectedToast(getApplicationContext());
		} 
		else if(dataList.size() == 0){
			AppUtils.showShortToast(this, "请选择需要删除的收藏");
		}
		else {
			final ConfirmDialog dialog = new ConfirmDialog(this, R.style.FullHeightDialog, R.string.delete_collection);
			dialog.show();
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void onConfirm() {
					// Joins the ids of every item, in list order, with underscores; solution
					// numbers "12", "34", "56" become "12_34_56". Each separator depends on the
					// item's index in the whole list.
					StringBuilder builder = new StringBuilder();
					for(int i = 0; i < dataList.size(); i++){
						Object object = dataList.get(i);
						if(object instanceof DesignSolution){
							builder.append(((DesignSolution) object).getSolutionNo());
							if(i != dataList.size() - 1){
								builder.append("_");
							}
						}
						else if(object instanceof GoodsItem){
							builder.append(((GoodsItem) object).getGoodsId());
							if(i != dataList.size() - 1){
								builder.append("_");
							}
						}
					}
					// The joined string goes under the extra key that matches the request code;
					// any other code sends the intent without ids.
					if(requestCode == designRequestCode){
						intent.putExtra("design_solution_no", builder.toString());
					}
					else if(requestCode == goodsRequestCode){
						intent.putExtra("goods_id", builder.toString());
					}

					// The selection is not cleared here; the receiver clears it once the matching
					// fresh broadcast reports success.
					sendBroadcast(intent);
					dialog.dismiss();
				}
				
				@Override
				public void onCancel() {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * An empty list turns the loading view into a visible no-data message. Because
	 * requestListIfNeeded treats a visible loading view as needing data, an empty page is
	 * requested again each time it is selected.
	 */
	private void updateEmptyState(LoadingView loadingView, List dataList){
		// 无收藏内容
		if (dataList.size() == 0) {
			loadingView.showNoDataMessage("您还没有收藏内容");
			loadingView.setVisible(true);

		} else {
			loadingView.setVisible(false);
		}
	}

	// 在后台线程中删除缓存文件
	private void deleteCachedFile(final File file){
		// Only an existing path is deleted, and AppUtils.deleteRecursive runs on a new thread that
		// nobody waits for, so the caller goes on before the files are gone.
		if (file.exists()) {
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            AppUtils.deleteRecursive(file);
                        }
                    };

                    Thread thread = new Thread(runnable);
                    thread.start();
		}
	}

	// 设置编辑还是非编辑模式
	private void setEditMode(boolean editing, int index){
		// The select-all label is reset on every mode change, so it never carries "取消选择" over from
		// a cleared selection.
		selectAllButton.setText("全选");

		BaseAdapter adapter = null;
		List selectList = null;
		// 0 selects the design page; any other index selects goods.
		if(index == 0){
			adapter = designAdapter;
			selectList = selectedDesigns;
			designAdapter.setEditing(editing);
		}
		else{
			adapter = goodsAdapter;
			selectList = selectedGoods;
			goodsAdapter.setEditing(editing);
		}
		
		if(adapter != null){
			if(editing){
				editButton.setVisibility(View.GONE);
				cancelText.setVisibility(View.VISIBLE);
				// Entering edit mode on an empty list still swaps edit for cancel, but the select
				// bar stays hidden.
				if(adapter.getCount() > 0){
					selectLayout.setVisibility(View.VISIBLE);
				}
			}
			else{
				// Leaving edit mode discards that page's selection, so switching pages or
				// cancelling never keeps hidden selections.
				selectList.clear();
				cancelText.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				selectLayout.setVisibility(View.GONE);
			}
			
			adapter.notifyDataSetChanged();
		}
	}

	// 全选按钮的切换
	private void toggleSelectAll(int index){
		BaseAdapter adapter = null;
		List currentSelectedList = null;
		List dataList = null;
		// Only 0 and 1 are mapped; any other index leaves the lists null and the size check below
		// would throw.
		switch(index){
			case 0:
			currentSelectedList = selectedDesigns;
			dataList = designList;
			adapter = designAdapter;
			break;
			case 1:
			currentSelectedList = selectedGoods;
			dataList = goodsList;
			adapter = goodsAdapter;
			break;
		}

		// A partial selection becomes a full one: 2 of 5 selected becomes all 5. A full selection,
		// such as 5 of 5, is cleared.
		if(currentSelectedList.size() < dataList.size()){
			currentSelectedList.clear();
			currentSelectedList.addAll(dataList);
			selectAllButton.setText("取消选择");
			adapter.notifyDataSetChanged();
		}
		else{
			currentSelectedList.clear();
			selectAllButton.setText("全选");
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 下拉刷新接口实现
	 */
	@Override
	public void onRefresh(PullToRefreshView view) {
		// Sets the flag before requesting so that requestListIfNeeded sends even when the loading
		// view is hidden.
		pullRefreshing = true;
		requestList(currentPage);
	}

	public void requestList(int index){
		requestListIfNeeded(index, false);
	}

	/**
	 * Sends the page's request intent when its loading view is visible (first load, failure or
	 * empty list), when a pull refresh is pending, or when forced; otherwise the list already
	 * shown is kept.
	 */
	public void requestListIfNeeded(int index, boolean forced){
		boolean needRequest = false;
		if(index == 0){
			if(designLoading.isVisible()){
				needRequest = true;
			}
		}
		if(index == 1){
			if(goodsLoading.isVisible()){
				needRequest = true;
			}
		}

		if(needRequest || pullRefreshing || forced){
			sendBroadcast(listIntents.get(index));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 后退按钮
		case R.id.my_collection_back:
			finish();
			break;
		case R.id.my_collection_radio0:
			currentPage = 0;
			// Changing the pager item also runs onPageSelected, which does the list request and
			// the edit-mode reset.
			viewPager.setCurrentItem(currentPage);
			break;
		case R.id.my_collection_radio1:
			currentPage = 1;
			viewPager.setCurrentItem(currentPage);
			break;
		case R.id.my_collection_edit:
			setEditMode(true, currentPage);
			break;
		case R.id.my_collection_cancel:
			setEditMode(false, currentPage);
			break;
		// Both delete intents carry collect_type 0, which the receiver's fresh handlers treat as
		// removal from the collection.
		case R.id.my_collection_delete_all:
			Intent intent = null;
			List selectList = null;
			int requestCode = 0;
			
			switch(currentPage){
				case 0:

				selectList = selectedDesigns;
				intent = new Intent("keeshow.get.designcollection.broadcast.action");
				intent.putExtra("collect_type", 0);
				requestCode = designRequestCode;
				break;

				case 1:

				selectList = selectedGoods;
				intent = new Intent("keeshow.get.goodscollection.broadcast.action");
				intent.putExtra("collect_type", 0);
				requestCode = goodsRequestCode;
				break;
			}

			confirmDelete(intent, selectList, requestCode);
			break;
		case R.id.my_collection_selected_all:
			toggleSelectAll(currentPage);
			break;
		default:
			break;
		
		}
	}

	/**
	 * 接收广播，展示收藏列表
	 * 
	 */
	private class CollectionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// While NetworkManager.requestCode equals 9996, any received broadcast shows the
			// logout dialog instead of being handled, and both confirm and cancel finish this
			// activity.
			if (NetworkManager.requestCode == 9996) {
				final ConfirmDialog dialog = AppUtils.createLogoutDialog(MyCollectionActivity.this);
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

					@Override
					public void onConfirm() {
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						startActivity(intent);
						dialog.dismiss();
						finish();
					}

					@Override
					public void onCancel() {
						dialog.dismiss();
						finish();

					}
				});

				dialog.show();
			} else {
				if (intent.getAction().equals("keeshow.to.goodscollect.list.broadcast.action")) {
					// Success hides the loading view, copies userGoods from the application into
					// goodsList, exits goods edit mode, and stamps the header with the update
					// time. It then checks for the empty state and clears the pull flag.
					if (intent.getBooleanExtra("result", false)) {// 取得列表成功
						// 更新显示
						goodsLoading.setVisible(false);
						goodsList.clear();
						goodsList.addAll(myApplication.userGoods);
						setEditMode(false, 1);
						goodsAdapter.notifyDataSetChanged();
						goodsRefreshView.onRefreshComplete("更新于:" + new Date().toLocaleString());
						updateEmptyState(goodsLoading, goodsList);
						pullRefreshing = false;
					} else {
						// Failure shows the retry state. A network toast appears only if the
						// request came from a pull refresh, and the header is reset, not
						// completed.
						goodsLoading.showFailed();
						if (pullRefreshing) {
							// 如果是下拉刷新， 弹出警告
							AppUtils.showNetDisconnectedToast(getApplicationContext());
							pullRefreshing = false;
						}
						goodsRefreshView.resetHeader();
					}
				}
				if (intent.getAction().equals("keeshow.to.designcollect.list.fresh.broadcast.action")) {
					if (intent.getBooleanExtra("result", false)) {
						// Mirrors the goods handling for designs, except that the loading view is
						// not hidden first; updateEmptyState decides its visibility.
						designList.clear();
						designList.addAll(myApplication.userDesigns);
						setEditMode(false, 0);
						designAdapter.notifyDataSetChanged();
						designRefreshView.onRefreshComplete("更新于:" + new Date().toLocaleString());
						updateEmptyState(designLoading, designList);
						pullRefreshing = false;
						
					} else {
						designLoading.showFailed();
						if (pullRefreshing) {
							// 如果是下拉刷新， 弹出警告
							AppUtils.showNetDisconnectedToast(getApplicationContext());
							pullRefreshing = false;
						}
						designRefreshView.resetHeader();
						
					}
				}
				if (intent.getAction().equals("keeshow.to.designcollection.fresh.broadcast.action")) {
					boolean status = intent.getBooleanExtra("result", false);
					int collectType = intent.getIntExtra("collect_type", -1);
					if (status) {
						switch (collectType) {
						case 0:
							// 取消收藏
							for(int i = 0; i < selectedDesigns.size(); i++){
								if(!selectedDesigns.get(i).getSolutionNo().equals("")){
									String path = AppUtils.getScenesDir() + selectedDesigns.get(i).getSolutionNo();
									File file = new File(path);
									deleteCachedFile(file);
								}
							}
							
							// Forced, because after a successful load the loading view is hidden
							// and an unforced request would not be sent.
							requestListIfNeeded(0, true);
							selectedDesigns.clear();
							break;

						default:
							break;
						}
					} else {
						AppUtils.showShortToast(getApplicationContext(), "失败,请重试");
					}
				}
				if (intent.getAction().equals("keeshow.to.goodscollection.fresh.broadcast.action")) {
					boolean status = intent.getBooleanExtra("result", false);
					int collectType = intent.getIntExtra("collect_type", -1);
					if (status) {
						switch (collectType) {
						case 0:
							// 取消收藏
							requestListIfNeeded(1, true);
							selectedGoods.clear();
							break;

						default:
							break;
						}
					} else {
						AppUtils.showShortToast(getApplicationContext(), "失败,请重试");
					}
				}

				if (intent.getAction().equals("keeshow.transfer.broadcast.action")) {
					finish();
				}
			}

		}
	}

	@Override
	protected void onResume() {
		// 检查 更新界面
		requestListIfNeeded(currentPage, true);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in onCreate; no list or delete reply is handled after
		// this point.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void setButtonClick(View v) {
		// A retry from either loading view reloads currentPage; the request is sent because a
		// failed load leaves that page's loading view visible.
		requestList(currentPage);
	}

}
