// Stand-in for the Qiniu SDK's upload settings; the timeouts (seconds) apply, chunking is not modelled.
package com.qiniu.android.storage;

public final class Configuration {
	final int connectTimeout;
	final int responseTimeout;

	private Configuration(Builder b) {
		connectTimeout = b.connectTimeout;
		responseTimeout = b.responseTimeout;
	}

	public static class Builder {
		private int connectTimeout = 10;
		private int responseTimeout = 60;

		/**
		 * Both chunk settings ignore their argument in this stub, while in the Qiniu SDK they size
		 * chunked uploads and decide when chunking starts.
		 */
		public Builder chunkSize(int size) {
			return this;
		}

		public Builder putThreshhold(int size) {
			return this;
		}

		public Builder connectTimeout(int seconds) {
			connectTimeout = seconds;
			return this;
		}

		public Builder responseTimeout(int seconds) {
			responseTimeout = seconds;
			return this;
		}

		public Configuration build() {
			return new Configuration(this);
		}
	}
}
