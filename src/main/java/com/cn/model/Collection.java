/*
 * Turns one collected-video JSON object into a Serializable Collection through parseFromJSON; the
 * fields have getters only, so parseFromJSON is the only way to fill them.
 */
package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏的一条视频(VideoRecord/collection 分组中的一项)
 */
public class Collection implements Serializable {

	private static final long serialVersionUID = -4131503927650021487L;

	private int collectionId;

	private String title;

	private String thumbnailUrl;

	private String videoUrl;

	public int getCollectionId() {
		return collectionId;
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

	/**
	 * Returns null when "id", "video_image" or "video_file" is missing; "title" defaults to "".
	 */
	public static Collection parseFromJSON(JSONObject obj) {
		Collection item = new Collection();
		try {
			item.collectionId = obj.getInt("id");
			// optString gives "" when "title" is absent, so a missing title never makes the item
			// null.
			item.title = obj.optString("title");
			item.thumbnailUrl = obj.getString("video_image");
			item.videoUrl = obj.getString("video_file");
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			// Any failure nulls the whole item, so a half-filled Collection never leaves this
			// method.
			item = null;
		}
		return item;
	}
}
