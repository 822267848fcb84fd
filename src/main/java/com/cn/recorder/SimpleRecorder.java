package com.cn.recorder;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.cn.utils.Logger;
import com.cn.utils.VideoHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Records a video in parts on Android's camera API: the camera preview shows on the surface and
 * hands its frames to the OnPreviewListener; each startRecord/stopRecord pair writes one part
 * with MediaRecorder; startEncoding joins the parts into the MediaObject's output video.
 */
public class SimpleRecorder implements Camera.PreviewCallback, MediaRecorder.OnInfoListener, SurfaceHolder.Callback {

	/** The longest recording, all parts together, in ms. */
	private static final int RECORD_TIME_MAX = 2 * 60 * 1000;

	public interface OnEncodeListener {
		void onEncodeStart();

		void onEncodeProgress(int progress);

		void onEncodeComplete();

		void onEncodeError();
	}

	public interface OnPreviewListener {
		void OnPreview(byte[] data, Camera camera);
	}

	/**
	 * Encoding results are posted here, so listeners run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnEncodeListener encodeListener;
	private OnPreviewListener previewListener;
	private SurfaceHolder surfaceHolder;
	private MediaObject mediaObject;
	private Camera camera;
	private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private boolean flashOn;
	private MediaRecorder mediaRecorder;
	private MediaPart recordingPart;

	public void setOnEncodeListener(OnEncodeListener l) {
		encodeListener = l;
	}

	public void SetOnPreviewListener(OnPreviewListener l) {
		previewListener = l;
	}

	/** Starts a new recording kept in this directory. */
	public MediaObject setOutputDirectory(String key, String path) {
		mediaObject = new MediaObject(key, path);
		return mediaObject;
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		surfaceHolder = holder;
		holder.addCallback(this);
	}

	/** Opens the camera and starts its preview (once the surface exists). */
	public void prepare() {
		if (camera != null) {
			return;
		}
		try {
			int id = findCamera(facing);
			camera = id >= 0 ? Camera.open(id) : Camera.open();
			// This turns the sensor image upright for a portrait screen. The recorder gets the
			// matching hint in startRecord.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			// Before the surface exists the preview cannot start. surfaceCreated starts it later.
			if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
				startPreview();
			}
		} catch (Exception e) {
			Logger.e("camera: " + e);
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			Logger.e("preview: " + e);
		}
	}

	/** Stops a recording in progress and gives the camera back. */
	public void release() {
		stopRecord();
		if (camera != null) {
			// The callback is cleared first so no frame reaches the listener after the camera is
			// gone.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (previewListener != null) {
			previewListener.OnPreview(data, camera);
		}
	}

	/** Starts recording a new part; null when it cannot start (no camera, maximum reached, recorder error). */
	public MediaPart startRecord() {
		// This is the time left of the two-minute maximum. For example, 90000 ms recorded leaves
		// 30000.
		int left = mediaObject == null ? 0 : RECORD_TIME_MAX - mediaObject.getDuration();
		if (camera == null || recordingPart != null || left <= 0) {
			return null;
		}
		// The part is listed before the recorder starts, so a failure must remove it and its file
		// again.
		MediaPart part = mediaObject.buildMediaPart(left);
		try {
			Camera.Size size = getPreviewSize();
			// MediaRecorder can use the camera only while it is unlocked. releaseRecorder locks it
			// again.
			camera.unlock();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);
			// MediaRecorder needs this order: sources, then output format, then size, rate and
			// encoders, then prepare and start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoSize(size.width, size.height);
			mediaRecorder.setVideoFrameRate(30);
			mediaRecorder.setVideoEncodingBitRate(2000000);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOrientationHint(isFrontCamera() ? 270 : 90);
			// At the limit onInfo is called, which stops the part.
			mediaRecorder.setMaxDuration(left);
			mediaRecorder.setOnInfoListener(this);
			mediaRecorder.setOutputFile(part.mediaPath);
			if (surfaceHolder != null) {
				mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			}
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			Logger.e("record: " + e);
			mediaObject.removePart(part, true);
			releaseRecorder();
			return null;
		}
		part.startTime = SystemClock.elapsedRealtime();
		part.recording = true;
		recordingPart = part;
		return part;
	}

	/** Ends the part being recorded; a part the recorder could not finish is dropped. */
	public void stopRecord() {
		MediaPart part = recordingPart;
		if (part == null) {
			return;
		}
		// recordingPart is cleared first, so a second call from onInfo, release or startEncoding
		// does nothing.
		recordingPart = null;
		// The final length is fixed while recording is still true, since getDuration reads that
		// flag.
		part.duration = part.getDuration(SystemClock.elapsedRealtime());
		part.recording = false;
		try {
			// stop() throws when no valid data was written, for example after a very short press.
			// Such a part is dropped with its file.
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			Logger.e("stop: " + e);
			mediaObject.removePart(part, true);
		}
		releaseRecorder();
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			try {
				// This gives the camera back to this object after the recorder used it.
				camera.lock();
			} catch (RuntimeException e) {
				Logger.e("lock: " + e);
			}
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			stopRecord();
		}
	}

	/**
	 * Joins the parts into the output video off the main thread; the listener hears of it on
	 * the main thread (start at once, then progress and complete, or error).
	 */
	public void startEncoding() {
		stopRecord();
		if (encodeListener != null) {
			encodeListener.onEncodeStart();
		}
		// Paths are copied here so the worker thread never reads the part list while it changes.
		final List<String> inputs = new ArrayList<String>();
		for (MediaPart part : mediaObject.parts) {
			inputs.add(part.mediaPath);
		}
		final String output = mediaObject.getOutputVideoPath();
		new Thread() {
			@Override
			public void run() {
				boolean ok;
				try {
					if (inputs.isEmpty()) {
						throw new IllegalStateException("nothing recorded");
					}
					VideoHelper.join(inputs, output, 0, Long.MAX_VALUE, 0);
					ok = true;
				} catch (Exception e) {
					Logger.e("encode: " + e);
					ok = false;
				}
				final boolean done = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The listener may have been cleared before this runs.
						if (encodeListener == null) {
							return;
						}
						if (done) {
							encodeListener.onEncodeProgress(100);
							encodeListener.onEncodeComplete();
						} else {
							encodeListener.onEncodeError();
						}
					}
				});
			}
		}.start();
	}

	public boolean isFrontCamera() {
		return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/** Changes to the other camera, if the device has one. */
	public void switchCamera() {
		int other = isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		if (findCamera(other) < 0) {
			return;
		}
		release();
		facing = other;
		// The new camera starts with the torch off, so the flag is reset to match.
		flashOn = false;
		prepare();
	}

	/** Turns the torch on or off (back camera). */
	public void toggleFlashMode() {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(p);
			// The flag is flipped only after setParameters succeeded, so it keeps the camera's
			// state.
			flashOn = !flashOn;
		} catch (RuntimeException e) {
			Logger.e("flash: " + e);
		}
	}

	/** The size of the preview frames (NV21), or null without a camera. */
	public Camera.Size getPreviewSize() {
		return camera == null ? null : camera.getParameters().getPreviewSize();
	}

	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// This takes the first camera facing that way. -1 makes prepare() fall back to
		// Camera.open().
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}
}
