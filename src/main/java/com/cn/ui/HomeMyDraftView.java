/*
 * Shows the current user's drafts, read from the local LitePal database, in a pull-to-refresh
 * grid, loading them in pages of 50 on a background thread. DataTask queries one page from the
 * current pageIndex and posts the rows to handler, which is bound to the looper of the thread that
 * builds this view and is the only place the adapter is filled. Pull-down and innerRefresh reset
 * pageIndex and finishData before loading, while pull-up either loads the next page or, once an
 * empty page has set finishData, sends a message with no payload. A long press stores the pressed
 * draft in selectedItem, which the context menu's edit and delete entries then act on.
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
import com.cn.model.Draft;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.User;
import com.cn.ui.adapter.MyDraftListViewAdapter;
import com.cn.ui.controls.LoadingDialog;
import com.cn.ui.stickygridheaders.PullToRefreshStickyGridHeadersGridView;
import com.cn.ui.stickygridheaders.StickyGridHeadersGridView;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * The user's locally saved drafts.
 */
public class HomeMyDraftView extends HomeBaseView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * The pull-to-refresh wrapper; mGridView is the grid inside it that holds the adapter and the
     * click and menu listeners.
     */
    private PullToRefreshStickyGridHeadersGridView mPullRefreshGridView;
    private GridView mGridView;

    private MyDraftListViewAdapter adapter;
    private LoadingDialog dialog;

    /**
     * Zero-based page counter: page n starts at row n * pageSize, so page 2 starts at row 100.
     */
    private int pageIndex = 0;
    private int pageSize = 50;
    /**
     * Set once a page comes back empty; while true, pull-up no longer queries and only shows the
     * no-data toast.
     */
    private boolean finishData = false;

    /**
     * Filled by onItemLongClick just before the context menu is built, and cleared after a delete;
     * null when the long-pressed id was negative.
     */
    private Draft selectedItem;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Only VIDEO_RECORD_DRAFT_GET_ACTION is handled; it carries one page of drafts from DataTask, or no
            // payload when pull-up has already reached the end.
            if (msg.what == HandlerMessage.VIDEO_RECORD_DRAFT_GET_ACTION) {
                // Only the first load and innerRefresh show the dialog, and pull refreshes do not,
                // so it is dismissed only when showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (msg.obj != null) {
                    List<Draft> list = (List<Draft>) msg.obj;
                    // Page 0 replaces the grid's contents; every later page is appended after what
                    // is already shown.
                    if (pageIndex == 0) {
                        adapter.clearItems();
                    }
                    for (Draft item : list) {
                        adapter.addItem(item);
                    }

                    // An empty page also leaves pageIndex advanced, but finishData stops any
                    // further increment until a reset.
                    if (list.size() == 0) {
                        ToastUtils.showToast(R.string.no_data);
                        finishData = true;
                    }
                } else {
                    // A VIDEO_RECORD_DRAFT_GET_ACTION with no payload comes from a pull-up after the end was reached, and
                    // the toast repeats the no-data notice.
                    ToastUtils.showToast(R.string.no_data);
                }

                // Both branches end here, so the pull indicator is always released, even when
                // nothing changed.
                adapter.notifyDataSetChanged();
                mPullRefreshGridView.onRefreshComplete();
            }
        }
    };

    /**
     * The constructor of HomeMyDraftView.
     */
    public HomeMyDraftView(RecordFragment fragment, View.OnClickListener clickListener) {
        super(fragment);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.home_my_draft_view, this);

        mPullRefreshGridView = (PullToRefreshStickyGridHeadersGridView) findViewById(R.id.home_record_mydraft_litview);
        mGridView = mPullRefreshGridView.getRefreshableView();

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<StickyGridHeadersGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
                // Logged out, nothing is queried; the indicator is released at once so the pull
                // does not hang.
                if (!CnApplication.getInstance().isLogin()) {
                    adapter.notifyDataSetChanged();
                    mPullRefreshGridView.onRefreshComplete();
                } else {
                    pageIndex = 0;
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
                    // Past the end, the empty message goes through the handler so the toast and
                    // indicator release follow the normal path.
                    if (finishData) {
                        handler.sendEmptyMessage(HandlerMessage.VIDEO_RECORD_DRAFT_GET_ACTION);
                    } else {
                        // The page is advanced before the thread starts because DataTask reads
                        // pageIndex when it runs.
                        pageIndex++;
                        new DataTask().start();
                    }
                }
            }
        });

        adapter = new MyDraftListViewAdapter(getContext());
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(this);
        // The grid shows this layout in place of the items whenever the adapter has no rows.
        mGridView.setEmptyView(inflater.inflate(R.layout.home_record_content_4_nodata, mGridView, false));
        mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Edit-and-upload entry: opens the draft chosen by the preceding long press in the
                // post screen.
                menu.add("编辑上传").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(selectedItem != null){
                        	// open video post
                            Intent intent = new Intent(getContext(), VideoPostActivity.class); 
                    		// Action type 2 tells VideoPostActivity it is opening an existing
                    		// draft; the result comes back to the fragment under
                    		// VIDEO_RECORDER_CODE.
                    		intent.putExtra("actionType", 2);

                    		Bundle bundle = new Bundle();
                            // The whole Draft travels as a Serializable extra under the key
                            // "draftItem".
                            bundle.putSerializable("draftItem", selectedItem);
                    		intent.putExtras(bundle);
                    		
                    		// Started through the fragment so the result reaches the fragment's
                    		// onActivityResult rather than this view.
                    		HomeMyDraftView.this.fragment.startActivityForResult(intent, RequestCoder.VIDEO_RECORDER_CODE);
                        }
                        return true;
                    }
                });

                menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                    	deleteDraft();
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
            Draft item = (Draft) adapter.getItem(selection);

            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            // The draft is played from its local video path.
            intent.putExtra("videoUrl", item.getVideoPath());
            getContext().startActivity(intent);
        }
    }

    @Override
    protected void innerRefresh() {
        // Unlike the constructor, this reload does not check login and always shows the dialog.
        pageIndex = 0;
        finishData = false;
        dialog.show();
        new DataTask().start();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A negative id clears selectedItem so the menu entries do nothing with a stale draft.
        if (id < 0) {
            selectedItem = null;
        } else {
            int selection = (int) id;
            selectedItem = (Draft) adapter.getItem(selection);
        }

        // Returning false for a real item leaves the long press unhandled, so the grid goes on to
        // build the context menu; a negative id consumes it and no menu appears.
        return id < 0;
    }

    /**
     * Runs on the calling thread, so the database delete happens synchronously before the fragment
     * is told to reload.
     */
    private void deleteDraft(){
    	if (selectedItem != null) {
    		// delete selectedItem
    		DataSupport.deleteAll(Draft.class, "id=?", selectedItem.getId()+"");
    		// clear value
    		selectedItem = null;
    		
    		// Reports a successful result under VIDEO_RECORDER_CODE, the same code the edit screen
    		// returns with, so the fragment reloads after a delete as it does after an edit.
    		fragment.onActivityResult(RequestCoder.VIDEO_RECORDER_CODE, Activity.RESULT_OK, null);
    	}
    }
    
    /**
     * Each start runs one query on a new thread; pull-down, pull-up, innerRefresh and the
     * constructor all start their own.
     */
    private class DataTask extends Thread {
        @Override
        public void run() {
        	// With pageIndex 1 and pageSize 50, rows 50 to 99 of the newest-first ordering are
        	// read.
        	int offset = pageIndex * pageSize;
            // Only the current user's drafts, as the count on the tab (none while logged out).
            User user = CnApplication.getInstance().getCurrentUser();
            List<Draft> list = DataSupport.where("userId=?", (user == null ? 0 : user.getUserId()) + "")
                    .order("createTime desc").offset(offset).limit(pageSize).find(Draft.class);

            // Only the handler touches the adapter; this thread just hands over the list of rows
            // found.
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_DRAFT_GET_ACTION, list));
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
