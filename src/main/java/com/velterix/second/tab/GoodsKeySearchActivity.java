/*
 * Runs a keyword search screen for goods that switches between a saved-keyword history list and a
 * paged result list. A search sends a request broadcast carrying the keyword, page and a request
 * type, and the inner receiver passes the matching response to updateResults, which copies
 * app.keyGoodsList into goodsList and keeps only items with a positive partner count. Past
 * keywords live in SharedPreferences as one separator-joined string: saveKeyword writes it and
 * refreshHistory reads it back and filters it by the current search text. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.model.GoodsItem;
import com.velterix.scene3d.R;
import com.velterix.network.NetworkManager;
import com.velterix.user.ConfirmDialog;
import com.velterix.location.AppUtils;
import com.velterix.view.sliding.CustomListView;

import java.util.ArrayList;

public class GoodsKeySearchActivity extends BaseActivity implements View.OnClickListener, LoadingView.OnRetryListener, CustomListView.LoadMoreListener, CustomListView.OnRefreshListener {
    private MyApplication app;
    private ImageLoader imageLoader;
	private ListView historyListView;
	private CustomListView resultListView;
	private EditText searchEdit;
	private TextView searchButton;
	private LoadingView loadingView;
	private ArrayList<GoodsItem> goodsList;
	private GoodsAdapter goodsAdapter;
	private HistoryAdapter historyAdapter;
	private Intent broadcastIntent;
	private MyBroadCast receiver;
	/**
	 * Full keyword history, most recent first, rebuilt from preferences by refreshHistory.
	 */
	private ArrayList<String> savedKeys;
	/**
	 * Subset of savedKeys containing the current search text. It is the list the history adapter
	 * shows, so it is cleared and refilled in place and never reassigned.
	 */
	private ArrayList<String> filteredKeys;
	/**
	 * Set by load-more and pull-to-refresh, and not cleared anywhere here. Once it is set, a
	 * failed response also shows the network toast.
	 */
	private boolean loadingMore = false;
	/**
	 * Becomes true after the first successful response. handleBack uses it to decide between going
	 * back to the results and closing the screen.
	 */
	private boolean hasSearched = false;
	private final String separator = "/";
	private String keyWord = "";
	/**
	 * Last page confirmed by a response. Load-more asks for page + 1 but only updates this value
	 * when results arrive.
	 */
	private int page = 1;
	private View historyLayout;
	private View loadingLayout;
	private ImageButton backButton;
	private View historyFooter, historyTitle;

	/**
	 * Moves the keyword to the front of the history and stores the whole list. Duplicates are
	 * removed first, so saving "b" over ["a","b"] gives ["b","a"]. An empty keyword is ignored.
	 */
	private void saveKeyword(String keyWord){
		if (!keyWord.equals("")){
			if (savedKeys.contains(keyWord)) {
				savedKeys.remove(keyWord);
			}
			savedKeys.add(0, keyWord);
			StringBuilder sb = new StringBuilder();
			SharedPreferences sp = getSharedPreferences("keeconfig", MODE_PRIVATE);
			for(int i=0;i<savedKeys.size();i++){
				// Every key is followed by the separator, e.g. ["b","a"] is stored as "b/a/"; a "%" or
				// "/" within a key is stored as "%25" or "%2F".
				sb.append(savedKeys.get(i).replace("%", "%25").replace(separator, "%2F")).append(separator);
			}
			// commit() writes synchronously, so the next refreshHistory reads the updated string.
			sp.edit().putString("goods_search_key", sb.toString()).commit();
		}
	}
	/**
	 * true shows the loading view and the result list and hides the history. false does the
	 * reverse and leaves the loading view hidden.
	 */
	private void showResults(boolean isShow){
		if (isShow){
			loadingView.setVisible(true);
			loadingView.showLoading();
			historyLayout.setVisibility(View.GONE);
			resultListView.setVisibility(View.VISIBLE);
		}
		else {
			loadingView.setVisible(false);
			historyLayout.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
		}
	}
    
	/**
	 * Everything refreshHistory touches (the lists, searchEdit, historyTitle and the footer) must
	 * exist before its first call at the end of the listener setup.
	 */
	private void initViews() {
        savedKeys = new ArrayList<String>();
        goodsList = new ArrayList<GoodsItem>();
        filteredKeys = new ArrayList<String>();
        historyTitle=findViewById(R.id.goods_key_history_titleLLayout);
        searchEdit = (EditText) findViewById(R.id.goods_key_search_editView);
		loadingLayout = findViewById(R.id.goods_key_search_loading_view);
        loadingView = new LoadingView(loadingLayout);
        backButton = (ImageButton) findViewById(R.id.goods_key_search__back);
        resultListView = (CustomListView) findViewById(R.id.goods_key_search_listView1);
        historyListView = (ListView) findViewById(R.id.goods_key_search_history_listview);
        searchButton = (TextView) findViewById(R.id.goods_key_search_searchBn);
        historyLayout = findViewById(R.id.goods_key_search_history_llayout);
        // Creates historyFooter, which refreshHistory shows or hides. The footer is also added
        // before setAdapter, which older Android versions require for footer views.
        addHistoryFooter(historyListView);

        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchEdit.setOnClickListener(this);
        loadingView.setRetryListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Each edit re-filters the history against the new text.
                refreshHistory();
                historyAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        refreshHistory();
        /* 绑定适配器 */
        goodsAdapter = new GoodsAdapter(getApplicationContext(), goodsList);
        historyAdapter = new HistoryAdapter(getApplicationContext(), filteredKeys);
        historyListView.setAdapter(historyAdapter);
        resultListView.setAdapter(goodsAdapter);

        /* 绑定事件监听器 */
        resultListView.setOnRefreshListener(this);
        resultListView.setOnLoadListener(this);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AppUtils.hideKeyboard(GoodsKeySearchActivity.this);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The footer row's position equals filteredKeys.size(), so the bounds check
                // ignores taps on it.
                if (filteredKeys.size() > i) {
                    page = 1;
                    keyWord = filteredKeys.get(i);
                    searchEdit.setText(keyWord);
                    // Unlike the search button, this path does not check the network or save the
                    // keyword here. The receiver saves it when the response succeeds.
                    sendSearchBroadcast(broadcastIntent, keyWord, page, 17);
                    showResults(true);
                }
            }
        });
		historyListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				AppUtils.hideKeyboard(GoodsKeySearchActivity.this);
				return false;
			}
		});
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				if (NetworkManager.isNetworkAvailable(app)) {
					Intent intent = new Intent(getApplicationContext(),
							GoodsInfoActivity.class);
					// GoodsAdapter returns the position as its id, so the id is used as the
					// goodsList index. Ids outside the list are skipped.
					int index = (int) adapterView.getItemIdAtPosition(i);
					if (goodsList.size() > index && index >= 0) {
						intent.putExtra("goods_id", goodsList.get(index).getGoodsId());
						startActivity(intent);
					}

				} else {
					AppUtils.showNetDisconnectedToast(getApplicationContext());
				}
			}
		});
    }

	/**
	 * Splitting "b/a/" gives ["b","a"], and splitting an empty string gives one empty entry, which
	 * the length check drops. "%2F" is decoded before "%25", so a stored "a%252F" becomes "a%2F"
	 * and not "a/".
	 */
	private void refreshHistory(){
		SharedPreferences sp = getSharedPreferences("keeconfig", MODE_PRIVATE);
		String keysString = sp.getString("goods_search_key", "");
		String[] keys = keysString.split(separator);
		savedKeys.clear();
		for(int i = 0; i<keys.length;i++){
			if(keys[i].length() > 0) {
				savedKeys.add(keys[i].replace("%2F", separator).replace("%25", "%"));
			}
		}
		String curKey = searchEdit.getText().toString().trim();
		// With no history, only the footer is hidden. With history, the title and the clear footer
		// appear only while the search text is empty.
		if (savedKeys.size() == 0){
			historyFooter.setVisibility(View.GONE);
		}
		else {
			String curSearch = searchEdit.getText().toString().trim();
			if (curSearch.length() == 0) {
				historyFooter.setVisibility(View.VISIBLE);
				historyTitle.setVisibility(View.VISIBLE);
			}
			else {
				historyFooter.setVisibility(View.GONE);
				historyTitle.setVisibility(View.GONE);
			}
		}
		filteredKeys.clear();
		for (int i = 0; i < savedKeys.size(); i++){
			String key = savedKeys.get(i);
			// contains("") is true, so empty text lists every key. For example, "cup" over ["phone
			// case","cup"] keeps only "cup".
			if (key.contains(curKey)){
				filteredKeys.add(key);
			}
		}

	}

	/* 隐藏光标 */
	private void hideCursor(){
		searchEdit.setCursorVisible(false);
	}

	/**
	 * After a search, a back press while the history shows returns to the results, or to the
	 * loading or empty view if nothing matched. Otherwise the screen finishes.
	 */
	private void handleBack(){
		if (historyLayout.getVisibility() == View.VISIBLE && hasSearched){
			historyLayout.setVisibility(View.GONE);
			if (goodsList.size() > 0) {
				resultListView.setVisibility(View.VISIBLE);
			}
			else{
				loadingView.setVisible(true);
			}
			AppUtils.hideKeyboard(GoodsKeySearchActivity.this);
			searchEdit.setCursorVisible(false);
			// Restoring the text fires the TextWatcher, which re-filters the history against the
			// last keyword.
			searchEdit.setText(keyWord);
		}
		else{
			finish();
		}
	}

	/* 更新显示 */
	public void updateResults(int cur_page, int reqType){
		switch (reqType) {
		case 17:
			resultListView.setFooterText(R.string.p2refresh_end_load_more);
			this.page = cur_page;
			resultListView.setCanLoadMore(true);
			goodsList.clear();
			goodsList.addAll(app.keyGoodsList);
			resultListView.onRefreshComplete();
			break;
		case 18:
			ArrayList<GoodsItem> list = new ArrayList<GoodsItem>();
			list.addAll(app.keyGoodsList);
			goodsList.addAll(list);
			// This compares the raw response size before the partner-count filter below, so a full
			// page still offers more even if some items are later dropped.
			if (list.size() < MyApplication.loadNum) {
				resultListView.setFooterText(R.string.p2refresh_load_none_data);
			} else {
				resultListView.setFooterText(R.string.p2refresh_end_load_more);
			}
			// An empty load-more response leaves page unchanged, so the next load-more asks for
			// the same page again.
			if (list.size() > 0) {
				this.page = cur_page;
			}
			break;
		case 19:
			goodsList.clear();
			goodsList.addAll(app.keyGoodsList);
			resultListView.onRefreshComplete();
			break;
		default:
			break;
		}
		// Filtering runs over the whole list after each merge. Counts "3", "0" and "abc" keep only
		// the first item, because an unparsable count stays 0.
		ArrayList<GoodsItem> tmp = new ArrayList<GoodsItem>();
		for (int i = 0; i < goodsList.size(); i++){
			GoodsItem item = goodsList.get(i);
			int partnerCount = 0;
			try{
				partnerCount = Integer.parseInt(item.getPartnerCount());
			}catch(Exception ex){

			}
			if (partnerCount > 0)
				tmp.add(item);
		}
		goodsList.clear();
		goodsList.addAll(tmp);
		goodsAdapter.notifyDataSetChanged();
		if (goodsList.size() == 0){
			loadingView.setVisible(true);
			resultListView.setVisibility(View.GONE);
			loadingView.showEmptyState();
		}
		else{
			loadingView.setVisible(false);
			resultListView.setVisibility(View.VISIBLE);
		}
		// Fewer than 7 remaining items turns load-more off, even right after type 17 turned it on.
		if (goodsList.size() < 7) {
			resultListView.setCanLoadMore(false);
		}
		// Only a fresh first-page load scrolls back to the top. Appended pages keep the scroll
		// position.
		if (reqType == 17){
			resultListView.setSelection(0);
		}
	}

	/* 发出搜索请求 */
	public void sendSearchBroadcast(Intent intent, String keyword, int page,
			int reqType){
	    intent.putExtra("keyWord", keyword);
		intent.putExtra("page", page);
		intent.putExtra("type", reqType);
		sendBroadcast(intent);
		hideCursor();
	}

	/**
	 * Inflates the history footer and wires its clear button. Clearing needs a confirmation, then
	 * writes an empty string and refreshes, which hides the footer because the history is now
	 * empty.
	 */
	public void addHistoryFooter(ListView listView){
		if (listView != null) {
			LayoutInflater inflater = LayoutInflater
					.from(getApplicationContext());
			historyFooter = inflater.inflate(
                    R.layout.goods_key_search_history_listview_foot, null);
			ImageButton clearButton = (ImageButton) historyFooter.findViewById(
                    R.id.goods_key_history_listview_clear);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final ConfirmDialog dialog = new ConfirmDialog(GoodsKeySearchActivity.this,
							R.style.FullHeightDialog, R.string.delete_history_search);
					dialog.show();
					dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							SharedPreferences sp = getSharedPreferences("keeconfig", MODE_PRIVATE);
							sp.edit().putString("goods_search_key", "").commit();
							refreshHistory();
							historyAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}

						@Override
						public void onCancel() {
							dialog.dismiss();
						}
					});
				}
			});
			listView.addFooterView(historyFooter);
		}
	}

    /* 事件监听器接口 */
	@Override
	public void onLoadMore() {
		// Requests the page after the last confirmed one, with type 18, so the response is
		// appended.
		loadingMore = true;
		sendSearchBroadcast(broadcastIntent, keyWord, page + 1, 18);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh re-runs the current keyword from page 1, with type 17, so the response
		// replaces the list.
		loadingMore = true;
		sendSearchBroadcast(broadcastIntent, keyWord, 1, 17);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.goods_key_search__back:
                handleBack();
                break;
            // A search needs a network and a non-empty trimmed keyword. It resets to page 1 and
            // saves the keyword before any response arrives.
            case R.id.goods_key_search_searchBn:
                AppUtils.hideKeyboard(this);
                if (NetworkManager.isNetworkAvailable(app)){
					keyWord = searchEdit.getText().toString().trim();
					if (keyWord.length() > 0) {
						try {
							// Waits 300 ms on the calling thread after hiding the keyboard and
							// before the request goes out.
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						page = 1;
						sendSearchBroadcast(broadcastIntent, keyWord, page, 17);
						saveKeyword(keyWord);
						showResults(true);
					} else {
						AppUtils.showToast(getApplicationContext(), "请输入商品名称关键字",
								1.0);
					}
				}
                else{
                    AppUtils.showNetDisconnectedToast(getApplicationContext());
                }
                break;
            // Tapping the field switches back to the filtered history and makes the cursor visible
            // again. Sending a search hides the cursor.
            case R.id.goods_key_search_editView:
                searchEdit.setCursorVisible(true);
                refreshHistory();
                showResults(false);
                historyAdapter.notifyDataSetChanged();
                break;
            default:
                break;
		}
	}

	/**
	 * Handles search responses. On success it merges the results and saves the keyword echoed in
	 * the response, so searches started from the history are also recorded.
	 */
	public class MyBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 if ("keeshow.to.fresh.key.goods.broadcast.action".equals(intent.getAction())) {
				 Boolean isSuccess = intent.getBooleanExtra("result", false);
				 int reqType = intent.getIntExtra("type", -1);
				 int cur_page = intent.getIntExtra("page", -1);
				 if (isSuccess) {
                     hasSearched = true;
					 updateResults(cur_page, reqType);
					 String keyword = intent.getStringExtra("keyWord");
					 saveKeyword(keyword);
					 // Nothing left after the partner-count filter replaces the empty state set in
					 // updateResults with a no-data message.
					 if (goodsList.size() > 0) {
						 loadingView.setVisible(false);
					 }
					 else
					 {
						 loadingView.showNoDataMessage("没有查询到相关商品");
					 }
				 } else {
					 loadingView.showFailed();
					 if (loadingMore){
						 AppUtils.showNetDisconnectedToast(getApplicationContext());
					 }
				 }
			 }
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The soft input mode is set before super.onCreate and setContentView, so it applies when
		// the window is first laid out.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);

        app = (MyApplication) getApplication();

        imageLoader = ImageLoader.getInstance();
		
		setContentView(R.layout.activity_goods_key_search);
		
		/* 初始化控件 */
		initViews();
	
		/* 注册广播接收器 */
		broadcastIntent = new Intent("keeshow.get.key.goods.broadcast.action");
		IntentFilter filter = new IntentFilter();
		receiver = new MyBroadCast();
		filter.addAction("keeshow.to.fresh.key.goods.broadcast.action");
		registerReceiver(receiver, filter);

	}

	@Override
	protected void onDestroy() {

		/* 释放广播接收器 */
		unregisterReceiver(receiver);
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same path as the on-screen back button. Returning true
		// stops the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    /* 重新加载 */
	@Override
	public void setButtonClick(View v) {
		sendSearchBroadcast(broadcastIntent, keyWord, 1,
				17);
	}

    /* 自定义历史记录适配器 */
	private class HistoryAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<String> list;

        public HistoryAdapter(Context context, ArrayList<String> arrayList)
        {
            this.context = context;
            list = arrayList;
        }

        @Override
        public int getCount()
        {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i)
        {
            return list == null ? null : list.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup)
        {
            TextView textview;
            if(view == null)
            {
                LayoutInflater layoutinflater = LayoutInflater.from(context);
                view = layoutinflater.inflate(R.layout.goods_key_search_history_listview_item, null);
                textview = (TextView)view.findViewById(R.id.goods_key_search_history_listview_item_title);
                // The tag caches the title view, so recycled rows skip findViewById.
                view.setTag(textview);
            } else
            {
                textview = (TextView)view.getTag();
            }
            textview.setText(list.get(i));
            return view;
        }

    }
	
	/**
	 * Caches one result row's views, stored as the row's tag.
	 */
	private class GoodsItemHolder {
		private ImageView imageView;
		
		private TextView titleText;
		
		private TextView storeText;
		
		private TextView priceText;

		private ImageButton actionButton;

		private View originView;

		private ImageView saleMark;
	}
	
	/**
	 * Binds goodsList rows, showing the image, the price or price range, the seller count, the
	 * title and an optional action button.
	 */
	private class GoodsAdapter extends BaseAdapter {
		
		private Context context;
		
		private ArrayList<GoodsItem> list;

		public GoodsAdapter(Context context, ArrayList<GoodsItem> list) {
			this.context = context;
			this.list = list;
		}
		/**
		 * Shared by all rows and overwritten on every getView call, so it only holds the count of
		 * the row being bound.
		 */
		private int sellerCount = 0;
		
		/**
		 * A positive type opens one of two screens when the button is tapped. Type 1 opens the
		 * action details with the item's action id. Any other type opens an action search with the
		 * goods id and name. Binding a recycled button replaces its previous listener.
		 */
		private void bindClick(final int type, final GoodsItem item, final View button) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (NetworkManager.isNetworkAvailable(app)){
						if (type == 1){
							Intent intent = new Intent(context, ActionInfoActivity.class);
							intent.putExtra("aid", item.getActionId());
							startActivity(intent);
						}
						else{
							Intent intent = new Intent(context, ActionSearchActivity.class);
							intent.putExtra("goods_id", item.getGoodsId());
							intent.putExtra("goods_name", item.getName());
							startActivity(intent);
						}
					}
					else{
						AppUtils.showNetDisconnectedToast(context);
					}
				}
			});
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodsItemHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new GoodsItemHolder();
				convertView = inflater.inflate(
						R.layout.designinfo_tab3_listview_item, null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_imageView);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_price);
				holder.actionButton = (ImageButton) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_button);
				holder.storeText = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_store);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_title);
                holder.originView = convertView.findViewById(R.id.designinfo_tab3_listview_item_origin_view);
				holder.saleMark = (ImageView) convertView.findViewById(R.id.designinfo_tab3_listview_item_saleMark);
				// These visibilities are set only when the row is inflated. A recycled row keeps
				// whatever the last bind left.
				holder.storeText.setVisibility(View.VISIBLE);
				holder.saleMark.setVisibility(View.GONE);
                holder.originView.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (GoodsItemHolder) convertView.getTag();
			}
			GoodsItem item = list.get(position);
			if (item != null) {
				imageLoader.displayImage(item.getImageUrl(), holder.imageView, MyApplication.displayOptionsAlt);
				String lowestPrice = AppUtils.formatMoney(item.getLowestPrice());
                String highestPrice = AppUtils.formatMoney(item.getMaxPrice());
				// The formatted prices are compared, so a low and a high that format the same show
				// a single price instead of a range.
				if (lowestPrice.equalsIgnoreCase(highestPrice))
					holder.priceText.setText("¥ " + lowestPrice);
				else
                    holder.priceText.setText("¥ " + lowestPrice + "~" + highestPrice);
                try{
                    sellerCount = Integer.parseInt(item.getPartnerCount());
                }catch(Exception ex){
                    sellerCount = 0;
                }
                if (sellerCount == 0){
                    holder.storeText.setVisibility(View.VISIBLE);
                    holder.storeText.setText("该商品已下架");
                } else if (sellerCount > 0)
    				holder.storeText.setText("共" + sellerCount + "个在售商家");
				holder.titleText.setText(item.getName());
				String dataType = item.getActionType();
				int actionType = 0;
				try{
					actionType = Integer.parseInt(dataType);
				}catch (Exception e){
					actionType = 0;
				}
				// A missing or unparsable action type counts as 0, which hides the button.
				// INVISIBLE keeps its layout space, so rows stay aligned.
				if (actionType > 0){
					holder.actionButton.setVisibility(View.VISIBLE);
					bindClick(actionType, item, holder.actionButton);
				}
				else{
					holder.actionButton.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

	}
}
