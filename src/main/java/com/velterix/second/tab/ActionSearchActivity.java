/*
 * Shows the events found for one goods item and keeps their countdowns ticking. Data is requested
 * by broadcast with the goods id on resume, on pull-to-refresh and through setButtonClick.
 * FreshResultReceiver gets the reply, copies the shared app.actionItems into the list, takes the
 * server time and restarts refreshTask. refreshTask runs once a second: it advances the countdown
 * texts through AppUtils.updateCountdowns and writes them into the visible rows, found by the
 * position tag getView puts on each time text. The adapter shares the activity's list and map, so
 * filling them in place is enough before notifyDataSetChanged.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.model.ActionItem;
import com.velterix.network.NetworkManager;
import com.velterix.view.sliding.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * 按商品搜索出的活动列表的activity
 */
public class ActionSearchActivity extends BaseActivity implements View.OnClickListener, LoadingView.OnRetryListener, PullToRefreshView.HeaderRefreshListener {
	private ImageLoader imageLoader;
	private LayoutInflater inflater; 
	private MyApplication app;
	private ListView listView;
	private ActionListAdapter adapter;
	private ArrayList<ActionItem> actions;
	private ImageButton backButton;
	private Button moreButton;
	private TextView goodsNameText;

	private PullToRefreshView refreshView;
	private View loadingView;
	private LoadingView loadingHelper;
	private Handler handler;
	private Runnable refreshTask = null;
	private FreshResultReceiver receiver;
	private HashMap<String, String> countdownTexts = null;
	/**
	 * Milliseconds. Stays -1 until a reply comes with a positive NetworkManager.serverTime, and
	 * moves forward 1000 on each tick.
	 */
	private long serverTime = -1l;
	private String goodsId;
	private String goodsName;
	//活动状态
	private final int runningState = 3;
	private final int notStartedState = 2;
	private final int endedState = 4;
	
	private void initViews() {
		refreshView = (PullToRefreshView)findViewById(R.id.action_search_pull_refresh_view);
		loadingView = findViewById(R.id.action_search_loading_view);
		loadingHelper = new LoadingView(loadingView);

		backButton = (ImageButton)findViewById(R.id.action_search_back);
		listView  = (ListView)findViewById(R.id.action_search_listView1);
		moreButton = (Button)findViewById(R.id.action_search_morebn);
		goodsNameText = (TextView)findViewById(R.id.action_search_goodsName);
		goodsNameText.setText(goodsName + "的相关活动");
		refreshView.setOnHeaderRefreshListener(this);
		loadingHelper.setRetryListener(this);
		
		actions = new ArrayList<ActionItem>();
		countdownTexts = new HashMap<String, String>();
		// The adapter gets the same list and map instances, so later clear, addAll and countdown
		// updates show up without a new adapter.
		adapter = new ActionListAdapter(this, actions, countdownTexts);		
		listView.setAdapter(adapter);
		
		// Pauses image loading while the list scrolls and flings.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Without a network the detail screen is not opened; otherwise the tapped event's
				// id goes as the aid extra.
				if (NetworkManager.isNetworkAvailable(app)) {
					Intent intent = new Intent(ActionSearchActivity.this, ActionInfoActivity.class);
					intent.putExtra("aid", actions.get(position).getId());
					startActivity(intent);
				} else {
					Toast.makeText(ActionSearchActivity.this, "当前没有网络！", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		
		refreshTask = new Runnable() {

			@Override
			public void run() {
				updateCountdown();
				if (actions == null || countdownTexts == null) {
					return;
				}
				Set<String> actionIds = countdownTexts.keySet();
				// Rows are matched through the Integer position tag set on each time text in
				// getView. Only rows on screen have such a view, so off-screen positions are
				// skipped. With an empty list getCount is 0, so the modulo by actions.size() is
				// never reached.
				for (int index = 0; index < adapter.getCount(); ++index) {
					TextView textView = (TextView)listView.findViewWithTag(index);
					if (textView != null) {
						if (countdownTexts.size() > 0 && actionIds.contains(""
								+ index % actions.size())) {
							textView.setText(countdownTexts.get(""
									+ index % actions.size()));
						}
					}
				}
				// Reposts itself, so one post starts a tick every second until removeCallbacks in
				// the receiver or in onDestroy.
				handler.postDelayed(this, 1000);
			}
			
		};
	}
	
	/**
	 * 刷新所有倒计时
	 */
	public void updateCountdown() {
		AppUtils.updateCountdowns(this, actions, countdownTexts, adapter, serverTime);
		// The local clock moves one second per call, matching the one-second interval of
		// refreshTask.
		serverTime += 1000;
	}

	@Override
	public void onRefresh(PullToRefreshView view) {
		// Only asks for data. The result arrives through FreshResultReceiver, which also ends the
		// header refresh.
		Intent freshQuery = new Intent("keeshow.get.searchaction.data.broadcast.action");
		freshQuery.putExtra("goods_id", goodsId);
		sendBroadcast(freshQuery);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_search_back:
				finish();
				break;
			case R.id.action_search_morebn:
				// Broadcasts position 2 with this screen's name as from, then closes.
				Intent intent = new Intent("keeshow.transfer.broadcast.action");
				intent.putExtra("position", 2);
				intent.putExtra("from", "ActionSearchActivity");
				sendBroadcast(intent); 
				finish();
				break;
		}
	}
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			inflater = LayoutInflater.from(this);
			app = (MyApplication)getApplication();
			imageLoader = ImageLoader.getInstance();
			handler = new Handler();
			
			Intent intent = getIntent();
			goodsId = intent.getStringExtra("goods_id");
			goodsName = intent.getStringExtra("goods_name");
			// The defaults keep later code away from null: goodsId is sent in every request and
			// goodsName builds the title in initViews, so these must run before initViews.
			if (goodsId == null) {
				goodsId = "-1";
			}
			if (goodsName == null) {
				goodsName = "";
			}
			setContentView(R.layout.activity_action_search);
			
			IntentFilter filter = new IntentFilter();
			receiver = new FreshResultReceiver();
			filter.addAction("keeshow.to.searchaction.fresh.broadcast.action");
			// Registered before onResume sends the first request, so the reply is not missed.
			registerReceiver(receiver, filter);
			
			initViews();
		}
		
		@Override
	    public void onDestroy()
	    {
	        super.onDestroy();
	        unregisterReceiver(receiver);
	        // Stops the self-reposting countdown task so it no longer runs after the activity is
	        // gone.
	        handler.removeCallbacks(refreshTask);
	    }
		
		@Override
		protected void onResume() {
			super.onResume();
			// Requests fresh data each time the screen comes back to the front, not only on
			// creation.
			Intent freshQuery = new Intent("keeshow.get.searchaction.data.broadcast.action");
			freshQuery.putExtra("goods_id", goodsId);
			sendBroadcast(freshQuery);
		}
		
		private class FreshResultReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("keeshow.to.searchaction.fresh.broadcast.action")) {
					boolean result = intent.getBooleanExtra("result", false);
					if (result) {
						actions.clear();
						// The items come from the application object, not from the intent; the
						// broadcast only carries the success flag.
						actions.addAll(app.actionItems);
						if (NetworkManager.serverTime > 0) {
							serverTime = NetworkManager.serverTime;
						}
						adapter.notifyDataSetChanged();
						
						// Removing before posting keeps a single tick chain running even when
						// replies arrive repeatedly.
						handler.removeCallbacks(refreshTask);
						handler.post(refreshTask);
						refreshView.onRefreshComplete("更新于:" + new Date().toLocaleString());
						
						// An empty result shows the empty state instead of hiding the loading
						// view.
						if (actions.size() == 0) {
							loadingHelper.showEmptyState();
						} else {
							loadingHelper.setVisible(false);
						}	
					} else {
						// On failure the loading view switches to its failed state, and the pull
						// header is reset without a completion time.
						AppUtils.showNetDisconnectedToast(ActionSearchActivity.this);
						loadingHelper.showFailed();
						refreshView.resetHeader();
					}
				}
			}
			
		}
		
		static class ViewHolder{
			public ImageView image;
			public TextView title;
			public TextView status;
			public TextView runningStatus;
			public TextView signupNum;
			public TextView restTimeText;
			public LinearLayout signupBg;
		}
		
		class ActionListAdapter extends BaseAdapter{
			private ArrayList<ActionItem> actions;
			private Context context;
			private HashMap<String, String> countdownTexts;
			
			
			public ActionListAdapter(
					Context context,
					ArrayList<ActionItem> actions,
					HashMap<String, String> countdownTexts) {
				this.context = context;
				this.actions = actions;
				this.countdownTexts = countdownTexts;
			}

			@Override
			public int getCount() {
				return actions.size();
			}

			@Override
			public Object getItem(int position) {
				return actions.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				ViewHolder holder;
				
				if (view == null) {
					holder = new ViewHolder();
					view  = inflater.inflate(R.layout.action_listview_item, null);
					
					holder.image = (ImageView)view.findViewById(R.id.action_listview_item_image);
					holder.restTimeText = (TextView)view.findViewById(R.id.action_listview_item_resttime);
					holder.runningStatus = (TextView)view.findViewById(R.id.action_listview_item_runningstatus);
					holder.signupBg = (LinearLayout)view.findViewById(R.id.action_listview_item_signup_bg);
					holder.signupNum = (TextView)view.findViewById(R.id.action_listview_item_signupnum);
					holder.status = (TextView)view.findViewById(R.id.action_listview_item_status);
					holder.title = (TextView)view.findViewById(R.id.action_listview_item_title);
					
					View imageView = view.findViewById(R.id.action_listview_item_image);
					// Image height follows the screen's short side at a fixed ratio; for a short
					// side of 1080 the height is about 396.
					int width = MyApplication.screenShortSide;
					int height = (int)(width / 2.7272727f);
					AppUtils.setViewSize(imageView, width, height);
					view.setTag(holder);
				} else {
					holder = (ViewHolder)view.getTag();
				}
				
				ActionItem item = actions.get(position);
				holder.title.setText(item.getTitle());
				holder.signupNum.setText(item.getSignupNum() + "人已报名");
				int status = -1;
				// A missing or non-numeric status leaves -1, which matches no case, so none of the
				// status texts are set for that row.
				try {
					status = Integer.parseInt(item.getStatus());
				} catch (Exception e) {}
				switch (status) {
				case notStartedState:
					holder.runningStatus.setText("开始: ");
					holder.status.setText("未开始");
					holder.status.setVisibility(View.VISIBLE);
					holder.signupBg.setBackgroundResource(R.drawable.action_signup_bg_running);
					holder.restTimeText.setText(item.getStartTime());
					break;
				case runningState:
					holder.runningStatus.setText("剩余: ");
					holder.status.setText("活动中");
					holder.status.setVisibility(View.VISIBLE);
					holder.signupBg.setBackgroundResource(R.drawable.action_signup_bg_running);
					// Running events show the countdown text for this position rather than a fixed
					// time, and refreshTask rewrites it each second.
					holder.restTimeText.setText(countdownTexts.get(position + ""));
					break;
				case endedState:
					holder.runningStatus.setText("结束: ");
					holder.status.setText("已结束");
					holder.restTimeText.setText(item.getEndTime());
					holder.signupBg.setBackgroundResource(R.drawable.action_signup_bg_stop);
					holder.restTimeText.setText(item.getEndTime());
					break;
				}

				// The image view's tag keeps the last URL loaded into it, so a recycled row
				// reloads only when the URL differs.
				if (!item.getImageUrl().equals(holder.image.getTag())) {
					imageLoader.displayImage(item.getImageUrl(), holder.image, MyApplication.displayOptionsAlt);
					holder.image.setTag(item.getImageUrl());
				}
				// This tag is how refreshTask finds the time text for each position.
				holder.restTimeText.setTag(position);
				return view;
			}	
		}

		@Override
		public void setButtonClick(View v) {
			// Sends the same data request as onResume and pull-to-refresh.
			Intent freshQuery = new Intent("keeshow.get.searchaction.data.broadcast.action");
			freshQuery.putExtra("goods_id", goodsId);
			sendBroadcast(freshQuery);
		}
}
