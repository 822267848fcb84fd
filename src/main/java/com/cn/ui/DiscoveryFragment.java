/*
 * Shows a web page in the Discovery tab: createView builds a title bar with a hidden left slot and
 * a JavaScript-enabled WebView, and lazyLoad later loads the discovery address into that view.
 */
package com.cn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.utils.Globals;
import com.cn.model.UrlConfig;
import com.cn.ui.controls.HomeBaseFragment;

/**
 * The Discovery tab: the server's discovery page, loaded the first time the tab is shown.
 */
public class DiscoveryFragment extends HomeBaseFragment {
	private WebView webView;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.discovery_fragment, container, false);
		LinearLayout leftLayout = (LinearLayout) root.findViewById(R.id.title_left);
		leftLayout.setVisibility(View.INVISIBLE);
		TextView titleView = (TextView) root.findViewById(R.id.title_center);
		titleView.setText(Globals.getResourceString(R.string.home_btn_faxian));
		// lazyLoad reads this field, so it must run only after createView has set it.
		webView = (WebView) root.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());
		return root;
	}

	@Override
	protected void lazyLoad() {
		webView.loadUrl(UrlConfig.DISCOVERY_WEB_URL);
	}

	@Override
	public void loginStateChange() {
		// The page is the same for guests and users.
	}
}
