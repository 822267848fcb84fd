/*
 * Lets the user rate an answered question with one to five stars and an optional comment. onCreate
 * wires the views. When the intent carries a positive "questionId", it shows the loading dialog
 * and starts DataTask to fetch the question's info. The handler then fills in the title, price and
 * avatar, and keeps the parsed QuestionRoatingInfo. Star taps go through changeStar, which sets
 * score; the submit button starts RoatingTask only after the info has loaded, and the handler
 * closes the screen with RESULT_OK once the rating is accepted.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.QuestionRoatingInfo;
import com.cn.model.UrlConfig;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionRoatingActivity extends Activity implements View.OnClickListener{
	private LinearLayout titleLeft;
	private ImageView avatarView;
	private TextView contentView;
	private TextView moneyView;
	private TextView submitBtn;
	private EditText roatingContentView;
	private DisplayImageOptions options;
	private LoadingDialog dialog;
	/**
	 * Set only by a successful info response and stays null otherwise, which keeps the submit
	 * button inert.
	 */
	private QuestionRoatingInfo roatingInfo;
	
	ImageView[] starList = new ImageView[5];
	private int questionId = 0;
	/**
	 * The rating RoatingTask sends; it starts at 5, so submitting without touching a star sends
	 * "5".
	 */
	private int score = 5;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.FAQ_QUESTION_ROATING_INFO_GET_ACTION) {
				// Hiding rather than dismissing keeps the same dialog for the submit path, which
				// shows it again; onDestroy dismisses it.
				if (dialog.isShowing())
					dialog.hide();

				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						Logger.e(data.getData());
						JSONObject obj = new JSONObject(data.getData());
						roatingInfo = QuestionRoatingInfo.parseFromJSON(obj);
						
						if(roatingInfo != null) {
							contentView.setText(roatingInfo.getTitle());
							// Formats the pay with two decimals, so a pay of 12 shows as ￥12.00.
							moneyView.setText(String.format("￥%.2f", (float)roatingInfo.getPay()));
							
							ImageLoader.getInstance().displayImage(roatingInfo.getAvatar(), avatarView, options);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showToast(e.getMessage());
					}
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			} else if(msg.what == HandlerMessage.FAQ_QUESTION_ROATING_ACTION) {
				if (dialog.isShowing())
					dialog.hide();
				
				CnMessage data = (CnMessage) msg.obj;
				ToastUtils.showToast(data.getMsg());
				if (data.isSuccess()) {
					// The calling screen gets RESULT_OK only after the server accepts the rating;
					// on an error the screen stays open and shows the server's message.
					QuestionRoatingActivity.this.setResult(RESULT_OK);
					QuestionRoatingActivity.this.finish();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_roating);
		
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.question_roating_title));
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		
		avatarView = (ImageView) findViewById(R.id.avatarView);
		contentView = (TextView) findViewById(R.id.contentView);
		moneyView = (TextView) findViewById(R.id.moneyView);
		submitBtn = (TextView) findViewById(R.id.submitBtn);
		
		starList[0] = (ImageView) findViewById(R.id.star1);
		starList[1] = (ImageView) findViewById(R.id.star2);
		starList[2] = (ImageView) findViewById(R.id.star3);
		starList[3] = (ImageView) findViewById(R.id.star4);
		starList[4] = (ImageView) findViewById(R.id.star5);
		
		roatingContentView = (EditText) findViewById(R.id.roatingContentView);
		
		titleLeft.setOnClickListener(this);
		
		for(int i=0; i<starList.length; i++) {
			starList[i].setOnClickListener(this);
		}
		
		submitBtn.setOnClickListener(this);
		
		// Defaults to 0 when the extra is missing; an id that is not positive skips loading and
		// also blocks submitting in onClick.
		questionId = getIntent().getIntExtra("questionId", 0);
		
		// 初始化图片配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.zhanwei)
				.showImageForEmptyUri(R.drawable.image_placeholder)
				.showImageOnFail(R.drawable.image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		dialog = new LoadingDialog(this);
		
		if(questionId > 0) {
			dialog.show();
			new DataTask().start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}

	/**
	 * Clamps the value to 1..5, stores it as score and redraws the row, giving the first positions
	 * the star1 image and the rest star2. For changeStar(3), indices 0–2 show star1 and 3–4 show
	 * star2; changeStar(0) is treated as 1.
	 */
	private void changeStar(int star) {
		if(star < 1)
			star = 1;
		if(star > 5) 
			star = 5;
		
		score = star;
		
		for(int i=0; i<star; i++) {
			starList[i].setImageResource(R.drawable.star1);
		}
		
		for(int i=star; i<5; i++) {
			starList[i].setImageResource(R.drawable.star2);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.submitBtn:
			// Both checks must hold, a positive id and info already parsed, so a tap before the
			// info arrives or after a failed load does nothing.
			if(questionId > 0 && roatingInfo != null) {
				dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
				dialog.show();
				new RoatingTask().start();
			}
			break;
		case R.id.title_left:
			finish();
			break;
		case R.id.star1:
			changeStar(1);
			break;
		case R.id.star2:
			changeStar(2);
			break;
		case R.id.star3:
			changeStar(3);
			break;
		case R.id.star4:
			changeStar(4);
			break;
		case R.id.star5:
			changeStar(5);
			break;
		}
	}
	
	/**
	 * Runs the blocking HTTP call off the main thread and hands the CnMessage back as what
	 * FAQ_QUESTION_ROATING_INFO_GET_ACTION.
	 */
	private class DataTask extends Thread {
		public void run() {
			Map<String,String> paras = new HashMap<String,String>();
			Globals.putAction("Faq/getInfo", paras);
			paras.put("faqId", String.valueOf(questionId));
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,
					paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_QUESTION_ROATING_INFO_GET_ACTION, msg));
		}
	}
	
	/**
	 * The comment text is read from the EditText on this worker thread, trimmed, and sent with the
	 * current score as what FAQ_QUESTION_ROATING_ACTION.
	 */
	private class RoatingTask extends Thread {
		public void run() {
			Map<String,String> paras = new HashMap<String,String>();
			Globals.putAction("Faq/rating", paras);
			paras.put("faqId", String.valueOf(questionId));
			paras.put("rating", String.valueOf(score));
			paras.put("content", roatingContentView.getEditableText().toString().trim());
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,
					paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_QUESTION_ROATING_ACTION, msg));
		}
	}
}
