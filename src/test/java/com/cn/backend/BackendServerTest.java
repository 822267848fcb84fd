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
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.cn.jalnenex.UrlConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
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

	private static JSONObject post(String form) throws Exception {
		String r = http("POST", UrlConfig.HTTP, form.getBytes(StandardCharsets.UTF_8));
		assertTrue(r, r.startsWith("200 "));
		return new JSONObject(r.substring(4));
	}

	/** The envelope over HTTPS to the app's host names; actions case-insensitive; unknown ones fail. */
	@Test
	public void actionsEnvelopeAndPages() throws Exception {
		BackendServer.start();
		JSONObject r = post("s=videocategory%2FCOACH");
		assertTrue(r.getBoolean("success"));
		assertEquals(200, r.getInt("code"));
		JSONObject all = new JSONArray(r.getString("data")).getJSONObject(0);
		assertEquals(0, all.getInt("id"));

		r = post("s=No/such");
		assertFalse(r.getBoolean("success"));
		assertTrue(r.getString("msg").length() > 0);

		assertTrue(http("GET", UrlConfig.ABOUT_URL, null).contains("<html>"));
		assertTrue(http("GET", UrlConfig.NOTICE_URL, null).contains("公告"));
	}

	/** Uploads need the token issued for their key; stored files are served at files.url(key). */
	@Test
	public void uploadsAndFiles() throws Exception {
		Files files = BackendServer.start().files;
		byte[] jpg = {1, 2, 3};
		String token = files.newToken("avatar/1.jpg");
		assertTrue(http("POST", UrlConfig.HTTP + "upload?key=avatar/2.jpg&token=" + token, jpg).startsWith("401"));
		assertEquals("200 {\"key\":\"avatar\\/1.jpg\"}",
				http("POST", UrlConfig.HTTP + "upload?key=avatar/1.jpg&token=" + token, jpg));
		assertArrayEquals(jpg, files.get("avatar/1.jpg"));
		assertTrue(http("GET", files.url("avatar/1.jpg"), null).startsWith("200 \u0001"));
	}
}
