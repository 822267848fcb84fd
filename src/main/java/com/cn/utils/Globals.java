/*
 * Static helpers that read strings and display metrics through CnApplication's instance. They add
 * the action name to request parameters, turn a bitmap into JPEG bytes and text into a QR bitmap,
 * and format dates, durations, question states and ratings as text.
 */
package com.cn.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cn.CnApplication;
import com.cn.ui.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 全局工具方法
 */
public class Globals {

	/**
	 * Form key under which the action name ("User/login") travels to the server.
	 */
	private static final String ACTION_KEY = "s";

	public static String getResourceString(int resId) {
		return CnApplication.getInstance().getString(resId);
	}

	/**
	 * 把接口名称加入请求参数
	 */
	public static void putAction(String action, Map<String, String> paras) {
		// Replaces any action already stored under the same key.
		paras.put(ACTION_KEY, action);
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static int dp2px(int dp) {
		float density = CnApplication.getInstance().getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5 + 0.5 = 5.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 图片压缩为JPEG字节，失败返回null
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// JPEG quality 90. When compressing fails, the method returns before recycling the bitmap.
		if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
			return null;
		}
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	public static Bitmap createQRCode(String content, int size) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// BitMatrix.get takes (x, y); the pixels are stored row by row.
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 日期前缀："今天 "、"昨天 "，今年的 "MM-dd "，更早的 "yyyy-MM-dd "
	 */
	public static String getTimeText(Date date) {
		Calendar day = Calendar.getInstance();
		// Moves day back to local midnight today.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long t = date.getTime();
		// A date at or after midnight counts as today, future dates included.
		if (t >= day.getTimeInMillis()) {
			return "今天 ";
		}
		// The year is read before stepping back one day, so on 1 January a date from last year
		// gets the full yyyy-MM-dd form.
		int year = day.get(Calendar.YEAR);
		// Calendar.add rolls over month and year boundaries.
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (t >= day.getTimeInMillis()) {
			return "昨天 ";
		}
		day.setTime(date);
		String pattern = day.get(Calendar.YEAR) == year ? "MM-dd " : "yyyy-MM-dd ";
		return new SimpleDateFormat(pattern, Locale.CHINESE).format(date);
	}

	/**
	 * 视频时长（秒） → "mm:ss"
	 */
	public static String getTimeText(int seconds) {
		// 125 seconds gives "02:05". Minutes are not capped: 3600 gives "60:00".
		return String.format(Locale.CHINESE, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 聊天消息时间 "MM-dd HH:mm"
	 */
	public static String getChatTimeText(Date date) {
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE).format(date);
	}

	/**
	 * 问题状态：0 待付款，1 沟通中，2 待评价，3 已关闭
	 */
	public static String getQuestionStatus(int status) {
		switch (status) {
		case 0:
			return getResourceString(R.string.question_status_0);
		case 1:
			return getResourceString(R.string.question_status_1);
		case 2:
			return getResourceString(R.string.question_status_2);
		// Any status other than 0, 1 or 2 shows the text for status 3.
		default:
			return getResourceString(R.string.question_status_3);
		}
	}

	/**
	 * 评分（1-5）对应的文字
	 */
	public static String getRatingText(float rating) {
		int[] texts = { R.string.rating_text_1, R.string.rating_text_2, R.string.rating_text_3,
				R.string.rating_text_4, R.string.rating_text_5 };
		// Math.round rounds halves up (2.5 becomes 3). The result is clamped to 1–5, so 0 shows
		// the first text.
		int i = Math.round(rating);
		return getResourceString(texts[Math.max(1, Math.min(5, i)) - 1]);
	}
}
