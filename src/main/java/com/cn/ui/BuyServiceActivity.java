/*
 * Shows the price breakdown for a paid question to a coach and then runs its payment through the
 * Alipay SDK. A positive faq id in the intent means the order and coach are fetched from the
 * server by DataTask; otherwise they come from intent extras and are shown only if their coach ids
 * match. Pressing pay posts a payCreate request on a background thread. The handler pulls an order
 * string out of the returned Alipay URL and runs PayTask on another thread, and that result comes
 * back to the same handler. On success it opens the question conversation and finishes with
 * RESULT_OK. All network and payment work runs off the main thread, and each result reaches
 * mHandler as a Message, so the order, coach and faqId fields are only reassigned on the main
 * thread.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.HandlerMessage;
import com.cn.model.PayResult;
import com.cn.model.TempOrder;
import com.cn.model.UrlConfig;
import com.cn.ui.controls.CircleImageView;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 付款页面
 */
public class BuyServiceActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key under which the caller passes a Serializable TempOrder.
	 */
	public static final String TEMP_ORDER_KEY = "com.cn.BuyService.TempOrder_Key";
	/**
	 * Intent extra key for an int faq id; when it is absent, getIntExtra yields 0, which selects
	 * the extras-based display.
	 */
	public static final String FAQ_ID_KEY = "com.cn.BuyService.FAQID_KEY";

	private LinearLayout titleLeft;
	private TextView titleView;
	private TextView originalPriceView;
	private TextView priceView;
	private TextView discountView;
	private TextView payableView;
	private TextView payBtn;
	private CircleImageView avatarView;

	private TempOrder order;
	private Coach coach;
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_service);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);

		titleCenter.setText(Globals
				.getResourceString(R.string.buy_service_title));

		titleLeft = (LinearLayout) findViewById(R.id.title_left);

		titleView = (TextView) findViewById(R.id.titleView);
		originalPriceView = (TextView) findViewById(R.id.originalPriceView);
		priceView = (TextView) findViewById(R.id.priceView);
		discountView = (TextView) findViewById(R.id.discountView);
		payableView = (TextView) findViewById(R.id.payableView);
		payBtn = (TextView) findViewById(R.id.payBtn);
		avatarView = (CircleImageView) this.findViewById(R.id.avatarView);

		titleLeft.setOnClickListener(this);
		payBtn.setOnClickListener(this);

		dialog = new LoadingDialog(this);

		// The launcher icon stands in while loading, for an empty URI and on failure; RGB_565
		// stores two bytes per pixel, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The launching intent must carry extras, because getExtras() returning null would throw
		// here.
		coach = (Coach) getIntent().getExtras().getSerializable(
				"com.cn.model.coach");
		order = (TempOrder) getIntent().getExtras().getSerializable(
				TEMP_ORDER_KEY);

		faqId = getIntent().getIntExtra(FAQ_ID_KEY, 0);
		// With a faq id, the views stay empty until the server reply arrives in the
		// USER_FAQ_GET_PAY_ACTION branch.
		if (faqId > 0) {
			dialog.show();
			new DataTask().start();
		} else {
			// When either object is missing or the coach ids differ, the screen stays unfilled;
			// pay() runs the same check, so the pay button then does nothing.
			if (coach == null || order == null
					|| coach.getCoachId() != order.getCoachId()) {
				return;
			}

			titleView.setText(order.getTitle());
			// Both the original-price and price views show order.getPrice(), and all four amounts
			// share one format string.
			originalPriceView.setText(String.format(
					Globals.getResourceString(R.string.buy_service_price_text),
					order.getPrice()));
			priceView.setText(String.format(
					Globals.getResourceString(R.string.buy_service_price_text),
					order.getPrice()));
			payableView.setText(String.format(
					Globals.getResourceString(R.string.buy_service_price_text),
					order.getPayable()));
			discountView
					.setText(String.format(
							Globals.getResourceString(R.string.buy_service_price_text),
							order.getDiscount()));
			ImageLoader.getInstance().displayImage(coach.getAvatar(),
					avatarView, options);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.payBtn:
			pay();
			break;
		}
	}

	private void pay() {
		// The order and coach check applies only without a faq id; for example, with faqId 0,
		// coach id 5 and order coach id 7, it returns before any request is made.
		if (faqId <= 0
				&& (order == null || coach == null || coach.getCoachId() != order
						.getCoachId())) {
			return;
		}
		final Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction("Faq/payCreate", paras);

		// An existing question is paid by its id alone; otherwise content, related videos and
		// coach uid are sent so the server can create it.
		if (faqId > 0) {
			paras.put("faqId", faqId + "");
		} else {
			paras.put("content", order.getContent());
			paras.put("relatedVideos", order.getRelatedVideos());
			paras.put("coach_uid", order.getCoachId() + "");
		}

		dialog.show();
		// The POST blocks, so it runs off the main thread, and its CnMessage is handed to mHandler
		// as USER_FAQ_PAY_ACTION.
		new Thread() {
			@Override
			public void run() {
				CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,
						paras);
				mHandler.sendMessage(mHandler.obtainMessage(HandlerMessage.USER_FAQ_PAY_ACTION, msg));
			}
		}.start();
	}

	/**
	 * 支付操作
	 * 
	 * @param url 支付订单信息
	 */
	private void alipay(final String url) {
		// PayTask.pay blocks until the payment UI returns, so it runs on its own thread and posts
		// the raw result string with what = 1016.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(BuyServiceActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(url);

				Message msg = new Message();
				msg.what = 1016;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handles the DataTask reply: it replaces order and coach with the parsed server
			// objects and fills the same views that onCreate fills; a JSON error is logged and
			// toasted.
			if (msg.what == HandlerMessage.USER_FAQ_GET_PAY_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {

					try {
						JSONObject obj = new JSONObject(data.getData());
						order = TempOrder.parseFromJSON(obj
								.getJSONObject("order"));

						coach = Coach.parseFromJSON(obj
								.getJSONObject("coach"));

						if (order != null) {
							titleView.setText(order.getTitle());
							originalPriceView.setText(String.format(Globals
									.getResourceString(R.string.buy_service_price_text),
									order.getPrice()));

							priceView.setText(String.format(Globals
									.getResourceString(R.string.buy_service_price_text),
									order.getPrice()));

							payableView.setText(String.format(Globals
									.getResourceString(R.string.buy_service_price_text),
									order.getPayable()));

							discountView.setText(String.format(Globals
									.getResourceString(R.string.buy_service_price_text),
									order.getDiscount()));
							ImageLoader.getInstance().displayImage(
									coach.getAvatar(), avatarView, options);
						}

					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}

				} else {
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == HandlerMessage.USER_FAQ_PAY_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				Logger.e(data.toString());
				if (data.isSuccess()) {
					try {
						JSONObject obj = new JSONObject(data.getData());
						// Storing the returned id makes a later pay() send faqId instead of
						// creating the question again, and it is the questionId passed on success.
						faqId = obj.getInt("faq_id");
						String alipayUrl = obj.getString("alipayURL");
						alipayUrl = alipayUrl.replace("alipay://alipayclient/?",
								"");
						Logger.e(alipayUrl);
						alipayUrl = URLDecoder.decode(alipayUrl, "UTF-8");
						Logger.e(alipayUrl);
						JSONObject al = new JSONObject(alipayUrl);
						alipay(al.getString("dataString"));
					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					} catch (UnsupportedEncodingException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}

				}
			} else if (msg.what == 1016) {

				// PayResult parses the raw PayTask result string to extract its status code.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				Logger.e(resultStatus);
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					// On success the conversation for the paid question opens, and this screen
					// reports RESULT_OK to its caller.
					Intent intent = new Intent(BuyServiceActivity.this,
							QuestionTalkActivity.class);
					intent.putExtra("questionId", faqId);
					BuyServiceActivity.this.startActivity(intent);
					BuyServiceActivity.this.setResult(Activity.RESULT_OK);
					BuyServiceActivity.this.finish();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtils.showToast(R.string.pay_result_confirming);
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						ToastUtils.showToast(R.string.pay_result_faile);
					}
				}
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handler only hides the loading dialog, so it is dismissed here to release its window
		// along with the activity.
		dialog.dismiss();
	}

	/**
	 * Fetches the order and coach for faqId through the Faq/getPay action and posts the reply as
	 * USER_FAQ_GET_PAY_ACTION.
	 */
	private class DataTask extends Thread {

		@Override
		public void run() {
			final Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Faq/getPay", paras);
			paras.put("faqId", faqId + "");
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			mHandler.sendMessage(mHandler.obtainMessage(HandlerMessage.USER_FAQ_GET_PAY_ACTION, msg));
		}
	}

	/**
	 * Built in onCreate and used both there and in the handler for the coach avatar.
	 */
	private DisplayImageOptions options;

	/**
	 * 0 means no existing question; it is set from the intent and overwritten by each successful
	 * payCreate reply.
	 */
	private int faqId;
}
