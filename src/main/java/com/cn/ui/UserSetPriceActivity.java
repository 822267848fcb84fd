/*
 * Collects an original price, a price and a quantity, and sends them to the server as
 * Faq/setConfig. The save button calls updateInfo, which posts the request on a worker thread. The
 * handler on the UI thread hides progress and shows the server's message whatever the outcome. It
 * closes the screen only on success. Nothing is stored locally, and no result code is set.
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

import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置问答价格的页面
 */
public class UserSetPriceActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout titleLeft;
    private TextView titleRight;
    private EditText originalPriceEdit;
    private EditText priceEdit;
    private EditText quantityEdit;

    /**
     * Only the price-update code is handled, and any other msg.what is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case HandlerMessage.UPDATE_COACH_PRICE_ACTION:
                    hideProgress();

                    CnMessage data = (CnMessage)msg.obj;
                    ToastUtils.showToast(data.getMsg());
                    if(data.isSuccess()){
                        UserSetPriceActivity.this.finish();
                    }

                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set_price);
        TextView titleCenter = (TextView)findViewById(R.id.title_center);
        titleCenter.setText("问答设置");
        titleLeft = (LinearLayout)findViewById(R.id.title_left);
        titleRight = (TextView)findViewById(R.id.title_right);
        titleRight.setText("保存");
        originalPriceEdit = (EditText)findViewById(R.id.originalPriceEdit);
        priceEdit = (EditText)findViewById(R.id.priceEdit);
        quantityEdit = (EditText)findViewById(R.id.quantityEdit);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
    }

    /**
     * Values are trimmed but not checked, so empty fields go out as empty strings and any text is
     * left for the server to judge.
     */
    private void updateInfo(){
        String originalPrice = originalPriceEdit.getEditableText().toString().trim();
        String price = priceEdit.getEditableText().toString().trim();
        String quantity = quantityEdit.getEditableText().toString().trim();

        final Map<String, String> paras = new HashMap<String, String>();
        Globals.putAction("Faq/setConfig", paras);
        paras.put("original_price",originalPrice);
        paras.put("price",price);
        paras.put("quantity",quantity);
        showProgress("","正在更新");
        // The request runs off the UI thread, and its reply returns through the handler under
        // UPDATE_COACH_PRICE_ACTION.
        new Thread(){
            @Override
            public void run() {
                CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
                handler.sendMessage(handler.obtainMessage(HandlerMessage.UPDATE_COACH_PRICE_ACTION,msg));
            }
        }.start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                updateInfo();
                break;
            default:
                break;
        }
    }
}
