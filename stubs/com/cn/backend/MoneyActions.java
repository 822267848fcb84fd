// Backend replacement: coach profile and money actions (UserCoach/update, Fund/*, Faq/updatePrice, Faq/setConfig).
package com.cn.backend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MoneyActions {
	/** Rows of one Fund/income page. */
	static final int PAGE_SIZE = 20;
	/** coach id -> {bank name, account}: private, so kept here and not in Account.extra (sent with the profile). */
	private static final Map<Integer, String[]> banks = new HashMap<Integer, String[]>();

	public static void register(BackendServer s) {
		// The coach profile lives in Account.extra, so User/getUser (uid) and the coach lists send it back.
		s.on("UserCoach/update", c -> {
			Account a = coach(c);
			int cid = c.getInt("category_id", 0);
			String category = cid > 0 ? UserActions.categories().get(cid) : "";
			if (category == null)
				throw new Failure("运动项目不存在");
			a.gender = "1".equals(c.get("gender")) ? 1 : 0;
			a.extra.put("true_name", c.get("true_name", ""));
			a.extra.put("category_id", cid);
			a.extra.put("category_name", category);
			a.extra.put("skill", c.get("skill", ""));
			a.extra.put("profile", c.get("profile", ""));
			a.extra.put("address", c.get("address", ""));
			c.setMsg("保存成功");
			return null;
		});
		s.on("Fund/home", c -> {
			Account a = coach(c);
			double income = 0;
			for (JSONObject row : QaActions.income(a.id))
				income += row.getDouble("amount");
			// No payout action exists, so nothing has been paid out yet.
			return new JSONObject().put("amountIncome", income).put("amountWithdraw", 0).put("price", price(a));
		});
		s.on("Fund/income", c -> {
			List<JSONObject> rows = QaActions.income(coach(c).id);
			JSONArray page = new JSONArray();
			int from = (Math.max(c.getInt("page", 1), 1) - 1) * PAGE_SIZE;
			for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++)
				page.put(rows.get(i));
			return page;
		});
		s.on("Faq/updatePrice", c -> {
			Account a = coach(c);
			a.extra.put("price", amount(c.get("price")));
			c.setMsg("服务价格已更新");
			return null;
		});
		s.on("Faq/setConfig", c -> {
			Account a = coach(c);
			double originalPrice = amount(c.get("original_price")), price = amount(c.get("price"));
			int quantity = c.getInt("quantity", -1);
			if (quantity < 0)
				throw new Failure("请输入正确的数量");
			a.extra.put("original_price", originalPrice);
			a.extra.put("price", price);
			a.extra.put("quantity", quantity);
			c.setMsg("问答设置已保存");
			return null;
		});
		s.on("Fund/getBank", c -> {
			String[] bank = bank(coach(c).id);
			JSONObject o = new JSONObject();
			return bank == null ? o : o.put("name", bank[0]).put("account", bank[1]);
		});
		s.on("Fund/updateBank", c -> {
			Account a = coach(c);
			String name = c.get("name", "").trim(), account = c.get("account", "").trim();
			if (name.isEmpty() || account.isEmpty())
				throw new Failure("请填写银行和帐号");
			synchronized (banks) {
				banks.put(a.id, new String[] { name, account });
			}
			c.setMsg("银行卡已保存");
			return null;
		});
	}

	/** The payout account {bank name, account} of a coach, or null. */
	public static String[] bank(int coachId) {
		synchronized (banks) {
			return banks.get(coachId);
		}
	}

	/** The caller, who must be a coach (role 2). */
	private static Account coach(Call c) throws Failure {
		Account a = c.user();
		if (a.roleId == 1)
			throw new Failure("只有教练可以操作");
		return a;
	}

	/** The price students pay the coach for a question (the Q&A default until the coach sets one). */
	private static double price(Account a) {
		Object v = a.extra.get("price");
		return v instanceof Number ? ((Number) v).doubleValue() : QaActions.DEFAULT_PRICE;
	}

	/** A price as the app sends it ("50.0"): a number of at least 0, at most two decimals counted. */
	private static double amount(String s) throws Failure {
		try {
			double d = Double.parseDouble(s.trim());
			if (d >= 0 && d < 1e7)
				return Math.round(d * 100) / 100.0;
		} catch (RuntimeException e) {
			// falls through
		}
		throw new Failure("请输入正确的价格");
	}
}
