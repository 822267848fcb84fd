/*
 * Wraps android.util.Log so every error, info and debug message carries the same fixed tag; the
 * overloads taking a Throwable also log its stack trace.
 */
package com.cn.utils;

import android.util.Log;

public final class Logger {

	private static final String TAG = "[NoobSports]";
	public static final boolean IsDebug = true;//调试状态

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(String message, Throwable ex) {
		Log.e(TAG, message, ex);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void i(String message, Throwable ex) {
		Log.i(TAG, message, ex);
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void d(String message, Throwable ex) {
		Log.d(TAG, message, ex);
	}
}
