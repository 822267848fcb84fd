/*
 * Shows the about screen: onCreate sets the title text, then binds the back area and four row
 * buttons to one click handler. onClick dispatches on the view id: back finishes the activity, the
 * rating row only shows a toast, and the other rows open the welcome screen, a web page screen
 * loaded with the about URL and a title, or the feedback screen.
 */
package com.cn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.utils.Globals;
import com.cn.utils.ToastUtils;
import com.cn.model.UrlConfig;

/**
 * 关于界面
 *
 */
public class AboutActivity extends Activity implements View.OnClickListener{
	
	private LinearLayout titleLeft;

	
	
	private LinearLayout scoreBtn;
	
	private LinearLayout welcomeBtn;
	
	private LinearLayout featuresBtn;
	
	private LinearLayout helpBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);		
		
		TextView titleCenter = (TextView) this.findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.about_title));

		titleLeft = (LinearLayout) this.findViewById(R.id.title_left);
		
		
		scoreBtn = (LinearLayout) this.findViewById(R.id.about_sore_btn);
		
		welcomeBtn = (LinearLayout) this.findViewById(R.id.about_welcome_btn);
		
		featuresBtn = (LinearLayout) this.findViewById(R.id.about_features_btn);
		
		helpBtn = (LinearLayout) this.findViewById(R.id.about_help_btn);

		// All five views share this activity as their listener, so onClick tells them apart only
		// by view id.
		titleLeft.setOnClickListener(this);
		scoreBtn.setOnClickListener(this);
		welcomeBtn.setOnClickListener(this);
		featuresBtn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
			case R.id.title_left:
				finish();
				break;
			case R.id.about_sore_btn:
				ToastUtils.showToast("暂时不支持评价");
				break;
			case R.id.about_welcome_btn:
				intent = new Intent(this, WelcomeActivity.class);
				startActivity(intent);
				break;
			case R.id.about_features_btn:
				intent = new Intent(this, SimpleWebActivity.class);
				// The URL travels under this fully qualified key string, so the receiving screen
				// has to look it up with exactly the same string.
				intent.putExtra("com.cn.model.Web_View_Load_Url", UrlConfig.ABOUT_URL);
				intent.putExtra("title", "关于菜鸟");
				startActivity(intent);
				break;
			case R.id.about_help_btn:
				intent = new Intent(this, FeedbackActivity.class);
				startActivity(intent);
				break;
			
		}
	}
}
