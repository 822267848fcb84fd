/*
 * Shows a coach's income summary and lets the coach change their service price. On create, a
 * worker thread posts the "Fund/home" action and hands the reply to the main-thread handler, which
 * fills the three amount views and remembers the price. The price row opens a dialog; a confirmed
 * number is posted as "Faq/updatePrice" on another thread. currentPrice is shared between that
 * thread and the handler. The thread writes it only after a successful reply and before sending
 * its message, so the handler can redisplay the new value. The other rows open the income,
 * withdrawal and bank-card screens.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教练我的收入
 */
public class CoachMyIncomeActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout titleLeft;
	private LinearLayout currentIncomeBtn;
	private LinearLayout alreadyPayBtn;
	private LinearLayout setPriceBtn;
	private LinearLayout setBankBtn;
	private TextView currentIncomeView; // 当前收益
	private TextView alreadyPayView; // 已提现
	private TextView priceView; // 服务价格

	/**
	 * Last known service price, starting at 0. It seeds the dialog text and is shown again after
	 * an update succeeds. If loading fails it stays 0, and the dialog then opens with "0.0".
	 */
	private double currentPrice = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_my_income);
		TextView titleCon = (TextView) findViewById(R.id.title_center);
		titleCon.setText("查看收益");
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		currentIncomeBtn = (LinearLayout) findViewById(R.id.currentIncomeBtn); // 当前收益
		alreadyPayBtn = (LinearLayout) findViewById(R.id.alreadyPayBtn); // 已提现
		setPriceBtn = (LinearLayout) findViewById(R.id.setPriceBtn); // 设置价格
		setBankBtn = (LinearLayout) findViewById(R.id.setBankBtn); // 设置银行卡
		currentIncomeView = (TextView) findViewById(R.id.currentIncomeView);
		alreadyPayView = (TextView) findViewById(R.id.alreadyPayView);
		priceView = (TextView) findViewById(R.id.priceView);

		titleLeft.setOnClickListener(this);
		currentIncomeBtn.setOnClickListener(this);
		alreadyPayBtn.setOnClickListener(this);
		setPriceBtn.setOnClickListener(this);
		setBankBtn.setOnClickListener(this);
		
		// This progress is hidden by the handler when the FUND_HOME_ACTION message arrives,
		// whether the load succeeded or not.
		showProgress("", "正在加载");
		DataTask task = new DataTask();
		task.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// FUND_HOME_ACTION carries the Fund/home result posted by DataTask. FAQ_UPDATE_PRICE_ACTION carries the result of the
			// price update started from the price dialog.
			if (msg.what == HandlerMessage.FUND_HOME_ACTION) {
				hideProgress();
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						JSONObject obj = new JSONObject(data.getData());
						// Amounts are formatted to two decimals, so an amountIncome of 12.5
						// displays as "￥12.50元".
						currentIncomeView.setText(String.format("￥%.2f元", obj.getDouble("amountIncome")));
						alreadyPayView.setText(String.format("￥%.2f元", obj.getDouble("amountWithdraw")));
						priceView.setText(String.format("￥%.2f元", obj.getDouble("price")));
						currentPrice = obj.getDouble("price");
					} catch (JSONException e) {
						ToastUtils.showToast(e.getMessage());
					}
				} else
					ToastUtils.showToast(data.getMsg());
			} else if (msg.what == HandlerMessage.FAQ_UPDATE_PRICE_ACTION) {
				hideProgress();
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					// currentPrice already holds the new value, because the worker assigned it
					// before posting this message.
					priceView.setText(String.format("￥%.2f元", currentPrice));
				}
				// The server message is shown for both success and failure.
				ToastUtils.showToast(data.getMsg());
			}
		}
	};

	/**
	 * Loads the income summary off the main thread and hands the result to the handler as message
	 * FUND_HOME_ACTION.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Fund/home", paras);
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.FUND_HOME_ACTION, msg));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			this.finish();
			break;
		case R.id.currentIncomeBtn: {
			Intent intent = new Intent(this, CoachCurrentIncomeActivity.class);
			this.startActivity(intent);
		}
			break;
		case R.id.alreadyPayBtn: {
			Intent intent = new Intent(this, CoachWithdrawActivity.class);
			this.startActivity(intent);
		}
			break;
		case R.id.setPriceBtn: { // 设置服务价格
			final EditText priceEdit = new EditText(this);
			priceEdit.setKeyListener(new DigitsKeyListener(false, true)); // 只允许输入数字和.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请输入服务价格");
			builder.setView(priceEdit);
			// Double-to-string concatenation gives text such as "50.0", which the digit-and-dot
			// key listener accepts and parseDouble reads back.
			priceEdit.setText(currentPrice + "");
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					final double price;
					try {
						// Empty text or a lone "." throws here. The dialog then just closes, with
						// no request and no progress shown.
						price = Double.parseDouble(priceEdit.getText().toString());
					} catch (NumberFormatException e) {
						return;
					}
					showProgress("", "正在更新");
					Thread t = new Thread() {
						@Override
						public void run() {
							Map<String, String> paras = new HashMap<String, String>();
							Globals.putAction("Faq/updatePrice", paras);
							// The number is sent in Java's double text form; an input of "50" goes
							// out as "50.0".
							paras.put("price", price + "");
							CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
							// The price is only written on success, so a failed update leaves the
							// previously displayed price intact.
							if (msg.isSuccess())
								currentPrice = price;
							// The message is sent on every outcome so the handler always hides the
							// progress started above.
							handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_UPDATE_PRICE_ACTION, msg));
						}
					};
					t.start();
				}
			});
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
			break;
		case R.id.setBankBtn: { // 设置银行卡
			Intent intent = new Intent(this, CoachSetBankActivity.class);
			this.startActivity(intent);
		}
			break;
		default:
			break;
		}
	}
}
