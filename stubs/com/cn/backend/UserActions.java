// Backend replacement: account actions (SMS codes, register, log in, profile read, passwords) and sport categories.
package com.cn.backend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserActions {
	private static final String PASSWORD = "^[A-Za-z0-9_]{6,16}$";
	private static Map<Integer, String> categories;

	public static void register(BackendServer s) {
		Accounts accounts = s.accounts;
		s.on("SMS/captcha", c -> {
			String mobile = c.get("mobile", "").trim();
			if (!mobile.matches("^1\\d{10}$"))
				throw new Failure("请输入正确的手机号");
			if (accounts.byMobile(mobile) != null)
				throw new Failure("该手机号已注册");
			accounts.sendSmsCode(mobile, c.get("type", "reg"));
			c.setMsg("验证码已发送");
			return null;
		});
		s.on("User/mobileReg", c -> {
			String mobile = c.get("uname", "").trim();
			checkPassword(c.get("pwd"));
			if (accounts.useSmsCode("reg", c.get("code", ""), mobile) == null)
				throw new Failure("验证码错误");
			Account a = accounts.create(mobile, c.get("pwd"), "2".equals(c.get("role_id")) ? 2 : 1);
			c.setMsg("注册成功");
			return a.toJSON().put("access_token", accounts.newToken(a));
		});
		s.on("User/login", c -> {
			Account a = accounts.byMobile(c.get("uname", "").trim());
			if (a == null || !a.password.equals(c.get("pwd")))
				throw new Failure("用户名或密码错误");
			c.setMsg("登录成功");
			return new JSONObject().put("access_token", accounts.newToken(a));
		});
		s.on("User/getUser", c -> {
			if (c.get("uid") == null)
				return c.user().toJSON();
			Account a = accounts.byId(c.getInt("uid", 0));
			if (a == null)
				throw new Failure("用户不存在");
			return a.toJSON();
		});
		s.on("VideoCategory/coach", c -> {
			JSONArray arr = new JSONArray();
			for (Map.Entry<Integer, String> e : categories().entrySet())
				arr.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()).put("image", ""));
			return arr;
		});
		s.on("user/findPwd", c -> {
			String mobile = c.get("account", "").trim();
			if (accounts.byMobile(mobile) == null)
				throw new Failure("该手机号未注册");
			accounts.sendSmsCode(mobile, "reset");
			c.setMsg("验证码已发送到您的手机");
			return null;
		});
		s.on("User/resetPwd", c -> {
			checkPassword(c.get("pwd"));
			String mobile = accounts.useSmsCode("reset", c.get("code", ""), null);
			if (mobile == null)
				throw new Failure("验证码错误");
			accounts.byMobile(mobile).password = c.get("pwd");
			c.setMsg("密码已重置");
			return null;
		});
		s.on("User/updatePwd", c -> {
			Account a = c.user();
			checkPassword(c.get("pwd"));
			a.password = c.get("pwd");
			c.setMsg("密码已修改");
			return null;
		});
	}

	private static void checkPassword(String pwd) throws Failure {
		if (pwd == null || !pwd.matches(PASSWORD))
			throw new Failure("密码为6-16位字母、数字或下划线");
	}

	/** The sport categories (id -> name) from categories.txt; id 0 is "all". */
	public static synchronized Map<Integer, String> categories() throws Exception {
		if (categories == null) {
			categories = new LinkedHashMap<Integer, String>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
					UserActions.class.getResourceAsStream("categories.txt"), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;)
					if (!line.startsWith("#") && line.contains("\t"))
						categories.put(Integer.parseInt(line.split("\t")[0]), line.split("\t")[1]);
			}
		}
		return categories;
	}
}
