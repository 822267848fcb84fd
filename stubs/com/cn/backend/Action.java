// Backend replacement: one server action ("Controller/method"); returns the reply's data.
package com.cn.backend;

public interface Action {
	/** Returns a JSONObject, JSONArray or String (the reply's "data"), or null for {}. */
	Object handle(Call call) throws Exception;
}
