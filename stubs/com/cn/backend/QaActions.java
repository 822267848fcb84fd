// Backend replacement: questions and answers (Faq/*), their payment orders and the payment provider's notice.
package com.cn.backend;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cn.model.UrlConfig;

/**
 * Questions move 0 unpaid, 1 open, 2 closed, 3 rated. A coach's own student asking with type 0
 * gets an open question at once; every other question is an unpaid order that opens only when the
 * payment provider's notice (paymentNotice) says it was paid.
 */
public final class QaActions {
	/** The price of a coach who has set none. */
	static final double DEFAULT_PRICE = 10;
	private static final int PAGE_SIZE = 20;

	/** One question with its replies. */
	public static final class Faq {
		public int id, student, coach, type, status, rating;
		public String content, relatedVideos, ratingContent = "";
		public double price, pay;
		public long createTime, paidTime, ratingTime;
		public final List<JSONObject> replies = new ArrayList<JSONObject>();
	}

	/** A picture or voice reply waiting for its file. */
	private static final class Upload {
		String key;
		int faq, from, type;
	}

	private static final List<Faq> faqs = new ArrayList<Faq>();
	private static final List<Upload> uploads = new ArrayList<Upload>();
	private static long lastTime;

	public static void register(BackendServer s) {
		final Accounts accounts = s.accounts;
		s.on("Faq/coach", c -> {
			Account me = c.user();
			JSONArray arr = new JSONArray(), all = new JSONArray();
			for (Account a : accounts.all())
				if (a.roleId == 2) {
					all.put(a.toJSON());
					if (CoachActions.isStudent(me.id, a.id))
						arr.put(a.toJSON());
				}
			// a student with no coach of their own may ask any coach
			return arr.length() > 0 ? arr : all;
		});
		s.on("Faq/create", c -> {
			Account me = c.user();
			Account coach = coachOf(accounts, c);
			if (c.getInt("type", 0) == 0 && CoachActions.isStudent(me.id, coach.id)) {
				Faq f = create(me, coach, c, 1);
				c.setMsg("提问成功，请等待教练回复");
				CoachActions.leaveMessage(coach.id, "新的提问", me.nickname + "向你提问：" + f.content,
						CoachActions.SCHEME + "faq?id=" + f.id);
				return new JSONObject().put("faq_id", f.id);
			}
			return order(coach);
		});
		s.on("Faq/payCreate", c -> {
			Account me = c.user();
			Faq f;
			if (c.get("faqId") != null) {
				f = own(me, c.getInt("faqId", 0));
				if (f.status != 0)
					throw new Failure("该问题已支付");
			} else {
				f = create(me, coachOf(accounts, c), c, 0);
			}
			JSONObject pay = new JSONObject().put("dataString", orderString(f));
			String url = "alipay://alipayclient/?" + URLEncoder.encode(pay.toString(), "UTF-8");
			return new JSONObject().put("faq_id", f.id).put("alipayURL", url);
		});
		s.on("Faq/getPay", c -> {
			Faq f = own(c.user(), c.getInt("faqId", 0));
			if (f.status != 0)
				throw new Failure("该问题已支付");
			Account coach = accounts.byId(f.coach);
			JSONObject order = order(coach).put("price", f.price).put("pay", f.pay).put("discount", f.price - f.pay);
			return new JSONObject().put("order", order).put("coach", coach.toJSON());
		});
		s.on("Faq/index", c -> {
			Account me = c.user();
			List<JSONObject> rows = new ArrayList<JSONObject>();
			synchronized (QaActions.class) {
				for (int i = faqs.size() - 1; i >= 0; i--) {
					Faq f = faqs.get(i);
					if (f.student != me.id && f.coach != me.id)
						continue;
					Account other = accounts.byId(f.student == me.id ? f.coach : f.student);
					rows.add(new JSONObject().put("id", f.id).put("status", f.status).put("uname", other.nickname)
							.put("avatar", other.avatar).put("content", f.content).put("create_time", f.createTime)
							.put("pay", f.pay));
				}
			}
			int from = (Math.max(c.getInt("page", 1), 1) - 1) * PAGE_SIZE;
			return new JSONArray(rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE_SIZE, rows.size())));
		});
		s.on("Faq/detail", c -> {
			Faq f = visible(c, c.getInt("faq_id", 0));
			Account student = accounts.byId(f.student);
			JSONArray videos = new JSONArray();
			synchronized (VideoActions.class) {
				for (VideoActions.Video v : VideoActions.videos())
					if (("," + f.relatedVideos + ",").contains("," + v.id + ","))
						videos.put(new JSONObject().put("id", v.id).put("video_image", v.imageUrl())
								.put("video_file", v.videoUrl()));
			}
			return new JSONObject().put("student_name", student.nickname).put("student_avatar", student.avatar)
					.put("content", f.content).put("create_time", f.createTime).put("status", f.status)
					.put("videos", videos);
		});
		s.on("Faq/reply", c -> {
			Faq f = visible(c, c.getInt("faqID", 0));
			synchronized (QaActions.class) {
				arrived(s.files);
				return new JSONArray(f.replies);
			}
		});
		s.on("Faq/addReply", c -> {
			Account me = c.user();
			Faq f = party(me, c.getInt("faqID", 0));
			if (f.status != 1)
				throw new Failure("问题已结束，不能回复");
			int type = c.getInt("type", 0);
			if (type == 0) {
				addReply(f, me, 0, c.get("content", ""));
				c.setMsg("发送成功");
				return null;
			}
			if (type != 1 && type != 2)
				throw new Failure("不支持的回复类型");
			Upload u = new Upload();
			u.key = String.format(Locale.ROOT, "faq/%d/%d.%s", f.id, now(), type == 1 ? "jpg" : "amr");
			u.faq = f.id;
			u.from = me.id;
			u.type = type;
			synchronized (QaActions.class) {
				uploads.add(u);
			}
			return new JSONObject().put("fileKey", u.key).put("upToken", s.files.newToken(u.key));
		});
		s.on("Faq/close", c -> {
			Faq f = party(c.user(), c.getInt("faqId", 0));
			if (f.status != 1)
				throw new Failure("问题不能结束");
			f.status = 2;
			c.setMsg("问题已结束");
			return null;
		});
		s.on("Faq/getInfo", c -> {
			Faq f = party(c.user(), c.getInt("faqId", 0));
			return new JSONObject().put("title", f.content).put("pay", f.pay)
					.put("avatar", accounts.byId(f.coach).avatar);
		});
		s.on("Faq/rating", c -> {
			Faq f = own(c.user(), c.getInt("faqId", 0));
			int rating = c.getInt("rating", 0);
			if (f.status != 2)
				throw new Failure("问题结束后才能评价");
			if (rating < 1 || rating > 5)
				throw new Failure("请选择评分");
			f.rating = rating;
			f.ratingContent = c.get("content", "").trim();
			f.ratingTime = now();
			f.status = 3;
			c.setMsg("评价成功");
			return null;
		});
		s.on("Faq/comment", c -> {
			JSONArray all = evaluations(c.getInt("coach_id", 0));
			JSONArray page = new JSONArray();
			int from = (Math.max(c.getInt("page", 1), 1) - 1) * PAGE_SIZE;
			for (int i = from; i < all.length() && i < from + PAGE_SIZE; i++)
				page.put(all.get(i));
			return page;
		});
		s.on("CoachStudent/check", c -> {
			if (!CoachActions.isStudent(c.user().id, c.getInt("coach_uid", 0)))
				throw new Failure("你还不是TA的学员");
			return null;
		});
	}

	/**
	 * The payment provider's notice of an order ("FAQ" + question id): TRADE_SUCCESS opens the
	 * unpaid question and tells the coach. Answers whether the notice was taken.
	 */
	public static synchronized boolean paymentNotice(String outTradeNo, String tradeStatus) {
		Faq f = null;
		for (Faq q : faqs)
			if (("FAQ" + q.id).equals(outTradeNo))
				f = q;
		if (f == null || f.status != 0 || !"TRADE_SUCCESS".equals(tradeStatus))
			return false;
		f.status = 1;
		f.paidTime = now();
		CoachActions.leaveMessage(f.coach, "新的提问", "有学员付费向你提问：" + f.content,
				CoachActions.SCHEME + "faq?id=" + f.id);
		return true;
	}

	/** The question of this id, or null. */
	public static synchronized Faq faq(int id) {
		for (Faq f : faqs)
			if (f.id == id)
				return f;
		return null;
	}

	/** A coach's income rows {title, create_time, amount}: one per paid question, newest first. */
	public static synchronized List<JSONObject> income(int coachId) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = faqs.size() - 1; i >= 0; i--) {
			Faq f = faqs.get(i);
			if (f.coach == coachId && f.paidTime > 0)
				rows.add(new JSONObject().put("title", f.content).put("create_time", f.paidTime).put("amount", f.pay));
		}
		return rows;
	}

	/** A coach's ratings as Evaluation objects, newest first (Faq/comment, UserCoach/home "faq"). */
	public static synchronized JSONArray evaluations(int coachId) throws Exception {
		Accounts accounts = BackendServer.get().accounts;
		JSONArray arr = new JSONArray();
		for (int i = faqs.size() - 1; i >= 0; i--) {
			Faq f = faqs.get(i);
			if (f.coach != coachId || f.status != 3)
				continue;
			Account student = accounts.byId(f.student);
			arr.put(new JSONObject().put("id", f.id).put("uid", f.student).put("faq_id", f.id)
					.put("uname", student.nickname).put("avatar", student.avatar).put("content", f.ratingContent)
					.put("faq_content", f.content).put("create_time", f.ratingTime).put("rating", f.rating));
		}
		return arr;
	}

	/** Adds a reply of the account to the question (from 1 when the coach wrote it). */
	public static synchronized void addReply(Faq f, Account a, int type, String content) throws Exception {
		if (type == 0 && content.trim().isEmpty())
			throw new Failure("请输入内容");
		String url = type == 0 ? "" : BackendServer.get().files.url(content);
		JSONObject r = new JSONObject().put("from", a.id == f.coach ? 1 : 0).put("type", type)
				.put("content", type == 0 ? content : type == 1 ? url : "").put("voice", type == 2 ? url : "")
				.put("uname", a.nickname).put("avatar", a.avatar).put("create_time", now());
		f.replies.add(r);
		CoachActions.leaveMessage(a.id == f.coach ? f.student : f.coach, "新的回复", a.nickname + "回复了你的提问",
				CoachActions.SCHEME + "faq?id=" + f.id);
	}

	/** Turns the uploads whose file has arrived into replies. */
	private static void arrived(Files files) throws Exception {
		for (int i = 0; i < uploads.size(); i++) {
			Upload u = uploads.get(i);
			if (files.get(u.key) != null) {
				uploads.remove(i--);
				addReply(faq(u.faq), BackendServer.get().accounts.byId(u.from), u.type, u.key);
			}
		}
	}

	/** The price quote of a question to the coach. */
	private static JSONObject order(Account coach) throws Exception {
		double pay = price(coach, "price", DEFAULT_PRICE);
		double price = Math.max(pay, price(coach, "original_price", pay));
		return new JSONObject().put("title", coach.nickname + "技能指导和诊断").put("price", price).put("pay", pay)
				.put("discount", price - pay);
	}

	private static double price(Account a, String key, double def) {
		Object v = a.extra.get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : def;
	}

	/** The payment order string the app hands to the payment SDK. */
	private static String orderString(Faq f) {
		return String.format(Locale.ROOT,
				"out_trade_no=\"FAQ%d\"&subject=\"问答服务\"&total_fee=\"%.2f\"&notify_url=\"%salipay/notify\"&service=\"mobile.securitypay.pay\"",
				f.id, f.pay, UrlConfig.HTTP);
	}

	private static synchronized Faq create(Account me, Account coach, Call c, int status) throws Exception {
		String content = c.get("content", "").trim();
		if (content.isEmpty())
			throw new Failure("请输入提问内容");
		JSONObject quote = order(coach);
		Faq f = new Faq();
		f.id = faqs.size() + 1;
		f.student = me.id;
		f.coach = coach.id;
		f.type = c.getInt("type", 0);
		f.status = status;
		f.content = content;
		f.relatedVideos = c.get("relatedVideos", "");
		f.price = status == 0 ? quote.getDouble("price") : 0;
		f.pay = status == 0 ? quote.getDouble("pay") : 0;
		f.createTime = now();
		faqs.add(f);
		return f;
	}

	private static Account coachOf(Accounts accounts, Call c) throws Failure {
		Account coach = accounts.byId(c.getInt("coach_uid", 0));
		if (coach == null || coach.roleId != 2)
			throw new Failure("请选择教练");
		return coach;
	}

	/** The question if the account asked it. */
	private static Faq own(Account me, int id) throws Failure {
		Faq f = faq(id);
		if (f == null || f.student != me.id)
			throw new Failure("问题不存在");
		return f;
	}

	/** The question if the account asked or answers it. */
	private static Faq party(Account me, int id) throws Failure {
		Faq f = faq(id);
		if (f == null || f.student != me.id && f.coach != me.id)
			throw new Failure("问题不存在");
		return f;
	}

	/** The question if the caller may read it: a rated one is public (a coach's evaluations). */
	private static Faq visible(Call c, int id) throws Failure {
		Faq f = faq(id);
		if (f != null && f.status == 3)
			return f;
		return party(c.user(), id);
	}

	/** Milliseconds, strictly increasing (the thread screen appends only newer replies). */
	private static synchronized long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}
}
