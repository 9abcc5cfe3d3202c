/*
 * Lists the goods of one goods type id that have at least one selling partner, with
 * pull-to-refresh and load-more paging. Requests go out by broadcast through sendSearchBroadcast
 * with a page and a request type: 17 from onRefresh, 18 from onLoadMore, 19 from onResume and
 * retry. GoodsSearchReceiver passes each successful reply to updateGoodsList, which reads the
 * shared application.goodsItems, merges them into goodsList and filters them. The adapter holds
 * that same goodsList object, so changes show after notifyDataSetChanged.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.model.GoodsItem;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.view.sliding.CustomListView;

import java.util.ArrayList;

/**
 * Shows goods for one goods type id, fetched by broadcast: this screen sends a request action and
 * the results arrive on a separate refresh action, read back from application.goodsItems.
 */
public class BrandGoodsListActivity extends BaseActivity implements
		View.OnClickListener, LoadingView.OnRetryListener,
		CustomListView.LoadMoreListener, CustomListView.OnRefreshListener {
	private CustomListView listView;
	private ImageButton backButton;
	private TextView titleView;
	private View loadingView;
	private LoadingView loadingHelper;
	private String goodsTypeId;
	private GoodsSearchReceiver receiver;
	private ImageLoader imageLoader;
	/**
	 * Set once a refresh or load more has been requested; a failed reply shows the disconnected
	 * toast only when it is set.
	 */
	private boolean isLoadingMore = false;
	private BrandGoodsAdapter adapter;
	private ArrayList<GoodsItem> goodsList;
	private MyApplication application;
	/**
	 * Last page loaded, starting at 1; load more asks for page + 1, and only a refresh or a
	 * non-empty load-more reply moves it.
	 */
	private int page = 1;
	private String brandName;
	/**
	 * One request intent is reused for every broadcast; each send overwrites its goods_type_id,
	 * page and type extras.
	 */
	private Intent searchIntent;

	private void initViews() {
		// Created before the adapter so that the adapter and updateGoodsList share this one list
		// object.
		goodsList = new ArrayList<GoodsItem>();
		loadingView = findViewById(R.id.goods_key_search_loading_view);
		loadingHelper = new LoadingView(loadingView);
		listView = (CustomListView) findViewById(R.id.goods_key_search_listView1);
		backButton = (ImageButton) findViewById(R.id.goods_key_search_back);
		titleView = (TextView) findViewById(R.id.goods_key_search_goodsName);
		titleView.setText(brandName + "的相关商品");
		loadingHelper.setRetryListener(this);
		adapter = new BrandGoodsAdapter(this, goodsList);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		backButton.setOnClickListener(this);
	}

	/**
	 * 根据请求类型更新商品列表，并过滤掉没有在售商家的商品
	 * 
	 * @param page
	 * @param type
	 */
	public void updateGoodsList(int page, int type) {
		// Type 17 replaces the list and re-enables load more, 18 appends a page, and 19 replaces
		// the list without touching paging. Any other type changes nothing here but still runs the
		// filter below.
		switch (type) {
		case 17:
			listView.setFooterText(R.string.p2refresh_end_load_more);
			this.page = page;
			listView.setCanLoadMore(true);
			goodsList.clear();
			goodsList.addAll(application.goodsItems);
			listView.onRefreshComplete();
			break;
		case 18:
			ArrayList<GoodsItem> targetList = new ArrayList<GoodsItem>();
			targetList.addAll(application.goodsItems);
			goodsList.addAll(targetList);
			// A page shorter than MyApplication.loadNum is taken as the last one, so the footer
			// shows that there is no more data.
			if (targetList.size() < MyApplication.loadNum)
				listView.setFooterText(R.string.p2refresh_load_none_data);
			else
				listView.setFooterText(R.string.p2refresh_end_load_more);
			// An empty page leaves page unchanged, so the next load more asks for the same page
			// again.
			if (targetList.size() > 0) {
				this.page = page;
			}
			break;
		case 19:
			goodsList.clear();
			goodsList.addAll(application.goodsItems);
			listView.onRefreshComplete();
			break;
		default:
			break;

		}
		// Filtering runs over the whole merged list, not just the new page. A partner count that
		// is missing or not a number counts as 0, so counts "3", "0" and "abc" keep only the first
		// item.
		ArrayList<GoodsItem> tempList = new ArrayList<GoodsItem>();
		for (int i = 0; i < goodsList.size(); i++) {
			GoodsItem item = goodsList.get(i);
			int storeCount = 0;
			try {
				storeCount = Integer.parseInt(item.getPartnerCount());
			} catch (Exception e) {
				storeCount = 0;
			}
			if (storeCount > 0) {
				tempList.add(item);
			}

		}
		goodsList.clear();
		goodsList.addAll(tempList);
		adapter.notifyDataSetChanged();
		if (goodsList.size() == 0) {
			loadingHelper.setVisible(true);
			listView.setVisibility(View.GONE);
			loadingHelper.showEmptyState();
		} else {
			loadingHelper.setVisible(false);
			listView.setVisibility(View.VISIBLE);
		}
		// Fewer than 7 items left after filtering turns load more off, even right after a type 17
		// reply turned it on.
		if (goodsList.size() < 7) {
			listView.setCanLoadMore(false);
		}
	}

	public void sendSearchBroadcast(Intent intent, String goodsTypeId,
			int page, int type) {
		intent.putExtra("goods_type_id", goodsTypeId);
		intent.putExtra("page", page);
		intent.putExtra("type", type);
		sendBroadcast(intent);
	}

	@Override
	public void onLoadMore() {
		isLoadingMore = true;
		sendSearchBroadcast(searchIntent, goodsTypeId, page + 1, 18);
	}

	@Override
	public void onRefresh() {
		isLoadingMore = true;
		sendSearchBroadcast(searchIntent, goodsTypeId, 1, 17);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.goods_key_search_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		goodsTypeId = getIntent().getStringExtra("goods_type_id");
		brandName = getIntent().getStringExtra("brand_name");
		// Without an id the requests still go out, with "-1" as the goods type id.
		if (goodsTypeId == null)
			goodsTypeId = "-1";
		application = (MyApplication) this.getApplication();
		imageLoader = ImageLoader.getInstance();
		setContentView(R.layout.activity_brand_goods_list);
		initViews();
		searchIntent = new Intent(
				"keeshow.get.searchgoods.data.broadcast.action");
		// 注册广播
		IntentFilter filter = new IntentFilter();
		receiver = new GoodsSearchReceiver();
		// 刷新商品列表广播
		filter.addAction("keeshow.to.searchgoods.fresh.broadcast.action");
		filter.addAction("keeshow.transfer.broadcast.action");
		// Registered before onResume sends its first request, so that reply is caught; it is
		// unregistered in onDestroy.
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 取消广播
		unregisterReceiver(receiver);
		goodsList.clear();
		goodsList = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen reloads the current page as type 19, which replaces the list.
		sendSearchBroadcast(searchIntent, goodsTypeId, page, 19);
	}

	private class GoodsSearchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("keeshow.to.searchgoods.fresh.broadcast.action")) {
				boolean result = intent.getBooleanExtra("result", false);// 刷新成功
				int type = intent.getIntExtra("type", -1);
				// Missing page or type extras become -1, and a type of -1 falls to the default
				// case of updateGoodsList.
				int page = intent.getIntExtra("page", -1);
				if (result) {
					updateGoodsList(page, type);
					if (goodsList.size() == 0) {
						loadingHelper.showEmptyState();
					} else {
						loadingHelper.setVisible(false);
					}
				} else {
					loadingHelper.showFailed();
					if (isLoadingMore) {
						AppUtils.showNetDisconnectedToast(BrandGoodsListActivity.this);
					}
				}
			}
			// The transfer action closes this screen whatever extras it carries.
			if (action.equals("keeshow.transfer.broadcast.action")) {
				finish();
			}

		}

	}

	private class BrandGoodsViewHolder {
		private ImageView goodsImage;
		private TextView priceText;
		private ImageButton actionButton;
		private TextView storeText;
		private TextView titleText;
		private View originView;
		private ImageView saleMarkView;
	}

	private class BrandGoodsAdapter extends BaseAdapter {

		/**
		 * Shared by all rows and overwritten on each bind; it only carries the parsed count to the
		 * text set below.
		 */
		private int storeCount = 0;
		private Context context;
		private ArrayList<GoodsItem> goods;

		public BrandGoodsAdapter(Context context, ArrayList<GoodsItem> goods) {
			this.context = context;
			this.goods = goods;
		}

		@Override
		public int getCount() {
			return goods == null ? 0 : goods.size();
		}

		@Override
		public Object getItem(int position) {
			return goods == null ? null : goods.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BrandGoodsViewHolder holder;
			// A new row is inflated and its views are looked up once. A recycled row reuses the
			// holder stored as its tag, and its views hidden at inflation stay hidden.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new BrandGoodsViewHolder();
				convertView = inflater.inflate(
						R.layout.designinfo_tab3_listview_item, null);
				holder.goodsImage = (ImageView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_imageView);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_price);
				holder.actionButton = (ImageButton) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_button);
				holder.storeText = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_store);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_title);
				holder.originView = convertView
						.findViewById(R.id.designinfo_tab3_listview_item_origin_view);
				holder.saleMarkView = (ImageView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_saleMark);
				holder.storeText.setVisibility(View.VISIBLE);
				holder.saleMarkView.setVisibility(View.GONE);
				holder.originView.setVisibility(View.GONE);
				holder.actionButton.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (BrandGoodsViewHolder) convertView.getTag();
			}
			final GoodsItem item = goods.get(position);
			if (item != null) {
				// 图片加载
				imageLoader.displayImage(item.getImageUrl(),
						holder.goodsImage, MyApplication.displayOptionsAlt);
				String lowestPrice = AppUtils.formatMoney(item
						.getLowestPrice());
				String highestPrice = AppUtils.formatMoney(item
						.getMaxPrice());
				// Equal formatted prices show one price; otherwise the row shows a range as
				// lowest~highest.
				if (lowestPrice.equalsIgnoreCase(highestPrice)) {
					holder.priceText.setText("¥ " + lowestPrice);
				} else {
					holder.priceText.setText("¥ " + lowestPrice + "~"
							+ highestPrice);
				}
				try {
					storeCount = Integer.parseInt(item.getPartnerCount());
				} catch (Exception e) {
					storeCount = 0;
				}
				// A count of 0, which includes an unparsable count, shows the off-shelf text; a
				// positive count shows the number of selling partners.
				if (storeCount == 0) {
					holder.storeText.setVisibility(View.VISIBLE);
					holder.storeText.setText("该商品已下架");
				} else if (storeCount > 0) {
					holder.storeText.setText("共" + storeCount + "个在售商家");
				}

				holder.titleText.setText(item.getName());
			}
			// The listener is replaced on each bind so that it opens the goods of the item now in
			// this row; without a network the click only shows a toast.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (NetworkManager.isNetworkAvailable(application)) {
						if (goodsList != null) {
							String goodsId = item.getGoodsId();
							Intent intent = new Intent(
									BrandGoodsListActivity.this,
									GoodsInfoActivity.class);
							intent.putExtra("goods_id", goodsId);
							startActivity(intent);
						}
					} else {
						AppUtils.showNetDisconnectedToast(getApplicationContext());
					}

				}
			});
			return convertView;
		}

	}

	/**
	 * Retry from the loading view resends the request of onResume: the current page as type 19.
	 */
	@Override
	public void setButtonClick(View v) {
		sendSearchBroadcast(searchIntent, goodsTypeId, page, 19);

	}
}
