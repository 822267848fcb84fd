/*
 * Shows the user's uploaded records, fetched from the server page by page through HttpHelper, in a
 * pull-to-refresh grid whose sections carry titles. DataTask posts the "VideoRecord/moment" action
 * with a one-based page number, and handler parses the reply, a JSON array of groups each with a
 * title and a videos array, into one adapter section per group. Pull-down and innerRefresh go back
 * to page 1; pull-up advances the page unless an empty page has set finishData. A long press
 * stores the pressed record in selectedItem for the share, edit and delete menu entries; delete
 * runs DeleteDataTask, whose result comes back through the same handler and makes the fragment
 * reload on success.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.Record;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.MyRecordListViewAdapter;
import com.cn.ui.controls.AndroidShare;
import com.cn.ui.controls.LoadingDialog;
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

/**
 * The user record.
 */
public class HomeMyRecordView extends HomeBaseView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private PullToRefreshStickyGridHeadersGridView mPullRefreshGridView;
    private GridView mGridView;

    private MyRecordListViewAdapter adapter;
    private LoadingDialog dialog;

    /**
     * One-based page number sent to the server; page 1 replaces the grid's contents and later
     * pages are appended.
     */
    private int pageIndex = 1;
    /**
     * Set once the server returns an empty group array; while true, pull-up only shows the no-data
     * toast.
     */
    private boolean finishData = false;

    /**
     * Filled by onItemLongClick before the context menu is built; read by the share, edit and
     * delete entries and by DeleteDataTask.
     */
    private Record selectedItem;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // VIDEO_RECORD_MOMENT_GET_ACTION carries a page of records grouped by title, or no payload
            // when pull-up has already reached the end; VIDEO_RECORD_DELETE_ACTION carries the delete
            // result.
            if (msg.what == HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION) {
                // Pull refreshes do not show the dialog, so it is dismissed only when the first
                // load or innerRefresh showed it.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (msg.obj != null) {
                    CnMessage data = (CnMessage) msg.obj;
                    // Each server reply is written to the log in full.
                    Logger.e(data.toString());
                    if (data.isSuccess()) {
                        try {
                            // The grid is cleared before parsing, so a JSONException partway
                            // through leaves only the groups parsed before it.
                            if (pageIndex == 1) {
                                adapter.clearItems();
                            }
                            // The data field is parsed as a JSON array of groups; each group
                            // becomes one titled section.
                            JSONArray jarr = new JSONArray(data.getData());
                            for (int i = 0; i < jarr.length(); i++) {
                                JSONObject item = jarr.getJSONObject(i);
                                String title = item.getString("title");

                                JSONArray carr = item.getJSONArray("videos");
                                List<Record> list = new ArrayList<Record>();
                                for (int j = 0; j < carr.length(); j++) {
                                    JSONObject obj = carr.getJSONObject(j);
                                    // Each element of a group's videos array becomes one Record.
                                    Record record = Record.parseFromJSON(obj);
                                    list.add(record);
                                }

                                adapter.addItems(title, list);
                            }

                            // An empty group array marks the end; after a refresh on page 1 it
                            // also leaves the grid cleared and shows the no-data toast.
                            if (jarr.length() == 0) {
                                ToastUtils.showToast(R.string.no_data);
                                finishData = true;
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged; the steps below still run, so the
                            // indicator is released.
                            Logger.e(e.getMessage());
                        }
                    } else {
                        // The page did not load, so the next pull-up asks for it again.
                        pageIndex--;
                        ToastUtils.showToast(data.getMsg());
                    }
                } else {
                    // Reached from pull-up after finishData is set, which sends a message with no
                    // payload.
                    ToastUtils.showToast(R.string.no_data);
                }

                // Both branches end here, so the pull indicator is released whatever the result.
                adapter.notifyDataSetChanged();
                mPullRefreshGridView.onRefreshComplete();
            } else if( msg.what == HandlerMessage.VIDEO_RECORD_DELETE_ACTION){
            	if (dialog.isShowing()) {
                    dialog.hide();
                }

            	// The payload is the reply from DeleteDataTask.
            	CnMessage data = (CnMessage) msg.obj;
                if (data.isSuccess()) {
                	// On a successful delete the fragment is told about VIDEO_RECORDER_CODE, the same
                	// code the edit screen returns with, so the list is reloaded.
                	fragment.onActivityResult(RequestCoder.VIDEO_RECORDER_CODE, Activity.RESULT_OK, null);
                } else {
                    ToastUtils.showToast(data.getMsg());
                }
            }
        }
    };

    /**
     * The constructor of HomeMyRecordView.
     */
    public HomeMyRecordView(RecordFragment fragment, View.OnClickListener clickListener) {
        super(fragment);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.home_my_record_view, this);

        mPullRefreshGridView = (PullToRefreshStickyGridHeadersGridView) findViewById(R.id.home_record_myrecord_litview);
        mGridView = mPullRefreshGridView.getRefreshableView();

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<StickyGridHeadersGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
                // Logged out, no request is sent; the indicator is released at once.
                if (!CnApplication.getInstance().isLogin()) {
                    adapter.notifyDataSetChanged();
                    mPullRefreshGridView.onRefreshComplete();
                } else {
                    pageIndex = 1;
                    finishData = false;
                    new DataTask().start();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
                if (!CnApplication.getInstance().isLogin()) {
                    adapter.notifyDataSetChanged();
                    mPullRefreshGridView.onRefreshComplete();
                } else {
                    if (finishData) {
                        // Past the end, the empty message goes through the handler so the toast
                        // and indicator release follow the normal path.
                        handler.sendEmptyMessage(HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION);
                    } else {
                        // Advanced before the thread starts because DataTask reads pageIndex when
                        // it runs; a failed page is stepped back in the handler.
                        pageIndex++;
                        new DataTask().start();
                    }
                }
            }
        });

        adapter = new MyRecordListViewAdapter(getContext());
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(this);
        // The grid shows this layout in place of the items whenever the adapter has no rows.
        mGridView.setEmptyView(inflater.inflate(R.layout.home_record_content_1_nodata, mGridView, false));
        mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add("分享").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Shares the record picked by the preceding long press, using the
                        // fragment's activity.
                        AndroidShare share = new AndroidShare(HomeMyRecordView.this.fragment.getActivity(), selectedItem);
                        share.show();
                        return true;
                    }
                });

                menu.add("修改").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(selectedItem != null){
                        	// open video update
                        	Intent intent = new Intent(getContext(), VideoUpdateActivity.class); 
	                        Bundle bundle = new Bundle();
	                        // The whole Record travels as a Serializable extra under the key
	                        // "recordItem".
	                        bundle.putSerializable("recordItem", selectedItem);
	                		intent.putExtras(bundle);
	                        // Started through the fragment so the result reaches the fragment's
	                        // onActivityResult.
	                        HomeMyRecordView.this.fragment.startActivityForResult(intent, RequestCoder.VIDEO_RECORDER_CODE);
                        }
                        return true;
                    }
                });

                menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        deleteRecord();
                        return true;
                    }
                });
            }
        });
        mGridView.setOnItemLongClickListener(this);

        dialog = new LoadingDialog(getContext());
        if (CnApplication.getInstance().isLogin()) {
            dialog.show();
            new DataTask().start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A negative id is ignored; the id, not the position, indexes the adapter, cast to int.
        if (id >= 0) {
            int selection = (int) id;
            Record item = (Record) adapter.getItem(selection);

            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            // The record is played from its server video URL.
            intent.putExtra("videoUrl", item.getVideoUrl());
            getContext().startActivity(intent);
        }
    }

    @Override
    protected void innerRefresh() {
        pageIndex = 1;
        finishData = false;
        // The dialog is shared with deleteRecord, which changes its text, so the loading text is
        // set back before reloading.
        dialog.setLoadingText(Globals.getResourceString(R.string.loading_text));
        dialog.show();
        new DataTask().start();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A negative id clears selectedItem so the menu entries do not act on a stale record.
        if (id < 0) {
            selectedItem = null;
        } else {
            int selection = (int) id;
            selectedItem = (Record) adapter.getItem(selection);
        }

        // Returning false for a real item leaves the long press unhandled, so the grid builds the
        // context menu; a negative id consumes it.
        return id < 0;
    }

    private void deleteRecord(){
    	if (selectedItem != null) {
    		// The dialog stays up until handler receives VIDEO_RECORD_DELETE_ACTION.
    		dialog.setLoadingText("正在删除");
    		dialog.show();
    		new DeleteDataTask().start();
    	}
    }
    
    /**
     * Each start sends one request on a new thread; the reply is handed to handler rather than
     * touching the adapter here.
     */
    private class DataTask extends Thread {
        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("VideoRecord/moment", paras);
            // The page number is read when the thread runs, after the caller has set or advanced
            // it.
            paras.put("page", pageIndex + "");

            // HttpHelper.postData is a blocking call, which is why it runs on this worker thread
            // rather than the main thread.
            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION, msg));
        }
    }

    private class DeleteDataTask extends Thread {
        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("VideoRecord/delete", paras);
            // selectedItem is read when this thread runs, so it must still hold the record chosen
            // for deletion.
            paras.put("id", selectedItem.getRecordId() + "");

            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            // The response goes back to the main thread as VIDEO_RECORD_DELETE_ACTION, where the dialog is
            // hidden and the list reloaded or the error shown.
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_DELETE_ACTION, msg));
        }
    }
    
    @Override
    public void clearViews() {
        // Empties the grid and stops the indicator without resetting pageIndex or finishData, so
        // the next load should go through a refresh path.
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        mPullRefreshGridView.onRefreshComplete();
    }
}
