package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * A rating with its text, tied to a user ("uid") and a question ("faq_id"). Stored via DataSupport
 * and Serializable.
 */
public class Evaluation extends DataSupport implements Serializable {

	private static final long serialVersionUID = -5569265873153566215L;

	private int evaluationId;

	private int userId;

	private int questionId;

	private String userName;

	private String avatar;

	private String content;

	private String questionContent;

	private float rating;

	private Date crateTime;

	/**
	 * @return the evaluationId
	 */
	public int getEvaluationId() {
		return evaluationId;
	}

	/**
	 * @param evaluationId
	 *            the evaluationId to set
	 */
	public void setEvaluationId(int evaluationId) {
		this.evaluationId = evaluationId;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the questionId
	 */
	public int getQuestionId() {
		return questionId;
	}

	/**
	 * @param questionId
	 *            the questionId to set
	 */
	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the avatar
	 */
	public String getAvatar() {
		return avatar;
	}

	/**
	 * @param avatar
	 *            the avatar to set
	 */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the questionContent
	 */
	public String getQuestionContent() {
		return questionContent;
	}

	/**
	 * @param questionContent
	 *            the questionContent to set
	 */
	public void setQuestionContent(String questionContent) {
		this.questionContent = questionContent;
	}

	/**
	 * @return the rating
	 */
	public float getRating() {
		return rating;
	}

	/**
	 * @param rating
	 *            the rating to set
	 */
	public void setRating(float rating) {
		this.rating = rating;
	}

	/**
	 * @return the crateTime
	 */
	public Date getCrateTime() {
		return crateTime;
	}

	/**
	 * @param crateTime
	 *            the crateTime to set
	 */
	public void setCrateTime(Date crateTime) {
		this.crateTime = crateTime;
	}

	/**
	 * Required keys are "uid", "faq_id", "content", "create_time" and "rating". If any is missing
	 * or of the wrong type, the whole item becomes null. The optional keys "id", "uname", "avatar"
	 * and "faq_content" keep their defaults (0 or null) when absent or null.
	 */
	public static Evaluation parseFromJSON(JSONObject obj) {
		Evaluation item = new Evaluation();
		try {
			// Without "id", evaluationId stays 0. Code that tells records apart by this id should
			// not rely on it for such items.
			if (!obj.isNull("id")) {
				item.setEvaluationId(obj.getInt("id"));
			}
			item.setUserId(obj.getInt("uid"));
			item.setQuestionId(obj.getInt("faq_id"));
			if (!obj.isNull("uname")) {
				item.setUserName(obj.getString("uname"));
			}
			if (!obj.isNull("avatar")) {
				item.setAvatar(obj.getString("avatar"));
			}
			item.setContent(obj.getString("content"));
			if (!obj.isNull("faq_content")) {
				item.setQuestionContent(obj.getString("faq_content"));
			}
			Calendar cal = Calendar.getInstance();
			// "create_time" is read as epoch milliseconds. A value in seconds, such as 1500000000,
			// would land in January 1970. Calendar.getInstance only supplies the default zone, and
			// the instant is unchanged.
			cal.setTimeInMillis(obj.getLong("create_time"));
			item.setCrateTime(cal.getTime());
			// JSON numbers are read as double and narrowed to float, so a rating like 4.5 is kept
			// exactly.
			item.setRating((float) obj.getDouble("rating"));
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			item = null;
		}
		return item;
	}
}
