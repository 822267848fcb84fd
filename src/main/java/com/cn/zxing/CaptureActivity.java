/*
 * Scans QR codes from the camera preview and routes a user link to the matching screen. onResume
 * opens the camera, draws the preview into previewView and registers this activity for frames, and
 * onPause undoes all of that. onPreviewFrame tries each frame with the QR reader and, on the first
 * one that decodes, stops the callbacks and passes the text to handleResult. handleResult starts
 * AddCoachActivity or AgreeStudentActivity for a user link of the app's scheme, shows a toast for
 * any other text, and finishes the activity in both cases.
 */
package com.cn.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.cn.utils.Globals;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.cn.ui.AddCoachActivity;
import com.cn.ui.AgreeStudentActivity;
import com.cn.ui.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a user's QR code (as UserQrCodeActivity draws it) from the camera preview: a coach's code opens
 * the form to add that coach, a student's code the screen to accept that student.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, View.OnClickListener {
	/**
	 * The surface the camera draws into; it is set in onCreate and read in onResume.
	 */
	private SurfaceView previewView;
	/**
	 * The open camera from onResume until onPause, and null the rest of the time.
	 */
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		TextView titleView = (TextView) findViewById(R.id.title_center);
		titleView.setText(Globals.getResourceString(R.string.capture_title));
		findViewById(R.id.title_left).setOnClickListener(this);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An exception from any step is only logged. If it comes after open succeeded, camera is
		// already set, so onPause still releases it.
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(previewView.getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Logger.e("camera", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before stopPreview and release so that no frame arrives for
			// a released camera. Setting camera to null makes a repeated onPause do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The default NV21 preview starts with a width×height luminance plane, which is all this
		// source reads. For a 640×480 preview that is the first 307200 bytes, taken uncropped and
		// not mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame: keep scanning.
			return;
		}
		// Frames keep coming until finish, so the callback is removed first to make sure
		// handleResult runs once.
		camera.setPreviewCallback(null);
		handleResult(result.getText());
	}

	private void handleResult(String text) {
		Uri uri = Uri.parse(text);
		Intent intent = null;
		if ("cainiaoyundong".equals(uri.getScheme()) && "user".equals(uri.getHost())) {
			int uid = Integer.parseInt(uri.getQueryParameter("uid"));
			if ("2".equals(uri.getQueryParameter("role_id"))) {
				intent = new Intent(this, AddCoachActivity.class);
				intent.putExtra("coachId", uid);
				intent.putExtra("actionType", 1);
			} else {
				intent = new Intent(this, AgreeStudentActivity.class);
				intent.putExtra("userId", uid);
			}
		}
		if (intent == null) {
			ToastUtils.showToast(R.string.capture_can_not_deal_with);
		} else {
			startActivity(intent);
		}
		// The activity finishes whether or not the text was understood, so scanning does not
		// resume when the user comes back.
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		}
	}
}
