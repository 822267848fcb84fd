/*
 * Edits the current user's QQ value and saves it to the server. onCreate fills the field from the
 * stored user and prepares a loading dialog. saveQQ refuses empty input; otherwise it posts
 * User/UpdateInfo with the qq field on a worker thread and updates the local user only on success.
 * The handler then hides the dialog and either returns RESULT_OK and closes, or shows the server
 * message.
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

public class UserSetQQActivity extends Activity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private TextView titleRight;
    private EditText qqEdit;
    private LoadingDialog dialog;

    /**
     * Created on the activity's thread, so the worker's reply is handled where views may be
     * changed and finish may be called.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == HandlerMessage.USER_UPDATE_ACTION){
                if(dialog.isShowing()){
                    dialog.hide();
                }
                CnMessage data = (CnMessage)msg.obj;
                if(data.isSuccess()){
                    setResult(RESULT_OK);
                    UserSetQQActivity.this.finish();
                }else {
                    ToastUtils.showToast(data.getMsg());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set_qq);
        TextView titleCenter = (TextView)findViewById(R.id.title_center);
        titleCenter.setText(Globals.getResourceString(R.string.user_set_qq_title));
        titleLeft = (LinearLayout)findViewById(R.id.title_left);
        titleRight = (TextView)findViewById(R.id.title_right);
        titleRight.setText(Globals.getResourceString(R.string.save_btn_text));
        qqEdit = (EditText)findViewById(R.id.qqEdit);

        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        dialog = new LoadingDialog(this);
        // The dialog appears only while saving, so its text is set once here.
        dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
        User user = CnApplication.getInstance().getCurrentUser();
        if(!Globals.isNullOrEmpty(user.getQq())){
            qqEdit.setText(user.getQq());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                saveQQ();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing releases the dialog window along with the activity; the handler only hides
        // it.
        dialog.dismiss();
    }

    private void saveQQ(){
        final String qq = qqEdit.getText().toString();

        // Only empty input is refused. Any other text, digits or not, is sent unchanged and
        // untrimmed.
        if(Globals.isNullOrEmpty(qq)){
            ToastUtils.showToast(R.string.user_set_qq_text_null);
        }else {
            final Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("User/UpdateInfo", paras);
            paras.put("qq",qq);
            dialog.show();
            new Thread(){
                @Override
                public void run() {
                    CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,paras);
                    // The local user changes only after the server reports success, so a failed
                    // request leaves it as it was. The reply is posted to the handler either way.
                    if(msg.isSuccess()) {
                        User user = CnApplication.getInstance().getCurrentUser();
                        user.setQq(qq);
                        user.updateAll("userId=?", Integer.toString(user.getUserId()));
                    }
                    handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPDATE_ACTION,msg));
                }
            }.start();
        }
    }
}
