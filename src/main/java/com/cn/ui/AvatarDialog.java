package com.cn.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 头像大图: shows an avatar large in a dialog with no title and a transparent window; a tap on
 * the picture closes it.
 */
public class AvatarDialog extends Dialog implements View.OnClickListener {

	private ImageView avatarView;

	public AvatarDialog(Context context, String url) {
		super(context);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background shows only the picture, without the dialog's frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.avatar_dilog_layout);

		avatarView = (ImageView) findViewById(R.id.avatarView);
		avatarView.setOnClickListener(this);

		// The logo is shown while loading, for an empty url and on failure. RGB_565 uses half the
		// memory per pixel of ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.logo)
			.showImageForEmptyUri(R.drawable.logo)
			.showImageOnFail(R.drawable.logo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		ImageLoader.getInstance().displayImage(url, avatarView, options);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
