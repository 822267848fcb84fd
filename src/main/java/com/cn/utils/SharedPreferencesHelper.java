/*
 * Reads and writes typed values in one private preferences file, fetched through the application
 * instance on every call so callers need no Context. Each write commits synchronously, so the
 * change is on disk when the method returns, but the calling thread waits for the write.
 */
package com.cn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cn.CnApplication;

public class SharedPreferencesHelper {

	/**
	 * Name of the preferences file; changing it points every method at a different file and leaves
	 * values saved under the old name unread.
	 */
	private static String preferencesName = "CnPublicData";

	// 将字符串写入到文件
	public static void putString(String key, String value) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// Passing a null value removes the key instead of storing null.
		SharedPreferences.Editor ed = sp.edit().putString(key, value);
		ed.commit();
	}

	// 从文件中读取指定字符串变量
	public static String getString(String key, String defaultValue) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// defaultValue comes back only when the key is absent. A key written with another type,
		// for example by putInt, makes the read throw ClassCastException.
		String result = sp.getString(key, defaultValue);
		return result;

	}

	// 将整形变量强制写入到文件中去
	public static void putInt(String key, int value) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit().putInt(key, value);
		ed.commit();
	}

	// 从文件中读取整形变量
	public static int getInt(String key, int defaultValue) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// Same rules as getString: an absent key gives defaultValue, and a float or long stored
		// under the key throws ClassCastException.
		int result = sp.getInt(key, defaultValue);
		return result;
	}

	// 将布尔变量强制写入到文件中去
	public static void putBoolean(String key, boolean value) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit().putBoolean(key, value);
		ed.commit();
	}

	// 从文件中读取布尔变量
	public static boolean getBoolean(String key, boolean defaultValue) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		boolean result = sp.getBoolean(key, defaultValue);
		return result;
	}

	// 将浮点数强制写入到文件中去
	public static void putFloat(String key, float value) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit().putFloat(key, value);
		ed.commit();
	}

	// 从文件中读取浮点型变量
	public static float getFloat(String key, float defaultValue) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// Float and int are stored as separate types, so a key saved with putInt cannot be read
		// back here.
		float result = sp.getFloat(key, defaultValue);
		return result;
	}

	// 将长整型数写入到文件中去
	public static void putLong(String key, long value) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit().putLong(key, value);
		ed.commit();
	}

	// 从文件中读取长整型变量
	public static long getLong(String key, long defaultValue) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		long result = sp.getLong(key, defaultValue);
		return result;
	}

	// 清除指定项目
	public static void remove(String key) {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// Removing a key that is not stored leaves the file unchanged.
		SharedPreferences.Editor ed = sp.edit().remove(key);
		ed.commit();
	}

	// 清除所有项目
	public static void clear() {
		SharedPreferences sp = CnApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// Empties only this preferences file; the app's other preference files keep their values.
		sp.edit().clear().commit();
	}

}
