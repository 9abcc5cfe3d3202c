/*
 * Shows the user's actions on three swipeable pages, each a pull-to-refresh list backed by its own
 * item list and adapter. onCreate inflates the three pages first, and only then calls initViews,
 * which wires the tabs, pager and adapters, registers UpdateReceiver and requests the first page.
 * requestData broadcasts a state value; UpdateReceiver takes the update broadcast for that state
 * and copies the matching MyApplication list into the page's list, or shows the page's failure
 * view. Each page's LoadingView rides on the page View's tag, so updateEmptyView and stopLoading
 * find it by page index.
 */
package com.velterix.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.model.ActionItem;
import com.velterix.network.NetworkManager;
import com.velterix.second.tab.ActionInfoActivity;
import com.velterix.view.sliding.Main_Custom_Pager;
import com.velterix.view.sliding.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;

public class MyActionActivity extends BaseActivity implements 
		View.OnClickListener,AdapterView.OnItemClickListener,LoadingView.OnRetryListener,PullToRefreshView.HeaderRefreshListener {


	/**
	 * Registered at the end of initViews and unregistered in onDestroy.
	 */
	private UpdateReceiver updateReceiver;
	
	private ImageButton backButton;
	private Main_Custom_Pager viewPager;
	private RadioGroup radioGroup;
	
	private PullToRefreshView firstRefreshView,secondRefreshView,thirdRefreshView;
	private ListView firstListView,secondListView,thirdListView;
	
	private ArrayList<View> pageViews;
	private ArrayList<RadioButton> radioButtons;
	private LayoutInflater inflater;
	private PageAdapter pagerAdapter;
	/**
	 * These lists are shared with the adapters by reference, so the receiver updates them in place
	 * with clear and addAll rather than replacing them.
	 */
	private ArrayList<ActionItem> firstItems,secondItems,thirdItems;
	private ActionListAdapter firstAdapter,secondAdapter,thirdAdapter;
	
	private MyApplication app;
	
	/**
	 * The state codes travel as the "state" extra and map to page indexes 0, 1 and 2 in that
	 * order.
	 */
	private final int firstState = 3,secondState = 2,thirdState = 4;
	/**
	 * initialState comes from the launching intent; requestState is the state of the tab the user
	 * last checked.
	 */
	private int initialState = firstState,currentPage = 0,requestState = -1;
	
	/**
	 * Set by pull-to-refresh so that a failed reply shows the disconnected toast; only the failure
	 * branch clears it.
	 */
	private boolean refreshPending = false;
	
	private class UpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the update action is in the filter, but the action is still checked before any
			// extra is read.
			if(intent.getAction().equals("keeshow.update.myaction.broadcast.action"))
			{
				final int state = intent.getIntExtra("state", -1);
				boolean result = intent.getBooleanExtra("result", false);
				// When the shared request code is 9996, the logout dialog replaces all list
				// handling and the activity finishes whichever button is pressed.
				if(NetworkManager.requestCode == 9996){
					final ConfirmDialog dialog = AppUtils.createLogoutDialog(MyActionActivity.this);
					dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
							startActivity(intent);
							dialog.dismiss();
							MyActionActivity.this.finish();
						}
						@Override
						public void onCancel() {
							dialog.dismiss();
							MyActionActivity.this.finish();
						}
					});
					dialog.show();
					return;
				}
				// On success the matching application list is copied in, the adapter is notified,
				// the empty view is toggled and the header gets a timestamp; an unknown state
				// changes nothing.
				if(result){
					switch (state) {
					case firstState:
						firstItems.clear();
						firstItems.addAll(app.myRunningActions);
						firstAdapter.notifyDataSetChanged();
						updateEmptyView(0, firstItems);
						firstRefreshView.onRefreshComplete("更新于:"+new Date().toLocaleString());
						break;
					case secondState:
						secondItems.clear();
						secondItems.addAll(app.myUpcomingActions);
						secondAdapter.notifyDataSetChanged();
						updateEmptyView(1, secondItems);
						secondRefreshView.onRefreshComplete("更新于:"+new Date().toLocaleString());
						break;
					case thirdState:
						thirdItems.clear();
						thirdItems.addAll(app.myEndedActions);
						thirdAdapter.notifyDataSetChanged();
						updateEmptyView(2, thirdItems);
						thirdRefreshView.onRefreshComplete("更新于:"+new Date().toLocaleString());
						break;
					default:
						break;
					}
				}else{
					// On failure the page shows its failed state and its header is reset, so the
					// pull gesture can be used again.
					switch (state) {
					case firstState:
						stopLoading(0);
						firstRefreshView.resetHeader();
						break;
					case secondState:
						stopLoading(1);
						secondRefreshView.resetHeader();
						break;
					case thirdState:
						stopLoading(2);
						thirdRefreshView.resetHeader();
						break;
					default:
						break;
					}
					if(refreshPending){
						AppUtils.showNetDisconnectedToast(MyActionActivity.this);
						refreshPending = false;
	        		}
				}
				
			}
		}
		
	}
	
	/**
	 * Page index 0..2 must match the order pageViews was filled in onCreate; an empty list shows
	 * the no-data message over the list.
	 */
	private void updateEmptyView(int index,ArrayList<ActionItem> list){
		if(list == null || pageViews == null) return;
		View view = pageViews.get(index);
		LoadingView loadingView = (LoadingView) view.getTag();
		if(list.size() == 0){
			loadingView.setVisible(true);
			loadingView.showNoDataMessage("没有报名的相关活动！");
		}else{
			loadingView.setVisible(false);
		}
	}
	
	/**
	 * Assumes pageViews is filled, which onCreate does before any request can be sent.
	 */
	private void stopLoading(int index){
		View view = pageViews.get(index);
		LoadingView loadingView = (LoadingView) view.getTag();
		loadingView.showFailed();
	}
	
	private class ActionListAdapter extends BaseAdapter{
		private ArrayList<ActionItem> items;
		
		/**
		 * Keeps the caller's list itself, not a copy, so notifyDataSetChanged is enough after the
		 * list changes.
		 */
		public ActionListAdapter(ArrayList<ActionItem> list){
			this.items = list;
		}
		@Override
		public int getCount() {
			return items == null?0:items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null?null:items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through an ItemViewHolder kept in the row's tag, so findViewById runs
		 * only when a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if(convertView == null){
				holder = new ItemViewHolder();
				convertView = inflater.inflate(R.layout.fragment_my_action_list_item, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.my_action_title);
				holder.timeView = (TextView) convertView.findViewById(R.id.my_action_runningtime);
				holder.codeView = (TextView) convertView.findViewById(R.id.my_action_code);
				convertView.setTag(holder);
			}else{
				holder = (ItemViewHolder) convertView.getTag();
			}
			ActionItem item = items.get(position);
			if(item != null){
				holder.titleView.setText(item.getTitle());
				holder.timeView.setText(item.getStartTime()+"至"+item.getEndTime());
				holder.codeView.setText(item.getCode());
			}
			return convertView;
		}
		
	}
	
	private class ItemViewHolder{
		private TextView titleView;
		private TextView timeView;
		private TextView codeView;
	}
	
	/**
	 * Serves the three fixed page Views; instantiateItem returns the page itself, which is why
	 * isViewFromObject compares by identity.
	 */
	private class PageAdapter extends PagerAdapter{
		
		private ArrayList<View> pages;
		
		public PageAdapter(ArrayList<View> pages) {  
	        this.pages = pages;  
	    }  
		@Override
		public int getCount() {
			return pages == null?0:pages.size();
		}
		@Override
        public void destroyItem(View container, int position, Object object) {  
            ((ViewPager) container).removeView(pages.get(position));  
        }  
		@Override  
        public Object instantiateItem(View container, int position) {   
            ((ViewPager) container).addView(pages.get(position));  
            return pages.get(position);  
        }  
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
	
	/**
	 * The state passed here comes back as the "state" extra of the update broadcast, which
	 * UpdateReceiver uses to pick the page.
	 */
	public void requestData(int state){
		Intent intent = new Intent("keeshow.get.myaction.broadcast.action");
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}
	
	public void initViews(){
		backButton = (ImageButton) findViewById(R.id.my_action_back);
		viewPager = (Main_Custom_Pager) findViewById(R.id.my_action_viewpager);
		viewPager.setDirectionalDispatch(0.5f);
		// Sliding is turned off while the pager is set up and turned back on once the adapter is
		// attached.
		viewPager.setCanSlide(false);
		radioGroup = (RadioGroup) findViewById(R.id.my_action_ridiogrp);
		RadioButton rb0 = (RadioButton) findViewById(R.id.my_action_radio0);
		RadioButton rb1 = (RadioButton) findViewById(R.id.my_action_radio1);
		RadioButton rb2 = (RadioButton) findViewById(R.id.my_action_radio2);
		radioButtons.add(rb0);
		radioButtons.add(rb1);
		radioButtons.add(rb2);
		
		//pull-to-refresh控件监听器
		firstRefreshView.setOnHeaderRefreshListener(this);
		secondRefreshView.setOnHeaderRefreshListener(this);
		thirdRefreshView.setOnHeaderRefreshListener(this);
		
		backButton.setOnClickListener(this);
		// Checking a tab moves the pager and requests that tab's data; an unknown id still
		// requests the last requestState, which starts at -1.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.my_action_radio0:
					currentPage = 0;
					requestState = firstState;
					viewPager.setCurrentItem(currentPage);
					break;
				case R.id.my_action_radio1:
					currentPage = 1;
					requestState = secondState;
					viewPager.setCurrentItem(currentPage);
					break;
				case R.id.my_action_radio2:
					currentPage = 2;
					requestState = thirdState;
					viewPager.setCurrentItem(currentPage);
					break;
				default:
					break;
				}
				
				requestData(requestState);
			}
		});
		// Swiping checks the matching radio button, which fires the checked listener above; so a
		// swipe also moves the pager to the same page and requests that page.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int p) {
				if (!radioButtons.get(p).isChecked()) {
					radioButtons.get(p).setChecked(true);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pagerAdapter = new PageAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCanSlide(true);
		
		// Each adapter is bound to its list here; the lists were created in onCreate, so they are
		// never null at this point.
		firstAdapter = new ActionListAdapter(firstItems);
		secondAdapter = new ActionListAdapter(secondItems);
		thirdAdapter = new ActionListAdapter(thirdItems);
		firstListView.setAdapter(firstAdapter);
		secondListView.setAdapter(secondAdapter);
		thirdListView.setAdapter(thirdAdapter);
		
		//注册广播接收器
		updateReceiver = new MyActionActivity.UpdateReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("keeshow.update.myaction.broadcast.action");
		// Registering before the first request means the reply to it can be received.
		registerReceiver(updateReceiver, iFilter);
		
		//请求第一页数据
		requestData(firstState);
		
		// State 3 maps to page 0 and state 2 to page 1; any other value, 4 or an unknown one, maps
		// to page 2.
		int index = initialState == firstState?0:(initialState == secondState?1:2);
		viewPager.setCurrentItem(index);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((MyApplication)getApplication());
		firstItems = new ArrayList<ActionItem>();
		secondItems = new ArrayList<ActionItem>();
		thirdItems = new ArrayList<ActionItem>();
		pageViews = new ArrayList<View>();
		radioButtons = new ArrayList<RadioButton>();
		inflater = LayoutInflater.from(this);
		
		Intent originalIntent = getIntent();
		// Without a "state" extra the activity opens on the first page.
		initialState = originalIntent.getIntExtra("state", firstState);
		
		// The three pages are built the same way; each gets its own LoadingView in the page tag,
		// and its retry button tag holds that page's state.
		View page = inflater.inflate(R.layout.fragment_my_action_viewpager_item, null);
		firstRefreshView = (PullToRefreshView) page.findViewById(R.id.my_action_pull_refresh_view);
		firstListView = (ListView) page.findViewById(R.id.my_action_viewpager_listView);
		View layout = page.findViewById(R.id.my_action_viewpager_loading_view);
		LoadingView loadingView = new LoadingView(layout);
		loadingView.setRetryListener(this);
		page.setTag(loadingView);
		View failureButton = layout.findViewById(R.id.loading_fail_retry_button);
		failureButton.setTag(firstState);
		firstListView.setOnItemClickListener(this);
		pageViews.add(page);
		
		page = inflater.inflate(R.layout.fragment_my_action_viewpager_item, null);
		secondRefreshView = (PullToRefreshView) page.findViewById(R.id.my_action_pull_refresh_view);
		secondListView = (ListView) page.findViewById(R.id.my_action_viewpager_listView);
		layout = page.findViewById(R.id.my_action_viewpager_loading_view);
		loadingView = new LoadingView(layout);
		loadingView.setRetryListener(this);
		page.setTag(loadingView);
		failureButton = layout.findViewById(R.id.loading_fail_retry_button);
		failureButton.setTag(secondState);
		secondListView.setOnItemClickListener(this);
		pageViews.add(page);
		
		page = inflater.inflate(R.layout.fragment_my_action_viewpager_item, null);
		thirdRefreshView = (PullToRefreshView) page.findViewById(R.id.my_action_pull_refresh_view);
		thirdListView = (ListView) page.findViewById(R.id.my_action_viewpager_listView);
		layout = page.findViewById(R.id.my_action_viewpager_loading_view);
		loadingView = new LoadingView(layout);
		loadingView.setRetryListener(this);
		page.setTag(loadingView);
		failureButton = layout.findViewById(R.id.loading_fail_retry_button);
		failureButton.setTag(thirdState);
		thirdListView.setOnItemClickListener(this);
		pageViews.add(page);
		
		// The pages must exist before initViews, which sets listeners on their refresh views and
		// hands pageViews to the pager adapter.
		setContentView(R.layout.fragment_my_action);
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews.
		unregisterReceiver(updateReceiver);
	}
	

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.my_action_back:
			finish();
			// finish runs first, but the transfer broadcast with position 4 is still sent from
			// this call.
			intent = new Intent("keeshow.transfer.broadcast.action");
			intent.putExtra("position", 4);
			sendBroadcast(intent);
			break;
		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position indexes the adapter's own list, the same list that is on screen.
		ActionListAdapter adapter = ((ActionListAdapter)parent.getAdapter());
		ActionItem item = adapter.items.get(position);
		Intent intent = new Intent(this, ActionInfoActivity.class);
		String aid = item.getId();
		intent.putExtra("aid", aid);
		startActivity(intent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The back key sends the same transfer broadcast as the back button before finishing.
			Intent intent = new Intent("keeshow.transfer.broadcast.action");
			intent.putExtra("position", 4);
			sendBroadcast(intent);
			finish();
		}
		// Other keys, and the back key after finishing, still go to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void setButtonClick(View v) {
		// A retry on any page re-requests all three states, not only the failed one.
		requestData(firstState);
		requestData(secondState);
		requestData(thirdState);
	}
	@Override
	public void onRefresh(PullToRefreshView view) {
		// Set before the requests so that any failed reply among the three shows the disconnected
		// toast.
		refreshPending = true;
		requestData(firstState);
		requestData(secondState);
		requestData(thirdState);
	}
}
