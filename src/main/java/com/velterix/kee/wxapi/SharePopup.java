/*
 * Shows a drop-down menu of five share targets and forwards the tapped one to a ShareCallback,
 * which also hears when the menu opens and closes. The menu is dismissed before the choice is
 * reported. Each shareTo method builds ShareSDK ShareParams for a web page from a link, image url,
 * title and text. share hands them to the chosen platform, with a listener that reports success,
 * failure or cancel as a toast on the UI thread.
 */
package com.velterix.kee.wxapi;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velterix.common.LogUtil;
import com.velterix.location.AppUtils;
import com.velterix.scene3d.R;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * 分享弹窗
 *
 * show(anchor) opens the menu of share targets; the chosen one goes to the ShareCallback. The
 * shareTo* methods send a web page (url, picture, title, story) through ShareSDK. The types are
 * those of MainActivity: 0 微信, 1 朋友圈, 2 QQ, 3 QQ空间.
 */
public class SharePopup {

	/**
	 * Only these two numbers are checked: any other type sends shareToWeChat to WeChat friends and
	 * shareToQq to QQ friends.
	 */
	private static final int TYPE_WX_MOMENT = 1;
	private static final int TYPE_QZONE = 3;

	private Activity activity;
	private PopupWindow popupWindow;
	private ShareCallback callback;

	public interface ShareCallback {
		void onWeChatSelected();

		void onMomentsSelected();

		void onQqSelected();

		void onQZoneSelected();

		void onWeiboSelected();

		void onShown();

		void onDismissed();
	}

	public SharePopup(Activity activity) {
		this.activity = activity;
		View view = LayoutInflater.from(activity).inflate(R.layout.share_popup, null);
		// The last argument makes the popup focusable, so it takes touches and the back key.
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable, here fully transparent, lets a touch outside close the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Fires on every close, both after a target is tapped and after a touch outside.
				if (callback != null) {
					callback.onDismissed();
				}
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss runs the dismiss listener, so onDismissed reaches the callback before
				// the selection method.
				popupWindow.dismiss();
				// Without a callback, a tap only closes the menu.
				if (callback == null) {
					return;
				}
				int id = v.getId();
				if (id == R.id.share_popup_wechat) {
					callback.onWeChatSelected();
				} else if (id == R.id.share_popup_moments) {
					callback.onMomentsSelected();
				} else if (id == R.id.share_popup_qq) {
					callback.onQqSelected();
				} else if (id == R.id.share_popup_qzone) {
					callback.onQZoneSelected();
				} else if (id == R.id.share_popup_weibo) {
					callback.onWeiboSelected();
				}
			}
		};
		view.findViewById(R.id.share_popup_wechat).setOnClickListener(listener);
		view.findViewById(R.id.share_popup_moments).setOnClickListener(listener);
		view.findViewById(R.id.share_popup_qq).setOnClickListener(listener);
		view.findViewById(R.id.share_popup_qzone).setOnClickListener(listener);
		view.findViewById(R.id.share_popup_weibo).setOnClickListener(listener);
	}

	public void setCallback(ShareCallback callback) {
		this.callback = callback;
	}

	public void show(View anchor) {
		popupWindow.showAsDropDown(anchor);
		if (callback != null) {
			callback.onShown();
		}
	}

	/**
	 * 分享到微信好友(0)或朋友圈(1)
	 */
	public void shareToWeChat(int type, String url, String picUrl, String title, String story) {
		Platform platform = type == TYPE_WX_MOMENT ? new WechatMoments(activity) : new Wechat(activity);
		Platform.ShareParams sp = new Platform.ShareParams();
		// Only the WeChat path sets a share type; the QQ and Weibo paths leave it unset.
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setText(story);
		sp.setUrl(url);
		sp.setImageUrl(picUrl);
		share(platform, sp);
	}

	/**
	 * 分享到QQ好友(2)或QQ空间(3)
	 */
	public void shareToQq(int type, String url, String picUrl, String title, String story) {
		Platform platform = type == TYPE_QZONE ? new QZone(activity) : new QQ(activity);
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		// QQ and QZone get the link both as titleUrl and as url.
		sp.setTitleUrl(url);
		sp.setUrl(url);
		sp.setText(story);
		sp.setImageUrl(picUrl);
		share(platform, sp);
	}

	/**
	 * 分享到新浪微博：微博只有正文，链接附在其后
	 */
	public void shareToWeibo(String url, String picUrl, String title, String story) {
		Platform platform = new SinaWeibo(activity);
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		// Title T, story S and url U give the text "T S U"; a null part appears as "null".
		sp.setText(title + " " + story + " " + url);
		sp.setImageUrl(picUrl);
		share(platform, sp);
	}

	private void share(Platform platform, Platform.ShareParams sp) {
		// Each shareTo call builds a fresh platform object, so this listener answers only this one
		// share.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				toast("分享成功");
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				LogUtil.error("share", "share error: " + t);
				toast("分享失败");
			}

			@Override
			public void onCancel(Platform platform, int action) {
				toast("取消分享");
			}
		});
		// The outcome arrives through the listener, not as a return value.
		platform.share(sp);
	}

	private void toast(final String text) {
		// ShareSDK may answer on its own thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppUtils.showShortToast(activity.getApplicationContext(), text);
			}
		});
	}
}
