package com.cn.model;

import com.cn.utils.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a question thread (Faq/reply). from: 0 the student, 1 the coach. type: 0 text,
 * 1 picture (content is its URL), 2 voice (voiceUrl), 3 video (videoThumbnailUrl, videoUrl).
 */
public class Reply {
	private int from;
	private int type;
	private String content;
	private String userName;
	private String avatar;
	private Date createTime;
	private String voiceUrl;
	private String videoThumbnailUrl;
	private String videoUrl;

	public int getFrom() {
		return from;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public String getVideoThumbnailUrl() {
		return videoThumbnailUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	/**
	 * Keys "from", "type", "content", "uname", "avatar", "create_time" (ms) are required; "voice",
	 * "video_image" and "video_file" are optional. Returns null when a required key is missing.
	 */
	public static Reply parseFromJSON(JSONObject obj) {
		Reply item;
		try {
			item = new Reply();
			// from and type are kept as raw ints. Values outside the ones listed above pass
			// through unchecked.
			item.from = obj.getInt("from");
			item.type = obj.getInt("type");
			item.content = obj.getString("content");
			item.userName = obj.getString("uname");
			item.avatar = obj.getString("avatar");
			// "create_time" is taken as milliseconds. A value in seconds, such as 1500000000,
			// would land about 17 days after the epoch.
			item.createTime = new Date(obj.getLong("create_time"));
			// optString gives "" for an absent key, so test these three URLs with isEmpty(), not
			// against null.
			item.voiceUrl = obj.optString("voice");
			item.videoThumbnailUrl = obj.optString("video_image");
			item.videoUrl = obj.optString("video_file");
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			item = null;
		}
		return item;
	}
}
