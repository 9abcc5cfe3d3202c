/*
 * Phone-number registration screen that works with the rest of the app only through broadcasts.
 * The get-key and register buttons both validate input first and then send a check-user request
 * tagged with from 1 or 2. For a new number, the receiver uses that tag to either request a
 * verification key and start the countdown, or send the registration with the code and an
 * MD5-hashed password. A successful registration is written to shared preferences. The countdown
 * runs on a Timer thread and changes the key button only through the handler, and the awaitingKey
 * flag links a key request to its result.
 */
package com.velterix.user;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.velterix.common.BaseActivity;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;
import com.velterix.network.NetworkManager;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private Button getKeyButton;
	private ImageView backImage;
	private TextView ruleText;

	/**
	 * Created in onCreate on the main thread, so messages sent from the timer thread are handled
	 * on the thread where views may be changed.
	 */
	private Handler handler;
	private TimerTask timerTask;
	private MyBroadCastRecevier receiver;

	private EditText phoneEdit;
	private EditText keyEdit;
	private EditText passwordEdit;
	private Button registButton;
	private Dialog loadingDialog;
	/**
	 * Seconds shown on the key button. Each timer tick displays the value and then lowers it by
	 * one.
	 */
	private int countdown = 59;
	private String code = "";
	private String password = "";
	/**
	 * True only between sending a key request and receiving its result. Key results that arrive at
	 * other times are ignored.
	 */
	private boolean awaitingKey = false;
	public static int maxRetryCount = 3;
	public int selectedIndex = -1;
	private Timer timer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each message carries the button text and whether the button is enabled. Enabled
				// uses white text and disabled uses dark gray.
				Bundle bundle = msg.getData();
				String text = bundle.getString("text");
				boolean status = bundle.getBoolean("status");
				if (status) {
					getKeyButton.setTextColor(Color.WHITE);
				} else {
					getKeyButton.setTextColor(Color.DKGRAY);
				}
				getKeyButton.setText(text);
				getKeyButton.setTextSize(AppUtils.dpToPx(
						getApplicationContext(), 5.0F));
				getKeyButton.setEnabled(status);
			}
		};

		setContentView(R.layout.activity_regist);

		initViews();

		IntentFilter filter = new IntentFilter();
		this.receiver = new MyBroadCastRecevier();
		filter.addAction("keeshow.to.regist.result.broadcast.action");
		filter.addAction("keeshow.receive.key.broadcast.action");
		filter.addAction("keeshow.to.check.user.broadcast.action");
		// Registered as not exported, so other apps cannot deliver these actions. The outgoing
		// requests are limited to this package with setPackage.
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

		// Shown while a registration is pending and dismissed by the receiver when a result
		// arrives. Touching outside does not close it.
		this.loadingDialog = new Dialog(this, R.style.FullHeightDialog);
		this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.loadingDialog.getWindow().setContentView(R.layout.loading_dialog_view);
		this.loadingDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// 清理计时器
		if (timer != null) {
			// timer stays null until a countdown has been started. Cancelling stops ticks that
			// would otherwise keep posting to a destroyed screen.
			timer.cancel();
			timerTask.cancel();
		}
	}

	private void initViews() {
		this.phoneEdit = ((EditText) findViewById(R.id.regist_phone_edit));
		this.keyEdit = ((EditText) findViewById(R.id.regist_key_edit));
		this.passwordEdit = ((EditText) findViewById(R.id.regist_password_edit));
		this.registButton = ((Button) findViewById(R.id.regist_regist_bn));
		this.backImage = ((ImageView) findViewById(R.id.regist_back));
		this.getKeyButton = ((Button) findViewById(R.id.regist_getkey_btn));
		this.ruleText = ((TextView) findViewById(R.id.regist_regist_rule));

		this.getKeyButton.setOnClickListener(this);
		this.backImage.setOnClickListener(this);
		this.registButton.setOnClickListener(this);
		this.ruleText.setOnClickListener(this);

		this.phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable e) {

			}

			@Override
			public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
									  int arg3) {
				// The register button is enabled only while the phone field is non-empty. The
				// other fields are checked on submit.
				if (RegistActivity.this.phoneEdit.getText().toString().length() > 0) {
					RegistActivity.this.registButton.setEnabled(true);
				} else {
					RegistActivity.this.registButton.setEnabled(false);
				}
			}

		});

		// Keeps the full-screen extract editor off and disables long-press on the password field.
		this.passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		this.passwordEdit.setLongClickable(false);
	}

	@Override
	public void onClick(android.view.View v) {
		switch (v.getId()) {
			case R.id.regist_back:
				finish();
				break;
			case R.id.regist_getkey_btn:
				requestKey();
				break;
			case R.id.regist_regist_bn:
				submitRegist();
				break;
			case R.id.regist_regist_rule:
				startActivity(new Intent(this, RegistRuleActivity.class));
				break;
		}
	}

	// 获取验证码
	private void requestKey() {
		// Checks run in order: network, empty, then format, and only the first failure is shown. A
		// valid number goes to a registered-or-not check tagged from 1, so the receiver knows to
		// request a key.
		String phoneNumber = this.phoneEdit.getText().toString().trim();
		if (NetworkManager.isNetworkAvailable(getApplicationContext()) == false) {
			AppUtils.showNoNetwork(getApplicationContext());
		} else if (phoneNumber.length() == 0) {
			AppUtils.showToast(getApplicationContext(), "请输入手机号码");
		} else if (AppUtils.isPhoneNumber(phoneNumber) == false) {
			AppUtils.showToast(getApplicationContext(), "手机号码格式错误");
		} else {
			// 判断手机号码是否注册过
			Intent myIntent = new Intent("keeshow.get.check.user.broadcast.action");
			myIntent.putExtra("shoujihao", phoneNumber);
			myIntent.putExtra("from", 1);
			myIntent.setPackage(getPackageName());
			sendBroadcast(myIntent);
		}
	}

	// 提交注册信息
	private void submitRegist() {
		String phoneNumber = this.phoneEdit.getText().toString().trim();
		// code and password are kept in fields because the receiver sends them later, after the
		// check-user result comes back.
		this.code = this.keyEdit.getText().toString().trim();
		this.password = this.passwordEdit.getText().toString().trim();
		if (NetworkManager.isNetworkAvailable(getApplicationContext()) == false) {
			AppUtils.showNoNetwork(getApplicationContext());
		} else if (phoneNumber.length() == 0) {
			AppUtils.showToast(getApplicationContext(), "请输入手机号码");
		} else if (AppUtils.isPhoneNumber(phoneNumber) == false) {
			AppUtils.showToast(getApplicationContext(), "手机号码格式错误");
		} else if (this.code.length() == 0) {
			AppUtils.showToast(getApplicationContext(), "请输入验证码");
		} else if (this.password.length() == 0) {
			AppUtils.showToast(getApplicationContext(), "请输入密码");
		} else if (this.password.length() < 6 || this.password.length() > 20) {
			AppUtils.showToast(getApplicationContext(), "请设置密码为6~20位字符");
		} else {
			// 判断手机号码是否注册过
			Intent myIntent = new Intent("keeshow.get.check.user.broadcast.action");
			myIntent.putExtra("shoujihao", phoneNumber);
			myIntent.putExtra("from", 2);
			myIntent.setPackage(getPackageName());
			sendBroadcast(myIntent);
			this.loadingDialog.show();
		}
	}

	// 启动倒计时计时器
	public void startCountdown() {
		// Cancels any earlier countdown so that two timers never tick the same counter.
		if (this.timer != null) {
			this.timer.cancel();
			this.timerTask.cancel();
		}
		this.timer = new Timer();
		this.timerTask = new TimerTask() {

			@Override
			public void run() {
				// Starting from 59, the ticks show 59s down to 1s. The 60th tick, at 0, re-enables
				// the button, sets 60 and cancels the timer, and the decrement below then leaves
				// 59 for the next run.
				if (countdown > 0) {
					String text = countdown + "s";
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("text", text);
					bundle.putBoolean("status", false);
					message.setData(bundle);
					RegistActivity.this.handler.sendMessage(message);
				} else {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("text", "重新获取");
					bundle.putBoolean("status", true);
					message.setData(bundle);
					RegistActivity.this.handler.sendMessage(message);

					countdown = 60;
					RegistActivity.this.timer.cancel();
					RegistActivity.this.timerTask.cancel();
				}
				countdown--;
			}
		};
		// The first tick runs immediately, then one tick follows each second.
		this.timer.schedule(this.timerTask, 0L, 1000L);
	}

	public class MyBroadCastRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only a failure is handled here. On success the countdown keeps running.
			if ("keeshow.receive.key.broadcast.action".equals(intent
					.getAction()) && awaitingKey) {
				boolean result = intent.getBooleanExtra(
						"GetKeyResult", false);
				if (result == false) { // 请求操作失败
					// requestCode 1 gets a fixed message about the five-request limit. Other
					// failures show NetworkManager.errorMessage.
					if (NetworkManager.requestCode == 1) {
						AppUtils.showToast(RegistActivity.this
								.getApplicationContext(), "此手机号码获取验证码次数已达5次，不能再次获取验证码");
					} else {
						AppUtils.showToast(RegistActivity.this
										.getApplicationContext(),
								NetworkManager.errorMessage + "");
					}
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("text", "重新获取");
					bundle.putBoolean("status", true);
					message.setData(bundle);
					RegistActivity.this.handler.sendMessage(message);

					// Stops the countdown and restores the button. The counter is left at 60
					// without a decrement, so the next countdown first shows 60s.
					countdown = 60;
					RegistActivity.this.timer.cancel();
					RegistActivity.this.timerTask.cancel();
				}
				awaitingKey = false;
			}

			if ("keeshow.to.regist.result.broadcast.action".equals(intent
					.getAction())) {
				boolean result = intent.getBooleanExtra(
						"result", false);
				if (result) {

					AppUtils.showToast(getApplicationContext(), "注册成功！");

					// On success, the phone number from the result becomes the stored user name
					// and the login flag is set. Result code 256 is returned to the calling
					// activity.
					String phoneNumber = intent.getStringExtra("shoujihao");
					SharedPreferences keeShowConfig = context
							.getSharedPreferences("keeconfig",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor configEditor = keeShowConfig
							.edit();
					configEditor.putString("user_name", phoneNumber);
					configEditor.putBoolean("isLogined", true);
					configEditor.commit();
					RegistActivity.this.setResult(256);
					finish();
					Analytics.onSignIn(phoneNumber);

				} else {
					String msg = intent.getStringExtra("message");
					AppUtils.showToast(
							getApplicationContext(), msg + "");
					RegistActivity.this.registButton.setEnabled(true);
				}
				if (RegistActivity.this.loadingDialog.isShowing()) {
					RegistActivity.this.loadingDialog.dismiss();
				}
			}

			if ("keeshow.to.check.user.broadcast.action".equals(intent.getAction())) {
				boolean result = intent.getBooleanExtra(
						"result", false);
				// true means the number already exists, so neither a key request nor a
				// registration is sent.
				if (result) { // 该手机号已注册
					AppUtils.showToast(getApplicationContext(), "该手机号已注册");
					RegistActivity.this.registButton.setEnabled(true);
				} else {
					String user = intent.getStringExtra("shoujihao");
					// from echoes the tag set by requestKey (1) or submitRegist (2). Any other
					// value falls through to dismissing the dialog.
					int from = intent.getIntExtra("from", -1);
					switch (from) {
						case 1:
							Intent keyIntent = new Intent("keeshow.login.getkey.broadcast.action");
							keyIntent.putExtra("PhoneNumber", user);
							keyIntent.setPackage(getPackageName());
							sendBroadcast(keyIntent);
							// 启动倒计时
							startCountdown();
							awaitingKey = true;
							break;
						case 2:
							Intent registIntent = new Intent("keeshow.get.regist.broadcast.action");
							registIntent.putExtra("shoujihao", user);
							registIntent.putExtra("code", RegistActivity.this.code);
							// The password is MD5-hashed and URL-encoded before sending. The code
							// comes from the field saved in submitRegist.
							registIntent.putExtra("pwd", URLEncoder
									.encode(AppUtils
											.md5(RegistActivity.this.password)));
							registIntent.setPackage(getPackageName());
							sendBroadcast(registIntent);
							RegistActivity.this.loadingDialog.show();
							// Returns so the dialog stays up until the registration result
							// broadcast dismisses it.
							return;
					}
				}
				if (RegistActivity.this.loadingDialog.isShowing()) {
					RegistActivity.this.loadingDialog.dismiss();
				}
			}
		}

	}

}
