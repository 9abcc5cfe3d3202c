/*
 * Runs the phone-plus-code sign-in screen and the WeChat sign-in, talking to the rest of the app
 * only through package-scoped broadcasts. Button handlers validate input and send request
 * broadcasts, and the inner receiver reacts to the result broadcasts. A Timer ticks once a second
 * onto the main-thread handler to show a countdown on the get-code button, and the receiver can
 * stop it early when the code request fails. The keyRequested and loginRequested flags make the
 * receiver ignore results this screen did not ask for. After a successful login, navigateTo uses
 * the target read from the launching intent to start another screen or set a result, and then
 * finishes.
 */
package com.velterix.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.analytics.agent.Analytics;
import com.velterix.common.BaseActivity;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity{
	
	public int resultCode = -1;
	
	private MyBroadCastRecevier receiver;
	private Button getKeyButton = null, registButton = null, wnwLoginButton = null;		//获取验证码按钮，注册按钮，账号登录按钮

	private ImageButton backButton = null;				//后退按钮
	private Button loginButton = null;			//登录按钮
	private Button wxLoginButton = null;					//微信登录按钮
	private EditText phoneEdit = null, keyEdit = null;			//手机号码输入框，验证码输入框
	private TextView titleView = null;				
	private ImageButton signUpButton = null;		//注册按钮
	private Handler handler;				//handler，用于定时改变获取验证码按钮的时间显示
	private Timer countdownTimer = null;	//计时器
	private TimerTask countdownTask;		//定时执行的任务
	/**
	 * Shared by the timer thread and the main thread; each tick shows the value and then
	 * decrements it, so a first run shows 59s down to 1s and then the retry text.
	 */
	private int countdownSeconds = 59;		//获取验证码按钮的倒计时秒数

	private boolean keyRequested = false, loginRequested = false;		//判断验证码是否已经请求，登录是否已经请求
	private Dialog loadingDialog;		//自定义的生成loading对话框
	
	private String phoneNumber;
	public static int defaultTransfer = 3;
	/**
	 * Read from the "login_transfor" extra in onCreate; -1 when the extra is absent, in which case
	 * navigateTo only finishes.
	 */
	private int transferTarget = -1;
	private MyApplication app;
	
	/**
	 * Set when WeChat authorization is launched and when the SDK reports completion; onResume uses
	 * both to drop the loading dialog if authorization never completes.
	 */
	private boolean wxAuthStarted = false;
	private boolean wxAuthCompleted = false;


	/**
	 * Maps the target code to the next step: 0, 1, 2 and 5 start the matching screen, while 3, 4,
	 * 6, 7 and 8 become this activity's result for its caller. For example, target 2 opens the
	 * collection screen and target 7 sets result 7; either way this screen finishes.
	 */
	private void navigateTo(Context ctx, int target){
		Intent it = null;
		switch(target){
		case 0 :
			it = new Intent(ctx, MyActionActivity.class);
			break;
		case 1 :
			it = new Intent(ctx, MyNotifyActivity.class); 
			break;
		case 2 :
			it = new Intent(ctx, MyCollectionActivity.class);
			break;
		case 3 : 
			setResult(3);
			break;
		case 4 :
			setResult(4);
			break;
		case 5 :
			it = new Intent(ctx, MyDecorateActivity.class);
			break;
		case 6 : 
			setResult(6);
			break;
		case 7 :
			setResult(7);
			break;
		case 8 :
			setResult(8);
			break;
		default : break;
		}
		
		// Skips the launch for -1 and for the result-only codes, where no intent was built.
		if(target != -1 && target != 3 && target != 4
				&& target != 6 && target != 7 
				&& target != 8){
			ctx.startActivity(it);
		}
		finish();
	}
	
	/**
	 * Starts ShareSDK authorization for the platform; for WeChat without a usable client it only
	 * shows a toast and starts nothing.
	 */
	private void loginWithPlatform(final Platform plat){
		if(!plat.isClientValid() && plat instanceof Wechat){
			AppUtils.showShortToast(getApplicationContext(), "您未安装微信，或微信版本过低");
		}else{
			// Drops any stored account so this login runs a fresh authorization.
			if(plat.isValid()){
				plat.getDb().getUserId();
				plat.removeAccount();
			}
			plat.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					AppUtils.showShortToast(getApplicationContext(), "登录失败");
					loadingDialog.dismiss();
				}
				
				@Override
				public void onComplete(final Platform plat, int action, final HashMap<String, Object> data) {
					// Set at once in the callback so the delayed check queued by onResume will not
					// dismiss the dialog while the profile is being forwarded.
					wxAuthCompleted = true;
					// Moves the forwarding onto the main thread through the handler.
					handler.post(new Runnable() {
					public void run() {
						String openId, photoUrl, username, unionId;
						if (plat instanceof QZone) {
							
						}
						if (plat instanceof Wechat) {
							if (data != null) {
								openId = (String) data.get("openid");
								photoUrl = (String) data.get("headimgurl");
								username = (String) data.get("nickname");
								unionId = (String) data.get("unionid");
								// Hands the WeChat profile fields to the rest of the app by
								// broadcast; this screen's receiver listens for the separate
								// wx-login result action.
								Intent it = new Intent("keeshow.get.wx.login.broadcast.action");
								it.putExtra("openid", openId);
								it.putExtra("headimgrul", photoUrl);
								it.putExtra("username", username);
								it.putExtra("unionid", unionId);
								it.setPackage(getPackageName());
								sendBroadcast(it);
							}
						}
					}
					});
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					AppUtils.showShortToast(getApplicationContext(), "已取消登录");
					loadingDialog.dismiss();
				}
			});
			plat.SSOSetting(false);
			// Requests authorization and the user profile; the outcome arrives in the listener set
			// above.
			plat.showUser(null);
			wxAuthStarted = true;
			// Stays up until an error, a cancel, the wx-login result broadcast, or the timeout
			// queued in onResume dismisses it.
			loadingDialog.show();
		}
	}
	
	/**
	 * Restarts the countdown, cancelling any running timer first so two tasks never decrement the
	 * same counter. Ticks run on the Timer thread and only post messages; the handler updates the
	 * button on the main thread.
	 */
	public void startCountdown(){
		if(countdownTimer != null){
			countdownTimer.cancel();
			countdownTask.cancel();
		}
		countdownTimer = new Timer();
		countdownTask = new TimerTask(){
			@Override
			public void run(){
				
				if(countdownSeconds > 0){
					String text = countdownSeconds + "s";
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("text", text);
					// A status of false disables the button and greys its text; true re-enables
					// it.
					data.putBoolean("status", false);
					msg.setData(data);
					handler.sendMessage(msg);
				}else{
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("text", "重新获取");
					data.putBoolean("status", true);
					msg.setData(data);
					handler.sendMessage(msg);
					// Set to 60 because the decrement below still runs after this branch, leaving
					// 59 for the next countdown.
					countdownSeconds = 60;
					countdownTimer.cancel();
					countdownTask.cancel();
				}
				countdownSeconds--;
			}
		};
		// Zero delay makes the first tick appear immediately after the click.
		countdownTimer.schedule(countdownTask, 0, 1000);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i){
		// 256 and 257 are matched as result codes. LoginWnwActivity sets 257 on success, so an
		// account login finished there completes this login too.
		switch(resultCode){
		case 256 : 
		case 257 :
			navigateTo(this, transferTarget);
			break;			
		}
		super.onActivityResult(requestCode, resultCode, i);
	}
	
	//初始化界面的一些控件
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before any platform object is created in the click handlers.
		ShareSDK.initSDK(this);
		View view = View.inflate(this, R.layout.activity_login, null);
		setContentView(view);
		app = (MyApplication) getApplication();
		
		transferTarget = getIntent().getIntExtra("login_transfor", -1);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//初始化布局中的控件
		getKeyButton = (Button)findViewById(R.id.login_getkey_btn);
		registButton = (Button)findViewById(R.id.login_regist_bn);
		wnwLoginButton = (Button)findViewById(R.id.login_wnw_login_bn);
		backButton = (ImageButton)findViewById(R.id.user_login_back);
		loginButton = (Button)findViewById(R.id.login_login);
		phoneEdit = (EditText)findViewById(R.id.login_getkey_edit);
		keyEdit = (EditText)findViewById(R.id.login_input_key_edit);
		titleView = (TextView)findViewById(R.id.login_title_tv);
		signUpButton = (ImageButton)findViewById(R.id.login_signup);
		wxLoginButton = (Button) findViewById(R.id.login_wx_login_bn);
		
		getKeyButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Trimmed here, while the login handler reads the phone number untrimmed.
				String phoneNumber = phoneEdit.getText().toString().trim();		//获取输入的手机号码
				
				//判断网络是否可用，不可用会依据情况显示提示信息
				if(!NetworkManager.isNetworkAvailable(app)){
					AppUtils.showNetDisconnectedToast(LoginActivity.this);
				}
				else if(phoneNumber.length() == 0){
					AppUtils.showShortToast(getApplicationContext(), "请输入手机号码");
				}
				else if(!AppUtils.isValidPhone(phoneNumber)){
					AppUtils.showShortToast(LoginActivity.this, "手机号码格式错误");
				}
				else{
					//向服务器请求验证码	
					Intent it = new Intent("keeshow.login.getkey.broadcast.action");
					it.putExtra("PhoneNumber", phoneNumber);
					it.setPackage(getPackageName());
					// The countdown starts before the server replies; the receiver resets it if
					// the request fails.
					sendBroadcast(it);
					//设置验证码请求按钮的显示为秒数的计时形式
					startCountdown();
					// Lets the receiver accept the next get-code result; the receiver clears it
					// after handling one result.
					keyRequested = true;
				}
			}
		});
		registButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//进入注册界面
				Intent i = new Intent(getApplicationContext(), RegistActivity.class);
				startActivityForResult(i, 256);
			}
			
		});
		wnwLoginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LoginWnwActivity.class);
				startActivityForResult(i, 257);
			}
		});
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//隐藏键盘并结束该活动
				AppUtils.hideKeyboard(LoginActivity.this);
				finish();
			}
		});
		loginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				//获取编辑框中的手机号码
				phoneNumber = phoneEdit.getText().toString();
				String inputKey = keyEdit.getText().toString();		//获取验证码
				//判断网络是否可用，不可用会依据情况显示提示信息		
				if(!NetworkManager.isNetworkAvailable(app)){
					AppUtils.showNetDisconnectedToast(getApplicationContext());
				}
				else if(phoneNumber.length() == 0){
					AppUtils.showShortToast(getApplicationContext(), "请输入手机号");
				}
				else if(!AppUtils.isValidPhone(phoneNumber)){
					AppUtils.showShortToast(getApplicationContext(), "手机号码格式错误");
				}
				else if(inputKey.length() == 0){
					AppUtils.showShortToast(getApplicationContext(), "请输入验证码");
				}
				else{
					//向服务器发送手机号码和验证码信息，写完立即发送广播
					Intent it = new Intent("keeshow.login.broadcast.action");
					it.putExtra("PhoneNumber", phoneNumber);
					it.putExtra("key", inputKey);
					it.setPackage(getPackageName());
					sendBroadcast(it);
					// Disabled until the result arrives; the receiver re-enables it on failure.
					loginButton.setEnabled(false);
					loginRequested = true;
					loadingDialog.show();
				}
			}
		});
		//单击注册按钮，发送手机号码和验证码
		signUpButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String accountNumber = phoneEdit.getText().toString();
				String passwd = keyEdit.getText().toString();
				if("".equals(accountNumber) || "".equals(passwd)){
					Toast.makeText(LoginActivity.this, "手机号和验证码不能为空", Toast.LENGTH_SHORT).show();					
				}
				else{	
					//向服务器发送手机号码和验证码信息，写完立即发送广播
					Intent it = new Intent("keeshow.login.broadcast.action");
					it.putExtra("PhoneNumber", accountNumber);
					it.putExtra("key", passwd);
					it.setPackage(getPackageName());
					sendBroadcast(it);
					signUpButton.setEnabled(false);
					loginRequested = true;
				}
			}
		});
		phoneEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0){}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
                    int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// The login button is enabled only while the phone field is non-empty.
				if(phoneEdit.getText().toString().length() > 0){
					loginButton.setEnabled(true);
				}else{
					loginButton.setEnabled(false);
				}
			}
		});
		wxLoginButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!NetworkManager.isNetworkAvailable(app)){
					AppUtils.showNetDisconnectedToast(getApplicationContext());
				}else{
					Platform plat = new Wechat(LoginActivity.this);
					loginWithPlatform(plat);
				}
			}
		});
		// Created on the main thread in onCreate, so it handles messages on the main looper. Every
		// message carries "text" for the button label and "status" for its enabled state.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Bundle data = msg.getData();		//获取消息内容
				String text = data.getString("text");		//解析消息的内容
				boolean status = data.getBoolean("status");
				if(status == true){
					getKeyButton.setTextColor(Color.WHITE);
				}else{
					getKeyButton.setTextColor(Color.DKGRAY);
				}
				getKeyButton.setText(text);
				getKeyButton.setTextSize(AppUtils.dpToPx(getApplicationContext(), 5));
				getKeyButton.setEnabled(status);
				
			}
		};
		
		receiver = new MyBroadCastRecevier();
		IntentFilter filter = new IntentFilter();
		filter.addAction("keeshow.receive.key.broadcast.action");
		filter.addAction("keeshow.login.result.broadcast.action");
		filter.addAction("keeshow.to.wx.login.broadcast.action");
		// Registered with a permission, so only senders holding it can deliver these actions.
		registerReceiver(receiver, filter, "com.velterix.scene3d.permission.BROADCAST", null);
		// Built last in onCreate; click handlers that show it can only run after onCreate returns.
		loadingDialog = new Dialog(LoginActivity.this, R.style.FullHeightDialog);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.getWindow().setContentView(R.layout.loading_dialog_view);
		loadingDialog.setCanceledOnTouchOutside(false);
	}
	
	protected void onDestroy(){
		unregisterReceiver(receiver);
		// Stops the ticks so no message is posted after the screen is gone.
		if(countdownTimer != null && countdownTask != null){
			countdownTimer.cancel();
			countdownTask.cancel();
		}
		if(loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
	
	protected void onResume(){
		// When returning from WeChat with the dialog still up and no completion yet, waits two
		// seconds and dismisses it unless onComplete arrived meanwhile. wxAuthStarted is cleared
		// only inside this delayed task.
		if(wxAuthStarted){
			if(loadingDialog.isShowing() && !wxAuthCompleted){
				handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						if(!wxAuthCompleted) loadingDialog.dismiss();
						wxAuthStarted = false;
					}
					
				}, 2000);
			}
		}
		super.onResume();
	}
	
	//自定义的广播接收模块
	public class MyBroadCastRecevier extends BroadcastReceiver{
		/**
		 * Handles three actions independently; an intent matching none of them is ignored.
		 */
		@SuppressLint("ShowToast")
		@Override
		public void onReceive(Context context, Intent intent) {
			//如果是服务器发送的获取验证码的广播 
			if("keeshow.receive.key.broadcast.action".equals(intent.getAction()) && keyRequested){
				//判断服务器返回的结果
				boolean result = intent.getBooleanExtra("GetKeyResult", false);
				if(result == true){}
				else{	//如果为不可用显示错误信息
					if(NetworkManager.requestCode == 1){	//获取验证码次数超过5次,不能再次获取验证码
						AppUtils.showShortToast(getApplicationContext(), "此手机号码获取验证码次数已达5次，不能再次获取验证码");
					}else{
						AppUtils.showShortToast(getApplicationContext(), "" + NetworkManager.errorMessage);						
					}
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("text", "重新获取");
					data.putBoolean("status", true);
					msg.setData(data);		
					handler.sendMessage(msg);
					//设置定时器初始计数值的大小
					countdownSeconds = 60;
					//取消计时操作
					countdownTimer.cancel();
					countdownTask.cancel();
				}
				keyRequested = false;
			}
			//如果是服务器发送登录结果的广播
			if("keeshow.login.result.broadcast.action".equals(intent.getAction()) && loginRequested){
				//如果登录成功，跳转到目标页面
				if(intent.getBooleanExtra("LoginResult", false)){

					navigateTo(LoginActivity.this, transferTarget);					
					Analytics.onSignIn(phoneNumber);
				}
				else{
					AppUtils.showShortToast(LoginActivity.this, "手机验证码输入错误");
					loginButton.setEnabled(true);
					signUpButton.setEnabled(true);
					loginRequested = false;
				}
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
			}
			// This branch does not check a request flag. A success is committed to "keeconfig"
			// with login source 3 before navigating.
			if("keeshow.to.wx.login.broadcast.action".equals(intent.getAction())){
				if(intent.getBooleanExtra("result", false)){
					String username = intent.getStringExtra("username");
					String headUrl = intent.getStringExtra("headimgrul");
					SharedPreferences share = context.getSharedPreferences("keeconfig", 
							Context.MODE_PRIVATE);
					Editor edit = share.edit();
					edit.putString("user_name", username);
					edit.putString("user_headUrl", headUrl);
					edit.putInt("login_sorce", 3);
					edit.putBoolean("isLogined", true);
					edit.commit();
					navigateTo(LoginActivity.this, transferTarget);
					Analytics.onSignIn("WeChat", username);					
				}else{
					AppUtils.showShortToast(getApplicationContext(), "网络可能太差，登录失败，请重试");
					// Cleared so the timeout queued by onResume can dismiss the dialog again on a
					// later attempt.
					wxAuthCompleted = false;
					loadingDialog.dismiss();
				}
			}
		}
	}
}
