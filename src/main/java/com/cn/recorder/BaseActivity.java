/*
 * Gives subclasses one reused ProgressDialog: showProgress creates or retitles it and shows it,
 * hideProgress dismisses it, and setProgressMessage changes its text on the UI thread.
 */
package com.cn.recorder;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 带进度对话框的基础Activity
 */
public class BaseActivity extends Activity {

	private ProgressDialog progressDialog;

	public void showProgress(String title, String message) {
		// Created only on first use, so later calls reuse the same dialog and just replace its
		// title and message.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 更新进度文字，可在任意线程调用
	 */
	public void setProgressMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.setMessage(message);
				}
			}
		});
	}
}
