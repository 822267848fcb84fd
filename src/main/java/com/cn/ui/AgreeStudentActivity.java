/*
 * Shows a user's profile to a coach and lets the coach accept that user as a student. onCreate
 * reads userId from the intent; when it is positive, progress is shown and a background thread
 * posts a User/getUser request. Each worker thread sends its CnMessage to the main-thread handler,
 * which hides the progress, then fills the views from the parsed User or, after the accept
 * request, toasts the server message and finishes on success. Accepting reuses the
 * CoachStudent/add action and the COACH_STUDENT_ADD_ACTION code, sending the student's id.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.recorder.BaseActivity;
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

public class AgreeStudentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Null until a profile load succeeds; the video and submit clicks and AgreeStudentTask all
	 * depend on it being set.
	 */
	private User student;

	private DisplayImageOptions options;

	private ImageView avatarView;

	private ImageView sexView;

	private TextView nameView;

	private TextView titleView;

	private TextView signatureView;

	private LinearLayout videoBtn;

	private TextView submitBtn;

	private LinearLayout titleLeft;

	private int userId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree_student);

		TextView titleCenter = (TextView) this.findViewById(R.id.title_center);
		titleCenter.setText("用户资料");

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

		// Unlike AddCoachActivity, the submit button is always given a listener here; it acts only
		// once student has loaded.
		submitBtn.setOnClickListener(this);

		userId = getIntent().getIntExtra("userId", 0);



		// With userId 0, the default when the extra is missing, nothing loads and both buttons
		// stay inactive.
		if (userId > 0) {
			// 获取用户详细信息
			showProgress("", "正在加载");
			new DataTask().start();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.videoBtn:
			if (student != null) {
				Intent intent = new Intent(this, StudentVideoListActivity.class);
				Bundle bundle = new Bundle();
				// The student goes as a Serializable extra under this key, so the video list
				// screen has to read it with the same string.
				bundle.putSerializable("com.cn.CoachVideoList.Student",
						student);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.title_left:
			finish();
			break;
		case R.id.submitBtn:
			if (student != null) {
				showProgress("", "正在处理");
				new AgreeStudentTask().start();
			}
			break;
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.USER_GET_ACTION) {
				// Progress is hidden before the success check so it clears on failed loads as
				// well.
				hideProgress();

				CnMessage cnMsg = (CnMessage) msg.obj;
				if (cnMsg.isSuccess()) {
					try {
						JSONObject json = new JSONObject(cnMsg.getData());
						student = User.parseFromJSON(json);
						if (student != null) {
							nameView.setText(student.getNickName());

							titleView.setText(student.getTitle());

							signatureView.setText(student.getSignature());

							// Gender 0 picks the woman icon and 1 the man icon; other values leave
							// sexView unchanged.
							switch (student.getGender()) {
							case 0:
								sexView.setImageResource(R.drawable.woman);
								break;
							case 1:
								sexView.setImageResource(R.drawable.man);
								break;
							}
							ImageLoader.getInstance().displayImage(
									student.getAvatar(), avatarView, options);
						}
					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}
				} else {
					ToastUtils.showToast(cnMsg.getMsg());
				}
			} else if (msg.what == HandlerMessage.COACH_STUDENT_ADD_ACTION) {
				hideProgress();
				CnMessage cnMsg = (CnMessage) msg.obj;
				ToastUtils.showToast(cnMsg.getMsg());
				if (cnMsg.isSuccess()) {
					finish();
				}
			}
		}
	};

	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("User/getUser", paras);

			paras.put("uid", userId + "");

			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler
					.obtainMessage(HandlerMessage.USER_GET_ACTION, msg));
		}
	}

	private class AgreeStudentTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("CoachStudent/add", paras);

			// Sends the id from the loaded profile rather than the userId extra.
			paras.put("uid", student.getUserId() + "");

			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);

			handler.sendMessage(handler
					.obtainMessage(HandlerMessage.COACH_STUDENT_ADD_ACTION, msg));
		}
	}

}
