package com.cn.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cn.TestBackend;
import com.cn.beldelix.Globals;
import com.cn.beldelix.HttpHelper;
import com.cn.jalnenex.CnMessage;
import com.cn.jalnenex.UrlConfig;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {

	private static String http(String method, String url, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			in.transferTo(b);
		}
		return c.getResponseCode() + " " + b.toString("UTF-8");
	}

	private static CnMessage post(String action, String... pairs) {
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction(action, paras);
		for (int i = 0; i < pairs.length; i += 2)
			paras.put(pairs[i], pairs[i + 1]);
		return HttpHelper.postData(UrlConfig.HTTP, paras);
	}

	/** The app's own HttpHelper reaches the server: envelope, actions case-insensitive, the token, pages. */
	@Test
	public void actionsEnvelopeAndPages() throws Exception {
		TestBackend.server();
		CnMessage r = post("videocategory/COACH");
		assertTrue(r.isSuccess());
		assertEquals(200, r.getMsgCode());
		assertEquals(0, new JSONArray(r.getData()).getJSONObject(0).getInt("id"));

		r = post("No/such");
		assertFalse(r.isSuccess());
		assertEquals(400, r.getMsgCode());
		assertFalse(post("User/getUser").isSuccess());

		int id = TestBackend.login(1).id;
		assertEquals(id, new JSONObject(post("User/getUser").getData()).getInt("uid"));

		assertTrue(http("GET", UrlConfig.ABOUT_URL, null).contains("<html>"));
		assertTrue(http("GET", UrlConfig.NOTICE_URL, null).contains("公告"));
	}

	/** SMS codes: only for the mobile and purpose they were sent for, used once; registered mobiles get none. */
	@Test
	public void smsCodeRules() throws Exception {
		Accounts accounts = TestBackend.server().accounts;
		String taken = TestBackend.account(1).mobile;
		assertFalse(post("SMS/captcha", "mobile", taken, "type", "reg").isSuccess());
		assertFalse(post("user/findPwd", "account", "13655500000").isSuccess());

		assertTrue(post("SMS/captcha", "mobile", "13655500001", "type", "reg").isSuccess());
		String code = accounts.lastSmsCode("13655500001");
		assertFalse(post("User/mobileReg", "uname", "13655500002", "pwd", "abc123", "code", code, "role_id", "2").isSuccess());
		assertFalse(post("User/mobileReg", "uname", "13655500001", "pwd", "abc", "code", code, "role_id", "2").isSuccess());
		CnMessage r = post("User/mobileReg", "uname", "13655500001", "pwd", "abc123", "code", code, "role_id", "2");
		assertEquals(2, new JSONObject(r.getData()).getInt("role_id"));
		assertFalse(post("User/mobileReg", "uname", "13655500001", "pwd", "abc123", "code", code).isSuccess());

		assertTrue(post("user/findPwd", "account", taken).isSuccess());
		code = accounts.lastSmsCode(taken);
		assertFalse(post("User/resetPwd", "pwd", "new123", "code", "x" + code).isSuccess());
		assertTrue(post("User/resetPwd", "pwd", "new123", "code", code).isSuccess());
		assertFalse(post("User/resetPwd", "pwd", "new456", "code", code).isSuccess());
		assertEquals("new123", accounts.byMobile(taken).password);
	}

	/** Uploads need the token issued for their key; stored files are served at files.url(key). */
	@Test
	public void uploadsAndFiles() throws Exception {
		Files files = TestBackend.server().files;
		byte[] jpg = {1, 2, 3};
		String token = files.newToken("avatar/1.jpg");
		assertTrue(http("POST", UrlConfig.HTTP + "upload?key=avatar/2.jpg&token=" + token, jpg).startsWith("401"));
		assertEquals("200 {\"key\":\"avatar\\/1.jpg\"}",
				http("POST", UrlConfig.HTTP + "upload?key=avatar/1.jpg&token=" + token, jpg));
		assertArrayEquals(jpg, files.get("avatar/1.jpg"));
		assertTrue(http("GET", files.url("avatar/1.jpg"), null).startsWith("200 \u0001"));
	}
}
