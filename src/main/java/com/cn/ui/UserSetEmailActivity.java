/*
 * Edits the user's email. The text is checked for emptiness and format on the main thread, then
 * posted from a worker thread. On success that thread also updates and persists the current user
 * before the handler closes the screen with RESULT_OK.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserSetEmailActivity extends Activity implements View.OnClickListener {
	private LinearLayout titleLeft;
	private TextView titleRight;
	private EditText emailEdit;
	
	private LoadingDialog dialog;
	
	Pattern emailPattern=Pattern.compile("^\\w+([\\.-]?\\w+)*@\\w+([\\.-]?\\w+)*(\\.\\w{2,3})+$"); 
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			if(msg.what==HandlerMessage.USER_UPDATE_ACTION){
				// Only hidden here; onDestroy dismisses it.
				if(dialog.isShowing())
				dialog.hide();
				CnMessage data=(CnMessage)msg.obj;
				if(data.isSuccess()){
					setResult(RESULT_OK);
					finish();
				}
				else{
					ToastUtils.showToast(data.getMsg());
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_set_email);
		
		TextView titleCenter=(TextView)findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.user_set_email_title));
		titleLeft=(LinearLayout)findViewById(R.id.title_left);
		titleRight=(TextView)findViewById(R.id.title_right);
		titleRight.setText(Globals.getResourceString(R.string.save_btn_text));
		emailEdit=(EditText)findViewById(R.id.emailEdit);
		
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);
		
		dialog=new LoadingDialog(this);
		dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
		
		// Prefills the field with the stored email when there is one.
		User currentUser=CnApplication.getInstance().getCurrentUser();
		if(!Globals.isNullOrEmpty(currentUser.getEmail())){
			emailEdit.setText(currentUser.getEmail());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title_left:
				finish();
				break;
			case R.id.title_right:
				saveEmail();
				break;				
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		dialog.dismiss();
	}
	
	private void saveEmail(){
		// The text is not trimmed, so a leading or trailing space makes the format check fail.
		final String email=emailEdit.getText().toString();
		if(Globals.isNullOrEmpty(email)){
			ToastUtils.showToast(R.string.user_set_email_text_null);
		}
		else{
			Matcher matcher=emailPattern.matcher(email);
			if(!matcher.matches()){
				ToastUtils.showToast(R.string.user_set_email_format_error);
			}
			else{
				final Map<String, String> paras = new HashMap<String, String>();
				Globals.putAction("User/UpdateInfo",paras);
				paras.put("email", email);
				dialog.show();
				new Thread(){
					public void run(){
						CnMessage msg=HttpHelper.postData(UrlConfig.HTTP, paras);
						// Local state changes only when the server accepts the update, and is
						// written to the row matching the user's userId.
						if(msg.isSuccess()){
							User currentUser=CnApplication.getInstance().getCurrentUser();
							currentUser.setEmail(email);
							currentUser.updateAll("userId=?", currentUser.getUserId()+"");
						}
						handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPDATE_ACTION,msg));
					}
				}.start();
			}
		}
	}
}
