/*
 * Builds a share sheet in code: a title, one row of four tappable targets made from the parallel
 * LOGOS and NAMES arrays, and a cancel line, shown full-width at the bottom of the screen. Each
 * target's index is stored as its view tag. onClick closes the dialog, reads that index and sends
 * the record's video URL, its title and the app name to WeChat for indexes 0 and 1, or to QQ and
 * QZone for 2 and 3.
 */
package com.cn.ui.controls;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.utils.Globals;
import com.cn.share.TencentShare;
import com.cn.share.WeixinShare;
import com.cn.model.Record;
import com.cn.ui.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 视频分享对话框：微信好友、朋友圈、QQ、QQ空间，分享视频的页面地址
 */
public class AndroidShare extends Dialog implements View.OnClickListener {
	/**
	 * LOGOS and NAMES are matched by index and must have the same length, since the loop sizes the
	 * row by LOGOS.
	 */
	private static final int[] LOGOS = { R.drawable.logo_wechat, R.drawable.logo_wechatmoments, R.drawable.logo_qq,
			R.drawable.logo_qzone };
	private static final String[] NAMES = { "微信好友", "朋友圈", "QQ", "QQ空间" };

	private Activity activity;
	private Record record;

	public AndroidShare(Activity activity, Record record) {
		super(activity, R.style.shareDialogTheme);
		this.activity = activity;
		this.record = record;

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		int pad = Globals.dp2px(10);
		root.setPadding(pad, pad, pad, pad);

		TextView titleView = new TextView(activity);
		titleView.setText("分享到");
		titleView.setTextColor(Color.DKGRAY);
		titleView.setTextSize(16);
		root.addView(titleView);

		LinearLayout row = new LinearLayout(activity);
		row.setPadding(0, pad, 0, pad);
		for (int i = 0; i < LOGOS.length; i++) {
			LinearLayout item = new LinearLayout(activity);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			// The tag holds the target index as an Integer, which onClick unboxes to choose the
			// share channel.
			item.setTag(i);
			item.setOnClickListener(this);
			ImageView logo = new ImageView(activity);
			logo.setImageResource(LOGOS[i]);
			item.addView(logo, new LinearLayout.LayoutParams(Globals.dp2px(48), Globals.dp2px(48)));
			TextView name = new TextView(activity);
			name.setText(NAMES[i]);
			name.setTextColor(Color.DKGRAY);
			item.addView(name);
			// A width of 0 with weight 1 gives each of the four targets a quarter of the row.
			row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(row);

		TextView cancelView = new TextView(activity);
		cancelView.setText(R.string.cancle_btn_text);
		cancelView.setGravity(Gravity.CENTER);
		cancelView.setPadding(0, pad, 0, pad);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		root.addView(cancelView);

		setContentView(root);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		String url = record.getVideoUrl();
		String title = record.getTitle();
		String body = activity.getString(R.string.app_name);
		int which = (Integer) v.getTag();
		// Indexes 0 and 1 both go to WeChat, and the last argument, which == 1, is true only for
		// the Moments entry.
		if (which < 2) {
			// WeChat wants the thumbnail as a local file: the copy the image loader keeps on disk.
			File thumb = ImageLoader.getInstance().getDiskCache().get(record.getThumbnailUrl());
			// When the loader has no cached copy, the remote thumbnail URL is passed instead of a
			// file path.
			String path = thumb == null ? record.getThumbnailUrl() : thumb.getAbsolutePath();
			WeixinShare.getInstance().share(url, title, body, path, which == 1);
		} else if (which == 2) {
			TencentShare.getInstance(activity).shareToQQ(url, title, body, record.getThumbnailUrl());
		} else {
			TencentShare.getInstance(activity).shareToQZone(url, title, body, record.getThumbnailUrl());
		}
	}
}
