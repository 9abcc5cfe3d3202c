/*
 * Displays the registration rules from a bundled HTML asset in a WebView, with a back button that
 * closes the screen.
 */
package com.velterix.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.velterix.scene3d.R;

public class RegistRuleActivity extends Activity {

	private WebView webView;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_regist_rule);

		this.webView = ((WebView) findViewById(R.id.webView1));
		this.backButton = ((ImageButton)findViewById(R.id.regist_rule_back));
		this.webView.loadUrl("file:///android_asset/regist_rule.html");
		
		this.backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}

}
