/*
 * Runs the account-and-password login screen. Input is validated, the password is md5-hashed and
 * URL-encoded, and both are sent in a package-scoped broadcast, with the loading dialog shown
 * until the inner receiver gets the result broadcast. On success the receiver stores the user name
 * and logged-in flag in "keeconfig" and finishes with result 257, which LoginActivity treats as a
 * completed login. A registration screen returning 256 is mapped to 257 in the same way.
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
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.analytics.agent.Analytics;
import com.velterix.common.BaseActivity;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;

import java.net.URLEncoder;

public class LoginWnwActivity extends BaseActivity implements OnClickListener{

	private Button registButton, forgetButton;
	private EditText accountEdit, passwordEdit;
	private ImageView backView;
	private Button loginButton;
	private MyBroadCastRecevier receiver;
	private Dialog loadingDialog;
	
	/**
	 * Binds the views, routes the four clickable ones to onClick, and enables the login button
	 * only while the account field is non-empty.
	 */
	@SuppressLint("NewApi")
	private void initViews(){
		registButton = (Button) findViewById(R.id.login_wnw_regist_bn);
		forgetButton = (Button) findViewById(R.id.login_wnw_forget_bn);
		accountEdit = (EditText) findViewById(R.id.login_wnw_account_edit);
		passwordEdit = (EditText) findViewById(R.id.login_wnw_password_edit);
		backView = (ImageView) findViewById(R.id.login_wnw_back);
		loginButton = (Button) findViewById(R.id.login_wnw_login_bn);
		
		registButton.setOnClickListener(this);
		forgetButton.setOnClickListener(this);
		backView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		accountEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0){}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
                    int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				if(accountEdit.getText().toString().length() > 0){
					loginButton.setEnabled(true);
				}else{
					loginButton.setEnabled(false);
				}
			}	
		});
		// Keeps the keyboard from switching to a full-screen extract editor while the password is
		// typed.
		passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		//设置禁止长按弹出的菜单窗口
		passwordEdit.setLongClickable(false);
	}
	
	/**
	 * Checks run in order: network, non-empty account, account at most 200 characters,
	 * phone-or-email format, then a trimmed password of 6 to 20 characters. For example, "abc12"
	 * has 5 characters and is rejected with the same generic message as the account checks.
	 */
	private void attemptLogin(){
		String account = accountEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		if(!NetworkManager.isNetworkAvailable(this)){
			AppUtils.showNetDisconnectedToast(getApplicationContext());
		}else if(account.length() == 0){
			AppUtils.showShortToast(getApplicationContext(), "请输入账号");
		}else if(account.length() > 200){
			AppUtils.showShortToast(getApplicationContext(), "账号或密码输入错误");
		}else if(!AppUtils.isValidPhone(account) && !AppUtils.isValidEmail(account)){
			AppUtils.showShortToast(getApplicationContext(), "账号或密码输入错误");
		}else if(password.length() < 6 || password.length() > 20){
			AppUtils.showShortToast(getApplicationContext(), "账号或密码输入错误");
		}else{
			Intent it = new Intent("keeshow.get.login.wnw.broadcast.action");
			it.putExtra("account", account);
			// Only the md5 string of the password is sent, URL-encoded.
			it.putExtra("pwd", URLEncoder.encode(AppUtils.md5(password)));
			it.setPackage(getPackageName());
			sendBroadcast(it);
			loadingDialog.show();
		}
	}
	
	/**
	 * Turns a 256 result from registration into this screen's 257 so LoginActivity completes its
	 * own login.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent i){
		switch(resultCode){
		case 256 : 			
			setResult(257);
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, i);
	}
	
	@Override
	public void onClick(View v) {
		// Registration is started for a result so its outcome reaches onActivityResult; the
		// forgot-password screen is not.
		switch(v.getId()){
		case R.id.login_wnw_regist_bn :
			Intent it = new Intent(getApplicationContext(),RegistActivity.class);
			startActivityForResult(it, 256);
			break;
		case R.id.login_wnw_forget_bn :
			startActivity(new Intent(getApplicationContext(), FindPasswordActivity.class));	
			break;
		case R.id.login_wnw_back :
			finish();
			break;
		case R.id.login_wnw_login_bn :
			attemptLogin();
			break;
		}
	}

	//初始化界面的一些控件
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.activity_login_wnw);
		
		initViews();
		IntentFilter filter = new IntentFilter();
		receiver = new MyBroadCastRecevier();
		filter.addAction("keeshow.to.login.wnw.result.broadcast.action");
		registerReceiver(receiver, filter, "com.velterix.scene3d.permission.BROADCAST", null);
		loadingDialog = new Dialog(LoginWnwActivity.this, R.style.FullHeightDialog);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.getWindow().setContentView(R.layout.loading_dialog_view);
		loadingDialog.setCanceledOnTouchOutside(false);
	}
	
	protected void onDestroy(){
		// Matches the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
		
	//自定义的广播接收模块
	public class MyBroadCastRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if("keeshow.to.login.wnw.result.broadcast.action".equals(intent.getAction())){
				//判断服务器返回的结果
				boolean result = intent.getBooleanExtra("result", false);
				if(result == true){
					String name = intent.getStringExtra("account");
					SharedPreferences conf = context.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
					Editor edit = conf.edit();
					edit.putString("user_name", name);
					edit.putBoolean("isLogined", true);
					edit.commit();
					
					// Result 257 is what LoginActivity's onActivityResult checks for.
					LoginWnwActivity.this.setResult(257);
					LoginWnwActivity.this.finish();
					Analytics.onSignIn(name);
				}
				else{	//如果为不可用显示错误信息
					// A requestCode of 9992 gets the not-registered message; every other failure
					// gets the generic one.
					if(NetworkManager.requestCode == 9992){
						AppUtils.showShortToast(getApplicationContext(), "账号未注册");
					}else{
						AppUtils.showShortToast(getApplicationContext(), "账号或密码输入错误");
					}
					loginButton.setEnabled(true);
				}
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
			}
		}
	}
}
