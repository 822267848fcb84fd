// Backend replacement: profile actions (profile fields, avatar upload and its confirmation) and feedback.
package com.cn.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ProfileActions {
	/** Feedback received, oldest first: "<user id>:<content>" (user id 0 when not logged in). */
	public static final List<String> feedback = new ArrayList<String>();
	/** Avatar keys handed out by User/uploadAvatar, to the account they belong to. */
	private static final Map<String, Account> avatarKeys = new HashMap<String, Account>();

	public static void register(final BackendServer s) {
		// User/UpdateInfo and User/updateInfo: names match case-insensitively, so one registration serves both
		s.on("User/UpdateInfo", c -> {
			Account a = c.user();
			String mobile = c.get("mobile", "").trim();
			if (!mobile.isEmpty()) {
				if (!mobile.matches("^[0-9]{11}$"))
					throw new Failure("手机号码格式不正确");
				Account other = s.accounts.byMobile(mobile);
				if (other != null && other != a)
					throw new Failure("该手机号已被使用");
				a.mobile = mobile;
			}
			if (c.get("gender") != null)
				a.gender = "0".equals(c.get("gender")) ? 0 : 1;
			// a field left empty keeps its value (UserRegist sends all four, filled or not)
			a.nickname = field(c, "nickname", a.nickname);
			a.title = field(c, "title", a.title);
			a.signature = field(c, "signature", a.signature);
			a.city = field(c, "city", a.city);
			a.qq = field(c, "qq", a.qq);
			a.email = field(c, "email", a.email);
			a.favor = field(c, "favor", a.favor);
			c.setMsg("保存成功");
			return null;
		});
		s.on("User/uploadAvatar", c -> {
			Account a = c.user();
			String key = "avatar/" + a.id + "-" + System.nanoTime() + ".jpg";
			synchronized (avatarKeys) {
				avatarKeys.put(key, a);
			}
			return new JSONObject().put("fileKey", key).put("upToken", s.files.newToken(key))
					.put("avatar", s.files.url(key));
		});
		s.on("User/uploadCallback", c -> {
			Account a = c.user();
			String key = c.get("fileKey", "");
			synchronized (avatarKeys) {
				if (avatarKeys.get(key) != a)
					throw new Failure("头像上传失败");
			}
			if (s.files.get(key) == null)
				throw new Failure("头像上传失败");
			a.avatar = s.files.url(key);
			c.setMsg("头像已更新");
			return null;
		});
		s.on("Feedback/add", c -> {
			String content = c.get("content", "").trim();
			if (content.isEmpty())
				throw new Failure("请输入些反馈吧");
			Account a = c.userOrNull();
			synchronized (feedback) {
				feedback.add((a == null ? 0 : a.id) + ":" + content);
			}
			c.setMsg("感谢您的反馈");
			return null;
		});
	}

	private static String field(Call c, String key, String old) {
		String v = c.get(key, "").trim();
		return v.isEmpty() ? old : v;
	}
}
