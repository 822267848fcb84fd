/*
 * Edits the current user's nickname and saves it to the server. It uses the base activity's
 * showProgress and hideProgress instead of its own dialog. The save button posts User/UpdateInfo
 * on a worker thread, and the local user is updated only on success. The handler on the UI thread
 * then either returns RESULT_OK and closes, or shows the server message.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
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
import com.cn.recorder.BaseActivity;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class UserSetNickNameActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout titleLeft;
    private TextView titleRight;
    private EditText nickNameEdit;

    /**
     * Created on the activity's thread, so the worker's reply arrives where the progress view and
     * finish may be used.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            if(msg.what == HandlerMessage.USER_UPDATE_ACTION){

                // Progress is hidden before the outcome is checked, so it clears on failure as
                // well.
                hideProgress();

                CnMessage data = (CnMessage)msg.obj;
                if(data.isSuccess()){
                    setResult(RESULT_OK);
                    UserSetNickNameActivity.this.finish();
                }else {
                    ToastUtils.showToast(data.getMsg());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set_nick_name);
        TextView titleCenter = (TextView)findViewById(R.id.title_center);
        titleCenter.setText("设置昵称");
        titleLeft = (LinearLayout)findViewById(R.id.title_left);
        titleRight = (TextView)findViewById(R.id.title_right);
        titleRight.setText(Globals.getResourceString(R.string.save_btn_text));
        nickNameEdit = (EditText)findViewById(R.id.nickNameEdit);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        User user = CnApplication.getInstance().getCurrentUser();
        // Fills the field only when a nickname is stored; otherwise the field keeps its layout
        // default.
        if(!Globals.isNullOrEmpty(user.getNickName())){
            nickNameEdit.setText(user.getNickName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                saveNickName();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void saveNickName(){
        final String nickName = nickNameEdit.getText().toString();

        // Only an empty value is refused. No length or character check is made, and the text is
        // sent untrimmed.
        if(Globals.isNullOrEmpty(nickName)){
            ToastUtils.showToast("请输入昵称");
        }else {
                final Map<String, String> paras = new HashMap<String, String>();
                Globals.putAction("User/UpdateInfo", paras);
                paras.put("nickname",nickName);
                showProgress("", "正在保存");
                new Thread(){
                    @Override
                    public void run() {
                        CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,paras);
                        // The stored user changes only after the server accepts the name, and the
                        // reply is posted either way.
                        if(msg.isSuccess()) {
                            User user = CnApplication.getInstance().getCurrentUser();
                            user.setNickName(nickName);
                            user.updateAll("userId=?", Integer.toString(user.getUserId()));
                        }
                        handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPDATE_ACTION,msg));
                    }
                }.start();

        }
    }
}
