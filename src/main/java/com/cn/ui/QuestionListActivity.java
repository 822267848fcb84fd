/*
 * Shows the question list a page at a time in a pull-to-refresh list and opens a follow-up screen
 * for the tapped question. Loading always goes through a DataTask thread, which sends pageIndex to
 * the server and posts the reply to the main-thread handler. The handler empties the adapter for
 * page 1 and appends items for later pages. pageIndex and finishData are shared by the pull
 * callbacks, the handler, onActivityResult and DataTask. Pull-down and a returning child screen
 * reset both and reload, and pull-up advances the page unless finishData is set.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.Question;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.QuestionListViewAdapter;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private LinearLayout titleLeft;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private QuestionListViewAdapter adapter;
	private LoadingDialog dialog;

	/**
	 * Page numbers start at 1. A reply handled while this is 1 or less replaces the list instead
	 * of extending it.
	 */
	private int pageIndex = 1;
	/**
	 * Set when a page comes back as an empty array, and cleared by pull-down or by a reload after
	 * a child screen.
	 */
	private boolean finishData = false;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// page of questions loaded (no payload when there is nothing more to load)
			if (msg.what == HandlerMessage.QUESTION_LIST_GET_ACTION) {
				// Dismissed, not hidden, yet onActivityResult shows the same dialog again for
				// reloads.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Only the empty message sent by onPullUpToRefresh has no obj, so this branch
				// makes no changes to the items.
				if (msg.obj == null) {
					ToastUtils.showToast(R.string.no_data);
					adapter.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
				} else {
					CnMessage data = (CnMessage) msg.obj;
					if (data.isSuccess()) {
						// Clearing happens only after a successful reply, so a failed refresh
						// keeps the old rows visible.
						if (pageIndex <= 1) {
							adapter.clearItems();
						}
						try {
							JSONArray jarr = new JSONArray(data.getData());
							// For example, if pages 1 to 3 held items and page 4 returns [],
							// finishData becomes true and the next pull-up sends no request.
							if (jarr.length() == 0) {
								finishData = true;
								ToastUtils.showToast(R.string.no_data);
							} else {
								for (int i = 0; i < jarr.length(); i++) {
									Question item = Question
											.parseFromJSON(jarr
													.getJSONObject(i));
									adapter.addItem(item);
								}
							}
						} catch (JSONException e) {
							ToastUtils.showToast(e.getMessage());
						}
					} else {
						ToastUtils.showToast(data.getMsg());
						// A failed pull-up asks for the same page again next time.
						if (pageIndex > 1)
							pageIndex--;
					}
					adapter.notifyDataSetChanged();
					// Needed on every path, or the pull-to-refresh header stays in its loading
					// state.
					mPullRefreshListView.onRefreshComplete();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_list);
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.question_list_title));
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.questionListView);
		mListView = mPullRefreshListView.getRefreshableView();
		
		titleLeft.setOnClickListener(this);
		adapter = new QuestionListViewAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Starts over from the first page and allows paging again even if the end
						// had been reached.
						pageIndex = 1;
						finishData = false;
						new DataTask().start();
					}
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if(finishData){
							// Sends an empty QUESTION_LIST_GET_ACTION message, with no request, only to end the
							// spinner.
							handler.sendEmptyMessage(HandlerMessage.QUESTION_LIST_GET_ACTION);
						}else{
							// Incremented before the thread starts, so DataTask asks for the next
							// page; a failed reply undoes this in the handler.
							pageIndex++;
							new DataTask().start();
						}
					}
				});

		dialog = new LoadingDialog(this);
		dialog.show();
		new DataTask().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows with a negative id are ignored. Otherwise the id, not position, is used as the
		// index into the adapter.
		if (id >= 0) {
			int realPosition = (int) id;
			Question item = (Question) adapter.getItem(realPosition);
			int status = item.getStatus();
			// Status 0 opens the purchase screen with the question id, and statuses 1, 2 and 3
			// open the conversation. Any other status does nothing.
			switch (status) {
			case 0: {
				Intent intent = new Intent(this, BuyServiceActivity.class);
				intent.putExtra("com.cn.BuyService.FAQID_KEY", item.getQuestionId());
				startActivityForResult(intent,RequestCoder.BUY_SERVICE_ACTION);
			}
				break;
			case 2: 
			case 3: 
			case 1: {
				Intent intent = new Intent(this, QuestionTalkActivity.class);
				intent.putExtra("questionId", item.getQuestionId());
				startActivityForResult(intent, RequestCoder.QUESTION_TALK_CODE);
			}
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning with RESULT_OK from either screen reloads the list from page 1.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RequestCoder.BUY_SERVICE_ACTION:
			case RequestCoder.QUESTION_TALK_CODE:{
				pageIndex = 1;
				finishData = false;
				dialog.show();
				new DataTask().start();
			}
				break;
			}
		}
	}

	/**
	 * Builds a Faq/index request for pageIndex and posts the reply to the handler as message
	 * QUESTION_LIST_GET_ACTION.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Faq/index", paras);
			// pageIndex is read when the thread runs, so it sends whatever value the caller set
			// just before start().
			paras.put("page", pageIndex + "");
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			Logger.e(msg.toString());
			handler.sendMessage(handler.obtainMessage(HandlerMessage.QUESTION_LIST_GET_ACTION, msg));
		}
	};
}
