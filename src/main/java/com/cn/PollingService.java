/*
 * Runs one message poll each time the polling alarm starts the service. The poll happens on a new
 * thread and only while CnApplication reports a login. The thread posts a request for page 1 of
 * the user's messages. It finds the create time of the user's newest local message, saves each
 * received message that is newer, and shows a notification for each one. A single Notification
 * object, built in onCreate, is reused for every notify.
 */
package com.cn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cn.model.CnMessage;
import com.cn.model.Message;
import com.cn.model.UrlConfig;
import com.cn.ui.MessageCenterActivity;
import com.cn.ui.R;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.litepal.crud.DataSupport;

public class PollingService extends Service {
	
	/**
	 * Set as the intent action by PollingUtils, so start and stop build matching PendingIntents.
	 */
	public static final String ACTION = "com.cn.PollingService";

	private NotificationManager mManager;
    private Notification mNotification;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		initNotifiManager();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each alarm delivery starts its own thread, keeping the network and database work off the
		// main thread.
		new PollingThread().start();
	}

	private void initNotifiManager() {
		mManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "New Message";
		// Bitwise OR adds the default sound while keeping any other defaults already set.
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	private void showNotification() {
		mNotification.when = System.currentTimeMillis();
		Intent intent = new Intent(this, MessageCenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and flags 0, so repeated calls reuse the same PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		mNotification.setLatestEventInfo(this, this.getResources().getString(R.string.app_name),
				"You have new message!", pendingIntent);
		// Notification id 0 every time, so a new message replaces the earlier notification instead
		// of stacking.
		mManager.notify(0, mNotification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i("Polling Service destroy!!!!");
	}

	private class PollingThread extends Thread {
		@Override
		public void run() {
			if(CnApplication.getInstance().isLogin()){
				Logger.i("Polling Service Thread Starting: " + Calendar.getInstance().getTime().toString());
				Map<String, String> paras = new HashMap<String, String>();
				Globals.putAction("Message/index",paras);
				paras.put("page", "1");
				CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
				if(msg.isSuccess()){
					Logger.e(msg.toString());
					long lastMsgTime = 0;
					// Takes the user's message with the highest msgId. If there is none,
					// lastMsgTime stays 0 and every parsed message counts as new.
					List<Message> localMsgList = DataSupport.where("userId=?", String.valueOf(CnApplication.getInstance().getCurrentUser().getUserId())).order("msgId desc").limit(1).find(Message.class);
					if(localMsgList.size() > 0)
						lastMsgTime = localMsgList.get(0).getCreateTime().getTime();
					try {
						JSONArray jarr = new JSONArray(msg.getData());
						Message message;
						// The reply lists the newest first; it is walked oldest first, so each new
						// message passes the time check before lastMsgTime moves past it.
						for (int i = jarr.length() - 1; i >= 0; i--) {
							message = Message.parseFromJSON(jarr.getJSONObject(i));
							// Null results from parseFromJSON are skipped; a message whose time
							// equals lastMsgTime is not saved again.
							if(message != null && message.getCreateTime().getTime() > lastMsgTime){
								message.save();//新的消息
								showNotification();
								lastMsgTime = message.getCreateTime().getTime();
							}
							
						}
					} catch (JSONException e) {
						Logger.e(e.getMessage());
					}
					
					
				}else{
					Logger.e("Polling Service Thread Error" + msg.getMsg());
				}
	
				Logger.i("Polling Service Thread Ending" + Calendar.getInstance().getTime().toString());
			}else{
				Logger.i("no login, can't do polling service!");
			}
		}
	}
}
