/*
 * Full-screen pager over a copy of app.thumbsImageUrls, opening at the page given by the
 * "position" extra and keeping a "current/total" counter in step with page changes. A handler sets
 * ready 600 ms after creation, and the banner is released when the window detaches.
 */
package com.velterix.second.tab;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseActivity;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.view.sliding.ThumbsImageBanner;

import java.util.ArrayList;

/**
 * Full-screen image viewer over app.thumbsImageUrls, opening at the index given in the "position"
 * extra.
 */
public class GoodsThumbsActivity extends BaseActivity implements OnPageChangeListener{
	
	private LayoutInflater inflater;
	private Handler handler;
	private MyApplication app;
	private ImageLoader imageLoader;
	
	private ThumbsImageBanner banner;
	private TextView indicatorText;
	private View indicatorLayout;
	private ArrayList<String> imageUrls;
	/**
	 * Zero-based page index; the counter shows it plus one, so position 2 of 5 images reads "3/5".
	 */
	private int position = 0;
	private boolean ready = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.designinfo_image_view);
		
		inflater = LayoutInflater.from(this);
		handler = new Handler();
		imageLoader = ImageLoader.getInstance();
		app = (MyApplication) getApplication();
		
		Intent intent = this.getIntent();
		position = intent.getIntExtra("position", 0);
		setupBanner();
		
		// ready turns true 600 ms after onCreate, on the main thread through the handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ready = true;
			}
		}, 600);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void setupBanner() {
		imageUrls = new ArrayList<String>();
		// Copies the URLs into a new list, so later changes to the application's list do not
		// change the pages shown here.
		imageUrls.addAll(app.thumbsImageUrls);
		
		indicatorLayout = findViewById(R.id.design_thumbs_indication_relayout);
		indicatorText = (TextView) findViewById(R.id.design_thumbs_indication_text);
		
		// 图片轮播
		banner = (ThumbsImageBanner) findViewById(R.id.design_thumbs_viewflow);
		banner.setPageChangeListener(this);

		// With no URLs, the counter is hidden and the banner gets no images.
		if (imageUrls.size() > 0) {
			banner.setImages(imageUrls);
			indicatorText.setText("" + (position + 1) + "/" + imageUrls.size());
			banner.refresh();
			banner.setCurrentItem(position);
		} else {
			indicatorLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int page) {
		// Pages are zero-based, so page 0 shows as "1/total".
		indicatorText.setText("" + (page + 1) + "/" + imageUrls.size());
	}
	
	@Override
    public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// banner is null if setupBanner never ran, so release runs only after it did.
		if (banner != null) {
			banner.release();
		}
	}
}
