package com.cn.model;

import com.cn.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the rating screen shows of a question (Faq/getInfo): its title, the amount paid and the
 * coach's avatar.
 */
public class QuestionRoatingInfo {
	private String title;
	private double pay;
	private String avatar;

	public String getTitle() {
		return title;
	}

	public double getPay() {
		return pay;
	}

	public String getAvatar() {
		return avatar;
	}

	/** Keys "title", "pay", "avatar". Returns null when one is missing. */
	public static QuestionRoatingInfo parseFromJSON(JSONObject obj) {
		QuestionRoatingInfo info;
		try {
			info = new QuestionRoatingInfo();
			info.title = obj.getString("title");
			// getDouble also accepts a numeric string such as "12.5". Any other value throws, and
			// the whole result becomes null.
			info.pay = obj.getDouble("pay");
			info.avatar = obj.getString("avatar");
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			info = null;
		}
		return info;
	}
}
