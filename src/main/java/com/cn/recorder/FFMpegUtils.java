package com.cn.recorder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.FileOutputStream;

/**
 * Video picture helpers, on Android's MediaMetadataRetriever.
 */
public class FFMpegUtils {

	/**
	 * Writes the video's first frame as a JPEG of the given size ("480x480"), cropped to the
	 * centre. Returns false when no frame can be had or the file cannot be written.
	 */
	public static boolean captureThumbnails(String videoPath, String outputPath, String size) {
		// size must be "WxH". A badly formed one throws here, outside the try, instead of
		// returning false.
		String[] wh = size.split("x");
		int width = Integer.parseInt(wh[0]);
		int height = Integer.parseInt(wh[1]);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			Bitmap frame = retriever.getFrameAtTime(0);
			if (frame == null) {
				return false;
			}
			// Scale to cover the target, then crop the centre. A 640x360 frame for 480x480 scales
			// by 1.333 to 853x480 and is cropped from x=186.
			float scale = Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight());
			// Math.max stops rounding from leaving a side below the target, which would make the
			// crop throw.
			Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(width, Math.round(frame.getWidth() * scale)),
					Math.max(height, Math.round(frame.getHeight() * scale)), true);
			Bitmap thumb = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2,
					width, height);
			FileOutputStream out = new FileOutputStream(outputPath);
			try {
				return thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
