/*
 * Schedules and cancels the repeating AlarmManager alarm that starts PollingService. Both methods
 * build the same intent (same class, action and request code 0), so the PendingIntent in
 * stopPollingService matches the one scheduled by startPollingService.
 */
package com.cn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cn.utils.Logger;

public class PollingUtils {
	/**
	 * 开启轮询服务
	 * @param context
	 * @param seconds 轮询间隔(秒)
	 */
	public static void startPollingService(Context context, int seconds) {
		Logger.i("Polling Service Start");
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PollingService.class);
		intent.setAction(PollingService.ACTION);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The trigger time is the current elapsed time, so the first poll fires right away.
		long triggerAtTime = SystemClock.elapsedRealtime();

		// ELAPSED_REALTIME does not wake a sleeping device; an interval of 60 seconds becomes
		// 60,000 ms.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime,seconds * 1000, pendingIntent);
	}
	
	/**
	 * 停止轮询服务
	 * @param context
	 */
	public static void stopPollingService(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PollingService.class);
		intent.setAction(PollingService.ACTION);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		manager.cancel(pendingIntent);
	}
}
