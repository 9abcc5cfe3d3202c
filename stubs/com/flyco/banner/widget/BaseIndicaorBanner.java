// Stand-in for the FlycoBanner widget com.flyco.banner.widget.BaseIndicaorBanner: the banner base that
// subclasses extend (the app draws its own "n/N" indicator).
package com.flyco.banner.widget;

import android.content.Context;
import android.util.AttributeSet;

public abstract class BaseIndicaorBanner<E, T extends BaseIndicaorBanner<E, T>> extends BaseBanner<E, T> {

	public BaseIndicaorBanner(Context context) {
		super(context);
	}

	public BaseIndicaorBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseIndicaorBanner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
