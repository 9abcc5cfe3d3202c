/*
 * Lists the distinct goods of one design that have at least one selling partner, loaded in
 * onCreate through an HTTP GET and kept as JSON objects. The callback of loadGoodsList filters the
 * items by partner_count and drops repeated goods_id values. It then replaces goodsList, which the
 * adapter shares, and notifies the adapter. The request is tagged with the activity so that
 * onDestroy can cancel it, and the retry button of the loading view sends the same request again.
 */
package com.velterix.second.tab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.http.HttpRequest;
import com.velterix.network.http.RequestManager;
import com.velterix.network.http.ResponseCallback;
import com.velterix.view.sliding.CustomListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DesignGoodsListActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView backButton;
	private CustomListView listView;
	private LoadingView loadingHelper;
	private DesignGoodsAdapter adapter;
	private ArrayList<JSONObject> goodsList;

	/**
	 * The design id sent as designId; it is "-1" when the starting intent has none.
	 */
	private String designNo;
	private RequestManager requestManager;
	private ImageLoader imageLoader;

	private void initViews() {
		listView = (CustomListView) findViewById(R.id.design_goodslist_listview);
		backButton = (ImageView) findViewById(R.id.design_goodslist_back);
		View loadingView = findViewById(R.id.design_goodslist_loading_view);
		loadingHelper = new LoadingView(loadingView);
		goodsList = new ArrayList<JSONObject>();
		backButton.setOnClickListener(this);
		adapter = new DesignGoodsAdapter(this, goodsList);
		listView.setAdapter(adapter);
		loadingHelper.setRetryListener(new LoadingView.OnRetryListener() {

			@Override
			public void setButtonClick(View v) {
				loadGoodsList(designNo);
			}
		});
	}

	private void loadGoodsList(String designNo) {

		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"keeconfig", Context.MODE_PRIVATE);
		// The uid stored in the keeconfig preferences goes into the query string, or -1 when none
		// is stored.
		int uid = sharedPreferences.getInt("uid", -1);
		String url = MyApplication.bossUrl + "designGoodsList?"
				+ AppUtils.getRequestParams() + "&designId="
				+ designNo+"&uid="+uid+"&type=2";
		HttpRequest request = requestManager
				.createRequest(HttpRequest.HttpMethod.NOMAL_GET);
		request.setUrl(url);
		// Tagging the request with this activity lets requestManager.cancel(this) in onDestroy
		// drop it.
		request.setTag(this);

		requestManager.send(request, new ResponseCallback<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					ArrayList<JSONObject> tempList = new ArrayList<JSONObject>();
					JSONObject jsonObject = new JSONObject(response);
					// Only status "0" counts as success. getString throws when status or model is
					// absent, which ends in the outer catch with the parse error message.
					String status = jsonObject.getString("status");
					if (status != null && status.equals("0")) {
						String model = jsonObject.getString("model");
						// A model given as the text null means no items, which ends in the
						// no-goods message.
						if (!model.equals("null")) {
							JSONArray array = new JSONArray(model);
							for (int i = 0; i < array.length(); i++) {
								tempList.add(array.getJSONObject(i));
							}
						}
					} else {
						// Any other status shows the server's message when there is one, else a
						// parse error text, and leaves the current list as it was.
						String message = "数据解析错误";
						if (jsonObject.has("message")) {
							message = jsonObject.getString("message");
						}
						loadingHelper.showNoDataMessage(message);
						loadingHelper.setVisible(true);
						return;
					}
					
					//过滤掉partnerCount==0的商品
					ArrayList<JSONObject> partnerList = new ArrayList<JSONObject>();
					// A partner_count that is missing or not a number counts as 0, so such items
					// are dropped along with those at 0.
					for(int i = 0 ; i < tempList.size() ; i++){
						JSONObject object = tempList.get(i);
						int partnerCount = 0;
						try {
							partnerCount = Integer.parseInt(object.getString("partner_count"));
						} catch (Exception e) {
							partnerCount = 0;
						}
						if(partnerCount > 0){
							partnerList.add(object);
						}
					}
					
					//排除同款商品
					ArrayList<JSONObject> distinctList = new ArrayList<JSONObject>();
					// Keeps the first occurrence of each goods_id, comparing each item with all
					// earlier ones, so the order is preserved. An item without goods_id counts as
					// the id "".
					try {
						for(int i = 0 ; i < partnerList.size() ; i++){
							JSONObject object = partnerList.get(i);
							String selfGoodsId = object.optString("goods_id");
							boolean needIgnore = false;
							for(int j = 0 ; j < i ; j++){
								JSONObject temp = partnerList.get(j);
								String goodsId = temp.optString("goods_id");
								if(selfGoodsId.equals(goodsId)){
									needIgnore = true;
									break;
								}
							}
							if(!needIgnore){
								distinctList.add(partnerList.get(i));
							}
						}
					} catch (Exception e) {
					}
					// The list is replaced only after a parsed success, so a failed or rejected
					// reply keeps the rows already shown.
					goodsList.clear();
					goodsList.addAll(distinctList);
					adapter.notifyDataSetChanged();
					// The no-goods message appears when nothing is left after filtering and
					// removing repeats.
					if (goodsList.size() == 0) {
						loadingHelper.showNoDataMessage("暂无商品");
						loadingHelper.setVisible(true);
					} else {
						loadingHelper.setVisible(false);
					}

				} catch (Exception e) {
					e.printStackTrace();
					loadingHelper.showNoDataMessage("解析数据出错");
					loadingHelper.setVisible(true);
					return;
				}
			}

			@Override
			public void onFailure(String error) {
				// A failed request shows the failed state, whose retry calls loadGoodsList again.
				loadingHelper.showFailed();
				loadingHelper.setVisible(true);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.design_goodslist_back:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_design_goodslist);
		imageLoader = ImageLoader.getInstance();
		requestManager = RequestManager.getInstance();
		designNo = getIntent().getStringExtra("design_solution_no");
		if (designNo == null)
			designNo = "-1";
		initViews();
		loadGoodsList(designNo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestManager.cancel(this);
	}

	private class DesignGoodsViewHolder {
		public ImageView goodsImage;
		public TextView priceText;
		public ImageView actionFlag;
		public TextView storeText;
		public TextView titleText;

	}

	private class DesignGoodsAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<JSONObject> goods;

		public DesignGoodsAdapter(Context context, ArrayList<JSONObject> goods) {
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
			final DesignGoodsViewHolder holder;
			// Rows are inflated once and the holder is kept as the tag; the action flag is hidden
			// only at inflation.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new DesignGoodsViewHolder();
				convertView = inflater.inflate(
						R.layout.design_goodslist_listview_item, null);
				holder.actionFlag = (ImageView) convertView
						.findViewById(R.id.goodslist_item_actionFlag);
				holder.goodsImage = (ImageView) convertView
						.findViewById(R.id.goodslist_item_goodsImage);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.goodslist_item_goodsPrice);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.goodslist_item_goodsTitle);
				holder.storeText = (TextView) convertView
						.findViewById(R.id.goodslist_item_goodsStore);
				holder.actionFlag.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (DesignGoodsViewHolder) convertView.getTag();
			}
			final JSONObject item = goods.get(position);
			if (item != null) {
				// A missing or unparsable partner_count counts as 0 and shows the off-shelf text.
				int storeCount = 0;
				try {
					storeCount = Integer.parseInt(item
							.getString("partner_count"));
				} catch (Exception e) {
					e.printStackTrace();
					storeCount = 0;
				}
				if (storeCount == 0) {
					holder.storeText.setVisibility(View.VISIBLE);
					holder.storeText.setText("该商品已下架");
				} else if (storeCount > 0) {
					holder.storeText.setText("共" + storeCount + "个在售商家");
				}
				// A missing prices object or field shows an empty price; the title and image are
				// still bound, so a recycled row shows nothing of its former item.
				try {
					JSONObject object = item.optJSONObject("prices");
					if (object == null) {
						object = new JSONObject();
					}
					String lowestPrice = AppUtils.formatMoney(object
							.optString("goods_price_lowest"));
					String highestPrice = AppUtils.formatMoney(object
							.optString("goods_price_highest"));
					if (lowestPrice.equalsIgnoreCase(highestPrice)) {
						holder.priceText.setText("¥ " + lowestPrice);
					} else {
						holder.priceText.setText("¥ " + lowestPrice + "~"
								+ highestPrice);
					}
					holder.titleText.setText(item.getString("goods_name"));
					imageLoader.displayImage(item.getString("goods_img1"),
							holder.goodsImage, MyApplication.displayOptions);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The listener is set only when the item is not null. A click reads goods_id at
				// that moment and opens the goods details, and a missing id is only logged.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							final String goodsId = item.getString("goods_id");
							Intent intent = new Intent(
									DesignGoodsListActivity.this,
									GoodsInfoActivity.class);
							intent.putExtra("goods_id", goodsId);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			return convertView;
		}

	}

}
