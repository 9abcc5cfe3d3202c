/*
 * Starts TabMainActivity with the extra startFrom set to 0 and finishes at once, so the splash is
 * not left on the back stack.
 */
package com.velterix.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velterix.tab.TabMainActivity;

/**
 * The launcher: opens the tabs with startFrom=0 and closes.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, TabMainActivity.class);
		intent.putExtra("startFrom", 0);
		startActivity(intent);
		finish();
	}
}
