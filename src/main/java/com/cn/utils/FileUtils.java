package com.cn.utils;

import java.io.File;

/**
 * File checks for the recorder and the video import.
 */
public class FileUtils {

	/** True when the file or directory exists. */
	public static boolean checkFile(File f) {
		return f != null && f.exists();
	}

	/** Deletes the file; true when it is gone. */
	public static boolean deleteFile(String path) {
		// Returns false for a null path, a missing file, or a directory that is not empty.
		return path != null && new File(path).delete();
	}
}
