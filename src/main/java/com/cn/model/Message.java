package com.cn.model;

import com.cn.utils.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * A message to the user ("uid") from the server, with the link it opens ("action": a
 * cainiaoyundong:// link or an http address). Stored via DataSupport by the polling service.
 */
public class Message extends DataSupport {

	/**
	 * msgId is the server's "id", kept apart from the row id DataSupport assigns.
	 */
	private int msgId;

	private int userId;

	private String title;

	private String content;

	private String action;

	private Date createTime;

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Required keys are "id", "uid", "content" and "create_time" (epoch milliseconds); the item
	 * becomes null if one is missing. "title" and "action" stay null when absent.
	 */
	public static Message parseFromJSON(JSONObject obj) {
		Message item = new Message();
		try {
			item.setMsgId(obj.getInt("id"));
			item.setUserId(obj.getInt("uid"));
			item.setContent(obj.getString("content"));
			// "create_time" is epoch milliseconds. A value in seconds, such as 1500000000, would
			// land in January 1970.
			item.setCreateTime(new Date(obj.getLong("create_time")));
			// Absent or JSON-null "title" and "action" leave those fields null, so callers must
			// handle null before opening the action.
			if (!obj.isNull("title")) {
				item.setTitle(obj.getString("title"));
			}
			if (!obj.isNull("action")) {
				item.setAction(obj.getString("action"));
			}
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			// A missing required key drops the message, and the caller gets null.
			item = null;
		}
		return item;
	}
}
