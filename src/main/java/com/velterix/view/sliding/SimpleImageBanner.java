/*
 * Banner whose items are image URLs: for the requested position it inflates one page layout and
 * gives that position's URL to the shared ImageLoader, which loads it into the page's ImageView
 * with the app-wide display options.
 */
package com.velterix.view.sliding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.flyco.banner.widget.BaseIndicaorBanner;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;

public class SimpleImageBanner extends BaseIndicaorBanner<String, SimpleImageBanner> {

    private ImageLoader imageLoader = ImageLoader.getInstance();

    public SimpleImageBanner(Context context) {
        this(context, null, 0);
    }

    public SimpleImageBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleImageBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View onCreateItemView(int position) {
        // A fresh page view is inflated on every call, with no reuse of earlier pages.
        View itemView = View.inflate(context, R.layout.designinfo_viewpager_list, null);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.designinfo_viewpager_image);
        String url = list.get(position);
        imageLoader.displayImage(url, imageView,MyApplication.displayOptionsAlt);

        return itemView;
    }

}
