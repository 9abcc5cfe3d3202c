/*
 * Runs the sign-up screen for one event. The button broadcasts a sign-up request with the event
 * id, and SignResultReceiver handles the reply. A successful reply swaps the tip and sign-up areas
 * for the success and ok areas and shows the discount code, except for -100, where the code is
 * hidden and an already-signed-up message is shown. The ok button opens MyActionActivity with the
 * event state, and the receiver is registered from onCreate to onDestroy.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velterix.common.BaseActivity;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.user.ConfirmDialog;
import com.velterix.user.LoginActivity;
import com.velterix.user.MyActionActivity;

/**
 * 待活动报名界面的activity
 */
public class ActionSignActivity extends BaseActivity implements View.OnClickListener { 
	private String actionId;
	private String discountCode;
	private String actionState;
	private ImageButton backButton;
	private ImageButton signUpButton;
	private ImageButton okButton;
	private LinearLayout okLayout;
	private LinearLayout signUpLayout;
	private RelativeLayout tipLayout;
	private RelativeLayout succeedLayout;
	private TextView couponCodeText;
	private TextView descriptionText;
	private SignResultReceiver receiver;
	
	private void initViews() {
		backButton = (ImageButton)findViewById(R.id.action_signup_back);
		couponCodeText = (TextView)findViewById(R.id.action_signup_Couponcode);
		okLayout = (LinearLayout)findViewById(R.id.action_signup_ok_llayout);
		signUpLayout = (LinearLayout)findViewById(R.id.action_signup_signup_llayout);
		signUpButton = (ImageButton)findViewById(R.id.action_signup_sigunup_bn);
		succeedLayout = (RelativeLayout)findViewById(R.id.action_signup_succeed_rlayout);
		tipLayout = (RelativeLayout)findViewById(R.id.action_signup_tip_rlayout);
		okButton = (ImageButton)findViewById(R.id.action_signup_ok_bn);
		descriptionText = (TextView)findViewById(R.id.action_signup_shuoming);
		
		backButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_signup_back:
				finish();
				break;
			case R.id.action_signup_sigunup_bn:
				Intent intent = new Intent("keeshow.to.signaction.broadcast.action");
				intent.putExtra("actionId", actionId);
				sendBroadcast(intent);
				// Disabled until the receiver handles a result for the sign action, which blocks
				// repeated requests while one is pending.
				signUpButton.setEnabled(false);
				break;
			case R.id.action_signup_ok_bn:
				intent = new Intent(this, MyActionActivity.class);
				// actionState has to be numeric because Integer.valueOf parses it; onCreate
				// defaults it to 3.
				intent.putExtra("state", Integer.valueOf(actionState));
				startActivity(intent);
				finish();
				break;
			default:
				break;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_signup);
		
		Intent intent = getIntent();
		actionId = intent.getStringExtra("actionId");
		actionState = intent.getStringExtra("action_state");
		// Defaults used when the caller gave no extras: -1 for the id and 3 for the state.
		if (actionId == null) {
			actionId = "-1";
		}
		if (actionState == null) {
			actionState = 3 + "";
		}
		initViews();
		IntentFilter filter = new IntentFilter();
	     receiver = new SignResultReceiver();
	    filter.addAction("keeshow.sign.succeed.broadcast.action");
	    // Registered after initViews so the views the receiver changes already exist.
	    registerReceiver(receiver, filter);
	}
	
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receiver added in onCreate so it stops getting broadcasts after the
        // activity ends.
        unregisterReceiver(receiver);
    }
	
	private class SignResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This check runs before the action is read and uses the static
			// NetworkManager.requestCode. On 9996 the dialog from AppUtils.createLogoutDialog is
			// shown, and either choice closes this screen, with confirm first opening
			// LoginActivity.
			if (NetworkManager.requestCode == 9996) {
				final ConfirmDialog dialog = AppUtils.createLogoutDialog(ActionSignActivity.this);
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
					
					@Override
					public void onConfirm() {
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						startActivity(intent);
						dialog.dismiss();
						finish();
					}
					
					@Override
					public void onCancel() {
						dialog.dismiss();
						finish();
					}
				});
				dialog.show();
				return;
			}
			String action = intent.getAction();
			if ("keeshow.sign.succeed.broadcast.action".equals(action)) {
				boolean result = intent.getBooleanExtra("result", false);
				if (result) {
					discountCode = intent.getStringExtra("discountcode");
					// A code of -100 is not shown as a coupon; that branch hides the code text and
					// tells the user they are already signed up.
					if (!discountCode.equals("-100")) {
						tipLayout.setVisibility(View.GONE);
						succeedLayout.setVisibility(View.VISIBLE);
						signUpLayout.setVisibility(View.GONE);
						okLayout.setVisibility(View.VISIBLE);
						couponCodeText.setText(discountCode);
						AppUtils.showShortToast(getApplicationContext(), "您已成功报名！");
					} else {
						tipLayout.setVisibility(View.GONE);
						succeedLayout.setVisibility(View.VISIBLE);
						signUpLayout.setVisibility(View.GONE);
						okLayout.setVisibility(View.VISIBLE);
						couponCodeText.setVisibility(View.GONE);
						descriptionText.setText("您已报名，无需重新报名");
					}
				} else {
					AppUtils.showShortToast(getApplicationContext(), "报名失败，请重试！");
				}
				// Runs after both success and failure, so the user can try again after a failed
				// sign-up.
				signUpButton.setEnabled(true);
			}
		}
		
	}
}
