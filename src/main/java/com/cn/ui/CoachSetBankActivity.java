/*
 * Lets a coach view and change the bank account stored on the server. On creation a worker thread
 * posts the "Fund/getBank" action and passes the reply to the main-thread handler, which fills the
 * bank label and both account fields. Choosing a bank opens BankSelectorActivity, and its result
 * replaces selectedBank. Saving checks that a bank is chosen and that the two trimmed account
 * entries match; another worker thread then posts "Fund/updateBank", and the handler shows the
 * server's message. selectedBank is the state shared by the load, the picker result and the save.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.Bank;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachSetBankActivity extends BaseActivity implements OnClickListener {
	
	private LinearLayout titleLeft;
	private TextView titleRight;
	private TextView bankView;
	private EditText accountEdit;
	private EditText okAccountEdit;
	/**
	 * Bank whose name is sent on save. It stays null until the server returns a non-empty name or
	 * the picker returns a result, and save refuses to run while it is null.
	 */
	private Bank selectedBank;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views; the worker threads only send messages to it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {  

        public void handleMessage(Message msg) {   
            if(msg.what == HandlerMessage.COACH_GET_BANK_INFO_ACTION) {
            	hideProgress();
            	CnMessage data = (CnMessage)msg.obj;
            	if(data.isSuccess()) {
            		try {
            			JSONObject obj = new JSONObject(data.getData());
            			// A missing, null or empty name leaves selectedBank unset, so the user
            			// must pick a bank before saving.
            			if(!obj.isNull("name") && !Globals.isNullOrEmpty(obj.getString("name"))) {
            				bankView.setText(obj.getString("name"));
            				
                			// Only the name is sent on save, so the id set here is not read
                			// anywhere in this activity.
                			Bank item = new Bank();
                			item.setBankId(1);
                			item.setBankName(obj.getString("name"));
                			selectedBank = item;
            			}
            			else {
            				bankView.setText("请选择银行");
            			}
            			if(!obj.isNull("account")) {
            				// Both fields get the stored account, so saving without edits passes
            				// the match check in updateBank.
            				accountEdit.setText(obj.getString("account"));
            				okAccountEdit.setText(obj.getString("account"));
            			}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showToast(e.getMessage());
					}
            	}
            	else {
            		ToastUtils.showToast(data.getMsg());
            	}
            }
            else if(msg.what == HandlerMessage.COACH_UPDATE_BANK_ACTION) {
            	// The update reply is shown as-is whether it succeeded or failed, and the form is
            	// left unchanged.
            	hideProgress();
            	CnMessage data = (CnMessage)msg.obj;
        		ToastUtils.showToast(data.getMsg());
            }
       }  
	};  
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_set_bank);
        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText("设置银行卡");
        
    	titleLeft = (LinearLayout)findViewById(R.id.title_left);
    	titleRight = (TextView)findViewById(R.id.title_right);   
    	titleRight.setText("保存");
    	
    	bankView = (TextView)findViewById(R.id.bankView);
    	accountEdit = (EditText)findViewById(R.id.accountEdit);
    	okAccountEdit = (EditText)findViewById(R.id.okAccountEdit);
        
    	titleLeft.setOnClickListener(this);
    	titleRight.setOnClickListener(this);
    	bankView.setOnClickListener(this);
        
    	// The handler hides this indicator once DataTask's reply arrives.
    	showProgress("", "正在加载");
        new DataTask().start();
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.title_left:
				finish();
				break;
			case R.id.title_right:
				updateBank();
				break;
			case R.id.bankView:
				Intent intent = new Intent(this, BankSelectorActivity.class);
				startActivityForResult(intent, RequestCoder.SELECT_BANK_CODE);
				break;
		}	
	}
	
	private void updateBank() {
		if(selectedBank == null) {
			ToastUtils.showToast("请选择银行");
		}
		else {
			// Values are copied into finals before the thread starts, so the worker never reads
			// the views. The account is trimmed, so " 123" and "123 " count as the same entry.
			final String bankName = selectedBank.getBankName();
			final String account = accountEdit.getText().toString().trim();
			String okAccount = okAccountEdit.getText().toString().trim();
			if(Globals.isNullOrEmpty(account)) {
				ToastUtils.showToast("请输入银行帐号");
			}
			else if(!account.equals(okAccount)) {
				ToastUtils.showToast("两次输入银行帐号不一致");
			}
			else {
				showProgress("", "正在更新");
				new Thread(){
					@Override
					public void run() {
						Map<String, String> paras = new HashMap<String, String>();
						Globals.putAction("Fund/updateBank", paras);
						paras.put("name", bankName);
						paras.put("account", account);
		
						CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
						handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_UPDATE_BANK_ACTION, msg));
					}
				}.start();
			}
		}
	}
	
	/**
	 * Loads the saved bank once, from onCreate, and sends its reply under
	 * COACH_GET_BANK_INFO_ACTION.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Fund/getBank", paras);

			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_GET_BANK_INFO_ACTION, msg));
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply from the bank picker is used. The chosen Bank is read from the
        // "bankItem" extra and becomes the bank that save sends.
        if(requestCode == RequestCoder.SELECT_BANK_CODE && resultCode == Activity.RESULT_OK) {
            Bank item = (Bank)data.getExtras().getSerializable("bankItem");
            selectedBank = item;
            bankView.setText(item.getBankName());
        }
    }

}
