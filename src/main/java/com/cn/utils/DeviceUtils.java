/*
 * Tells whether the device maker's name contains "zte", ignoring case.
 */
package com.cn.utils;

import android.os.Build;

/**
 * 设备判断
 */
public class DeviceUtils {

	/**
	 * 中兴手机（外置存储卡路径为 /sdcard-ext/）
	 */
	public static boolean isZte() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("zte");
	}
}
