/*
 * Settings screen with a one-entry list leading to the introduction screen, a home button, and a
 * logout button shown only when the stored login flag is set. Logout asks for confirmation and
 * broadcasts the stored phone number and uid. It then clears the login fields in the "keeconfig"
 * preferences, opens the login screen and empties the application's user designs and goods. A
 * receiver reports sign-out to analytics when the logout result arrives, and it re-enables the
 * logout button on request.
 */
package com.velterix.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.velterix.common.BaseActivity;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {

	/**
	 * icons and titles are parallel lists that the adapter reads at the same position. A new entry
	 * must be added to both lists and handled in onItemClick.
	 */
	private ArrayList<Integer> icons;
	private ArrayList<String> titles;
	private InfoListAdapter adapter;
	private ListView listView;
	private ImageButton backButton;
	private ImageButton homeButton;
	private Button logoutButton;
	private MyBroadCastReceiver receiver;
	private boolean loggedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = View.inflate(this, R.layout.activity_setting, null);
		setContentView(view);

		SharedPreferences keeShowConfig = getSharedPreferences(
				"keeconfig", Context.MODE_PRIVATE);
		// Read once at creation. A missing value counts as logged out.
		this.loggedIn = keeShowConfig.getBoolean("isLogined", false);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.backButton = ((ImageButton) view.findViewById(R.id.setting_back));
		this.homeButton = ((ImageButton) view.findViewById(R.id.setting_home));
		this.logoutButton = ((Button) view.findViewById(R.id.setting_loginout));

		this.icons = new ArrayList<Integer>();
		this.titles = new ArrayList<String>();
		this.titles.add("关于青禾网");
		this.icons.add(Integer.valueOf(R.drawable.setting_wnw_info));

		if (!this.loggedIn) { // 没有登录过， 不显示退出按钮
			// INVISIBLE hides the button but keeps its space in the layout.
			this.logoutButton.setVisibility(View.INVISIBLE);
		}

		this.listView = ((ListView) view.findViewById(R.id.lst_setting_info));
		this.adapter = new InfoListAdapter(this);
		this.listView.setAdapter(this.adapter);

		this.backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks the tab screen by broadcast to show position 0, then closes this screen.
				Intent myIntent = new Intent(
						"keeshow.transfer.broadcast.action");
				myIntent.putExtra("position", 0);
				sendBroadcast(myIntent);
				finish();
			}
		});

		this.logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final ConfirmDialog dialog = new ConfirmDialog(
						SettingActivity.this, R.style.FullHeightDialog);
				dialog.show();
				dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

					@Override
					public void onConfirm() {
						// uid and phone number are read before the same preferences are
						// overwritten below. uid defaults to 0 here but is reset to -1 on logout.
						SharedPreferences keeShowConfig = getSharedPreferences(
								"keeconfig", Context.MODE_PRIVATE);
						String phoneNumber = keeShowConfig.getString(
								"user_name", "");
						int uid = keeShowConfig.getInt("uid", 0);

						Intent myIntent = new Intent();

						myIntent.setAction("keeshow.loginout.broadcast.action");
						myIntent.putExtra("PhoneNumber", phoneNumber);
						myIntent.putExtra("uid", uid);
						myIntent.setPackage(getPackageName());
						sendBroadcast(myIntent);
						
						// commit writes synchronously, so the login screen started next already
						// sees isLogined false.
						SharedPreferences.Editor configEditor = keeShowConfig
								.edit();
						configEditor.putString("keeconfig", "");
						configEditor.putString("user_headUrl", "");
						configEditor.putInt("login_sorce", -1);
						configEditor.putInt("uid", -1);
						configEditor.putBoolean("isLogined", false);
						configEditor.commit();
						
						Intent intent = new Intent(SettingActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
						
						// 清空登录后的数据
						((MyApplication)getApplication()).userDesigns.clear();
						((MyApplication)getApplication()).userGoods.clear();
						dialog.dismiss();
					}

					@Override
					public void onCancel() {
						dialog.dismiss();
					}

				});
			}
		});

		this.listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Position 0 is the only entry and opens the introduction screen. Other
						// positions do nothing.
						switch (position) {
							case 0: {
								Intent introduceIntent = new Intent(
										SettingActivity.this,
										IntroduceActivity.class);
								startActivity(introduceIntent);
								break;
							}
							default:
								break;
						}
					}
				});

		this.receiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("keeshow.loginout.result.broadcast.action");
		filter.addAction("keeshow.actionlist.broadcast.action");
		filter.addAction("keeshow.to.set.loginoutenable.broadcast.action");
		
		// Registered as not exported, so other apps cannot deliver these actions to it.
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here matches the registration in onCreate, since the receiver touches this
		// activity's views.
		unregisterReceiver(receiver);
	}

	private class InfoListAdapter extends BaseAdapter {

		private Context context;

		public InfoListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The item count follows titles, so icons needs an entry at each of those positions.
			return SettingActivity.this.titles.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than list data.
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemViewHolder holder = null;

			// A recycled row already has its child views cached in the tag, so lookup by id runs
			// only when a new row is inflated.
			if (null == convertView) {
				holder = new ItemViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_my_info, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.my_info_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.my_info_item);
				holder.arrowIcon = (ImageView) convertView
						.findViewById(R.id.my_info_icon1);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			holder.icon.setImageResource(SettingActivity.this.icons
					.get(position));
			holder.title.setText(SettingActivity.this.titles
					.get(position));
			holder.arrowIcon.setImageResource(R.drawable.my_active_enter_icon);

			return convertView;
		}

	}

	/**
	 * Holds one row's child views so they are found by id only once for each inflated row.
	 */
	public class ItemViewHolder {
		public ImageView icon;
		public TextView title;
		public ImageView arrowIcon;
	}

	public class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Sign-out is reported to analytics only when the logout result broadcast arrives, not
			// when the user confirms.
			if ("keeshow.loginout.result.broadcast.action".equals(intent.getAction())) { // 退出登录
				Analytics.onSignOut();
			}
			
			if ("keeshow.to.set.loginoutenable.broadcast.action".equals(intent.getAction())) { // 重新设置按钮可点击
				// Lets another component turn the logout button back on.
				SettingActivity.this.logoutButton.setEnabled(true);
			}
		}
	}

}
