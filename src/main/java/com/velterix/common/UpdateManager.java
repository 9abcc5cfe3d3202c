/*
 * Checks for an app update through broadcasts. requestVersion sends the request action, and a
 * receiver registered in the constructor handles both the version reply and the apk download's
 * progress. On a reply it reads the version map that MyApplication holds. When the server's
 * edition is newer than the installed versionName, it sets updateType and shows UpdateDialog,
 * forced when isup is "1". Later progress broadcasts update that same dialog. The receiver stays
 * registered on the activity until unregister is called.
 */
package com.velterix.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;
import com.velterix.view.sliding.UpdateDialog;

import java.util.HashMap;

/**
 * Asks NetworkManager for the server's version, and when it is newer than this app's shows
 * UpdateDialog (isup=1: forced update) and follows the apk download's progress.
 */
public class UpdateManager {

	private static final String tag = "UpdateManager";

	/** -1 unknown (not asked yet or failed), 0 up to date, 1 update, 2 forced update */
	public int updateType = -1;
	private MyApplication app;
	private Activity activity;
	private UpdateDialog dialog;
	private VersionReceiver receiver;

	public UpdateManager(MyApplication app, Activity activity) {
		this.app = app;
		this.activity = activity;
		receiver = new VersionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("keeshow.update.getversion.broadcast.action");
		filter.addAction("keeshow.downapk.progress.broadcast.action");
		// The receiver is registered on the activity here, so unregister must be called before
		// that activity is destroyed.
		activity.registerReceiver(receiver, filter);
	}

	public void requestVersion() {
		// Only asks; the answer arrives later as the getversion broadcast handled in
		// VersionReceiver.
		activity.sendBroadcast(new Intent("keeshow.toget.getversion.broadcast.action"));
	}

	public void unregister() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private String getLocalVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// A failed lookup reports "0", so any server version with a positive part counts as
			// newer.
			return "0";
		}
	}

	/** 比较版本号 "1.2.3"，服务器版本较新时返回 true */
	private static boolean isNewer(String server, String local) {
		if (server == null || server.equals("")) {
			return false;
		}
		// Dotted parts are compared as integers, with missing parts taken as zero. Server "1.10"
		// against local "1.9" compares 10 with 9 and is newer; "1.2" against "1.2.0" is equal, so
		// not newer.
		String[] s = server.split("\\.");
		String[] l = (local == null ? "0" : local).split("\\.");
		for (int i = 0; i < Math.max(s.length, l.length); i++) {
			int a = i < s.length ? toInt(s[i]) : 0;
			int b = i < l.length ? toInt(l[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	private static int toInt(String s) {
		try {
			// A part that is not a whole number, such as "3-beta", counts as 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private void showUpdateDialog(HashMap<String, String> edition) {
		// A second newer-version reply while the dialog is open does not open another dialog.
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		dialog = new UpdateDialog(activity, R.style.FullHeightDialog);
		dialog.show();
		dialog.titleView.setText("发现新版本 " + edition.get("edition"));
		dialog.tipView.setText(edition.get("ed_explain"));
		// The download area and the install button stay hidden until progress broadcasts arrive.
		dialog.downLayout.setVisibility(View.GONE);
		dialog.experienceOkButton.setVisibility(View.GONE);
		// A forced update cannot be dismissed with back or an outside touch and offers only the
		// update button.
		if (updateType == 2) {
			dialog.setCancelable(false);
			dialog.selectLayout.setVisibility(View.GONE);
			dialog.forceUpdateButton.setVisibility(View.VISIBLE);
		} else {
			dialog.selectLayout.setVisibility(View.VISIBLE);
			dialog.forceUpdateButton.setVisibility(View.GONE);
		}
	}

	private void showProgress(Intent intent) {
		if (dialog == null) {
			return;
		}
		if (!intent.getBooleanExtra("result", false)) {
			AppUtils.showShortToast(activity, "更新下载失败，请检查网络");
			dialog.dismiss();
			return;
		}
		long max = intent.getLongExtra("apk_max", 0);
		long progress = intent.getLongExtra("apk_progress", 0);
		// Done either on the isDowned flag or when the fetched bytes reach the total. For example,
		// 3145728 of 6291456 bytes gives 50% and "3.00M/6.00M".
		boolean done = intent.getBooleanExtra("isDowned", false) || (max > 0 && progress >= max);
		// With an unknown total of 0, the bar stays at 0% and the size text is left unchanged.
		int percent = done ? 100 : (max > 0 ? (int) (progress * 100 / max) : 0);
		dialog.setCurrentProgress(percent);
		dialog.downProgressBar.setMaxCount(100);
		dialog.downProgressBar.setCurrentCount(percent);
		dialog.downPercentView.setText(percent + "%");
		if (max > 0) {
			dialog.downSizeView.setText(String.format("%.2fM/%.2fM", progress / 1048576f, max / 1048576f));
		}
		if (done) {
			dialog.setInstallApk(true);
			dialog.titleView.setText("下载完成");
			dialog.experienceOkButton.setVisibility(View.VISIBLE);
		}
	}

	class VersionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("keeshow.update.getversion.broadcast.action".equals(intent.getAction())) {
				HashMap<String, String> edition = app.getVersionInfo();
				// A failed reply or a missing map leaves the state unknown (-1) and shows nothing.
				if (!intent.getBooleanExtra("result", false) || edition == null) {
					updateType = -1;
					return;
				}
				LogUtil.debug(tag, "服务器版本=" + edition.get("edition") + " 本地版本=" + getLocalVersion());
				if (!isNewer(edition.get("edition"), getLocalVersion())) {
					updateType = 0;
					return;
				}
				// isup "1" means a forced update (2); any other value, or none, means a normal
				// update (1).
				updateType = "1".equals(edition.get("isup")) ? 2 : 1;
				showUpdateDialog(edition);
			}
			if ("keeshow.downapk.progress.broadcast.action".equals(intent.getAction())) {
				showProgress(intent);
			}
		}
	}
}
