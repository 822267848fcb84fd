package com.cn.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked Uri (image or video) into a file path that can be uploaded.
 */
public class UriHelper {

	/**
	 * file:// gives its path; content:// gives the media "_data" column when the provider has one,
	 * else the stream is copied into the cache directory and that copy's path is returned.
	 * Returns null when the Uri cannot be read.
	 */
	public static String getImageAbsolutePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// A provider without a "_data" column returns null or throws. Either way the method
			// falls through to copying the stream.
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				// A recorded path whose file no longer exists also falls through to the copy.
				if (path != null && new File(path).exists()) {
					return path;
				}
			}
		} catch (Exception e) {
			Logger.e(uri.toString(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			// Every call makes a new temp file with the prefix "pick". Nothing here deletes it, so
			// copies build up in the cache directory.
			File file = File.createTempFile("pick", null, context.getCacheDir());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			Logger.e(uri.toString(), e);
			return null;
		}
	}
}
