/*
 * Banner of image URLs whose pages are PhotoViews. Each page is inflated per position and filled
 * through the shared ImageLoader. The banner registers itself as each page's close listener, so a
 * close request from any page ends the hosting Activity.
 */
package com.velterix.view.sliding;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.flyco.banner.widget.BaseIndicaorBanner;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.photoview.PhotoView;
import com.velterix.photoview.PhotoViewCallbacks;

public class ThumbsImageBanner extends BaseIndicaorBanner<String, ThumbsImageBanner> implements PhotoViewCallbacks.OnCloseClickListener{
	
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public ThumbsImageBanner(Context context) {
		this(context, null, 0);
	}

	public ThumbsImageBanner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ThumbsImageBanner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public View onCreateItemView(int position) {
		View itemView = View.inflate(context, R.layout.design_thumbs_viewflow_item, null);
		PhotoView imageView = (PhotoView) itemView.findViewById(R.id.design_thumbs_viewflow_item_image);
		String url = list.get(position);
		imageLoader.displayImage(url, imageView,MyApplication.displayOptionsAlt);
		imageView.setOnCloseClickListener(this);
		return itemView;
	}

	/**
	 * Finishes the context only when it is an Activity; for any other context the close request
	 * does nothing.
	 */
	@Override
	public void onCloseRequested() {
		if(context instanceof Activity){
			((Activity) context).finish();
		}
	}

}
