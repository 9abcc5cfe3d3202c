/*
 * Shows a fixed introduction on a static screen whose only control, a back button, closes the
 * activity.
 */
package com.velterix.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velterix.common.BaseActivity;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;

public class IntroduceActivity extends BaseActivity {
	private ImageButton backButton;
	private TextView contentText;
	private String introText = "\t\t\t\t晨光数码工作室拥有自主研发、国内领先的三维仿真引擎Kee3D。致力于将三维技术普及到千家万户，针对家居行业研发出多款适用产品：一点美家、Kee3D场景浏览器、KeeBuilder 室内设计编辑器、晨光O2O平台等。\n\n" +
			"\t\t\t\t用户可以通过我们的产品免费快速的获取家居DIY设计方案、家居/建材选型、生成施工图纸等；设计、互联网平台、开发商、家居/建材或服务等相关商家可以通过我们的产品，快速实现3D服务对接，更好更有效的为用户提供触手可及、所见即所得的虚拟现实交互服务。";
	
	private void initViews(){
		backButton = (ImageButton) findViewById(R.id.introduce_back);
		contentText = (TextView) findViewById(R.id.introduce_content);
		
		// The text uses tab characters to indent each paragraph and passes through
		// AppUtils.toHalfWidth before it is displayed.
		contentText.setText(AppUtils.toHalfWidth(introText));
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
        initViews();
	}
}
