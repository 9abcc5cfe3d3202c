// Stand-in for ShareSDK's Platform: a sign-in (showUser) or a share completes with the identity a run
// or test sets with setUser (keys openid, headimgurl, nickname, unionid), or reports onCancel where
// none is set. Shares sent are kept in Platform.shared.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_WEBPAGE = 4;

	/** Every share sent, as "<platform> title=.. text=.. url=.. imageUrl=..". */
	public static final List<String> shared = new ArrayList<String>();

	private static HashMap<String, Object> user;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	protected Platform(Context context) {
	}

	/** Sets the identity every platform signs in with; null makes sign-ins and shares cancel. */
	public static void setUser(HashMap<String, Object> identity) {
		user = identity;
	}

	public abstract String getName();

	/**
	 * Always true in this stub; ShareSDK's own Platform checks whether the platform's client app
	 * is installed.
	 */
	public boolean isClientValid() {
		return true;
	}

	public boolean isValid() {
		return db.userId != null;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void removeAccount() {
		db.userId = null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	public void showUser(String account) {
		complete(ACTION_USER_INFOR);
	}

	public void share(ShareParams sp) {
		shared.add(getName() + " title=" + sp.title + " text=" + sp.text + " url=" + sp.url + " imageUrl=" + sp.imageUrl);
		complete(ACTION_SHARE);
	}

	private void complete(final int action) {
		final HashMap<String, Object> identity = user;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (identity == null) {
					listener.onCancel(Platform.this, action);
				} else {
					db.userId = (String) identity.get("openid");
					listener.onComplete(Platform.this, action, new HashMap<String, Object>(identity));
				}
			}
		});
	}

	public static class ShareParams {
		String title, text, url, imageUrl, titleUrl;
		int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
