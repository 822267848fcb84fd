package com.cn.recorder;

import android.os.SystemClock;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A recording: its parts in order, kept in its own directory, and the files made from them (the
 * joined video and its cover picture).
 */
public class MediaObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String outputDirectory;
	/**
	 * Parts are kept in recording order, and startEncoding joins them in this order.
	 */
	final List<MediaPart> parts = new ArrayList<MediaPart>();
	/**
	 * This count only grows, so file names are never reused. After parts 0 and 1, removing 1 still
	 * makes the next part 2.mp4.
	 */
	private int partCount;

	MediaObject(String key, String outputDirectory) {
		this.key = key;
		this.outputDirectory = outputDirectory;
		new File(outputDirectory).mkdirs();
	}

	/** A new part at the end, with its own file. */
	MediaPart buildMediaPart(int maxDuration) {
		MediaPart part = new MediaPart();
		part.mediaPath = outputDirectory + File.separator + (partCount++) + ".mp4";
		part.maxDuration = maxDuration;
		parts.add(part);
		return part;
	}

	/** The last part, or null when nothing is recorded. */
	public MediaPart getCurrentPart() {
		return parts.isEmpty() ? null : parts.get(parts.size() - 1);
	}

	public void removePart(MediaPart part, boolean deleteFile) {
		parts.remove(part);
		if (deleteFile) {
			new File(part.mediaPath).delete();
		}
	}

	/** The recorded length in ms, the part being recorded included. */
	public int getDuration() {
		long now = SystemClock.elapsedRealtime();
		int duration = 0;
		for (MediaPart part : parts) {
			duration += part.getDuration(now);
		}
		return duration;
	}

	public String getOutputVideoPath() {
		// The output lives beside the part files, so a key like "0" would share a name with the
		// first part.
		return outputDirectory + File.separator + key + ".mp4";
	}

	public String getOutputVideoThumbPath() {
		return outputDirectory + File.separator + key + ".jpg";
	}

	/** Deletes the parts and every file of the recording. */
	public void delete() {
		// Only files directly in the directory are removed. dir.delete() fails while anything else
		// remains in it.
		parts.clear();
		File dir = new File(outputDirectory);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}
}
