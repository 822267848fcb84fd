package com.cn.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.cn.recorder.VCamera;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Video file work on Android's MediaExtractor, MediaMuxer and MediaMetadataRetriever: samples are
 * copied as they are, never re-encoded.
 */
public class VideoHelper {

	/** A new .mp4 path for an imported video, in the video cache. */
	public static String getExportVideoPath() {
		File dir = new File(VCamera.getVideoCachePath(), "export");
		dir.mkdirs();
		// The name is the current time in milliseconds, so two calls within one millisecond return
		// the same path.
		return new File(dir, System.currentTimeMillis() + ".mp4").getPath();
	}

	/** Copies the part of the video from startSec to endSec (from the key frame before the start). */
	public static void interceptVideo(String input, String output, double startSec, double endSec) throws IOException {
		// Seconds become microseconds: 1.5 s gives 1 500 000.
		join(Collections.singletonList(input), output, (long) (startSec * 1000000), (long) (endSec * 1000000), 0);
	}

	/** Copies the video turned upright: a landscape picture is turned a quarter to portrait. */
	public static void rotateVideo(String input, String output) throws IOException {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		int turn = 0;
		try {
			r.setDataSource(input);
			int w = number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			int h = number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			// For example, 1920x1080 stored with rotation 90 shows as 1080x1920, already portrait,
			// so turn stays 0. With rotation 0 it shows landscape and turn becomes 90. Missing
			// metadata reads as 0.
			boolean sideways = number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) % 180 != 0;
			if ((sideways ? h : w) > (sideways ? w : h)) {
				turn = 90;
			}
		} finally {
			r.release();
		}
		// endUs Long.MAX_VALUE keeps every sample, and startUs 0 skips the seek.
		join(Collections.singletonList(input), output, 0, Long.MAX_VALUE, turn);
	}

	/** The video's length in whole seconds (rounded). */
	public static int getVideoDuration(String path) throws IOException {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(path);
			// For example, 12 500 ms becomes 12.5 and rounds to 13. Missing duration metadata
			// throws NumberFormatException, not IOException.
			return Math.round(Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f);
		} finally {
			r.release();
		}
	}

	/**
	 * Writes the samples of the inputs, one after the other, into one mp4: of each, those from
	 * startUs (from the key frame before it) to endUs. The tracks are those of the first input;
	 * the picture keeps the first input's rotation plus turn degrees.
	 */
	public static void join(List<String> inputs, String output, long startUs, long endUs, int turn) throws IOException {
		MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		try {
			MediaMetadataRetriever r = new MediaMetadataRetriever();
			try {
				r.setDataSource(inputs.get(0));
				// The hint must be set before start. For example, 270 plus turn 90 gives 360 % 360
				// = 0.
				muxer.setOrientationHint((number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) + turn) % 360);
			} finally {
				r.release();
			}
			Map<String, Integer> tracks = new HashMap<String, Integer>();
			// Each sample is read whole into this 2 MB buffer.
			ByteBuffer buffer = ByteBuffer.allocate(2 * 1024 * 1024);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			long offsetUs = 0;
			for (String input : inputs) {
				MediaExtractor extractor = new MediaExtractor();
				try {
					extractor.setDataSource(input);
					int[] target = new int[extractor.getTrackCount()];
					for (int i = 0; i < target.length; i++) {
						MediaFormat format = extractor.getTrackFormat(i);
						// The kind is the part of the MIME type before "/", e.g. "video" from
						// "video/avc". Tracks of the same kind share one muxer track.
						String kind = format.getString(MediaFormat.KEY_MIME).split("/")[0];
						// Tracks are added only for the first input, because addTrack is not
						// allowed after start. A kind first seen in a later input gets -1 and is
						// skipped.
						if (offsetUs == 0 && !tracks.containsKey(kind)) {
							tracks.put(kind, muxer.addTrack(format));
						}
						target[i] = tracks.containsKey(kind) ? tracks.get(kind) : -1;
						if (target[i] >= 0) {
							extractor.selectTrack(i);
						}
					}
					if (offsetUs == 0) {
						if (tracks.isEmpty()) {
							throw new IOException("no tracks in " + input);
						}
						muxer.start();
					}
					// The same startUs is applied to every input, not only the first.
					if (startUs > 0) {
						extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					}
					long lastUs = offsetUs;
					boolean selected = false;
					for (int t : target) {
						selected |= t >= 0;
					}
					// An input with no matching track writes nothing, but the offset still
					// advances by 33333.
					while (selected && (info.size = extractor.readSampleData((ByteBuffer) buffer.clear(), 0)) >= 0) {
						long time = extractor.getSampleTime();
						// Tracks are interleaved, so the first sample of any track past endUs ends
						// this input for all tracks.
						if (time > endUs) {
							break;
						}
						info.offset = 0;
						// Samples from the key frame before startUs are clamped to offsetUs rather
						// than going negative. For example, startUs 2 000 000 and time 1 900 000
						// give offsetUs + 0.
						info.presentationTimeUs = offsetUs + Math.max(0, time - startUs);
						// Only the key-frame flag is carried over.
						info.flags = extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME;
						muxer.writeSampleData(target[extractor.getSampleTrackIndex()], buffer, info);
						lastUs = Math.max(lastUs, info.presentationTimeUs);
						extractor.advance();
					}
					// the next input starts one frame (at 30 fps) after this one's last sample
					offsetUs = lastUs + 33333;
				} finally {
					extractor.release();
				}
			}
			muxer.stop();
		} finally {
			muxer.release();
		}
	}

	/**
	 * Null or non-numeric metadata reads as 0.
	 */
	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
