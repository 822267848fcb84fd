/*
 * Builds the Qiniu UploadManager on first use, with 256 KB chunks, a 512 KB put threshold and
 * timeouts of 10 (connect) and 60 (response), and returns it thereafter.
 */
package com.cn.utils;

import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.IOException;

public class QiniuHelper {
    private static UploadManager manager;

    public static UploadManager getManager() throws IOException {
        if (manager == null) {
            Configuration config = new Configuration.Builder().chunkSize(256 * 1024).putThreshhold(512 * 1024).connectTimeout(10).responseTimeout(60).build();

            manager = new UploadManager(config);
		}
		return manager;
	}
}
