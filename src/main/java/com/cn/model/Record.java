/*
 * Parses one uploaded-video JSON object into a Serializable Record; there are getters only, so
 * parseFromJSON fills every field and returns null instead of a partial item.
 */
package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户上传的一条视频记录(VideoRecord/moment 分组中的一项)
 */
public class Record implements Serializable {

	private static final long serialVersionUID = 2978011356204318475L;

	private int recordId;

	private int videoId;

	private String title;

	private String thumbnailUrl;

	private String videoUrl;

	/** 时长(秒) */
	private int duration;

	public int getRecordId() {
		return recordId;
	}

	public int getVideoId() {
		return videoId;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Returns null when "id", "video_image" or "video_file" is missing. "video_id" defaults to the
	 * record id, "title" to "" and "duration" to 0.
	 */
	public static Record parseFromJSON(JSONObject obj) {
		Record item = new Record();
		try {
			item.recordId = obj.getInt("id");
			// isNull covers both an absent key and a JSON null. For example, {"id":7,...} with no
			// "video_id" gives videoId 7, so callers can always rely on videoId.
			item.videoId = obj.isNull("video_id") ? item.recordId : obj.getInt("video_id");
			item.title = obj.optString("title");
			item.thumbnailUrl = obj.getString("video_image");
			item.videoUrl = obj.getString("video_file");
			// optInt gives 0 when "duration" is absent or is not a number, so a missing duration
			// never nulls the record.
			item.duration = obj.optInt("duration");
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			item = null;
		}
		return item;
	}
}
