/*
 * Holds one process-wide video cache directory path; initialize creates that directory and any
 * missing parents, and does nothing while no path is set.
 */
package com.cn.recorder;

import android.content.Context;

import java.io.File;

/**
 * 视频拍摄的全局设置：视频缓存目录
 */
public class VCamera {

	private static String videoCachePath;

	public static void setVideoCachePath(String path) {
		videoCachePath = path;
	}

	public static String getVideoCachePath() {
		return videoCachePath;
	}

	/**
	 * 初始化：建立缓存目录
	 */
	public static void initialize(Context context) {
		if (videoCachePath != null) {
			new File(videoCachePath).mkdirs();
		}
	}
}
