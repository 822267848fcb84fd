// Backend replacement: the upload service (stands in for the cloud store); files kept in memory, served back by URL.
package com.cn.backend;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.cn.model.UrlConfig;

public final class Files {
	private final SecureRandom random = new SecureRandom();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** Set by a test's own call: the store refuses every upload, as when it is out of service. */
	public volatile boolean refuseUploads;

	/** An upload token for one key: POST <base>upload?key=<key>&token=<token> with the bytes as body. */
	public synchronized String newToken(String key) {
		String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(t, key);
		return t;
	}

	synchronized boolean tokenFits(String token, String key) {
		return !refuseUploads && key != null && token != null && key.equals(tokens.get(token));
	}

	public synchronized void store(String key, byte[] bytes) {
		files.put(key, bytes);
	}

	/** The stored bytes, or null. */
	public synchronized byte[] get(String key) {
		return files.get(key);
	}

	/** The public URL the file is served at. */
	public String url(String key) {
		return UrlConfig.HTTP + "files/" + key;
	}
}
