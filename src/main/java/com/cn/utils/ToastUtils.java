package com.cn.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cn.CnApplication;

/**
 * Toasts on the application context; a call from another thread is posted to the main thread.
 */
public class ToastUtils {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void showToast(final String text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// The application context lets this be called after the calling screen has finished.
			Toast.makeText(CnApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					// This now runs on the main looper, so the recursive call takes the first
					// branch.
					showToast(text);
				}
			});
		}
	}

	public static void showToast(int resId) {
		showToast(Globals.getResourceString(resId));
	}
}
