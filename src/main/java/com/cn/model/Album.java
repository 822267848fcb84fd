package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video album of a user. Comes from VideoAlbum/index and VideoAlbum/show; albumId -1 is the
 * "add album" tile of the album grid.
 */
public class Album implements Serializable {

	private static final long serialVersionUID = 1L;

	private int albumId;

	private String albumTitle;

	private int userId;

	/** Up to 4 cover picture URLs (VideoAlbum/show "images"). */
	private List<String> imageList = new ArrayList<String>();

	public int getAlbumId() {
		return albumId;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Returns the live list, so adding to it changes this album.
	 */
	public List<String> getImageList() {
		return imageList;
	}

	/**
	 * Reads "id", "title", optional "user_id" (else the given userId) and optional "images";
	 * null when "id" or "title" is missing.
	 */
	public static Album parseFromJSON(JSONObject obj, int userId) {
		Album item = new Album();
		try {
			item.setAlbumId(obj.getInt("id"));
			item.setAlbumTitle(obj.getString("title"));
			// Absent or JSON-null "user_id" falls back to the caller's userId, so
			// {"id":2,"title":"A"} with userId 9 gives userId 9.
			item.setUserId(obj.isNull("user_id") ? userId : obj.getInt("user_id"));
			JSONArray images = obj.optJSONArray("images");
			// "images" is optional. When it is absent the list stays empty rather than null.
			for (int i = 0; images != null && i < images.length(); i++) {
				item.imageList.add(images.getString(i));
			}
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			// Any failure discards the whole album, even after some images were already added.
			item = null;
		}
		return item;
	}
}
