/*
 * Switches a loading area, through the one private show method, between three states: spinner with
 * a loading text, a message without spinner, and a failure text with a retry button. The content
 * views are inflated into the container only when it lacks the retry button, so a layout that
 * already includes them is reused. noDataShown records whether the message state is the current
 * one. A tap on retry first goes back to the loading state and then calls the listener.
 */
package com.velterix.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterix.scene3d.R;

/**
 * Drives a loading area: spinner while loading, a message when there is no data, a retry button
 * after a failure. The area's content (progress, text, retry button) is put into the given
 * container when the container does not hold it already.
 */
public class LoadingView {

	public interface OnRetryListener {
		void setButtonClick(View v);
	}

	private View layout;
	private View progress;
	private TextView text;
	private View retryButton;
	private OnRetryListener retryListener;
	private boolean noDataShown = false;

	public LoadingView(View layout) {
		this.layout = layout;
		// Inflation needs a ViewGroup; any other view must already hold the views, and it must
		// hold the retry button, which is used below without a null check.
		if (layout.findViewById(R.id.loading_fail_retry_button) == null && layout instanceof ViewGroup) {
			LayoutInflater.from(layout.getContext()).inflate(R.layout.common_loading_content, (ViewGroup) layout, true);
		}
		progress = layout.findViewById(R.id.loading_progress);
		text = (TextView) layout.findViewById(R.id.loading_text);
		retryButton = layout.findViewById(R.id.loading_fail_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap does nothing and the failure state stays.
				if (retryListener != null) {
					showLoading();
					retryListener.setButtonClick(v);
				}
			}
		});
	}

	public void setRetryListener(OnRetryListener listener) {
		this.retryListener = listener;
	}

	public void setVisible(boolean visible) {
		layout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isVisible() {
		return layout.getVisibility() == View.VISIBLE;
	}

	public boolean isNoDataShown() {
		return noDataShown;
	}

	public void showLoading() {
		show(true, "正在加载...", false);
		noDataShown = false;
	}

	public void showFailed() {
		show(false, "加载失败，请检查网络后重试", true);
		noDataShown = false;
	}

	public void showEmptyState() {
		showNoDataMessage("暂无数据");
	}

	public void showNoDataMessage(String msg) {
		show(false, msg, false);
		// Every message-only state sets this flag; showLoading and showFailed clear it.
		noDataShown = true;
	}

	/**
	 * setMessage and setText both behave exactly like showNoDataMessage.
	 */
	public void setMessage(String msg) {
		showNoDataMessage(msg);
	}

	public void setText(String msg) {
		showNoDataMessage(msg);
	}

	private void show(boolean loading, String msg, boolean retry) {
		if (progress != null) {
			progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		if (text != null) {
			text.setText(msg);
		}
		retryButton.setVisibility(retry ? View.VISIBLE : View.GONE);
	}
}
