package com.cn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.cn.backend.Account;
import com.cn.backend.BackendServer;
import com.cn.backend.UserActions;
import com.cn.model.Category;
import com.cn.model.User;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.litepal.crud.DataSupport;

/**
 * Test base: the backend replacement, started once per JVM, and accounts made and logged in directly through it.
 */
public final class TestBackend {
	public static final String PASSWORD = "pass123";

	/** The running server (started on first use). */
	public static BackendServer server() {
		return BackendServer.start();
	}

	/** A new account (role 1 student, 2 coach) with an unused mobile and the password PASSWORD. */
	public static Account account(int roleId) throws Exception {
		BackendServer s = server();
		// Starts past the current account count and skips taken numbers. With 3 accounts the first
		// try is 13900000004.
		for (int n = s.accounts.all().size() + 1;; n++) {
			String mobile = String.format("139%08d", n);
			if (s.accounts.byMobile(mobile) == null)
				return s.accounts.create(mobile, PASSWORD, roleId);
		}
	}

	/** A new account, logged in. */
	public static Account login(int roleId) throws Exception {
		return login(account(roleId));
	}

	/** The address of a PNG, width pixels wide and 4 high, that the server keeps under key (an avatar). */
	public static String picture(String key, int width) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// width must be positive. The height is always 4.
		Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server().files.store(key, png.toByteArray());
		return server().files.url(key);
	}

	/** Idles the main looper until the worker threads' replies make done true (15 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// Idling once first counts replies that were already posted before the wait.
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			// The test fails instead of hanging once 15 s have passed.
			assertTrue("no reply in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Waits until the app's worker threads (its Thread subclasses) have ended, idling the main looper so their replies
	 * land in this test and not in the next one.
	 */
	public static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		boolean busy = true;
		// After 10 s it stops waiting without failing.
		while (busy && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t.isAlive() && t.getClass().getName().startsWith("com.cn.");
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Logs the account in as LoginActivity leaves it: a token from the server, the local User row parsed from the
	 * user object User/getUser answers, the Category rows, the token and the user id in the preferences.
	 */
	public static Account login(Account a) throws Exception {
		// Logging out first drops the previous test's session.
		CnApplication.getInstance().doLogout();
		String token = server().accounts.newToken(a);
		User user = User.parseFromJSON(a.toJSON());
		// An existing row for this userId is updated so no second row is saved.
		if (DataSupport.where("userId=?", "" + a.id).count(User.class) > 0)
			user.updateAll("userId=?", "" + a.id);
		else
			user.save();
		// Categories are seeded only while the table is empty.
		if (DataSupport.count(Category.class) == 0)
			for (Map.Entry<Integer, String> e : UserActions.categories().entrySet()) {
				Category c = new Category();
				c.setCategoryId(e.getKey());
				c.setCategoryName(e.getValue());
				c.save();
			}
		// Token and user id go in last, after the rows they refer to exist.
		CnApplication.getInstance().setAccessToken(token, a.id);
		return a;
	}
}
