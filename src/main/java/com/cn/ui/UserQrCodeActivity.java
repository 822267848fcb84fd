/*
 * Shows the current user's card: nickname, a role label, the avatar loaded by ImageLoader, and a
 * QR code. The QR code encodes a link that carries the user id and role id. Everything is built
 * once in onCreate, and the back button in the title bar closes the screen.
 */
package com.cn.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.ui.R;
import com.cn.model.User;
import com.cn.utils.Globals;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserQrCodeActivity extends Activity implements View.OnClickListener
{
	private LinearLayout titleLeft;
	private ImageView qrCodeView;
	private DisplayImageOptions options;
	private ImageView avatarView;
	private TextView nameView;
	private TextView userTypeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_qr_code);
		
		TextView titleCenter = (TextView)findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.user_qrcode_title));
		titleLeft = (LinearLayout)findViewById(R.id.title_left);
		qrCodeView = (ImageView)findViewById(R.id.qrCodeView);
		avatarView = (ImageView)findViewById(R.id.avatarView);
		nameView = (TextView)findViewById(R.id.nameView);
		userTypeView = (TextView)findViewById(R.id.userTypeView);
		
		titleLeft.setOnClickListener(this);
		
		// The logo drawable is shown while loading, for an empty URI and on failure; images are
		// cached in memory and on disk, and RGB_565 uses two bytes per pixel.
		options = new DisplayImageOptions.Builder()
    	.showImageOnLoading(R.drawable.logo)
		.showImageForEmptyUri(R.drawable.logo)
		.showImageOnFail(R.drawable.logo)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		//生成二维码
		User currentUser = CnApplication.getInstance().getCurrentUser();
		nameView.setText(currentUser.getNickName());
		// Role 1 is labelled student and role 2 coach; any other value leaves the layout's default
		// text.
		switch (currentUser.getRoleId()) {
		case 1:
			userTypeView.setText(Globals.getResourceString(R.string.student_text));
			break;
		case 2:
			userTypeView.setText(Globals.getResourceString(R.string.coach_text));
			break;
		}
		ImageLoader.getInstance().displayImage(currentUser.getAvatar(), avatarView, options);
		
		String userLink = "cainiaoyundong://user?uid=" + currentUser.getUserId() + "&role_id=" + currentUser.getRoleId(); 
		try {
			// If encoding throws, the QR view stays empty and the error is both logged and
			// toasted.
			Bitmap qrCodeBitmap = Globals.createQRCode(userLink, 350);
			qrCodeView.setImageBitmap(qrCodeBitmap);
		} catch (WriterException e) {
			Logger.e(e.getMessage());
			ToastUtils.showToast(e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		}
	}

}
