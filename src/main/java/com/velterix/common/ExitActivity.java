package com.velterix.common;

import android.app.Activity;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.location.AppUtils;

/**
 * Started by the 3D scene as it closes. With extra "reset" it opens the current scene again (a
 * fresh start of the renderer); without it, it only closes.
 */
public class ExitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean reset = getIntent().getBooleanExtra("reset", false);
		MyApplication app = (MyApplication) getApplication();
		// Without a remembered scene, a reset only closes. The scene opens as a new activity while
		// this one finishes at once.
		if (reset && app.currentScene != null) {
			AppUtils.openScene(this, app.currentScene, ImageLoader.getInstance());
		}
		finish();
	}
}
