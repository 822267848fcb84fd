/*
 * Maps a user JSON object into a User that LitePal can store and that screens can pass as a
 * Serializable. parseFromJSON fills every field except favorName, which stays null until its
 * setter is called. The text fields go through text(), so an absent or JSON-null key becomes null
 * rather than "". The two ints fall back to fixed defaults.
 */
package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 用户（学员 roleId 1，教练 roleId 2），本地保存当前登录的用户；favorName 只在本地由运动分类名称拼成。
 */
public class User extends DataSupport implements Serializable {

	private static final long serialVersionUID = 4160357243365385041L;

	private int userId;
	private int roleId;
	private String nickName;
	private String title;
	private String signature;
	private String avatar;
	private int gender;
	private String city;
	private String email;
	private String mobile;
	private String qq;
	private String favor;
	private String favorName;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getFavor() {
		return favor;
	}

	public void setFavor(String favor) {
		this.favor = favor;
	}

	public String getFavorName() {
		return favorName;
	}

	public void setFavorName(String favorName) {
		this.favorName = favorName;
	}

	/**
	 * "uid"（或 "id"）必有，其余可缺；出错返回null
	 */
	public static User parseFromJSON(JSONObject obj) {
		User item = new User();
		try {
			// Reads "uid" when it is present and non-null, otherwise "id". If neither exists,
			// getInt throws and the result is null. For example, {"id":5} gives userId 5.
			item.setUserId(obj.isNull("uid") ? obj.getInt("id") : obj.getInt("uid"));
			// A missing role_id counts as 1, so a user without a role is treated as a student.
			item.setRoleId(obj.optInt("role_id", 1));
			item.setNickName(text(obj, "nickname"));
			item.setTitle(text(obj, "title"));
			item.setSignature(text(obj, "signature"));
			item.setAvatar(text(obj, "avatar"));
			// Gives -1 when "gender" is absent, so callers can tell an unknown gender from a real
			// value.
			item.setGender(obj.optInt("gender", -1));
			item.setCity(text(obj, "city"));
			item.setEmail(text(obj, "email"));
			item.setMobile(text(obj, "mobile"));
			item.setQq(text(obj, "qq"));
			item.setFavor(text(obj, "favor"));
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			item = null;
		}
		return item;
	}

	/**
	 * Unlike optString, which gives "" for an absent key, this returns null for an absent or
	 * JSON-null key. getString turns a number into text, so a numeric qq 12345 becomes "12345".
	 */
	private static String text(JSONObject obj, String key) throws JSONException {
		return obj.isNull(key) ? null : obj.getString(key);
	}
}
