/*
 * Shows one question with its replies: a header with the asker's name, time, text, avatar and
 * video thumbnails, above a reply list backed by QuestionTalkListViewAdapter. onCreate reads
 * "questionId", builds the header, shows the loading dialog and starts DataTask. DataTask's two
 * sequential requests post their results to the main-thread handler. The handler fills the header
 * from the detail, appends the parsed replies and hides the dialog on the reply result. Tapping a
 * thumbnail opens VideoPlayerActivity with that video's URL, and onDestroy dismisses the dialog
 * and calls the adapter's destory.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.QuestionDetail;
import com.cn.model.Reply;
import com.cn.model.UrlConfig;
import com.cn.model.Video;
import com.cn.ui.adapter.QuestionTalkListViewAdapter;
import com.cn.ui.controls.FlowLayout;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionShowIMActivity extends Activity implements View.OnClickListener {
	private LinearLayout titleLeft;
	private LoadingDialog dialog;
	/**
	 * The parsed question detail, assigned only from a successful detail response.
	 */
	private QuestionDetail detail;
	private ImageView avatarView;
	private TextView nameView;
	private TextView timeView;
	private TextView contentView;
	private FlowLayout videoListView;
	private ListView replyListView;

	private QuestionTalkListViewAdapter adapter;

	private DisplayImageOptions options;

	private int faqId;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reply list result (USER_FAQ_REPLY_ACTION); it follows the detail, so hiding the dialog
			// here ends loading for both requests.
			if (msg.what == HandlerMessage.USER_FAQ_REPLY_ACTION) {
				if (dialog.isShowing())
					dialog.hide();

				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						// Parsed replies are appended and never replace earlier items;
						// notifyDataSetChanged runs once after the whole array is read.
						JSONArray jarr = new JSONArray(data.getData());
						for (int i = 0; i < jarr.length(); i++) {
							Reply item = Reply.parseFromJSON(jarr
									.getJSONObject(i));
							adapter.addItem(item);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == HandlerMessage.FAQ_QUESTION_DETAIL_ACTION) {
				// The dialog is left up here; a failed detail response shows no message and leaves
				// the header empty.
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						DateFormat format = new SimpleDateFormat("HH:mm",
								Locale.CHINESE);
						JSONObject obj = new JSONObject(data.getData());
						detail = QuestionDetail.parseFromJSON(obj);
						// 初始化界面UI
						nameView.setText(detail.getStudentName());
						// Joins the text from Globals.getTimeText with an "HH:mm" clock time, so a
						// question created at 09:30 ends in "09:30".
						timeView.setText(Globals.getTimeText(detail
								.getCreateTime())
								+ format.format(detail.getCreateTime()));
						contentView.setText(detail.getContent());

						ImageLoader.getInstance().displayImage(
								detail.getStudentAvatar(), avatarView, options);

						// Removing old children first keeps one thumbnail per video, even if the
						// detail is handled again.
						videoListView.removeAllViews();
						for (Video item : detail.getVideoList()) {
							ImageView iv = new ImageView(
									QuestionShowIMActivity.this);
							// Each thumbnail is a fixed 150 by 150 pixel box; CENTER_INSIDE
							// shrinks the image to fit without cropping.
							iv.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
							iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							ImageLoader.getInstance().displayImage(
									item.getThumbnailUrl(), iv, options);
							// Video kept as the view tag; onClick plays it.
							iv.setTag(item);
							// Registering this activity routes the tap to onClick's default
							// branch.
							iv.setOnClickListener(QuestionShowIMActivity.this);
							videoListView.addView(iv);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstaceState) {
		super.onCreate(savedInstaceState);
		setContentView(R.layout.activity_question_show);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals
				.getResourceString(R.string.question_talk_title));

		// 初始化图片配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.zhanwei)
				.showImageForEmptyUri(R.drawable.image_placeholder)
				.showImageOnFail(R.drawable.image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		replyListView = (ListView) findViewById(R.id.replyListView);

		titleLeft.setOnClickListener(this);

		// Defaults to 0 when the extra is missing; both requests are still sent with that id.
		faqId = this.getIntent().getIntExtra("questionId", 0);

		// 初始化头部界面UI
		View headerView = getLayoutInflater().inflate(
				R.layout.question_talk_header, replyListView, false);
		avatarView = (ImageView) headerView.findViewById(R.id.avatarView);
		nameView = (TextView) headerView.findViewById(R.id.nameView);
		timeView = (TextView) headerView.findViewById(R.id.timeView);
		contentView = (TextView) headerView.findViewById(R.id.contentView);
		videoListView = (FlowLayout) headerView.findViewById(R.id.videoListView);

		// The header is added before setAdapter, the order older ListView versions require, so it
		// scrolls with the replies.
		replyListView.addHeaderView(headerView);
		adapter = new QuestionTalkListViewAdapter(this);
		replyListView.setAdapter(adapter);

		dialog = new LoadingDialog(this);

		dialog.show();
		new DataTask().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		// Only the back button and the thumbnails register this listener, so any view reaching
		// this branch carries a Video tag; its URL goes to the player as the "videoUrl" extra.
		default:
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			intent.putExtra("videoUrl", ((Video) v.getTag()).getVideoUrl());
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		// Gives the adapter its own teardown step after the dialog is dismissed.
		adapter.destory();
	}

	/**
	 * Sequential requests on one thread guarantee FAQ_QUESTION_DETAIL_ACTION is posted before
	 * USER_FAQ_REPLY_ACTION.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();

			// 先获取问题的详情
			Globals.putAction("Faq/detail", paras);
			paras.put("faq_id", String.valueOf(faqId));
			CnMessage msg = HttpHelper.postData(
					UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_QUESTION_DETAIL_ACTION, msg));

			// Clearing removes the detail request's entries, including "faq_id", so the reply
			// request sends only its own action and "faqID".
			paras.clear();

			Globals.putAction("Faq/reply", paras);
			paras.put("faqID", String.valueOf(faqId));
			msg = HttpHelper.postData(UrlConfig.HTTP,
					paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_FAQ_REPLY_ACTION, msg));
		}
	}
}
