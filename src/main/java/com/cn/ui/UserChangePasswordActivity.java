/*
 * Lets the signed-in user set a new password. The save button in the title bar checks the two
 * fields locally and then posts the new password on a background thread. The handler, on the main
 * thread, closes the screen on success or shows the server's message.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.ui.R;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserChangePasswordActivity extends BaseActivity implements View.OnClickListener
{
	private LinearLayout titleLeft;
	private TextView titleRight;
	private EditText passwordEditText;
	private EditText okPasswordEditText;
	
	/**
	 * Allows 6 to 16 letters, digits or underscores; "abc_123" passes, while "abc12" (too short)
	 * and "abc-123" (hyphen) fail.
	 */
	Pattern passwordPattern = Pattern.compile("^[A-Za-z0-9_]{6,16}$");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_change_password);
		
		TextView titleCenter = (TextView)findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.user_change_password_title));
		titleLeft = (LinearLayout)findViewById(R.id.title_left);
		titleRight = (TextView)findViewById(R.id.title_right);
		titleRight.setText(Globals.getResourceString(R.string.save_btn_text));
		
		passwordEditText = (EditText)findViewById(R.id.passwordEdit);
		okPasswordEditText = (EditText)findViewById(R.id.okPasswordEdit);
		
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.title_right:
			updatePassword();
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void updatePassword() {
		// Both fields are trimmed, so spaces at either end never reach the checks or the server.
		final String password = passwordEditText.getEditableText().toString().trim();
		final String okpassword = okPasswordEditText.getEditableText().toString().trim();
		
		// The empty case is checked first, so it gets its own message before the format check.
		if (Globals.isNullOrEmpty(password)) {
			ToastUtils.showToast(R.string.user_change_password_no_data);
			return;
		}
		
		//验证密码格式
		Matcher m = passwordPattern.matcher(password);
		if (!m.matches()) {
			ToastUtils.showToast(R.string.user_change_password_format_error);
			return;
		}
		
		// Only the first field is matched against the pattern; the confirmation only has to equal
		// it.
		if (!password.equals(okpassword)) {
			ToastUtils.showToast("两次输入密码不一致");
			return;
		}
		
		// The map is final because the anonymous thread reads it.
		final Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction("User/updatePwd", paras);
		paras.put("pwd", password);
		
		// The handler hides this dialog when the reply arrives.
		showProgress("", "正在更新");
		new Thread()
		{
			@Override
			public void run() {
				CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
				handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_CHANGE_PASSWORD_ACTION, msg));
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Only the password-change reply is handled; other message codes are ignored.
			if (msg.what == HandlerMessage.USER_CHANGE_PASSWORD_ACTION) {
				hideProgress();
				CnMessage cnMsg = (CnMessage)msg.obj;
				if (cnMsg.isSuccess()) {
					finish();
				}
				else {
					ToastUtils.showToast(cnMsg.getMsg());
				}
			}
		}
	};
}
