/*
 * Shows a paged list of action items plus a looping banner carousel of recommended items, each
 * with a live countdown for items that are running. Data is requested by broadcasting a shared
 * request intent whose TYPE extra is 17 (reload page 1), 18 (next page) or 19 (reload current
 * page). Results come back through ActionListBroadCast, which calls handleLoadResult to copy
 * MyApplication's lists into listData and bannerData. Both adapters hold those same lists and the
 * position-keyed status-text maps that updateCountdownTexts fills. refreshTask reruns every second
 * on the handler, advancing serverTime and pushing fresh countdown text into visible rows found by
 * their position tag.
 */
package com.velterix.tab;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseFragment;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.model.ActionItem;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.second.tab.ActionInfoActivity;
import com.velterix.view.sliding.CircleFlowIndicator;
import com.velterix.view.sliding.CustomListView;
import com.velterix.view.sliding.ViewFlow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * The fragment is its own listener for the to-top button, the loading view's retry, and the list's
 * pull-to-refresh, load-more and header-visibility callbacks.
 */
@SuppressLint("NewApi")
public class FragmentAction extends BaseFragment implements OnClickListener,LoadingView.OnRetryListener,
		CustomListView.OnRefreshListener,CustomListView.LoadMoreListener,CustomListView.OnViewDisappearListener{
	
	/**
	 * Set in initViews from the activity and used by both adapters to inflate rows; the
	 * onCreateView parameter of the same name shadows it there.
	 */
	private LayoutInflater inflater;
	
	private RelativeLayout rootView;
	private MyApplication app;
	private View contentLayout,loadingView;
	private View bannerLayout;
	private CustomListView listView;
	private ImageView toTopButton;
	private ViewFlow viewFlow;
	private CircleFlowIndicator flowIndicator;
	private LoadingView loadingController;
	private ActionListAdapter listAdapter;
	private BannerAdapter bannerAdapter;
	private Handler handler;
	private ActionListBroadCast broadcastReceiver;

	/**
	 * One Intent object is reused for every data request, so extras put by one call stay for later
	 * ones: "from" is only put by onVisibilityChanged and onResume, and setButtonClick resends
	 * whatever TYPE and page were put last.
	 */
	private Intent requestIntent = new Intent("keeshow.getaction.broadcast.action");
	/**
	 * Both adapters keep references to these lists, so they are only ever cleared and refilled,
	 * never replaced.
	 */
	private ArrayList<ActionItem> listData,bannerData;
	private ImageLoader imageLoader;
	/**
	 * Parses the four time strings of each item; a string that does not match this pattern throws,
	 * and that item then gets no countdown text.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Milliseconds compared against the parsed item times; taken from NetworkManager on each load
	 * when positive, and advanced by 1000 on each tickCountdown.
	 */
	private long serverTime;
	private Runnable refreshTask;
	/**
	 * Countdown text keyed by the item's index in listData or bannerData as a decimal string, e.g.
	 * "0"; only items in status "3" get an entry.
	 */
	private HashMap<String, String> listStatusTexts,bannerStatusTexts;
	/**
	 * Set after a successful result broadcast; onResume re-requests data only once this is true.
	 */
	private boolean dataLoaded;
	/**
	 * Set by onRefresh and onLoadMore; the failure branch of the receiver clears it after showing
	 * its toast.
	 */
	private boolean loadingMore;
	/**
	 * Last page reported by a successful TYPE 17 or 18 result; onLoadMore asks for the page after
	 * it, and TYPE 19 requests reload it.
	 */
	private int currentPage = 1;
	private boolean visible;
	
	/**
	 * Rebuilds both status-text maps from the current serverTime, then moves the clock one second
	 * forward, so each call stands for one elapsed second; refreshTask calls it once a second and
	 * each handleLoadResult adds one more call.
	 */
	public void tickCountdown()
	{
		updateCountdownTexts(listData, listStatusTexts);
		updateCountdownTexts(bannerData,bannerStatusTexts);
		serverTime += 1000;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		app = (MyApplication) getActivity().getApplication();
		// Runs refreshTask's one-second loop on the main thread; among messages it reacts only to
		// what 16, with a toast.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 16:
					Toast.makeText(getActivity(), "获取活动列表成功！", Toast.LENGTH_LONG).show();
					break;

				}
			}
		};
		
		rootView = (RelativeLayout) inflater.inflate(R.layout.activity_action, null);
		initViews(rootView);
		// The receiver stays registered until onDestroy, so results that arrive while the fragment
		// is hidden still update the lists.
		IntentFilter filter = new IntentFilter();
		filter.addAction("keeshow.actionlist.broadcast.action");
		broadcastReceiver = new ActionListBroadCast();
		getActivity().registerReceiver(broadcastReceiver, filter);
		return rootView;
	}
	
	/**
	 * Handles each data result, reading the extras result (success flag), TYPE, page and from.
	 */
	public class  ActionListBroadCast extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean result = intent.getBooleanExtra("result", false);
			int type = intent.getIntExtra("TYPE", -1);
			int page = intent.getIntExtra("page", -1);
			String from = intent.getStringExtra("from");
			
			if(result)
			{
				switch (type) {
				case 17:
				{
					// A full reload and a next-page load both record the returned page, so later
					// loads continue from it.
					handleLoadResult(page, type);
					currentPage = page;
				}
					break;
					
				case 18:
				{
					handleLoadResult(page, type);
					currentPage = page;
				}
					break;
				case 19:
				{
					// TYPE 19 reloads the page already recorded, so currentPage is left as is.
					handleLoadResult(page, type);
				}
					break;
				default:
					// Unknown types still stop both list indicators.
					listView.onLoadMoreComplete();
					listView.onRefreshComplete();
					break;
				}
				dataLoaded = true;
				if (listData.size() == 0) {
					loadingController.showEmptyState();
				} else {
					loadingController.setVisible(false);
					contentLayout.setVisibility(View.VISIBLE);
					// Removing before posting keeps a single self-reposting refreshTask chain;
					// without it each successful load would add another chain, and the countdown
					// would advance several seconds per real second.
					handler.removeCallbacks(refreshTask);
					handler.post(refreshTask);
					// Only results whose from is "NetService" scroll the list back to the top; any
					// other value keeps the current scroll position.
					if(from.equals("NetService"))
						listView.setSelection(0);
				}
			}else
			{
				// Any failed result shows the loading view's failure state and stops the
				// pull-to-refresh indicator.
				loadingController.showFailed();
				listView.onRefreshComplete();
				
				switch (type) {
				case 17:
				{
					// The toast and footer reset happen only while loadingMore is set, that is,
					// after onRefresh or onLoadMore.
					if(loadingMore)
					{
						AppUtils.showNetDisconnectedToast(getActivity());
						loadingMore = false;
						listView.onLoadMoreComplete();
					}
				}
					break;
				case 18:
				{
					if(loadingMore)
					{
						AppUtils.showShortToast(getActivity(), "加载失败，请检查网络重试！");
						loadingMore = false;
						listView.onLoadMoreComplete();
					}
				}
					break;
				default:
					break;
				}
			}
			
		}
		
	}
	
	/**
	 * The to-top button follows the visibility the list reports; INVISIBLE rather than GONE keeps
	 * its space in the layout.
	 */
	@Override
	public void onHeaderState(int visibility)
	{
		if(visibility == View.VISIBLE)
			toTopButton.setVisibility(View.VISIBLE);
		else
			toTopButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Copies the data MyApplication already holds for the result. TYPE 17 replaces everything and
	 * resets the footer, 18 appends app.actionList to the list, and 19 replaces list and banner
	 * without touching the footer. Each branch runs tickCountdown before notifying the adapters,
	 * so status texts exist when rows are bound.
	 */
	public void handleLoadResult(int page, int type)
	{
		// A positive server time from NetworkManager replaces the local clock. A zero or negative value
		// keeps the clock that has been ticking.
		if(NetworkManager.serverTime > 0)
			serverTime = NetworkManager.serverTime;
		switch (type) {
		case 17:
		{
			listView.setFooterText(R.string.p2refresh_end_load_more);	
			listView.setCanLoadMore(true);
			listData.clear();
			listData.addAll(app.actionList);
			bannerData.clear();
			bannerData.addAll(app.getRecommendedActions());
			tickCountdown();
			bannerAdapter.notifyDataSetChanged();
			listAdapter.refresh();
			updateBanner(bannerData);
			// A first page shorter than MyApplication.loadNum means there are no more pages, so
			// load-more is turned off and the footer removed, only when a footer view exists; e.g.
			// loadNum 10 with 6 items removes it.
			if(listData.size() < MyApplication.loadNum && listView.getFootView() != null)
			{
				listView.setCanLoadMore(false);
				listView.removeFooterView(listView.getFootView());
			}
			// An empty first page hides the list and shows the empty state instead.
			if(listData.size() == 0)
			{
				dataLoaded = false;
				loadingController.setVisible(true);
				listView.setVisibility(View.GONE);
				loadingController.showEmptyState();
			}else
			{
				dataLoaded = true;
				loadingController.setVisible(false);
				listView.setVisibility(View.VISIBLE);
			}
			listView.onRefreshComplete();
		}
		break;
		case 18:
		{
			// The new page is copied first so its own size, not the grown listData, decides the
			// footer text; with loadNum 10, a page of 7 items shows the no-more-data text.
			ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
			actionList.addAll(app.actionList);
			listData.addAll(actionList);
			tickCountdown();
			listAdapter.refresh();
			if(actionList.size() < MyApplication.loadNum)
				listView.setFooterText(R.string.p2refresh_load_none_data);
			else
				listView.setFooterText(R.string.p2refresh_end_load_more);
		}
		break;
		case 19:
		{
			// Same replacement as TYPE 17, but the footer, the load-more flag and the list
			// visibility are left alone.
			listData.clear();
			listData.addAll(app.actionList);
			bannerData.clear();
			bannerData.addAll(app.getRecommendedActions());
			tickCountdown();
			bannerAdapter.notifyDataSetChanged();
			listAdapter.refresh();
			updateBanner(bannerData);
		}
		break;
		default:
			break;
		}
	}
	
	public void initViews(View rootView)
	{
		listData = new ArrayList<ActionItem>();
		bannerData = new ArrayList<ActionItem>();
		listStatusTexts = new HashMap<String, String>();
		bannerStatusTexts = new HashMap<String, String>();
		// Each run ticks the clock, writes new countdown text into the rest-time TextViews
		// currently attached, then reposts itself one second later; the receiver starts it and
		// onDestroy removes it.
		refreshTask = new Runnable()
		{
			@Override
			public void run() {
				tickCountdown();
				Set<String> bannerKeys = bannerStatusTexts.keySet();
				int currentIndex = viewFlow.getCurrentIndex();
				// Only the banner page shown and its two neighbours are updated. Rest-time views
				// carry their raw adapter position as tag, while status keys use that position
				// modulo the item count; e.g. 3 items at index 32766 visit tags 32765 to 32767
				// with keys "2", "0", "1".
				if(bannerData.size() > 0)
					for(int i=currentIndex -1;i<=currentIndex+1;i++)
					{
						String key = ""+i % bannerData.size() ;
						TextView view = (TextView) viewFlow.findViewWithTag(i);
						if(view != null)
							if(bannerStatusTexts.size() > 0)
								if(bannerKeys.contains(key))
									view.setText(bannerStatusTexts.get(key));
					}
				
				Set<String> listKeys = listStatusTexts.keySet();
				// List rows are looked up by the position tag that getView puts on rest-time
				// views, and unattached rows return null and are skipped. Since the adapter count
				// equals listData.size(), the modulo leaves pos unchanged, and an empty list skips
				// the loop.
				for(int pos = 0; pos < listAdapter.getCount(); pos++)
				{
					TextView view = (TextView) listView.findViewWithTag(pos);
					if(view != null)
						if(listStatusTexts.size() > 0)
							if(listKeys.contains(pos%listData.size()+""))
								view.setText(listStatusTexts.get(pos % listData.size() + ""));
				}
				// Reposting from inside run keeps the one-second loop going without a separate
				// timer.
				handler.postDelayed(this, 1000);
			}
		};
		imageLoader = ImageLoader.getInstance();
		bannerLayout = rootView.findViewById(R.id.action_relayout3);	
		inflater = LayoutInflater.from(getActivity());
		listView = (CustomListView) rootView.findViewById(R.id.action_listview);
		toTopButton = (ImageView) rootView.findViewById(R.id.action_toTop);
		viewFlow = (ViewFlow) rootView.findViewById(R.id.action_heardview_viewflow);
		flowIndicator = (CircleFlowIndicator) rootView.findViewById(R.id.action_heardview_circleindicate);
		contentLayout = rootView.findViewById(R.id.action_linear1);
		loadingView = rootView.findViewById(R.id.action_loading_view);
		// Retries from the loading view call back into this fragment.
		loadingController = new LoadingView(loadingView);
		loadingController.setRetryListener(this);

		toTopButton.setOnClickListener(this);

		// The adapters get the same list and map objects the fragment updates, so they see changes
		// after notifyDataSetChanged.
		listAdapter = new ActionListAdapter(getActivity(), listData,listStatusTexts);
		listView.setAdapter(listAdapter);
		listView.setOnViewDisappearListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		bannerAdapter = new BannerAdapter(getActivity(), bannerData, bannerStatusTexts);
		viewFlow.setAdapter(bannerAdapter);
	}
	
	/**
	 * A null list leaves the banner untouched; an empty one hides it.
	 */
	public void updateBanner(ArrayList<ActionItem> data)
	{
		if(data != null)
		{
			if(data.size() > 0)
			{
				bannerLayout.setVisibility(View.VISIBLE);
				viewFlow.setSideBuffer(data.size());
				if(data.size() > 1)
				{
					// Starts the carousel at the largest multiple of the item count not above
					// 32767, which maps to item 0 with many positions on both sides within the
					// 100000-position count; e.g. 3 items: 32767 % 3 = 1, so pos = 32766, and
					// 32766 % 3 = 0.
					int pos = 32767 - 32767%data.size();
					viewFlow.setSelection(pos);
					viewFlow.setFlowIndicator(flowIndicator);
					viewFlow.setTimeSpan(MyApplication.timeSpan);
					viewFlow.startAutoFlowTimer();
					flowIndicator.setVisibility(View.VISIBLE);
				}
				else
				{
					// A single item gets no auto-scroll or indicator, since BannerAdapter then
					// reports a count of 1.
					viewFlow.setSelection(0);
					flowIndicator.setVisibility(View.GONE);
				}
			}else
				bannerLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears the map first, so items that fail to parse or are not running drop out. For each item
	 * it also moves status "3" to "4" once the end time has passed, and "2" to "3" once the start
	 * time has passed. These changes are made on the ActionItem itself and notify both adapters.
	 */
	public void updateCountdownTexts(ArrayList<ActionItem> items,HashMap<String,String> statusTexts)
	{
		statusTexts.clear();
		for(int pos = 0; pos < items.size(); pos++){
			try{
				String status = items.get(pos).getStatus();
				String endTimeStr = items.get(pos).getEndTime();
				Date endTime = dateFormat.parse(endTimeStr);
				String startTimeStr = items.get(pos).getStartTime();
				Date startTime = dateFormat.parse(startTimeStr);
				String registrationTimeOutStr = items.get(pos).getSignEndTime();
				Date registrationTimeOut = dateFormat.parse(registrationTimeOutStr);
				String registrationTimeStr = items.get(pos).getRegistrationTime();
				Date registrationTime = dateFormat.parse(registrationTimeStr);
	
				long restTime = endTime.getTime() - serverTime;
				long passTime = serverTime -startTime.getTime();
				long timeBeforeReg = registrationTime.getTime() - serverTime;
				long timeAfterRegTimeOut = serverTime - registrationTimeOut.getTime();
				
				
				// The end check runs before the start check, so an item still at "2" whose start
				// and end have both passed becomes "3" on this call and "4" only on the next one.
				if(restTime <= 0 && status.equals("3")){
					items.get(pos).setStatus("4");
					status = "4";
					listAdapter.notifyDataSetChanged();
					bannerAdapter.notifyDataSetChanged();
				}
				if(	passTime > 0 && status.equals("2")){
					items.get(pos).setStatus("3");
					status = "3";
					listAdapter.notifyDataSetChanged();
					bannerAdapter.notifyDataSetChanged();

				}
				
				if(status.equals("3"))
				{
					// Splits the remaining milliseconds into days, hours, minutes and seconds;
					// e.g. restTime 90061000 gives 1 day, 1 hour, 1 minute and 1 second, shown as
					// "1天1小时1分01秒".
					long day = restTime/(1000*24*3600);
					long hour = (restTime - day*1000*24*3600) /(1000*3600);
					long minute = (restTime - day*1000*24*3600 - hour*1000*3600) /(1000*60);
					long second = (restTime - day*1000*24*3600 - hour*1000*3600 - minute*1000*60) /(1000);
					
					String resttimeStr = null;
					
					// Only seconds are padded to two digits.
					if(second<10){
						resttimeStr = day+"天"+hour+"小时"+minute+"分"+"0"+second+"秒";
					}else{
						resttimeStr = day+"天"+hour+"小时"+minute+"分"+second+"秒";
					}
					
					
					// The key is the item's index, which is what the adapters and refreshTask look
					// up.
					statusTexts.put(pos + "", resttimeStr);
				}}catch(Exception e){
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Requests the page after currentPage; the result arrives as TYPE 18 in ActionListBroadCast.
	 */
	@Override
	public void onLoadMore() {
		loadingMore = true;
		requestIntent.putExtra("TYPE", 18);
		requestIntent.putExtra("page", currentPage+1);
		getActivity().sendBroadcast(requestIntent);
	}

	@Override
	public void onScrollDelta(int state) {
	}

	/**
	 * Pull-to-refresh always asks for page 1; the answer arrives as TYPE 17 and resets
	 * currentPage.
	 */
	@Override
	public void onRefresh() {
		loadingMore = true;
		requestIntent.putExtra("TYPE", 17);
		requestIntent.putExtra("page", 1);
		getActivity().sendBroadcast(requestIntent);
	}
	
	/**
	 * Each time the fragment becomes visible it asks for the current page again as TYPE 19,
	 * putting "FragmentAction" as from.
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		this.visible= visible;
		super.onVisibilityChanged(visible);
		if(visible){
			requestIntent.putExtra("from", "FragmentAction");
			requestIntent.putExtra("TYPE", 19);
			requestIntent.putExtra("page", currentPage );
			getActivity().sendBroadcast(requestIntent);
		}
	}

	@Override
	public void onResume() {
		// On return to the foreground, the current page is re-requested only after a load has
		// succeeded and while the fragment is marked visible.
		if(dataLoaded && visible)
		{
			requestIntent.putExtra("from", "FragmentAction");
			requestIntent.putExtra("TYPE", 19);
			requestIntent.putExtra("page", currentPage );
			getActivity().sendBroadcast(requestIntent);	
		}
		super.onResume();
	};
	
	@Override
	public void onPause() {
		super.onPause();
	};
	
	/**
	 * Undoes onCreateView's registration and stops both repeating jobs, the banner auto-flow timer
	 * and the refreshTask loop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broadcastReceiver);
		listData.clear();
		viewFlow.stopAutoFlowTimer();
		handler.removeCallbacks(refreshTask);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	
		case R.id.action_toTop:
			listView.setSelection(0);
			break;
		}
	}
	
	/**
	 * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById;
	 * only BannerAdapter fills divider.
	 */
	static class ViewHolder
	{
		public ImageView image;
		public TextView title;
		public TextView signupNum;
		public TextView status;   //已结束/活动中/未开始
		public TextView runningStatus; //结束/剩余/开始
		public TextView restTime;
		public LinearLayout signupBackground;
		public LinearLayout divider;
	}
	
	/**
	 * Resends the shared request intent with whatever TYPE, page and from extras were put last.
	 */
	@Override
	public void setButtonClick(View v) {
		getActivity().sendBroadcast(requestIntent);
	}
	
	/**
	 * Binds listData rows; countdown text comes from the shared map by position, which here equals
	 * the item index.
	 */
	class ActionListAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<ActionItem> items;
        private HashMap<String, String>  statusTexts;
        public ActionListAdapter(Context context, ArrayList<ActionItem> items,HashMap<String, String>  statusTexts)
        {
            this.context = context;
            this.items = items;
            this.statusTexts = statusTexts;
        }

        public void refresh()
        {
        	this.notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return items.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.action_listview_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.action_listview_item_image);
                holder.restTime = (TextView) convertView.findViewById(R.id.action_listview_item_resttime);
                holder.runningStatus = (TextView) convertView.findViewById(R.id.action_listview_item_runningstatus);
                holder.signupBackground = (LinearLayout) convertView.findViewById(R.id.action_listview_item_signup_bg);
                holder.signupNum = (TextView) convertView.findViewById(R.id.action_listview_item_signupnum);
                holder.status = (TextView) convertView.findViewById(R.id.action_listview_item_status);
                holder.title = (TextView) convertView.findViewById(R.id.action_listview_item_title);
                View imageView = convertView.findViewById(R.id.action_listview_item_image);
                int side = MyApplication.screenShortSide;
                // Image height is the screen's short side divided by 2.7272727; e.g. a short side
                // of 1080 pixels gives a height of about 396.
                AppUtils.setViewSize(imageView, side, (int) (side / 2.7272727F));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final ActionItem item = items.get(position);
            
            holder.title.setText(item.getTitle());
            holder.signupNum.setText(item.getSignupNum()+"人已报名");
            
            // A status that is not a number stays -1 and matches no case below.
            int status = -1;
           try{
            	  status = Integer.parseInt(item.getStatus());
              }catch(Exception e){
            	  
              }
           
           if(item.getSignupFlag().equals("0")){
        	   holder.signupBackground.setVisibility(View.GONE);
           }else{
        	   holder.signupBackground.setVisibility(View.VISIBLE);
           }
            
            // Status 2 shows the start time, 3 the live countdown from statusTexts, and 4 the end
            // time.
            switch (status) {
			case 2:
				holder.runningStatus.setText("开始: ");
				holder.status.setText("未开始");
				holder.status.setVisibility(TextView.VISIBLE);
				holder.signupBackground.setBackgroundResource(R.drawable.action_signup_bg_running);
				holder.restTime.setText(item.getStartTime());
				
				break;
			case 3:
				holder.runningStatus.setText("剩余: ");
				holder.status.setText("活动中");
				holder.status.setVisibility(TextView.VISIBLE);
				holder.signupBackground.setBackgroundResource(R.drawable.action_signup_bg_running);
				holder.restTime.setText(statusTexts.get(position + ""));
				break;
			case 4:
				holder.runningStatus.setText("结束: ");
				holder.status.setText("已结束");
				holder.restTime.setText(item.getRegistrationTime());
				holder.signupBackground.setBackgroundResource(R.drawable.action_signup_bg_stop);
				holder.restTime.setText(item.getEndTime());
			default:
				break;
			}
            
            // The image view's tag holds the URL last requested for it, so a recycled row reloads
            // only when the item's image differs.
            if(!item.getImageUrl().equals(holder.image.getTag()))
            {
            	imageLoader.displayImage(item.getImageUrl(),holder.image,MyApplication.displayOptionsAlt);
                holder.image.setTag(item.getImageUrl());
            }
            // This position tag is how refreshTask finds the row's rest-time view each second.
            holder.restTime.setTag(position);
            convertView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Opens the detail screen with the item id only when a network is available;
					// otherwise it shows the disconnected toast.
					if(NetworkManager.isNetworkAvailable(app))
					{
						Intent intent = new Intent(getActivity(),ActionInfoActivity.class);
						intent.putExtra("aid", item.getId());
						startActivity(intent);
					}else
						AppUtils.showNetDisconnectedToast(getActivity());	
				}
            	
            });
            return convertView;
        }
    }
	
	//viewflow.adapter
	private class BannerAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<ActionItem> items;
		private HashMap<String, String>  statusTexts;

		public BannerAdapter(Context c,ArrayList<ActionItem> items,HashMap<String, String>  statusTexts)
		{
			this.context = c;
			this.items = items;
			this.statusTexts = statusTexts;
		}
		
		@Override
		public int getCount() {
			// With two or more items the carousel reports 100000 positions and maps each to an
			// item by modulo, so it can keep scrolling in one direction; with 0 or 1 item the real
			// count is used.
			return items.size() < 2 ? items.size() : 100000;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when there are no items.
			Object item = null;
			if(items.size() > 0)
			{
				position = position % items.size();
				item =  items.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.action_viewflow_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.action_listview_item_image);
				holder.restTime = (TextView) convertView.findViewById(R.id.action_listview_item_resttime);
				holder.runningStatus = (TextView) convertView.findViewById(R.id.action_listview_item_runningstatus);
				holder.signupBackground = (LinearLayout) convertView.findViewById(R.id.action_listview_item_signup_bg);
				holder.signupNum = (TextView) convertView.findViewById(R.id.action_listview_item_signupnum);
				holder.status = (TextView) convertView.findViewById(R.id.action_listview_item_status);
				holder.title = (TextView) convertView.findViewById(R.id.action_listview_item_title);
				holder.divider = (LinearLayout) convertView.findViewById(R.id.action_listview_item_divide);
				convertView.setTag(holder);
			}else
				holder = (ViewHolder) convertView.getTag();
			
			if(bannerData.size() != 0)
			{
				// Data and status keys use the position modulo the item count, so positions 0, 3
				// and 32766 all show item 0 when there are 3 items.
				final int pos = position %items.size();
				final ActionItem item = items.get(pos);
	            
	            final String  actionId = item.getId();
	            
	            holder.title.setText(item.getTitle());
	            holder.signupNum.setText(item.getSignupNum()+"人已报名");
	            
	            int status = -1;
	            try{
	            	  status = Integer.parseInt(item.getStatus());
	              }catch(Exception e){
	            	  
	              }
	            switch (status) {
				case 2:
					holder.runningStatus.setText("开始: ");
					holder.status.setText("未开始");
					holder.status.setVisibility(TextView.VISIBLE);
					holder.signupBackground.setBackgroundResource(R.drawable.action_signup_bg_running);
					holder.restTime.setText(item.getStartTime());
					break;
				case 3:
					holder.runningStatus.setText("剩余: ");
					holder.status.setText("活动中");
					holder.status.setVisibility(TextView.VISIBLE);
					holder.signupBackground.setBackgroundResource(R.drawable.action_signup_bg_running);
					holder.restTime.setText(statusTexts.get(pos + ""));
					break;
				case 4:
					holder.runningStatus.setText("结束: ");
					holder.status.setText("已结束");
					holder.restTime.setText(item.getRegistrationTime());
					holder.signupBackground.setBackgroundResource(R.drawable.action_signup_bg_stop);
					holder.restTime.setText(item.getEndTime());
				default:
					break;
				}
	            
	            if(!item.getImageUrl().equals(holder.image.getTag()))
	            {
	            	imageLoader.displayImage(item.getImageUrl(),holder.image,MyApplication.displayOptionsAlt);
	                holder.image.setTag(item.getImageUrl());
	            }
	            // The rest-time tag keeps the raw position, which is what refreshTask searches the
	            // ViewFlow for.
	            holder.restTime.setTag(position);
	            holder.divider.setVisibility(View.GONE);
	            // Unlike list rows, banner clicks open the detail screen without a network check.
	            convertView.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),ActionInfoActivity.class);
						intent.putExtra("aid", actionId);
						startActivity(intent);
					}
	            	
	            });
			}
			
			return convertView;
		}
	}
}
