/*
 * Sends a web page link with title, description and an optional thumbnail to WeChat, either to a
 * chat or to the moments feed. getInstance lazily creates one shared instance and, on first
 * creation, registers the app id with the SDK through doInit, whose init flag keeps that to a
 * single run. share creates its own API handle on each call, builds the page message and sends it
 * with a time-based transaction tag.
 */
package com.cn.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cn.CnApplication;
import com.cn.utils.Globals;
import com.cn.utils.Logger;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;

public class WeixinShare {
	private boolean init = false;
	private static String APP_ID = "YOUR_WECHAT_APP_ID";
	
	private static WeixinShare instance;
	
	
	
	private void doInit() {
		if( init == false )  {
			IWXAPI api = WXAPIFactory.createWXAPI( CnApplication.getInstance().getApplicationContext(), APP_ID, true);
			api.registerApp(APP_ID);
			init = true;
		}
	}
	
	public void share(String url, String title ,String body ,String imageUrl,boolean scene) {
		IWXAPI api = WXAPIFactory.createWXAPI(CnApplication.getInstance().getApplicationContext(), APP_ID);
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = url    ;
		WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = title;
		msg.description = body ;
		// If the file at imageUrl can't be decoded, thumb is null and the message is sent without
		// thumbData.
		Bitmap thumb = BitmapFactory.decodeFile(imageUrl);
		Logger.e(imageUrl);
		File thumbFile = new File(imageUrl);
		if (thumbFile.exists()) {
			Logger.e("simple33333");
		}
		
		
		if (thumb != null) {
			msg.thumbData = Globals.bmpToByteArray(thumb, true);
			Logger.e(msg.thumbData.length+"");
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// 1: 朋友圈, 0: 会话
		req.scene  =  scene ? 1 : 0;
		api.sendReq(req);
		Logger.e("simple12111");
		
	}
	
	private String buildTransaction(final String type) {
		// For example, type "webpage" at millis 1000 gives "webpage1000"; a null type gives just
		// "1000".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public static WeixinShare getInstance() {
		if (null == instance) {
			instance = new WeixinShare();
			instance.doInit();
			
		}
		return instance;
	}
}
