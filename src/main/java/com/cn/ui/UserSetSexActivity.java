/*
 * Lets the signed-in user pick a gender with two radio buttons and save it. onCreate checks the
 * button that matches the stored gender, and the save button calls updateSex, which sends the
 * choice to the server on a background thread. On success that thread also writes the new gender
 * into the shared current User and its stored row. It then hands the reply to the handler on the
 * UI thread, which closes the screen with RESULT_OK or shows the reply text as a toast.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

public class UserSetSexActivity extends Activity implements View.OnClickListener {
	private LinearLayout titleLeft;
	private TextView titleRight;
	
	private RadioButton maleRadio, femaleRadio;
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_set_sex);
		
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.user_set_sex_title));
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		titleRight = (TextView) findViewById(R.id.title_right);
		titleRight.setText(Globals.getResourceString(R.string.save_btn_text));
		
		maleRadio = (RadioButton) findViewById(R.id.maleRadioBtn);
		femaleRadio = (RadioButton) findViewById(R.id.femaleRadioBtn);
		
		User item = CnApplication.getInstance().getCurrentUser();
		// Gender 0 checks the female button and 1 checks the male button; any other value leaves
		// both unchecked.
		switch (item.getGender()){
			case 0:
				femaleRadio.setChecked(true);
				break;
			case 1:
				maleRadio.setChecked(true);
				break;
		}
		
		dialog = new LoadingDialog(this);
		dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
		
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// USER_UPDATE_ACTION is the code the save thread posts; other message codes are ignored.
			if (msg.what == HandlerMessage.USER_UPDATE_ACTION) {
				if (dialog.isShowing())
					dialog.hide();
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					// RESULT_OK tells the caller that the current user's gender was changed, both
					// in memory and in storage.
					UserSetSexActivity.this.setResult(RESULT_OK);
        			UserSetSexActivity.this.finish();
				}
				else
					ToastUtils.showToast(data.getMsg());
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.title_left:
				finish();
				break;
			case R.id.title_right:
				updateSex();
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}
	
	private void updateSex(){
		// The value starts at 1 (male) and becomes 0 only when the female button is checked, so
		// with neither button checked the request sends 1.
		int sex = 1;
		if(femaleRadio.isChecked())
			sex = 0;
		// sex is reassigned above, so it is copied into a final local that the thread below can
		// read.
		final int gender = sex;
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction("User/UpdateInfo", paras);
		paras.put("gender", sex+"");
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
				// The local user changes only after the server reports success, so a failed
				// request leaves local data as it was.
				if (msg.isSuccess()){
					User currentUser = CnApplication.getInstance().getCurrentUser();
					currentUser.setGender(gender);
					currentUser.updateAll("userId=?", currentUser.getUserId()+"");
				}
        		handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPDATE_ACTION,msg));
			}
		}.start();
	}
}
