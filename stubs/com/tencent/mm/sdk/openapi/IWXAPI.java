// Plain stand-in for the WeChat SDK's IWXAPI: the handle the app registers and sends share requests through.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
