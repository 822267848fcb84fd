package com.cn.model;

import com.cn.utils.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of Faq/index. userName and avatar are the other party's: the coach for the student who
 * asked, the student for the coach. status: 0 unpaid, 1 open, 2 closed, 3 rated.
 */
public class Question {
	private int questionId;
	private String userName;
	private String avatar;
	private String content;
	private Date createTime;
	private int status;

	public int getQuestionId() {
		return questionId;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Keys "id", "status", "uname", "avatar", "content", "create_time" (ms). Returns null when one
	 * is missing.
	 */
	public static Question parseFromJSON(JSONObject obj) {
		Question item;
		try {
			item = new Question();
			item.questionId = obj.getInt("id");
			// Any int is accepted. Nothing checks that status is 0 to 3.
			item.status = obj.getInt("status");
			item.userName = obj.getString("uname");
			// "avatar" is required here, so a row without it is dropped. In Evaluation it is
			// optional.
			item.avatar = obj.getString("avatar");
			item.content = obj.getString("content");
			// Milliseconds since the epoch. A value in seconds would land in 1970.
			item.createTime = new Date(obj.getLong("create_time"));
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			item = null;
		}
		return item;
	}
}
