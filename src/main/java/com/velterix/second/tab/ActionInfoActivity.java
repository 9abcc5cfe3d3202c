/*
 * Shows one activity, chosen by the "aid" intent extra, as an info section plus a list of related
 * goods, with a floating two-tab bar that tracks the scroll position. Data is requested by sending
 * two broadcasts on resume, on pull-to-refresh and on retry; ActionInfoReceiver takes the result
 * broadcasts, copies the lists held by MyApplication and binds them. Once action data arrives,
 * refreshTask calls bindAction every second, and each call steps serverTime forward and recomputes
 * the sign-up and activity status text. updateSpacer measures the sections, and onScrolled and
 * onClick use those offsets to pin the tab bar and to jump to a section.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.model.ActionItem;
import com.velterix.model.GoodsItem;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.user.ConfirmDialog;
import com.velterix.user.LoginActivity;
import com.velterix.view.sliding.MyScrollView;
import com.velterix.view.sliding.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 活动详情界面
 */
public class ActionInfoActivity extends BaseActivity implements
		View.OnClickListener, LoadingView.OnRetryListener, MyScrollView.ScrollListener,
		PullToRefreshView.HeaderRefreshListener {

	/**
	 * The negative states are compared with ActionItem.getState(), which updateStatus may set to
	 * STATE_ENDED or STATE_NOT_STARTED. They are also stored in signUpState, which onClick
	 * switches on to pick a toast or open sign-up.
	 */
	private final int STATE_SIGNED_UP = -4;
	private final int STATE_ENDED = -3;
	private final int STATE_NOT_STARTED = -2;
	private final int STATE_FULL = -1;
	private final int STATE_OPEN = 0;
	/**
	 * Any sign-up flag other than this value hides the sign-up button and its background in
	 * bindAction.
	 */
	private final String ON_FLAG = "1";
	/**
	 * Measured height of the in-flow tab bar, set in updateSpacer. Scroll targets subtract it so a
	 * section heading lands just below the pinned bar, and onScrolled adds it before comparing
	 * against goodsTop.
	 */
	private int tabHeight = 0;

	/**
	 * Limits the network error toast to one per load cycle. onRefresh sets it back to true, and
	 * the first failure clears it.
	 */
	private boolean shouldShowError = true;
	/**
	 * The loading overlay is hidden only when both this flag and goodsLoaded are true, so the two
	 * results may arrive in either order.
	 */
	private boolean actionLoaded = false;
	private boolean goodsLoaded = false;
	/**
	 * Set when action data arrives. The one-shot layout listener on tab1Content waits for it, so
	 * the spacer is measured after the new text has been laid out.
	 */
	private boolean dataReady = false;

	/**
	 * Used as the "aid" extra of both request broadcasts; it stays "-1" when the launching intent
	 * has no "aid".
	 */
	private String actionId = "-1";
	private int signUpState = STATE_OPEN;
	private int lastTab = 0;
	private int selectedTab = 0;

	private Handler handler;
	private LayoutInflater inflater;
	private MyApplication app;
	private ImageLoader imageLoader;

	private ActionInfoReceiver receiver;
	private Intent infoIntent;
	private Intent goodsIntent;

	private ArrayList<Intent> requestIntents;
	private ArrayList<RadioButton> tabButtons;
	private ArrayList<GoodsItem> goodsList;
	private LinearLayout tabLayout;
	private LinearLayout scrollContent;
	private LinearLayout spacerLayout;

	private PullToRefreshView refreshView;
	private View loadingView;
	private LoadingView loadingHelper;

	private MyScrollView scrollView;

	private ImageView slideImage;
	private LinearLayout tabSuspend;
	private LinearLayout topTabSuspend;
	private RadioButton radioButton0, radioButton1;

	private View goodsFlag;
	private View tab2Goods;
	private View tab1Content;

	private ActionItem action;
	private GoodsAdapter goodsAdapter;
	private ListView goodsListView;

	private View signupBg;

	private ImageButton phoneButton;
	private Button signupButton;

	private TextView majorContentText;

	private TextView address;
	private TextView endTime;
	private TextView script;
	private TextView signEndTime;
	private TextView signUpNum;
	private TextView startTime;
	private TextView storeName;
	private TextView status;
	private ImageView image;

	private ImageView backButton;
	private View rootView;
	private RadioGroup tabGroup;
	/**
	 * Nothing in this class sets this to false, so the sizing block in onWindowFocusChanged runs
	 * on every focus change.
	 */
	private boolean needsLayout = true;
	private HashMap<String, String> signedUpMap;
	private Runnable refreshTask = null;
	/**
	 * Current server time in milliseconds. It stays -1 until a positive NetworkManager.serverTime
	 * arrives, and every updateStatus call adds 1000 to it.
	 */
	private long serverTime = -1L;
	private StringBuilder statusBuilder;
	/**
	 * Every date string from ActionItem is parsed with this pattern; a string that does not match
	 * throws, and the surrounding catch in updateStatus swallows it.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Scroll targets for the two tabs: index 0 is the top of the info content and index 1 is the
	 * top of the goods header, both filled in by updateSpacer.
	 */
	private int[] tabOffsets = new int[] { 0, 0 };
	private int tabTop = 0;
	private int goodsTop = 0;

	/**
	 * Caches the row's child views and is stored as the row's tag, so a recycled row skips the
	 * findViewById calls.
	 */
	private class GoodsViewHolder {
		private ImageView image;
		private TextView store;
		private TextView title;
		private TextView price;
		private ImageButton button;
		private ImageView actionMark;
		private ImageView saleMark;
		private TextView originPrice;
		private View originView;
	}

	/**
	 * While NetworkManager.requestCode is 9996, every broadcast only raises the logout dialog, and
	 * none of the three result actions is handled.
	 */
	private class ActionInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// 9996: 登录状态失效，提示重新登录
			if (NetworkManager.requestCode == 9996) {
				final ConfirmDialog dialog = AppUtils
						.createLogoutDialog(ActionInfoActivity.this);
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

					@Override
					public void onConfirm() {
						Intent intent = new Intent(getApplicationContext(),
								LoginActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}

					@Override
					public void onCancel() {
						dialog.dismiss();
					}
				});
				dialog.show();

			} else {
				if ("keeshow.to.actiongoods.broadcast.action".equals(intent
						.getAction())) {
					// The adapter was built around goodsList itself, so refilling this same list
					// and notifying is enough for the ListView to show the new rows.
					if (intent.getBooleanExtra("result", false)) {
						goodsList.clear();
						goodsList.addAll(app.goodsItems);
						goodsAdapter.notifyDataSetChanged();

						// With no goods, the goods header, the goods list and both floating tab
						// bars are hidden and the plain tabLayout is shown; a non-empty list
						// reverses all five.
						if (goodsList.size() == 0) {
							goodsFlag.setVisibility(View.GONE);
							tab2Goods.setVisibility(View.GONE);
							tabLayout.setVisibility(View.VISIBLE);
							topTabSuspend.setVisibility(View.GONE);
							tabSuspend.setVisibility(View.GONE);
						} else {
							tabLayout.setVisibility(View.GONE);
							topTabSuspend.setVisibility(View.VISIBLE);
							tabSuspend.setVisibility(View.VISIBLE);
							goodsFlag.setVisibility(View.VISIBLE);
							tab2Goods.setVisibility(View.VISIBLE);
						}

						goodsLoaded = true;

						if (goodsLoaded && actionLoaded) {
							loadingHelper.setVisible(false);
						}

					} else {
						// On failure the loading view switches to its retry state, and the toast
						// appears only if shouldShowError is still true.
						loadingHelper.showFailed();

						if (shouldShowError) {
							AppUtils
									.showNetDisconnectedToast(ActionInfoActivity.this);
							shouldShowError = false;

						}
					}

					// Goods visibility and list height have just changed, which moves goodsTop and
					// the space left below, so offsets and spacer are recomputed.
					updateSpacer();

				}

				if ("keeshow.to.setactiondata.broadcast.action".equals(intent
						.getAction())) {

					if (intent.getBooleanExtra("result", false)) {
						dataReady = true;
						// Only the first item is used. The stored serverTime is replaced only by a
						// positive value; otherwise the locally advanced clock keeps running.
						if (app.actionInfoItems.size() > 0) {
							action = app.actionInfoItems.get(0);
							if (NetworkManager.serverTime > 0) {
								serverTime = NetworkManager.serverTime;
							}
						} else {
							// No such activity: the content and button are hidden and a dialog is
							// shown that cannot be closed by an outside touch. Confirming it
							// finishes the activity.
							scrollView.setVisibility(View.INVISIBLE);
							signupButton.setVisibility(View.INVISIBLE);
							final ConfirmDialog dialog = new ConfirmDialog(
									ActionInfoActivity.this,
									R.style.FullHeightDialog,
									R.string.none_action, false);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
							dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

								@Override
								public void onConfirm() {
									finish();
									dialog.dismiss();
								}

								@Override
								public void onCancel() {
									dialog.dismiss();
								}
							});
							dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface arg0,
										int keyCode, KeyEvent arg2) {
									// Returning true consumes the back key, so the dialog can only
									// be closed through its own buttons.
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										return true;
									} else {
										return false;
									}

								}
							});
						}

						actionLoaded = true;

						if (goodsLoaded && actionLoaded) {
							loadingHelper.setVisible(false);
						}
						// When the list was empty, action may still be null here; bindAction then
						// only runs updateStatus, whose catch absorbs the null access.
						bindAction(action, true);

						// Any pending tick is removed before posting, so a repeated refresh does
						// not start a second chain of self-reposting one-second ticks.
						handler.removeCallbacks(refreshTask);
						handler.postDelayed(refreshTask, 1000);
						refreshView
								.onRefreshComplete("更新于:" + new Date().toLocaleString());
					} else {
						if (shouldShowError) {
							AppUtils
									.showNetDisconnectedToast(ActionInfoActivity.this);
							shouldShowError = false;
						}
						loadingHelper.showFailed();
						refreshView.resetHeader();
					}
				}
				// The transfer action closes this screen whether or not any result flag is set.
				if (intent.getAction().equals(
						"keeshow.transfer.broadcast.action")) {
					finish();
				}
			}

		}
	}

	/**
	 * The lists are created before any view, because GoodsAdapter is built around goodsList. The
	 * tab radio buttons and the slide image are looked up inside topTabSuspend, the floating copy
	 * of the tab bar.
	 */
	private void initViews() {

		goodsList = new ArrayList<GoodsItem>();
		requestIntents = new ArrayList<Intent>();
		tabButtons = new ArrayList<RadioButton>();
		statusBuilder = new StringBuilder();

		goodsFlag = findViewById(R.id.actioninfo_goods_flag);

		scrollContent = (LinearLayout) findViewById(R.id.actioninfo_scrollView_lLayout);

		refreshView = (PullToRefreshView) findViewById(R.id.actioninfo_pull_refresh_view);

		tabLayout = (LinearLayout) findViewById(R.id.actioninfo_tab_Llyout);

		scrollView = (MyScrollView) findViewById(R.id.actioninfo_scroll);

		tabSuspend = (LinearLayout) findViewById(R.id.actioninfo_tab_suspend);

		topTabSuspend = (LinearLayout) findViewById(R.id.top_actioninfo_tab_suspend);

		slideImage = (ImageView) topTabSuspend
				.findViewById(R.id.actioninfo_slide);

		signupBg = findViewById(R.id.actioninfo_signup_bg);

		tabGroup = (RadioGroup) topTabSuspend
				.findViewById(R.id.actioninfo_radioGrp);

		backButton = (ImageView) findViewById(R.id.actioninfo_back);

		address = (TextView) findViewById(R.id.actioninfo_address);

		phoneButton = (ImageButton) findViewById(R.id.actioninfo_phone);

		endTime = (TextView) findViewById(R.id.actioninfo_endtime);

		script = (TextView) findViewById(R.id.actioninfo_script);

		signEndTime = (TextView) findViewById(R.id.actioninfo_signendtime);

		signUpNum = (TextView) findViewById(R.id.actioninfo_signupnum);

		startTime = (TextView) findViewById(R.id.actioninfo_starttime);

		image = (ImageView) findViewById(R.id.actioninfo_image);

		signupButton = (Button) findViewById(R.id.actioninfo_sigunup_button);

		storeName = (TextView) findViewById(R.id.actioninfo_store_name);

		status = (TextView) findViewById(R.id.actioninfo_status);

		loadingView = findViewById(R.id.actioninfo_loading_view);
		loadingHelper = new LoadingView(loadingView);

		radioButton0 = (RadioButton) topTabSuspend
				.findViewById(R.id.actioninfo_radio0);
		radioButton1 = (RadioButton) topTabSuspend
				.findViewById(R.id.actioninfo_radio1);

		tabButtons.add(radioButton0);
		tabButtons.add(radioButton1);

		radioButton0.setOnClickListener(this);
		radioButton1.setOnClickListener(this);

		tab1Content = findViewById(R.id.actioninfo_tab1_content);
		majorContentText = (TextView) tab1Content
				.findViewById(R.id.actioninfo_tab1_major_content);
		// Fires on every layout of the info content but acts only once dataReady is set, then
		// removes itself. A later data load re-adds nothing.
		tab1Content.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (dataReady) {
							dataReady = false;
							tab1Content.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							updateSpacer();
						}
					}

				});

		tab2Goods = findViewById(R.id.actioninfo_tab2_goods);
		goodsListView = (ListView) tab2Goods
				.findViewById(R.id.actioninfo_tab2_myListView);
		goodsAdapter = new GoodsAdapter(this, goodsList);
		goodsListView.setAdapter(goodsAdapter);

		refreshView.setOnHeaderRefreshListener(this);
		loadingHelper.setRetryListener(this);
		scrollView.setOnScrollListener(this);

		backButton.setOnClickListener(this);
		signupButton.setOnClickListener(this);
		phoneButton.setOnClickListener(this);

		// Tabs are checked both by user taps (onClick) and by scrolling (onScrolled), and either
		// path ends here to slide the indicator to the selected tab.
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.actioninfo_radio0:
					selectedTab = 0;
					break;
				case R.id.actioninfo_radio1:
					selectedTab = 1;
					break;
				}
				startTabAnimation(selectedTab, slideImage);
			}

		});

	}

	@Override
	public void onScrolled(int ty) {
		int top = Math.max(ty, tabSuspend.getTop());
		topTabSuspend.layout(0, top, topTabSuspend.getWidth(), top
				+ topTabSuspend.getHeight());
		ty = ty + tabHeight;
		if (ty > 0) {
			if (ty < goodsTop) {
				radioButton0.setChecked(true);
			} else if ((ty - goodsTop) >= 0) {
				radioButton1.setChecked(true);
			}
		}
	}

	/**
	 * One tab width is the smaller screen side divided by the tab count; for 1080 and two tabs
	 * that is 540, so moving from tab 0 to tab 1 slides x from 0 to 540. fillAfter keeps the bar
	 * at its end position, and lastTab records it as the next start.
	 */
	public void startTabAnimation(int to, View slideBar) {
		int deltaX = 0;
		if (MyApplication.screenShortSide < MyApplication.screenLongSide) {
			deltaX = MyApplication.screenShortSide / tabButtons.size();
		} else {
			deltaX = MyApplication.screenLongSide / tabButtons.size();
		}

		TranslateAnimation animation = new TranslateAnimation(
				deltaX * lastTab, deltaX * to, 0f, 0f);
		animation.setFillAfter(true);
		animation.setDuration(MyApplication.slideSpan);
		slideBar.startAnimation(animation);
		lastTab = to;
	}

	/**
	 * updateStatus runs first, so both the state and the status text reflect the current
	 * serverTime. Sign-up text is chosen in priority order: already signed up, not started, ended,
	 * full, then open.
	 */
	public void bindAction(ActionItem actionBinding, boolean setOthers) {
		updateStatus();
		signedUpMap = app.signedUpMap;
		if (actionBinding != null) {
			int state = actionBinding.getState();
			boolean signFlag = actionBinding.getSignupFlag().equals(ON_FLAG);
			String signUpNumStr = actionBinding.getSignupNum();
			String maxNumStr = actionBinding.getMaxNum();
			int signUpCount = 0;
			int maxNum = 0;
			// If either count fails to parse it stays 0. For example "5" and "abc" give 5 >= 0,
			// and two bad strings give 0 >= 0, so either way the button reads as full.
			try {
				signUpCount = Integer.parseInt(signUpNumStr);
				maxNum = Integer.parseInt(maxNumStr);
			} catch (Exception e) {
			}
			if (!signFlag) {
				signupButton.setVisibility(View.GONE);
				signupBg.setVisibility(View.GONE);
			} else {
				signupBg.setVisibility(View.VISIBLE);
				// The signed-up map is re-read from MyApplication on every call and is keyed by
				// action id.
				if (signedUpMap.containsKey(actionBinding.getId())) {
					signupButton.setText("已报名");
					signUpState = STATE_SIGNED_UP;
				} else if (state == STATE_NOT_STARTED) {
					signupButton.setText("报名未开始");
					signUpState = STATE_NOT_STARTED;
				} else if (state == STATE_ENDED) {
					signupButton.setText("报名已结束");
					signUpState = STATE_ENDED;
				} else if (signUpCount >= maxNum) {
					signupButton.setText("报名人数已满");
					signUpState = STATE_FULL;
				} else {
					signupButton.setText("立即报名");
					signUpState = STATE_OPEN;
				}
			}

			status.setText(statusBuilder.toString());

			// The one-second ticks pass false, so only the button and status change each second
			// and the image and text fields are not reloaded.
			if (setOthers) {
				imageLoader.displayImage(actionBinding.getImageUrl(), image,
						MyApplication.displayOptionsAlt);
				address.setText(actionBinding.getAddress());
				endTime.setText(actionBinding.getEndTime());
				script.setText(actionBinding.getScript());
				signEndTime.setText(actionBinding.getSignEndTime());
				signUpNum.setText(actionBinding.getSignupNum());
				startTime.setText(actionBinding.getStartTime());
				storeName.setText("举办单位: " + actionBinding.getStoreName());
				majorContentText.setText(actionBinding.getMajorContent());
			}

		}
	}

	@Override
	public void onRefresh(PullToRefreshView view) {
		shouldShowError = true;
		sendBroadcast(goodsIntent);
		sendBroadcast(infoIntent);
	}

	/**
	 * The image container takes the full short screen side as its width and a height of width /
	 * 2.7272727; for 1080 that height is 396.
	 */
	public void adjustImageSize() {
		View imageParent = findViewById(R.id.actioninfo_image_relayout);
		int screenWidth = MyApplication.screenShortSide;
		AppUtils.setViewSize(imageParent, screenWidth,
				(int) (screenWidth / 2.7272727f));
		updateSpacer();

	}

	/**
	 * Records the section offsets, then fills the screen space below the goods with a white spacer
	 * when the goods list is shorter than that space. For a 1920 long side, a 100 tab bar, an 80
	 * goods header and a 600 info block, the space is 1140; a 700 list gets a 440 spacer. If the
	 * list is empty or at least that tall, the spacer is removed.
	 */
	public void updateSpacer() {
		tabTop = tab1Content.getTop();
		goodsTop = goodsFlag.getTop();
		tabHeight = tabSuspend.getMeasuredHeight();
		tabOffsets[0] = tabTop;
		tabOffsets[1] = goodsTop;
		// An unspecified height lets tab2Goods report its full content height rather than a height
		// limited by the screen.
		measureView(tab2Goods);
		int goodsListHeight = tab2Goods.getMeasuredHeight();

		int tabContent1Height = findViewById(R.id.RelativeLayout1)
				.getMeasuredHeight();
		int tabLayoutHeight = tabHeight;
		int signupHeight = signupButton.getMeasuredHeight();

		int goodsFlagHeight = goodsFlag.getMeasuredHeight();

		int bottomHeight = MyApplication.screenLongSide - tabLayoutHeight
				- goodsFlagHeight - tabContent1Height;

		if (goodsListHeight < bottomHeight && goodsList.size() > 0) {
			int spacerHeight = bottomHeight - goodsListHeight;
			// The spacer is created and appended to the end of the scroll content once; later
			// calls only change its height.
			if (spacerLayout == null) {
				spacerLayout = new LinearLayout(this);

				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight);
				spacerLayout.setLayoutParams(layoutParams);
				spacerLayout.setBackgroundColor(Color.parseColor("#ffffff"));

				scrollContent.addView(spacerLayout);
			} else {
				ViewGroup.LayoutParams layoutParams = spacerLayout
						.getLayoutParams();
				layoutParams.height = spacerHeight;
				spacerLayout.setLayoutParams(layoutParams);
			}
		} else {
			scrollContent.removeView(spacerLayout);
			spacerLayout = null;
		}
	}

	/**
	 * Procedure : updateStatus Description : 更新活动状态
	 */
	public void updateStatus() {

		// An unparsable date or a null action throws here, and the catch leaves the state as it
		// was.
		try {
			String signEndTimeStr = action.getSignEndTime();
			String signStartTimeStr = action.getRegistrationTime();
			Date signEndTime = dateFormat.parse(signEndTimeStr);
			Date signStartTime = dateFormat.parse(signStartTimeStr);
			// serverTime holds the current server time in milliseconds. Sign-up has ended once that
			// time reaches the sign-up end time, and it has not started while the time is at or
			// before the sign-up start time. A date that fails to parse leaves the state unchanged.
			long untilSignEnd = signEndTime.getTime() - serverTime;
			long sinceSignStart = serverTime - signStartTime.getTime();
			if (untilSignEnd <= 0) {
				action.setState(STATE_ENDED);
			} else if (sinceSignStart <= 0) {
				action.setState(STATE_NOT_STARTED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both transitions test the status read before any change. A "2" whose end has already
		// passed becomes "3" on this call and "4" on the next call. Status values other than "2",
		// "3" and "4" leave the text empty, and so does a null action, because the builder is
		// cleared before action is read.
		try {
			statusBuilder.delete(0, statusBuilder.length());
			String originStatus = action.getStatus();
			String endTimeStr = action.getEndTime();
			Date endTime = dateFormat.parse(endTimeStr);
			String startTimeStr = action.getStartTime();
			Date startTime = dateFormat.parse(startTimeStr);
			long untilEnd = endTime.getTime() - serverTime;
			long sinceStart = serverTime - startTime.getTime();
			if (untilEnd <= 0) {
				if (originStatus.equals("3")) {
					action.setStatus("4");
				}
			}
			if (sinceStart > 0) {
				if (originStatus.equals("2")) {
					action.setStatus("3");
				}
			}
			String currentStatus = action.getStatus();
			if (currentStatus.equals("3")) {
				statusBuilder.append("活动中");
			}
			if (currentStatus.equals("2")) {
				statusBuilder.append("未开始");
			}
			if (currentStatus.equals("4")) {
				statusBuilder.append("已结束");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each call moves the clock forward one second, whether it comes from the tick or from the
		// receiver's bind.
		serverTime = serverTime + 1000L;

	}

	@Override
	public void onClick(View v) {

		// The horizontal offset is kept; only the vertical position jumps to the section top minus
		// the tab bar height.
		int x = scrollView.getScrollX();
		switch (v.getId()) {
		case R.id.actioninfo_radio0:
			radioButton0.setChecked(true);
			scrollView.scrollTo(x, tabOffsets[0] - tabHeight);
			break;
		case R.id.actioninfo_radio1:
			radioButton1.setChecked(true);
			scrollView.scrollTo(x, tabOffsets[1] - tabHeight);
			break;
		case R.id.actioninfo_back:
			finish();
			break;
		case R.id.actioninfo_sigunup_button:
			// Every state except open only shows a matching toast. Open starts sign-up if the
			// "isLogined" flag in "keeconfig" is set; otherwise it opens login, but only when the
			// network is available.
			if (action != null) {
				switch (signUpState) {
				case STATE_SIGNED_UP:
					AppUtils.showToastAt(getApplicationContext(), "您已报名",
							Gravity.CENTER, 0.5d);
					break;
				case STATE_ENDED:
					AppUtils.showToastAt(getApplicationContext(), "报名已结束",
							Gravity.CENTER, 0.5d);
					break;
				case STATE_NOT_STARTED:
					AppUtils.showToastAt(getApplicationContext(), "报名未开始",
							Gravity.CENTER, 0.5d);
					break;
				case STATE_FULL:
					AppUtils.showToastAt(getApplicationContext(), "报名人数已满",
							Gravity.CENTER, 0.5d);
					break;
				default:
					SharedPreferences sp = getSharedPreferences("keeconfig",
							MODE_PRIVATE);

					final boolean hasLogined = sp.getBoolean("isLogined", false);
					if (hasLogined) {
						Intent intent = new Intent(this,
								ActionSignActivity.class);
						intent.putExtra("actionId", action.getId());
						intent.putExtra("action_state", action.getStatus());
						startActivity(intent);
					} else {
						if (NetworkManager.isNetworkAvailable(app)) {
							Intent intent = new Intent(this,
									LoginActivity.class);
							startActivity(intent);
						} else {
							AppUtils.showNetDisconnectedToast(this);
						}
					}
					break;
				}

			}
			break;
		case R.id.actioninfo_phone:
			if (action != null) {
				// An empty phone string shows a toast. Otherwise the dial intent starts only if
				// some activity resolves it, so a device without a dialer does nothing.
				if (action.getPhone().equals("")) {
					AppUtils.showShortToast(getApplicationContext(),
							"主办方未设置电话号码，请由其他方式联系");
				} else {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + action.getPhone()));
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				}

			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = getLayoutInflater();
		rootView = inflater.inflate(R.layout.activity_action_info, null);
		setContentView(rootView);

		handler = new Handler();
		app = (MyApplication) getApplication();
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(this);

		actionId = getIntent().getStringExtra("aid");

		if (actionId == null) {
			actionId = "-1";
		}

		initViews();

		View view = findViewById(R.id.actioninfo_parent_layout);

		// Calls onScrolled after every layout pass, so the position set by hand on topTabSuspend
		// is set again each time the hierarchy is laid out.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						onScrolled(scrollView.getScrollY());
					}

				});

		receiver = new ActionInfoReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("keeshow.to.actiongoods.broadcast.action");
		filter.addAction("keeshow.to.setactiondata.broadcast.action");
		filter.addAction("keeshow.transfer.broadcast.action");
		registerReceiver(receiver, filter);

		// Request broadcasts carrying the activity id; their answers arrive as the result actions
		// registered just above.
		infoIntent = new Intent("keeshow.get.actioninfo.broadcast.action");
		infoIntent.putExtra("aid", actionId);
		requestIntents.add(infoIntent);

		goodsIntent = new Intent("keeshow.get.actiongoods.broadcast.action");
		goodsIntent.putExtra("aid", actionId);
		requestIntents.add(goodsIntent);

		refreshTask = new Runnable() {

			@Override
			public void run() {
				bindAction(action, false);
				handler.postDelayed(this, 1000);
			}
		};

	}

	@Override
	protected void onDestroy() {
		signupButton.getBackground().setCallback(null);
		signupButton.setBackgroundDrawable(null);
		handler.removeCallbacks(refreshTask);
		handler = null;
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendBroadcast(goodsIntent);
		LogUtil.error("yy", "活动ID=" + actionId);
		sendBroadcast(infoIntent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (needsLayout) {
			adjustImageSize();
			updateSpacer();
			int deltaX = 0;
			if (MyApplication.screenShortSide < MyApplication.screenLongSide) {
				deltaX = MyApplication.screenShortSide / tabButtons.size();
			} else {
				deltaX = MyApplication.screenLongSide / tabButtons.size();
			}
			ViewGroup.LayoutParams params = slideImage.getLayoutParams();
			params.width = deltaX;
			slideImage.setLayoutParams(params);
		}

	}

	@Override
	public void setButtonClick(View tempView) {
		sendBroadcast(goodsIntent);
		sendBroadcast(infoIntent);
	}

	/**
	 * Procedure: measureView Description: 测量View大小前的预设置
	 * 
	 * @param child
	 *            待测量的View
	 */
	private void measureView(final View child) {
		if (child != null) {
			ViewGroup.LayoutParams p = child.getLayoutParams();
			if (p == null) {
				p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
			int lpHeight = p.height;
			int childHeightSpec;
			if (lpHeight > 0) {
				childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
						View.MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);

			}
			child.measure(childWidthSpec, childHeightSpec);
		}
	}

	/**
	 * state is an adapter field that each getView call overwrites, so every row copies it into a
	 * final local for its image callback.
	 */
	private class GoodsAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<GoodsItem> items;
		private int state = 0;

		public GoodsAdapter(Context context, ArrayList<GoodsItem> items) {
			this.context = context;
			this.items = items;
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

		@Override
		public boolean isEnabled(int position) {
			// Returning false turns off the ListView's own item clicks; rows respond only through
			// the click listener set on each row view.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodsViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new GoodsViewHolder();
				convertView = inflater.inflate(
						R.layout.designinfo_tab3_listview_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_imageView);
				holder.price = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_price);
				holder.button = (ImageButton) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_button);
				holder.store = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_store);
				holder.title = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_title);
				holder.actionMark = (ImageView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_action);
				holder.saleMark = (ImageView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_saleMark);
				holder.originPrice = (TextView) convertView
						.findViewById(R.id.designinfo_tab3_listview_item_origin_price);
				holder.originView = convertView
						.findViewById(R.id.designinfo_tab3_listview_item_origin_view);
				// The store line and the row button start hidden; the status switch below shows
				// the store line for statuses 2 and 3.
				holder.store.setVisibility(View.GONE);
				holder.button.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (GoodsViewHolder) convertView.getTag();
			}
			final GoodsItem goodsItem = items.get(position);

			// A missing or non-numeric status becomes 0, which falls to the default branch and
			// leaves the row's marks as they were.
			try {
				state = Integer.parseInt(goodsItem.getStatus());
			} catch (Exception e) {
				e.printStackTrace();
				state = 0;
			}

			if (goodsItem != null) {
				final GoodsViewHolder viewHolder = holder;
				final int rowState = state;
				imageLoader.displayImage(goodsItem.getImageUrl(), holder.image,
						MyApplication.displayOptionsAlt, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, final View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								
							}

							// Status 3 rows show a grayscale copy of the loaded image; if
							// conversion returns null, the loaded image is not set by this
							// callback.
							@Override
							public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
								if (rowState == 3) {
									Bitmap grayBitmap = AppUtils
											.toGrayscale(loadedImage);
									if (grayBitmap != null) {
										viewHolder.image
												.setImageBitmap(grayBitmap);
									}
								} else {
									viewHolder.image.setImageBitmap(loadedImage);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {}
				});
				holder.price.setText("¥ " + goodsItem.getPrice());
				holder.title.setText(goodsItem.getName());
				holder.originPrice.setText(goodsItem.getOriginPrice());

				// 1 shows the sale mark. 2 shows a message that this seller has delisted the item.
				// 3 shows a delisted message and makes the row unclickable.
				switch (state) {
				case 1:
					holder.store.setVisibility(View.GONE);
					holder.saleMark.setVisibility(View.VISIBLE);
					convertView.setClickable(true);
					break;
				case 2:
					holder.store.setVisibility(View.VISIBLE);
					holder.saleMark.setVisibility(View.GONE);
					holder.store.setText("该商家已下架，看看其他在售商家");
					convertView.setClickable(true);
					break;
				case 3:
					holder.store.setVisibility(View.VISIBLE);
					holder.saleMark.setVisibility(View.GONE);
					holder.store.setText("该商品已下架");
					convertView.setClickable(false);
					break;
				default:
					break;
				}

			}

			// Rows that are not status 3 open GoodsInfoActivity with the goods id, or show the
			// network toast when offline.
			if (state != 3) {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if (NetworkManager.isNetworkAvailable(app)) {
							String id = goodsItem.getGoodsId();
							Intent intent = new Intent(ActionInfoActivity.this,
									GoodsInfoActivity.class);
							intent.putExtra("goods_id", id);
							startActivity(intent);
						} else {
							AppUtils.showNetDisconnectedToast(getApplicationContext());
						}

					}
				});
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			AppUtils.fixListViewHeight(goodsListView);
		}

	}

}
