/*
 * Edits the current user's signature. onCreate fills the text box from the stored User, and the
 * save button sends the text to the server on a background thread. On success that thread sets the
 * signature on the shared current User and updates its stored row. It then posts the reply to the
 * handler, which closes the screen with RESULT_OK or toasts the server's message. Empty input is
 * refused before any request is made.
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

public class UserSetSignatureActivity extends Activity implements View.OnClickListener {
	private LinearLayout titleLeft;
	private TextView titleRight;
	
	private EditText signatureEditText;
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_set_signature);
		
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.user_set_signature_title));
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		titleRight = (TextView) findViewById(R.id.title_right);
		titleRight.setText(Globals.getResourceString(R.string.save_btn_text));
		
		signatureEditText = (EditText) findViewById(R.id.signatureEditText);
		
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);
		
		dialog = new LoadingDialog(this);
		dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
		
		User item = CnApplication.getInstance().getCurrentUser();
		// A null or empty stored signature leaves the box with its layout default.
		if(!Globals.isNullOrEmpty(item.getSignature()))
			signatureEditText.setText(item.getSignature());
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
					UserSetSignatureActivity.this.setResult(RESULT_OK);
        			UserSetSignatureActivity.this.finish();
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
				saveSignature();
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}
	
	private void saveSignature() {
		// The text is captured as final, so the worker thread stores exactly the text that was
		// sent, even if the box is edited while the request runs.
		final String signature = signatureEditText.getText().toString();
		// Empty text shows a toast and sends nothing; the saving dialog is shown only on the path
		// that starts a request.
		if(Globals.isNullOrEmpty(signature))
			ToastUtils.showToast(R.string.user_set_signature_text_null);
		else {
			Map<String, String> paras = new HashMap<String, String>();
			// Globals.putAction receives the action name and the map before the signature field is
			// added to it.
			Globals.putAction("User/UpdateInfo", paras);
			paras.put("signature", signature);
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
					if (msg.isSuccess()){
						User currentUser = CnApplication.getInstance().getCurrentUser();
						currentUser.setSignature(signature);
						// Only rows whose userId equals the current user's id are updated; the id
						// is turned into a string for the query argument.
						currentUser.updateAll("userId=?", currentUser.getUserId()+"");
					}
	        		handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPDATE_ACTION,msg));
				}
			}.start();
		}
	}
}
