/*
 * Shows one student's videos in a pull-to-refresh grid with sticky headers, loading them one page
 * at a time. The student is a User passed in the intent under STUDENT_KEY. DataTask posts the
 * request on a background thread, and handler, on the main thread, parses the reply into titled
 * groups of Records in the adapter. Pull-down reloads from page 1. Pull-up moves to the next page
 * until an empty page sets finishData. A long press stores selectedItem, the context menu's single
 * entry favors it through CollectDataTask, and a tap plays the video in VideoPlayerActivity.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.ui.R;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.Record;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.recorder.BaseActivity;
import com.cn.ui.adapter.MyRecordListViewAdapter;
import com.cn.ui.stickygridheaders.PullToRefreshStickyGridHeadersGridView;
import com.cn.ui.stickygridheaders.StickyGridHeadersGridView;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentVideoListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener
{	
	/**
	 * Intent extra key; its value must be a Serializable User, otherwise onCreate builds no list
	 * and loads nothing.
	 */
	public static final String STUDENT_KEY = "com.cn.CoachVideoList.Student";
	
	private LinearLayout titleLeft;
	private GridView mGridView;
	private MyRecordListViewAdapter adapter;
	/**
	 * Page number sent to the server, starting at 1; the handler clears the adapter only when it
	 * is 1.
	 */
	private int pageIndex = 1;
	private PullToRefreshStickyGridHeadersGridView mPullRefreshGridView;
	/**
	 * Set once a page comes back empty; after that, pull-up sends no request until a pull-down
	 * resets it.
	 */
	private boolean finishData = false;
	private User student; 
	
	/**
	 * Record from the last long press; CollectDataTask reads it from its own thread.
	 */
	private Record selectedItem;
	
   @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_video_list);		
        
		TextView titleCenter = (TextView)findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.coach_video_list_title));
		titleLeft = (LinearLayout)findViewById(R.id.title_left);
		titleLeft.setOnClickListener(this);
       
		// Without a student the grid, adapter and listeners are never set up.
		student = (User)this.getIntent().getSerializableExtra(STUDENT_KEY);
		if (student != null) {
			mPullRefreshGridView = (PullToRefreshStickyGridHeadersGridView) this.findViewById(R.id.videoListView);
			mGridView = mPullRefreshGridView.getRefreshableView();
			
			//孩子视频列表，只能收藏
			mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<StickyGridHeadersGridView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
					// When not logged in, only redraw and end the refresh indicator so the pull
					// gesture does not stay open.
					if (!CnApplication.getInstance().isLogin()) {
						adapter.notifyDataSetChanged();
						mPullRefreshGridView.onRefreshComplete();
						return;
					}
					pageIndex = 1;
					finishData = false;
					new DataTask().start();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
					if (!CnApplication.getInstance().isLogin()) {
						adapter.notifyDataSetChanged();
						mPullRefreshGridView.onRefreshComplete();
						return;
					}
					// With no more pages this message carries a null obj, so the handler runs its
					// null branch: it toasts no data, redraws and ends the refresh without any
					// request.
					if (finishData) {
						handler.sendEmptyMessage(HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION);
						return;
					}
					// For example, after page 2 has loaded, a pull-up requests page 3.
					pageIndex += 1;
					new DataTask().start();
				}
			});
			mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.add("收藏视频").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							collectionRecord();
							return true;
						}
					});
				}
			});
			// Long-click runs before the context menu is built, so selectedItem is already set
			// when the menu entry is chosen.
			mGridView.setOnItemLongClickListener(this);
			
			adapter = new MyRecordListViewAdapter(this);
			mGridView.setAdapter(adapter);
			mGridView.setOnItemClickListener(this);
			
			// The handler hides this progress dialog when the first page's reply arrives.
			showProgress("", "正在加载");
			new DataTask().start();
		}
    }    
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Negative ids are ignored, and the id, not the position, is the index passed to
		// adapter.getItem.
		if (id >= 0) {
			int realPosition = (int)id;
			
			Record item = (Record)adapter.getItem(realPosition);
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			intent.putExtra("videoUrl", item.getVideoUrl());
			startActivity(intent);
		}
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
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the press, so no context menu opens and no record stays
		// selected.
		if (id < 0) {
			this.selectedItem = null;
			return true;
		}
		
		int realPosition = (int)id;
		Record item = (Record)adapter.getItem(realPosition);
		this.selectedItem = item;	
		
		// Returning false lets the grid go on and open the context menu.
		return false;
	}
	
	private void collectionRecord() {
		// Nothing is sent if no record was long-pressed.
		if (selectedItem != null) {
			showProgress("", "正在处理");
			new CollectDataTask().start();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Handles a page reply from DataTask, or the empty message that pull-up sends when
			// finishData is set.
			if (msg.what == HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION) {
				hideProgress();
				if (msg.obj != null) {
					CnMessage cnMsg = (CnMessage)msg.obj;
					Logger.e(cnMsg.toString());
					if (cnMsg.isSuccess()) {
						try {
							// Page 1 replaces the whole list; later pages are appended.
							if (pageIndex == 1) {
								adapter.clearItems();
							}
							
							
							// Expects an array of objects, each with a "title" and a "videos"
							// array; each group is added to the adapter under its title.
							JSONArray jarr = new JSONArray(cnMsg.getData());
							
							for (int i = 0; i < jarr.length(); i ++) {
							    JSONObject item = jarr.getJSONObject(i);
							    String title = item.getString("title");
							    JSONArray carr = item.getJSONArray("videos");			    
							    List<Record> list = new ArrayList<Record>();
							    for (int j = 0; j < carr.length(); j ++) {				    	
							    	JSONObject obj = carr.getJSONObject(j);
							    	Record record = Record.parseFromJSON(obj);
							    	list.add(record);
				    			}
				    			adapter.addItems(title, list);
							}
							
							// An empty array marks the end of paging.
							if (jarr.length() == 0) {
								ToastUtils.showToast(R.string.no_data);
								finishData = true;
							}
							
						}
						catch(JSONException ex) {
							// On a JSON error, any groups added before it stay in the adapter.
							Logger.e(ex.getMessage());
						}
					}
					else {
						ToastUtils.showToast(cnMsg.getMsg());
					}
				}
				else {
					ToastUtils.showToast(R.string.no_data);
				}
				
				// Runs on every branch, so the grid redraws and the refresh indicator stops.
				adapter.notifyDataSetChanged();
				mPullRefreshGridView.onRefreshComplete();
			}
			//收藏是否成功
			else if (msg.what == HandlerMessage.VIDEO_FAVOR_ACTION) {
				// Result of CollectDataTask; the server's message is shown whether or not the
				// request succeeded.
				hideProgress();
				CnMessage cnMsg = (CnMessage)msg.obj;
				ToastUtils.showToast(cnMsg.getMsg());
			}
		}
	};
	
	/**
	 * Reads pageIndex when the thread runs, not when it is started.
	 */
	private class DataTask extends Thread
	{
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			// putAction fills the action into paras first; uid and page are added after it.
			Globals.putAction("VideoRecord/moment", paras);
			paras.put("uid", student.getUserId() + "");
			paras.put("page", pageIndex + "");
			
			CnMessage cnMsg = HttpHelper.postData(UrlConfig.HTTP, paras);
			
			handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION, cnMsg));								
		}
	}
	
	/**
	 * Sends the selected record's video id to the favor action and posts the reply to handler.
	 */
	private class CollectDataTask extends Thread
	{

		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Video/favor", paras);
			paras.put("vid", selectedItem.getVideoId() + "");
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			
			handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_FAVOR_ACTION, msg));
		}
		
	}
}
