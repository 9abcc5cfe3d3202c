/*
 * Shows one goods item: an image banner, title and price, and three stacked sections (properties,
 * stores, designs) inside one scroll view, with a floating tab bar that follows the section in
 * view. Data is requested by broadcasting three get-intents (from onResume, pull-to-refresh and
 * setButtonClick). FreshReceiver gets the results, copies data from the MyApplication object into
 * the local lists and notifies the adapters. Each adapter's notifyDataSetChanged sets its
 * section's height to the list's full height, and the resulting layout passes call adjustSpacer,
 * which records the section tops and appends a blank spacer so the last section can scroll up
 * under the tab bar. Collecting sends a broadcast when logged in, and otherwise opens login and
 * repeats the click when login returns result code 4.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.flyco.banner.widget.BaseBanner;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.common.SmallLoadingView;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.model.DesignSolution;
import com.velterix.model.GoodsDetail;
import com.velterix.model.PropertyItem;
import com.velterix.model.ShopInfo;
import com.velterix.network.NetworkManager;
import com.velterix.user.ConfirmDialog;
import com.velterix.user.LoginActivity;
import com.velterix.view.sliding.MyListView;
import com.velterix.view.sliding.MyScrollView;
import com.velterix.view.sliding.PullToRefreshView;
import com.velterix.view.sliding.SimpleImageBanner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements the banner page listener for the image counter, the click listener for the three tab
 * buttons, the scroll listener that pins the tab bar, and the pull-to-refresh header listener.
 */
public class GoodsInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, LoadingView.OnRetryListener, MyScrollView.ScrollListener, PullToRefreshView.HeaderRefreshListener {
	
	/**
	 * Registered in onCreate for five actions and unregistered in onDestroy.
	 */
	private FreshReceiver freshReceiver;
	
	private LinearLayout scrollContainer;
	
	/**
	 * Set from app.goodsDetail each time a successful goods-info result arrives.
	 */
	private GoodsDetail goods;
	
	/**
	 * Shared with PropertyAdapter, which shows these items two per row.
	 */
	private ArrayList<PropertyItem> properties;
	
	private PropertyAdapter propertyAdapter;

	private ListView propertyListView;
	
	private View propertyTab;
	
	private ArrayList<ShopInfo> stores;
	
	private StoreAdapter storeAdapter;
	
	private ListView storeListView;
	
	private ArrayList<DesignSolution> designs;
	
	private DesignAdapter designAdapter;

	private MyListView designListView;
	
	private View designTab;
	
	private TextView indicatorText;
	
	private View indicatorLayout;
	
	private ImageLoader imageLoader;

	/** 商品ID. */
	private String goodsId;
	
	private String partnerId;

	/**
	 * 商品标题
	 */
	private TextView titleView;
	
	/**商品价格*/
	private TextView priceView;

	/** 面板 */
	private SimpleImageBanner banner;

	/** 应用. */
	private MyApplication app;

	/** 滚动面板 */
	private MyScrollView scrollView;

	/** Tab单选组. */
	private RadioGroup tabGroup;

	/** 下滑栏时，滑块 */
	private ImageView slideView;

	/**
	 * Measured height of the tab bar, set in adjustSpacer; scroll targets subtract it so a
	 * section's top lands just below the bar.
	 */
	private int tabOffset;

	/**
	 * 悬浮Tab的布局
	 */
	private LinearLayout tabSuspendLayout, topTabLayout;

	private LoadingView loadingHelper;

	private SmallLoadingView storeLoadingHelper, designLoadingHelper;
	
	private View loadingView;

	private ImageButton backButton,collectionButton;

	private View storeFlag, designFlag;

	private PullToRefreshView refreshView;

	private RadioButton radioButton0;

	private RadioButton radioButton1;

	private RadioButton radioButton2;
	
	/**
	 * Its size (three) divides the screen's short side to give the slide's width in
	 * onWindowFocusChanged.
	 */
	private ArrayList<RadioButton> radioButtons;

	/**
	 * 面板中的URL
	 */
	private ArrayList<String> bannerUrls;

	private ArrayList<Intent> broadcastIntents;

	/**
	 * Decides the request onCollectClick sends: collect_type 0 when true, 1 when false; updated by
	 * showGoods and by collection results.
	 */
	private boolean collected = false;

	/**
	 * Lets the network-failure toast show once per refresh cycle; onRefresh sets it back to true.
	 */
	private boolean showError = true;

	/**
	 * Makes the sizing in onWindowFocusChanged run only on the first focus, when views have been
	 * measured.
	 */
	private boolean firstFocus = true;

	/** 为true时，属性Tab布局完成后重新计算底部间隔 */
	private boolean pendingScroll = false;

	/**
	 * Its length (three) divides the screen's short side to get the slide width in animateSlide.
	 */
	public int[] radioIds = {
			R.id.goodsinfo_radio0,
			R.id.goodsinfo_radio1,
			R.id.goodsinfo_radio2
	};

	/**
	 * Built in onCreate and resent as a group by onResume, onRefresh and setButtonClick;
	 * onNewIntent rewrites only their goods_id extras.
	 */
	private Intent goodsInfoIntent, goodsStoreIntent, goodsDesignIntent;
	
	/**
	 * Measures a view outside the normal layout pass so adjustSpacer can read its full content
	 * height.
	 */
	private void measureView(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Passing a parent spec of 0 (UNSPECIFIED, size 0) gives an EXACTLY spec for a fixed width
		// and an UNSPECIFIED one for MATCH_PARENT or WRAP_CONTENT.
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int heightSpec;
		int lpHeight = p.height;
		// A positive fixed height is kept exactly; MATCH_PARENT, WRAP_CONTENT or 0 measure
		// unbounded, so the view reports the height its content needs.
		if (lpHeight > 0) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		view.measure(widthSpec, heightSpec);
	}

	/**
	 * Must run after setContentView and before any result broadcast arrives, because FreshReceiver
	 * writes into the lists and adapters created here.
	 */
	private void initViews() {
		
		bannerUrls = new ArrayList<String>();
		
		stores = new ArrayList<ShopInfo>();
		
		designs = new ArrayList<DesignSolution>();

		broadcastIntents = new ArrayList<Intent>();

		radioButtons = new ArrayList<RadioButton>();
		
		properties = new ArrayList<PropertyItem>();

		indicatorLayout = findViewById(R.id.goodsinfo_indication_relayout);

		indicatorText = (TextView) findViewById(R.id.goodsinfo_indication_text);

		scrollContainer = (LinearLayout) findViewById(R.id.goodsinfo_scrollView_lLayout);

		storeFlag = findViewById(R.id.goodsinfo_store_flag);
		designFlag = findViewById(R.id.goodsinfo_design_flag);

		collectionButton = ((ImageButton) findViewById(R.id.goodsinfo_collection));

		refreshView = (PullToRefreshView) findViewById(R.id.goodsinfo_pull_refresh_view);

		loadingView = findViewById(R.id.goodsinfo_loading_view);
		loadingHelper = new LoadingView(loadingView);

		backButton = ((ImageButton) findViewById(R.id.goodsinfo_back));

		scrollView = (MyScrollView) findViewById(R.id.goodsinfo_scroll);

		tabSuspendLayout = (LinearLayout) findViewById(R.id.goodsinfo_tab_suspend);

		topTabLayout = (LinearLayout) findViewById(R.id.top_goodsinfo_tab_suspend);

		slideView = (ImageView) topTabLayout
				.findViewById(R.id.goodsinfo_slide);

		tabGroup = (RadioGroup) topTabLayout
				.findViewById(R.id.goodsinfo_radioGrp);

		banner = (SimpleImageBanner) findViewById(R.id.goodsinfo_viewflow);

		titleView = (TextView) findViewById(R.id.goodsinfo_title);
		
		priceView = (TextView) findViewById(R.id.goodsinfo_price);

		radioButton0 = (RadioButton) topTabLayout
				.findViewById(R.id.goodsinfo_radio0);
		radioButton1 = (RadioButton) topTabLayout
				.findViewById(R.id.goodsinfo_radio1);
		radioButton2 = (RadioButton) topTabLayout
				.findViewById(R.id.goodsinfo_radio2);

		radioButton0.setOnClickListener(this);
		radioButton1.setOnClickListener(this);
		radioButton2.setOnClickListener(this);
		
		radioButtons.add(radioButton0);
		radioButtons.add(radioButton1);
		radioButtons.add(radioButton2);
		
		propertyTab = findViewById(R.id.goodsinfo_tab1_property);
		propertyListView = (ListView) propertyTab.findViewById(R.id.goodsinfo_tab1_myListView);
		propertyListView.setFocusable(false);
		propertyAdapter = new PropertyAdapter(GoodsInfoActivity.this, properties);
		propertyListView.setAdapter(propertyAdapter);

		// Runs adjustSpacer once on the next layout of the property section while pendingScroll is
		// true, then clears the flag.
		propertyTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if(pendingScroll) {
					adjustSpacer();
					pendingScroll = false;
				}
			}
		});
		
		storeTab = findViewById(R.id.goodsinfo_tab2_store);
		storeListView = (ListView) storeTab.findViewById(R.id.goodsinfo_tab2_myListView);
		// Local variable that hides the loadingView field; it is reused for the design section's
		// loading view below.
		View loadingView = storeTab.findViewById(R.id.goodsinfo_tab2_loadingView);
		storeLoadingHelper = new SmallLoadingView(loadingView);
		storeListView.setFocusable(false);
		storeAdapter = new StoreAdapter(GoodsInfoActivity.this, stores);
		storeListView.setAdapter(storeAdapter);

		designTab = findViewById(R.id.goodsinfo_tab3_design);
		designListView = (MyListView) designTab.findViewById(R.id.goodsinfo_tab3_myListView);
		loadingView = designTab.findViewById(R.id.goodsinfo_tab3_loadingView);
		designLoadingHelper = new SmallLoadingView(loadingView);
		designListView.setFocusable(false);
		designAdapter = new DesignAdapter(GoodsInfoActivity.this, designs);
		designListView.setAdapter(designAdapter);
		designListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				
				// Stores the tapped design in the application object and passes its solution
				// number as an extra to the design screen.
				app.currentScene = designs.get(pos);
				
				Intent intent = new Intent(GoodsInfoActivity.this, DesignInfoActivity.class);
				intent.putExtra("design_solution_no", designs.get(pos).getSolutionNo());
				startActivity(intent);
				
			}
		});

		refreshView.setOnHeaderRefreshListener(this);
		loadingHelper.setRetryListener(this);

		banner.setOnItemClickL(new BaseBanner.OnItemClickL() {

			@Override
			public void onItemClick(int position) {

				Intent intent = new Intent(GoodsInfoActivity.this,
						GoodsThumbsActivity.class);
				// A looping banner can report a position past the image count; the modulo maps it
				// into range, e.g. position 7 with 3 URLs opens image 1.
				intent.putExtra("position", position % bannerUrls.size());
				
				// The thumbs screen gets the URL list through the shared application object, so it
				// is replaced with this goods' images before launch.
				app.thumbsImageUrls.clear();
				app.thumbsImageUrls.addAll(bannerUrls);
				
				startActivity(intent);

			}
		});
		banner.setOnPageChangeListener(this);

		scrollView.setOnScrollListener(this);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}
		});
		
		collectionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				onCollectClick();
				
			}
		});
		
		// Maps the checked button id to a tab index 0 to 2 and slides the indicator from lastTab
		// to it.
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checked) {
				
				switch(checked) {
				
				case R.id.goodsinfo_radio0:
					currentTab = 0;
					break;
				case R.id.goodsinfo_radio1:
					currentTab = 1;
					break;
				case R.id.goodsinfo_radio2:
					currentTab = 2;
					break;
				}
				
				// While the full-page loading view shows, the slide is not moved and lastTab keeps
				// its old value, so the next animation starts from where the slide actually sits.
				if(!loadingHelper.isVisible()) {
					
					animateSlide(currentTab, slideView);
					
					lastTab = currentTab;
					
				}
				
			}
		});

	}

	/**
	 * Needs a network connection first. A logged-in user, read from the "keeconfig" preferences,
	 * sends a collect or uncollect broadcast whose outcome arrives as the collection fresh action.
	 * Otherwise LoginActivity opens with request code 4, and onActivityResult calls this again
	 * when it returns result code 4.
	 */
	private void onCollectClick() {

		if (!NetworkManager.isNetworkAvailable(app)) {
			AppUtils.showNetDisconnectedToast(getApplicationContext());
			return;
		}

		SharedPreferences preferences = getSharedPreferences("keeconfig", MODE_PRIVATE);
		boolean isLogined = preferences.getBoolean("isLogined", false);

		if (isLogined) {
			Intent intent = new Intent(
					"keeshow.get.goodscollection.broadcast.action");
			
			if(collected) {
				intent.putExtra("collect_type", 0);
			} else {
				intent.putExtra("collect_type", 1);
			}
			
			intent.putExtra("goods_id", goodsId);
			sendBroadcast(intent);
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("login_transfor", 4);
			startActivityForResult(intent, 4);
		}
		
	}
	
	/**
	 * Gives the banner area the full short-side width and a height of width / 1.223103, e.g. 1080
	 * px gives 883 px. Then calls adjustSpacer, because the new banner height moves every section
	 * top.
	 */
	public void resizeBanner() {
		
		View layout = findViewById(R.id.goodsinfo_viewflow_ralayout);
		
		/* 计算出banner的长度比例值. */
		int innerWidth = MyApplication.screenShortSide;
		int innerHeight = (int) (innerWidth / 1.223103f);

		AppUtils.setViewSize(layout, innerWidth, innerHeight);
		
		adjustSpacer();
		
	}

	/** ----------------TAB滑块------------------ */

	/**
	 * 根据滚动位置,设置选中Tab项,并移动悬浮Tab布局
	 * 
	 * @param y
	 */
	@Override
	public void onScrolled(int y) {
		
		int childTop = Math.max(y, tabSuspendLayout.getTop());
		
		topTabLayout.layout(0, childTop, topTabLayout.getWidth(), childTop + topTabLayout.getHeight());
		
		int scrollY = y + tabOffset;
		
		// At 0 or below, no tab is changed.
		if(scrollY > 0) {
			
			if(scrollY < storeTop) {
				radioButton0.setChecked(true);
			} else if(scrollY >= storeTop && scrollY < designTop) {
				radioButton1.setChecked(true);
			} else if(scrollY >= designTop) {
				radioButton2.setChecked(true);
			}
			
		}
		
	}

	/**
	 * Index the slide animation starts from; updated only after an animation runs.
	 */
	private int lastTab = 0;
	private int currentTab = 0;
	
	/**
	 * Slide width is the smaller screen side divided by three; the slide moves from lastTab *
	 * width to tab * width, e.g. 360 px tabs from 0 to 2 move 0 to 720. fillAfter keeps it at the
	 * end, and the caller updates lastTab.
	 */
	public void animateSlide (int tab, View view) {
		
		int slideWidth;
		
		if(MyApplication.screenShortSide < MyApplication.screenLongSide) {
			slideWidth = MyApplication.screenShortSide / radioIds.length;
		} else {
			slideWidth = MyApplication.screenLongSide / radioIds.length;
		}
		
		final TranslateAnimation tAnim = new TranslateAnimation(
				lastTab * slideWidth, slideWidth  * tab, 0, 0);
		
		tAnim.setFillAfter(true);
		tAnim.setDuration(MyApplication.slideSpan);
		
		view.startAnimation(tAnim);
		
	}
	
	/**
	 * A null goods skips the title and price, but the collection state and icon are still updated
	 * from the static request code left by the last request.
	 */
	public void showGoods(GoodsDetail goods) {

		if (goods != null) {

			titleView.setText(goods.getTitle());
			
			String lowestPrice = AppUtils.formatMoney(goods.getLowestPrice());
			String highestPrice = AppUtils.formatMoney(goods.getMaxPrice());
			
			// Equal formatted prices show one price; otherwise they show a range of lowest price
			// to highest price.
			if(lowestPrice.equals(highestPrice)) {
				priceView.setText("¥ " + highestPrice);
			} else {
				priceView.setText("¥ " + lowestPrice + "~" + highestPrice);
			}
		}
		
		// 0 means collected. 9996 also opens a dialog whose confirm starts LoginActivity. Any
		// other code means not collected.
		if (NetworkManager.requestCode == 0) {
			collected = true;
		}else if (NetworkManager.requestCode == 9996) {
			collected = false;
			final ConfirmDialog dialog = AppUtils.createLogoutDialog(GoodsInfoActivity.this);
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void onCancel() {
					dialog.dismiss();
				}
				
				@Override
				public void onConfirm() {
					Intent intent = new Intent(getApplicationContext(),LoginActivity.class);  
					startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.show();
			collectionButton.setImageResource(R.drawable.designinfo_collection_selected);
		} else {
			collected = false;
		}
	
		// The icon is always set again here, so the icon matches collected on return.
		if (collected) {
			collectionButton.setImageResource(R.drawable.designinfo_collection_button_p);
		} else {
			collectionButton.setImageResource(R.drawable.designinfo_collection_selected);
		}
		
	}
	
	/**
	 * Allows one new failure toast and resends all three requests; the header is completed or
	 * reset when the goods-info result arrives.
	 */
	@Override
	public void onRefresh(PullToRefreshView view) {

		showError = true;
		
		sendBroadcast(goodsInfoIntent);

		sendBroadcast(goodsStoreIntent);

		sendBroadcast(goodsDesignIntent);
		
	}

	/**
	 * Section tops by tab index, copied in adjustSpacer and used as scroll targets in onClick.
	 */
	private int tabOffsets[] = {0, 0, 0};
	
	/**
	 * Compared with the scroll position in onScrolled to pick the checked tab.
	 */
	private int propertyTop, storeTop, designTop;

	/**
	 * Blank view added at the end of the scroll content; null while no spacer is needed.
	 */
	private LinearLayout spacerLayout;
	
	private View storeTab;
	
	/**
	 * Records the section tops and the tab bar height. Then it checks whether the design section
	 * fills the screen below the title bar, tab bar and design flag. If not, the spacer makes up
	 * the gap so the design section can still scroll up to the tab bar. E.g. screen 1920, tab bar
	 * 100, flag 60, title 140 leave 1620; a 900 px design section gets a 720 px spacer.
	 */
	public void adjustSpacer() {

		propertyTop = propertyTab.getTop();
		storeTop = storeFlag.getTop();
		designTop = designFlag.getTop();
		
		tabOffset = tabSuspendLayout.getMeasuredHeight();
		
		tabOffsets[0] = propertyTop;
		tabOffsets[1] = storeTop;
		tabOffsets[2] = designTop;
		
		// Measured unbounded here, so the height is the content height even if layout params have
		// capped it.
		measureView(designTab);
		
		int designTabHeight = designTab.getMeasuredHeight();
		int titleBarHeight = findViewById(R.id.RelativeLayout1).getMeasuredHeight();
		int tabBarHeight = tabOffset;
		int flagTabHeight = designFlag.getMeasuredHeight();
		int screenHeight = MyApplication.screenLongSide;
		
		int spaceHeight = screenHeight  - tabBarHeight - flagTabHeight - titleBarHeight;
		
		if (designTabHeight < spaceHeight) {
			
			int spacerHeight = spaceHeight - designTabHeight;

			// The spacer is created when missing and later only resized, so repeated layouts never
			// add a second one.
			if (spacerLayout == null) {
				spacerLayout = new LinearLayout(this);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						spacerHeight);
				
				spacerLayout.setLayoutParams(params);
				
				spacerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				scrollContainer.addView(spacerLayout);
			} else if (spacerLayout.getLayoutParams().height != spacerHeight) {
				// Resized only on a change: setLayoutParams lays out again, which calls this again.
				ViewGroup.LayoutParams layParams = spacerLayout
						.getLayoutParams();
				layParams.height = spacerHeight;
				spacerLayout.setLayoutParams(layParams);
			}
			
		} else {
			
			// Once the design section is tall enough, the spacer is dropped and a new one is
			// created if it is needed again.
			scrollContainer.removeView(spacerLayout);
			spacerLayout = null;
			
		}
		
	}

	/**
	 * One receiver handles all five actions by comparing the action string. The 9996 check runs
	 * first, for any action.
	 */
	private class FreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (NetworkManager.requestCode == 9996) {
				final ConfirmDialog dialog = AppUtils.createLogoutDialog(GoodsInfoActivity.this);
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
					
					@Override
					public void onCancel() {
						dialog.dismiss();
					}
					
					@Override
					public void onConfirm() {
						Intent intent = new Intent(getApplicationContext(),LoginActivity.class);  
						startActivity(intent);
						dialog.dismiss();
					}
				});
				
				dialog.show();
				collectionButton.setImageResource(R.drawable.designinfo_collection_selected);
			}
			// Goods-info result: on success it fills title, price, banner and properties from
			// app.goodsDetail, hides the page loading view and completes the pull header.
			if (intent.getAction().equals(
					"keeshow.to.goodsinfo.fresh.broadcast.action")) {
				boolean ret = intent.getBooleanExtra("result", false);
				if (ret) {
					
					goods = app.goodsDetail;
					
					// An empty id means no goods; the no-goods dialog replaces the page and
					// nothing else is filled.
					if(goods.getId().equals("")) {
						showNoGoods();
						return;
					}
					
					showGoods(goods);
					
					bannerUrls.clear();
					bannerUrls.addAll(goods.getImageUrls());

					properties.clear();
					properties.addAll(goods.getProperties());
					propertyAdapter.notifyDataSetChanged();
					
					// With one image, looping and auto-scroll are turned off; with none, the page
					// counter is hidden and the banner gets no source.
					if(bannerUrls.size() > 0) {
						banner.setSource(bannerUrls);
						indicatorText.setText("1/" + bannerUrls.size());

						if(bannerUrls.size() == 1) {
							banner.setCanLoop(false);
							banner.setAutoScrollEnable(false);
						} else {
							banner.setCanLoop(true);
							banner.setAutoScrollEnable(true);
						}
						
						banner.startScroll();
					} else {
						indicatorLayout.setVisibility(View.GONE);
					}

					loadingHelper.setVisible(false);

					refreshView.onRefreshComplete("更新于:" + new Date().toLocaleString());
					
				} else {
					// On failure the page shows its failed state, the toast shows at most once
					// until the next refresh, and the pull header is reset.
					loadingHelper.showFailed();

					if (showError) {
						AppUtils.showNetDisconnectedToast(GoodsInfoActivity.this);
						showError = false;
					}

					refreshView.resetHeader();
				}
			}

			// Store result: an empty list shows the section's own empty view. adjustSpacer runs
			// because the store section's new height moves the design section's top.
			if (intent.getAction().equals(
					"keeshow.to.goodsstore.fresh.broadcast.action")) {
				
				boolean ret = intent.getBooleanExtra("result", false);

				if (ret) {
					stores.clear();
					stores.addAll(app.shops);
					storeAdapter.notifyDataSetChanged();

					if (stores.size() == 0) {
						storeLoadingHelper.setVisible(true);
						storeLoadingHelper.showEmpty();
					} else {
						storeLoadingHelper.setVisible(false);
					}

				} else {
					storeLoadingHelper.showError();
				}

				adjustSpacer();
			}

			// Design result: the adapter resizes the design section, and the layout this causes
			// reaches the global layout listener from onCreate, which calls adjustSpacer.
			if (intent.getAction().equals(
					"keeshow.to.goodsdesign.fresh.broadcast.action")) {
				
				boolean ret = intent.getBooleanExtra("result", false);

				if (ret) {
					designs.clear();
					designs.addAll(app.designList);
					designAdapter.notifyDataSetChanged();

					if (designs.size() == 0) {
						designLoadingHelper.setVisible(true);
						designLoadingHelper.showEmpty();
					} else {
						designLoadingHelper.setVisible(false);
					}
				} else {
					designLoadingHelper.showError();
				}
			}
			
            // Collection result: type 0 (uncollected) and type 1 (collected) each update the icon,
            // a toast and collected. Other types change nothing.
            if(intent.getAction().equals("keeshow.to.goodscollection.fresh.broadcast.action")) {
            	
            	boolean result = intent.getBooleanExtra("result", false);
            	int collectType = intent.getIntExtra("collect_type", -1);
            	
            	if(result) {

            		switch(collectType) {
            		
            		case 0:
            			collectionButton.setImageResource(R.drawable.designinfo_collection_selected);
            			AppUtils.showToastAt(getApplicationContext(), "取消收藏", Gravity.CENTER, 0.5);
            			collected = false;
            			break;
            		case 1:
            			collectionButton.setImageResource(R.drawable.designinfo_collection_button_p);
            			AppUtils.showToastAt(getApplicationContext(), "收藏成功", Gravity.CENTER, 0.5);
            			collected = true;
            			break;
            		}
            		
            	} else {
					
            		// On a failed request with code 9994, no failure toast is shown.
            		if (NetworkManager.requestCode == 9994) {
						
						return;
						
					}
					
					AppUtils.showToastAt(getApplicationContext(), "收藏失败", Gravity.CENTER, 0.5);
					
					
				}
            	
            }

			// This action closes the screen.
			if (intent.getAction().equals(
					"keeshow.transfer.broadcast.action")) {
				finish();
			}
			
		}

	}
	
	/**
	 * Hides the page and shows a dialog that cannot be closed by touching outside or by Back;
	 * confirm closes the screen.
	 */
	public void showNoGoods() {
		
		refreshView.setVisibility(View.INVISIBLE);
		
		final ConfirmDialog dialog = new ConfirmDialog(this, R.style.FullHeightDialog, R.string.none_goods, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			
        	@Override
			public void onCancel() {
				dialog.dismiss();
			}
        	
        	@Override
			public void onConfirm() {
        		finish();
				dialog.dismiss();
			}
		});
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch(keyCode){
				
				// Consuming Back keeps the dialog open until a button is pressed.
				case KeyEvent.KEYCODE_BACK:
					return true;
				default:
					return false;
				
				}
			}
		});
        
        
	}
	

	/**
	 * Result code 4 from login repeats the collect click; the request code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 4) {
			onCollectClick();
		}
	}

	/**
	 * Scrolls so the tapped section's top sits just under the tab bar, keeping the horizontal
	 * scroll; e.g. store top 1200 and bar 100 scroll to 1100. The scroll callback then confirms
	 * the checked tab.
	 */
	@Override
	public void onClick(View v) {
		
		int oldX = scrollView.getScrollX();
		
		switch(v.getId()) {
		
		case R.id.goodsinfo_radio0:
			radioButton0.setChecked(true);
			scrollView.scrollTo(oldX, tabOffsets[0] - tabOffset);
			break;
		case R.id.goodsinfo_radio1:
			radioButton1.setChecked(true);
			scrollView.scrollTo(oldX, tabOffsets[1] - tabOffset);
			break;
		case R.id.goodsinfo_radio2:
			radioButton2.setChecked(true);
			scrollView.scrollTo(oldX, tabOffsets[2] - tabOffset);
			break;
		}
		
	}
	
	/**
	 * A missing goods_id becomes "-1". The data is not requested here; onResume, which follows
	 * onCreate, sends the first requests.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		goodsId = getIntent().getStringExtra("goods_id");
		partnerId = getIntent().getStringExtra("partner_id");

		if(goodsId == null) {
			goodsId = "-1";
		}

		app = (MyApplication) getApplication();
		imageLoader = ImageLoader.getInstance();

		setContentView(R.layout.activity_goods_info);

		initViews();
		
		// Runs on every layout of the whole page, so the pinned tab bar and the spacer follow any
		// height change in the banner or the sections.
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				onScrolled(scrollView.getScrollY());
				adjustSpacer();
				
			}
		};
		
		findViewById(R.id.designinfo_parent_layout).getViewTreeObserver().addOnGlobalLayoutListener(listener);
		
		goodsInfoIntent = new Intent(
				"keeshow.get.goodsinfo.broadcast.action");
		
		LogUtil.error("yy", goodsId);
		
		goodsInfoIntent.putExtra("goods_id", goodsId);
		goodsInfoIntent.putExtra("partner_id", partnerId);

		goodsStoreIntent = new Intent(
				"keeshow.get.goodsstore.broadcast.action");
		goodsStoreIntent.putExtra("goods_id", goodsId);
		goodsStoreIntent.putExtra("partner_id", partnerId);
		broadcastIntents.add(goodsStoreIntent);

		goodsDesignIntent = new Intent(
				"keeshow.get.goodsdesign.broadcast.action");
		goodsDesignIntent.putExtra("goods_id", goodsId);
		goodsDesignIntent.putExtra("partner_id", partnerId);
		broadcastIntents.add(goodsDesignIntent);

		IntentFilter filter = new IntentFilter();
		
		freshReceiver = new FreshReceiver();

		filter.addAction("keeshow.to.goodsinfo.fresh.broadcast.action");
		filter.addAction("keeshow.to.goodsstore.fresh.broadcast.action");
		filter.addAction("keeshow.to.goodsdesign.fresh.broadcast.action");
		filter.addAction("keeshow.to.goodscollection.fresh.broadcast.action");
		filter.addAction("keeshow.transfer.broadcast.action");
		registerReceiver(freshReceiver, filter);

	}

	/**
	 * Unregisters the receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(freshReceiver);
		
		bannerUrls.clear();
		bannerUrls = null;

		broadcastIntents.clear();
		broadcastIntents = null;
	}

	/**
	 * Pauses the banner's auto-scroll once the view leaves the window.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(banner != null) {
			banner.pauseScroll();
		}
	}
	
	/**
	 * Reuses this screen for another goods id; only goods_id is replaced and partner_id keeps its
	 * old value. Calling onResume resends the three requests, then the page shows loading, scrolls
	 * to the top and moves the slide back to tab 0.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		goodsId = intent.getStringExtra("goods_id");
		
		goodsStoreIntent.putExtra("goods_id", goodsId);
		goodsInfoIntent.putExtra("goods_id", goodsId);
		goodsDesignIntent.putExtra("goods_id", goodsId);
		
		onResume();
		
		loadingHelper.setVisible(true);
		loadingHelper.showLoading();
		scrollView.scrollTo(0, 0);
		
		animateSlide(0, slideView);
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	/**
	 * Shows the 1-based image index over the count, e.g. page 0 of 4 images shows "1/4".
	 */
	@Override
	public void onPageSelected(int position) {
		
		indicatorText
		.setText((position + 1) + "/" + bannerUrls.size());
		
	}

	/**
	 * Runs after onCreate and again on every return to this screen, so each resume reloads all
	 * three sections.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		sendBroadcast(goodsInfoIntent);
		sendBroadcast(goodsStoreIntent);
		sendBroadcast(goodsDesignIntent);
	}

	/**
	 * On first focus, views have real sizes: the banner is sized, the spacer recomputed, tab 0
	 * checked, the page scrolled to the top and the slide set to one third of the short screen
	 * side.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(firstFocus) {
			
			resizeBanner();
			firstFocus = false;
			
			adjustSpacer();
			
			radioButton0.setChecked(true);
			scrollView.scrollTo(0, 0);
			
			int slideWidth;
			
			if(MyApplication.screenShortSide < MyApplication.screenLongSide) {
				slideWidth = MyApplication.screenShortSide / radioButtons.size();
			} else {
				slideWidth = MyApplication.screenLongSide / radioButtons.size();
			}
			
			android.view.ViewGroup.LayoutParams params = slideView
					.getLayoutParams();
			params.width = slideWidth;
			slideView.setLayoutParams(params);
		}

	}

	/**
	 * View holders keep the found child views in each row's tag, so recycled rows skip
	 * findViewById.
	 */
	private class DesignHolder {
		private TextView titleView;
		private TextView roomSizeView;
		private ImageView actionButton;
	}

	private class PropertyHolder {
		private View firstRow;
		private TextView firstProperty;
		private TextView firstValue;
		private View secondRow;
		private TextView secondProperty;
		private TextView secondValue;
	}
	
	private class StoreHolder {
		private TextView titleView;
		private TextView salePriceView;
		private TextView addressView;
		private ImageButton saleButton;
	}

	/**
	 * Resends the three data requests.
	 */
	@Override
	public void setButtonClick(View view){
		sendBroadcast(goodsInfoIntent);
		sendBroadcast(goodsStoreIntent);
		sendBroadcast(goodsDesignIntent);
	}
	
	/**
	 * Lists the design solutions in the third section; tapping a row is handled by the list's item
	 * click listener in initViews.
	 */
	private class DesignAdapter extends BaseAdapter {

		private ArrayList<DesignSolution> designs;

		private Context context;

		public DesignAdapter(Context context, ArrayList<DesignSolution> designs) {
			
			this.context = context;
			this.designs = designs;
			
		}

		@Override
		public int getCount() {
			return designs == null ? 0 : designs.size();
		}

		@Override
		public Object getItem(int position) {
			return designs == null ? null : designs.get(position);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			DesignHolder holder = null;

			if (convertView == null) {

				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new DesignHolder();

				convertView = inflater.inflate(
						R.layout.goodsinfo_tab3_listview_item, null);

				holder.titleView = (TextView) convertView
						.findViewById(R.id.goodsinfo_tab3_listview_item_title);
				holder.roomSizeView = (TextView) convertView
						.findViewById(R.id.goodsinfo_tab3_listview_item_roomsize);
				holder.actionButton = (ImageView) convertView
						.findViewById(R.id.goodsinfo_tab3_listview_item_button);

				convertView.setTag(holder);

			} else {

				holder = (DesignHolder) convertView.getTag();

			}

			final DesignSolution design = designs.get(position);

			if (design != null) {

				holder.titleView.setText(design.getTitle());
				
				// An empty area leaves the detail line blank; otherwise it reads rooms and halls,
				// style and area, e.g. "3室2厅 · 现代 · 120m²" for those values.
				if(design.getArea().equals("")) {
					holder.roomSizeView.setText("");
				} else {
					holder.roomSizeView.setText(design.getRooms() + design.getHalls() + " · " + design.getStyle() + " · " + design.getArea() + "m\u00B2");
				}

				// mode3d equal to 4097 picks the alternate button image.
				if(app.mode3d == 4097) {
					holder.actionButton.setImageResource(R.drawable.goodsinfo_tab3_listview_item_button_vr_bg_selected);
				} else {
					holder.actionButton.setImageResource(R.drawable.goodsinfo_tab3_listview_item_button_bg_selected);
				}
				
				// The listener is set again on each bind so a recycled row acts on its current
				// design.
				holder.actionButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AppUtils.cacheSceneThumbnail(GoodsInfoActivity.this, design, imageLoader);
					}
				});

			}
			
			return convertView;

		}
		
		/**
		 * The list sits inside a scroll view, so after each data change the section's height is
		 * set to the list's full height. A measured 0 leaves the height unchanged.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			int measuredHeight = AppUtils.fixListViewHeight(designListView);
			
			if(measuredHeight != 0) {
				ViewGroup.LayoutParams params = designTab.getLayoutParams();
				params.height = measuredHeight;
				
				designTab.setLayoutParams(params);
			}
			
		}

	}
	
	/**
	 * Lists the stores in the second section; rows are disabled, so they take no clicks.
	 */
	private class StoreAdapter extends BaseAdapter {

		private ArrayList<ShopInfo> stores;

		private Context context;
		
		/**
		 * Passed to AppUtils.recordItemHeightOnLayout together with each row and its position.
		 */
		private HashMap<Integer, Integer> positions;
		
		public StoreAdapter(Context context, ArrayList<ShopInfo> stores) {
			
			positions = new HashMap<Integer, Integer>();
			
			this.context = context;
			this.stores = stores;
			
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public int getCount() {
			return stores == null ? 0 : stores.size();
		}

		@Override
		public Object getItem(int position) {
			return stores == null ? null : stores.get(position);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			StoreHolder holder = null;

			if (convertView == null) {

				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new StoreHolder();

				convertView = inflater.inflate(R.layout.goodsinfo_tab2_listview_item, null);

				holder.titleView = (TextView) convertView
						.findViewById(R.id.goodsinfo_tab2_listview_item_title);
				holder.salePriceView = (TextView) convertView
						.findViewById(R.id.goodsinfo_tab2_listview_item_salePrice);
				holder.addressView = (TextView) convertView
						.findViewById(R.id.goodsinfo_tab2_listview_item_address);
				holder.saleButton = (ImageButton) convertView
						.findViewById(R.id.goodsinfo_tab2_listview_item_saleButton);
				// The sale button is hidden when a row is created, so its click listener is never
				// reachable.
				holder.saleButton.setVisibility(View.GONE);
				convertView.setTag(holder);

			} else {

				holder = (StoreHolder) convertView.getTag();

			}

			final ShopInfo shop = stores.get(position);

			if (shop != null) {

				String salePrice = AppUtils.formatMoney(shop.getSalePrice());
				
				holder.salePriceView.setText("¥ " + salePrice);
				
				holder.titleView.setText(shop.getName());
				holder.addressView.setText(shop.getAddress());

				holder.saleButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GoodsInfoActivity.this, ActionInfoActivity.class);
						intent.putExtra("aid", shop.getActionId());
						startActivity(intent);
					}
				});
				
			}
			
			AppUtils.recordItemHeightOnLayout(convertView, position, storeListView, positions);

			return convertView;
			
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			// Same height fix as the design section; the new height shifts the design section,
			// which adjustSpacer picks up.
			int measuredHeight = AppUtils.fixListViewHeight(storeListView);
			
			if(measuredHeight != 0) {
				ViewGroup.LayoutParams params = storeTab.getLayoutParams();
				params.height = measuredHeight;
				
				storeTab.setLayoutParams(params);
			}
			
		}

	}

	
	/**
	 * Shows the properties two per row in the first section.
	 */
	private class PropertyAdapter extends BaseAdapter {

		private Context context;

		private ArrayList<PropertyItem> properties;

		public PropertyAdapter(Context context, ArrayList<PropertyItem> properties) {
			this.context = context;
			this.properties = properties;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public int getCount() {
			
			if(properties == null) {
				return 0;
			}
			
			// Row count is half the item count rounded up, e.g. 5 items give 2 + 1 = 3 rows, and 0
			// items give 0.
			return properties.size() / 2 + properties.size() % 2;
		}

		@Override
		public Object getItem(int position) {
			return properties == null ? null : properties.get(position);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			PropertyHolder holder = null;

			if (convertView == null) {

				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new PropertyHolder();

				convertView = inflater.inflate(R.layout.goodsinfo_tab1_listview_item, null);

				holder.firstRow = convertView.findViewById(R.id.goodsinfo_tab1_item_listview_view_0);
				holder.firstProperty = (TextView) convertView.findViewById(R.id.goodsinfo_tab1_item_listview_property_0);
				holder.firstValue = (TextView) convertView.findViewById(R.id.goodsinfo_tab1_item_listview_value_0);
				holder.secondRow = convertView.findViewById(R.id.goodsinfo_tab1_item_listview_view_1);
				holder.secondProperty = (TextView) convertView.findViewById(R.id.goodsinfo_tab1_item_listview_property_1);
				holder.secondValue = (TextView) convertView.findViewById(R.id.goodsinfo_tab1_item_listview_value_1);
						
				convertView.setTag(holder);

			} else {

				holder = (PropertyHolder) convertView.getTag();

			}
			
			// The last row of an odd count shows only one item, and the second half is set
			// INVISIBLE so it keeps its space and the columns stay aligned; e.g. with 5 items, row
			// 2 shows item 4.
			if(position == properties.size() / 2 + properties.size() % 2 - 1 && properties.size() % 2 != 0) {
				PropertyItem firstItem = properties.get(position * 2);
			
				holder.firstProperty.setText(firstItem.getName() + "\t:\t");
				holder.firstValue.setText(firstItem.getValue());
				holder.secondRow.setVisibility(View.INVISIBLE);
				
			} else {
				
				// Other rows show items 2p and 2p + 1, e.g. row 1 shows items 2 and 3.
				PropertyItem firstItem = properties.get(position * 2);
				PropertyItem secondItem = properties.get(position * 2 + 1);
				
				holder.firstProperty.setText(firstItem.getName() + "\t:\t");
				holder.firstValue.setText(firstItem.getValue());
				
				holder.secondProperty.setText(secondItem.getName() + "\t:\t");
				holder.secondValue.setText(secondItem.getValue());
				
				holder.secondRow.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			
			int measuredHeight = AppUtils.fixListViewHeight(propertyListView);
			
			if(measuredHeight != 0) {
				ViewGroup.LayoutParams params = propertyTab.getLayoutParams();
				// The section pads the list, so its padding is added to the list's height.
				params.height = measuredHeight + propertyTab.getPaddingBottom() + propertyTab.getPaddingTop();
				
				propertyTab.setLayoutParams(params);
			}
			
		}
		
		/**
		 * Together with areAllItemsEnabled, this makes property rows not clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

	}
	
}
