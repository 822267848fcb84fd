/*
 * Shows a coach's profile, fetched by the user id passed as the "com.cn.model.user.id" intent
 * extra. When that id is positive, onCreate starts a DataTask that posts "UserCoach/home"; the
 * handler parses the reply, fills the header through showCoachInfo, and inflates rows for the
 * "faq" evaluations and "video" records. The buttons open a service-selection dialog or the full
 * evaluation and video lists. They can also check student status through "CoachStudent/check"; if
 * the check succeeds, AskActivity opens, and if it fails, an application is offered through
 * ApplyCoachTask. Each network call runs on its own thread, and its reply arrives at the same
 * handler, which first hides the progress indicator.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.Evaluation;
import com.cn.model.HandlerMessage;
import com.cn.model.Record;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.ui.controls.CircleImageView;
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

public class CoachInfoActivity extends BaseActivity implements View.OnClickListener {

	// title view
	private LinearLayout titleLeft;

	// 头像
	private ImageView avatarView;
	
	// 名字
	private TextView nameView;
	
	// 性别
	private ImageView sexView;
	
	// 等级
	private TextView titleView;
	
	private TextView addressView;
	
	// 个性签名
	private TextView signatureView;

	// 评项
	private TextView matchPriceView;
	
	// 评价列表 [[
	private LinearLayout evaluationListView;
	private TextView moreEvaluationBtn;
	private LinearLayout matchAskBtn;
	private LinearLayout studentAskBtn;
	// ]]
	
	// 视频列表 [[
	private LinearLayout videoListView;
	private TextView moreVideoBtn;
	// ]]
	
	private Coach coach;
	/**
	 * Defaults to 0 when the extra is missing, which skips loading and makes the more-videos and
	 * more-evaluations buttons do nothing.
	 */
	private int userId;
	
	// 图片选项
	private DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_coach_info);

		titleLeft = (LinearLayout) findViewById(R.id.backBtn);
		sexView = (ImageView) findViewById(R.id.sexView);
		avatarView = (ImageView) findViewById(R.id.avatarView);
		nameView = (TextView) findViewById(R.id.nameView);
		titleView = (TextView) findViewById(R.id.titleView);
		signatureView = (TextView) findViewById(R.id.signatureView);
		evaluationListView = (LinearLayout) findViewById(R.id.evaluationListView);
		videoListView = (LinearLayout) findViewById(R.id.videoListView);
		addressView = (TextView) findViewById(R.id.addressView);
		matchPriceView = (TextView) findViewById(R.id.matchPriceView);
		matchAskBtn = (LinearLayout) findViewById(R.id.matchAskBtn);
		studentAskBtn = (LinearLayout) findViewById(R.id.studentAskBtn);
		moreEvaluationBtn = (TextView) findViewById(R.id.moreEvaluationBtn);
		moreVideoBtn = (TextView) findViewById(R.id.moreVideoBtn);
		
		titleLeft.setOnClickListener(this);

		matchAskBtn.setOnClickListener(this);
		studentAskBtn.setOnClickListener(this);
		moreEvaluationBtn.setOnClickListener(this);
		moreVideoBtn.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		
		// The logo stands in while loading, for an empty URI and on failure. Images are cached in
		// memory and on disk, and RGB_565 stores 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.logo)
        .showImageForEmptyUri(R.drawable.logo)
        .showImageOnFail(R.drawable.logo)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		
		Intent intent = getIntent();
		
		userId = intent.getIntExtra("com.cn.model.user.id", 0);
		
		// coach stays null until the USER_COACH_HOME_ACTION reply is parsed, so buttons that need it are guarded
		// against null until then.
		if(userId > 0){
			showProgress("", "正在加载");
			new DataTask().start();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.title_right:{
			if(coach != null){
				showProgress("", "正在处理");
				new ApplyCoachTask().start();
			}
		} break;
		case R.id.backBtn:{
			finish();
		} break;
		case R.id.avatarView:{
			if(coach != null){
				// The dialog receives the coach's avatar URL.
				AvatarDialog dialog = new AvatarDialog(this, coach.getAvatar());
				dialog.show();
			}
		} break;
		case R.id.matchAskBtn:{
			if(coach == null){
				ToastUtils.showToast("系统出错");
				return;
			}
			
			SelectServiceDialog dialog = new SelectServiceDialog(this, coach, 1);
			dialog.show();
			
		} break;
		case R.id.studentAskBtn:{
			// The check request runs on a background thread; its reply comes back as COACH_STUDENT_CHECK_ACTION, where
			// success opens the ask screen and failure offers the student application.
			if(userId <= 0 || coach == null){
				ToastUtils.showToast("系统出错");
				return;
			}
			// The map is built on the main thread and read by the worker thread; it sends the
			// coach id as "coach_uid".
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("CoachStudent/check", paras);
			paras.put("coach_uid", String.valueOf(coach.getCoachId()));
			
			// showProgress is called here, before the thread starts; hideProgress is called in the
			// COACH_STUDENT_CHECK_ACTION branch.
			showProgress("", "正在验证身份");
			
			Thread thread = new Thread(){
				public void run(){
					CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
					Logger.e(msg.toString());
					handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_STUDENT_CHECK_ACTION, msg));
				}
			};
			thread.start();
		} break;
		case R.id.moreVideoBtn:{
			if(userId > 0){
				Intent intent = new Intent(this, CoachVideoListActivity.class);
				
				Bundle bundle = new Bundle();
				// The coach is handed over under the key "com.cn.CoachVideoList.Coach".
				bundle.putSerializable("com.cn.CoachVideoList.Coach", coach);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} break;
		case R.id.moreEvaluationBtn:{
			if(userId > 0){
				Intent intent = new Intent(this, CoachEvaluationListActivity.class);
				Bundle bundle = new Bundle();
				// The coach is passed under the key that CoachEvaluationListActivity reads in
				// onCreate.
				bundle.putSerializable(CoachEvaluationListActivity.COACH_KEY, coach);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} break;
		}
	}

	
	private void showCoachInfo(Coach item){
		// Storing the coach here is what enables the buttons that check coach for null.
		coach = item;
		
		// A sex of 0 selects the nv drawable and 1 selects nan; any other value leaves the image
		// as it was.
		switch(item.getSex()){
		case 0:{
			sexView.setImageResource(R.drawable.nv);
		} break;
		case 1:{
			sexView.setImageResource(R.drawable.nan);
		} break;
		}
		
		nameView.setText(item.getNickName());
		titleView.setText(item.getTitle());
		
		signatureView.setText(item.getProfile());
		addressView.setText(item.getAddress());
		
		// The price is shown with two decimals and a yen sign, so a price1 of 12.5 is displayed as
		// "￥12.50/次".
		matchPriceView.setText(String.format("￥%.2f/次", item.getPrice1()));
		
		ImageLoader.getInstance().displayImage(item.getAvatar(), avatarView, options);
		
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg){
			
			if(msg.what == HandlerMessage.USER_COACH_HOME_ACTION){
				hideProgress();
				// Assumes obj is the CnMessage that DataTask sent; Logger prints it before it is
				// checked.
				CnMessage data = (CnMessage)msg.obj;
				Logger.e(data.toString());
				if(data.isSuccess()){
					try {
						JSONObject obj = new JSONObject(data.getData());
						Coach item = Coach.parseFromJSON(obj);
						if(item != null){
							showCoachInfo(item);
							
							// getJSONArray throws JSONException if "faq" is absent; the catch then
							// shows the message as a toast, and no video rows are built.
							JSONArray jarr = obj.getJSONArray("faq");
							LayoutInflater inflater = getLayoutInflater();
							// Evaluation rows are added without removing existing children; only
							// the empty case below clears the container first.
							if(jarr.length() > 0){					
								// One formatter is shared by all rows; its pattern comes from a
								// string resource, with Chinese locale.
								DateFormat df = new SimpleDateFormat(Globals.getResourceString(R.string.coach_info_date_text), Locale.CHINESE);
								for(int i = 0; i < jarr.length(); i++){
									Evaluation eval = Evaluation.parseFromJSON(jarr.getJSONObject(i));
									if(eval != null){
										View view = inflater.inflate(R.layout.coach_info_evaluation_listview_item, evaluationListView, false);
										// The tag keeps the Evaluation with its view, so the click
										// listener reads back the item that was actually tapped.
										view.setTag(eval);
										CircleImageView itemAvatarView = (CircleImageView)view.findViewById(R.id.avatarView);
										TextView itemNameView = (TextView)view.findViewById(R.id.nameView);
										TextView itemEvaluationView = (TextView)view.findViewById(R.id.evaluationView);
										TextView itemContentView = (TextView)view.findViewById(R.id.contentView);
										TextView itemQuestionTitleView = (TextView)view.findViewById(R.id.questionTitleView);
										TextView itemTimeView = (TextView)view.findViewById(R.id.timeView);
										
										itemNameView.setText(String.format(Globals.getResourceString(R.string.coach_info_name_text), eval.getUserName()));
										itemEvaluationView.setText(Globals.getRatingText(eval.getRating()));
										itemContentView.setText(eval.getContent());
										itemQuestionTitleView.setText(String.format(Globals.getResourceString(R.string.coach_info_question_title_text), eval.getQuestionContent()));
										itemTimeView.setText(df.format(eval.getCrateTime()));
										
										ImageLoader.getInstance().displayImage(eval.getAvatar(), itemAvatarView, options);
										
										view.setOnClickListener(new View.OnClickListener(){

											@Override
											public void onClick(View v) {
												
												Evaluation evaluation = (Evaluation)v.getTag();
												if(evaluation != null){
													Intent intent = new Intent(CoachInfoActivity.this, QuestionShowIMActivity.class);
													// The row opens the question conversation by the
													// evaluation's questionId.
													intent.putExtra("questionId", evaluation.getQuestionId());
													startActivity(intent);
												}
											}
										});
										
										evaluationListView.addView(view);
									}
								}
							}
							else{
								View view = inflater.inflate(R.layout.coach_info_no_data, evaluationListView, false);
								evaluationListView.removeAllViews();
								evaluationListView.addView(view);
							}
							
							jarr = obj.getJSONArray("video");
							if(jarr.length() > 0){
								// Unlike the evaluation list, the video container is cleared
								// before new rows are added.
								videoListView.removeAllViews();
								for(int i = 0; i < jarr.length(); i++){
									View view = inflater.inflate(R.layout.coach_info_record_item, videoListView, false);
									
									ImageView thumbnailView = (ImageView)view.findViewById(R.id.thumbnailView);
									TextView timeView = (TextView)view.findViewById(R.id.timeView);
									
									// The parsed Record is used directly for the thumbnail,
									// duration, tag and click target.
									Record record = Record.parseFromJSON(jarr.getJSONObject(i));
									
									ImageLoader.getInstance().displayImage(record.getThumbnailUrl(), thumbnailView, options);
									// Globals.getTimeText formats the record's duration for
									// display.
									timeView.setText(Globals.getTimeText(record.getDuration()));
									view.setTag(record);
									
									view.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View v) {
											
											Record clickedRecord = (Record)v.getTag();
											if(clickedRecord != null){
												Intent intent = new Intent(CoachInfoActivity.this, VideoPlayerActivity.class);
												intent.putExtra("videoUrl", clickedRecord.getVideoUrl());
												startActivity(intent);
											}
										}
									});
									
									videoListView.addView(view);
								}	
							}
							else{
								View view = inflater.inflate(R.layout.coach_info_no_data, videoListView, false);
								videoListView.removeAllViews();
								videoListView.addView(view);
							}
						}
					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}
				}
				else{
					ToastUtils.showToast(data.getMsg());
				}
			}
			else if(msg.what == HandlerMessage.COACH_STUDENT_CHECK_ACTION){
				hideProgress();
				CnMessage data = (CnMessage)msg.obj;
				if(data.isSuccess()){
					// A successful check means the user may ask this coach, so AskActivity
					// receives the coach under "com.cn.model.coach".
					Intent intent = new Intent(CoachInfoActivity.this, AskActivity.class);
					
					Bundle bundle = new Bundle();
					bundle.putSerializable("com.cn.model.coach", coach);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else{
					// not yet a student of this coach: offer to send an application
					AlertDialog.Builder builder = new AlertDialog.Builder(CoachInfoActivity.this);
					builder.setTitle("申请学员");
					builder.setMessage("申请成为教练的学员，就可以免费提问，\n马上发送申请？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// coach is checked again because ApplyCoachTask dereferences it on its
							// own thread.
							if(coach != null){
								showProgress("", "正在发送申请");
								new ApplyCoachTask().start();
							}
						}
					});
					
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					builder.show();
				}
			}
			else if(msg.what == HandlerMessage.COACH_STUDENT_ADD_ACTION){
				hideProgress();
				// The server's message is shown whether the application succeeded or not.
				ToastUtils.showToast(((CnMessage)msg.obj).getMsg());
			}
		}
	};
	
	/**
	 * Posts "UserCoach/home" with the user id from the intent and delivers the reply as
	 * USER_COACH_HOME_ACTION.
	 */
	private class DataTask extends Thread{
		
		public void run(){
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("UserCoach/home", paras);
			paras.put("uid", String.valueOf(userId));
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
    		handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_COACH_HOME_ACTION, msg));
		}
	}

	/**
	 * Sends the coach id as "uid" to "CoachStudent/add"; both callers start it only when coach is
	 * non-null. The reply is delivered as COACH_STUDENT_ADD_ACTION.
	 */
	private class ApplyCoachTask extends Thread{
		public void run(){
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("CoachStudent/add", paras);
			paras.put("uid", String.valueOf(coach.getCoachId()));
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
    		handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_STUDENT_ADD_ACTION, msg));
		}
	}

}
