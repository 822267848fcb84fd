// Plain stand-in for the WeChat SDK's WXMediaMessage: a shared message around one web page.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}
}
