/*
 * Shows a list of eight fixed bank entries and returns the one the user taps to the caller. A
 * background thread builds the list and posts it to the main-thread handler, which fills the
 * adapter and hides the progress indicator started in onCreate. Tapping a row finishes with
 * RESULT_OK and the Bank under the "bankItem" extra; the back button finishes with no result set.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.model.Bank;
import com.cn.model.HandlerMessage;
import com.cn.recorder.BaseActivity;
import com.cn.ui.adapter.BankSelectorListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class BankSelectorActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView listView;
	private LinearLayout titleLeft;
	/**
	 * Starts empty and is filled only when the handler receives the list.
	 */
	private BankSelectorListViewAdapter adapter;
	
	/***
	 * 在主线程中创建Handler对象
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {			
			// Message BANK_LIST_GET_LOCAL_ACTION carries the full bank list from DataTask. The list is appended to the
			// adapter and then redrawn once.
			if(msg.what == HandlerMessage.BANK_LIST_GET_LOCAL_ACTION) {
				hideProgress();
				@SuppressWarnings("unchecked")
				List<Bank> list = (List<Bank>)msg.obj;
				for (int i = 0; i < list.size(); i++) {
					adapter.addItem(list.get(i));
				}
				adapter.notifyDataSetChanged();
			} 
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_selector);		
		TextView titleCenter = (TextView)this.findViewById(R.id.title_center);
		titleCenter.setText("请选择银行");
		titleLeft = (LinearLayout)this.findViewById(R.id.title_left);		
		listView = (ListView)this.findViewById(R.id.listview);
		titleLeft.setOnClickListener(this);
		
		// The adapter is attached before the data exists, so the list is empty until
		// notifyDataSetChanged.
		adapter = new BankSelectorListViewAdapter(this);
		listView.setAdapter(adapter);	
		listView.setOnItemClickListener(this);	
		
		// Shown before the thread starts so the handler's hideProgress always has something to
		// hide.
		this.showProgress("", "正在加载");
		new DataTask().start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A negative id is ignored; otherwise the row id, cast to int, is used as the adapter
		// position of the chosen Bank.
		if(id>=0) {
			int realPosition = (int)id;
			Bank item = (Bank)adapter.getItem(realPosition);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("bankItem", item);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Builds entries with ids 1 through 8 in display order, each paired with its name.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {			
			List<Bank> list = new ArrayList<Bank>();
			Bank merchantsBank = new Bank();
			merchantsBank.setBankId(1);
			merchantsBank.setBankName("招商银行");
			list.add(merchantsBank);			
			Bank icbcBank = new Bank();
			icbcBank.setBankId(2);
			icbcBank.setBankName("中国工商银行");
			list.add(icbcBank);
			Bank constructionBank = new Bank();
			constructionBank.setBankId(3);
			constructionBank.setBankName("中国建设银行");
			list.add(constructionBank);
			Bank alipay = new Bank();
			alipay.setBankId(4);
			alipay.setBankName("支付宝");
			list.add(alipay);
			Bank agricultureBank = new Bank();
			agricultureBank.setBankId(5);
			agricultureBank.setBankName("中国农业银行");
			list.add(agricultureBank);
			Bank postalBank = new Bank();
			postalBank.setBankId(6);
			postalBank.setBankName("中国邮政储蓄银行");
			list.add(postalBank);
			Bank communicationsBank = new Bank();
			communicationsBank.setBankId(7);
			communicationsBank.setBankName("交通银行");
			list.add(communicationsBank);
			Bank everbrightBank = new Bank();
			everbrightBank.setBankId(8);
			everbrightBank.setBankName("中国光大银行");
			list.add(everbrightBank);
			
		    // Passes the finished list to the main thread, where the adapter is updated.
		    handler.sendMessage(handler.obtainMessage(HandlerMessage.BANK_LIST_GET_LOCAL_ACTION, list));
		} 
	};
}
