// Plain stand-in for the WeChat SDK's SendMessageToWX: the share request the app fills in.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		/** 0 chat, 1 moments */
		public int scene;
	}
}
