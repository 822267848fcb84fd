package com.cn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one web page: extra "com.cn.model.Web_View_Load_Url" is the address, extra "title" the
 * text of the title bar. Links open inside the same view.
 */
public class SimpleWebActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_web);
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		// A missing "title" extra leaves the title bar empty.
		titleCenter.setText(getIntent().getStringExtra("title"));
		LinearLayout titleLeft = (LinearLayout) findViewById(R.id.title_left);
		titleLeft.setOnClickListener(this);

		WebView webView = (WebView) findViewById(R.id.webView);
		// Without a WebViewClient, a tapped link would open outside this activity.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("com.cn.model.Web_View_Load_Url"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		}
	}
}
