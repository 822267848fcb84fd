/*
 * Edits the current user's mobile number and saves it to the server. onCreate fills the field from
 * the stored user. The save button checks the input, then posts User/UpdateInfo on a worker
 * thread. If the server accepts it, the local user is updated before the handler on the UI thread
 * returns RESULT_OK and closes; otherwise the handler shows the server message.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserSetMobileActivity extends Activity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private TextView titleRight;
    private EditText mobileEdit;
    private LoadingDialog dialog;

    /**
     * Accepts exactly eleven ASCII digits and nothing else. "12345678901" passes, while ten
     * digits, spaces or a leading + fail.
     */
    Pattern mobilePattern = Pattern.compile("^[0-9]{11}$");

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
                    UserSetMobileActivity.this.finish();
                }else {
                    ToastUtils.showToast(data.getMsg());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set_mobile);
        TextView titleCenter = (TextView)findViewById(R.id.title_center);
        titleCenter.setText(Globals.getResourceString(R.string.user_set_mobile_title));
        titleLeft = (LinearLayout)findViewById(R.id.title_left);
        titleRight = (TextView)findViewById(R.id.title_right);
        titleRight.setText(Globals.getResourceString(R.string.save_btn_text));
        mobileEdit = (EditText)findViewById(R.id.mobileEdit);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        dialog = new LoadingDialog(this);
        // The dialog appears only during a save, so its text is set once here.
        dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
        User user = CnApplication.getInstance().getCurrentUser();
        if(!Globals.isNullOrEmpty(user.getMobile())){
            mobileEdit.setText(user.getMobile());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                saveMobile();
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

    private void saveMobile(){
        final String mobile = mobileEdit.getText().toString();

        // Empty input and badly formatted input get separate toasts, and neither sends a request.
        if(Globals.isNullOrEmpty(mobile)){
            ToastUtils.showToast(R.string.user_set_mobile_text_null);
        }else {
            Matcher matcher = mobilePattern.matcher(mobile);
            if(!matcher.matches()){
                ToastUtils.showToast(R.string.user_set_mobile_format_error);
            }else {
                // Parameters are built on the UI thread and captured by the worker, which only
                // performs the request.
                final Map<String, String> paras = new HashMap<String, String>();
                Globals.putAction("User/UpdateInfo", paras);
                paras.put("mobile",mobile);
                dialog.show();
                new Thread(){
                    @Override
                    public void run() {
                        CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,paras);
                        // The local user changes only when the server reports success, so a failed
                        // request leaves it untouched. The reply is posted to the handler in both
                        // cases.
                        if(msg.isSuccess()) {
                            User user = CnApplication.getInstance().getCurrentUser();
                            user.setMobile(mobile);
                            user.updateAll("userId=?", Integer.toString(user.getUserId()));
                        }
                        handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPDATE_ACTION,msg));
                    }
                }.start();
            }
        }
    }
}
