/*
 * Shows the current user's notifications, loaded from MessageDao newest id first on every resume.
 * A tap opens the detail screen and marks the item read. A long press or the edit button switches
 * to edit mode, where taps toggle items in selectedNotifies. From there, select-all toggles the
 * whole list and delete removes the selection from both the list and the database after
 * confirmation. The screen closes itself when the "keeshow.transfer.broadcast.action" broadcast
 * arrives.
 */
package com.velterix.user;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velterix.parser.Message2;
import com.velterix.parser.MessageDao;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MyNotifyActivity extends BaseActivity implements OnClickListener {
	private ImageButton backButton, editButton;
	private NotifyAdapter adapter;
	/**
	 * Rebuilt in onResume; the adapter holds this same list and reads it directly.
	 */
	private ArrayList<Message2> notifies;
	private boolean editMode = false, flagPending = false;
	/**
	 * Shared with the adapter, which tests membership with contains both for toggling and for
	 * drawing check marks.
	 */
	private ArrayList<Message2> selectedNotifies;
	private View selectLayout, loadingView;
	private Button selectAllButton, deleteAllButton;
	private TextView cancelButton;
	private ListView listView;
	private LoadingView loadingHelper;
	private NotifyReceiver receiver;
	private MessageDao dbHelper;

	private void initViews() {
		notifies = new ArrayList<Message2>();
		selectedNotifies = new ArrayList<Message2>();

		loadingView = findViewById(R.id.my_notify_loading_view);
		loadingHelper = new LoadingView(loadingView);

		backButton = (ImageButton) findViewById(R.id.my_notify_back);
		editButton = (ImageButton) findViewById(R.id.my_notify_edit);
		listView = (ListView) findViewById(R.id.my_notify_listView);
		cancelButton = (TextView) findViewById(R.id.my_notify_cancel);
		selectAllButton = (Button) findViewById(R.id.my_notify_selected_all);
		deleteAllButton = (Button) findViewById(R.id.my_notify_delete_all);
		selectLayout = findViewById(R.id.my_notify_select_llayout);

		// 设置点击监听
		cancelButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		deleteAllButton.setOnClickListener(this);

		// 设置ListView
		adapter = new NotifyAdapter(this.getApplication(), notifies);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (editMode) {
					adapter.toggleSelection(position);

					adapter.notifyDataSetChanged();

					// After a toggle, the button label is set by comparing counts: all selected
					// offers "cancel selection", otherwise "select all".
					if (selectedNotifies.size() == notifies.size()) {
						selectAllButton.setText("取消选择");
					} else {
						selectAllButton.setText("全选");
					}
				} else {
					Message2 notify = notifies.get(position);
					String notifyContent = notify.getContent();
					// Only the text before the first "》" is shown and passed on; the rest is
					// treated as a marker.
					notifyContent = notifyContent.substring(0, notifyContent.indexOf("》"));

					Intent intent = new Intent(MyNotifyActivity.this, NotifyInfoActivity.class);
					intent.putExtra("notify_content", notifyContent);
					intent.putExtra("notify_time", notify.getTime());
					intent.putExtra("aid", notify.getActionId());

					startActivity(intent);

					// Marks the message read ("1") and persists it, so the flag icon changes now
					// and after the next reload.
					notify.setFlag("1");
					dbHelper.update(notify);

					adapter.notifyDataSetChanged();
				}
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Enters edit mode without selecting the pressed row; returning true consumes the
				// press so no item click follows.
				setEditMode(true);
				return true;
			}
		});
	}

	// 根据状态设置编辑模式
	private void setEditMode(boolean editing) {
		selectAllButton.setText("全选");

		if (adapter == null) {
			return;
		}

		if (editing) {
			editMode = true;
			adapter.notifyDataSetChanged();

			editButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			selectLayout.setVisibility(View.VISIBLE);
		} else {
			editMode = false;
			// 清空选中数据
			selectedNotifies.clear();
			adapter.notifyDataSetChanged();

			cancelButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			selectLayout.setVisibility(View.GONE);
		}
	}

	// 全选和取消选择的操作
	private void selectAll() {
		if (adapter == null) {
			return;
		}

		// 全选之后再点击，则为取消全选
		if (selectedNotifies.size() < notifies.size()) {
			// 全选现所有数据
			selectedNotifies.clear();
			selectedNotifies.addAll(notifies);

			selectAllButton.setText("取消选择");

			adapter.notifyDataSetChanged();
		} else {
			selectedNotifies.clear();
			selectAllButton.setText("全选");

			adapter.notifyDataSetChanged();
		}
	}

	// 删除所选择的信息
	private void deleteSelected() {
		// 首先判断适配器为空
		if (adapter == null) {
			return;
		}

		// 删除所选消息
		notifies.removeAll(selectedNotifies);
		// 删除数据库所选消息
		for (int i = 0; i < selectedNotifies.size(); i++) {
			dbHelper.delete(selectedNotifies.get(i));
		}

		adapter.notifyDataSetChanged();

		// 完成后，设置为非编辑模式
		setEditMode(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_notify_back:
			finish();
			break;
		case R.id.my_notify_edit:
			setEditMode(true);
			break;
		case R.id.my_notify_cancel:
			setEditMode(false);
			break;
		case R.id.my_notify_delete_all:
			// Deleting with nothing selected only shows a toast.
			if (selectedNotifies.size() == 0) {
				AppUtils.showShortToast(this, "请您选中删除选项");
				return;
			}

			final ConfirmDialog dialog = new ConfirmDialog(this, R.style.FullHeightDialog, R.string.delete_notify);
			dialog.show();
			// The listener is attached after show(); it is in place before the user can press
			// either button.
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm() {
					deleteSelected();
					dialog.dismiss();
				}

				@Override
				public void onCancel() {
					dialog.dismiss();
				}
			});
			break;
		case R.id.my_notify_selected_all:
			selectAll();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_notify);

		// Created before initViews because the item click handler updates rows through it.
		dbHelper = new MessageDao(this);
		initViews();

		// 注册广播（收到后关闭页面）
		IntentFilter filter = new IntentFilter();
		receiver = new NotifyReceiver();
		filter.addAction("keeshow.transfer.broadcast.action");
		// Registered here and unregistered in onDestroy, so the pair stays balanced for each
		// instance.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// 广播接收器
	private class NotifyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("keeshow.transfer.broadcast.action")) {
				finish();
			}
		}
	}

	private class NotifyViewHolder {
		private View checkBoxView;
		private ImageView checkIconView, flagView;
		private TextView contentView, timeView;
	}

	@SuppressLint("UseSparseArrays")
	private class NotifyAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Message2> items;

		public NotifyAdapter(Context context, ArrayList<Message2> items) {
			this.context = context;
			this.items = items;
		}

		// 设置选中值
		public void toggleSelection(int position) {

			if (selectedNotifies.contains(items.get(position))) {
				selectedNotifies.remove(items.get(position));
			} else {
				selectedNotifies.add(items.get(position));
			}
		}

		@Override
		public int getCount() {
			// Counting also toggles the empty-list message and whether the edit button responds,
			// so these update on every data change.
			if (items == null) {
				return 0;
			} else {
				if (items.size() == 0) {
					loadingHelper.setVisible(true);
					loadingHelper.setText("暂无消息");

					editButton.setClickable(false);
				} else {
					loadingHelper.setVisible(false);
					editButton.setClickable(true);
				}

				return items.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NotifyViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new NotifyViewHolder();
				convertView = inflater.inflate(R.layout.my_notify_listview_item, null);

				holder.checkIconView = (ImageView) convertView.findViewById(R.id.my_notify_listview_item_check_icon);

				holder.checkBoxView = convertView.findViewById(R.id.my_notify_listview_item_checkBox);
				holder.contentView = (TextView) convertView.findViewById(R.id.my_notify_listview_item_content);
				holder.flagView = (ImageView) convertView.findViewById(R.id.my_notify_listview_item_flag);
				holder.timeView = (TextView) convertView.findViewById(R.id.my_notify_listview_item_time);

				convertView.setTag(holder);

			} else {
				holder = (NotifyViewHolder) convertView.getTag();
			}

			Message2 model = items.get(position);

			// Check marks appear only in edit mode, and only for rows in selectedNotifies.
			if (editMode) {
				holder.checkBoxView.setVisibility(View.VISIBLE);

				if (selectedNotifies.contains(items.get(position))) {
					// 设置为选中状态
					holder.checkIconView.setVisibility(View.VISIBLE);
				} else {
					holder.checkIconView.setVisibility(View.GONE);
				}
			} else {
				holder.checkBoxView.setVisibility(View.GONE);
			}
			// A flag of "1" means read; any other value shows the unread icon.
			if (model.getFlag().equals("1")) {
				holder.flagView.setImageResource(R.drawable.my_notify_listview_item_flag_true);
			} else {
				holder.flagView.setImageResource(R.drawable.my_notify_listview_item_flag_false);
			}
			String content = model.getContent();
			// 将标记截掉
			content = content.substring(0, content.indexOf("》"));
			holder.contentView.setText(content);
			holder.timeView.setText(model.getTime());

			return convertView;
		}
	}

	@Override
	protected void onResume() {
		try {
			notifies.clear();

			// Loads all messages ordered by id descending, then keeps only those whose uid matches
			// the stored "uid" (default -1). A SQLException leaves the list empty.
			List<Message2> list = dbHelper.getDao().queryBuilder().orderBy("id", false).query();
			int currentId = this.getSharedPreferences("keeconfig", MODE_PRIVATE).getInt("uid", -1);
			for (int i = 0; i < list.size(); i++) {
				if (currentId == list.get(i).getUid()) {
					notifies.add(list.get(i));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		super.onResume();
	}

}
