package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A coach as the server's user objects describe one (Faq/coach, User/getUser, User/index,
 * UserCoach/home, ...). coachId is the coach's user id. Passed between screens as a Serializable.
 */
public class Coach implements Serializable {

	private static final long serialVersionUID = 3216597435121459870L;

	private int coachId;
	private String userName;
	/** The real name of the coach profile, or the user name when none is set. */
	private String nickName;
	private String title;
	private String signature;
	private String avatar;
	/** 0 female, 1 male */
	private int sex;
	private String address;
	private String skill;
	private String profile;
	private int categoryId;
	private String categoryName;
	/** Price of service 1 (技能指导和诊断) */
	private double price1;
	/** Price of service 2 (训练点评) */
	private double price2;

	public int getCoachId() {
		return coachId;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getTitle() {
		return title;
	}

	public String getSignature() {
		return signature;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getSex() {
		return sex;
	}

	public String getAddress() {
		return address;
	}

	public String getSkill() {
		return skill;
	}

	public String getProfile() {
		return profile;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public double getPrice1() {
		return price1;
	}

	public double getPrice2() {
		return price2;
	}

	/**
	 * "uid" is required; the other keys are optional. Returns null when "uid" is missing.
	 */
	public static Coach parseFromJSON(JSONObject obj) {
		Coach coach;
		try {
			coach = new Coach();
			coach.coachId = obj.getInt("uid");
			coach.userName = obj.optString("uname");
			coach.nickName = obj.optString("true_name");
			// optString gives "" for a missing key, so an absent or empty "true_name" falls back
			// to "nickname", then to "uname". For example, {"uid":5,"uname":"li"} gives "li".
			if (coach.nickName.length() == 0) {
				coach.nickName = obj.optString("nickname", coach.userName);
			}
			coach.title = obj.optString("title");
			coach.signature = obj.optString("signature");
			coach.avatar = obj.optString("avatar");
			// A missing "gender" reads as 0, the same as female.
			coach.sex = obj.optInt("gender");
			coach.address = obj.optString("address");
			coach.skill = obj.optString("skill");
			coach.profile = obj.optString("profile");
			// A missing "category_id" gives 0, the id Category uses for "全部".
			coach.categoryId = obj.optInt("category_id");
			coach.categoryName = obj.optString("category_name");
			// The coach's Q&A price ("price") is the price of service 1.
			coach.price1 = obj.optDouble("price", 0);
			// Defaults to 0 when "price2" is absent or not numeric.
			coach.price2 = obj.optDouble("price2", 0);
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			// Only "uid" can throw here. The opt calls return defaults instead.
			coach = null;
		}
		return coach;
	}
}
