// Backend replacement: one user account (student role 1, coach role 2) as the server keeps it.
package com.cn.backend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Account {
	public int id;
	public int roleId;
	public String mobile, password, nickname, avatar = "", title = "", signature = "", city = "", email = "",
			qq = "", favor = "";
	public int gender = -1;
	/** Other areas' fields (coach profile, prices, ...); also sent in toJSON(). */
	public final Map<String, Object> extra = new LinkedHashMap<String, Object>();

	/** The user object the app's parsers read (User, Coach, Student). */
	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, Object> e : extra.entrySet())
			o.put(e.getKey(), e.getValue());
		o.put("id", id).put("uid", id).put("role_id", roleId);
		o.put("uname", nickname).put("nickname", nickname).put("mobile", mobile).put("avatar", avatar);
		o.put("title", title).put("signature", signature).put("city", city).put("email", email);
		o.put("qq", qq).put("favor", favor).put("gender", gender);
		return o;
	}
}
