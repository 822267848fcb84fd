// Working replacement of the Qiniu SDK's uploader: POSTs the bytes to the backend replacement's upload endpoint.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.cn.model.UrlConfig;
import com.qiniu.android.http.ResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * put() sends the file (or bytes) in one POST to UrlConfig.HTTP + "upload?key=..&token=..", off the
 * main thread, and reports progress and completion on the main thread. The server checks the token
 * it issued and stores the bytes under the key.
 */
public final class UploadManager {
	private final Configuration config;
	private final Handler main = new Handler(Looper.getMainLooper());

	public UploadManager(Configuration config) {
		this.config = config;
	}

	public void put(String filePath, String key, String token, UpCompletionHandler completion, UploadOptions options) {
		upload(filePath == null ? null : new File(filePath), null, key, token, completion, options);
	}

	public void put(byte[] data, String key, String token, UpCompletionHandler completion, UploadOptions options) {
		upload(null, data, key, token, completion, options);
	}

	private void upload(final File file, final byte[] data, final String key, final String token,
			final UpCompletionHandler completion, final UploadOptions options) {
		new Thread() {
			@Override
			public void run() {
				ResponseInfo info;
				JSONObject response = null;
				// Cancellation is checked once, before sending, so a cancel during the upload is
				// not seen; the Qiniu SDK also checks while the body is being sent.
				if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
					info = new ResponseInfo(-2, "cancelled by user");
				} else {
					try {
						// The whole file is read into memory and sent in one request, whatever its
						// size, whereas the Qiniu SDK sends files above its put threshold in
						// chunks.
						byte[] body = data != null ? data : readFile(file);
						HttpURLConnection conn = (HttpURLConnection) new URL(UrlConfig.HTTP + "upload?key="
								+ URLEncoder.encode(key, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
						conn.setConnectTimeout(config.connectTimeout * 1000);
						conn.setReadTimeout(config.responseTimeout * 1000);
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/octet-stream");
						conn.setFixedLengthStreamingMode(body.length);
						OutputStream out = conn.getOutputStream();
						out.write(body);
						out.close();
						int status = conn.getResponseCode();
						InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
						String text = in == null ? "" : new String(readAll(in), "UTF-8");
						conn.disconnect();
						info = new ResponseInfo(status, status == 200 ? null : text);
						if (status == 200 && text.startsWith("{")) {
							response = new JSONObject(text);
						}
						// Progress is reported once, as 1.0 after a 200 reply, instead of during
						// sending as in the Qiniu SDK.
						if (status == 200) {
							progress(options, key);
						}
					} catch (Exception e) {
						info = new ResponseInfo(-1, String.valueOf(e));
					}
				}
				final ResponseInfo result = info;
				final JSONObject reply = response;
				main.post(new Runnable() {
					@Override
					public void run() {
						completion.complete(key, result, reply);
					}
				});
			}
		}.start();
	}

	private void progress(final UploadOptions options, final String key) {
		if (options != null && options.progressHandler != null) {
			main.post(new Runnable() {
				@Override
				public void run() {
					options.progressHandler.progress(key, 1.0);
				}
			});
		}
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
