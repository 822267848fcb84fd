/*
 * Shows a coach's videos in a pull-to-refresh grid with sticky group headers, and lets the user
 * favour a video from a long-press menu. DataTask worker threads fetch pages by posting
 * "VideoRecord/moment" with the coach id and pageIndex. The main-thread handler parses each
 * returned group (a title plus a video list) into the adapter, clearing it first on page 1.
 * pageIndex and finishData carry the paging state between pulls: pull-down restarts at page 1, and
 * pull-up advances a page until an empty page sets finishData. A long press records selectedItem,
 * which the menu's favour entry sends through CollectDataTask.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.HandlerMessage;
import com.cn.model.Record;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.MyRecordListViewAdapter;
import com.cn.ui.controls.LoadingDialog;
import com.cn.ui.stickygridheaders.PullToRefreshStickyGridHeadersGridView;
import com.cn.ui.stickygridheaders.StickyGridHeadersGridView;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachVideoListActivity extends Activity implements OnItemClickListener, OnClickListener, OnItemLongClickListener {
	/**
	 * Intent extra key holding the Serializable Coach whose videos are listed; without it,
	 * onCreate sets up only the title bar.
	 */
	public static final String COACH_KEY = "com.cn.CoachVideoList.Coach";
	private LinearLayout titleLeft;	
	
	private PullToRefreshStickyGridHeadersGridView mPullRefreshGridView;
	private GridView mGridView;
	private MyRecordListViewAdapter adapter;
	
	private Coach coach;
	/**
	 * 1-based page sent to the server. Page 1 replaces the adapter contents, and later pages
	 * append to them.
	 */
	private int pageIndex = 1;
	/**
	 * Set once a page comes back empty. While it is true, pull-up sends no request and only ends
	 * the refresh.
	 */
	private boolean finishData = false;
	private Record selectedItem;
	private LoadingDialog dialog;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {  

        public void handleMessage(Message msg) {   
              
            // Also reached with a null obj when pull-up fires after finishData; that path only
            // shows no_data and ends the refresh animation.
            if(msg.what == HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION) {
            	if(dialog.isShowing()) {
            		dialog.hide();
            	}
            	if(msg.obj != null) {
            		CnMessage data = (CnMessage)msg.obj;
            		Logger.e(data.toString());
            		if(data.isSuccess()) {
	            		try {
	            			// Clearing only after a successful reply keeps the old items visible
	            			// when a refresh fails.
	            			if(pageIndex == 1) {
	            				adapter.clearItems();
	            			}
	            			JSONArray jarr = new JSONArray(data.getData());
	            			for(int i=0;i<jarr.length();i++) {
	            				JSONObject item = jarr.getJSONObject(i);
	            				String title = item.getString("title");
	            				// Each array element is one header group: its title and the Record
	            				// list shown under it.
	            				JSONArray carr = item.getJSONArray("videos");
	            				List<Record> list = new ArrayList<Record>();
	            				for(int j=0;j<carr.length();j++) {
	            					JSONObject obj = carr.getJSONObject(j);
	            					Record record = Record.parseFromJSON(obj);
	            					list.add(record);
	            				}
	            				adapter.addItems(title, list);
	            			}

	            			// Example: pages 1 and 2 return groups and page 3 returns [], so
	            			// finishData becomes true. pageIndex stays 3, and later pull-ups make
	            			// no request until a pull-down resets it to 1.
	            			if(jarr.length() == 0) {
	            				ToastUtils.showToast(R.string.no_data);
	            				finishData = true;
	            			}
						} catch (JSONException e) {
							Logger.e(e.getMessage());
						}
	          		}
	          		else {
	        			ToastUtils.showToast(data.getMsg());
	          		}
          		}
          		else {
          			ToastUtils.showToast(R.string.no_data);
          		}

           		// Runs on every path of this branch, so the grid is redrawn and the pull indicator
           		// is released even after a failure or parse error.
           		adapter.notifyDataSetChanged();
           		mPullRefreshGridView.onRefreshComplete();
            }
            else if(msg.what == HandlerMessage.VIDEO_FAVOR_ACTION) {
            	if(dialog.isShowing()) {
            		dialog.hide();
            	}
           		CnMessage data = (CnMessage)msg.obj;
         		ToastUtils.showToast(data.getMsg());
            }
        }  
	};  
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_video_list);

        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(Globals.getResourceString(R.string.coach_video_list_title));
        
    	titleLeft = (LinearLayout)findViewById(R.id.title_left);
    	
    	titleLeft.setOnClickListener(this);
    	
    	coach = (Coach)getIntent().getSerializableExtra(COACH_KEY);
    	
    	if(coach != null) {

			mPullRefreshGridView = (PullToRefreshStickyGridHeadersGridView)findViewById(R.id.videoListView);
			
			mGridView = mPullRefreshGridView.getRefreshableView();
			
			mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<StickyGridHeadersGridView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
					// When the user is not logged in, the pull is ended without a request.
					if(!CnApplication.getInstance().isLogin()) {
						adapter.notifyDataSetChanged();
						mPullRefreshGridView.onRefreshComplete();
					}
					else {
						pageIndex = 1;
						finishData = false;
						new DataTask().start();
					}
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
					if(!CnApplication.getInstance().isLogin()) {
						adapter.notifyDataSetChanged();
						mPullRefreshGridView.onRefreshComplete();
					}
					else {
						if(finishData) {
							// Sends an empty message so the handler's null-obj path ends the
							// refresh; no request is made.
							handler.sendEmptyMessage(HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION);
						}
						else {
							pageIndex++;
							new DataTask().start();
						}
					}
				}

			});
			// Android shows this menu only when onItemLongClick returns false, which happens only
			// after it has stored selectedItem.
			mGridView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					menu.add("收藏视频").setOnMenuItemClickListener(new OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							collectionRecord();
							return true;
						}
					});
				}
			});
			mGridView.setOnItemLongClickListener(this);
			
        	adapter = new MyRecordListViewAdapter(this);
        	mGridView.setAdapter(adapter);
        	mGridView.setOnItemClickListener(this);
        	
        	dialog = new LoadingDialog(this);
    		dialog.show();
            new DataTask().start();

    	}
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// The id, not the position, is used as the adapter index; a negative id opens nothing.
		if(id >= 0) {
			int realPosition = (int) id;
			Record item = (Record)adapter.getItem(realPosition);
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			intent.putExtra("videoUrl", item.getVideoUrl());
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.title_left:
				finish();
				break;
				
		}	
	}
	
	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("VideoRecord/moment", paras);
			paras.put("uid", coach.getCoachId() + "");
			paras.put("page", pageIndex + "");

			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION, msg));
		}
	}
	
	private class CollectDataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Video/favor", paras);
			// Reads selectedItem when the thread runs; collectionRecord starts this thread only
			// when selectedItem is non-null.
			paras.put("vid", selectedItem.getVideoId() + "");
			
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_FAVOR_ACTION, msg));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true for a negative id consumes the press, so no context menu opens, and the
		// cleared selection leaves nothing to favour.
		if(id < 0) {
			selectedItem = null;
			return true;
		}
		else {
			int realPosition = (int) id;
			Record item = (Record)adapter.getItem(realPosition);
			selectedItem = item;
			return false;
		}
	}
	
	/**
	 * Called from the context menu; the handler hides the dialog when the favour reply arrives.
	 */
	private void collectionRecord() {
		if(selectedItem != null) {
			dialog.setLoadingText("正在处理");
			dialog.show();
			new CollectDataTask().start();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// the dialog only exists when a coach was passed in
		if(dialog != null) {
			dialog.dismiss();
		}
	}
}
