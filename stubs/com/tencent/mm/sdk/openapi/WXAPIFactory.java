// Plain stand-in for the WeChat SDK's WXAPIFactory: there is no WeChat client here, so a share request is only logged and reported as not sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				WXWebpageObject page = req.message.mediaObject;
				Log.i("WXAPI", "no WeChat client, not sent: scene=" + req.scene + " url=" + page.webpageUrl
						+ " title=" + req.message.title);
				return false;
			}
		};
	}
}
