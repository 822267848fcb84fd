// Backend replacement: accounts, access tokens and SMS codes, in memory.
package com.cn.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Accounts {
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Account> users = new LinkedHashMap<Integer, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	/** mobile -> last code sent, and "type:code" -> mobile of the codes not yet used. */
	private final Map<String, String> lastCodes = new HashMap<String, String>();
	private final Map<String, String> openCodes = new HashMap<String, String>();

	/** A new account; the mobile is the login name and must be unused. */
	public synchronized Account create(String mobile, String password, int roleId) throws Failure {
		if (byMobile(mobile) != null)
			throw new Failure("该手机号已注册");
		Account a = new Account();
		a.id = users.size() + 1;
		a.mobile = mobile;
		a.password = password;
		a.roleId = roleId;
		a.nickname = mobile;
		users.put(a.id, a);
		return a;
	}

	public synchronized Account byId(int id) {
		return users.get(id);
	}

	public synchronized Account byMobile(String mobile) {
		for (Account a : users.values())
			if (a.mobile.equals(mobile))
				return a;
		return null;
	}

	public synchronized Account byToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	public synchronized List<Account> all() {
		return new ArrayList<Account>(users.values());
	}

	/** A new access token for the account. */
	public synchronized String newToken(Account a) {
		String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(t, a);
		return t;
	}

	/** Makes and "sends" (writes to the server's log) an SMS code of a type ("reg", "reset"). */
	public synchronized String sendSmsCode(String mobile, String type) {
		String code = String.format("%06d", random.nextInt(1000000));
		lastCodes.put(mobile, code);
		openCodes.put(type + ":" + code, mobile);
		System.out.println("[backend] SMS " + type + " code for " + mobile + ": " + code);
		return code;
	}

	/** The last SMS code sent to the mobile (for tests), or null. */
	public synchronized String lastSmsCode(String mobile) {
		return lastCodes.get(mobile);
	}

	/** Uses up an open code of the type sent to the mobile (any mobile if null); returns that mobile or null. */
	public synchronized String useSmsCode(String type, String code, String mobile) {
		String m = openCodes.get(type + ":" + code);
		if (m == null || mobile != null && !mobile.equals(m))
			return null;
		return openCodes.remove(type + ":" + code);
	}
}
