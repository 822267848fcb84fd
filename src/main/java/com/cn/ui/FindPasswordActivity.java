/*
 * First step of password recovery: the user enters a mobile number and the server is asked to send
 * a verification code. The request runs on a worker thread, and its CnMessage reply is handled on
 * the main thread. That handler hides the progress and shows the server's message. On success it
 * opens UserResetPasswordActivity and finishes this screen.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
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

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private Button okBtn;
    private EditText mobileEdit;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HandlerMessage.FIND_PASSWORD_ACTION) {
                hideProgress();
                CnMessage data = (CnMessage) msg.obj;
                ToastUtils.showToast(data.getMsg());
                if (data.isSuccess()) {
                    // The reset screen is opened and this one finishes, so pressing back from the
                    // reset screen does not return here.
                    Intent intent = new Intent(FindPasswordActivity.this, UserResetPasswordActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);

        TextView titleCenter = (TextView) this.findViewById(R.id.title_center);
        titleCenter.setText("找回密码");

        titleLeft = (LinearLayout) this.findViewById(R.id.title_left);
        mobileEdit = (EditText) this.findViewById(R.id.mobileEdit);
        okBtn = (Button) this.findViewById(R.id.okBtn);

        titleLeft.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }
    
    private void findPwd(){
        // The number is trimmed before the empty check, so input of only spaces gets a toast and
        // no request.
        final String mobile = mobileEdit.getEditableText().toString().trim();
        if (Globals.isNullOrEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号码");
        } else {
            showProgress("", "正在发送验证码");
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> paras = new HashMap<String, String>();
                    Globals.putAction("user/findPwd", paras);
                    // The trimmed mobile number is sent under the key "account".
                    paras.put("account", mobile);
                    CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
                    // The reply is posted as FIND_PASSWORD_ACTION, the only message kind this
                    // handler acts on.
                    handler.sendMessage(handler.obtainMessage(HandlerMessage.FIND_PASSWORD_ACTION, msg));
                }
            }.start();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.okBtn:
                findPwd();
                break;
            default:
                break;
        }
    }

}
