package com.cn.model;

/**
 * The result string of a payment, "resultStatus={9000};memo={...};result={...}", split into its
 * three parts. resultStatus "9000" means paid, "8000" still being confirmed; anything else failed.
 */
public class PayResult {
	private static final String[] KEYS = { "resultStatus", "memo", "result" };

	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		String raw = rawResult == null ? "" : rawResult;
		resultStatus = value(raw, KEYS[0]);
		memo = value(raw, KEYS[1]);
		result = value(raw, KEYS[2]);
	}

	/** The text between "key={" and the "}" that ends it (before the next part or at the end). */
	private static String value(String raw, String key) {
		int start = raw.indexOf(key + "={");
		if (start < 0) {
			return "";
		}
		start += key.length() + 2;
		int end = raw.lastIndexOf('}');
		for (String k : KEYS) {
			// Cuts at the first following "};key={". In "resultStatus={9000};memo={m};result={r}",
			// resultStatus gives "9000", not the text up to the last brace.
			int i = raw.indexOf("};" + k + "={", start);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		// A value with no closing brace after it, as in "memo={", gives "".
		return end < start ? "" : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
