/*
 * Registers a new account with a phone number, an SMS code and a password, as either a student or
 * a coach. Asking for a code and submitting the form each start a thread that posts to the server
 * and hands the CnMessage to the handler. On a code reply the handler starts a resend countdown on
 * the code button. After a successful registration it saves the user, stores the access token and
 * finishes with RESULT_OK. The student and coach buttons form a two-way choice held in their
 * selected state, which is read when the form is sent.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.HttpStatusCode;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends Activity implements View.OnClickListener {
	private EditText userNameEdit;
	private EditText codeEdit;
	private EditText passwordEdit;
	private EditText okPasswordEdit;
	private Button studentBtn;
	private Button coachBtn;
	private Button registBtn;
	private LinearLayout titleLeft;
	private LoadingDialog dialog;
	private TextView codeBtn;

	/**
	 * Seconds left before another code can be asked for. Each successful request resets it to 60,
	 * and the handler counts it down.
	 */
	private int totalSeconds = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		userNameEdit = (EditText) findViewById(R.id.userNameEdit);
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		okPasswordEdit = (EditText) findViewById(R.id.okPasswordEdit);
		studentBtn = (Button) findViewById(R.id.studentBtn);
		// Student is the default role, so role_id is 1 unless coach is picked.
		studentBtn.setSelected(true);
		coachBtn = (Button) findViewById(R.id.coachBtn);
		registBtn = (Button) findViewById(R.id.registBtn);
		codeBtn = (TextView) findViewById(R.id.codeBtn);
		titleLeft = (LinearLayout) findViewById(R.id.title_left);

		registBtn.setOnClickListener(this);
		titleLeft.setOnClickListener(this);
		studentBtn.setOnClickListener(this);
		coachBtn.setOnClickListener(this);
		codeBtn.setOnClickListener(this);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.regist_title));

		// One dialog per activity, shown while registration is in flight and dismissed in
		// onDestroy.
		dialog = new LoadingDialog(this);
		dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
	}

	/**
	 * Only an empty phone number is rejected here; any other check is left to the server. The
	 * request has type reg, and the handler shows its reply as a toast whether or not it
	 * succeeded.
	 */
	private void getMobileCode() {
		final String userName = userNameEdit.getText().toString().trim();

		if (Globals.isNullOrEmpty(userName)) {
			ToastUtils.showToast("请输入手机号码");
		} else {
			new Thread() {
				@Override
				public void run() {
					final Map<String, String> paras = new HashMap<String, String>();
					Globals.putAction("SMS/captcha", paras);
					paras.put("mobile", userName);
					paras.put("type", "reg");

					CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
					Logger.d(msg.toString());
					handler.sendMessage(handler.obtainMessage(HandlerMessage.REGIST_CODE_GET_ACTION, msg));
				}
			}.start();
		}
	}

	/**
	 * Checks run in order and stop at the first failure: phone, code, password, then the
	 * confirmation. Both passwords are trimmed before comparing, so surrounding spaces don't count
	 * and are not sent.
	 */
	private void registUser() {
		String userName = userNameEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		String okPassword = okPasswordEdit.getText().toString().trim();
		String type = "1";
		if (coachBtn.isSelected()) {
			type = "2";
		}

		if (Globals.isNullOrEmpty(userName)) {
			ToastUtils.showToast(R.string.regist_message_username_null);
		} else if (Globals.isNullOrEmpty(code)) {
			ToastUtils.showToast("请输入验证码");
		} else if (Globals.isNullOrEmpty(password)) {
			ToastUtils.showToast(R.string.regist_message_password_null);
		} else if (!password.equals(okPassword)) {
			ToastUtils.showToast("两次输入密码不一样");
		} else {
			final Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("User/mobileReg", paras);
			paras.put("uname", userName);
			paras.put("pwd", password);
			paras.put("code", code);
			paras.put("role_id", type);// 1：普通用户，2:教练

			// The handler hides the dialog when the REGIST_ACTION reply arrives.
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
					Logger.d(msg.toString());
					handler.sendMessage(handler.obtainMessage(HandlerMessage.REGIST_ACTION, msg));
				}
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registBtn:
			registUser();
			break;
		case R.id.title_left:
			finish();
			break;
		case R.id.codeBtn:
			getMobileCode();
			break;
		// Selecting one role clears the other, so exactly one stays selected.
		case R.id.studentBtn:
			studentBtn.setSelected(true);
			coachBtn.setSelected(false);
			break;
		case R.id.coachBtn:
			coachBtn.setSelected(true);
			studentBtn.setSelected(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before the activity is torn down.
		dialog.dismiss();
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.REGIST_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				// Registration counts only when the call succeeded and the server's code equals
				// SUCCESS_CODE; anything else shows the server's message. On success the user is
				// saved locally, access_token is stored against the user's id, and RESULT_OK goes
				// back to the caller.
				if (data.isSuccess() && data.getMsgCode()==HttpStatusCode.SUCCESS_CODE) {
					try {
						JSONObject obj = new JSONObject(data.getData());
						User user = User.parseFromJSON(obj);
						user.save();

						String token = obj.getString("access_token");
						CnApplication.getInstance().setAccessToken(token, user.getUserId());
						setResult(RESULT_OK);
						finish();
					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(R.string.regist_message_return_data_error);
					}
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == HandlerMessage.REGIST_CODE_GET_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				// The server's message is shown whether or not the code was sent.
				ToastUtils.showToast(data.getMsg());
				if (data.isSuccess()) {
					totalSeconds = 60;
					// No new code can be asked for until the countdown ends.
					codeBtn.setEnabled(false);
					codeBtn.setText("还有" + totalSeconds + "秒");
					// The first tick is sent at once, so the label goes from 60 to 59 right away,
					// then drops by one each second. Trace: 59 at once, 58 a second later, and the
					// tick that reaches 0 schedules no more, so the wait is about 59 seconds.
					handler.sendEmptyMessage(HandlerMessage.REGIST_CODE_1_GET_ACTION);
				}
			} else if (msg.what == HandlerMessage.REGIST_CODE_1_GET_ACTION) {
				// countdown tick, one per second until zero
				totalSeconds--;
				codeBtn.setText("还有" + totalSeconds + "秒");
				
				// Removing pending ticks first keeps only one countdown running. At zero the button
				// shows its request label again and takes taps.
				handler.removeMessages(HandlerMessage.REGIST_CODE_1_GET_ACTION);
				if (totalSeconds > 0) {
					handler.sendEmptyMessageDelayed(HandlerMessage.REGIST_CODE_1_GET_ACTION, 1000);
				} else {
					codeBtn.setText("获取验证码");
					codeBtn.setEnabled(true);
				}
			}
		}
	};
}
