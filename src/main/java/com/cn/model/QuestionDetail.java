package com.cn.model;

import com.cn.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question as Faq/detail returns it: the asking student, the text, the time, the status and the
 * videos attached to it.
 */
public class QuestionDetail {
	private String studentName;
	private String studentAvatar;
	private String content;
	private Date createTime;
	private int status;
	private List<Video> videoList = new ArrayList<Video>();

	public String getStudentName() {
		return studentName;
	}

	public String getStudentAvatar() {
		return studentAvatar;
	}

	public String getContent() {
		return content;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}

	public List<Video> getVideoList() {
		return videoList;
	}

	/**
	 * Keys "student_name", "student_avatar", "content", "create_time" (ms), "status" and the array
	 * "videos" (Video objects). Returns null when one is missing.
	 */
	public static QuestionDetail parseFromJSON(JSONObject obj) {
		QuestionDetail detail;
		try {
			detail = new QuestionDetail();
			detail.studentName = obj.getString("student_name");
			detail.studentAvatar = obj.getString("student_avatar");
			detail.content = obj.getString("content");
			detail.createTime = new Date(obj.getLong("create_time"));
			detail.status = obj.getInt("status");
			// "videos" is required. An empty array gives an empty list, but a missing one nulls
			// the whole detail.
			JSONArray videos = obj.getJSONArray("videos");
			for (int i = 0; i < videos.length(); i++) {
				// A non-object element throws and nulls the whole detail, unlike a video that only
				// parses to null.
				Video video = Video.parseFromJSON(videos.getJSONObject(i));
				// Videos that come back null are skipped, and the rest are kept in order.
				if (video != null) {
					detail.videoList.add(video);
				}
			}
		} catch (JSONException e) {
			Logger.e(e.getMessage());
			detail = null;
		}
		return detail;
	}
}
