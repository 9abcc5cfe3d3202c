/*
 * Fetches the goods list for one design from the server at construction time and keeps the result
 * in designModels, which the list popup's adapter reads directly. The list and detail popups are
 * inflated on first use and then reused. One state text reports loading, empty and failure, and
 * also serves as the retry button. Favouriting does not call the server itself: it sends a
 * broadcast and waits for a reply broadcast, which CollectReceiver handles only when
 * favoriteRequested was set by this instance. dismissAllPopups also unregisters that receiver, so
 * it belongs in the host's teardown.
 */
package com.velterix.scene3d;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.network.http.HttpRequest;
import com.velterix.network.http.RequestManager;
import com.velterix.network.http.ResponseCallback;
import com.velterix.user.ConfirmDialog;
import com.velterix.user.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 3D场景中的商品清单
 *
 * Loads the design's goods (designGoodsList) as soon as it is built, shows them in a list popup
 * over the scene, a goods item's detail in a second popup, and favourites the item shown there.
 * Favouriting while logged out opens LoginActivity for result 6; MainActivity then calls
 * toggleFavorite again.
 */
public class GoodsPopupManager {

	/** 场景中的商品，每项含 goods_id */
	public ArrayList<JSONObject> designModels = new ArrayList<JSONObject>();

	private Activity activity;
	private View root;
	private String designNo;
	/**
	 * When non-empty, this replaces the logged-in uid in the list request.
	 */
	private String ownerId;
	private LayoutInflater inflater;
	private RequestManager requestManager;
	private ImageLoader imageLoader;

	/**
	 * Both popups stay null until first needed, then are kept for reuse.
	 */
	private PopupItem listPopup;
	private PopupItem detailPopup;
	/**
	 * stateText and adapter exist only after the list popup is built. A load that finishes earlier
	 * only fills designModels, and showState returns early.
	 */
	private TextView stateText;
	private GoodsAdapter adapter;
	/**
	 * While true, a tap on the retry text is ignored, so only one list request is in flight from a
	 * tap.
	 */
	private boolean loading = false;
	/** 上次加载失败：清单打开时仍显示重试 */
	private boolean failed = false;

	/**
	 * Holds the goods shown in the detail popup and its favourite state. The state starts false
	 * for each newly opened goods and changes only on a successful reply broadcast.
	 */
	private SelectedGoods selectedGoods = new SelectedGoods();
	private Button collectButton;
	/** 只处理由本弹窗发出的收藏请求 */
	private boolean favoriteRequested = false;
	/**
	 * Registered in the constructor. dismissAllPopups unregisters it and sets it to null, so a
	 * second dismiss does not unregister again.
	 */
	private CollectReceiver receiver;

	/** 一个弹出窗口及其内容 */
	public static class PopupItem {
		public PopupWindow window;
		public View contentView;
	}

	/** 详情中显示的商品 */
	public static class SelectedGoods {
		public String goodsId;
		public boolean collected;
	}

	/**
	 * The activity serves for the receiver, the preferences, the login launch and the request tag.
	 * The load starts at once, so its result can arrive before any popup exists.
	 */
	public GoodsPopupManager(Activity activity, View root, String designNo, String ownerId) {
		this.activity = activity;
		this.root = root;
		this.designNo = designNo;
		this.ownerId = ownerId;
		inflater = LayoutInflater.from(activity);
		requestManager = RequestManager.getInstance();
		imageLoader = ImageLoader.getInstance();

		receiver = new CollectReceiver();
		activity.registerReceiver(receiver, new IntentFilter(
				"keeshow.to.goodscollection.fresh.broadcast.action"));

		loadGoods();
	}

	public SelectedGoods getSelectedGoods() {
		return selectedGoods;
	}

	/**
	 * 商品清单弹窗
	 */
	public PopupItem getGoodsListPopup(String designNo) {
		// Built once. Later calls only refresh the state text and return the same popup, which the
		// caller then shows through showPopupAt.
		if (listPopup == null) {
			listPopup = createPopup(R.layout.goods_popup_list);
			View view = listPopup.contentView;
			stateText = (TextView) view.findViewById(R.id.goods_popup_list_state);
			ListView listView = (ListView) view.findViewById(R.id.goods_popup_listview);
			adapter = new GoodsAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// position indexes designModels directly, because the adapter's rows are that
					// list.
					showDetail(designModels.get(position));
				}
			});
			view.findViewById(R.id.goods_popup_list_close).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listPopup.window.dismiss();
						}
					});
			// A failed load is retried by tapping the message.
			stateText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!loading) {
						loadGoods();
					}
				}
			});
		}
		// Brings the text in line with a load that may have finished before the popup existed.
		showState();
		return listPopup;
	}

	public void showPopupAt(PopupItem item, View parent, int gravity,
			PopupWindow.OnDismissListener dismissListener, int x, int y) {
		// The listener is replaced on every show, so only the latest one hears of a dismiss.
		item.window.setOnDismissListener(dismissListener);
		item.window.showAtLocation(parent, gravity, x, y);
	}

	public void dismissAllPopups() {
		if (detailPopup != null && detailPopup.window.isShowing()) {
			detailPopup.window.dismiss();
		}
		if (listPopup != null && listPopup.window.isShowing()) {
			listPopup.window.dismiss();
		}
		// After this the manager no longer hears favourite replies; the null check makes a
		// repeated call do nothing here.
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * 收藏或取消收藏; collected 为当前是否已收藏
	 */
	public void toggleFavorite(String goodsId, boolean collected) {
		// With no network the user gets only a toast: nothing is sent and favoriteRequested is
		// left as it was.
		if (!NetworkManager.isNetworkAvailable(activity)) {
			AppUtils.showNetDisconnectedToast(activity.getApplicationContext());
			return;
		}
		SharedPreferences sp = activity.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		if (!sp.getBoolean("isLogined", false)) {
			// 先登录，登录成功后 MainActivity 以结果码 6 再次收藏
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.putExtra("login_transfor", 6);
			activity.startActivityForResult(intent, 6);
			return;
		}
		Intent intent = new Intent("keeshow.get.goodscollection.broadcast.action");
		// Asks for the opposite of the current state: collected true sends 0 and false sends 1.
		// The reply's collect_type of 1 is later read as now favourited.
		intent.putExtra("collect_type", collected ? 0 : 1);
		intent.putExtra("goods_id", goodsId);
		// Set before sending so that CollectReceiver accepts the reply. Replies that arrive while
		// the flag is false are ignored.
		favoriteRequested = true;
		activity.sendBroadcast(intent);
	}

	/**
	 * 登录后刷新商品清单
	 */
	public void refreshExchangeLogin() {
		// Reloads using the uid now stored in preferences, unless ownerId is set, in which case
		// the request is unchanged.
		loadGoods();
	}

	private PopupItem createPopup(int layoutId) {
		PopupItem item = new PopupItem();
		item.contentView = inflater.inflate(layoutId, null);
		// The width is 320 dp, for example 640 pixels at density 2.0. The height fills the parent.
		int width = (int) (320 * activity.getResources().getDisplayMetrics().density);
		item.window = new PopupWindow(item.contentView, width,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// Transparent background (colour 0). Together with setOutsideTouchable, a tap outside the
		// popup dismisses it.
		item.window.setBackgroundDrawable(new ColorDrawable(0));
		item.window.setOutsideTouchable(true);
		return item;
	}

	private void loadGoods() {
		SharedPreferences sp = activity.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		// A design saved by a user lists its goods under its owner.
		String uid = (ownerId != null && ownerId.length() > 0) ? ownerId : sp.getInt("uid", -1) + "";
		String url = MyApplication.bossUrl + "designGoodsList?"
				+ AppUtils.getRequestParams() + "&designId=" + designNo
				+ "&uid=" + uid + "&type=2";
		HttpRequest request = requestManager.createRequest(HttpRequest.HttpMethod.NOMAL_GET);
		request.setUrl(url);
		// Tagged with the activity, so MainActivity's cancel(this) drops it on destroy.
		request.setTag(activity);
		// Set before the request so the text shows loading and retry taps are ignored until a
		// callback clears loading.
		loading = true;
		failed = false;
		showState();
		requestManager.send(request, new ResponseCallback<String>() {
			@Override
			public void onSuccess(String response) {
				loading = false;
				ArrayList<JSONObject> models = new ArrayList<JSONObject>();
				try {
					JSONObject result = new JSONObject(response);
					// Any status other than the string "0" counts as a failure. designModels keeps
					// its earlier items, so the old list stays under the failure text.
					if (!"0".equals(result.getString("status"))) {
						failed = true;
						showState("加载失败，点击重试");
						return;
					}
					String model = result.getString("model");
					// A model whose text is null means no goods. The list is then cleared and
					// shows the empty message.
					if (!model.equals("null")) {
						JSONArray array = new JSONArray(model);
						for (int i = 0; i < array.length(); i++) {
							models.add(array.getJSONObject(i));
						}
					}
				} catch (Exception e) {
					LogUtil.error("KEE3D", "goods list: " + e.toString());
					failed = true;
					showState("加载失败，点击重试");
					return;
				}
				// Items are parsed into a local list first, so a half-read array never replaces
				// the current items.
				designModels.clear();
				designModels.addAll(models);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				showState();
			}

			@Override
			public void onFailure(String msg) {
				loading = false;
				failed = true;
				showState("加载失败，点击重试");
			}
		});
	}

	/**
	 * An empty list after a failure offers a retry. An empty list after success says there are no
	 * goods. A non-empty list hides the text.
	 */
	private void showState() {
		if (loading) {
			showState("加载中...");
		} else if (designModels.size() == 0) {
			showState(failed ? "加载失败，点击重试" : "暂无商品");
		} else {
			showState(null);
		}
	}

	private void showState(String text) {
		if (stateText == null) {
			return;
		}
		if (text == null) {
			stateText.setVisibility(View.GONE);
		} else {
			stateText.setText(text);
			stateText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One detail popup is reused, so tapping another item refills it in place.
	 */
	private void showDetail(JSONObject goods) {
		if (detailPopup == null) {
			detailPopup = createPopup(R.layout.goods_popup_detail);
			detailPopup.contentView.findViewById(R.id.goods_popup_detail_back).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							detailPopup.window.dismiss();
						}
					});
			collectButton = (Button) detailPopup.contentView.findViewById(R.id.goods_popup_detail_collect);
			collectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFavorite(selectedGoods.goodsId, selectedGoods.collected);
				}
			});
		}
		View view = detailPopup.contentView;
		String goodsId = goods.optString("goods_id");
		// Opening the same goods again keeps its known favourite state. A different goods starts
		// as not favourited, because no state is fetched here.
		if (!goodsId.equals(selectedGoods.goodsId)) {
			selectedGoods.goodsId = goodsId;
			selectedGoods.collected = false;
		}
		((TextView) view.findViewById(R.id.goods_popup_detail_name)).setText(goods.optString("goods_name"));
		((TextView) view.findViewById(R.id.goods_popup_detail_price)).setText(priceText(goods));
		// A missing or non-numeric partner_count counts as 0 and shows the off-sale text. For
		// example, "3" shows three sellers.
		int storeCount = 0;
		try {
			storeCount = Integer.parseInt(goods.getString("partner_count"));
		} catch (Exception e) {
			storeCount = 0;
		}
		((TextView) view.findViewById(R.id.goods_popup_detail_store)).setText(
				storeCount > 0 ? "共" + storeCount + "个在售商家" : "该商品已下架");
		imageLoader.displayImage(goods.optString("goods_img1"),
				(ImageView) view.findViewById(R.id.goods_popup_detail_image), MyApplication.displayOptions);
		showCollected();
		// Shown at the right edge over root only if it is not already showing, so picking a second
		// item just updates the content.
		if (!detailPopup.window.isShowing()) {
			detailPopup.window.showAtLocation(root, Gravity.RIGHT, 0, 0);
		}
	}

	private void showCollected() {
		if (collectButton != null) {
			collectButton.setText(selectedGoods.collected ? "取消收藏" : "收藏");
		}
	}

	/**
	 * Formats both ends of the price range with AppUtils.formatMoney. Equal formatted values show
	 * one price; otherwise it shows lowest~highest. Any missing field gives an empty string.
	 */
	private String priceText(JSONObject goods) {
		try {
			JSONObject prices = goods.getJSONObject("prices");
			String lowest = AppUtils.formatMoney(prices.getString("goods_price_lowest"));
			String highest = AppUtils.formatMoney(prices.getString("goods_price_highest"));
			if (lowest.equalsIgnoreCase(highest)) {
				return "¥ " + lowest;
			}
			return "¥ " + lowest + "~" + highest;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Rows are reused through convertView and refilled from designModels on every bind.
	 */
	private class GoodsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return designModels.size();
		}

		@Override
		public Object getItem(int position) {
			return designModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.goods_popup_list_item, null);
			}
			JSONObject goods = designModels.get(position);
			((TextView) convertView.findViewById(R.id.goods_popup_item_name)).setText(goods.optString("goods_name"));
			((TextView) convertView.findViewById(R.id.goods_popup_item_price)).setText(priceText(goods));
			imageLoader.displayImage(goods.optString("goods_img1"),
					(ImageView) convertView.findViewById(R.id.goods_popup_item_image), MyApplication.displayOptions);
			return convertView;
		}
	}

	private class CollectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies this instance did not ask for are ignored. The flag is cleared before
			// handling, so one request accepts one reply.
			if (!favoriteRequested) {
				return;
			}
			favoriteRequested = false;
			if (intent.getBooleanExtra("result", false)) {
				// On success the state is taken from the reply's collect_type rather than flipped
				// locally.
				selectedGoods.collected = intent.getIntExtra("collect_type", -1) == 1;
				showCollected();
				AppUtils.showToastAt(activity.getApplicationContext(),
						selectedGoods.collected ? "收藏成功" : "取消收藏", Gravity.CENTER, 0.5);
			} else if (NetworkManager.requestCode == 9996) {
				// 登录已失效：重新登录后再收藏
				final ConfirmDialog dialog = AppUtils.createLogoutDialog(activity);
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
					@Override
					public void onConfirm() {
						// Uses the same login route and result code 6 as toggleFavorite, so the
						// host can repeat the favourite after login.
						Intent login = new Intent(activity, LoginActivity.class);
						login.putExtra("login_transfor", 6);
						activity.startActivityForResult(login, 6);
						dialog.dismiss();
					}

					@Override
					public void onCancel() {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else if (NetworkManager.requestCode != 9994) {
				// Other failure codes get a generic toast; code 9994 gets no toast here.
				AppUtils.showToastAt(activity.getApplicationContext(), "收藏失败", Gravity.CENTER, 0.5);
			}
		}
	}
}
