/*
 * Shows one of three texts in a small loading area, with the spinner only while loading and no
 * retry button. The shared loading content is inflated into the container only when it has no
 * loading_text view, and the null checks in show skip any view that is still missing.
 */
package com.velterix.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterix.scene3d.R;

/**
 * The small loading area under a detail page's tabs: loading, empty or failed, without retry.
 */
public class SmallLoadingView {

	private View layout;
	private View progress;
	private TextView text;

	public SmallLoadingView(View layout) {
		this.layout = layout;
		// A layout that is not a ViewGroup is never inflated into; unless it already holds the
		// views, show changes nothing visible.
		if (layout.findViewById(R.id.loading_text) == null && layout instanceof ViewGroup) {
			LayoutInflater.from(layout.getContext()).inflate(R.layout.common_loading_content, (ViewGroup) layout, true);
		}
		progress = layout.findViewById(R.id.loading_progress);
		text = (TextView) layout.findViewById(R.id.loading_text);
	}

	public void setVisible(boolean visible) {
		layout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void showLoading() {
		show(true, "正在加载...");
	}

	public void showEmpty() {
		show(false, "暂无数据");
	}

	public void showError() {
		show(false, "加载失败");
	}

	private void show(boolean loading, String msg) {
		if (progress != null) {
			progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		if (text != null) {
			text.setText(msg);
		}
	}
}
