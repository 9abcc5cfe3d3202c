/*
 * Turns app-internal broadcasts into background HTTP requests against MyApplication.bossUrl and
 * reports each outcome with another broadcast. MyBroadCastReceiver matches the incoming action and
 * copies its extras into a Message for one of seven looper threads. That thread's handler builds a
 * URL, calls the shared ApiClient, and on success clears and refills a list or field on
 * MyApplication before broadcasting result true. On failure it re-posts the same message 3000 ms
 * later, up to three times while the network is available, and then broadcasts result false. Login
 * and logout keep the session (uid, token, LoginEX) in the "keeconfig" preferences, and several
 * static fields (isLoggedIn, networkState, serverTime, requestCode, errorMessage) are shared by
 * all threads.
 */
package com.velterix.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.common.PageTitles;
import com.velterix.location.AppUtils;
import com.velterix.model.ActionItem;
import com.velterix.model.BuildingGroup;
import com.velterix.model.CategoryGroup;
import com.velterix.model.DesignSolution;
import com.velterix.model.GoodsCategory;
import com.velterix.model.GoodsDetail;
import com.velterix.model.GoodsItem;
import com.velterix.model.GoodsMode;
import com.velterix.model.HouseItem;
import com.velterix.model.HouseTypeItem;
import com.velterix.model.RichTextInfo;
import com.velterix.model.ShopInfo;
import com.velterix.user.ConfirmDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance starts all worker threads and registers one receiver; building a second instance
 * would start a second set of threads and a second receiver for the same actions.
 */
public class NetworkManager {

    /**
     * Log tag for the success and failure debug lines written by the handlers.
     */
    private String tag = "kee3d";

    /**
     * app and appContext hold the same object, seen as MyApplication for the shared result lists
     * and as Context for preferences, broadcasts and system services.
     */
    private MyApplication app;
    private Context appContext;
    /**
     * Single ApiClient used by every worker thread, so all fetches, token lookups and result
     * checks go through this one object.
     */
    private ApiClient networkClient;
    /**
     * Plain HandlerThread for the activity list; its handler is created in initialize rather than
     * inside a run() method like the other handlers.
     */
    private HandlerThread queryThread;
    private Handler actionListHandler;
    /**
     * Worker threads; each one prepares its own Looper in run() and assigns one of the handler
     * fields below.
     */
    private DesignSearchThread designSearchThread;
    private VersionThread systemThread;
    private LoginThread loginThread;
    private MyActionThread myActionThread;
    private GoodsQueryThread goodsThread;
    private DesignQueryThread designThread;
    private CollectionThread collectionThread;
    /**
     * Each of these handlers is assigned inside its thread's run() after Looper.prepare(), so a
     * field stays null until that thread has actually started running.
     */
    private Handler myActionHandler, designSearchHandler, loginHandler;
    private Handler collectionHandler, goodsHandler, designHandler;
    private Handler systemHandler;

    //网络状态变化
    private final int MSG_NETWORK_CHANGED = 17;
    //开始加载场景
    private final int MSG_LOAD_SCENE = 18;
    /**
     * Message codes are only compared inside each handler's switch, so they must stay distinct
     * among the codes one handler receives; a code with no matching case is ignored by that
     * switch.
     */
    private final int MSG_LOAD_ALL = 19;

    /******************** 登录 ********************/
    public static boolean isLoggedIn = false;

    /**
     * Starts at -1 and is overwritten by fetchNetworkTime in several handlers; the activity-list,
     * home-activity and activity-detail paths need it above 0, while the design-activity and
     * goods-activity paths accept 0 as well.
     */
    public static long serverTime = -1;

    //登录
    private final int MSG_LOGIN = 20;
    //获取验证码
    private final int MSG_GET_KEY = 21;

    /******************** 版本更新 ********************/
    //获取版本信息
    private final int MSG_GET_VERSION = 22;
    //下载apk
    private final int MSG_DOWNLOAD_APK = 23;
    /**
     * Public, so outside code can set it; this class only reads it to log a value when an APK
     * download fails.
     */
    public int apkFailureCode = 0;

    //注销
    private final int MSG_LOGOUT = 32;

    /******************** 活动 ********************/

    //获取活动列表
    private final int MSG_ACTION_LIST = 33;
    //我的活动
    private final int MSG_MY_ACTIONS = 34;
    //报名
    private final int MSG_SIGN_ACTION = 35;
    /**
     * Handled by the activity-list thread, not by the my-activity thread, even though it fetches
     * the user's activities.
     */
    private final int MSG_MY_ACTION_ID = 36;

    /******************** 首页 ********************/

    //首页推荐活动
    private final int MSG_HOME_RECOM_ACTION = 37;
    //首页热门户型
    private final int MSG_HOME_RECOM_HOUSE = 38;
    //首页精选方案
    private final int MSG_HOME_RECOM_DESIGN = 39;

    /******************** 搜索 ********************/
    //搜索方案
    private final int MSG_SEARCH_DESIGN = 40;

    /**
     * Category, type, search and activity-goods codes below all go to goodsHandler.
     */
    private final int MSG_GOODS_CATEGORY = 41;
    private final int MSG_GOODS_TYPE = 48;
    private final int MSG_SEARCH_GOODS = 49;
    private final int MSG_ACTION_GOODS = 50;

    /******************** 活动详情 ********************/
    private final int MSG_ACTION_INFO = 51;

    /**
     * From here on the codes are spread over several threads; which handler gets each one is
     * decided only by the matching branch in onReceive.
     */
    private final int MSG_RECOM_GOODS = 52;
    private final int MSG_GOODS_INFO = 53;
    private final int MSG_GOODS_STORE = 55;
    private final int MSG_GOODS_DESIGN = 56;
    private final int MSG_SEARCH_ACTION = 57;
    private final int MSG_DESIGN_GOODS = 64;
    private final int MSG_DESIGN_ACTION = 65;
    private final int MSG_FILTER_DESIGN = 67;
    private final int MSG_BUILD_HOUSE = 68;
    private final int MSG_DESIGN_INFO = 71;
    private final int MSG_KEY_GOODS = 72;

    //方案收藏
    private final int MSG_DESIGN_COLLECT = 73;
    //商品收藏
    private final int MSG_GOODS_COLLECT = 80;
    /**
     * List codes for the user's saved goods and designs; both are handled on the collection thread
     * and read uid and token from preferences.
     */
    private final int MSG_GOODS_COLLECT_LIST = 81;
    private final int MSG_DESIGN_COLLECT_LIST = 82;
    //账号注册
    private final int MSG_REGISTER = 83;
    //账号登录
    private final int MSG_LOGIN_WNW = 84;
    //设置新密码
    private final int MSG_SET_PASSWORD = 85;
    //微信登录
    private final int MSG_WX_LOGIN = 86;
    //用户信息
    private final int MSG_USER_INFO = 87;
    /**
     * Sent to loginHandler; asks the server whether a phone number is registered and echoes the
     * caller's "from" value back.
     */
    private final int MSG_CHECK_USER = 88;

    /**
     * 0 when neither Wi-Fi nor mobile is connected, 256 when Wi-Fi is connected, 512 when only
     * mobile is connected; written only by the receiver.
     */
    public static int networkState = 0;
    public static boolean isConnected = false;

    /******************** 定义重试变量 ********************/

    public int spareCounterF = 0;
    public int spareCounterG = 0;

    /**
     * Each counter counts consecutive failed attempts of one request kind and is shared by every
     * request of that kind. Example: failures move it to 1, 2 and 3, each time re-posting after
     * 3000 ms; the fourth failure makes it 4, which is above 3, so result false is broadcast and
     * the counter returns to 0. Success also resets it.
     */
    public int actionListRetries = 0;
    public int versionRetries = 0;
    public int myActionRetries = 0;
    public int spareCounterL = 0;
    public int homeActionRetries = 0;
    public int homeHouseRetries = 0;
    public int homeDesignRetries = 0;
    public int searchDesignRetries = 0;
    public int goodsCategoryRetries = 0;
    public int goodsTypeRetries = 0;
    public int searchGoodsRetries = 0;
    //活动详情商品获取
    public int actionGoodsRetries = 0;
    //活动详情
    public int actionInfoRetries = 0;
    public int recomGoodsRetries = 0;
    //商品详情
    public int goodsInfoRetries = 0;
    public int spareCounterX = 0;
    public int goodsStoreRetries = 0;
    //商品详情方案
    public int designGoodsRetries = 0;
    //活动
    public int searchActionRetries = 0;
    //方案详情商品获取
    public int designGoodsDetailRetries = 0;
    //方案详情活动获取
    public int designActionRetries = 0;
    //方案筛选
    public int filterDesignRetries = 0;
    //楼盘户型获取
    public int buildHouseRetries = 0;
    public int spareCounterUpperF = 0;
    public int spareCounterUpperG = 0;
    //方案详情数据
    public int designInfoRetries = 0;
    public int spareCounterUpperI = 0;
    public int keyGoodsRetries = 0;
    //商品收藏
    public int goodsCollectListRetries = 0;
    //方案收藏
    public int designCollectListRetries = 0;
    public int userInfoRetries = 0;

    /**
     * -1 means no code stored; the receiver resets it to -1 on every broadcast, parseRequestCode
     * sets it, the design-detail and goods-detail handlers treat -1 as failure, and
     * showReloginIfNeeded compares it with 9996.
     */
    public static int requestCode = -1;

    /**
     * Stored by setErrorMessage and copied into the "message" extra of failed register, account
     * login, set-password and WeChat login results.
     */
    public static String errorMessage = "";

    /**
     * The context must be the MyApplication instance, since it is cast to that type; the cast
     * fails with ClassCastException for any other Context. Starting the threads and registering
     * the receiver happens immediately, inside the constructor.
     */
    public NetworkManager(Context context) {
        this.appContext = context;
        this.app = (MyApplication) context;
        this.networkClient = new ApiClient(context);
        initialize();
    }

    public static int getRequestCode() {
        return requestCode;
    }

    /**
     * Every caller in this class passes "keeconfig" and MODE_PRIVATE, so all session values live
     * in that one preferences file.
     */
    private SharedPreferences getPrefs(String key, int value) {
        return appContext.getSharedPreferences(key, value);
    }

    /**
     * setPackage limits delivery to receivers inside this app's own package; every result
     * broadcast in this class is sent through here.
     */
    private void sendBroadcastIntent(Intent intent) {
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    /**
     * Static so it can be called without an instance; a non-numeric message throws inside the try,
     * is only printed, and requestCode keeps its previous value.
     */
    public static void parseRequestCode(String msg) {
        try {
            requestCode = Integer.parseInt(msg);
            LogUtil.error("yy", "请求码=" + requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the logout dialog only when the context is an Activity and the stored request code is
     * 9996, and returns whether it did so; any other context or code returns false without
     * touching the UI.
     */
    public static boolean showReloginIfNeeded(final Context context) {
        boolean showed = false;
        if (context instanceof Activity) {
            int code = getRequestCode();
            if (code == 9996) {
                ConfirmDialog dialog = AppUtils.createLogoutDialog(context);
                dialog.setConfirmListener(dialog.createActions());
                dialog.show();
                showed = true;
            }
        }
        return showed;
    }

    /**
     * Order matters: the six worker threads and the activity-list HandlerThread are started before
     * the receiver is registered, so that broadcasts have threads to go to; the receiver is
     * registered last.
     */
    private void initialize() {

        systemThread = new VersionThread();
        systemThread.start();

        designSearchThread = new DesignSearchThread();
        designSearchThread.start();

        loginThread = new LoginThread();
        loginThread.start();

        //活动相关
        myActionThread = new MyActionThread();
        myActionThread.start();

        //收藏相关
        collectionThread = new CollectionThread();
        collectionThread.start();

        //商品相关
        goodsThread = new GoodsQueryThread();
        goodsThread.start();

        //方案相关
        designThread = new DesignQueryThread();
        designThread.start();

        // getLooper on a started HandlerThread waits until its looper exists, so actionListHandler
        // can be created right away and used as soon as initialize returns.
        queryThread = new HandlerThread("QueryActionThread");
        queryThread.start(); //开启活动列表获取子线程
        actionListHandler = new Handler(queryThread.getLooper()) {
            @Override
            @SuppressLint({"HandlerLeak", "NewApi"})
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ACTION_LIST:
                        // Missing "TYPE" or "page" ints read as 0 here, but the receiver always
                        // puts them, with -1 when the broadcast had none.
                        String from = msg.getData().getString("from");
                        int TYPE = msg.getData().getInt("TYPE");
                        int page = msg.getData().getInt("page");
                        String url = "";
                        // TYPE 19 reloads everything from page 1 in one request sized for all
                        // pages so far; otherwise only the single requested page is fetched.
                        // Example with loadNum 10 and page 3: TYPE 19 asks page=1&rows=30, any
                        // other TYPE asks page=3&rows=10.
                        if (TYPE == 19) {
                            url = MyApplication.bossUrl + "activityList?" + AppUtils.getRequestParams() + "&orders=enroll_num&page=1&rows=" + (MyApplication.loadNum * page);
                        } else {
                            url = MyApplication.bossUrl + "activityList?" + AppUtils.getRequestParams() + "&orders=enroll_num&page=" + page + "&rows=" + MyApplication.loadNum;
                        }
                        // Two fetches happen in a row: the ordered activity list and the
                        // recommended list with recommend=2.
                        ArrayList<ActionItem> listItems = networkClient.fetchActivityList(url);
                        String adUrl = MyApplication.bossUrl + "recommendActivity?" + AppUtils.getRequestParams() + "&recommend=2";
                        ArrayList<ActionItem> adItems = networkClient.fetchActivityList(adUrl);
                        // The recommended list is stored before the success check, so it is
                        // replaced even when the main list fails, including with a null result.
                        app.setRecommendedActions(adItems);

                        // Server time is fetched after the lists and is part of the success test,
                        // so a list that loaded still counts as failed when the time fetch returns
                        // 0 or less.
                        serverTime = networkClient.fetchNetworkTime();
                        if ((listItems != null) && (serverTime > 0)) {
                            LogUtil.debug(tag, "活动列表获取成功");
                            // Clearing and refilling keeps the same list object on the
                            // application, so screens holding a reference to app.actionList see
                            // the new entries.
                            app.actionList.clear();
                            app.actionList.addAll(listItems);
                            // The result echoes from, TYPE and page so the listener can tell which
                            // request finished and whether to replace or append.
                            Intent intent = new Intent("keeshow.actionlist.broadcast.action");
                            intent.putExtra("from", from);
                            intent.putExtra("TYPE", TYPE);
                            intent.putExtra("page", page);
                            intent.putExtra("result", true);
                            sendBroadcastIntent(intent);
                            actionListRetries = 0;
                        } else {
                            // Retries re-post the same three values; if the network is not
                            // available the first failure goes straight to the false broadcast.
                            actionListRetries++;
                            if ((actionListRetries <= 3) && (isNetworkAvailable(appContext))) {
                                Message message = actionListHandler.obtainMessage();
                                message.what = MSG_ACTION_LIST;
                                message.getData().putString("from", from);
                                message.getData().putInt("TYPE", TYPE);
                                message.getData().putInt("page", page);
                                actionListHandler.sendMessageDelayed(message, 3000);
                            } else {
                                LogUtil.debug(tag, "活动列表获取失败");
                                Intent intent = new Intent("keeshow.actionlist.broadcast.action");
                                intent.putExtra("from", from);
                                intent.putExtra("TYPE", TYPE);
                                intent.putExtra("page", page);
                                intent.putExtra("result", false);
                                sendBroadcastIntent(intent);
                                actionListRetries = 0;
                            }
                        }
                        break;
                    case MSG_MY_ACTION_ID:
                        from = msg.getData().getString("from");
                        // Without a stored uid the request is sent with uid=-1.
                        SharedPreferences prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                        int userId = prefs.getInt("uid", -1);
                        url = MyApplication.bossUrl + "userActivity?" + AppUtils.getRequestParams() + "&typeon=1&uid=" + userId;
                        // The map is cleared before the fetch, so a null result leaves it empty
                        // rather than stale.
                        app.signedUpMap.clear();
                        HashMap<String, String> urlMap = networkClient.fetchMyActivities(url);
                        if (urlMap != null) {
                            app.signedUpMap.putAll(urlMap);
                        }
                        // This path always reports "OK", whether or not the map was filled, and it
                        // has no retry.
                        Intent intent = new Intent("keeshow.myaction.succeed.broadcast.action");
                        intent.putExtra("from", from);
                        intent.putExtra("result", "OK");
                        sendBroadcastIntent(intent);
                        break;
                }
            }
        };

        // Only actions added to this filter ever reach onReceive; a new if-branch in the receiver
        // also needs its action added here.
        IntentFilter intentFilter = new IntentFilter();
        // This string is the value of ConnectivityManager.CONNECTIVITY_ACTION, which the receiver
        // compares against.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("keeshow.start.broadcast.action");
        intentFilter.addAction("keeshow.loadscene.broadcast.action");
        intentFilter.addAction("keeshow.getaction.broadcast.action");
        intentFilter.addAction("keeshow.login.broadcast.action");
        intentFilter.addAction("keeshow.login.getkey.broadcast.action");
        intentFilter.addAction("keeshow.start.downapk.broadcast.action");
        intentFilter.addAction("keeshow.toget.getversion.broadcast.action");
        intentFilter.addAction("keeshow.loginout.broadcast.action");
        intentFilter.addAction("keeshow.get.myaction.broadcast.action");
        intentFilter.addAction("keeshow.to.signaction.broadcast.action");
        intentFilter.addAction("keeshow.to.getidmyaction.broadcast.action");
        intentFilter.addAction("keeshow.get.home.recomaction.broadcast.action");
        intentFilter.addAction("keeshow.get.searchdesign.data.broadcast.action");
        intentFilter.addAction("keeshow.get.goodssearch.category.broadcast.action");
        intentFilter.addAction("keeshow.get.goodssearch.type.broadcast.action");
        intentFilter.addAction("keeshow.get.searchgoods.data.broadcast.action");
        intentFilter.addAction("keeshow.get.actiongoods.broadcast.action");
        intentFilter.addAction("keeshow.get.actioninfo.broadcast.action");
        intentFilter.addAction("keeshow.get.recomgoods.broadcast.action");
        intentFilter.addAction("keeshow.get.goodsinfo.broadcast.action");
        intentFilter.addAction("keeshow.get.goodsstore.broadcast.action");
        intentFilter.addAction("keeshow.get.goodsdesign.broadcast.action");
        intentFilter.addAction("keeshow.get.searchaction.data.broadcast.action");
        intentFilter.addAction("keeshow.get.designgoods.broadcast.action");
        intentFilter.addAction("keeshow.get.designaction.broadcast.action");
        intentFilter.addAction("keeshow.get.designinfo.broadcast.action");
        intentFilter.addAction("keeshow.get.filterdesign.broadcast.action");
        intentFilter.addAction("keeshow.get.buildhouse.broadcast.action");
        intentFilter.addAction("keeshow.get.key.goods.broadcast.action");
        intentFilter.addAction("keeshow.get.designcollection.broadcast.action");
        intentFilter.addAction("keeshow.get.goodscollection.broadcast.action");
        intentFilter.addAction("keeshow.get.designcollect.list.broadcast.action");
        intentFilter.addAction("keeshow.get.goodscollect.list.broadcast.action");
        intentFilter.addAction("keeshow.get.regist.broadcast.action");
        intentFilter.addAction("keeshow.get.login.wnw.broadcast.action");
        intentFilter.addAction("keeshow.get.set.password.broadcast.action");
        intentFilter.addAction("keeshow.get.wx.login.broadcast.action");
        intentFilter.addAction("keeshow.get.userinfo.broadcast.action");
        intentFilter.addAction("keeshow.get.check.user.broadcast.action");
        // From Android 13 (TIRAMISU) the receiver is registered as not exported, so only this app
        // can deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(new MyBroadCastReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // On older versions senders must hold the named permission for the system to deliver
            // their broadcast to this receiver.
            appContext.registerReceiver(new MyBroadCastReceiver(), intentFilter, "com.velterix.scene3d.permission.BROADCAST", null);
        }
    }

    //保存服务器返回的提示信息
    public static void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    /**
     * Every if-branch below is checked independently, so one intent can trigger at most the branch
     * for its own action. onReceive runs on the main thread by default, which is why each branch
     * only packs extras into a Message and never does network work itself.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared on every broadcast, before any handler runs, so a handler that checks
            // requestCode sees only a value stored after this point.
            requestCode = -1;

            // The connectivity change and the app's own start action both re-read the network
            // state.
            if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) || ("keeshow.start.broadcast.action".equals(intent.getAction()))) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Connected means Wi-Fi connected, or a mobile network that exists and is
                // connected.
                if ((wifiNetworkInfo.isConnected()) || ((mobileNetworkInfo != null) && (mobileNetworkInfo.isConnected()))) {
                    // The local address is refreshed only when some connection is up.
                    AppUtils.loadLocalIp(context);

                    // Notifies the version thread that connectivity came up; this happens before
                    // the login flag and network state below are updated.
                    Message message = systemHandler.obtainMessage();
                    message.what = MSG_NETWORK_CHANGED;
                    systemHandler.sendMessage(message);

                    // Any non-zero LoginEX counts as logged in; login writes 1 and logout writes
                    // 0.
                    SharedPreferences preferences = getPrefs("keeconfig", Context.MODE_PRIVATE);
                    int auto = preferences.getInt("LoginEX", 0);
                    if (auto == 0) {
                        isLoggedIn = false;
                    } else {
                        isLoggedIn = true;
                    }

                    // When both are connected Wi-Fi wins, so the state is 256.
                    if (wifiNetworkInfo.isConnected()) {
                        //WiFi已连接
                        networkState = 256;
                    } else {
                        //移动网络已连接
                        networkState = 512;
                    }
                } else {
                    // With no connection the static login flag is cleared, but the stored
                    // preferences are left as they are, so the next connection event restores it
                    // from LoginEX.
                    networkState = 0;
                    isLoggedIn = false;
                }
            }

            // Two messages go to the design-search handler in this order: MSG_LOAD_SCENE first,
            // then MSG_LOAD_ALL.
            if ("keeshow.loadscene.broadcast.action".equals(intent.getAction())) {
                Message message = designSearchHandler.obtainMessage();
                message.what = MSG_LOAD_SCENE;
                designSearchHandler.sendMessage(message);

                designSearchHandler.sendEmptyMessage(MSG_LOAD_ALL);
            }

            // Missing TYPE and page extras become -1 here and are passed on unchanged to the
            // activity-list thread.
            if ("keeshow.getaction.broadcast.action".equals(intent.getAction())) {
                String from = intent.getStringExtra("from");
                int TYPE = intent.getIntExtra("TYPE", -1);
                int page = intent.getIntExtra("page", -1);

                Message msg = actionListHandler.obtainMessage();
                msg.what = MSG_ACTION_LIST;
                msg.getData().putString("from", from);
                msg.getData().putInt("TYPE", TYPE);
                msg.getData().putInt("page", page);
                actionListHandler.sendMessage(msg);
            }

            // Asks for a verification code for the given phone; the login thread reports the
            // outcome on keeshow.receive.key.broadcast.action.
            if ("keeshow.login.getkey.broadcast.action".equals(intent.getAction())) {
                Message message = loginHandler.obtainMessage();
                message.what = MSG_GET_KEY;
                // A new Bundle replaces the message data, carrying only the phone number.
                Bundle bundle = new Bundle();
                bundle.putString("PhoneNumber", intent.getStringExtra("PhoneNumber"));
                message.setData(bundle);
                loginHandler.sendMessage(message);
            }

            // Login by phone and verification code; on the login thread this stores the session
            // and sets isLoggedIn from the result.
            if ("keeshow.login.broadcast.action".equals(intent.getAction())) {
                Message message = loginHandler.obtainMessage();
                message.what = MSG_LOGIN;
                Bundle bundle = new Bundle();
                bundle.putString("PhoneNumber", intent.getStringExtra("PhoneNumber"));
                bundle.putString("key", intent.getStringExtra("key"));
                message.setData(bundle);
                loginHandler.sendMessage(message);
            }

            // Logout needs both the phone and the uid; a missing uid extra becomes 0.
            if ("keeshow.loginout.broadcast.action".equals(intent.getAction())) {
                Message message = loginHandler.obtainMessage();
                message.what = MSG_LOGOUT;
                Bundle bundle = new Bundle();
                bundle.putString("PhoneNumber", intent.getStringExtra("PhoneNumber"));
                bundle.putInt("uid", intent.getIntExtra("uid", 0));
                message.setData(bundle);
                loginHandler.sendMessage(message);
            }

            // Download relies on the version map stored by an earlier successful MSG_GET_VERSION,
            // since the handler reads its "download" and "edition" entries.
            if ("keeshow.start.downapk.broadcast.action".equals(intent.getAction())) {
                systemHandler.sendEmptyMessage(MSG_DOWNLOAD_APK);
            }

            // Fetches version information on the version thread; it retries like the list
            // requests.
            if ("keeshow.toget.getversion.broadcast.action".equals(intent.getAction())) {
                systemHandler.sendEmptyMessage(MSG_GET_VERSION);
            }

            // A missing state becomes -1; the handler only stores lists for states 2, 3 and 4 but
            // still broadcasts for any state.
            if ("keeshow.get.myaction.broadcast.action".equals(intent.getAction())) {
                int state = intent.getIntExtra("state", -1);

                Message msg = myActionHandler.obtainMessage();
                msg.what = MSG_MY_ACTIONS;
                msg.getData().putInt("state", state);
                myActionHandler.sendMessage(msg);
            }

            // The activity id is passed as a string; the handler returns the discount code from
            // the server in its result.
            if ("keeshow.to.signaction.broadcast.action".equals(intent.getAction())) {
                String actionId = intent.getStringExtra("actionId");

                Message msg = myActionHandler.obtainMessage();
                msg.what = MSG_SIGN_ACTION;
                msg.getData().putString("actionId", actionId);
                myActionHandler.sendMessage(msg);
            }

            // Goes to actionListHandler, which rebuilds app.signedUpMap for the current uid.
            if ("keeshow.to.getidmyaction.broadcast.action".equals(intent.getAction())) {
                String from = intent.getStringExtra("from");

                Message msg = actionListHandler.obtainMessage();
                msg.what = MSG_MY_ACTION_ID;
                msg.getData().putString("from", from);
                actionListHandler.sendMessage(msg);
            }

            // One broadcast starts three independent requests, each with its own retry counter and
            // its own result broadcast.
            if ("keeshow.get.home.recomaction.broadcast.action".equals(intent.getAction())) {
                myActionHandler.sendEmptyMessage(MSG_HOME_RECOM_HOUSE);
                loginHandler.sendEmptyMessage(MSG_HOME_RECOM_DESIGN);
                collectionHandler.sendEmptyMessage(MSG_HOME_RECOM_ACTION);
            }

            // A missing house_type_id stays null in the bundle and is read as null by the handler,
            // which has no default for it.
            if ("keeshow.get.searchdesign.data.broadcast.action".equals(intent.getAction())) {
                String code = intent.getStringExtra("house_type_id");

                Message message = designSearchHandler.obtainMessage();
                message.what = MSG_SEARCH_DESIGN;
                message.getData().putString("house_type_id", code);
                designSearchHandler.sendMessage(message);
            }

            // First-level goods categories; no parameters beyond the common request params.
            if ("keeshow.get.goodssearch.category.broadcast.action".equals(intent.getAction())) {
                goodsHandler.sendEmptyMessage(MSG_GOODS_CATEGORY);
            }

            // The category id is sent back in the result so listeners can match it with
            // app.categoryMap.
            if ("keeshow.get.goodssearch.type.broadcast.action".equals(intent.getAction())) {
                String categoryId = intent.getStringExtra("goods_category_id");

                Message msg = goodsHandler.obtainMessage();
                msg.what = MSG_GOODS_TYPE;
                msg.getData().putString("goods_category_id", categoryId);
                goodsHandler.sendMessage(msg);
            }

            // The goods search uses a lower-case "type" key, unlike the activity list which uses
            // "TYPE"; a missing type or page becomes 0.
            if ("keeshow.get.searchgoods.data.broadcast.action".equals(intent.getAction())) {
                String goodsTypeId = intent.getStringExtra("goods_type_id");
                int TYPE = intent.getIntExtra("type", 0);
                int page = intent.getIntExtra("page", 0);

                Message msg = goodsHandler.obtainMessage();
                msg.what = MSG_SEARCH_GOODS;
                msg.getData().putString("goods_type_id", goodsTypeId);
                msg.getData().putInt("type", TYPE);
                msg.getData().putInt("page", page);
                goodsHandler.sendMessage(msg);
            }

            // The activity id travels under "aid" in both the intent and the message.
            if ("keeshow.get.actiongoods.broadcast.action".equals(intent.getAction())) {
                String actionId = intent.getStringExtra("aid");

                Message msg = goodsHandler.obtainMessage();
                msg.what = MSG_ACTION_GOODS;
                msg.getData().putString("aid", actionId);
                goodsHandler.sendMessage(msg);
            }

            // Activity details go to the my-activity thread, which also reloads the signed-up map.
            if ("keeshow.get.actioninfo.broadcast.action".equals(intent.getAction())) {
                String code = intent.getStringExtra("aid");

                Message message = myActionHandler.obtainMessage();
                message.what = MSG_ACTION_INFO;
                message.getData().putString("aid", code);
                myActionHandler.sendMessage(message);
            }

            // Recommended goods templates; handled on the goods thread.
            if ("keeshow.get.recomgoods.broadcast.action".equals(intent.getAction())) {
                goodsHandler.sendEmptyMessage(MSG_RECOM_GOODS);
            }

            // partner_id may be null; the handler then builds the URL without a partner parameter.
            if ("keeshow.get.goodsinfo.broadcast.action".equals(intent.getAction())) {
                String goodsId = intent.getStringExtra("goods_id");
                String partnerId = intent.getStringExtra("partner_id");

                Message msg = goodsHandler.obtainMessage();
                msg.what = MSG_GOODS_INFO;
                msg.getData().putString("goods_id", goodsId);
                msg.getData().putString("partner_id", partnerId);
                goodsHandler.sendMessage(msg);
            }

            // Store lookup runs on the version thread, not the goods thread, with the same
            // goods_id and partner_id pair.
            if ("keeshow.get.goodsstore.broadcast.action".equals(intent.getAction())) {
                String goodsId = intent.getStringExtra("goods_id");
                String partnerId = intent.getStringExtra("partner_id");

                Message msg = systemHandler.obtainMessage();
                msg.what = MSG_GOODS_STORE;
                msg.getData().putString("goods_id", goodsId);
                msg.getData().putString("partner_id", partnerId);
                systemHandler.sendMessage(msg);
            }

            // Designs that use a goods item run on the design-search thread and fill
            // app.designList.
            if ("keeshow.get.goodsdesign.broadcast.action".equals(intent.getAction())) {
                String goodsId = intent.getStringExtra("goods_id");
                String partnerId = intent.getStringExtra("partner_id");
                Message msg = designSearchHandler.obtainMessage();
                msg.what = MSG_GOODS_DESIGN;
                msg.getData().putString("goods_id", goodsId);
                msg.getData().putString("partner_id", partnerId);
                designSearchHandler.sendMessage(msg);
            }

            // Activities linked to a goods item; handled on the version thread and stored in
            // app.actionItems.
            if ("keeshow.get.searchaction.data.broadcast.action".equals(intent.getAction())) {
                String goodsId = intent.getStringExtra("goods_id");

                Message msg = systemHandler.obtainMessage();
                msg.what = MSG_SEARCH_ACTION;
                msg.getData().putString("goods_id", goodsId);
                systemHandler.sendMessage(msg);
            }

            // Goods of a design run on the version thread and replace app.goodsItems.
            if ("keeshow.get.designgoods.broadcast.action".equals(intent.getAction())) {
                String designNo = intent.getStringExtra("design_solution_no");
                Message message = systemHandler.obtainMessage();
                message.what = MSG_DESIGN_GOODS;
                message.getData().putString("design_solution_no", designNo);
                systemHandler.sendMessage(message);
            }

            // Activities of a design run on the goods thread and replace app.actionItems, the same
            // list the goods-activity path fills.
            if ("keeshow.get.designaction.broadcast.action".equals(intent.getAction())) {
                String designNo = intent.getStringExtra("design_solution_no");
                Message message = goodsHandler.obtainMessage();
                message.what = MSG_DESIGN_ACTION;
                message.getData().putString("design_solution_no", designNo);
                goodsHandler.sendMessage(message);
            }

            // Design details load scenes and room files on the design thread.
            if ("keeshow.get.designinfo.broadcast.action".equals(intent.getAction())) {
                String code = intent.getStringExtra("design_solution_no");

                Message msg = designHandler.obtainMessage();
                msg.what = MSG_DESIGN_INFO;
                msg.getData().putString("design_solution_no", code);
                designHandler.sendMessage(msg);
            }

            // Null string extras are put into the bundle as null; the handler reads them with a
            // "-1" default, which Bundle.getString also applies to explicit nulls, so an absent
            // filter becomes "-1".
            if ("keeshow.get.filterdesign.broadcast.action".equals(intent.getAction())) {
                String buildingId = intent.getStringExtra("building_id");
                String houseTypeId = intent.getStringExtra("house_type_id");
                String plateTypeId = intent.getStringExtra("plate_type_id");
                String plateStyleId = intent.getStringExtra("plate_style_id");
                int TYPE = intent.getIntExtra("TYPE", 0);
                int page = intent.getIntExtra("page", 0);

                Message msg = designHandler.obtainMessage();
                msg.what = MSG_FILTER_DESIGN;
                msg.getData().putString("building_id", buildingId);
                msg.getData().putString("house_type_id", houseTypeId);
                msg.getData().putString("plate_type_id", plateTypeId);
                msg.getData().putString("plate_style_id", plateStyleId);
                msg.getData().putInt("TYPE", TYPE);
                msg.getData().putInt("page", page);
                designHandler.sendMessage(msg);
            }

            // Plate types and building layouts for the design filter; no parameters.
            if ("keeshow.get.buildhouse.broadcast.action".equals(intent.getAction())) {
                designHandler.sendEmptyMessage(MSG_BUILD_HOUSE);
            }

            // Keyword goods search runs on the design thread; missing type and page become 0.
            if ("keeshow.get.key.goods.broadcast.action".equals(intent.getAction())) {
                String key = intent.getStringExtra("keyWord");
                int TYPE = intent.getIntExtra("type", 0);
                int page = intent.getIntExtra("page", 0);

                Message msg = designHandler.obtainMessage();
                msg.what = MSG_KEY_GOODS;
                msg.getData().putString("keyWord", key);
                msg.getData().putInt("type", TYPE);
                msg.getData().putInt("page", page);
                designHandler.sendMessage(msg);
            }

            // collect_type 0 removes and 1 adds a saved design; a missing value becomes -1.
            if ("keeshow.get.designcollection.broadcast.action".equals(intent.getAction())) {
                String code = intent.getStringExtra("design_solution_no");
                int collectType = intent.getIntExtra("collect_type", -1);

                Message msg = collectionHandler.obtainMessage();
                msg.what = MSG_DESIGN_COLLECT;
                msg.getData().putString("design_solution_no", code);
                msg.getData().putInt("collect_type", collectType);
                collectionHandler.sendMessage(msg);
            }

            // Same scheme for goods: 0 removes, 1 adds, a missing value becomes -1.
            if ("keeshow.get.goodscollection.broadcast.action".equals(intent.getAction())) {
                String goodsId = intent.getStringExtra("goods_id");
                int collectType = intent.getIntExtra("collect_type", -1);

                Message msg = collectionHandler.obtainMessage();
                msg.what = MSG_GOODS_COLLECT;
                msg.getData().putString("goods_id", goodsId);
                msg.getData().putInt("collect_type", collectType);
                collectionHandler.sendMessage(msg);
            }

            // Both list requests read uid and token from preferences on the collection thread, so
            // they carry no extras.
            if ("keeshow.get.goodscollect.list.broadcast.action".equals(intent.getAction())) {
                collectionHandler.sendEmptyMessage(MSG_GOODS_COLLECT_LIST);
            }

            if ("keeshow.get.designcollect.list.broadcast.action".equals(intent.getAction())) {
                collectionHandler.sendEmptyMessage(MSG_DESIGN_COLLECT_LIST);
            }

            // Phone registration with code and password; the handler reports failure text from
            // errorMessage.
            if ("keeshow.get.regist.broadcast.action".equals(intent.getAction())) {
                String shoujihao = intent.getStringExtra("shoujihao");
                String code = intent.getStringExtra("code");
                String pwd = intent.getStringExtra("pwd");

                Message message = loginHandler.obtainMessage();
                message.what = MSG_REGISTER;
                message.getData().putString("shoujihao", shoujihao);
                message.getData().putString("code", code);
                message.getData().putString("pwd", pwd);
                loginHandler.sendMessage(message);
            }

            // Account login forwards "account" and "pwd"; the result echoes the account on
            // success.
            if ("keeshow.get.login.wnw.broadcast.action".equals(intent.getAction())) {
                String username = intent.getStringExtra("account");
                String pwd = intent.getStringExtra("pwd");

                Message message = loginHandler.obtainMessage();
                message.what = MSG_LOGIN_WNW;
                message.getData().putString("account", username);
                message.getData().putString("pwd", pwd);
                loginHandler.sendMessage(message);
            }

            // Both password fields are passed to the server as given; the handler adds uid and
            // token.
            if ("keeshow.get.set.password.broadcast.action".equals(intent.getAction())) {
                String pwd1 = intent.getStringExtra("pwd1");
                String pwd2 = intent.getStringExtra("pwd2");

                Message message = loginHandler.obtainMessage();
                message.what = MSG_SET_PASSWORD;
                message.getData().putString("pwd1", pwd1);
                message.getData().putString("pwd2", pwd2);
                loginHandler.sendMessage(message);
            }

            // The "headimgrul" key is used on both sides and echoed in the result, so sender,
            // handler and listener must all use this spelling.
            if ("keeshow.get.wx.login.broadcast.action".equals(intent.getAction())) {
                String nickname = intent.getStringExtra("username");
                String headimgrul = intent.getStringExtra("headimgrul");
                String openid = intent.getStringExtra("openid");
                String unionid = intent.getStringExtra("unionid");

                Message message = loginHandler.obtainMessage();
                message.what = MSG_WX_LOGIN;
                message.getData().putString("openid", openid);
                message.getData().putString("headimgrul", headimgrul);
                message.getData().putString("username", nickname);
                message.getData().putString("unionid", unionid);
                loginHandler.sendMessage(message);
            }

            // User info is read for the stored uid and token; no extras are needed.
            if ("keeshow.get.userinfo.broadcast.action".equals(intent.getAction())) {
                loginHandler.sendEmptyMessage(MSG_USER_INFO);
            }

            // "from" is an int here, defaulting to -1, and is sent back unchanged so the caller
            // can tell which screen asked.
            if ("keeshow.get.check.user.broadcast.action".equals(intent.getAction())) {
                String shoujihao = intent.getStringExtra("shoujihao");
                int from = intent.getIntExtra("from", -1);

                Message message = loginHandler.obtainMessage();
                message.what = MSG_CHECK_USER;
                message.getData().putString("shoujihao", shoujihao);
                message.getData().putInt("from", from);
                loginHandler.sendMessage(message);
            }
        }
    }

    /**
     * Used as the gate for every retry: when it returns false a failed request is reported at once
     * instead of being re-posted.
     */
    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }

    /**
     * Preferences are cleared only when the server reports success; commit writes them
     * synchronously on the calling worker thread.
     */
    public Boolean logout(int uid, String phone) {
        boolean isSucceed = networkClient.logout(uid, phone);
        if (isSucceed) {
            // LoginEX 0 and isLogined false mark the session as ended, and uid and token are
            // removed so later URLs fall back to uid -1 and an empty token.
            getPrefs("keeconfig", Context.MODE_PRIVATE).edit().putInt("LoginEX", 0).putBoolean("isLogined", false).remove("uid").remove("token").commit();
        }
        return isSucceed;
    }

    /**
     * After a successful verification the token and uid are taken from networkClient, which holds
     * them from that same call.
     */
    public Boolean login(String phone, String code) {
        Boolean isSucceed = networkClient.verifyUser(phone, code);
        if (isSucceed) {
            SharedPreferences.Editor localEditor = getPrefs("keeconfig", Context.MODE_PRIVATE).edit();
            localEditor.putString("user_name", phone);
            localEditor.putString("token", networkClient.getToken());
            localEditor.putInt("uid", networkClient.getUid());
            // Both LoginEX and isLogined are written; the receiver reads only LoginEX when it
            // restores isLoggedIn.
            localEditor.putInt("LoginEX", 1); //LoginEX=0(登出);LoginEX=1(登入)
            localEditor.putBoolean("isLogined", true);
            localEditor.commit();

            // Request parameters are rebuilt after the commit, so URLs built later use the
            // refreshed common parameters.
            AppUtils.initRequestParams(appContext);
        }
        return isSucceed;
    }

    /**
     * Builds the saved-goods list URL; uid and token are appended as given, so a logged-out user
     * produces uid=-1 and an empty token.
     */
    public String buildUserGoodsUrl(int uid, String token) {
        return MyApplication.bossUrl + "userGoods?" + AppUtils.getRequestParams() + "&uid=" + uid + "&token=" + token;
    }

    //请求验证码
    public Boolean requestVerifyCode(String phone) {
        return networkClient.requestVerificationCode(phone);
    }

    /**
     * Same as buildUserGoodsUrl but for the saved-design list endpoint.
     */
    public String buildUserDesignUrl(int uid, String token) {
        return MyApplication.bossUrl + "userDesign?" + AppUtils.getRequestParams() + "&uid=" + uid + "&token=" + token;
    }

    /**
     * 设计方案查询子代线程
     */
    public class DesignQueryThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Looper.prepare must come before the Handler is created, because the no-argument
            // Handler constructor binds to the current thread's looper.
            Looper.prepare();
            designHandler = new Handler() {
                @Override
                @SuppressLint("NewApi")
                public void handleMessage(Message msg) {
                    // page keeps -1 for cases that never read it.
                    int page = -1;
                    String url;
                    switch (msg.what) {
                        //设计方案信息
                        case MSG_DESIGN_INFO:
                            // "-1" is used when the extra is missing or null.
                            String code = msg.getData().getString("design_solution_no", "-1");

                            //获取方案内场景及房间文件
                            url = MyApplication.bossUrl + "getDesignSolutionByNo?" + AppUtils.getRequestParams() + "&designId=" + code;
                            ArrayList<DesignSolution> sceneItems = networkClient.fetchDesignSolutions(url);

                            url = MyApplication.bossUrl + "designRoom?" + AppUtils.getRequestParams() + "&designId=" + code;
                            // Room files are fetched with the design code and the "_ROOM" suffix.
                            ArrayList<String> roomFiles = networkClient.fetchRoomFiles(url, code, "_ROOM");

                            SharedPreferences prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            int userId = prefs.getInt("uid", -1);
                            String token = prefs.getString("token", "");
                            url = MyApplication.bossUrl + "checkUserDesign?" + AppUtils.getRequestParams() + "&designId=" + code + "&uid=" + userId + "&token=" + token;
                            // The returned value is not used; this call matters only for whatever
                            // request code it leaves stored.
                            networkClient.checkResult(url);

                            // Success needs scenes, room files and a request code other than -1
                            // set since the last broadcast reset it.
                            if ((sceneItems != null) && (roomFiles != null) && (requestCode != -1)) {
                                app.scenes.clear();
                                app.scenes.addAll(sceneItems);
                                // Room file list replaces app.extraBannerUrls alongside the
                                // scenes.
                                app.extraBannerUrls.clear();
                                app.extraBannerUrls.addAll(roomFiles);
                                Intent intent = new Intent("keeshow.to.designinfo.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                designInfoRetries = 0;
                            } else {
                                designInfoRetries++;
                                if ((designInfoRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = designHandler.obtainMessage();
                                    message.what = MSG_DESIGN_INFO;
                                    message.getData().putString("design_solution_no", code);
                                    designHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "方案详情获取失败");
                                    Intent intent = new Intent("keeshow.to.designinfo.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    designInfoRetries = 0;
                                }
                            }
                            break;
                        case MSG_KEY_GOODS:
                            // Lower-case "type" and "keyWord" keys match what the receiver put for
                            // this action.
                            int TYPE = msg.getData().getInt("type");
                            page = msg.getData().getInt("page");
                            String key = msg.getData().getString("keyWord", "-1");
                            // Same paging rule as the activity list: TYPE 19 asks page 1 with
                            // loadNum × page rows, any other TYPE asks one page of loadNum rows.
                            if (TYPE == 19) {
                                // Only the keyword goes through URLEncoder.encode (the
                                // platform-default charset form); page and size are plain numbers.
                                url = MyApplication.bossUrl + "getGoodsSearch?" + AppUtils.getRequestParams() + "&keyword=" + URLEncoder.encode(key) + "&page=1&page_size=" + (MyApplication.loadNum * page);
                            } else {
                                url = MyApplication.bossUrl + "getGoodsSearch?" + AppUtils.getRequestParams() + "&keyword=" + URLEncoder.encode(key) + "&page=" + page + "&page_size=" + MyApplication.loadNum;
                            }
                            ArrayList<GoodsItem> listItems = networkClient.fetchGoodsList(url, false);
                            if (listItems != null) {
                                app.keyGoodsList.clear();
                                app.keyGoodsList.addAll(listItems);
                                // The result echoes keyword, type and page so a listener can drop
                                // answers for an older search.
                                Intent intent = new Intent("keeshow.to.fresh.key.goods.broadcast.action");
                                intent.putExtra("result", true);
                                intent.putExtra("keyWord", key);
                                intent.putExtra("type", TYPE);
                                intent.putExtra("page", page);
                                sendBroadcastIntent(intent);
                                keyGoodsRetries = 0;
                            } else {
                                keyGoodsRetries++;
                                if ((keyGoodsRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = designHandler.obtainMessage();
                                    message.what = MSG_KEY_GOODS;
                                    message.getData().putString("keyWord", key);
                                    message.getData().putInt("type", TYPE);
                                    message.getData().putInt("page", page);
                                    designHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "关键字商品获取失败");
                                    Intent intent = new Intent("keeshow.to.fresh.key.goods.broadcast.action");
                                    intent.putExtra("result", false);
                                    intent.putExtra("keyWord", key);
                                    intent.putExtra("type", TYPE);
                                    intent.putExtra("page", page);
                                    sendBroadcastIntent(intent);
                                    keyGoodsRetries = 0;
                                }
                            }
                            break;
                        case MSG_FILTER_DESIGN:
                            String buildingId = msg.getData().getString("building_id", "-1");
                            String houseTypeId = msg.getData().getString("house_type_id", "-1");
                            String plateTypeId = msg.getData().getString("plate_type_id", "-1");
                            String plateStyleId = msg.getData().getString("plate_style_id", "-1");
                            TYPE = msg.getData().getInt("TYPE");
                            page = msg.getData().getInt("page");
                            // Fixed filters type=1, rtype=1 and hallType=2 are always sent, along
                            // with the four ids.
                            url = MyApplication.bossUrl + "designSolutionListApp?" + AppUtils.getRequestParams() + "&building_id=" + buildingId + "&house_type_id=" + houseTypeId + "&plate_type_id=" + plateTypeId + "&type=1&rtype=1&plate_style_id=" + plateStyleId + "&hallType=2";
                            boolean isFirstPage;
                            // TYPE 19 sets isFirstPage to false and asks page 1 with loadNum ×
                            // page rows; other TYPEs set it to true and ask one page.
                            if (TYPE == 19) {
                                url += ("&page=" + 1 + "&page_size=" + (MyApplication.loadNum * page));
                                isFirstPage = false;
                            } else {
                                url += ("&page=" + page + "&page_size=" + MyApplication.loadNum);
                                isFirstPage = true;
                            }

                            //无筛选条件时使用缓存
                            boolean useCache = false;
                            if ((buildingId.equals("-1")) && (houseTypeId.equals("-1")) && (plateTypeId.equals("-1")) && (plateStyleId.equals("-1"))) {
                                useCache = true;
                            }
                            // A TYPE 19 reload always goes to the server, even with no filters.
                            // Example: no filters, TYPE 0, page 1 uses the cache under
                            // "SCENE_LIST1"; the same with TYPE 19 does not.
                            if ((TYPE == 19) && (!isFirstPage)) {
                                useCache = false;
                            }

                            //获取方案列表
                            String filterName = "SCENE_LIST" + page;
                            // The map holds the designs under "design" and the style list under
                            // "style"; both are copied into the app below.
                            Map<String, List> designsAndStyles = networkClient.fetchMapWithCache(url, PageTitles.cacheDir + "/design/scene", filterName, page, useCache);
                            if (designsAndStyles != null) {
                                LogUtil.debug(tag, "方案筛选列表获取成功");
                                // Both lists are replaced together so designs and styles always
                                // come from the same response.
                                app.sceneDesigns.clear();
                                app.sceneDesigns.addAll(designsAndStyles.get("design"));
                                app.designStyles.clear();
                                app.designStyles.addAll(designsAndStyles.get("style"));
                                Intent intent = new Intent("keeshow.to.changedesign.broadcast.action");
                                intent.putExtra("TYPE", TYPE);
                                intent.putExtra("page", page);
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                filterDesignRetries = 0;
                            } else {
                                filterDesignRetries++;
                                if ((filterDesignRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = designHandler.obtainMessage();
                                    message.what = MSG_FILTER_DESIGN;
                                    message.getData().putString("building_id", buildingId);
                                    message.getData().putString("house_type_id", houseTypeId);
                                    message.getData().putString("plate_type_id", plateTypeId);
                                    message.getData().putString("plate_style_id", plateStyleId);
                                    message.getData().putInt("TYPE", TYPE);
                                    message.getData().putInt("page", page);
                                    designHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "方案筛选列表获取失败");
                                    Intent intent = new Intent("keeshow.to.changedesign.broadcast.action");
                                    intent.putExtra("TYPE", TYPE);
                                    intent.putExtra("page", page);
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    filterDesignRetries = 0;
                                }
                            }
                            break;
                        case MSG_BUILD_HOUSE:
                            //获取板型与楼盘户型信息
                            url = MyApplication.bossUrl + "getPlateTypes?" + AppUtils.getRequestParams();
                            ArrayList<HouseTypeItem> houseItems = networkClient.fetchPlateTypes(url);

                            url = MyApplication.bossUrl + "getBuildingHouseLayouts?" + AppUtils.getRequestParams();
                            ArrayList<BuildingGroup> buildingItems = networkClient.fetchBuildingPlans(url);

                            // On success both app.buildings and app.houseTypes are replaced; if
                            // either fetch fails neither is touched.
                            if ((buildingItems != null) && (houseItems != null)) {
                                app.buildings.clear();
                                app.buildings.addAll(buildingItems);
                                app.houseTypes.clear();
                                app.houseTypes.addAll(houseItems);
                                Intent intent = new Intent("keeshow.to.fresh.buildhouse.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                buildHouseRetries = 0;
                            } else {
                                buildHouseRetries++;
                                if ((buildHouseRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    designHandler.sendEmptyMessageDelayed(MSG_BUILD_HOUSE, 3000);
                                } else {
                                    LogUtil.debug(tag, "方案筛选条件————楼盘和户型列表获取失败");
                                    Intent intent = new Intent("keeshow.to.fresh.buildhouse.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    buildHouseRetries = 0;
                                }
                            }
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * 商品查询子代线程
     */
    public class GoodsQueryThread extends Thread {
        @Override
        public void run() {
            super.run();
            Looper.prepare();
            goodsHandler = new Handler() {
                @Override
                @SuppressLint("NewApi")
                public void handleMessage(Message msg) {
                    int TYPE;
                    int page;
                    String url;
                    switch (msg.what) {
                        case MSG_GOODS_CATEGORY:
                            // Top-level categories need only the common request params.
                            url = MyApplication.bossUrl + "getGoodsCategoryLevel1?" + AppUtils.getRequestParams();
                            ArrayList<GoodsCategory> topItems = networkClient.fetchGoodsCategories(url);
                            if (topItems != null) {
                                app.goodsCategories.clear();
                                app.goodsCategories.addAll(topItems);
                                Intent intent = new Intent("keeshow.to.goodssearch.category.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                goodsCategoryRetries = 0;
                            } else {
                                goodsCategoryRetries++;
                                if ((goodsCategoryRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    goodsHandler.sendEmptyMessageDelayed(MSG_GOODS_CATEGORY, 3000);
                                    LogUtil.error("yy", "重新发送消息");
                                } else {
                                    LogUtil.debug(tag, "商品一级品类列表获取失败");
                                    Intent intent = new Intent("keeshow.to.goodssearch.category.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    goodsCategoryRetries = 0;
                                }
                            }
                            break;
                        case MSG_GOODS_TYPE:
                            String categoryId = msg.getData().getString("goods_category_id", "-1");
                            url = MyApplication.bossUrl + "getGoodsCategoryLevel2?" + AppUtils.getRequestParams() + "&goods_category_id=" + categoryId;
                            ArrayList<CategoryGroup> subItems = networkClient.fetchSubCategories(url);
                            if (subItems != null) {
                                // Each category keeps its own list in app.categoryMap; an existing
                                // list object is cleared and refilled, so holders of that list see
                                // the new sub-categories.
                                ArrayList<CategoryGroup> tempItems = app.categoryMap.get(categoryId);
                                if (tempItems == null) {
                                    tempItems = new ArrayList<>();
                                }
                                tempItems.clear();
                                tempItems.addAll(subItems);
                                app.categoryMap.put(categoryId, tempItems);
                                Intent intent = new Intent("keeshow.to.goodssearch.type.broadcast.action");
                                intent.putExtra("result", true);
                                intent.putExtra("goods_category_id", categoryId);
                                sendBroadcastIntent(intent);
                                goodsTypeRetries = 0;
                            } else {
                                goodsTypeRetries++;
                                if ((goodsTypeRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = goodsHandler.obtainMessage();
                                    message.what = MSG_GOODS_TYPE;
                                    message.getData().putString("goods_category_id", categoryId);
                                    goodsHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "商品二三级品类列表获取失败");
                                    Intent intent = new Intent("keeshow.to.goodssearch.type.broadcast.action");
                                    intent.putExtra("result", false);
                                    intent.putExtra("goods_category_id", categoryId);
                                    sendBroadcastIntent(intent);
                                    goodsTypeRetries = 0;
                                }
                            }
                            break;
                        case MSG_SEARCH_GOODS:
                            String goodsTypeId = msg.getData().getString("goods_type_id", "-1");
                            TYPE = msg.getData().getInt("type");
                            page = msg.getData().getInt("page");
                            // Paging follows the same TYPE 19 rule as the other list requests; the
                            // keyword parameter is sent empty.
                            if (TYPE == 19) {
                                url = MyApplication.bossUrl + "getGoodsTypeGoods?" + AppUtils.getRequestParams() + "&keyword=&goods_type_id=" + goodsTypeId + "&page=1&page_size=" + (MyApplication.loadNum * page);
                            } else {
                                url = MyApplication.bossUrl + "getGoodsTypeGoods?" + AppUtils.getRequestParams() + "&keyword=&goods_type_id=" + goodsTypeId + "&page=" + page + "&page_size=" + MyApplication.loadNum;
                            }
                            ArrayList<GoodsItem> listItems = networkClient.fetchGoodsList(url, false);
                            if (listItems != null) {
                                // app.goodsItems is shared with the activity-goods and
                                // design-goods paths, so whichever of them finishes last decides
                                // its content.
                                app.goodsItems.clear();
                                app.goodsItems.addAll(listItems);
                                Intent intent = new Intent("keeshow.to.searchgoods.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                intent.putExtra("type", TYPE);
                                intent.putExtra("page", page);
                                sendBroadcastIntent(intent);
                                searchGoodsRetries = 0;
                            } else {
                                searchGoodsRetries++;
                                if ((searchGoodsRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = goodsHandler.obtainMessage();
                                    message.what = MSG_SEARCH_GOODS;
                                    message.getData().putString("goods_type_id", goodsTypeId);
                                    message.getData().putInt("type", TYPE);
                                    message.getData().putInt("page", page);
                                    goodsHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "具体品类商品列表获取失败");
                                    Intent intent = new Intent("keeshow.to.searchgoods.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    intent.putExtra("type", TYPE);
                                    intent.putExtra("page", page);
                                    sendBroadcastIntent(intent);
                                    searchGoodsRetries = 0;
                                }
                            }
                            break;
                        case MSG_ACTION_GOODS:
                            String aid = msg.getData().getString("aid", "-1");
                            url = MyApplication.bossUrl + "activityGoods?" + AppUtils.getRequestParams() + "&aid=" + aid;
                            // Activity goods call fetchGoodsList with true, where the category and
                            // keyword searches pass false.
                            listItems = networkClient.fetchGoodsList(url, true);
                            if (listItems != null) {
                                app.goodsItems.clear();
                                app.goodsItems.addAll(listItems);
                                Intent intent = new Intent("keeshow.to.actiongoods.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                actionGoodsRetries = 0;
                            } else {
                                actionGoodsRetries++;
                                if ((actionGoodsRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = goodsHandler.obtainMessage();
                                    message.what = MSG_ACTION_GOODS;
                                    message.getData().putString("aid", aid);
                                    goodsHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "具体品类商品列表获取失败");
                                    Intent intent = new Intent("keeshow.to.actiongoods.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    actionGoodsRetries = 0;
                                }
                            }
                            break;
                        case MSG_RECOM_GOODS:
                            //推荐商品模板
                            url = MyApplication.bossUrl + "getGoodsModes?" + AppUtils.getRequestParams();
                            // Recommended templates replace app.goodsModes.
                            ArrayList<GoodsMode> goodsModes = networkClient.fetchRecommendTemplates(url);
                            if (goodsModes != null) {
                                app.goodsModes.clear();
                                app.goodsModes.addAll(goodsModes);
                                Intent intent = new Intent("keeshow.to.setgoodsdata.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                recomGoodsRetries = 0;
                            } else {
                                recomGoodsRetries++;
                                if ((recomGoodsRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    goodsHandler.sendEmptyMessageDelayed(MSG_RECOM_GOODS, 3000);
                                } else {
                                    LogUtil.debug(tag, "推荐商品获取失败");
                                    Intent intent = new Intent("keeshow.to.setgoodsdata.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    recomGoodsRetries = 0;
                                }
                            }
                            break;
                        //商品信息
                        case MSG_GOODS_INFO:
                            String code = msg.getData().getString("goods_id", "-1");
                            String partnerId = msg.getData().getString("partner_id");
                            // Without a partner id the URL carries only goods_id; with one it adds
                            // partner_id.
                            if (partnerId == null) {
                                url = MyApplication.bossUrl + "getGoodsInfo?" + AppUtils.getRequestParams() + "&goods_id=" + code;
                            } else {
                                url = MyApplication.bossUrl + "getGoodsInfo?" + AppUtils.getRequestParams() + "&goods_id=" + code + "&partner_id=" + partnerId;
                            }
                            GoodsDetail goodsDetail = networkClient.fetchGoodsDetail(url);

                            SharedPreferences prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            int userId = prefs.getInt("uid", -1);
                            String token = prefs.getString("token", "");
                            // The user check runs after the detail fetch; its return value is not
                            // used, and success instead depends on requestCode.
                            url = MyApplication.bossUrl + "checkUserGoods?" + AppUtils.getRequestParams() + "&goodsid=" + code + "&uid=" + userId + "&token=" + token;
                            networkClient.checkResult(url);

                            // Success needs a detail object and a request code other than -1; the
                            // detail replaces app.goodsDetail as a single field, not a list.
                            if ((goodsDetail != null) && (requestCode != -1)) {
                                app.goodsDetail = goodsDetail;
                                Intent intent = new Intent("keeshow.to.goodsinfo.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                goodsInfoRetries = 0;
                            } else {
                                goodsInfoRetries++;
                                if ((goodsInfoRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = goodsHandler.obtainMessage();
                                    message.what = MSG_GOODS_INFO;
                                    message.getData().putString("goods_id", code);
                                    // The retry passes partnerId on as it was, including null.
                                    message.getData().putString("partner_id", partnerId);
                                    goodsHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "推荐商品获取失败");
                                    Intent intent = new Intent("keeshow.to.goodsinfo.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    goodsInfoRetries = 0;
                                }
                            }
                            break;
                        case MSG_DESIGN_ACTION:
                            String designNo = msg.getData().getString("design_solution_no", "-1");
                            url = MyApplication.bossUrl + "getDesignActivitys?" + AppUtils.getRequestParams() + "&designId=" + designNo;
                            ArrayList<ActionItem> actionList = networkClient.fetchActivityList(url);
                            // Server time is refreshed with the list; here 0 still counts as
                            // success.
                            serverTime = networkClient.fetchNetworkTime();
                            if ((actionList != null) && (serverTime >= 0)) {
                                app.actionItems.clear();
                                app.actionItems.addAll(actionList);

                                Intent intent = new Intent("keeshow.to.designaction.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                designActionRetries = 0;
                            } else {
                                designActionRetries++;
                                if ((designActionRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = goodsHandler.obtainMessage();
                                    message.what = MSG_DESIGN_ACTION;
                                    message.getData().putString("design_solution_no", designNo);
                                    goodsHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "方案详情活动列表获取失败");
                                    Intent intent = new Intent("keeshow.to.designaction.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    designActionRetries = 0;
                                }
                            }
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * 收藏处理子代线程
     */
    public class CollectionThread extends Thread {
        @Override
        public void run() {
            super.run();
            Looper.prepare();
            collectionHandler = new Handler() {
                @Override
                @SuppressLint("NewApi")
                public void handleMessage(Message msg) {
                    String code;
                    int TYPE;
                    String url;
                    SharedPreferences prefs;
                    int userId;
                    String token;
                    switch (msg.what) {
                        case MSG_HOME_RECOM_ACTION:
                            //首页推荐活动
                            url = MyApplication.bossUrl + "recommendActivity?" + AppUtils.getRequestParams() + "&recommend=1";
                            // Home activities use recommend=1 and are fetched with the "H_01"
                            // name.
                            ArrayList<ActionItem> homeItems = networkClient.fetchActivities(url, "H_01");

                            serverTime = networkClient.fetchNetworkTime();
                            // Both the list and a server time above 0 are needed.
                            if ((homeItems != null) && (serverTime > 0)) {
                                app.homeActions.clear();
                                app.homeActions.addAll(homeItems);
                                Intent intent = new Intent("keeshow.to.home.recomaction.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                homeActionRetries = 0;
                            } else {
                                homeActionRetries++;
                                if ((homeActionRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    collectionHandler.sendEmptyMessageDelayed(MSG_HOME_RECOM_ACTION, 3000);
                                } else {
                                    LogUtil.debug(tag, "首页推荐活动列表获取失败");
                                    Intent intent = new Intent("keeshow.to.home.recomaction.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    homeActionRetries = 0;
                                }
                            }
                            break;
                        case MSG_GOODS_COLLECT_LIST:
                            //商品收藏列表
                            prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            userId = prefs.getInt("uid", -1);
                            token = prefs.getString("token", "");
                            url = buildUserGoodsUrl(userId, token);

                            ArrayList<GoodsItem> listItems = networkClient.fetchGoodsList(url, false);
                            if (listItems != null) {
                                app.userGoods.clear();
                                app.userGoods.addAll(listItems);
                                Intent intent = new Intent("keeshow.to.goodscollect.list.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                goodsCollectListRetries = 0;
                            } else {
                                goodsCollectListRetries++;
                                if ((goodsCollectListRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    collectionHandler.sendEmptyMessageDelayed(MSG_GOODS_COLLECT_LIST, 3000);
                                } else {
                                    LogUtil.debug(tag, "收藏商品列表获取失败");
                                    Intent intent = new Intent("keeshow.to.goodscollect.list.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    goodsCollectListRetries = 0;
                                }
                            }
                            break;
                        case MSG_DESIGN_COLLECT_LIST:
                            //方案收藏列表
                            prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            userId = prefs.getInt("uid", -1);
                            token = prefs.getString("token", "");
                            url = buildUserDesignUrl(userId, token);
                            ArrayList<DesignSolution> designs = networkClient.fetchDesignSolutions(url);

                            if (designs != null) {
                                app.userDesigns.clear();
                                app.userDesigns.addAll(designs);
                                Intent intent = new Intent("keeshow.to.designcollect.list.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                designCollectListRetries = 0;
                            } else {
                                designCollectListRetries++;
                                if ((designCollectListRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    collectionHandler.sendEmptyMessageDelayed(MSG_DESIGN_COLLECT_LIST, 3000);
                                } else {
                                    LogUtil.debug(tag, "收藏方案列表获取失败");
                                    Intent intent = new Intent("keeshow.to.designcollect.list.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    designCollectListRetries = 0;
                                }
                            }
                            break;
                        case MSG_DESIGN_COLLECT:
                            code = msg.getData().getString("design_solution_no", "-1");
                            // The collect type chooses the endpoint: 0 removes, 1 adds; only these
                            // two values set one.
                            TYPE = msg.getData().getInt("collect_type");
                            prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            userId = prefs.getInt("uid", -1);
                            token = prefs.getString("token", "");
                            String endpoint = "";
                            switch (TYPE) {
                                case 0: //方案取消收藏
                                    endpoint = "userDesignDelete?";
                                    break;
                                case 1: //方案添加收藏
                                    endpoint = "userDesignFavorites?";
                                    break;
                            }
                            // typeon=1, the design id, uid and token are appended to the chosen
                            // endpoint.
                            url = MyApplication.bossUrl + endpoint + AppUtils.getRequestParams() + "&typeon=1&designId=" + code + "&uid=" + userId + "&token=" + token;
                            // No retry here; the boolean from checkResultOk is broadcast with the
                            // collect type so the listener knows which action it answers.
                            boolean result = networkClient.checkResultOk(url);
                            Intent intent = new Intent("keeshow.to.designcollection.fresh.broadcast.action");
                            intent.putExtra("result", result);
                            intent.putExtra("collect_type", TYPE);
                            sendBroadcastIntent(intent);
                            break;
                        case MSG_GOODS_COLLECT:
                            code = msg.getData().getString("goods_id", "-1");
                            TYPE = msg.getData().getInt("collect_type");
                            prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            userId = prefs.getInt("uid", -1);
                            token = prefs.getString("token", "");
                            // endpoint is reused from the design case's declaration and reset here
                            // before the goods switch.
                            endpoint = "";
                            switch (TYPE) {
                                case 0: //商品取消收藏
                                    endpoint = "userGoodsDelete?";
                                    break;
                                case 1: //商品添加收藏
                                    endpoint = "userGoodsFavorites?";
                                    break;
                            }
                            url = MyApplication.bossUrl + endpoint + AppUtils.getRequestParams() + "&typeon=1&goodsid=" + code + "&uid=" + userId + "&token=" + token;
                            // Same one-shot pattern as the design case, with its own intent and
                            // result variables.
                            boolean result2 = networkClient.checkResultOk(url);
                            Intent intent2 = new Intent("keeshow.to.goodscollection.fresh.broadcast.action");
                            intent2.putExtra("result", result2);
                            intent2.putExtra("collect_type", TYPE);
                            sendBroadcastIntent(intent2);
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * 用户管理子代线程
     */
    public class LoginThread extends Thread {
        @Override
        public void run() {
            super.run();
            Looper.prepare();
            loginHandler = new Handler() {
                @Override
                @SuppressLint("HandlerLeak")
                public void handleMessage(Message msg) {
                    Bundle bundle = null;
                    String phoneNumber = null;
                    String url;
                    switch (msg.what) {
                        case MSG_HOME_RECOM_DESIGN:
                            //首页精品推荐方案列表
                            url = MyApplication.bossUrl + "recommendSolution?" + AppUtils.getRequestParams() + "&rtype=1";
                            // Featured designs go through fetchCategoryListWithCache with the
                            // cache folder, the "H_03" name, 2 and true.
                            ArrayList<DesignSolution> homeItems = networkClient.fetchCategoryListWithCache(url, PageTitles.cacheDir, "H_03", 2, true);
                            if (homeItems != null) {
                                app.homeDesigns.clear();
                                app.homeDesigns.addAll(homeItems);
                                Intent intent = new Intent("keeshow.to.home.recomdesign.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                homeDesignRetries = 0;
                            } else {
                                homeDesignRetries++;
                                if ((homeDesignRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    loginHandler.sendEmptyMessageDelayed(MSG_HOME_RECOM_DESIGN, 3000);
                                } else {
                                    LogUtil.debug(tag, "精选方案列表获取失败");
                                    Intent intent = new Intent("keeshow.to.home.recomdesign.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    homeDesignRetries = 0;
                                }
                            }
                            break;
                        case MSG_GET_KEY:
                            // The verification-code request has no retry; its Boolean result is
                            // sent as GetKeyResult.
                            phoneNumber = msg.getData().getString("PhoneNumber");
                            Boolean keyResult = requestVerifyCode(phoneNumber);
                            Intent keyIntent = new Intent();
                            keyIntent.setAction("keeshow.receive.key.broadcast.action");
                            keyIntent.putExtra("GetKeyResult", keyResult);
                            sendBroadcastIntent(keyIntent);
                            break;
                        case MSG_LOGIN://登录（验证码）
                            bundle = msg.getData();
                            phoneNumber = bundle.getString("PhoneNumber");
                            String key = bundle.getString("key");
                            // login stores the session before the result is broadcast.
                            Boolean loginResult = login(phoneNumber, key);
                            Intent intent = new Intent();
                            intent.setAction("keeshow.login.result.broadcast.action");
                            intent.putExtra("LoginResult", loginResult);
                            intent.putExtra("PhoneNumber", phoneNumber);
                            sendBroadcastIntent(intent);
                            // The static flag follows the login result.
                            isLoggedIn = loginResult;
                            break;
                        case MSG_LOGOUT://注销
                            bundle = msg.getData();
                            phoneNumber = bundle.getString("PhoneNumber");
                            int userId = bundle.getInt("uid");
                            // logout clears stored session values only on success.
                            Boolean logoutResult = logout(userId, phoneNumber);
                            Intent intent2 = new Intent();
                            intent2.setAction("keeshow.loginout.result.broadcast.action");
                            intent2.putExtra("LoginOutResult", logoutResult);
                            sendBroadcastIntent(intent2);
                            // A successful logout clears the flag; a failed one sets it to true.
                            isLoggedIn = !logoutResult;
                            break;
                        case MSG_REGISTER:
                            String shoujihao = msg.getData().getString("shoujihao");
                            String code = msg.getData().getString("code");
                            String pwd = msg.getData().getString("pwd");
                            // Phone, code and password go into the URL as given, with source=1.
                            url = MyApplication.bossUrl + "MobileRegister?" + AppUtils.getRequestParams() + "&shoujihao=" + shoujihao + "&code=" + code + "&pwd=" + pwd + "&source=1";
                            // A false result carries errorMessage as the failure text; success
                            // echoes the phone number.
                            boolean result = networkClient.checkResult(url);
                            if (!result) {
                                LogUtil.debug(tag, "手机注册失败");
                                intent = new Intent("keeshow.to.regist.result.broadcast.action");
                                intent.putExtra("result", false);
                                intent.putExtra("message", errorMessage);
                                sendBroadcastIntent(intent);
                            } else {
                                intent = new Intent("keeshow.to.regist.result.broadcast.action");
                                intent.putExtra("result", true);
                                intent.putExtra("shoujihao", shoujihao);
                                sendBroadcastIntent(intent);
                            }
                            break;
                        case MSG_LOGIN_WNW:
                            String account = msg.getData().getString("account");
                            String pwd2 = msg.getData().getString("pwd"); //防止命名冲突
                            // Only the account is URL-encoded; the password is appended as given.
                            url = MyApplication.bossUrl + "login?" + AppUtils.getRequestParams() + "&username=" + URLEncoder.encode(account) + "&pwd=" + pwd2;
                            result = networkClient.checkResult(url);
                            if (!result) {
                                LogUtil.debug(tag, "星禾账号登录失败");
                                intent = new Intent("keeshow.to.login.wnw.result.broadcast.action");
                                intent.putExtra("result", false);
                                intent.putExtra("message", errorMessage);
                                sendBroadcastIntent(intent);
                            } else {
                                intent = new Intent("keeshow.to.login.wnw.result.broadcast.action");
                                intent.putExtra("result", true);
                                intent.putExtra("account", account);
                                sendBroadcastIntent(intent);
                            }
                            break;
                        case MSG_SET_PASSWORD:
                            String pwd3 = msg.getData().getString("pwd1");
                            String pwd4 = msg.getData().getString("pwd2");
                            // The stored uid and token identify the user whose password is
                            // changed.
                            SharedPreferences prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            int userId2 = prefs.getInt("uid", -1);
                            String token = prefs.getString("token", "");
                            url = MyApplication.bossUrl + "SetNewPWD?" + AppUtils.getRequestParams() + "&pwd1=" + pwd3 + "&pwd2=" + pwd4 + "&uid=" + userId2 + "&token=" + token;
                            result = networkClient.checkResult(url);
                            if (!result) {
                                LogUtil.debug(tag, "设置新密码失败");
                                intent = new Intent("keeshow.to.result.set.password.broadcast.action");
                                intent.putExtra("result", false);
                                intent.putExtra("message", errorMessage);
                                sendBroadcastIntent(intent);
                            } else {
                                intent = new Intent("keeshow.to.result.set.password.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                            }
                            break;
                        case MSG_WX_LOGIN:
                            String username = msg.getData().getString("username");
                            String headimgrul = msg.getData().getString("headimgrul");
                            String openid = msg.getData().getString("openid");
                            String unionid = msg.getData().getString("unionid");
                            // Only the nickname is URL-encoded; the avatar address, openid and
                            // unionid are appended as given, with source=3.
                            url = MyApplication.bossUrl + "AppWechatLogin?" + AppUtils.getRequestParams() + "&username=" + URLEncoder.encode(username) + "&headimgurl=" + headimgrul + "&openid=" + openid + "&unionid=" + unionid + "&source=3";
                            result = networkClient.checkResult(url);
                            if (!result) {
                                LogUtil.debug(tag, "微信登入失败");
                                intent = new Intent("keeshow.to.wx.login.broadcast.action");
                                intent.putExtra("result", false);
                                intent.putExtra("message", errorMessage);
                                sendBroadcastIntent(intent);
                            } else {
                                // On success openid, avatar and nickname are echoed back for the
                                // listener to use.
                                intent = new Intent("keeshow.to.wx.login.broadcast.action");
                                intent.putExtra("result", true);
                                intent.putExtra("openid", openid);
                                intent.putExtra("headimgrul", headimgrul);
                                intent.putExtra("username", username);
                                sendBroadcastIntent(intent);
                            }
                            break;
                        case MSG_USER_INFO:
                            prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            userId = prefs.getInt("uid", -1);
                            token = prefs.getString("token", "");
                            url = MyApplication.bossUrl + "GetUserInfo?" + AppUtils.getRequestParams() + "&uid=" + userId + "&token=" + token;
                            // The user info replaces app.userInfo as a single object.
                            RichTextInfo userInfo= networkClient.fetchUserInfo(url);
                            if (userInfo != null) {
                                app.userInfo = userInfo;
                                intent = new Intent("keeshow.to.userinfo.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                userInfoRetries = 0;
                            } else {
                                userInfoRetries++;
                                if ((userInfoRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    loginHandler.sendEmptyMessageDelayed(MSG_USER_INFO, 3000);
                                } else {
                                    LogUtil.debug(tag, "用户信息获取失败");
                                    intent = new Intent("keeshow.to.userinfo.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    userInfoRetries = 0;
                                }
                            }
                            break;
                        case MSG_CHECK_USER:
                            String shoujihao2 = msg.getData().getString("shoujihao");
                            int from = msg.getData().getInt("from");
                            // The phone number is checked as given; false from checkResult is
                            // reported as not registered.
                            url = MyApplication.bossUrl + "checkReg?" + AppUtils.getRequestParams() + "&shoujihao=" + shoujihao2;
                            result = networkClient.checkResult(url);
                            if (!result) {
                                LogUtil.debug(tag, "未注册");
                                intent = new Intent("keeshow.to.check.user.broadcast.action");
                                intent.putExtra("shoujihao", shoujihao2);
                                intent.putExtra("result", false);
                                intent.putExtra("from", from);
                                sendBroadcastIntent(intent);
                            } else {
                                intent = new Intent("keeshow.to.check.user.broadcast.action");
                                intent.putExtra("shoujihao", shoujihao2);
                                intent.putExtra("result", true);
                                intent.putExtra("from", from);
                                sendBroadcastIntent(intent);
                            }
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * 活动处理子代线程
     */
    public class MyActionThread extends Thread {
        @Override
        public void run() {
            super.run();
            Looper.prepare();
            myActionHandler = new Handler() {
                @Override
                @SuppressLint("HandlerLeak")
                public void handleMessage(Message msg) {
                    String url;
                    SharedPreferences prefs;
                    int userId;
                    String token;
                    switch (msg.what) {
                        case MSG_MY_ACTIONS:
                            prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            userId = prefs.getInt("uid", -1);
                            token = prefs.getString("token", "");
                            int state = msg.getData().getInt("state");
                            // state is sent to the server as given, with uid and token from
                            // preferences.
                            url = MyApplication.bossUrl + "userActivity?" + AppUtils.getRequestParams() + "&typeon=1&uid=" + userId + "&state=" + state + "&token=" + token;
                            ArrayList<ActionItem> myItems = networkClient.fetchActivityList(url);
                            if (myItems != null) {
                                LogUtil.debug(tag, "我的活动列表获取成功");
                                //按活动状态保存
                                switch (state) {
                                    case 2:
                                        app.myUpcomingActions.clear();
                                        app.myUpcomingActions.addAll(myItems);
                                        break;
                                    case 3:
                                        app.myRunningActions.clear();
                                        app.myRunningActions.addAll(myItems);
                                        break;
                                    case 4:
                                        app.myEndedActions.clear();
                                        app.myEndedActions.addAll(myItems);
                                        break;
                                }
                                Intent intent = new Intent("keeshow.update.myaction.broadcast.action");
                                intent.putExtra("result", true);
                                intent.putExtra("state", state);
                                sendBroadcastIntent(intent);
                                myActionRetries = 0;
                            } else {
                                myActionRetries++;
                                if ((myActionRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = myActionHandler.obtainMessage();
                                    message.what = MSG_MY_ACTIONS;
                                    message.getData().putInt("state", state);
                                    myActionHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "我的活动列表获取失败");
                                    Intent intent = new Intent("keeshow.update.myaction.broadcast.action");
                                    intent.putExtra("result", false);
                                    intent.putExtra("state", state);
                                    sendBroadcastIntent(intent);
                                    myActionRetries = 0;
                                }
                            }
                            break;
                        case MSG_SIGN_ACTION:
                            prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            userId = prefs.getInt("uid", -1);
                            token = prefs.getString("token", "");
                            String actionId = msg.getData().getString("actionId");
                            url = MyApplication.bossUrl + "userActivity?" + AppUtils.getRequestParams() + "&typeon=1&uid=" + userId + "&activity=" + actionId + "&token=" + token;
                            // The server reply is reduced to a discount code string, where "-1"
                            // means failure.
                            String discountCode = networkClient.fetchDiscountCode(url);
                            // Both outcomes send the discount code, so a failure carries "-1".
                            if (!discountCode.equals("-1")) {
                                Intent intent = new Intent("keeshow.sign.succeed.broadcast.action");
                                intent.putExtra("result", true);
                                intent.putExtra("discountcode", discountCode);
                                sendBroadcastIntent(intent);
                            } else {
                                Intent intent = new Intent("keeshow.sign.succeed.broadcast.action");
                                intent.putExtra("result", false);
                                intent.putExtra("discountcode", discountCode);
                                sendBroadcastIntent(intent);
                            }
                            break;
                        case MSG_HOME_RECOM_HOUSE:
                            //首页热门户型
                            url = MyApplication.bossUrl + "recommendHouse?" + AppUtils.getRequestParams() + "&rtype=1";
                            // Popular house types use rtype=1 and are fetched with the "H_02"
                            // name.
                            ArrayList<HouseItem> houseItems = networkClient.fetchHouseItems(url, "H_02");
                            if (houseItems != null) {
                                app.homeHouses.clear();
                                app.homeHouses.addAll(houseItems);
                                Intent intent = new Intent("keeshow.to.home.recomhouse.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                homeHouseRetries = 0;
                            } else {
                                homeHouseRetries++;
                                if ((homeHouseRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    myActionHandler.sendEmptyMessageDelayed(MSG_HOME_RECOM_HOUSE, 3000);
                                } else {
                                    LogUtil.debug(tag, "热门户型列表获取失败");
                                    Intent intent = new Intent("keeshow.to.home.recomhouse.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    homeHouseRetries = 0;
                                }
                            }
                            break;
                        case MSG_ACTION_INFO:
                            String aid = msg.getData().getString("aid");
                            // Three fetches run in order: the activity by aid, the user's
                            // signed-up map, and server time.
                            url = MyApplication.bossUrl + "activityList?" + AppUtils.getRequestParams() + "&aid=" + aid;
                            ArrayList<ActionItem> infoItems = networkClient.fetchActivityList(url);
                            prefs = getPrefs("keeconfig", Context.MODE_PRIVATE);
                            userId = prefs.getInt("uid", -1);
                            token = prefs.getString("token", "");
                            url = MyApplication.bossUrl + "userActivity?" + AppUtils.getRequestParams() + "&typeon=1&uid=" + userId + "&token=" + token;
                            HashMap<String, String> urlMap = networkClient.fetchMyActivities(url);
                            serverTime = networkClient.fetchNetworkTime();
                            // All three must succeed, and only then are the detail list and the
                            // signed-up map replaced together.
                            if ((infoItems != null) && (urlMap != null) && (serverTime > 0)) {
                                LogUtil.debug(tag, "活动详情数据获取成功");
                                app.actionInfoItems.clear();
                                app.actionInfoItems.addAll(infoItems);
                                app.signedUpMap.clear();
                                app.signedUpMap.putAll(urlMap);
                                Intent intent = new Intent("keeshow.to.setactiondata.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                actionInfoRetries = 0;
                            } else {
                                actionInfoRetries++;
                                if ((actionInfoRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = myActionHandler.obtainMessage();
                                    message.what = MSG_ACTION_INFO;
                                    message.getData().putString("aid", aid);
                                    myActionHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "活动详情数据获取失败");
                                    Intent intent = new Intent("keeshow.to.setactiondata.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    actionInfoRetries = 0;
                                }
                            }
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * 搜索处理子代线程
     */
    public class DesignSearchThread extends Thread {
        @Override
        public void run() {
            super.run();
            Looper.prepare();
            designSearchHandler = new Handler() {
                @Override
                @SuppressLint({"HandlerLeak", "NewApi"})
                public void handleMessage(Message msg) {
                    String url;
                    switch (msg.what) {
                        case MSG_SEARCH_DESIGN:
                            // No default here, so a missing house_type_id is appended as "null".
                            String code = msg.getData().getString("house_type_id");
                            url = MyApplication.bossUrl + "recommendHouseSolution?" + AppUtils.getRequestParams() + "&type=1&house_type_id=" + code;
                            ArrayList<DesignSolution> tempItems = networkClient.fetchDesignSolutions(url);
                            if (tempItems != null) {
                                app.designList.clear();
                                app.designList.addAll(tempItems);
                                Intent intent = new Intent("keeshow.to.searchdesign.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                searchDesignRetries = 0;
                            } else {
                                searchDesignRetries++;
                                if ((searchDesignRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message messages = designSearchHandler.obtainMessage();
                                    messages.what = MSG_SEARCH_DESIGN;
                                    messages.getData().putString("house_type_id", code);
                                    designSearchHandler.sendMessageDelayed(messages, 3000);
                                } else {
                                    Intent intent = new Intent("keeshow.to.searchdesign.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    searchDesignRetries = 0;
                                }
                            }
                            break;
                        case MSG_GOODS_DESIGN:
                            String goodsId = msg.getData().getString("goods_id", "-1");
                            String partnerId = msg.getData().getString("partner_id");
                            // With a partner id the URL adds partner_id; without one only goods_id
                            // is sent.
                            if (partnerId != null) {
                                url = MyApplication.bossUrl + "getGoodsDesigns?" + AppUtils.getRequestParams() + "&goods_id=" + goodsId + "&partner_id=" + partnerId;
                            } else {
                                url = MyApplication.bossUrl + "getGoodsDesigns?" + AppUtils.getRequestParams() + "&goods_id=" + goodsId;
                            }
                            ArrayList<DesignSolution> items = networkClient.fetchDesignSolutions(url);
                            if (items != null) {
                                app.designList.clear();
                                app.designList.addAll(items);
                                Intent intent2 = new Intent("keeshow.to.goodsdesign.fresh.broadcast.action");
                                intent2.putExtra("result", true);
                                sendBroadcastIntent(intent2);
                                designGoodsRetries = 0;
                            } else {
                                designGoodsRetries++;
                                if ((designGoodsRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message messages = designSearchHandler.obtainMessage();
                                    messages.what = MSG_GOODS_DESIGN;
                                    messages.getData().putString("goods_id", goodsId);
                                    messages.getData().putString("partner_id", partnerId);
                                    designSearchHandler.sendMessageDelayed(messages, 3000);
                                } else {
                                    LogUtil.debug(tag, "商品详情方案列表获取失败");
                                    Intent intent2 = new Intent("keeshow.to.goodsdesign.fresh.broadcast.action");
                                    intent2.putExtra("result", false);
                                    sendBroadcastIntent(intent2);
                                    designGoodsRetries = 0;
                                }
                            }
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * 版本更新、下载及商品相关查询子代线程
     */
    public class VersionThread extends Thread {
        @Override
        public void run() {
            super.run();
            Looper.prepare();
            systemHandler = new Handler() {
                @Override
                @SuppressLint({"HandlerLeak", "NewApi"})
                public void handleMessage(Message msg) {
                    String url;
                    switch (msg.what) {
                        case MSG_DESIGN_GOODS:
                            String designNo = msg.getData().getString("design_solution_no", "-1");
                            url = MyApplication.bossUrl + "getDesignGoods?" + AppUtils.getRequestParams() + "&designId=" + designNo;
                            // Design goods call fetchGoodsList with true and replace the shared
                            // app.goodsItems list.
                            ArrayList<GoodsItem> goodsItems = networkClient.fetchGoodsList(url, true);
                            if (goodsItems != null) {
                                app.goodsItems.clear();
                                app.goodsItems.addAll(goodsItems);
                                Intent intent = new Intent("keeshow.to.designgoods.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                designGoodsDetailRetries = 0;
                            } else {
                                designGoodsDetailRetries++;
                                if ((designGoodsDetailRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message messages = systemHandler.obtainMessage();
                                    messages.what = MSG_DESIGN_GOODS;
                                    messages.getData().putString("design_solution_no", designNo);
                                    systemHandler.sendMessageDelayed(messages, 3000);
                                } else {
                                    LogUtil.debug(tag, "方案详情商品列表获取失败");
                                    Intent intent = new Intent("keeshow.to.designgoods.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    designGoodsDetailRetries = 0;
                                }

                            }
                            break;
                        case MSG_GET_VERSION:
                            // The version map is stored before it is checked, so a failed fetch
                            // leaves a null or empty map in the app.
                            app.setVersionInfo(networkClient.fetchEditionInfo(appContext));
                            // Success needs a non-empty map; an empty map counts as failure and is
                            // retried.
                            if ((app.getVersionInfo() != null) && (app.getVersionInfo().size() != 0)) {
                                LogUtil.debug(tag, "服务器版本获取成功");
                                Intent intent = new Intent("keeshow.update.getversion.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                versionRetries = 0;
                            } else {
                                versionRetries++;
                                if ((versionRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message message = systemHandler.obtainMessage();
                                    message.what = MSG_GET_VERSION;
                                    systemHandler.sendMessageDelayed(message, 3000);
                                } else {
                                    LogUtil.debug(tag, "服务器版本获取失败");
                                    Intent intent = new Intent("keeshow.update.getversion.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    versionRetries = 0;
                                }
                            }
                            break;
                        case MSG_DOWNLOAD_APK:
                            // The download address comes from "download" and the file name is the
                            // "edition" value plus ".apk", saved under the app directory.
                            String downPath = app.getVersionInfo().get("download");
                            String newVersion = app.getVersionInfo().get("edition") + ".apk";
                            boolean isDone = networkClient.downloadApk(appContext, downPath, AppUtils.getAppDir(), newVersion);
                            // Only a failed download is broadcast from here, with no retry.
                            if (!isDone) {
                                LogUtil.info(tag, "" + apkFailureCode);
                                LogUtil.debug("yy", "apk下载失败");
                                Intent intent = new Intent("keeshow.downapk.progress.broadcast.action");
                                intent.putExtra("result", false);
                                sendBroadcastIntent(intent);
                            }
                            break;
                        case MSG_GOODS_STORE:
                            String code = msg.getData().getString("goods_id", "-1");
                            String partnerId = msg.getData().getString("partner_id");
                            // Without a partner id only goods_id is sent; with one partner_id is
                            // added.
                            if (partnerId == null) {
                                url = MyApplication.bossUrl + "getShopInfoByGoodsid?" + AppUtils.getRequestParams() + "&goods_id=" + code;
                            } else {
                                url = MyApplication.bossUrl + "getShopInfoByGoodsid?" + AppUtils.getRequestParams() + "&goods_id=" + code + "&partner_id=" + partnerId;
                            }
                            // The stores replace app.shops on success.
                            ArrayList<ShopInfo> items = networkClient.fetchMerchantShops(url);
                            if (items != null) {
                                app.shops.clear();
                                app.shops.addAll(items);
                                Intent intent = new Intent("keeshow.to.goodsstore.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                goodsStoreRetries = 0;
                            } else {
                                goodsStoreRetries++;
                                if ((goodsStoreRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message messages = systemHandler.obtainMessage();
                                    messages.what = MSG_GOODS_STORE;
                                    messages.getData().putString("goods_id", code);
                                    messages.getData().putString("partner_id", partnerId);
                                    systemHandler.sendMessageDelayed(messages, 3000);
                                } else {
                                    LogUtil.debug(tag, "商品详情商家列表获取失败");
                                    Intent intent = new Intent("keeshow.to.goodsstore.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    goodsStoreRetries = 0;
                                }
                            }
                            break;
                        case MSG_SEARCH_ACTION:
                            String goodsId = msg.getData().getString("goods_id", "-1");
                            url = MyApplication.bossUrl + "goodsActivity?" + AppUtils.getRequestParams() + "&goodsid=" + goodsId;
                            ArrayList<ActionItem> homeItems = networkClient.fetchActivityList(url);
                            // Server time is refreshed with the list; 0 still counts as success
                            // here.
                            serverTime = networkClient.fetchNetworkTime();
                            if ((homeItems != null) && (serverTime >= 0)) {
                                // Goods activities replace app.actionItems, the same list the
                                // design-activity path fills.
                                app.actionItems.clear();
                                app.actionItems.addAll(homeItems);
                                Intent intent = new Intent("keeshow.to.searchaction.fresh.broadcast.action");
                                intent.putExtra("result", true);
                                sendBroadcastIntent(intent);
                                searchActionRetries = 0;
                            } else {
                                searchActionRetries++;
                                if ((searchActionRetries <= 3) && (isNetworkAvailable(appContext))) {
                                    Message messages = systemHandler.obtainMessage();
                                    messages.what = MSG_SEARCH_ACTION;
                                    messages.getData().putString("goods_id", goodsId);
                                    systemHandler.sendMessageDelayed(messages, 3000);
                                } else {
                                    LogUtil.debug(tag, "商品获取活动列表获取失败");
                                    Intent intent = new Intent("keeshow.to.searchaction.fresh.broadcast.action");
                                    intent.putExtra("result", false);
                                    sendBroadcastIntent(intent);
                                    searchActionRetries = 0;
                                }
                            }
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }
}
