/*
 * Shows one notification's content and time, taken from the launching intent, and marks matching
 * stored messages as read. onCreate reads the extras, builds the views through initViews, then
 * walks the stored Message2 rows and sets flag "1" on each row whose content contains the
 * notification text. The buttons close the screen, return to the main tab screen, or open the
 * linked action by its id.
 */
package com.velterix.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velterix.parser.Message2;
import com.velterix.parser.MessageDao;
import com.velterix.common.BaseActivity;
import com.velterix.scene3d.R;
import com.velterix.second.tab.ActionInfoActivity;
import com.velterix.tab.TabMainActivity;

import java.sql.SQLException;
import java.util.List;

public class NotifyInfoActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backButton;
	private TextView contentText;
	private TextView timeText;
	private ImageButton homeButton;
	private ImageButton actionButton;
	private String content;
	private String time;
	private String actionId;

	/**
	 * Data access object for stored Message2 rows. It is created in onCreate before the read-flag
	 * pass that uses it.
	 */
	private MessageDao dbHelper;

	/**
	 * Must run after setContentView, because it looks up views by id, and after the extras are
	 * read, or the text views get null.
	 */
	private void initViews() {
		actionButton = (ImageButton) findViewById(R.id.notifyinfo_action_bn);
		backButton = (ImageView) findViewById(R.id.notifyinfo_back);
		contentText = (TextView) findViewById(R.id.notifyinfo_content);
		timeText = (TextView) findViewById(R.id.notifyinfo_time);
		homeButton = (ImageButton) findViewById(R.id.notifyinfo_home);

		contentText.setText(content);
		timeText.setText(time);

		backButton.setOnClickListener(this);
		actionButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notifyinfo_back:
			finish();
			break;
		case R.id.notifyinfo_home:
			// When the tab screen is already running, it is told by broadcast to switch to
			// position 0 instead of being started a second time.
			if (TabMainActivity.activityRunning) {
				Intent myIntent = new Intent("keeshow.transfer.broadcast.action");
				myIntent.putExtra("position", 0);
				myIntent.putExtra("from", "NotifyInfoActivity");
				sendBroadcast(myIntent);
				finish();
			} else {
				startActivity(new Intent(getApplicationContext(),
						TabMainActivity.class).putExtra("startFrom", 0));
				finish();
			}
			break;
		case R.id.notifyinfo_action_bn:
			Intent intent = new Intent(this, ActionInfoActivity.class);
			intent.putExtra("aid", actionId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.dbHelper = new MessageDao(getApplicationContext());
		setContentView(R.layout.activity_notify_info);
		this.content = getIntent().getStringExtra("notify_content");
		this.time = getIntent().getStringExtra("notify_time");
		this.actionId = getIntent().getStringExtra("aid");
		initViews();
		// 将内容匹配的已存消息标记为已读
		try {
			// Loads every row with the newest id first and updates each match one at a time.
			List<Message2> queryAllMessage = dbHelper.getDao().queryBuilder()
					.orderBy("id", false).query();
			for (int i = 0; i < queryAllMessage.size(); i++) {
				Message2 dbCurrentMessage = queryAllMessage.get(i);
				// This is a substring match: a stored message with content "abc def" is marked
				// when the notification text is "abc".
				if (dbCurrentMessage.getContent().contains(this.content)) {
					dbCurrentMessage.setFlag("1");
					dbHelper.update(dbCurrentMessage);
				}
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

}
