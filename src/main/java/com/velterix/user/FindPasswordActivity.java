/*
 * Runs a phone-based password reset. The entered number is first checked by an in-package
 * broadcast. If the check passes, the flow either requests a verification code or logs in with
 * that code, and after a successful login it sends a new password. The inner receiver handles each
 * result broadcast and starts the next step. The keyRequested and loginRequested flags make it
 * ignore key and login results this screen did not ask for. A Timer drives the resend countdown on
 * the get-code button through the Handler, which applies each tick on the main thread.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.velterix.common.BaseActivity;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class FindPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton backButton;
	private RadioButton phoneRadio, emailRadio;
	private ImageView phoneSlide, emailSlide;
	private EditText accountEdit, keyEdit, emailEdit, pwd1Edit, pwd2Edit;
	private Button phoneSubmitButton, emailSubmitButton, setSubmitButton,
			getKeyButton;
	private View phoneGroup, emailGroup, setGroup;
	private Timer timer = null;
	private TimerTask timerTask;
	private Handler handler;
	/**
	 * Holds the code as typed at submit time. It is read later, when the user-check result for
	 * step 2 arrives and the login is sent.
	 */
	private String verifyCode;
	/**
	 * Seconds left on the get-code button. The timer thread reads and decrements it, and after a
	 * run-out or a failed request it is back at 59.
	 */
	private int countdown = 59;
	private MyBroadCastRecevier receiver;
	/**
	 * Each flag is set while a code or login request is pending. keyRequested is cleared after any
	 * key result, but loginRequested is cleared only on a failed login.
	 */
	private boolean keyRequested = false, loginRequested = false;
	private Dialog loadingDialog;

	/**
	 * Tab 0 shows the phone group and tab 1 the email group; any other value changes nothing. The
	 * slide indicators use INVISIBLE rather than GONE, so they keep their space.
	 */
	private void switchTab(int tab) {
		switch (tab) {
		case 0:
			phoneGroup.setVisibility(View.VISIBLE);
			phoneSlide.setVisibility(View.VISIBLE);
			emailGroup.setVisibility(View.GONE);
			emailSlide.setVisibility(View.INVISIBLE);
			break;
		case 1:
			phoneGroup.setVisibility(View.GONE);
			phoneSlide.setVisibility(View.INVISIBLE);
			emailGroup.setVisibility(View.VISIBLE);
			emailSlide.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.find_password_back);
		phoneRadio = (RadioButton) findViewById(R.id.find_password_phone);
		emailRadio = (RadioButton) findViewById(R.id.find_password_email);

		phoneGroup = findViewById(R.id.find_password_phone_group);
		emailGroup = findViewById(R.id.find_password_email_group);
		setGroup = findViewById(R.id.find_password_set_group);

		phoneSlide = (ImageView) findViewById(R.id.find_password_slide_phone);
		emailSlide = (ImageView) findViewById(R.id.find_password_slide_email);

		accountEdit = (EditText) findViewById(R.id.find_password_account_edit);

		keyEdit = (EditText) findViewById(R.id.find_password_key_edit);
		emailEdit = (EditText) findViewById(R.id.find_password_email_edit);

		pwd1Edit = (EditText) findViewById(R.id.find_password_pwd1_edit);
		pwd2Edit = (EditText) findViewById(R.id.find_password_pwd2_edit);

		getKeyButton = (Button) findViewById(R.id.find_password_phone_getkey_btn);
		phoneSubmitButton = (Button) findViewById(R.id.find_password_phone_submit_bn);
		emailSubmitButton = (Button) findViewById(R.id.find_password_email_submit_bn);
		setSubmitButton = (Button) findViewById(R.id.find_password_set_submit_bn);

		phoneRadio.setOnClickListener(this);
		emailRadio.setOnClickListener(this);
		backButton.setOnClickListener(this);
		emailSubmitButton.setOnClickListener(this);
		phoneSubmitButton.setOnClickListener(this);
		getKeyButton.setOnClickListener(this);
		setSubmitButton.setOnClickListener(this);

		// Submit is enabled only while the account field is non-empty; the code field is not
		// checked here.
		accountEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (accountEdit.getText().toString().length() > 0)
					phoneSubmitButton.setEnabled(true);
				else
					phoneSubmitButton.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Only the first password field gates the set button. Length limits and the match with the
		// second field are checked on submit.
		pwd1Edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (pwd1Edit.getText().toString().length() > 0)
					setSubmitButton.setEnabled(true);
				else
					setSubmitButton.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	     // Stops the IME from opening its full-screen extract editor and turns off long-press on
	     // both password fields, so they offer no selection menu.
	     pwd1Edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		 pwd1Edit.setLongClickable(false);
		 pwd2Edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		 pwd2Edit.setLongClickable(false);
	}

	/**
	 * Does not log in directly. It asks for a user check with step 2, and the receiver sends the
	 * real login with verifyCode once that check succeeds. If the network is up and both fields
	 * are empty, only the number prompt appears.
	 */
	private void submitPhoneLogin() {
		String telephoneNumber = accountEdit.getText().toString();
		verifyCode = keyEdit.getText().toString();
		if (!"".equals(telephoneNumber) && !"".equals(verifyCode)
				&& NetworkManager.isNetworkAvailable(this)) {
			Intent loginIntent = new Intent(
					"keeshow.get.check.user.broadcast.action");
			loginIntent.putExtra("shoujihao", telephoneNumber);
			loginIntent.putExtra("from", 2);
			loginIntent.setPackage(getPackageName());
			sendBroadcast(loginIntent);
			// The dialog stays up through both the check and the login. The receiver dismisses it
			// on a failure or when the login result arrives.
			loadingDialog.show();
		} else if (!NetworkManager.isNetworkAvailable(this)) {
			AppUtils.showNetDisconnectedToast(getApplicationContext());
		} else if ("".equals(telephoneNumber)) {
			Toast.makeText(getApplicationContext(), "请输入手机号！",
					Toast.LENGTH_SHORT).show();
		} else if ("".equals(verifyCode)) {
			Toast.makeText(getApplicationContext(), "请输入验证码！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks run in order: network, non-empty, 6 to 20 characters after trim, second field
	 * present, both equal. For example, "abc12" has 5 characters and fails the length check. Only
	 * after every check passes are both values hashed with AppUtils.md5 and URL-encoded.
	 */
	private void submitNewPassword() {
		String pwd1, pwd2;
		pwd1 = pwd1Edit.getText().toString().trim();
		pwd2 = pwd2Edit.getText().toString().trim();
		if (!NetworkManager.isNetworkAvailable(this))
			AppUtils.showNetDisconnectedToast(getApplicationContext());
		else if (pwd1.length() == 0) {
			AppUtils.showShortToast(getApplicationContext(), "请输入新密码");
		} else if (pwd1.length() < 6 || pwd1.length() > 20) {
			AppUtils.showShortToast(getApplicationContext(), "请设置密码为6~20位字符");
		} else {
			if (pwd2.length() == 0) {
				AppUtils.showShortToast(getApplicationContext(), "请再次输入密码");
			} else if (!pwd1.equals(pwd2)) {
				AppUtils.showShortToast(getApplicationContext(), "请输入相同密码");
			} else {
				Intent setPasswordIntent = new Intent(
						"keeshow.get.set.password.broadcast.action");
				setPasswordIntent.putExtra("pwd1", URLEncoder.encode(AppUtils.md5(pwd1)));
				setPasswordIntent.putExtra("pwd2", URLEncoder.encode(AppUtils.md5(pwd2)));
				setPasswordIntent.setPackage(getPackageName());
				sendBroadcast(setPasswordIntent);
				loadingDialog.show();
			}
		}
	}

	/**
	 * Unlike submit, this trims the number and checks its format. A valid number goes out as a
	 * user check with step 1, and the receiver requests the code and starts the countdown only if
	 * that check succeeds.
	 */
	private void requestVerifyCode() {
		String telephoneNumber = accountEdit.getText().toString().trim();
		if (!NetworkManager.isNetworkAvailable(this))
			AppUtils.showNetDisconnectedToast(getApplicationContext());
		else if (telephoneNumber.length() == 0) {
			AppUtils.showShortToast(getApplicationContext(), "请输入手机号码");
		} else if (!AppUtils.isValidPhone(telephoneNumber)) {
			AppUtils.showShortToast(getApplicationContext(), "手机号码格式错误");
		} else {
			Intent loginIntent = new Intent(
					"keeshow.get.check.user.broadcast.action");
			loginIntent.putExtra("shoujihao", telephoneNumber);
			loginIntent.putExtra("from", 1);
			loginIntent.setPackage(getPackageName());
			sendBroadcast(loginIntent);
		}
	}

	/**
	 * Any running timer is cancelled first, so two tasks never tick the same counter. The task
	 * runs at once and then every 1000 ms. Starting at 59, the button shows "59s" disabled, then
	 * "58s". The run at 0 posts the enabled re-get label, sets 60 and stops the timer, and the
	 * decrement after it leaves 59 for the next start.
	 */
	public void startCountdown() {
		if (timer != null) {
			timer.cancel();
			timerTask.cancel();
		}
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				if (countdown > 0) {
					String text = countdown + "s";
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("text", text);
					data.putBoolean("status", false);
					msg.setData(data);
					// The task runs on the timer's own thread, so button changes are posted to the
					// handler instead of made here.
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("text", "重新获取");
					data.putBoolean("status", true);
					msg.setData(data);
					handler.sendMessage(msg);
					countdown = 60;
					timer.cancel();
					timerTask.cancel();
				}
				countdown--;
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_password_back:
			finish();
			break;
		case R.id.find_password_phone:
			switchTab(0);
			break;
		case R.id.find_password_email:
			switchTab(1);
			break;
		case R.id.find_password_phone_getkey_btn:
			requestVerifyCode();
			break;
		case R.id.find_password_phone_submit_bn:
			submitPhoneLogin();
			break;
		case R.id.find_password_set_submit_bn:
			submitNewPassword();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		
		// Created on the main thread, so messages are handled there. Each message carries the
		// label and whether the button is enabled: white text when enabled, dark grey while
		// counting down.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				String text = data.getString("text");
				boolean status = data.getBoolean("status");
				if (status)
					getKeyButton.setTextColor(Color.WHITE);
				else
					getKeyButton.setTextColor(Color.DKGRAY);
				getKeyButton.setText(text);
				getKeyButton.setTextSize(AppUtils.dpToPx(getApplicationContext(), 5.0F));
				getKeyButton.setEnabled(status);
			}
		};
		
		initViews();

		// Registers for the four result actions before any request can be sent; the receiver is
		// unregistered in onDestroy.
		IntentFilter filter = null;
		receiver = new MyBroadCastRecevier();
		filter = new IntentFilter();
		filter.addAction("keeshow.receive.key.broadcast.action");
		filter.addAction("keeshow.login.result.broadcast.action");
		filter.addAction("keeshow.to.result.set.password.broadcast.action");
		filter.addAction("keeshow.to.check.user.broadcast.action");
		registerReceiver(receiver, filter);
		// Touching outside does not close the loading dialog; only the receiver's result handling
		// dismisses it.
		loadingDialog = new Dialog(this, R.style.FullHeightDialog);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.getWindow()
				.setContentView(R.layout.loading_dialog_view);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);

		// Stops the countdown task so it no longer posts to the handler once the activity is
		// destroyed.
		if (timer != null) {
			timer.cancel();
			timerTask.cancel();
		}
		
		super.onDestroy();
	}

	public class MyBroadCastRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Key result, acted on only while a code request is pending. On failure, requestCode 1
			// gets the request-limit message and anything else shows the stored error. The button
			// is re-enabled and the countdown stopped. timer is non-null here because
			// startCountdown runs before keyRequested is set.
			if ("keeshow.receive.key.broadcast.action"
					.equals(intent.getAction()) && keyRequested) {
				Boolean result = intent.getBooleanExtra("GetKeyResult", false);
				if (!result) {
					if (NetworkManager.requestCode == 1) {
						AppUtils.showShortToast(getApplicationContext(),
								"此手机号码获取验证码次数已达5次，不能再次获取验证码");
					} else {
						AppUtils.showShortToast(getApplicationContext(),
								"" + NetworkManager.errorMessage);
					}
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("text", "重新获取");
					data.putBoolean("status", true);
					msg.setData(data);
					handler.sendMessage(msg);
					countdown = 59;
					timer.cancel();
					timerTask.cancel();
				}
				keyRequested = false;
			}
			if ("keeshow.login.result.broadcast.action"
					.equals(intent.getAction()) && loginRequested) {
				Boolean result = intent.getBooleanExtra("LoginResult", false);
				// A successful code login swaps the phone group for the set-password group and
				// stores isLogined as false in the keeconfig preferences.
				if (result) {
					phoneGroup.setVisibility(View.GONE);
					setGroup.setVisibility(View.VISIBLE);
					SharedPreferences preferences = getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("isLogined", false);
					edit.commit();
				} else {
					AppUtils.showShortToast(getApplicationContext(), ""
							+ NetworkManager.errorMessage);
					phoneSubmitButton.setEnabled(true);
					loginRequested = false;
				}
				if (loadingDialog.isShowing()) loadingDialog.dismiss();
			}
			// Set-password result: success closes the screen, and failure shows the stored error
			// message.
			if ("keeshow.to.result.set.password.broadcast.action"
					.equals(intent.getAction())) {
				Boolean result = intent.getBooleanExtra("result", false);
				if (result) {
					AppUtils.showShortToast(getApplicationContext(), "密码修改成功");
					finish();
				} else {
					AppUtils.showShortToast(getApplicationContext(), ""
							+ NetworkManager.errorMessage);
					phoneSubmitButton.setEnabled(true);
				}
				if (loadingDialog.isShowing()) loadingDialog.dismiss();
			}
			// User-check result. The from extra picks the next step: 1 requests a code and starts
			// the countdown, 2 sends the login with the stored verifyCode.
			if ("keeshow.to.check.user.broadcast.action"
					.equals(intent.getAction())) {
				Boolean result = intent.getBooleanExtra("result", false);
				if (result) {
					String telephoneNumber = intent.getStringExtra("shoujihao");
					switch (intent.getIntExtra("from", -1)) {
					case 1: {
						Intent keyIntent = new Intent(
								"keeshow.login.getkey.broadcast.action");
						keyIntent.putExtra("PhoneNumber", telephoneNumber);
						keyIntent.setPackage(getPackageName());
						sendBroadcast(keyIntent);
						startCountdown();
						keyRequested = true;
						break;
					}
					case 2: {
						Intent loginIntent = new Intent(
								"keeshow.login.broadcast.action");
						loginIntent.putExtra("PhoneNumber", telephoneNumber);
						loginIntent.putExtra("key", verifyCode);
						loginIntent.setPackage(getPackageName());
						sendBroadcast(loginIntent);

						phoneSubmitButton.setEnabled(false);
						loginRequested = true;
						loadingDialog.show();
						// Returns before the dismiss below, so the dialog stays up until the login
						// result arrives.
						return;
					}
					default:
						break;
					}
				} else if (NetworkManager.requestCode == 9992) {
					AppUtils.showShortToast(getApplicationContext(), "手机号未注册");
					phoneSubmitButton.setEnabled(true);
				} else {
					AppUtils.showShortToast(getApplicationContext(), ""
							+ NetworkManager.errorMessage);
					phoneSubmitButton.setEnabled(true);
				}
				if (loadingDialog.isShowing()) loadingDialog.dismiss();
			}
		}

	}

}
