/*
 * Signs a user in with a name and password and caches the result locally. doLogin posts the login
 * on a worker thread, uses the returned access token to fetch the user, loads video categories if
 * the app has none, resolves the user's favorite category ids to names, saves the user and stores
 * the token. Outcomes are reported as a LOGIN_ACTION message to the main-thread handler, which
 * closes the screen with RESULT_OK when a user is attached or shows a failure toast otherwise. A
 * successful registration also closes this screen with RESULT_OK.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.Category;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.HttpStatusCode;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.DialogUtils;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class LoginActivity extends Activity implements View.OnClickListener {
	
	private TextView titleCenter;
	private Button loginBtn;
	private TextView registBtn;
	private TextView titleRight;
	private TextView findPasswordBtn;
	
	private LinearLayout titleLeft;
	
	private EditText userNameEdit;
	private EditText passwordEdit;
	
	private LoadingDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		titleCenter = (TextView)findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.login_title));
		
		userNameEdit = (EditText)findViewById(R.id.userNameEdit);
		passwordEdit = (EditText)findViewById(R.id.passwordEdit);
		loginBtn = (Button)findViewById(R.id.loginBtn);
		registBtn = (TextView)findViewById(R.id.registBtn);
		findPasswordBtn = (TextView)findViewById(R.id.findPasswordBtn);
		titleLeft = (LinearLayout)findViewById(R.id.title_left);
		titleRight = (TextView)findViewById(R.id.title_right);
		titleRight.setText(Globals.getResourceString(R.string.login_regist_btn_text));
		
		loginBtn.setOnClickListener(this);
		registBtn.setOnClickListener(this);
		findPasswordBtn.setOnClickListener(this);
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);
		
		dialog = new LoadingDialog(this);
		dialog.setLoadingText(Globals.getResourceString(R.string.login_loading_data));
	}
	
	/**
	 * Shows the outcome of a QQ login in a dialog: a null or empty JSON response is reported as
	 * failure, anything else is shown as raw text under the success title; errors and cancels do
	 * nothing.
	 */
	IUiListener qqLoginListener = new IUiListener() {

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onComplete(Object response) {
			if (response == null) {
				DialogUtils.showResultDialog(LoginActivity.this,
					Globals.getResourceString(R.string.login_qq_login_return_null),
					Globals.getResourceString(R.string.login_qq_login_fail));
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (jsonResponse != null && jsonResponse.length() == 0) {
				DialogUtils.showResultDialog(LoginActivity.this,
					Globals.getResourceString(R.string.login_qq_login_return_null),
					Globals.getResourceString(R.string.login_qq_login_fail));
				return;
			}
			DialogUtils.showResultDialog(LoginActivity.this, response.toString(),
				Globals.getResourceString(R.string.login_qq_login_success));
		}

		@Override
		public void onCancel() {
		}

	};
	
	private void doLogin(){
		String userName = userNameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		// Both fields are trimmed first, so input of only spaces counts as empty and no request is
		// sent.
		if(Globals.isNullOrEmpty(userName)){
			ToastUtils.showToast(R.string.login_message_username_null);
		}else if(Globals.isNullOrEmpty(password)){
			ToastUtils.showToast(R.string.login_message_password_null);
		}else{
			final Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("User/login", paras);
			paras.put("uname", userName);
			paras.put("pwd", password);
			
			// The dialog is hidden by the handler once the thread below posts its LOGIN_ACTION
			// message.
			dialog.show();
			Thread thread = new Thread(){
				public void run(){
					CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
					Logger.d(msg.toString());
					if(msg.isSuccess() && msg.getMsgCode() == HttpStatusCode.SUCCESS_CODE){
						
						try {
							JSONObject obj = new JSONObject(msg.getData());
							// The token from the login reply is the credential sent with the
							// following getUser request.
							String accessToken = obj.getString("access_token");
							Map<String, String> paras1 = new HashMap<String, String>();
							paras1.put("access_token", accessToken);
							Globals.putAction("User/getUser", paras1);
							msg = HttpHelper.postData(UrlConfig.HTTP, paras1);
							Logger.d(msg.toString());
							if(msg.isSuccess() ){
								obj = new JSONObject(msg.getData());
								User user = User.parseFromJSON(obj);
								if(user != null){
									// Categories come from the application cache; only if it holds
									// none are they fetched, each parsed one being saved to the
									// database and kept in the local list used for the name lookup
									// below.
									List<Category> list = CnApplication.getInstance().getCategoryList();
									if(list == null){
										list = new ArrayList<Category>();
										paras1.clear();
										Globals.putAction("VideoCategory/coach", paras1);
										msg = HttpHelper.postData(UrlConfig.HTTP, paras1);
										if(msg.isSuccess()){
											JSONArray jarr = new JSONArray(msg.getData());
											for(int i=0;i< jarr.length(); i++){
												obj  = jarr.getJSONObject(i);
												Category item = Category.parseFromJSON(obj);
												if(item != null){
													item.save();
													list.add(item);
												}
											}
										}
									}
									// favor holds comma-separated category ids; names are joined
									// in the same order, and ids with no matching category are
									// dropped. Example: favor "3,1" with categories 1=Run and
									// 3=Swim gives "Swim,Run" once the trailing comma is trimmed.
									String favor = user.getFavor();
									if(!Globals.isNullOrEmpty(favor)){
										String[] favors = favor.split(",");
										List<Integer> favorIds = new ArrayList<Integer>();
										for(String s : favors){
											favorIds.add(Integer.parseInt(s));
										}
										StringBuilder sb = new StringBuilder();
										for(int i : favorIds){
											for(Category item: list){
												if(item.getCategoryId() == i){
													sb.append(item.getCategoryName());
													sb.append(",");
												}
											}
										}
										if(sb.length() > 0){
											sb.deleteCharAt(sb.length()-1);
										}
										user.setFavorName(sb.toString());
									}
								
									// The stored row is updated when one with this userId exists
									// and inserted otherwise, so repeated logins keep one row per
									// user.
									if(DataSupport.where("userId=?", ""+user.getUserId()).count(User.class) > 0){
										user.updateAll("userId=?", ""+user.getUserId());
									}else{
										user.save();
									}
									
									// Token and user id are handed to the application before the
									// handler is told of success.
									CnApplication.getInstance().setAccessToken(accessToken, user.getUserId());
									handler.sendMessage(handler.obtainMessage(HandlerMessage.LOGIN_ACTION, user));
								}else{
									// A null parse, a failed request or bad JSON each send an
									// empty message, which the handler shows as a login failure.
									handler.sendEmptyMessage(HandlerMessage.LOGIN_ACTION);
								}
								
							}else{
								handler.sendEmptyMessage(HandlerMessage.LOGIN_ACTION);
							}
						} catch (JSONException e) {
							Logger.e(e.getMessage());
							handler.sendEmptyMessage(HandlerMessage.LOGIN_ACTION);
						}
						
					}else{
						Logger.e(msg.getMsg());
						handler.sendEmptyMessage(HandlerMessage.LOGIN_ACTION);
					}
				}				
			};
			thread.start();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg){
			if(msg.what == HandlerMessage.LOGIN_ACTION){
				if(dialog.isShowing()){
					dialog.hide();
				}
				// A message carrying a User marks success; an empty message is a failure.
				if(msg.obj != null){
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					ToastUtils.showToast(R.string.login_fail);
				}
				
			}
		};
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title_left:{
				finish();
			}break;
			case R.id.loginBtn:{
				doLogin();
			}break;
			// Both the inline link and the title button open registration for a result; success
			// there ends this screen as a login.
			case R.id.registBtn:
			case R.id.title_right:{
				Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
				startActivityForResult(intent, RequestCoder.REGIST_CODE);
			}break;			
			case R.id.findPasswordBtn:{
				Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);
				startActivity(intent);
			}break;
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RequestCoder.REGIST_CODE && resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onDestroy(){
		// Dismisses the loading dialog, which may still be showing if the login thread has not
		// replied yet.
		dialog.dismiss();
		super.onDestroy();
	}
}
