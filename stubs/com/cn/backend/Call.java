// Backend replacement: one request as an action sees it (form fields, the caller's account).
package com.cn.backend;

import java.util.Map;

public final class Call {
	private final Map<String, String> fields;
	private final Accounts accounts;
	String msg = "ok";

	Call(Map<String, String> fields, Accounts accounts) {
		this.fields = fields;
		this.accounts = accounts;
	}

	/** A form field, or null. */
	public String get(String key) {
		return fields.get(key);
	}

	public String get(String key, String def) {
		String v = fields.get(key);
		return v == null ? def : v;
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(fields.get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The account of access_token, or Failure("请先登录"). */
	public Account user() throws Failure {
		Account a = userOrNull();
		if (a == null)
			throw new Failure("请先登录");
		return a;
	}

	public Account userOrNull() {
		return accounts.byToken(get("access_token"));
	}

	/** The reply's "msg" on success (default "ok"); the app toasts it on many screens. */
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
