/*
 * Lists the coach's income records page by page in a pull-to-refresh list. pageIndex and
 * finishData are shared by the refresh listeners, by DataTask, which reads pageIndex on a
 * background thread, and by the handler, which applies results on the main thread. Pulling down
 * restarts at page 1, and a successful first page replaces the rows. Pulling up asks for the next
 * page until a page comes back empty. When the user is not logged in, either pull just ends the
 * refresh without a request.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.IncomeDetail;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.ui.adapter.CoachCurrentIncomeListViewAdapter;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收益明细
 */
public class CoachCurrentIncomeActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private LinearLayout titleLeft;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	/**
	 * The page number of the most recent request, starting at 1.
	 */
	private int pageIndex = 1;
	/**
	 * Set once a page returns zero rows; after that, pull-up makes no request until a pull-down
	 * resets it.
	 */
	private boolean finishData = false;

	private CoachCurrentIncomeListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_coach_current_income);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText("收益明细");
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		titleLeft.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.incomeListView);
		mListView = mPullRefreshListView.getRefreshableView();

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (!CnApplication.getInstance().isLogin()) {
							adapter.notifyDataSetChanged();
							mPullRefreshListView.onRefreshComplete();
							return;
						}
						pageIndex = 1;
						finishData = false;
						new DataTask().start();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (!CnApplication.getInstance().isLogin()) {
							adapter.notifyDataSetChanged();
							mPullRefreshListView.onRefreshComplete();
							return;
						}

						// An empty message has a null obj, so the handler toasts no_data and ends
						// the refresh indicator without any request.
						if (finishData) {
							handler.sendEmptyMessage(HandlerMessage.FUND_INCOME_LIST_GET_ACTION);
							return;
						}
						// Incremented before the thread starts so DataTask sends the new page; for
						// example, after page 1 has loaded, a pull-up requests page 2.
						pageIndex++;
						new DataTask().start();
					}
				});

		adapter = new CoachCurrentIncomeListViewAdapter(this);
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(this);

		showProgress("", "正在加载");
		new DataTask().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			this.finish();
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.FUND_INCOME_LIST_GET_ACTION) {
				hideProgress();
				if (msg.obj != null) {
					CnMessage data = (CnMessage) msg.obj;
					if (data.isSuccess()) {
						// Rows are cleared only after a successful page-1 reply, so a failed
						// pull-down keeps the old rows, and later pages append.
						if (pageIndex == 1) {
							adapter.clearItems();
						}
						try {
							JSONArray jarr = new JSONArray(data.getData());

							for (int i = 0; i < jarr.length(); i++) {
								JSONObject obj = jarr.getJSONObject(i);
								IncomeDetail item = IncomeDetail
										.parseFromJSON(obj);
								if (item == null) {
									continue;
								}
								adapter.addItem(item);
							}
							// The empty page's number stays in pageIndex; for example, if page 3
							// is empty, pageIndex remains 3 and further pull-ups stop.
							if (jarr.length() == 0) {
								ToastUtils.showToast(R.string.no_data);
								finishData = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showToast(e.getMessage());
						}
					} else if (pageIndex > 1) {
						// a failed page is asked for again by the next pull-up
						pageIndex--;
					}
				} else {
					ToastUtils.showToast(R.string.no_data);
				}
				adapter.notifyDataSetChanged();
				// Runs for every FUND_INCOME_LIST_GET_ACTION, including a null obj, so the pull
				// indicator always stops.
				mPullRefreshListView.onRefreshComplete();
			}
		}
	};

	// 获取收益列表
	private class DataTask extends Thread {

		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Fund/income", paras);
			// The 1-based page number goes to the Fund/income action alongside the action name
			// added by putAction.
			paras.put("page", pageIndex + "");

			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.FUND_INCOME_LIST_GET_ACTION, msg));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {

	}
}
