/*
 * Shows one design solution as a scrolling page with an image banner, a detail section, an action
 * list with live countdowns and a goods list, all filled from broadcast replies. onCreate builds
 * the views through initViews, registers FreshReceiver and prepares the request intents; onResume
 * broadcasts the goods, info and action requests, and FreshReceiver copies the shared lists held
 * by MyApplication into the adapters and fills the page. A floating tab bar stays at the top while
 * scrolling, and tapping a tab scrolls to section offsets that adjustSpacer records from the
 * layout. adjustSpacer also appends a white spacer under short goods content so that section can
 * still scroll up to the bar. Collecting goes out as another broadcast, or through the login
 * screen first when the saved login flag is false.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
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
import com.velterix.common.PageTitles;
import com.velterix.common.SmallLoadingView;
import com.velterix.scene3d.R;
import com.velterix.model.ActionItem;
import com.velterix.model.DesignSolution;
import com.velterix.model.GoodsItem;
import com.velterix.network.NetworkManager;
import com.velterix.parser.XmlListParser;
import com.velterix.user.ConfirmDialog;
import com.velterix.user.LoginActivity;
import com.velterix.location.AppUtils;
import com.velterix.view.sliding.MyListView;
import com.velterix.view.sliding.MyScrollView;
import com.velterix.view.sliding.PullToRefreshView;
import com.velterix.view.sliding.SimpleImageBanner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DesignInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        MyScrollView.ScrollListener, PullToRefreshView.HeaderRefreshListener {

    // 开关标记，用于控制是否需要对ViewFlow进行正确的宽高比设置
    private boolean firstFocus = true;
    /**
     * Tab index the slide block currently sits on; animateSlide uses it as the start slot of the
     * next animation.
     */
    private int slideState = 0;
    /**
     * Design number from the launching intent, or "-1" when the extra is absent; it is put on the
     * info, goods, action and collection request broadcasts.
     */
    private String designSolutionNo = "";
    private String fallbackNo = "";

    /**
     * Lets showDesign read the cached room thumbnail file instead of the network banner list;
     * showDesign clears it unless it returns early because the cache gave no URLs.
     */
    private boolean needLoadLocal = true;
    /**
     * Set after each info reply so that the next detail-page layout pass runs adjustSpacer once.
     */
    private boolean needRefresh = false;
    private boolean actionsLoaded = false; // 是否已经重新加载活动列表
    /**
     * Limits the disconnected toast to one per run of failed info replies; onRefresh sets it back
     * to true.
     */
    private boolean showErrorOnce = true; // 仅显示一次网络错误

    // UI逻辑元素
    private Handler handler; // 持有主线程的引用，用以触发UI更新

    private MyApplication myApplication;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    // 盛放倒计时原始文本的容器
    private HashMap<String, String> countdowns;
    private Runnable countdownTask; // 时间倒计时任务
    private long serverTime = -1; // 服务器时间，用以估算倒计时时刻
    private final int tabCount = 3, columnCount = 2, maxItems = 4;


    private ImageButton backButton;
    private Button experienceButton;

    private ImageButton collectionButton; // 收藏按钮
    /**
     * Drives the collection icon and decides whether toggleCollection asks to add (type 1) or
     * remove (type 0).
     */
    private boolean collected = false;

    private PullToRefreshView refreshView;
    private FreshReceiver freshReceiver;

    /**
     * Collects the info and goods request intents built in onCreate.
     */
    private ArrayList<Intent> intents; // 向服务请求资源的广播
    /**
     * Resent on resume and on pull-to-refresh; onNewIntent rewrites their design number extra.
     */
    private Intent goodsIntent, infoIntent;

    /**
     * Starts as MyApplication.currentScene and is replaced by the first entry of
     * myApplication.scenes when an info reply succeeds.
     */
    private DesignSolution design;
    private ArrayList<DesignSolution> designList;
    /**
     * Current banner URLs; also the source of the "n/total" indicator count and of the list copied
     * to the thumbnail page on a banner tap.
     */
    private ArrayList<String> bannerImageUrl;

    // subViews
    private SimpleImageBanner banner; // 轮播条
    /**
     * Container of the banner indicator; hidden when an empty URL list is shown.
     */
    private View indicationRelayout;
    private TextView indicationText;
    /**
     * One id per tab, so the slide block and its step are a screen width divided by 3. For example,
     * a 1080 px short side gives 360 px.
     */
    public int[] tabViewIds = new int[] {R.id.designinfo_radio0, R.id.designinfo_radio1, R.id.designinfo_radio2}; // 页卡下标
    /**
     * The three radios found inside the floating bar, so taps and checks happen on the pinned
     * copy, not on the in-flow placeholder.
     */
    private RadioButton tab0Radio, tab1Radio, tab2Radio; // 页卡按钮
    private ArrayList<RadioButton> tabRadios; // 页卡按钮列表
    private RadioGroup tabGroup; // 页卡组
    /**
     * Index of the checked tab, updated by the radio group listener.
     */
    private int selectedTab = 0;
    private MyScrollView scrollView;
    private View scrollContent;
    /**
     * topTabSuspend is the floating bar that onScrolled lays out by hand; tabSuspend is the
     * in-flow placeholder whose top and height are measured.
     */
    private LinearLayout topTabSuspend, tabSuspend;
    private ImageView slideView;
    /**
     * Measured height of the placeholder bar; subtracted from section tops so a scrolled-to
     * section starts just below the floating bar.
     */
    private int suspendHeight = 0;
    /**
     * Tops of the detail page, action flag and goods flag, filled by adjustSpacer; all 0 until the
     * first layout measurement.
     */
    private int[] tabOffsets = new int[] {0, 0, 0};
    private int detailTop = 0;
    private int actionTop = 0;
    private int goodsTop = 0;

    private TextView roomSizeText, scriptText; // 场景名称，描述

    // page 1
    private View detailPage;
    private View actionPage;
    private View goodsPage;
    private View actionFlag, goodsFlag;
    private int detailPageHeight;
    private TextView houseBuildingText, houseNameText, houseTypeText, houseStyleText, houseSizeText, housePeopleText, majorStoryText, designerNameText;

    // page 2
    private ActionAdapter actionAdapter;
    private ListView actionListView;
    private ArrayList<ActionItem> actions; // 活动数据暂存处
    private SmallLoadingView actionLoading;

    // page 3
    private GoodsAdapter goodsAdapter;
    private MyListView goodsListView;
    private ArrayList<GoodsItem> goods; // 商品数据暂存处
    private SmallLoadingView goodsLoading; // AdapterView载入效果

    // root
    private LoadingView pageStateHelper; // 使用该工具类来反应多种界面状态
    private View loadingView;
    private LinearLayout scrollLayout;
    /**
     * Spacer appended to scrollLayout by adjustSpacer; null whenever no spacer is attached.
     */
    private LinearLayout spacerLayout;

    /**
     * Creates the working lists, looks up every view and attaches listeners; it must run after
     * setContentView because every lookup reads the inflated layout, and after myApplication is
     * set because the mode check below reads it.
     */
    public void initViews() {
        actions = new ArrayList<ActionItem>();
        goods = new ArrayList<GoodsItem>();
        countdowns = new HashMap<String, String>();
        intents = new ArrayList<Intent>();
        tabRadios = new ArrayList<RadioButton>();
        bannerImageUrl = new ArrayList<String>();
        designList = new ArrayList<DesignSolution>();

        indicationRelayout = findViewById(R.id.designinfo_indication_relayout);
        indicationText = (TextView) findViewById(R.id.designinfo_indication_text);
        collectionButton = (ImageButton) findViewById(R.id.designinfo_collection);
        
        actionFlag = findViewById(R.id.designinfo_action_flag);
        goodsFlag = findViewById(R.id.designinfo_goods_flag);
        scrollLayout = (LinearLayout) findViewById(R.id.designinfo_scroll_llayout);

        // 最顶层的布局
        loadingView = findViewById(R.id.designinfo_loading_view);
        pageStateHelper = new LoadingView(loadingView);

        // 下拉更新
        refreshView = (PullToRefreshView) findViewById(R.id.designinfo_pull_refresh_view);
        scrollView = (MyScrollView) findViewById(R.id.designinfo_scroll); // 需要动态计算滚动条位置
        scrollContent = findViewById(R.id.designinfo_scrollView_lLayout);
        tabSuspend = (LinearLayout) findViewById(R.id.designinfo_tab_suspend); // 用以测量页卡的位置
        topTabSuspend = (LinearLayout) findViewById(R.id.top_designinfo_tab_suspend);
        tabGroup = (RadioGroup) topTabSuspend.findViewById(R.id.designinfo_radioGrp);
        slideView = (ImageView) topTabSuspend.findViewById(R.id.designinfo_slide);

        banner = (SimpleImageBanner) findViewById(R.id.designinfo_viewFlow);
        roomSizeText = (TextView) findViewById(R.id.designinfo_roomsize); // 房子的大小
        scriptText = (TextView) findViewById(R.id.designinfo_script); // 方案描述


        // 后退按钮
        backButton = (ImageButton) findViewById(R.id.designinfo_back);
        // 体验按钮
        experienceButton = (Button) findViewById(R.id.designinfo_experient_button);


        // 页卡
        tab0Radio = (RadioButton) topTabSuspend.findViewById(R.id.designinfo_radio0); // 页卡按钮
        tab1Radio = (RadioButton) topTabSuspend.findViewById(R.id.designinfo_radio1);
        tab2Radio = (RadioButton) topTabSuspend.findViewById(R.id.designinfo_radio2);

        tab0Radio.setOnClickListener(this);
        tab1Radio.setOnClickListener(this);
        tab2Radio.setOnClickListener(this);

        tabRadios.add(tab0Radio);
        tabRadios.add(tab1Radio);
        tabRadios.add(tab2Radio);

        // Maps the checked radio id to a tab index; it fires both on taps and on the setChecked
        // calls made by onScrolled and onClick.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.designinfo_radio0:
                        selectedTab = 0;
                        break;

                    case R.id.designinfo_radio1:
                        selectedTab = 1;
                        break;

                    case R.id.designinfo_radio2:
                        selectedTab = 2;
                        break;
                }

                // While the loading overlay is up, the slide block is not animated and slideState
                // keeps its previous value.
                if (!pageStateHelper.isVisible()) {
                    // slideState records the slot the next animation starts from.
                    animateSlide(selectedTab, slideView); // 滑动活块
                    slideState = selectedTab;
                }
            }
        });

        // 轮播图片点击事件，联动网格相册
        banner.setOnItemClickL(new BaseBanner.OnItemClickL() {
            @Override
            public void onItemClick(int i) {
                Intent intent = new Intent(DesignInfoActivity.this, GoodsThumbsActivity.class);
                // The banner position is reduced modulo the URL count, for example position 4 with
                // 3 URLs opens thumbnail 1.
                intent.putExtra("position", i % bannerImageUrl.size());
                // The shared thumbsImageUrls list is replaced with this banner's URLs before the
                // thumbnail page opens, and that page reads them by position.
                myApplication.thumbsImageUrls.clear();
                myApplication.thumbsImageUrls.addAll(bannerImageUrl);
                startActivity(intent);
            }
        });


        if (myApplication.mode3d == 4097) {
            experienceButton.setText("进入VR体验");
        }

        //----------------------------------------------------------
        // page1
        detailPage = findViewById(R.id.designinfo_detail_page);

        majorStoryText = (TextView) detailPage.findViewById(R.id.designinfo_tab1_major_story);
        houseBuildingText = (TextView) detailPage.findViewById(R.id.designinfo_tab1_house_building);
        houseNameText = (TextView) detailPage.findViewById(R.id.designinfo_tab1_house_name);
        houseTypeText = (TextView) detailPage.findViewById(R.id.designinfo_tab1_house_type);
        housePeopleText = (TextView) detailPage.findViewById(R.id.designinfo_tab1_house_people);
        houseStyleText = (TextView) detailPage.findViewById(R.id.designinfo_tab1_house_style);
        houseSizeText = (TextView) detailPage.findViewById(R.id.designinfo_tab1_house_size);
        designerNameText = (TextView) detailPage.findViewById(R.id.designinfo_tab1_designer_name);


        // 记录详情页高度，需要时重新调整Spacer
        detailPage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                detailPageHeight = detailPage.getHeight();
                if (needRefresh) {
                    adjustSpacer(); // 重新调整Spacer大小
                    // Cleared right after, because resizing the spacer triggers another layout
                    // pass that would otherwise call adjustSpacer again.
                    needRefresh = false;
                }
            }
        });

        // ---------------------------------------------------------------
        // page2 活动信息

        actionPage = findViewById(R.id.designinfo_action_page);
        actionListView = (ListView) actionPage.findViewById(R.id.designinfo_tab2_myListView);
        View actionLoadingView = actionPage.findViewById(R.id.designinfo_tab2_loadingView);
        actionLoading = new SmallLoadingView(actionLoadingView);

        actionAdapter = new ActionAdapter(this, actions);
        actionListView.setAdapter(actionAdapter);
        actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Without a network connection only a toast is shown and no detail screen opens.
                if (NetworkManager.isNetworkAvailable(myApplication)) {
                    if (actions != null) {
                        // The row index maps straight into actions; the adapter caps the list at
                        // 20 rows, so index stays within the first 20 entries.
                        String aid = actions.get(index).getId();
                        Intent intent = new Intent(DesignInfoActivity.this, ActionInfoActivity.class);
                        intent.putExtra("aid", aid);
                        LogUtil.error("yy", aid);
                        startActivity(intent);
                    }
                } else {
                    AppUtils.showNetDisconnectedToast(DesignInfoActivity.this);
                }

            }
        });

        // ---------------------------------------------------------------
        // page3 商品信息
        goodsPage = findViewById(R.id.designinfo_goods_page);
        goodsListView = (MyListView) goodsPage.findViewById(R.id.designinfo_tab3_myListView);
        View goodsLoadingView = goodsPage.findViewById(R.id.designinfo_tab3_loadingView);
        goodsLoading = new SmallLoadingView(goodsLoadingView);
        goodsAdapter = new GoodsAdapter(this, goods);
        goodsListView.setAdapter(goodsAdapter);

        goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                if (NetworkManager.isNetworkAvailable(myApplication)) {
                    if (goods != null) {
                        String goodsId = goods.get(index).getGoodsId();
                        Intent intent = new Intent(DesignInfoActivity.this, GoodsInfoActivity.class);
                        intent.putExtra("goods_id", goodsId);
                        startActivity(intent);
                    }
                } else {
                    AppUtils.showNetDisconnectedToast(DesignInfoActivity.this);
                }
            }
        });

        // 显示随之变化的倒计时
        countdownTask = new Runnable() {
            public void run() {
                tickCountdown(); // 重置倒计时文本内容
                if (actions != null && countdowns != null) {
                    Set<String> keys = countdowns.keySet();

                    // 访问特定的倒计时list视图
                    for (int i = 0; i < actionAdapter.getCount(); i++) {
                        // getView tags each row's remaining-time text with its position as an
                        // Integer, and i is autoboxed here so the tag equality matches; rows not
                        // currently laid out give null and are skipped.
                        TextView countdownItem = (TextView) actionListView.findViewWithTag(i); // 以position为tag查找倒计时视图
                        // The map key is the row position modulo the action count as a string, for
                        // example row 5 with 3 actions reads key "2".
                        if (countdownItem != null && countdowns.size() > 0 && keys.contains("" + i % actions.size())) {
                            countdownItem.setText(countdowns.get("" + i % actions.size())); // 从容器中获取倒计时文本内容
                        }
                    }
                    handler.postDelayed(this, 1000);
                }
            }
        };

        // Stays hidden until the first info reply makes it visible.
        refreshView.setVisibility(View.GONE); // Design还未载入时不显示该控件
        bindListeners();
    }

    // --------------------------------------------------------------------------------
    // UI调整辅助函数
    @Override
    public void onScrolled(int scrollY) {
        // The bar stays at the placeholder's top until the scroll passes it, then follows the
        // scroll so it stays at the top of the viewport; for example with the placeholder top at
        // 600, scrollY 200 gives 600 and scrollY 900 gives 900.
        int pinnedTop = Math.max(scrollY, tabSuspend.getTop());
        topTabSuspend.layout(0, pinnedTop, topTabSuspend.getWidth(), pinnedTop + topTabSuspend.getHeight()); // 贴顶
        // Adding the bar height makes the section checks use the line just below the floating bar.
        scrollY += suspendHeight;
        if (scrollY > 0) {
            // Only tabs 0 and 2 are selected from scrolling; tab 1 is checked only by a tap. For
            // example with goodsTop 1500 and a bar height of 100, scrollY 1400 becomes 1500 and
            // selects tab 2.
            if (scrollY < goodsTop) {
                tab0Radio.setChecked(true);
            } else if (scrollY >= goodsTop) {
                tab2Radio.setChecked(true);
            }
        }
    }

    // 设置滚动活块位置
    public void animateSlide(int tab, View slide) {
        // Uses the shorter screen side, which matches the width in the forced portrait
        // orientation. It moves from slideState*width to tab*width. For example, with width
        // 360, going from 0 to 1 moves 0 to 360 px.
        int slideWidth;
        if (MyApplication.screenShortSide < MyApplication.screenLongSide) {
            slideWidth = MyApplication.screenShortSide / tabViewIds.length;
        } else {
            slideWidth = MyApplication.screenLongSide / tabViewIds.length;
        }
        TranslateAnimation animation = new TranslateAnimation(slideState * slideWidth, tab * slideWidth, 0, 0);
        // Keeps the block drawn at the end position, since a TranslateAnimation moves only the
        // drawing and not the view's layout.
        animation.setFillAfter(true);
        animation.setDuration(MyApplication.slideSpan);
        slide.startAnimation(animation);
    }

    /**
     * Fills the header and detail texts when design is non-null, picks the collection icon from
     * the last NetworkManager.requestCode, then loads the banner: from the design's own URLs when
     * refresh is true, otherwise from the cached room file while needLoadLocal is set.
     */
    public void showDesign(DesignSolution design, boolean refresh) {
        // 加载UI
        if (design != null) {
            scriptText.setText(design.getScript());
            // 场景规模
            if (design.getBuildingName().equals("")) {
                roomSizeText.setText(design.getHouseType() + " · " + design.getArea() + "m²");
            } else {
                roomSizeText.setText(design.getBuildingName() + design.getHouseName() + " · " +
                        design.getHouseType() + " · " + design.getArea() + "m²");
            }

            // requestCode is a static value on NetworkManager that is read here as it stands; 0
            // marks the design as collected, 9996 marks it as not collected and offers the relogin
            // dialog, and any other value marks it as not collected.
            if (NetworkManager.requestCode == 0) {
                collected = true;
            } else if (NetworkManager.requestCode == 9996)
            {
                collected = false;
                final ConfirmDialog logoutDialog = AppUtils.createLogoutDialog(DesignInfoActivity.this);
                logoutDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {
                        logoutDialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        // 跳转至登录页面
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        DesignInfoActivity.this.startActivity(intent);
                        logoutDialog.dismiss();
                    }
                });
                logoutDialog.show();
                collectionButton.setImageResource(R.drawable.designinfo_collection_selected);
            } else {
                collected = false;
            }
            if (collected) {
                collectionButton.setImageResource(R.drawable.designinfo_collection_button_p);
            } else {
                collectionButton.setImageResource(R.drawable.designinfo_collection_selected);
            }

            houseBuildingText.setText(design.getBuildingName());
            houseNameText.setText(design.getHouseName());
            majorStoryText.setText(design.getMajorStory());
            houseStyleText.setText(design.getStyle());
            housePeopleText.setText(design.getSuitableName());
            houseSizeText.setText(design.getArea() + "m²");
            houseTypeText.setText(design.getHouseType());
            designerNameText.setText(design.getDesignerName());

        }

        // 加载banner image thumbs
        if (refresh) {
            // The banner order is main image, house map, the extra shared URLs, then the solution
            // map, so position 0 is always the main image.
            bannerImageUrl.clear();
            bannerImageUrl.add(design.getImageUrl());
            bannerImageUrl.add(design.getHouseMap());
            bannerImageUrl.addAll(myApplication.extraBannerUrls);
            bannerImageUrl.add(design.getSolutionMap());

            showBannerImages(bannerImageUrl);
        } else if (needLoadLocal) {
            // Cache path is cacheDir + "/ROOM/" + solution number + "_ROOM".
            String path = PageTitles.cacheDir + "/ROOM/" + design.getSolutionNo() + "_ROOM";
            File roomFile = new File(path);
            try {
                FileInputStream roomStream = new FileInputStream(roomFile);
                ArrayList<String> imageUrls = XmlListParser.parseRoomThumbIds(roomStream);
                roomStream.close();
                // A null or empty parse result returns before needLoadLocal is cleared, so a later
                // non-refresh call tries the cache again.
                if (imageUrls == null) {
                    return;
                }

                bannerImageUrl.clear();
                bannerImageUrl.addAll(imageUrls);
                if (bannerImageUrl.size() == 0) {
                    return;
                }
                showBannerImages(bannerImageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        needLoadLocal = false;
    }

    // OnRefreshListener Impl
    @Override
    public void onRefresh(PullToRefreshView view) {
        // Only the goods and info requests are resent here; the action list is requested again
        // only from onResume.
        sendBroadcast(goodsIntent);
        goodsLoading.showLoading(); // 显示Loading
        sendBroadcast(infoIntent);
        showErrorOnce = true;
    }

    /**
     * One receiver handles five actions, each tested by its own if rather than else-if. Registered
     * without a handler, it runs on the main thread, so it can change views directly.
     */
    private class FreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The collection icon is reset on every broadcast that shows the relogin dialog, before
            // the action-specific handling below.
            if (NetworkManager.showReloginIfNeeded(DesignInfoActivity.this)) {
                collectionButton.setImageResource(R.drawable.designinfo_collection_selected);
            }
            // 页面3获取商品内容
            if (intent.getAction().equals("keeshow.to.designgoods.fresh.broadcast.action")) {
                // A missing "result" extra counts as failure.
                boolean result = intent.getBooleanExtra("result", false);
                if (result) // 更新布局数据，否则不更新并Prompt Error
                {
                    // goods is the same list the adapter holds, so it is cleared and refilled from
                    // myApplication.goodsItems rather than replaced.
                    goods.clear();
                    goods.addAll(myApplication.goodsItems);
                    // The overridden notifyDataSetChanged also resizes goodsPage to the full list
                    // height.
                    goodsAdapter.notifyDataSetChanged();

                    if (goods.size() == 0) {
                        goodsLoading.setVisible(true);
                        goodsLoading.showEmpty(); // 提示为空
                    } else {
                        goodsLoading.setVisible(false);
                    }

                } else {
                    goodsLoading.showError();
                }

            }
            // 页面2获取活动内容
            if (intent.getAction().equals("keeshow.to.designaction.fresh.broadcast.action")) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) // 更新布局数据，否则不更新并Prompt Error
                {
                    actionsLoaded = true;
                    actions.clear();
                    actions.addAll(myApplication.actionItems);
                    // A reply with a positive server time resets the countdown base; otherwise the
                    // base keeps advancing from its last value.
                    if (NetworkManager.serverTime > 0) {
                        // The time is overwritten only by a positive value. Otherwise it keeps
                        // advancing from its last value, or from -1.
                        serverTime = NetworkManager.serverTime;
                    }
                    actionAdapter.notifyDataSetChanged();

                    if (actions.size() == 0) {
                        actionLoading.setVisible(true);
                        actionLoading.showEmpty(); // 提示为空
                    } else {
                        actionLoading.setVisible(false);
                    }

                    refreshView.onRefreshComplete("更新于:" + new Date().toLocaleString());
                    // Removing before posting keeps a single countdown loop even when several
                    // action replies arrive.
                    handler.removeCallbacks(countdownTask);
                    handler.post(countdownTask); // 开启倒计时任务
                } else {
                    // On failure the old actions stay in the list and the small loading view shows
                    // its error state.
                    actionLoading.showError();
                    refreshView.resetHeader();
                }
            }
            // 页面1获取场景详情
            if (intent.getAction().equals("keeshow.to.designinfo.fresh.broadcast.action")) {

                boolean result = intent.getBooleanExtra("result", false);
                if (result)
                {
                    // A successful reply with no scenes shows the no-design dialog and returns, so
                    // showDesign is skipped and the loading overlay stays visible.
                    if (myApplication.scenes.size() <= 0) {
                        showNoDesignDialog();
                        return;
                    }
                    design = myApplication.scenes.get(0);
                    refreshView.onRefreshComplete("更新于:" + new Date().toLocaleString());
                } else {
                    if (showErrorOnce) {
                        AppUtils.showNetDisconnectedToast(DesignInfoActivity.this);
                        showErrorOnce = false;
                    }
                    refreshView.resetHeader();
                }

                // The result is passed as refresh: success redraws the banner from the design,
                // failure tries the cached room file.
                showDesign(design, result); // @param result控制缓存显示
                // The next detail-page layout pass then recomputes the spacer and the section
                // offsets.
                needRefresh = true; // 需要重新调整布局
                refreshView.setVisibility(View.VISIBLE);
                pageStateHelper.setVisible(false); // 无论网络请求成功与否，都隐藏Loading
            }
            if (intent.getAction().equals("keeshow.transfer.broadcast.action")) // 转场
            {
                finish();
            }

            // 收藏结果
            if (intent.getAction().equals("keeshow.to.designcollection.fresh.broadcast.action")) {
                boolean result = intent.getBooleanExtra("result", false);
                // A missing type gives -1, which matches neither case, so only the failure branch
                // can show a toast.
                int collectType = intent.getIntExtra("collect_type", -1);
                if (result) {
                    switch (collectType) {
                        case 0: // 取消收藏
                            collectionButton.setImageResource(R.drawable.designinfo_collection_selected);
                            AppUtils.showToastAt(getApplicationContext(), "取消收藏", Gravity.CENTER, 0.5);
                            collected = false;
                            // 删除已经下载的设计文件
                            String path = AppUtils.getScenesDir() + design.getSolutionNo();
                            File file = new File(path);
                            deleteInBackground(file);
                            break;
                        case 1: // 收藏
                            collectionButton.setImageResource(R.drawable.designinfo_collection_button_p);
                            AppUtils.showToastAt(getApplicationContext(), "收藏成功", Gravity.CENTER, 0.5);
                            collected = true;
                            break;
                    }
                } else {
                    // The failure toast is suppressed when requestCode is 9994.
                    if (NetworkManager.requestCode != 9994) {
                        AppUtils.showToastAt(getApplicationContext(), "收藏失败", Gravity.CENTER, 0.5);
                    }
                }
            }

        }
    }

    // prevent blocking UI Thread
    private void deleteInBackground(final File file) {
        // A missing file returns at once; otherwise deletion runs on a new plain thread and
        // reports no result.
        if (!file.exists()) {
            return;
        }

        Runnable delete = new Runnable() {
            public void run() {
                AppUtils.deleteRecursive(file);
            }
        };

        new Thread(delete).start();
    }

    /**
     * Sets the source and the loop mode; null leaves the banner as it is.
     */
    public void showBannerImages(List<String> urls) {
        // 展示数据
        if (urls != null) {
            // Uses bannerImageUrl's size, which equals urls' size in both calls in this class
            // because they pass that same list.
            indicationText.setText("1/" + bannerImageUrl.size()); // 重置轮播导航点显示值

            if (urls.size() > 0) {
                banner.setSource(urls);

                // A single image neither loops nor auto-scrolls; two or more do both.
                if (urls.size() == 1) {
                    banner.setCanLoop(false);
                    banner.setAutoScrollEnable(false);
                } else {
                    banner.setCanLoop(true);
                    banner.setAutoScrollEnable(true);
                }
                banner.startScroll();;
            } else {
                indicationRelayout.setVisibility(View.GONE);
            }
        }
    }

    // 在获取商品内容时设置ScrollView Spacer
    @SuppressWarnings("unchecked")
    public void adjustSpacer() {
        // Reads the section tops and bar height from the current layout, stores the tops for tab
        // taps, then sizes the spacer. Example: long side 1920, bar 120, goods flag 80 and header
        // block 200 give totalHeight 1520; goods content of 900 then needs a spacer of 620.
        detailTop = detailPage.getTop();
        actionTop = actionFlag.getTop();
        goodsTop = goodsFlag.getTop();

        suspendHeight = tabSuspend.getMeasuredHeight();
        tabOffsets[0] = detailTop;
        tabOffsets[1] = actionTop;
        tabOffsets[2] = goodsTop;

        // Measured explicitly so a height is available even when the page has not been laid out
        // yet; a fixed height set by the goods adapter is used as is.
        measureView(goodsPage);
        int goodsHeight = goodsPage.getMeasuredHeight();
        int relayoutHeight = findViewById(R.id.RelativeLayout1).getMeasuredHeight(); // items layout
        int tabSuspendHeight = suspendHeight;
        int experienceHeight = experienceButton.getMeasuredHeight();
        int goodsFlagHeight = goodsFlag.getMeasuredHeight(); // 商品标志高度
        int totalHeight = MyApplication.screenLongSide - tabSuspendHeight - goodsFlagHeight - relayoutHeight;

        // 需要计算spacerLayout的高度,确保可以上滚到商品页
        if (goodsHeight < totalHeight) // 商品文本内容不够
        {
            int spacerHeight = totalHeight - goodsHeight;
            // The spacer is created and appended when missing, then only resized on later calls.
            if (spacerLayout == null) {
                spacerLayout = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, spacerHeight);
                spacerLayout.setLayoutParams(params);
                spacerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                scrollLayout.addView(spacerLayout);
            } else // 先导入scrollView数据，可能需要动态调整商品内容数据高度
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacerLayout.getLayoutParams();
                // Only a changed height is set: setting it asks for a layout, whose listener calls this again.
                if (params.height != spacerHeight) {
                    params.height = spacerHeight;
                    spacerLayout.setLayoutParams(params);
                }
            }
        } else // 商品文本内容足够，不需要Spacer填充
        {
            // With enough goods content the spacer is detached and the field cleared, so a later
            // short case builds a new one.
            scrollLayout.removeView(spacerLayout);
            spacerLayout = null;
        }

    }

    /**
     * Measures a view from its layout params alone: the width spec comes from an unspecified
     * parent spec of 0. A positive fixed height is measured exactly, for example 800 gives exactly
     * 800; MATCH_PARENT or WRAP_CONTENT, both negative constants, are measured unspecified so the
     * view reports its natural height.
     */
    private void measureView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int heightSpec;
        int height = params.height;
        if (height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, heightSpec);
    }

    // 实时显示时间倒计时
    public void tickCountdown() {
        // Passes the actions, the countdown map, the adapter and the current server time to
        // AppUtils.updateCountdowns; countdownTask and getView then read the map by position key.
        AppUtils.updateCountdowns(this, actions, countdowns, actionAdapter, serverTime);
        // The time moves forward 1000 per tick to match the one-second repost. For example, 5000
        // becomes 8000 after three ticks. It is only reset when an action reply reports a positive
        // NetworkManager.serverTime.
        serverTime += 1000;
    }

    // UserDefinedMethods

    public void bindListeners() {
        // The activity itself listens for pull-to-refresh, scroll, the back, experience and
        // collection buttons, and banner page changes.
        refreshView.setOnHeaderRefreshListener(this);
        scrollView.setOnScrollListener(this);

        backButton.setOnClickListener(this);
        experienceButton.setOnClickListener(this);
        collectionButton.setOnClickListener(this);

        banner.setOnPageChangeListener(this);
    }

    /**
     * Height is the shorter screen side divided by 1.7763158, for example 720 gives 405 after the
     * int cast.
     */
    public void initBannerSize() {
        // 根据轮播banner默认图片宽高比调整banner总体大小(16：9)
        View item = findViewById(R.id.designinfo_viewflow_ralayout);
        int screenWidth = MyApplication.screenShortSide;
        int height = (int) (screenWidth / 1.7763158f);
        AppUtils.setViewSize(item, screenWidth, height);

        // Runs after the resize because a taller or shorter banner shifts every section top.
        adjustSpacer(); // 设置ScrollView底部Spacer,显示好看点		
    }

    /**
     * Hides refresh and the experience button, then shows a modal dialog. Confirm finishes the
     * activity, cancel only dismisses it, and outside touches and the back key are ignored.
     */
    public void showNoDesignDialog() {
        refreshView.setVisibility(View.INVISIBLE); // 不显示刷新标志
        experienceButton.setVisibility(View.INVISIBLE);

        final ConfirmDialog dialog = new ConfirmDialog(this, R.style.FullHeightDialog,
                R.string.none_design, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                DesignInfoActivity.this.finish();
                dialog.dismiss();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true swallows both the down and up back events, so the dialog
                    // stays until a button is pressed.
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Result code 3 from the login screen resumes the collection toggle; the request code is not
     * checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 登录成功后继续收藏操作
        if (resultCode == 3) {
            toggleCollection();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the network first, then the "isLogined" flag from the "keeconfig" preferences.
     * Nothing happens while no design is loaded or the loading overlay is up. A logged-in user's
     * request goes out as a broadcast; otherwise the login screen opens for a result, and
     * onActivityResult retries.
     */
    private void toggleCollection() {
        // 检查网络状态
        if (!NetworkManager.isNetworkAvailable(myApplication)) {
            AppUtils.showNetDisconnectedToast(getApplicationContext());
        } else {
            int collectType = 0; // 0:删除收藏，1：收藏
            SharedPreferences sharedPreferencesUser = getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
            boolean isLogined = sharedPreferencesUser.getBoolean("isLogined", false);
            if (design == null || pageStateHelper.isVisible()) {
                return;
            }
            if (!collected) {
                // Not collected asks to add (1); collected keeps 0, asking to remove.
                collectType = 1;
            }
            if (isLogined) {
                Intent intent = new Intent("keeshow.get.designcollection.broadcast.action");
                intent.putExtra("collect_type", collectType);
                intent.putExtra("design_solution_no", designSolutionNo);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("login_transfor", 3);
                startActivityForResult(intent, 3);
            }
        }
    }

    // ----------------------------------------------------------------------------
    // OnClickListener Impl
    @Override
    public void onClick(View view) {

        // The horizontal scroll is kept so only the vertical position changes; each tab scrolls
        // its section top to just below the bar, for example an action top of 1200 with a bar of
        // 120 scrolls to 1080.
        int scrollX = scrollView.getScrollX();
        switch (view.getId()) {
            case R.id.designinfo_radio0:
                tab0Radio.setChecked(true);
                scrollView.scrollTo(scrollX, tabOffsets[0] - suspendHeight);
                break;
            case R.id.designinfo_radio1:
                tab1Radio.setChecked(true);
                scrollView.scrollTo(scrollX, tabOffsets[1] - suspendHeight);
                break;
            case R.id.designinfo_radio2:
                tab2Radio.setChecked(true);
                scrollView.scrollTo(scrollX, tabOffsets[2] - suspendHeight);
                break;
            case R.id.designinfo_back:
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.designinfo_experient_button:
                // Passes the current design and the shared image loader to
                // AppUtils.cacheSceneThumbnail.
                AppUtils.cacheSceneThumbnail(this, design, imageLoader);
                break;

            case R.id.designinfo_collection:
                toggleCollection();
                break;
        }
    }

    // ---------------------------------------------------------------------------------
    // OnPageChangeListener implement

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The int addition happens before the string concatenation, so position 0 of 4 shows
        // "1/4".
        indicationText.setText(position + 1 + "/" + bannerImageUrl.size());
    }

    // ---------------------------------------------------------------------------------
    // Lifecycle
    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application, design number and current scene are read before setContentView and
        // initViews, because initViews reads myApplication.
        super.onCreate(savedInstanceState);

        myApplication = (MyApplication) getApplication();
        imageLoader = ImageLoader.getInstance();
        designSolutionNo = getIntent().getStringExtra("design_solution_no"); // 确保传入的参数键值匹配
        design = myApplication.currentScene;
        // A missing design number becomes "-1" before it is put on the request intents.
        if (designSolutionNo == null) {
            designSolutionNo = "-1";
        }
        if (fallbackNo == null) {
            fallbackNo = "-1";
        }

        inflater = getLayoutInflater();
        // Created before any reply can arrive, since the action reply posts countdownTask on it.
        handler = new Handler();

        setContentView(R.layout.activity_design_info);
        initViews();

        // 布局变化后更新页卡位置与spacer
        View root = findViewById(R.id.designinfo_parent_layout);
        // Runs on every layout pass of the root: it re-pins the floating bar and recomputes the
        // spacer. adjustSpacer's changed-height check keeps this from looping.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                onScrolled(scrollView.getScrollY());
                adjustSpacer();
            }
        });

        // 请求数据的广播
        infoIntent = new Intent("keeshow.get.designinfo.broadcast.action");
        infoIntent.putExtra("design_solution_no", designSolutionNo);
        intents.add(infoIntent);

        goodsIntent = new Intent("keeshow.get.designgoods.broadcast.action"); // goodsIntent
        goodsIntent.putExtra("design_solution_no", designSolutionNo);
        intents.add(goodsIntent);

        // 注册监听意图过滤器
        IntentFilter filter = new IntentFilter();
        freshReceiver = new FreshReceiver();
        filter.addAction("keeshow.to.designaction.fresh.broadcast.action");
        filter.addAction("keeshow.to.designgoods.fresh.broadcast.action");
        filter.addAction("keeshow.transfer.broadcast.action");
        filter.addAction("keeshow.to.designinfo.fresh.broadcast.action");
        filter.addAction("keeshow.to.designcollection.fresh.broadcast.action");
        registerReceiver(freshReceiver, filter); // 注册监听
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no late reply touches views during teardown.
        unregisterReceiver(freshReceiver);
        // 释放按钮引用
        Drawable buttonBackground = experienceButton.getBackground();
        if (buttonBackground != null) {
            // Detaches the button's background drawable from the view before dropping it.
            buttonBackground.setCallback(null);
            experienceButton.setBackgroundDrawable(null); // 确保Button Bitmap被释放
        }

        // The countdown loop is stopped before the handler reference is cleared.
        handler.removeCallbacks(countdownTask);
        handler = null; // 置空
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //释放轮播图资源
        if (banner != null) {
            // Pauses the banner's automatic scrolling when the activity window goes away.
            banner.pauseScroll();
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // 当新的Activity实例被创建
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new design number is written into both reusable request intents before onResume
        // sends them and the action request.
        designSolutionNo = intent.getStringExtra("design_solution_no");
        infoIntent.putExtra("design_solution_no", designSolutionNo);
        goodsIntent.putExtra("design_solution_no", designSolutionNo);
        onResume();
        // 展示刷新菊花，并且更新界面
        pageStateHelper.setVisible(true);
        pageStateHelper.showLoading();
        scrollView.scrollTo(0, 0);
        // Animates back to tab 0 from the current slideState.
        animateSlide(0, slideView);
    }

    /**
     * Every resume resends the goods, info and action requests, so returning from another screen
     * reloads the page; the screen is also forced to portrait.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sendBroadcast(goodsIntent);
        sendBroadcast(infoIntent);
        sendBroadcast(new Intent("keeshow.get.designaction.broadcast.action").putExtra("design_solution_no", designSolutionNo));
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Runs its body only on the first focus gain, when views have real sizes: sizes the banner,
     * computes the spacer, scrolls to the top and makes the slide block one third of the shorter
     * screen side, for example 720 px gives 240.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 首次获得焦点时调整banner大小与滑块宽度
        if (firstFocus) {
            initBannerSize();
            adjustSpacer();
            firstFocus = false;
            scrollView.scrollTo(0, 0);
            int slideWidth = MyApplication.screenShortSide < MyApplication.screenLongSide
                    ? MyApplication.screenShortSide / tabViewIds.length
                    : MyApplication.screenLongSide / tabViewIds.length;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) slideView.getLayoutParams();
            layoutParams.width = slideWidth;
            slideView.setLayoutParams(layoutParams);
        }
    }

    // -----------------------------------------------------
    // 内部适配器类

    private class ActionAdapter extends BaseAdapter {

        private ArrayList<ActionItem> items;
        private Context context;

        public ActionAdapter(Context context, ArrayList<ActionItem> items) {
            this.context = context;
            this.items = items;
        }

        public int getCount() {
            if (items == null) {
                return 0;
            }
            // Capped at 20 rows, for example 35 actions show 20.
            return items.size() > 20 ? 20 : items.size();
        }

        public Object getItem(int position) {
            if (items == null) {
                return null;
            }
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.designinfo_tab2_listview_item,
                        null);
                holder.restTimeText = (TextView) convertView
                        .findViewById(R.id.designinfo_tab2_listview_item_resttime);
                holder.runningStatusText = (TextView) convertView
                        .findViewById(R.id.designinfo_tab2_listview_item_runningstatus);
                holder.signupNumText = (TextView) convertView
                        .findViewById(R.id.designinfo_tab2_listview_item_signupnum);
                holder.statusText = (TextView) convertView
                        .findViewById(R.id.designinfo_tab2_listview_item_status);
                holder.titleText = (TextView) convertView
                        .findViewById(R.id.designinfo_tab2_listview_item_title);
                holder.signupBgLayout = (LinearLayout) convertView
                        .findViewById(R.id.designinfo_tab2_listview_item_signup_bg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reads the outer actions field, which is the same list object passed in as items.
            ActionItem item = actions.get(position);
            holder.titleText.setText(item.getTitle());
            holder.signupNumText.setText(item.getSignupNum());
            int status = -1;
            // A non-numeric status stays -1 and matches no case, so the status texts keep what the
            // reused row last showed.
            try {
                status = Integer.parseInt(item.getStatus());
            } catch (Exception e) {}

            switch (status) {
                // Status 3 shows the countdown text stored under this position's key;
                // countdownTask keeps it current afterward.
                case 3: // 活动中
                    holder.runningStatusText.setText("剩余: ");
                    holder.statusText.setText("活动中");
                    holder.statusText.setVisibility(View.VISIBLE);

                    // 利用tag作为锚点更新
                    holder.restTimeText.setText(countdowns.get("" + position));
                    break;
                case 2: // 未开始
                    holder.runningStatusText.setText("开始: ");
                    holder.statusText.setText("未开始");
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.restTimeText.setText(item.getStartTime());
                    break;
                case 4: // 已结束
                    holder.runningStatusText.setText("结束: ");
                    holder.statusText.setText("已结束");
                    holder.restTimeText.setText(item.getEndTime());
                    holder.restTimeText.setText(item.getEndTime());
                    break;
            }

            // UI 视图锚点
            holder.restTimeText.setTag(position);

            // 隐藏报名人数
            if (item.getSignupFlag().equals("0")) {
                holder.signupBgLayout.setVisibility(View.GONE);
            } else {
                holder.signupBgLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            private TextView titleText;
            private TextView restTimeText;
            private TextView runningStatusText;
            private TextView statusText;
            private TextView signupNumText;
            private LinearLayout signupBgLayout;
        }

        /**
         * After refreshing, the list's full height from AppUtils.fixListViewHeight is applied to
         * actionPage so every row shows inside the outer scroll view; a height of 0 leaves the
         * page unchanged.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            int listViewHeight = AppUtils.fixListViewHeight(actionListView);
            if (listViewHeight != 0) {
                ViewGroup.LayoutParams layoutParams = actionPage.getLayoutParams();
                layoutParams.height = listViewHeight;
                actionPage.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Goods list adapter; it shows at most 20 rows of the shared goods list.
     */
    private class GoodsAdapter extends BaseAdapter {

        private ArrayList<GoodsItem> items;
        private Context context;

        public GoodsAdapter(Context context, ArrayList<GoodsItem> items) {
            this.context = context;
            this.items = items;
        }

        public int getCount() {
            if (items == null) {
                return 0;
            }
            // Capped at 20 rows, like the action adapter.
            return items.size() > 20 ? 20 : items.size();
        }

        public Object getItem(int position) {
            if (items == null) {
                return null;
            }
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.designinfo_tab3_listview_item,
                        null);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.designinfo_tab3_listview_item_imageView);
                holder.priceText = (TextView) convertView
                        .findViewById(R.id.designinfo_tab3_listview_item_price);
                holder.buyButton = (ImageButton) convertView
                        .findViewById(R.id.designinfo_tab3_listview_item_button);
                holder.storeText = (TextView) convertView
                        .findViewById(R.id.designinfo_tab3_listview_item_store);
                holder.titleText = (TextView) convertView
                        .findViewById(R.id.designinfo_tab3_listview_item_title);
                holder.originView = convertView.findViewById(R.id.designinfo_tab3_listview_item_origin_view);
                holder.saleMarkView = (ImageView) convertView.findViewById(R.id.designinfo_tab3_listview_item_saleMark);
                // These visibilities are set only when a row is first inflated; reused rows keep
                // them.
                holder.storeText.setVisibility(View.VISIBLE); // 设为可见
                holder.originView.setVisibility(View.GONE);
                holder.saleMarkView.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final GoodsItem item;
            item = items.get(position);
            if (item != null) {
                // Loads the image asynchronously into the row with the shared alternate display
                // options.
                imageLoader.displayImage(item.getImageUrl(), holder.imageView, MyApplication.displayOptionsAlt);

                String leastPrice = AppUtils.formatPrice(item.getLowestPrice());
                String maxPrice = AppUtils.formatPrice(item.getMaxPrice());

                // The formatted strings are compared, so equal prices show once; unequal ones show
                // as a range, for example "10" and "20" give "¥ 10~20".
                if (leastPrice.equalsIgnoreCase(maxPrice)) { // 价格相等,只显示一个
                    holder.priceText.setText("¥ " + leastPrice);
                } else
                    // 以片段形式显示最大值和最小值
                {
                    holder.priceText.setText("¥ " + leastPrice + "~" + maxPrice);
                }

                holder.storeText.setText("共" + item.getPartnerCount() + "个在售商家");
                holder.titleText.setText(item.getName());

                String activeTag = item.getActionType();
                int actionType = 0;
                // A non-numeric or missing action type stays 0, which hides the buy button.
                try {
                    actionType = Integer.parseInt(activeTag);
                } catch (Exception e) {
                }
                // 类型1跳转活动详情，其他类型跳转搜索
                if (actionType > 0) {
                    holder.buyButton.setVisibility(View.VISIBLE);
                    // Rebinding on every getView keeps a reused row from opening the previous
                    // item.
                    bindClickListener(actionType, item, holder.buyButton);
                } else {
                    holder.buyButton.setVisibility(View.INVISIBLE);
                }

            }
            return convertView;
        }

        /**
         * Type 1 opens the action detail for the item's action id; any other positive type opens
         * the action search with the goods id and name. Without network only a toast is shown.
         */
        private void bindClickListener(final int type, final GoodsItem item, View v) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkManager.isNetworkAvailable(myApplication)) {
                        if (type == 1)
                        {
                            Intent intent = new Intent(DesignInfoActivity.this,
                                    ActionInfoActivity.class);
                            intent.putExtra("aid", item.getActionId());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(DesignInfoActivity.this,
                                    ActionSearchActivity.class);
                            intent.putExtra("goods_id", item.getGoodsId());
                            intent.putExtra("goods_name", item.getName());
                            startActivity(intent);
                        }
                    } else {
                        AppUtils.showNetDisconnectedToast(DesignInfoActivity.this);
                    }
                }
            });
        }

        class ViewHolder {
            private TextView priceText;
            private TextView titleText;
            private ImageView imageView;
            private View originView;
            private ImageButton buyButton;
            private TextView storeText;
            private ImageView saleMarkView;
        }

        /**
         * Resizes goodsPage to the full list height after each refresh, the same way the action
         * adapter resizes actionPage.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            int listViewHeight = AppUtils.fixListViewHeight(goodsListView);
            if (listViewHeight != 0) {
                ViewGroup.LayoutParams layoutParams = goodsPage.getLayoutParams();
                layoutParams.height = listViewHeight;
                goodsPage.setLayoutParams(layoutParams);
            }
        }
    }


}
