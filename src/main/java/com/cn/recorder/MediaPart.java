package com.cn.recorder;

import java.io.Serializable;

/**
 * One recorded piece of a MediaObject: the file the recorder wrote while the button was held,
 * and how long it lasted.
 */
public class MediaPart implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Marked by the recorder screen before a delete is confirmed. */
	public volatile boolean remove;

	/** The part's video file. */
	String mediaPath;
	/** SystemClock.elapsedRealtime() when recording started, and the part's length in ms once stopped. */
	long startTime;
	int duration;
	/** Longest this part may run, in ms: what was left of the maximum when it started. */
	int maxDuration;
	boolean recording;

	/** The length in ms; a part still recording counts up to now, never past its maximum. */
	int getDuration(long now) {
		// A part started 5000 ms ago with maxDuration 3000 reports 3000, because the recorder
		// stops at that limit.
		return recording ? (int) Math.min(now - startTime, maxDuration) : duration;
	}
}
