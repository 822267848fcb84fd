package com.cn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

/**
 * Bottom sheet (started for result RequestCoder.SELECT_POP_UP_WINDOW) offering "take a photo" or "pick from the gallery" through
 * the system's intents. The camera's or gallery's result Intent is handed back unchanged with
 * RESULT_OK: getData() holds the picked image's Uri, or the "data" extra the camera's thumbnail
 * Bitmap. Cancel, back or a tap outside the sheet finish with RESULT_CANCELED.
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pic_popup_window);
		setFinishOnTouchOutside(true);
		((Button) findViewById(R.id.btn_take_photo)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_pick_photo)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// No output Uri is given, so the camera returns only a small thumbnail in the "data"
			// extra.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo: {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, PICK_PHOTO);
		}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result that carries an Intent is passed back. Otherwise no result is
		// set and the caller sees RESULT_CANCELED.
		if (resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
		}
		// Finishes after either request, so the sheet does not stay open behind the result.
		finish();
	}
}
