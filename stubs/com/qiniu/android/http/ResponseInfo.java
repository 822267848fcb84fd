// Stand-in for the Qiniu SDK's upload result: the HTTP status of the upload to the backend replacement.
package com.qiniu.android.http;

public final class ResponseInfo {
	public final int statusCode;
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}

	public boolean isOK() {
		return statusCode == 200 && error == null;
	}

	@Override
	public String toString() {
		return "{statusCode:" + statusCode + ", error:" + error + "}";
	}
}
