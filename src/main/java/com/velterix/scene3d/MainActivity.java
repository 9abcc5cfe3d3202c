/*
 * Hosts a 3D scene viewer. It reads the design and scene identifiers from the launching intent,
 * prepares the scene folders, and passes them to the KeeView render surface. Over that surface it
 * lays a control panel with a touch stick and mode buttons. A background thread polls the shared
 * download ratio and feeds a progress bar through the handler; when loading ends it posts a
 * runnable that reveals the controls and starts roaming. Every mode change from the buttons,
 * gamepad keys and lifecycle callbacks goes through ChangeViewLayout, which sets button visibility
 * and tells the audio player whether to play. Saving uploads a scene file; sharing zips captured
 * 360 images, uploads them after a broadcast, and hands the returned link to a share popup.
 */
package com.velterix.scene3d;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveto.mojing.MojingSDK;
import com.cyveto.mojing.input.joystick.MojingJoyStickCallback;
import com.cyveto.mojing.input.joystick.MojingJoyStickManager;
import com.cyveto.mojing.input.joystick.MojingJoyStickMojing1;
import com.cyveto.mojing.input.joystick.MojingJoyStickMojing2;
import com.cyveto.mojing.input.joystick.MojingJoyStickMojing3;
import com.cyveto.mojing.input.joystick.MojingJoyStickNewgamepad;
import com.cyveto.mojing.input.joystick.MojingJoyStickXiaoMi;
import com.velterix.model.share.ShareInfo;
import com.velterix.common.BaseActivity;
import com.velterix.common.ExitActivity;
import com.velterix.common.LoadedConfigStore;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;
import com.velterix.location.FileZipper;
import com.velterix.location.TW4Parser;
import com.velterix.network.NetworkManager;
import com.velterix.network.http.HttpRequest;
import com.velterix.network.http.RequestManager;
import com.velterix.network.http.ResponseCallback;
import com.velterix.kee.wxapi.SharePopup;
import com.velterix.user.ConfirmDialog;
import com.velterix.user.LoginActivity;
import com.velterix.view.sliding.RockingSurfaceView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that owns the scene view, its overlay controls, the loader thread and the share and
 * save uploads. It also receives gamepad callbacks when running in stereo.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class MainActivity extends BaseActivity implements MojingJoyStickCallback {

    public static boolean isVisibility = false;
    /**
     * Action registered by MainBroadcastReceiver. On receipt it opens an error dialog whose
     * confirm button leaves through ExitActivity without a reset.
     */
    public static final String RUNNING_STATUS_BROADCAST = "running.status.broadcast.action";
    /**
     * Action whose boolean extra "NetState" (true when absent) is forwarded to KeeLib.SetNetState.
     * A false value while the design is still loading, and not yet recorded as loaded, opens the
     * network dialog.
     */
    public static final String PING_STATE_BRADCAST = "keeshow.ping.state.broadcast.action";
    /**
     * Action that ends a 360 capture. When a share target has been chosen, the receiver hides the
     * white cover and uploads the zipped images tagged with the current shareTag.
     */
    public static final String END_360_BRADCAST = "keeshow.end.360.broadcast.action";
    private static final String ROAMING_BROADCAST = "keeshow.roaming.broadcast.action";
    private RockingSurfaceView surfaceView;
    private Runnable runnable;
    /**
     * path is set to the design number in onCreate and is what the loader thread counts meshes
     * under. name is the start scene name cut before its first dot, or "" if that fails.
     */
    private String path, designno, name, design_ownerId, tw4Name;
    /**
     * Gates every PointClient call. When false, startUCVRLocation and the stop calls in
     * ChangeViewLayout, onPause and onDestroy do nothing.
     */
    private boolean isUseUCVR = false;
    public boolean isUseUserId = false;
    private PointClient mUcvrUtil;
    //数据解析
    private TW4Parser tw4Parse;
    /**
     * rLayout is the anchor that goods popups are shown against. functionView is hidden in stereo
     * and revealed by the loader runnable. buttonView is the panel folded in and out by the
     * dropdown button.
     */
    private View rLayout, buttonView, functionView, otherButtonView;
    private PowerManager.WakeLock wakeLock = null;

    private ImageView coveImageView;
    private Dialog loadingDialog;
    private RequestManager mHttpClient;//网络请求

    private SensorManager sm;
    private AccelerometerListener mSensorEventListener;

    // 语音助手
    private VoiceRecognizer voiceRecognizer;//语音助手类

    // 创建handler 传递数据
    private Handler handler;
    // 定义线程不断查询当前进度
    private Thread thread;
    private ConfirmDialog netDialog;
    private ProgressBar progressBar;
    private TextView progressBar1_tv;
    public RelativeLayout progress_view;
    // 按钮
    private ImageButton OriginButton, autoRunButton, airSpace, share, backButton,
            dropdowButton, resetScene, goodsListBn, allShowBn, saveBn;
    /**
     * Null until the first onWindowFocusChanged builds it. Code that runs earlier has to test it
     * for null or tolerate the exception.
     */
    public GoodsPopupManager goodsPopupManager;

    private LayoutInflater inflater;

    /**
     * shareTag is raised by one on every tap of the share button. ShareRequestCallback compares
     * its stored copy against this value to drop replies that belong to an older share.
     */
    private int shareTag = 0, oldShareTag = 1;  //分享3d场景

    private SharePopup shareHelper; //分享视图
    private float t;
    private final int HANDLE_STEP = 20;
    /**
     * Stays true until the loader thread finds more than 70% of the parsed meshes on disk. While
     * it is true, a lost network connection opens netDialog.
     */
    private Boolean bLoading = true;
    /**
     * Loop condition of the loader thread. onDestroy clears it, so the thread stops at its next
     * check.
     */
    private Boolean bRunThread = true;
    private final int MSG_LOAD = 16;
    private final int MSG_DOWNING = 17;
    /**
     * Render view created once in onCreate. It becomes the content view, and the control overlay
     * is added on top of it.
     */
    public KeeView mView = null;
    private final String SHARE_FILE_NAME = "file360.zip";
    // 模式切换
    public final int MODE_NORMAL = 0;
    public final int MODE_BIRDEYE = 1;
    public final int MODE_ROAMING = 2;
    public int mMode = MODE_NORMAL;

    private boolean bshow360 = false;

    // 手柄支持
    private MojingJoyStickManager mJoystick = null;
    /**
     * Set in onCreate when the application's mode3d is exactly 4097. It switches from touch
     * controls to the head tracker and gamepad, which are only created when it is true.
     */
    private boolean mbStereo = false;

    // 语音助手标识
    private boolean mSpeech = false;

    /**
     * Head tracker, created only in stereo mode. Its quaternion goes to KeeLib through
     * MojingRotationListener, and it is paused in onStop, resumed in onStart and stopped in
     * onDestroy.
     */
    private MojingHeadTracker mMojing = null;

    /**
     * True when LoadedConfigStore already had this design marked as loaded at onCreate. The
     * progress text then reads as loading rather than downloading, and the loader does not mark
     * the design again.
     */
    private boolean isXML = false;

    /**
     * Receives orientation updates from the head tracker. Each quaternion goes straight to the
     * native scene, so in stereo the camera follows the head.
     */
    public class MojingRotationListener implements
            MojingHeadTracker.OrientationListener {
        public MojingRotationListener() {
        }

        @Override
        public void onOrientationChanged(float[] mfQuaternion) {
            KeeLib.SetAngle(mfQuaternion);
        }
    }

    /**
     * 下载进度
     */
    public void nativeReportProgress(float ratio) {
        // Writes to a static field shared with the loader thread, which treats 0.98 or more as
        // download complete. onCreate resets the field to 0 before starting that thread, so a
        // value left from an earlier scene cannot skip the progress stage.
        AppUtils.ratio = ratio;
    }

    // 分享处理
    private final int SHARE_WX = 0;
    /**
     * Share target codes that ShareMenuListener stores in share_type. toShare360Pic switches on
     * them. The first two go to the same share call with different first arguments, as do QQ and
     * QZONE.
     */
    private final int SHARE_WX_MOMENT = 1;
    private final int SHARE_QQ = 2;
    private final int SHARE_QZONE = 3;
    private final int SHARE_SINAWB = 4;
    /**
     * -1 means no share target has been picked yet. While it is -1 the END_360 broadcast uploads
     * nothing.
     */
    private int share_type = -1;

    // 漫游初始移动距离
    private final float DELTA = 0.3f;
    private final int STEP = 1500; // 步进距离
    // 语音控制
    private final String W_FORWORD = "向前";
    private final String W_BACK = "向后";
    private final String W_LEFT = "向左";
    private final String W_RIGHT = "向右";
    private final String T_LEFT = "左转";
    private final String T_RIGHT = "右转";
    private final String T_UP = "向上";
    private final String T_DOWN = "向下";
    private final String STOP_1 = "停止";
    private final int I_BACK = 0;
    private final int I_FORWORD = 1;
    private final int I_LEFT = 2;
    private final int I_RIGHT = 3;
    private final int IT_DOWN = 4;
    private final int IT_LEFT = 5;
    private final int IT_RIGHT = 6;
    private final int IT_UP = 7;
    private final int I_STOP = 8;

    /**
     * 播放音乐服务
     */
    private AudioService audioService;
    private float[] originSceneLocation = {0, 0, 0};//照相初始原点

    /**
     * Applies the visibility set for a mode and then broadcasts the audio flag. The touch controls
     * are changed only when not stereo. Entering normal also restarts PointClient tracking when
     * enabled and, in stereo, starts the head tracker if it has stopped. Callers set mMode first
     * and pass it in, so this method never changes the mode itself.
     */
    private void ChangeViewLayout(int mode) {
        if (mode == MODE_NORMAL) {
            if (!mbStereo) {
                surfaceView.setVisibility(View.VISIBLE);

                OriginButton.setVisibility(View.VISIBLE);
                autoRunButton.setVisibility(View.VISIBLE);
                airSpace.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                resetScene.setVisibility(View.VISIBLE);
                goodsListBn.setVisibility(View.VISIBLE);

                saveBn.setVisibility(View.VISIBLE);
                allShowBn.setVisibility(View.VISIBLE);
                otherButtonView.setVisibility(View.VISIBLE);
                dropdowButton.setVisibility(View.VISIBLE);
            }

            if(isUseUCVR) {
                // Builds a new PointClient and listener on each entry to normal mode. The client
                // is stopped again on entering roaming, in onPause and in onDestroy.
                startUCVRLocation();
            }

            if (mbStereo) {
                // The tracker is only started and reset when not already running. Re-entering
                // normal mode during tracking therefore keeps the current head orientation instead
                // of snapping it back.
                if (!mMojing.isRunning()) {
                    mMojing.startTracking();
                    MojingSDK.ResetTracker();
                }
            }// end if(mbStereo)
        } else if (mode == MODE_BIRDEYE) {

            if (!mbStereo) {
                surfaceView.setVisibility(View.INVISIBLE);

                OriginButton.setVisibility(View.INVISIBLE);
                autoRunButton.setVisibility(View.INVISIBLE);
                airSpace.setVisibility(View.VISIBLE);
                share.setVisibility(View.INVISIBLE);
                resetScene.setVisibility(View.VISIBLE);
                goodsListBn.setVisibility(View.INVISIBLE);

                saveBn.setVisibility(View.INVISIBLE);
                allShowBn.setVisibility(View.INVISIBLE);
            }
        } else {

            // Roaming branch, also reached for any mode value other than 0 or 1. Only the auto-run
            // button stays visible, so the user can stop the walk.
            if (!mbStereo) {
                surfaceView.setVisibility(View.INVISIBLE);

                OriginButton.setVisibility(View.INVISIBLE);
                autoRunButton.setVisibility(View.VISIBLE);
                airSpace.setVisibility(View.INVISIBLE);
                share.setVisibility(View.INVISIBLE);
                resetScene.setVisibility(View.INVISIBLE);
                goodsListBn.setVisibility(View.INVISIBLE);

                saveBn.setVisibility(View.INVISIBLE);
                allShowBn.setVisibility(View.INVISIBLE);
                dropdowButton.setVisibility(View.INVISIBLE);
            }

            if(isUseUCVR) {
                if(mUcvrUtil != null) {
                    mUcvrUtil.stopClient();
                }
            }
        }

        // 音乐处理
        Intent si = new Intent("com.velterix.kee.audio.play");
        // The audio player receives 1 only in roaming and 0 in every other mode, so music plays
        // only during the automatic walk. onPause sends 0 for the same reason.
        int flag = 0;
        if (mode == MODE_ROAMING) {
            flag = 1;
            LogUtil.debug("KEE3D", "audioplayer flag = " + flag);
        } else {
            flag = 0;
            LogUtil.debug("KEE3D", "audioplayer flag = " + flag);

        }
        si.putExtra("player", flag);
        sendBroadcast(si);
    }

    // 创建文件夹
    private void CheckDir(String designno) {
        // Makes the textures, models and goods subfolders under the scene directory for this
        // design. File.mkdir creates one level only, so each subfolder is made only when its
        // parent scenes folder for the design already exists.
        String path, pathtext, pathmodel, pathgoods;
        File f;
        path = AppUtils.getScenesDir() + designno;
        pathtext = path + "/textures";
        pathmodel = path + "/models";
        pathgoods = path + "/goods";

        f = new File(pathtext);
        if (!f.exists()) {
            f.mkdir();
        }

        f = new File(pathmodel);
        if (!f.exists()) {
            f.mkdir();
        }

        f = new File(pathgoods);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * 无网络退出
     */
    private void CheckExitByNetworkDisable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // The exit prompt appears only when all three hold: there is no network, the scene is
        // still loading, and this design was never recorded as fully loaded. A design that loaded
        // once can be viewed offline.
        if (!NetworkManager.isNetworkAvailable(this) && bLoading && !LoadedConfigStore.getInstance().isLoaded(designno)) {

            netDialog.show();

        }
    }

    /**
     * Lazily adds one full-screen white ImageView over the content the first time it is called,
     * then reuses it. The share flow shows it while a capture runs, and dismissCoveImageView hides
     * it.
     */
    @SuppressLint("NewApi")
    private View coveImageView() {
        if (coveImageView == null) {
            coveImageView = new ImageView(this);
            coveImageView.setBackgroundColor(Color.parseColor("#ffffffff"));
            addContentView(coveImageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        coveImageView.setVisibility(View.VISIBLE);
        return coveImageView;
    }

    private void dismissCoveImageView() {
        // Only valid after coveImageView() has created the view. It is reached from the END_360
        // broadcast, which follows a startShare that created it.
        coveImageView.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation before leaving; isReset picks the reset or exit message. On confirm,
     * ExitActivity starts with the "reset" extra and this activity finishes. Cancel only closes
     * the dialog.
     */
    private void exit(Context context, final boolean isReset){

        final ConfirmDialog dialog  = new ConfirmDialog(MainActivity.this, R.style.FullHeightDialog, isReset ? R.string.confirm_reset_scene : R.string.confirm_exit_scene);
        dialog.show();
        //回调部分
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(MainActivity.this, ExitActivity.class);
                intent.putExtra("reset", isReset);
                startActivity(intent);
                finish();
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });

    }

    /**
     * Saves the native scene to a file in the temp folder and uploads it only if the native save
     * reports success. For example, tw4Name "home.tw4" gives "custom_home.wnw". tw4Name must
     * contain a dot, since indexOf returns -1 otherwise and substring(0, -1) throws.
     */
    private void saveScene() {
        String tempName = tw4Name.substring(0, tw4Name.indexOf("."));
        String savePath = AppUtils.getTempDir() + "custom_" + tempName + ".wnw";
        boolean result = KeeLib.SaveScene(savePath);
        if (result)
            upLoadTW4(designno, savePath);
    }

    private void setSpeechRecognize(boolean bSet) {
        // onCreate passes mSpeech here. With false nothing is created and voiceRecognizer stays
        // null, which onResume and onStop test before using it.
        if (bSet) {
            // ABNF grammar listing exactly the nine command phrases that SpeechResultListener
            // compares against. A phrase added here has no effect unless a matching constant and
            // branch are added there.
            voiceRecognizer = new VoiceRecognizer(
                    MainActivity.this,
                    "\t#ABNF 1.0 gb2312;\n\tlanguage zh-CN;\n\tmode voice;\n\troot $main;\n\t"
                            + "$main = $place1;\n\t$place1 =向前|向后|向左|向右|向下|左转|"
                            + "右转|向上|停止;");

            voiceRecognizer.setListener(new SpeechResultListener());

            // 初始化注册 ABNF语法
            voiceRecognizer.startListening();

        }
    }

    private void startUCVRLocation() {
        if(isUseUCVR) {
            // Each call replaces mUcvrUtil and the listener without stopping the previous client.
            // The stop calls elsewhere reach only the newest one.
            mUcvrUtil = new PointClient(this, 50);
            ucvrLocationListener = new UcvrLocationListener();
            mUcvrUtil.setListener(ucvrLocationListener);
        }
    }

    /**
     * Turns the server's share reply into a share call for the target stored in share_type. A null
     * reply shows an error and forces landscape back. URL decoding or a share call that throws is
     * caught and shown as a share failure.
     */
    private void toShare360Pic(ShareInfo info){
        try {
            if ( info== null){
                AppUtils.showShortToast(getApplicationContext(), "返回数据出错！");
                // Landscape is requested only when not already set, which avoids a needless
                // configuration request.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }else{
                String resultUrl = info.getUrl();
                String resulttitle = info.getTitle();
                String resultstory =  info.getStory();
                String resultpic = info.getPlateMap();

                // The share link is the url that came back. The title is passed on as received;
                // only the link, story and picture are URL-decoded.
                resultUrl = URLDecoder.decode(resultUrl, "UTF-8");
                resultstory = URLDecoder.decode(resultstory, "UTF-8");
                resultpic = URLDecoder.decode(resultpic, "UTF-8");

                switch (share_type) {
                    case SHARE_WX_MOMENT: shareHelper.shareToWeChat(SHARE_WX_MOMENT, resultUrl, resultpic, resulttitle, resultstory);break; //微信朋友圈
                    case SHARE_WX: shareHelper.shareToWeChat(SHARE_WX, resultUrl, resultpic, resulttitle, resultstory);break;    //微信消息
                    case SHARE_QQ: shareHelper.shareToQq(SHARE_QQ, resultUrl, resultpic, resulttitle, resultstory);break;
                    case SHARE_QZONE: shareHelper.shareToQq(SHARE_QZONE, resultUrl, resultpic, resulttitle, resultstory);break;
                    // An empty picture string is replaced by a single space before the Weibo share
                    // call.
                    case SHARE_SINAWB: resultpic = resultpic.equals("") ? " ": resultpic; shareHelper.shareToWeibo(resultUrl, resultpic, resulttitle, resultstory);break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showShortToast(getApplicationContext(), "分享失败");
        }
    }

    /**
     * Zips every file in the 360 temp folder into file360.zip in the temp folder and POSTs it with
     * its MD5, the design id and type "2". The reply goes to a ShareRequestCallback carrying
     * requestTag. If the 360 folder does not exist, nothing is sent and the loading dialog is left
     * open.
     */
    private void upLoad360ImageZip(int requestTag) throws IOException {
        File dir = new File(AppUtils.getTempDir360());
        if (dir.exists()) {
            File zipFile = new File(AppUtils.getTempDir(), SHARE_FILE_NAME);
            List<File> list = Arrays.asList(dir.listFiles());
            if (zipFile.exists()) {// 删除文件
                // An old zip is removed first so the archive and its MD5 reflect only this
                // capture.
                zipFile.delete();
            }

            FileZipper.zipFiles(list, zipFile);

            if (zipFile.exists()) {
                String md5 = AppUtils.md5OfFile(zipFile);

                Map<String, String> params = new HashMap<String, String>();
                params.put("designId", designno);
                params.put("mmd5", md5);
                params.put("type", "2");

                Map<String, File> files = new HashMap<>();
                files.put("upfile", zipFile);

                HttpRequest request = mHttpClient
                        .createRequest(HttpRequest.HttpMethod.POST);
                // This tag is what loadingDialog.dismiss() cancels. Closing the dialog therefore
                // aborts a pending share upload.
                request.setTag("Request_upload360zip");
                request.setUrl(MyApplication.d360Url);
                request.setParams(params);
                request.setFiles(files);

                mHttpClient.send(request, new ShareRequestCallback(requestTag));

            } else {
                AppUtils.showShortToast(getApplicationContext(), "文件不存在");
                loadingDialog.dismiss();

            }
        }

    }

    /**
     * Creates and acquires a full wake lock only when none is held. onResume calls this, and
     * releaseWakeLock in onPause nulls the field, so each foreground stay gets one fresh lock.
     */
    public void acquireWakeLock(Context context) {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
            wakeLock.acquire();
        }
    }


    /**
     * Turns on the drawing cache of the given activity's decor view and returns this activity's
     * cached bitmap. The bitmap can be null if the cache has not been built.
     */
    public Bitmap captureScreen(Activity activity) {
        View cv = activity.getWindow().getDecorView();
        cv.setDrawingCacheEnabled(true);
        return getWindow().getDecorView().getDrawingCache();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent aEvent) {
        // In stereo the gamepad manager sees motion events first. Events it consumes never reach
        // the normal view dispatch.
        if (mbStereo && (mJoystick != null)) {
            if (mJoystick.dispatchGenericMotionEvent(aEvent))
                return true;
        }
        return super.dispatchGenericMotionEvent(aEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        // Key events follow the same order. Keys the gamepad manager handles do not reach
        // onKeyDown, so the back key reaches the exit prompt only when the manager returns false.
        if (mbStereo && (mJoystick != null)) {
            if (mJoystick.dispatchKeyEvent(aEvent))
                return true;
        }
        return super.dispatchKeyEvent(aEvent);
    }

    /**
     * Counts the entries in the design's models folder, or 0 when the folder is absent. The loader
     * thread divides this by the parsed mesh count to decide whether loading finished.
     */
    public int getMeshNum(String id) {
        String path, pathmodel;
        File f;
        int num = 0;
        path = AppUtils.getScenesDir() + id;
        pathmodel = path + "/models";

        f = new File(pathmodel);
        if (f.exists()) {
            num = (f.listFiles()).length;
        }
        return num;
    }

    // 体感Sensor回调函数
    public class AccelerometerListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent aEvent) {
            int x, y, z;
            x = (int) aEvent.values[0];
            y = (int) aEvent.values[1];
            z = (int) aEvent.values[2];
        }
    }

    /**
     * Branches on the result code the child activity returns, not the request code. 6 clears the
     * selected goods from favourites, 7 refreshes the exchange login in the goods popup, and 8,
     * which the login screen for saving is started with, saves the scene.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case 6:
                if (goodsPopupManager != null) {
                    goodsPopupManager.toggleFavorite(
                            goodsPopupManager.getSelectedGoods().goodsId, false);
                }
                break;
            case 7:
                if (goodsPopupManager != null) {
                    goodsPopupManager.refreshExchangeLogin();
                }
                break;

            case 8:
                saveScene();
                break;

        }
    }

    @Override
    public void onBluetoothAdapterStateChanged(int aState) {

    }

    /**
     * Only logs the new orientation before passing the change to the base class.
     */
    @Override
    public void onConfigurationChanged(Configuration aConfig) {
        LogUtil.error("yy", "onConfigurationChanged-->>ori="
                + aConfig.orientation);

        super.onConfigurationChanged(aConfig);
    }

    /**
     * Reads the intent, builds dialogs, the render view, the control overlay, the loader thread
     * and the listeners. The order matters: the handler and runnable must exist before the thread
     * starts, and mView must be the content view before the overlay is added on top.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.debug("Kee3d", "EGLContext onCreate");
        inflater = LayoutInflater.from(this);
        mHttpClient = RequestManager.getInstance();

        // 4097 is the only mode3d value that enables stereo. Everything stereo-specific below is
        // guarded by the resulting flag.
        if (((MyApplication) this.getApplication()).mode3d == 4097) {
            mbStereo = true;
        }

        setSpeechRecognize(mSpeech);
        // The dismiss override cancels any pending 360 upload, so closing this dialog always ends
        // that request too.
        loadingDialog = new Dialog(this, R.style.FullHeightDialog) {
            @Override
            public void dismiss() {
                super.dismiss();
                mHttpClient.cancel("Request_upload360zip");
            }
        };
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setContentView(R.layout.loading_dialog_view);
        loadingDialog.setCanceledOnTouchOutside(false);

        // Offered when the network drops during first loading. Confirm finishes the activity, and
        // cancel keeps the user in the scene.
        netDialog = new ConfirmDialog(this, R.style.FullHeightDialog, R.string.confirm_net_diable, true, "退出", "取消");
        netDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                netDialog.dismiss();
                finish();
            }

            @Override
            public void onCancel() {
                netDialog.dismiss();
            }
        });

        tw4Parse = new TW4Parser();
        // 读取配置需要用的信息
        Intent intent = getIntent();

        // Extras read from the launching intent. designno must be present, because CheckDir and
        // the scene path are built from it without a null check.
        String sceneDir = intent.getStringExtra("scenepath");
        String sceneStartTW4 = intent.getStringExtra("scenename");
        String tw4_flag = intent.getStringExtra("tw4_flag");
        tw4Name = intent.getStringExtra("tw4_name");
        String backurl = intent.getStringExtra("backurl");
        designno = intent.getStringExtra("designno");
        design_ownerId = intent.getStringExtra("design_ownerId");
        isUseUserId=intent.getBooleanExtra("isUseUserId",false);

        CheckDir(designno);
        AppUtils.copySkyResources(this, designno);

        KeeView.setScenePath(designno);
        KeeView.setSceneName(sceneStartTW4);
        KeeView.setmTW4ID(tw4_flag);
        KeeView.setmTW4Name(tw4Name);
        KeeView.setmBackURL(backurl);// 回退路径
        KeeView.setmDesignID(designno);

        // Remembers whether this design was already loaded. When it was not, an explicit false
        // entry is stored for it.
        isXML = LoadedConfigStore.getInstance().isLoaded(designno);
        if (!isXML) {
            LoadedConfigStore.getInstance().setLoaded(designno, false);
        }

        path = designno;
        try {
            // The scene name is cut before its first dot; a missing name or one with no dot falls
            // back to "".
            name = sceneStartTW4.substring(0, sceneStartTW4.indexOf("."));
        } catch (Exception e) {
            name = "";
        }

        AppUtils.ratio = 0.0f;

        // Runs on the main thread and only handles MSG_DOWNING, updating the progress text and
        // bar. Other message codes are ignored.
        handler = new Handler() {
            @SuppressWarnings("deprecation")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DOWNING:
                        // The percentage set by the loader thread, for example a ratio of 0.456
                        // arrives as 45.
                        int progress = msg.getData().getInt("progress");
                        if (isXML) {
                            progressBar1_tv.setText("加载中... " + progress + "%");
                        } else {
                            progressBar1_tv.setText("下载中... " + progress + "%");
                        }
                        progressBar.setProgress(progress);
                        break;

                    default:
                        break;
                }
            }
        };
        // Posted once by the loader thread when loading ends. It hides the progress panel, shows
        // the controls unless in stereo, and starts roaming unless already roaming.
        runnable = new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                progress_view.setVisibility(View.GONE);

                if (!mbStereo) {
                    functionView.setVisibility(View.VISIBLE);
                }

                if (mMode != MODE_ROAMING) {
                    KeeLib.Roaming(true);
                    mMode = MODE_ROAMING;
                    ChangeViewLayout(MODE_ROAMING);
                }
            }
        };

        if (mView == null) {
            mView = new KeeView(this);
            mView.setStereo(mbStereo);
        }

        // The scene holder is set up before the view becomes the content view, and the overlay
        // added later stacks on top of it.
        mView.initSceneHolder();
        setContentView(mView);
        // In stereo, the head tracker and gamepad manager are wired up here. Gamepad events then
        // arrive through the dispatch overrides and the onMojing callbacks.
        if (mbStereo) {
            // connect tracker.
            mMojing = new MojingHeadTracker(this);
            mMojing.setListener(new MojingRotationListener());

            // connect joystick.
            mJoystick = MojingJoyStickManager.getMojingJoyStickManager();
            mJoystick.AddJoySupportedJoystick(MojingJoyStickMojing1.mojing1Creator);
            mJoystick.AddJoySupportedJoystick(MojingJoyStickMojing2.mojing2Creator);
            mJoystick.AddJoySupportedJoystick(MojingJoyStickMojing3.mojing3Creator);
            mJoystick.AddJoySupportedJoystick(MojingJoyStickNewgamepad.newgamepadCreator);
            mJoystick.AddJoySupportedJoystick(MojingJoyStickXiaoMi.joystickXiaomiCreator);
            // The supported pad types must be registered before connecting; this activity is the
            // callback for keys and moves.
            mJoystick.ConnectJoyStick(this);
        }

        LinearLayout inflate = (LinearLayout) inflater.inflate(
                R.layout.three_dimensional_control, null);

        rLayout = inflate.findViewById(R.id.ope_reLay);
        functionView = inflate.findViewById(R.id.function_llayout);
        buttonView = inflate.findViewById(R.id.function_button_view);
        otherButtonView = inflate.findViewById(R.id.other_button_view);
        dropdowButton = (ImageButton) inflate.findViewById(R.id.to_dropdown);
        OriginButton = (ImageButton) inflate.findViewById(R.id.to_getOrigin);
        autoRunButton = (ImageButton) inflate.findViewById(R.id.to_autoRun);
        airSpace = (ImageButton) inflate.findViewById(R.id.to_airspace);
        backButton = (ImageButton) inflate.findViewById(R.id.to_return);
        share = (ImageButton) inflate.findViewById(R.id.to_share);
        resetScene = (ImageButton) inflate.findViewById(R.id.to_reSetScene);
        goodsListBn = (ImageButton) inflate.findViewById(R.id.to_goodsList);
        saveBn = (ImageButton) inflate.findViewById(R.id.to_save);
        allShowBn = (ImageButton) inflate.findViewById(R.id.to_allshow);
        progress_view = (RelativeLayout) inflate.findViewById(R.id.progress_view);
        progressBar = (ProgressBar) inflate.findViewById(R.id.progressBar1);
        progressBar1_tv = (TextView) inflate.findViewById(R.id.progressBar1_tv);

        progressBar.setMax(100);

        // Touch joystick drawn above the GL view. setZOrderOnTop with a translucent format lets
        // the scene show through around the stick.
        surfaceView = (RockingSurfaceView) inflate.findViewById(R.id.rocking_view);
        surfaceView.setKeeView(mView);
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // 摇杆半径取屏幕宽度的十分之一
        int radius = (int) (0.1 * screenWidth);
        // The stick is sized from the screen width. For a 1920-pixel width, the radius is 192, the
        // second argument is 96, and the view is 384 by 384.
        surfaceView.configure(radius, (int) (screenWidth * 0.05), radius, radius);
        ViewGroup.LayoutParams p = surfaceView.getLayoutParams();
        p.width = radius * 2;
        p.height = radius * 2;
        surfaceView.setLayoutParams(p);

        surfaceView
                .setOnOrientationChangedListener(new RockingSurfaceView.OnOrientationChangedListener() {
                    @Override
                    public void onRelease() {
                        // Releasing the stick sends 0, 0, which stops camera movement.
                        KeeLib.OnMoveCamera(0, 0);
                    }

                    // 相机移动
                    @Override
                    public void onMove(float x, float y) {
                        // Stick offsets are scaled by 20 and negated on both axes. For example, x
                        // = 0.5, y = -1 sends -10 on axis 13 and 20 on axis 14.
                        KeeLib.OnMoveCamera(13, -(int) (20.0f * x));
                        KeeLib.OnMoveCamera(14, -((int) (20.0f * y)));
                    }
                });

        addContentView(inflate, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 创建线程
        thread = new Thread() {
            // Holds the parsed mesh count from the design's scene data. It is filled once, after
            // the download ratio reaches 0.98.
            int count = 0;

            // Polls every 10 ms while the shared ratio is below 0.98, sending a progress message
            // each time. It then checks the meshes once, posts the runnable and exits. An
            // InterruptedException during a sleep is logged and the loop goes on.
            public void run() {
                super.run();
                while (bRunThread) {
                    try {
                        if (AppUtils.ratio < 0.98) {
                            int progress = (int) (AppUtils.ratio * 100);
                            Message message = handler.obtainMessage();
                            message.what = MSG_DOWNING;
                            message.getData().putInt("progress", progress);
                            handler.sendMessage(message);

                            Thread.sleep(10); // 10ms
                        } else {
                            count = tw4Parse.parseScene(designno).size();
                            // If the parser returns no entries, the float division gives Infinity,
                            // or NaN when the models folder is also empty. Infinity passes the 0.7
                            // test and NaN fails it.
                            float ratio = getMeshNum(path)/ (float) count;
                            // Only more than 70% of the meshes on disk counts as a finished load.
                            // It ends bLoading and records a first-time design as loaded;
                            // otherwise the runnable still runs but the design stays unrecorded.
                            if (ratio > 0.7){
                                Thread.sleep(200);
                                if(!isXML) {
                                    LoadedConfigStore.getInstance().setLoaded(designno,true);
                                }
                                bLoading = false;
                            }
                            // The runnable is posted in both cases, so the controls always appear
                            // once the download ratio reaches 0.98.
                            handler.post(runnable);
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();

        // 俯视层事件监听
        airSpace.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles between bird's-eye and normal. Pressing it while roaming switches to
                // bird's-eye without calling Roaming(false).
                if (mMode == MODE_BIRDEYE) {
                    mMode = MODE_NORMAL;
                    KeeLib.SetBirdView(false);
                    airSpace.setBackgroundResource(R.drawable.browsscene_birdeye_selector);
                } else {
                    mMode = MODE_BIRDEYE;
                    KeeLib.SetBirdView(true);
                    airSpace.setBackgroundResource(R.drawable.browsscene_birdeye_p);
                }
                ChangeViewLayout(mMode);
            }
        });
        // 返回相机初始位置
        OriginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                KeeLib.GoHome();
            }
        });
        // 自动浏览层事件监听
        autoRunButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles roaming. The layout is changed before the native call here, and the
                // button image shows the pressed state while roaming.
                if (mMode == MODE_ROAMING) {
                    mMode = MODE_NORMAL;
                    ChangeViewLayout(mMode);
                    KeeLib.Roaming(false);
                    autoRunButton.setBackgroundResource(R.drawable.browsscene_roaming_selector);
                } else {
                    mMode = MODE_ROAMING;
                    ChangeViewLayout(mMode);
                    KeeLib.Roaming(true);
                    autoRunButton.setBackgroundResource(R.drawable.browsscene_roaming_p);
                }
            }
        });

        // 显示隐藏上下按钮事件监听
        dropdowButton.setOnClickListener(new OnClickListener() {
            private boolean expanded;

            @Override
            public void onClick(View v) {
                // The view's tag holds the expanded state as a Boolean; a missing tag counts as
                // collapsed, so the first tap expands. The field expanded only holds the tag's
                // value during a click.
                if (v.getTag() == null) {
                    v.setTag(false);
                }
                expanded = (Boolean) v.getTag();
                if (!expanded) {
                    buttonView.setVisibility(View.VISIBLE);
                    dropdowButton.setImageResource(R.drawable.browsscene_dropdown_p);
                } else {
                    buttonView.setVisibility(View.GONE);
                    dropdowButton.setImageResource(R.drawable.browsscene_dropdown);
                }
                v.setTag(!expanded);
            }
        });

        share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Raised before the network check, so a tap that opens no popup still makes
                // earlier share replies stale.
                shareTag++;
                if (!NetworkManager.isNetworkAvailable(MainActivity.this)) {
                    AppUtils.showNetDisconnectedToast(getApplicationContext());
                } else {
                    // The popup is built once and reused, but a new callback is attached on every
                    // tap.
                    if (shareHelper == null)
                        shareHelper = new SharePopup(MainActivity.this);
                    LogUtil.debug("kee3d", "KeeLib  ShowScene");
                    shareHelper.setCallback(new ShareMenuListener());
                    shareHelper.show(share);
                }
            }
        });
        // 重新加载场景
        resetScene.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exit(MainActivity.this, true);
            }
        });

        goodsListBn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // goodsPopupManager is null until the window first gains focus; a tap before then
                // throws.
                GoodsPopupManager.PopupItem goodsListPopup = goodsPopupManager
                        .getGoodsListPopup(designno);
                goodsPopupManager.showPopupAt(goodsListPopup, rLayout, Gravity.RIGHT, null,
                        0, 0);
            }
        });

        // 返回键处理事件
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exit(MainActivity.this, false);
            }
        });

        allShowBn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                KeeLib.ShowObject();
            }
        });

        saveBn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving needs a network connection and a login. A user who is not logged in is
                // sent to LoginActivity with request code 8, and onActivityResult saves when that
                // activity returns result code 8.
                if (!NetworkManager.isNetworkAvailable(MainActivity.this)) {
                    AppUtils.showShortToast(getApplicationContext(), "无网络，请稍后保存");
                } else {
                    SharedPreferences sp = getSharedPreferences(
                            "keeconfig",
                            Context.MODE_PRIVATE);
                    boolean isLogined = sp.getBoolean("isLogined", false);
                    if (!isLogined) {// 从这里登录
                        Intent intent = new Intent(MainActivity.this,
                                LoginActivity.class);
                        intent.putExtra("login_transfor", 8);
                        startActivityForResult(intent, 8);
                    }else{
                        saveScene();
                    }

                }
            }
        });

        // The render view gets the touch stick it coordinates with.
        mView.setSurfaceView(surfaceView);
        // 体感事件监听
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sm
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorEventListener = new AccelerometerListener();
        // The accelerometer listener is registered at game rate and unregistered in onDestroy.
        sm.registerListener(mSensorEventListener, accelerometer,
                SensorManager.SENSOR_DELAY_GAME); // 感应频率

        // One receiver handles connectivity changes and the three custom actions. It is
        // unregistered in onDestroy.
        mMyBroadcastReceiver = new MainBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(RUNNING_STATUS_BROADCAST);
        filter.addAction(PING_STATE_BRADCAST);
        filter.addAction(END_360_BRADCAST);
        registerReceiver(mMyBroadcastReceiver, filter);

        // In stereo the function panel is hidden, and the loader runnable leaves it hidden.
        if (mbStereo) functionView.setVisibility(View.INVISIBLE);

        // The stick stays hidden until onResume finds the progress panel gone, or until
        // ChangeViewLayout shows it in normal mode.
        surfaceView.setVisibility(View.INVISIBLE);
    }

    /**
     * Tears down in reverse of setup: tracker and gamepad in stereo, receiver, audio service,
     * loader thread and handler work, sensor, network requests, popups, PointClient, then the
     * stick.
     */
    @Override
    protected void onDestroy() {
        if (mbStereo) {
            try {
                mMojing.stop();
                mJoystick.DisconnectJoyStick(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        unregisterReceiver(mMyBroadcastReceiver);
        Intent intent = new Intent();
        intent.setClass(this, AudioService.class);
        // The audio service was bound with conn in onResume. Here it is unbound and then stopped.
        unbindService(conn);
        stopService(intent);

        // Clearing the flag ends the loop at its next check. Removing the runnable and progress
        // messages keeps them from touching views after destroy.
        bRunThread = false;
        handler.removeCallbacks(runnable);
        handler.removeMessages(MSG_DOWNING);

        sm.unregisterListener(mSensorEventListener);

        // Cancels requests tagged with this activity, which includes the scene upload from
        // upLoadTW4.
        mHttpClient.cancel(this);//网络请求

        if(goodsPopupManager != null)
        {
            goodsPopupManager.dismissAllPopups();
        }

        if(isUseUCVR) {
            if(mUcvrUtil != null) {
                mUcvrUtil.stopClient();
                mUcvrUtil = null;
            }
        }

        surfaceView.stop();

        super.onDestroy();
    }

    /**
     * Back goes through the same exit prompt as the back button instead of closing at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit(MainActivity.this, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMojingDeviceAttached(String aDeviceName) {

    }

    @Override
    public void onMojingDeviceDetached(String aDeviceName) {

    }

    /**
     * A toggles roaming and B returns the camera to its start position. Returning false leaves the
     * key unconsumed.
     */
    @Override
    public boolean onMojingKeyDown(String aDeviceName, int aKeyCode) {
        switch (aKeyCode) {
            // The trackpad press arrives as KEYCODE_ENTER. A and the trackpad both toggle
            // roaming.
            case KeyEvent.KEYCODE_BUTTON_A:  //   A  mode
                if (mMode == MODE_ROAMING) {
                    mMode = MODE_NORMAL;
                    KeeLib.Roaming(false);
                } else {
                    mMode = MODE_ROAMING;
                    KeeLib.Roaming(true);
                }
                ChangeViewLayout(mMode);
                break;
            case KeyEvent.KEYCODE_BUTTON_B: // B  home
                KeeLib.GoHome();
                break;
        }
        if (aKeyCode == KeyEvent.KEYCODE_ENTER)    //   trackpad
        {
            if (mMode == MODE_ROAMING) {
                mMode = MODE_NORMAL;
                KeeLib.Roaming(false);
            } else {
                mMode = MODE_ROAMING;
                KeeLib.Roaming(true);
            }
            ChangeViewLayout(mMode);
        }



        return false;
    }

    @Override
    public boolean onMojingKeyLongPress(String aDeviceName, int aKeyCode) {
        LogUtil.debug("kee3d", "joystick onMojingKeyLongPress = " + aKeyCode);
        return false;
    }

    @Override
    public boolean onMojingKeyUp(String aDeviceName, int aKeyCode) {
        LogUtil.debug("kee3d", "joystick onMojingKeyUp = " + aKeyCode);

        return false;
    }

    /**
     * While roaming, any non-zero stick value leaves roaming, and that event does not move the
     * camera. In other modes the stick sends a fixed 2000 on one axis, so stick distance does not
     * change the speed.
     */
    @Override
    public boolean onMojingMove(String aDeviceName, int aFingerId, int aX, int aY, int aPressure) {
        if (mMode == MODE_ROAMING) {
            if (aX != 0 || aY != 0) {
                mMode = MODE_NORMAL;
                KeeLib.Roaming(false);
                ChangeViewLayout(mMode);
            }
        } else {
            // 0 is the centred position on each axis, as every pad reports it. X is tested before
            // Y, so a diagonal push moves only sideways. Only a fully centred stick stops the camera.
            if (aX < 0) {
                KeeLib.OnMoveCamera(13, 2000);
            } else if (aX > 0) {
                KeeLib.OnMoveCamera(13, -2000);
            } else if (aY < 0) {
                KeeLib.OnMoveCamera(14, 2000);
            } else if (aY > 0) {
                KeeLib.OnMoveCamera(14, -2000);
            } else {
                KeeLib.OnMoveCamera(0, 0);
            }
        }
        return false;
    }

    /**
     * Releases the wake lock, tells the audio player to stop, pauses the render view, stops
     * PointClient tracking and hides the stick.
     */
    @Override
    protected void onPause() {
        releaseWakeLock();

        Intent si = new Intent("com.velterix.kee.audio.play");
        si.putExtra("player", 0);
        sendBroadcast(si);

        mView.onPause();

        if(isUseUCVR) {
            if(mUcvrUtil != null) {
                mUcvrUtil.stopClient();
            }
        }

        surfaceView.setVisibility(View.GONE);

        super.onPause();
    }

    /**
     * Acquires the wake lock, resumes rendering, and starts and binds the audio service. It then
     * checks whether to offer an exit for lack of network.
     */
    @Override
    protected void onResume() {
        acquireWakeLock(this);
        mView.onResume();
        Intent intent = new Intent();
        intent.setClass(this, AudioService.class);
        startService(intent);
        bindService(intent, conn, BIND_AUTO_CREATE);

        CheckExitByNetworkDisable();


        // Coming back to the foreground always leaves roaming, so the automatic walk never resumes
        // by itself.
        if (mMode == MODE_ROAMING) {
            KeeLib.Roaming(false);
            mMode = MODE_NORMAL;
            ChangeViewLayout(mMode);
        }

        //恢复监听
        if (voiceRecognizer != null)
            voiceRecognizer.startListening();
        // The stick is shown only outside stereo and after loading; it stays hidden while the
        // progress panel is visible.
        if (!mbStereo && progress_view.getVisibility() != View.VISIBLE)
            surfaceView.setVisibility(View.VISIBLE);

        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        super.onResume();

    }

    /**
     * The head tracker is resumed and paused with the visible lifetime, and speech listening stops
     * in onStop and restarts in onResume.
     */
    @Override
    protected void onStart() {
        if (mbStereo) {
            mMojing.resumeTracker();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (mbStereo) {
            mMojing.pauseTracker();
        }
        if (voiceRecognizer != null)
            voiceRecognizer.stopListening();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Built on the first focus change, not in onCreate. Until then the goods button and
        // upLoadTW4 find goodsPopupManager null.
        if(goodsPopupManager == null) {
            goodsPopupManager = new GoodsPopupManager(MainActivity.this, rLayout, designno, design_ownerId);
        }
    }

    /**
     * The field is nulled after release so acquireWakeLock creates a new lock next time.
     */
    public void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Uploads a saved scene file with the user id and token from preferences, and the goods ids of
     * the design. The file is deleted only when the server answers status "0". A missing file
     * shows a retry message and sends nothing.
     */
    public void upLoadTW4(String designno, String path) {
        SharedPreferences sp = getSharedPreferences("keeconfig",
                Context.MODE_PRIVATE);
        int uid = sp.getInt("uid", -1);
        String token = sp.getString("token", "");

        String upLoadScreenSceneurl = MyApplication.bossUrl
                + "userMatchDesign?";

        // Goods ids are joined with underscores, for example ids 12, 34 and 56 give "12_34_56".
        // Any exception, such as goodsPopupManager still being null, leaves what was built so far
        // and the upload goes ahead.
        StringBuilder modelIds = new StringBuilder();
        try {
            ArrayList<JSONObject> models = goodsPopupManager.designModels;
            for (int i = 0; i < models.size(); i++) {
                modelIds.append(models.get(i).getString("goods_id"));
                if (i < models.size() - 1) {
                    modelIds.append("_");
                }
            }
        } catch (Exception e) {
        }

        Map<String, String> params = AppUtils.getParamMap();
        params.put("goods_ids", modelIds.toString());
        params.put("uid", uid + "");
        params.put("token", token);
        params.put("designId", designno);
        params.put("upfile", "upfile");
        params.put("type", "2");

        final File file = new File(path);

        if (!file.exists()) {
            AppUtils.showShortToast(MainActivity.this, "保存失败，请重试！");
        } else {
            Map<String, File> files = new HashMap<String, File>();
            files.put("upfile", file);

            loadingDialog.show();
            HttpRequest request = mHttpClient
                    .createRequest(HttpRequest.HttpMethod.POST);
            // Tagged with the activity so onDestroy's cancel(this) aborts it.
            request.setTag(this);
            request.setUrl(upLoadScreenSceneurl);
            request.setParams(params);
            request.setFiles(files);

            mHttpClient.send(request, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // A reply without "status" shows no toast, but the dialog is still closed
                        // below.
                        if (result.has("status")) {
                            if (result.getString("status").equals("0")) {
                                AppUtils.showToastAt(
                                        getApplicationContext(),
                                        "保存场景成功",
                                        Gravity.CENTER, 0.5);
                                file.delete();
                            } else
                                AppUtils.showToastAt(getApplicationContext(),
                                        "保存场景失败", Gravity.CENTER, 0.5);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToastAt(getApplicationContext(), "保存场景失败",
                                Gravity.CENTER, 0.5);
                    }

                    loadingDialog.dismiss();
                }

                @Override
                public void onFailure(String errorMsg) {
                    AppUtils.showToastAt(getApplicationContext(), "保存场景失败",
                            Gravity.CENTER, 0.5);
                    loadingDialog.dismiss();
                }
            });
        }

    }


    /**
     * Maps a recognized phrase to an action code, then to a camera call. Moves send 600 on axes 14
     * and 13, turns send 450 on axes 11 and 12, and "停止" sends 0, 0. Unknown phrases stay at -1
     * and fall into the default branch.
     */
    private class SpeechResultListener implements VoiceRecognizer.ResultCallback {

        @Override
        public void onResult(String aParam) {
            if (aParam != null) {
                int action = -1;
                if (aParam.equals(W_BACK)) {
                    action = I_BACK;
                } else if (aParam.equals(W_FORWORD)) {
                    action = I_FORWORD;
                } else if (aParam.equals(W_LEFT)) {
                    action = I_LEFT;
                } else if (aParam.equals(W_RIGHT)) {
                    action = I_RIGHT;
                } else if (aParam.equals(T_DOWN)) {
                    action = IT_DOWN;
                } else if (aParam.equals(T_LEFT)) {
                    action = IT_LEFT;
                } else if (aParam.equals(T_RIGHT)) {
                    action = IT_RIGHT;
                } else if (aParam.equals(T_UP)) {
                    action = IT_UP;
                } else if (aParam.equals(STOP_1)) {
                    action = I_STOP;
                }

                switch (action) {
                    case I_FORWORD:
                        KeeLib.OnMoveCamera(14, 600);
                        break;
                    case I_BACK:
                        KeeLib.OnMoveCamera(14, -600);
                        break;
                    case I_LEFT:
                        KeeLib.OnMoveCamera(13, 600);
                        break;
                    case I_RIGHT:
                        KeeLib.OnMoveCamera(13, -600);
                        break;
                    case IT_DOWN:
                        KeeLib.OnMoveCamera(11, 450);
                        break;
                    case IT_LEFT:
                        KeeLib.OnMoveCamera(12, 450);
                        break;
                    case IT_RIGHT:
                        KeeLib.OnMoveCamera(12, -450);
                        break;
                    case IT_UP:
                        KeeLib.OnMoveCamera(11, -450);
                        break;
                    case I_STOP:
                        KeeLib.OnMoveCamera(0, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * stillLocation is the position at the last large jump; frontLocation is the previous reading
     * used to compute each step.
     */
    private PointClient.Point stillLocation;
    private PointClient.Point frontLocation;
    private UcvrLocationListener ucvrLocationListener;

    /**
     * Turns position readings into camera moves. A jump of more than 0.1 on x or y halts the
     * camera and enters a still state. That state ends after enough near-still frames, and only
     * then do small steps move the camera.
     */
    private class UcvrLocationListener implements PointClient.PointListener {
        /**
         * stationary is true after a jump, until 20 frames with both deltas under 0.01 have been
         * counted. count_still_frame is that count.
         */
        private boolean stationary = false;
        private int count_still_frame = 0;


        @Override
        public void onConnectFailed() {
            AppUtils.showShortToast(getApplicationContext(), "连接失败，尝试重新进入场景");
        }

        @Override
        public void onLocationChanged(PointClient.Point location) {
            // The first reading only seeds frontLocation and never moves the camera.
            if (frontLocation == null) {
                frontLocation = new PointClient.Point();
                frontLocation.x = location.x;
                frontLocation.y = location.y;
                frontLocation.z = location.z;
            } else {
                float dx = location.x - frontLocation.x;
                float dy = location.y - frontLocation.y;

                // A large jump is treated as noise or a reset, not as a step. The camera is halted
                // and the spot is remembered in stillLocation.
                if (Math.abs(dx) > 0.1f || Math.abs(dy) > 0.1f) {
                    stationary = true;
                    KeeLib.OnMoveCamera(0, 0);
                    //保持静止不动的位置
                    stillLocation = location;
                    frontLocation.x = location.x;
                    frontLocation.y = location.y;
                    frontLocation.z = location.z;
                    return;

                }

                if (stationary) {//处于稳定的静止状态
                    if (Math.abs(dx) < 0.01f && Math.abs(dy) < 0.01f) {
                        // The counter rises on each near-still frame. The frame after it reaches
                        // 20, the 21st, resets frontLocation to the jump position and returns
                        // without moving. Frames moving between 0.01 and 0.1 neither count nor
                        // move.
                        if (count_still_frame == 20) {
                            stationary = false;
                            count_still_frame = 0;
                            frontLocation.x = stillLocation.x;
                            frontLocation.y = stillLocation.y;
                            frontLocation.z = stillLocation.z;
                            return;
                        } else {
                            count_still_frame++;
                        }
                    }
                }

                if (!stationary) {
                    // This local array hides the frontLocation field inside the block. x and y are
                    // swapped and scaled by 8, so dx 0.05 and dy 0.02 add 0.16 to index 0 and 0.4
                    // to index 1.
                    float[] frontLocation = KeeLib.GetCameraCurrentPosition();
                    float[] to = new float[]{0, 0, 0};
                    to[0] = frontLocation[0] + dy * 8.0f;
                    to[1] = frontLocation[1] + dx * 8.0f;
                    to[2] = frontLocation[2];
                    KeeLib.MoveToPosition(to);
                }

                frontLocation.x = location.x;
                frontLocation.y = location.y;
                frontLocation.z = location.z;
            }


        }
    }

    /**
     * Keeps a reference to the bound audio service while connected and clears it when the
     * connection drops.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName aName, IBinder aService) {
            audioService = ((AudioService.LocalBinder) aService).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName aName) {
            audioService = null;
        }
    };

    /**
     * Each action is tested separately, so one intent is handled by every branch whose action
     * matches.
     */
    private class MainBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(aIntent
                    .getAction())) {
                CheckExitByNetworkDisable();
            }

            if (PING_STATE_BRADCAST.equals(aIntent.getAction())) {
                LogUtil.debug("keed3d", "networkping is not enable");
                boolean state = aIntent.getBooleanExtra("NetState", true);
                KeeLib.SetNetState(state);
                if (!state) {
                    if(bLoading && !LoadedConfigStore.getInstance().isLoaded(designno)) {
                        netDialog.show();
                    }
                }
            }

            if (END_360_BRADCAST.equals(aIntent.getAction())) {
                // Uploading waits for a chosen share target. The shareTag at this moment is the
                // one the reply will be matched against.
                if (share_type!=-1){
                    try {
                        dismissCoveImageView();
                        upLoad360ImageZip(shareTag);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.error("yy", e.toString());
                    }
                }

            }

            if (RUNNING_STATUS_BROADCAST.equals(aIntent.getAction())) {
                // This dialog cannot be closed by touching outside it. Confirm leaves through
                // ExitActivity without a reset.
                final ConfirmDialog dialog = new ConfirmDialog(MainActivity.this, R.style.FullHeightDialog, R.string.ex3d_error, false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                //回调部分
                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(MainActivity.this, ExitActivity.class);
                        intent.putExtra("reset", false);
                        startActivity(intent);
                        finish();
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    private MainBroadcastReceiver mMyBroadcastReceiver;

    /**
     * Each target sets share_type and starts a capture. onShown and onDismissed switch the share
     * button between its pressed and normal backgrounds.
     */
    private class ShareMenuListener implements
            SharePopup.ShareCallback {
        /**
         * Starts the native capture, then covers the screen with the white view and opens the
         * loading dialog. The upload happens later, when the END_360 broadcast arrives.
         */
        private void startShare(int type) {
            share_type = type;

            KeeView.startCapture();
            if (loadingDialog != null) {
                coveImageView = (ImageView) coveImageView();
                loadingDialog.show();

            }

        }

        @Override
        public void onWeChatSelected() {
            startShare(SHARE_WX);
        }

        @Override
        public void onMomentsSelected() {
            startShare(SHARE_WX_MOMENT);
        }

        @Override
        public void onQqSelected() {
            startShare(SHARE_QQ);
        }

        @Override
        public void onQZoneSelected() {
            startShare(SHARE_QZONE);
        }

        @Override
        public void onWeiboSelected() {
            startShare(SHARE_SINAWB);
        }

        @Override
        public void onShown() {
            share.setBackgroundResource(R.drawable.share_button_bg_p);
        }

        @Override
        public void onDismissed() {
            share.setBackgroundResource(R.drawable.share_button_bg_selector);
        }
    }

    /**
     * Handles the reply to one 360 upload. It acts only if the reply still matches the current
     * shareTag and the loading dialog is open.
     */
    public class ShareRequestCallback extends ResponseCallback<String> {

        private int requestShareTag;

        public ShareRequestCallback(int shareTag) {
            requestShareTag = shareTag;
        }

        @Override
        public void onSuccess(String response) {

            try {
                ShareInfo shareInfo = null;
                JSONObject result = new JSONObject(response);
                // Only status "0" builds a ShareInfo. Any other status passes null, which
                // toShare360Pic reports as an error. A missing field throws a JSONException, which
                // the catch below reports as a failed share.
                if (result.getString("status").equals("0")) {
                    shareInfo = new ShareInfo();
                    shareInfo.setStory(result.getString("design_story"));
                    shareInfo.setTitle(result.getString("design_title"));
                    shareInfo.setId(result.getString("id"));
                    shareInfo.setPlateMap(result.getString("plate_map"));
                    shareInfo.setUrl(result.getString("url"));
                }

                //判断发起的请求和后台成功返回的错
                LogUtil.error("yy", "new=" + shareTag + "---->>old="
                        + requestShareTag);
                // shareTag goes up by one on every tap of the share button, and each upload
                // callback keeps the value from the moment it was sent. A reply is acted on only
                // if no newer share was started and the loading dialog is still open. For example,
                // a reply tagged 2 that arrives after a third tap is ignored.
                if (loadingDialog.isShowing() && shareTag == requestShareTag) {
                    toShare360Pic(shareInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (loadingDialog.isShowing() && shareTag == requestShareTag) {
                    AppUtils.showShortToast(getApplicationContext(), "分享失败");
                }

            }
            // The dialog is closed for the current share only: a stale reply leaves a newer share's
            // dialog, and its upload, alone. Its dismiss override cancels any pending
            // "Request_upload360zip" request.
            if (loadingDialog != null && shareTag == requestShareTag)
                loadingDialog.dismiss();
        }

        /**
         * A failure is reported and the dialog closed only for the current share; stale failures
         * are ignored.
         */
        @Override
        public void onFailure(String errorMsg) {

            if (loadingDialog.isShowing() && shareTag == requestShareTag) {
                AppUtils.showShortToast(getApplicationContext(), "分享失败");
            }

            if (loadingDialog != null && shareTag == requestShareTag)
                loadingDialog.dismiss();
        }

    }

}
