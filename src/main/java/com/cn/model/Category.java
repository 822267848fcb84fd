/*
 * Turns a category JSON object into a Category through parseFromJSON; extending DataSupport lets
 * LitePal store the result as a row, and Serializable lets it be passed whole.
 */
package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 运动分类（VideoCategory/coach），id 0 为"全部"。
 */
public class Category extends DataSupport implements Serializable {

	private static final long serialVersionUID = -2719035385208531736L;

	private int categoryId;
	private String categoryName;
	private String imageUrl;

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Needs "id" and "name"; a missing one throws JSONException, which is logged and turns the
	 * result into null, so callers must check for null.
	 */
	public static Category parseFromJSON(JSONObject obj) {
		Category item = new Category();
		try {
			item.setCategoryId(obj.getInt("id"));
			item.setCategoryName(obj.getString("name"));
			// isNull is true both for an absent key and for a JSON null, so either case leaves
			// imageUrl null instead of reading a string.
			if (!obj.isNull("image")) {
				item.setImageUrl(obj.getString("image"));
			}
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			item = null;
		}
		return item;
	}
}
