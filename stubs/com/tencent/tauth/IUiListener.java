// Stand-in for the QQ SDK's callback interface (sign-in/share service, not served).
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
