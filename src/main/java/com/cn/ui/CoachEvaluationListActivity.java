/*
 * Shows a paged, pull-to-refresh list of evaluations for the coach passed in the intent. onCreate
 * reads the coach, wires the refresh callbacks and adapter, shows a loading dialog and starts a
 * DataTask for page 1. Each DataTask posts a "Faq/comment" request with the coach id and the
 * current pageIndex on a background thread, then passes the reply to handler. On the main thread,
 * handler fills or extends the adapter and ends the refresh. pageIndex and finishData are the
 * shared paging state: pull-down resets them, pull-up advances them, and the handler corrects them
 * after each reply.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.cn.model.Coach;
import com.cn.model.Evaluation;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.EvaluationListViewAdapter;
import com.cn.ui.controls.LoadingDialog;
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

public class CoachEvaluationListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * Intent extra key for the serializable Coach; CoachInfoActivity stores the coach under this
	 * key when opening this screen.
	 */
	public static final String COACH_KEY = "com.cn.CoachEvaluationList.Coach";

	private LinearLayout titleLeft;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private EvaluationListViewAdapter adapter;
	
	private Coach coach;
	
	/**
	 * One-based page number sent as "page"; the UI callbacks set it before starting a DataTask,
	 * which reads it when it runs.
	 */
	private int pageIndex = 1;
	/**
	 * Set when a page comes back empty, so pull-up stops requesting pages until a pull-down clears
	 * it.
	 */
	private boolean finishData = false;
	
	private LoadingDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_coach_evaluation_list);
		
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.coach_evaluation_list_title));
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		titleLeft.setOnClickListener(this);
		
		coach = (Coach)getIntent().getSerializableExtra(COACH_KEY);
		// With no coach there is nothing to request, so setup stops before the list, adapter and
		// dialog are created.
		if(coach == null){
			return;
		}
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.evaluationListView);
		mListView = mPullRefreshListView.getRefreshableView();
		
		// OnRefreshListener2 gives separate callbacks for pulling down (reload) and pulling up
		// (next page).
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// When logged out no request is made; the refresh indicator is just stopped.
				if(!CnApplication.getInstance().isLogin()){
					adapter.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
				}
				else{
					// A pull-down reloads from page 1, and the handler clears the adapter for page
					// 1, so the list is replaced rather than appended to.
					pageIndex = 1;
					finishData = false;
					new DataTask().start();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(!CnApplication.getInstance().isLogin()){
					adapter.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
				}
				else{
					// Sending FAQ_COACH_COMMENT_ACTION with no obj runs the handler's null branch, which dismisses the
					// spinner and shows the no-data toast.
					if(finishData){
						// no more pages: just end the refresh
						handler.sendEmptyMessage(HandlerMessage.FAQ_COACH_COMMENT_ACTION);
					}
					else{
						// pageIndex is advanced before the request; the handler steps it back
						// when the page fails, so the next pull asks for it again.
						pageIndex += 1;
						new DataTask().start();
					}
				}
			}
		});
		
		adapter = new EvaluationListViewAdapter(this);
		mListView.setAdapter(adapter);		
		mListView.setOnItemClickListener(this);
		
		dialog = new LoadingDialog(this);
		dialog.show();
		
		new DataTask().start();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.title_left:{
			finish();
		} break;
		}
	}

	/**
	 * Tapping an evaluation row does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg){
			
			// Runs on the main thread; results from DataTask arrive here as message FAQ_COACH_COMMENT_ACTION with a
			// CnMessage in obj.
			if(msg.what == HandlerMessage.FAQ_COACH_COMMENT_ACTION){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if(msg.obj != null){
					CnMessage data = (CnMessage)msg.obj;
					if(data.isSuccess()){
						// Only page 1 replaces the contents. For example, after pages 1 and 2 are
						// shown, a pull-down sets pageIndex to 1 and the old rows are cleared
						// before the new rows are added.
						if(pageIndex == 1){
							adapter.clearItems();
						}
						try {
		    				JSONArray jarr = new JSONArray(data.getData());
		    				for(int i = 0; i < jarr.length(); i++){
		    					JSONObject obj = jarr.getJSONObject(i);
		    					Evaluation item  = Evaluation.parseFromJSON(obj);
		    					// Entries that Evaluation.parseFromJSON returns as null are
		    					// skipped rather than shown.
		    					if(item != null){
		    						adapter.addItem(item);
		    					}
		    				}
		    				
		    				// An empty array means the request went past the last page.
		    				if(jarr.length() == 0){
		    					ToastUtils.showToast(R.string.no_data);
		    					finishData = true;
		    				}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showToast(e.getMessage());
						}
					}
					else if(pageIndex > 1){
						pageIndex--;
					}
				}
				else{
					ToastUtils.showToast(R.string.no_data);
				}
				// Every FAQ_COACH_COMMENT_ACTION path reaches these lines, so the pull-to-refresh
				// spinner is always released.
				adapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}
		}
	};
	
	/**
	 * Reads coach and pageIndex when it runs; the blocking HttpHelper.postData call stays off the
	 * main thread, and its reply is handed back through handler.
	 */
	private class DataTask extends Thread{
		public void run(){
			
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Faq/comment", paras);
			paras.put("coach_id", String.valueOf(coach.getCoachId()));
			paras.put("page", String.valueOf(pageIndex));
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
    		handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_COACH_COMMENT_ACTION, msg));
		}
	}

}
