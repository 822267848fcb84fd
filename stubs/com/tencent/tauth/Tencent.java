// Plain stand-in for the QQ SDK entry point: there is no QQ client here, so every share request reports an error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "未安装QQ，无法分享", null));
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "未安装QQ，无法分享", null));
	}
}
