package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * A video file with its thumbnail, plus the id of the record it belongs to. Stored via DataSupport
 * and Serializable.
 */
public class Video extends DataSupport implements Serializable {

	private static final long serialVersionUID = -6520472832089512394L;

	private int videoId;

	private String thumbnailUrl;

	private String videoUrl;

	private int recordId;

	/**
	 * @return the videoId
	 */
	public int getVideoId() {
		return videoId;
	}

	/**
	 * @param videoId
	 *            the videoId to set
	 */
	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	/**
	 * @return the thumbnailUrl
	 */
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/**
	 * @param thumbnailUrl
	 *            the thumbnailUrl to set
	 */
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * @return the videoUrl
	 */
	public String getVideoUrl() {
		return videoUrl;
	}

	/**
	 * @param videoUrl
	 *            the videoUrl to set
	 */
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	/**
	 * @return the recordId
	 */
	public int getRecordId() {
		return recordId;
	}

	/**
	 * @param recordId
	 *            the recordId to set
	 */
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	/**
	 * Returns null if "id", "video_image" or "video_file" is missing or not convertible.
	 * "record_id" is optional, and without it recordId stays 0. So 0 means "no record" only as
	 * long as real record ids are never 0.
	 */
	public static Video parseFromJSON(JSONObject obj) {
		Video video;
		try {
			video = new Video();
			video.setVideoId(obj.getInt("id"));
			video.setThumbnailUrl(obj.getString("video_image"));
			video.setVideoUrl(obj.getString("video_file"));
			// isNull treats an absent key and JSON null the same, and getInt is skipped in both
			// cases, so no exception is thrown for them.
			if (!obj.isNull("record_id")) {
				video.setRecordId(obj.getInt("record_id"));
			}
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			video = null;
		}
		return video;
	}
}
