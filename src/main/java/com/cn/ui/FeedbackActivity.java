/*
 * Sends one block of feedback text to the server. The submit button checks that the text is not
 * empty, shows progress, and posts the text on a worker thread. The reply comes back on the UI
 * thread handler, which hides the progress and shows the server's message. The screen closes only
 * when the save succeeded.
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

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private Button submitBtn;
    private EditText contentView;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HandlerMessage.FEEDBACK_ADD_ACTION) {
                hideProgress();
                CnMessage data = (CnMessage) msg.obj;
                ToastUtils.showToast(data.getMsg());
                // On failure the screen stays open with the typed text kept, so the user can send
                // it again.
                if (data.isSuccess()) {
                    finish();
                }
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        TextView titleCenter = (TextView) this.findViewById(R.id.title_center);
        titleCenter.setText("意见反馈");

        titleLeft = (LinearLayout) this.findViewById(R.id.title_left);
        contentView = (EditText) this.findViewById(R.id.contentView);
        submitBtn = (Button) this.findViewById(R.id.submitBtn);

        titleLeft.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
    }
    
    private void saveFeedback() {
        // Unlike the other forms, the content is not trimmed, so it is posted exactly as typed.
        final String content = contentView.getEditableText().toString();
        if (Globals.isNullOrEmpty(content)) {
            ToastUtils.showToast("请输入些反馈吧");
        } else {
            showProgress("", "正在保存");
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> paras = new HashMap<String, String>();
                    Globals.putAction("Feedback/add", paras);
                    paras.put("content", content);
                    CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
                    // The reply is handed to the handler as FEEDBACK_ADD_ACTION for the UI thread.
                    handler.sendMessage(handler.obtainMessage(HandlerMessage.FEEDBACK_ADD_ACTION, msg));
                }
            }.start();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitBtn:
                saveFeedback();
                break;
            case R.id.title_left:
                finish();
                break;
            default:
                break;
        }
    }
}
