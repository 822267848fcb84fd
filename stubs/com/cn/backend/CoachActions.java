// Backend replacement: coach search and profiles, coach-student links, and each user's messages.
package com.cn.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoachActions {
	/** The scheme of the message links MessageCenterActivity routes on. */
	public static final String SCHEME = "cainiaoyundong://";
	private static final int PAGE_SIZE = 20;
	private static final int HOT_COACHES = 5;
	private static final int HOME_VIDEOS = 4, HOME_RATINGS = 3;

	/** A student's link to a coach: asked for by the student, approved by the coach. */
	private static final class Link {
		int coach, student;
		boolean approved;
	}

	private static final List<Link> links = new ArrayList<Link>();
	/** All messages, oldest first. */
	private static final List<JSONObject> messages = new ArrayList<JSONObject>();
	private static long lastTime;

	public static void register(BackendServer s) {
		Accounts accounts = s.accounts;
		s.on("User/index", c -> {
			// the first load names the filter "cid", category taps "category_id"; 0 is every category
			int category = c.getInt("category_id", c.getInt("cid", 0));
			List<Account> list = new ArrayList<Account>();
			for (Account a : coaches(accounts))
				if (category == 0 || String.valueOf(category).equals(String.valueOf(a.extra.get("category_id"))))
					list.add(a);
			return users(page(list, c.getInt("page", 1)));
		});
		s.on("User/hotCoach", c -> {
			List<Account> list = coaches(accounts);
			return users(list.subList(0, Math.min(HOT_COACHES, list.size())));
		});
		s.on("UserCoach/home", c -> {
			Account a = accounts.byId(c.getInt("uid", 0));
			if (a == null || a.roleId != 2)
				throw new Failure("教练不存在");
			JSONArray videos = new JSONArray();
			synchronized (VideoActions.class) {
				List<VideoActions.Video> all = VideoActions.videos();
				for (int i = all.size() - 1; i >= 0 && videos.length() < HOME_VIDEOS; i--) {
					VideoActions.Video v = all.get(i);
					if (v.userId == a.id && !v.isPrivate)
						videos.put(new JSONObject().put("id", v.id).put("video_id", v.id).put("title", v.title)
								.put("video_image", v.imageUrl()).put("video_file", v.videoUrl()).put("duration", v.duration));
				}
			}
			JSONArray all = QaActions.evaluations(a.id), ratings = new JSONArray();
			for (int i = 0; i < Math.min(HOME_RATINGS, all.length()); i++)
				ratings.put(all.get(i));
			// the latest ratings and public videos
			return a.toJSON().put("faq", ratings).put("video", videos);
		});
		s.on("CoachStudent/add", c -> {
			Account me = c.user();
			Account other = accounts.byId(c.getInt("uid", 0));
			if (me.roleId == 1)
				apply(me, other);
			else
				approve(me, other);
			c.setMsg(me.roleId == 1 ? "申请已发送，请等待教练同意" : "已同意TA成为你的学员");
			return null;
		});
		s.on("CoachStudent/coach", c -> {
			Account me = c.user();
			List<Account> list = new ArrayList<Account>();
			for (Link l : linksOf(me.id, false))
				list.add(accounts.byId(l.coach));
			return users(page(list, c.getInt("page", 1)));
		});
		s.on("CoachStudent/student", c -> {
			Account me = c.user();
			List<Account> list = new ArrayList<Account>();
			for (Link l : linksOf(me.id, true))
				list.add(accounts.byId(l.student));
			return users(page(list, c.getInt("page", 1)));
		});
		s.on("Message/index", c -> {
			int me = c.user().id;
			List<JSONObject> mine = new ArrayList<JSONObject>();
			synchronized (CoachActions.class) {
				for (int i = messages.size() - 1; i >= 0; i--)
					if (messages.get(i).getInt("uid") == me)
						mine.add(messages.get(i));
			}
			return new JSONArray(page(mine, c.getInt("page", 1)));
		});
	}

	/** Whether the student is an approved student of the coach (CoachStudent/check, the free question). */
	public static synchronized boolean isStudent(int student, int coach) {
		Link l = link(coach, student);
		return l != null && l.approved;
	}

	/**
	 * Leaves a message for a user, newest last; action is the link it opens: SCHEME + "faq?id=N",
	 * "addStudent?uid=N", "approveStudent?coach_uid=N", "loadURL?url=U", or an http address.
	 */
	public static synchronized void leaveMessage(int userId, String title, String content, String action) {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		try {
			JSONObject m = new JSONObject();
			m.put("id", messages.size() + 1).put("uid", userId).put("user_id", userId).put("title", title);
			messages.add(m.put("content", content).put("action", action).put("create_time", lastTime));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A student asks to become the coach's student; the coach gets a message that opens the request. */
	private static synchronized void apply(Account student, Account coach) throws Failure {
		if (coach == null || coach.roleId != 2)
			throw new Failure("教练不存在");
		Link l = link(coach.id, student.id);
		if (l != null)
			throw new Failure(l.approved ? "你已经是TA的学员" : "申请已发送，请等待教练同意");
		l = new Link();
		l.coach = coach.id;
		l.student = student.id;
		links.add(l);
		leaveMessage(coach.id, "学员申请", student.nickname + "申请成为你的学员", SCHEME + "addStudent?uid=" + student.id);
	}

	/** A coach takes a student (asked for or not); the student gets a message that opens the coach. */
	private static synchronized void approve(Account coach, Account student) throws Failure {
		if (student == null || student.roleId != 1)
			throw new Failure("学员不存在");
		Link l = link(coach.id, student.id);
		if (l != null && l.approved)
			throw new Failure("TA已经是你的学员");
		if (l == null) {
			l = new Link();
			l.coach = coach.id;
			l.student = student.id;
			links.add(l);
		}
		l.approved = true;
		leaveMessage(student.id, "申请已通过", coach.nickname + "已同意你成为TA的学员",
				SCHEME + "approveStudent?coach_uid=" + coach.id);
	}

	private static Link link(int coach, int student) {
		for (Link l : links)
			if (l.coach == coach && l.student == student)
				return l;
		return null;
	}

	/** The approved links of a user as the coach (asCoach) or as the student. */
	private static synchronized List<Link> linksOf(int user, boolean asCoach) {
		List<Link> list = new ArrayList<Link>();
		for (Link l : links)
			if (l.approved && (asCoach ? l.coach : l.student) == user)
				list.add(l);
		return list;
	}

	private static List<Account> coaches(Accounts accounts) {
		List<Account> list = new ArrayList<Account>();
		for (Account a : accounts.all())
			if (a.roleId == 2)
				list.add(a);
		return list;
	}

	/** Page n (1-based; 0 and below are the first page) of PAGE_SIZE items. */
	private static <T> List<T> page(List<T> list, int n) {
		int from = (Math.max(n, 1) - 1) * PAGE_SIZE;
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
	}

	private static JSONArray users(List<Account> list) throws Exception {
		JSONArray arr = new JSONArray();
		for (Account a : list)
			arr.put(a.toJSON());
		return arr;
	}
}
