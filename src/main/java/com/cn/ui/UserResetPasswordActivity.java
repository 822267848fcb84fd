/*
 * Validates a reset form (verification code, new password and its confirmation) on the main
 * thread. Only when every check passes does it post the code and password to the server from a
 * worker thread. The handler then hides the progress dialog and closes the screen on success, or
 * shows the server's message.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class UserResetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout titleLeft;
	private EditText passwordEdit;
	private EditText codeEdit;
	private EditText okPasswordEdit;
	private Button okBtn;

	/**
	 * Six to sixteen letters, digits or underscores: "abc_123" passes, "abc12" fails on length and
	 * "abc-123" fails on the hyphen.
	 */
	Pattern passwordPattern = Pattern.compile("^[A-Za-z0-9_]{6,16}$");

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			/*修改密码返回*/
			if (msg.what == HandlerMessage.USER_RESET_PASSWORD_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				// Hidden before either branch so the dialog does not stay up after a reply.
				hideProgress();
				if (data.isSuccess()) {
					finish();
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_reset_password);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals
				.getResourceString(R.string.user_change_password_title));

		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		okPasswordEdit = (EditText) findViewById(R.id.okPasswordEdit);

		okBtn = (Button) findViewById(R.id.okBtn);

		titleLeft.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.okBtn:
			updatePassword();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void updatePassword() {
		String code = codeEdit.getEditableText().toString().trim();
		// Inputs are trimmed first, so " abc123 " is checked and sent as "abc123".
		String password = passwordEdit.getText().toString().trim();
		String okPassword = okPasswordEdit.getText().toString().trim();

		// Checks run in this order and stop at the first failure; an empty confirmation is caught
		// by the equality check rather than by a message of its own.
		if (Globals.isNullOrEmpty(code)) {
			ToastUtils.showToast("请输入手机验证码");
		} else if (Globals.isNullOrEmpty(password)) {
			ToastUtils.showToast(R.string.user_change_password_no_data);
		} else {
			Matcher m = passwordPattern.matcher(password);
			if (!m.matches()) {
				ToastUtils.showToast(R.string.user_change_password_format_error);
			} else if (!password.equals(okPassword)) {
				ToastUtils.showToast("两次输入密码不一致");
			} else {
				final Map<String, String> paras = new HashMap<String, String>();
				Globals.putAction("User/resetPwd", paras);
				paras.put("pwd", password);
				paras.put("code",code);
				showProgress("", "正在重置密码");
				// The request runs off the main thread and its result comes back as
				// USER_RESET_PASSWORD_ACTION.
				new Thread() {
					public void run() {
						CnMessage msg = HttpHelper.postData(
								UrlConfig.HTTP, paras);
						handler.sendMessage(handler.obtainMessage(
								HandlerMessage.USER_RESET_PASSWORD_ACTION, msg));
					}
				}.start();
			}
		}
	}

}
