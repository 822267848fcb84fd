/*
 * Shows a coach's profile and lets the user apply to become that coach's student. onCreate reads
 * coachId and actionType from the intent; a positive coachId shows the loading dialog and starts a
 * background thread that posts a User/getUser request. Each worker thread hands its CnMessage
 * result to the main-thread handler by message code, which hides the dialog and either fills the
 * views from the parsed Coach or, for the apply request, toasts the server message and closes on
 * success. The video and submit buttons do nothing until coach has loaded.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.HandlerMessage;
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

/**
 * 添加教练界面
 *
 */
public class AddCoachActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Set only by the handler after a successful profile load and null otherwise; the click
	 * handlers and ApplyCoachTask depend on it.
	 */
	private Coach coach;
	
	private ImageView avatarView;
	
	private ImageView sexView;
	
	private TextView nameView;
	
	private TextView titleView;
	
	private TextView signatureView;
	
	private LinearLayout videoBtn;
	
	private TextView submitBtn;
	
	private LinearLayout titleLeft;
	
	/**
	 * Read from the coachId extra, default 0; a value of 0 or below skips the profile request
	 * entirely.
	 */
	private int coachId;
	
	private LoadingDialog dialog;
	
	private DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_coach);
		
		TextView titleCenter = (TextView) this.findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.add_coach_title));
		
		avatarView = (ImageView) this.findViewById(R.id.avatarView);
		
		sexView = (ImageView) this.findViewById(R.id.sexView);
		
		nameView = (TextView) this.findViewById(R.id.nameView);
		
		titleView = (TextView) this.findViewById(R.id.titleView);
		
		signatureView = (TextView) this.findViewById(R.id.signatureView);
		
		videoBtn = (LinearLayout) this.findViewById(R.id.videoBtn);
		
		submitBtn = (TextView) this.findViewById(R.id.submitBtn);
		
		titleLeft = (LinearLayout) this.findViewById(R.id.title_left);
		
		titleLeft.setOnClickListener(this);
		
		videoBtn.setOnClickListener(this);
		
		coachId = getIntent().getIntExtra("coachId", 0);
		
		// With actionType 2 the button shows text saying the user is already this coach's student
		// and gets no listener, so no apply request can start. Any other value, default 1, makes
		// it clickable.
		int actionType = getIntent().getIntExtra("actionType", 1);
		
		if( actionType == 2) {
			submitBtn.setText("你已经成为TA的学员");
		}else {
			submitBtn.setOnClickListener(this);
		}
		dialog = new LoadingDialog(this);
		
		if( coachId > 0) {
			//获取教练详细信息
			dialog.show();
			new DataTask().start();	
		}
		

		
		
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}
	
	@Override
	public void onClick(View view) {

		switch(view.getId()) {
		case R.id.videoBtn:
			if( coach != null) {
				Intent intent = new Intent(this,CoachVideoListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("com.cn.CoachVideoList.Coach", coach);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.title_left:
			finish();
			break;
		case R.id.submitBtn:
			if( coach != null) {
				dialog.setLoadingText(Globals.getResourceString(R.string.doing_text));
				dialog.show();
				new ApplyCoachTask().start();
			}
			break;
		}
	
	
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so views may be updated here; msg.obj is the CnMessage that
			// the worker thread posted.
			if( msg.what == HandlerMessage.USER_GET_ACTION) {
				if( dialog.isShowing()) {
					dialog.hide();
				}
				
				CnMessage cnMsg = (CnMessage)msg.obj;
				if( cnMsg.isSuccess()) {
					try{
						JSONObject json = new JSONObject(cnMsg.getData());
						coach  = Coach.parseFromJSON(json);
						if( coach != null) {
							nameView.setText(coach.getUserName());
							
							titleView.setText(coach.getTitle());
							
							signatureView.setText(coach.getSignature());
							
							// Sex 0 picks the woman icon and 1 the man icon; any other value
							// leaves the image unchanged.
							switch(coach.getSex()) {
								case 0:
									sexView.setImageResource(R.drawable.woman);
									break;
								case 1:
									sexView.setImageResource(R.drawable.man);
									break;
							}
							ImageLoader.getInstance().displayImage(coach.getAvatar(), avatarView, options);
						}
					}catch(JSONException e){
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}
				} else {
					ToastUtils.showToast(cnMsg.getMsg());
				}
			}else if(msg.what == HandlerMessage.COACH_STUDENT_ADD_ACTION ) {
				if( dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage cnMsg = (CnMessage)msg.obj;
				ToastUtils.showToast(cnMsg.getMsg());
				if( cnMsg.isSuccess()) {
					finish();
				}
			}
		}
	};
	
	
	private class DataTask extends Thread{
		@Override
		public void run() {
			Map<String,String> paras = new HashMap<String,String>();
			Globals.putAction("User/getUser",paras);
			
			paras.put("uid", coachId+"");
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_GET_ACTION, msg));
		}
	}
	
	private class ApplyCoachTask extends Thread{
		@Override
		public void run(){
			Map<String,String> paras = new HashMap<String,String>();
			Globals.putAction("CoachStudent/add",paras);
						
			// Runs only after the submit click found coach non-null; the id sent comes from the
			// loaded profile, not from the coachId extra.
			paras.put("uid", coach.getCoachId()+"");
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,paras);
			
			handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_STUDENT_ADD_ACTION,msg));
		}
	}
	
	
}
