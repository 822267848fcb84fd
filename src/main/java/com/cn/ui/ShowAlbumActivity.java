/*
 * Shows the videos of one album, taken from the launching intent, in a sticky-header grid that
 * supports pull-to-refresh in both directions. The refresh callbacks and the edit and delete
 * results set the paging state. They then start background threads that post HTTP requests and
 * hand each CnMessage to a main-thread Handler by message code. The handler parses a page into
 * titled sections, replacing the list on page one and appending otherwise. A long press stores the
 * record that the context menu's share and edit actions act on.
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
import com.cn.model.Album;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.Record;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.ui.adapter.MyRecordListViewAdapter;
import com.cn.ui.controls.AndroidShare;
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

/**
 * 显示相册视频页面
 */
public class ShowAlbumActivity extends BaseActivity implements OnItemClickListener, OnItemLongClickListener,OnClickListener
{
    private GridView mGridView;
    private PullToRefreshStickyGridHeadersGridView mPullRefreshGridView;
    private MyRecordListViewAdapter adapter;
    /**
     * One-based page number sent as "page". It goes up on pull-up, is reset to 1 on pull-down or
     * reload, and goes down again when a page request fails.
     */
    private int pageIndex = 1; // 页数
    /**
     * Set when a page comes back as an empty array; while it is true, a pull-up sends no request.
     */
    private boolean finishData = false; // 判断是否数据全部请求完毕
    /**
     * Record under the last long press, or null when the press hit an item with a negative id. The
     * share, edit and delete actions read it.
     */
    private Record selectedItem;
    private Album currentAlbum; // 当前显示的相册
    private LinearLayout titleLeft; // 返回
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_album);
        // The intent must carry a serializable Album under "AlbumKey". Its title fills the header,
        // and its id is sent with every page request.
        currentAlbum = (Album) getIntent().getExtras().getSerializable("AlbumKey");
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        TextView titleCenter = (TextView)findViewById(R.id.title_center);
        titleCenter.setText(currentAlbum.getAlbumTitle());
        titleLeft.setOnClickListener(this);
        mPullRefreshGridView = (PullToRefreshStickyGridHeadersGridView) findViewById(R.id.home_record_myrecord_litview);
        // The adapter and the click and menu listeners attach to this inner grid, not to the
        // pull-to-refresh wrapper.
        mGridView = mPullRefreshGridView.getRefreshableView();
        mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<StickyGridHeadersGridView>()
        {
            @Override
            public void onPullDownToRefresh( PullToRefreshBase<StickyGridHeadersGridView> refreshView )
            {
                // With no login no request is made, so the pull indicator has to be closed here or
                // it would keep spinning.
                if ( !CnApplication.getInstance().isLogin() )
                {
                    adapter.notifyDataSetChanged();
                    mPullRefreshGridView.onRefreshComplete();
                    return;
                }
                // A pull-down restarts from the first page and clears the end-of-data flag, so the
                // VIDEO_RECORD_MOMENT_GET_ACTION handler replaces the list instead of appending.
                pageIndex = 1;
                finishData = false;
                DataTask task = new DataTask();
                task.start();
            }

            @Override
            public void onPullUpToRefresh( PullToRefreshBase<StickyGridHeadersGridView> refreshView )
            {
                // Same login guard as the pull-down: no request is made, only the indicator is
                // closed.
                if ( !CnApplication.getInstance().isLogin() )
                {
                    adapter.notifyDataSetChanged();
                    mPullRefreshGridView.onRefreshComplete();
                    return;
                }
                // Once the last page is reached, an empty VIDEO_RECORD_MOMENT_GET_ACTION message is
                // posted instead of a request. Its null payload makes the handler show the no-data toast and end the
                // pull.
                if ( finishData )
                {
                    handler.sendEmptyMessage(HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION);
                }
                else
                {
                    pageIndex++;
                    DataTask task = new DataTask();
                    task.start();
                }
            }

        });
        adapter = new MyRecordListViewAdapter(ShowAlbumActivity.this);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(this);
        // Shown by the grid whenever the adapter holds no items, for example before login or after
        // an empty first page.
        mGridView.setEmptyView(getLayoutInflater().inflate(R.layout.home_record_content_1_nodata, mGridView, false));

        /**
         * 上下文菜单：响应长按事件
         */
        mGridView.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu( ContextMenu menu, View v, ContextMenuInfo menuInfo )
            {
                // Both items act on selectedItem. onItemLongClick sets it before this menu is
                // built, because the menu opens only when that method returns false.
                menu.add("分享").setOnMenuItemClickListener(new OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick( MenuItem item )
                    {
                        AndroidShare as = new AndroidShare(ShowAlbumActivity.this,selectedItem);
                        as.show();
                        return true;
                    }
                });
                menu.add("修改").setOnMenuItemClickListener(new OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick( MenuItem item )
                    {

                        if (selectedItem != null)
                        {
                            Intent intent = new Intent(ShowAlbumActivity.this,VideoUpdateActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("recordItem", selectedItem);
                            intent.putExtras(bundle);
                            // Request code 1018 is the one onActivityResult checks, so a
                            // successful edit reloads the album from page one.
                            startActivityForResult(intent,1018);
                        }
                        return true;
                    }
                });
            }

        });
        mGridView.setOnItemLongClickListener(this);
        // The first page loads only for a logged-in user; otherwise the grid stays on its empty
        // view.
        if ( CnApplication.getInstance().isLogin() )
        {
            showProgress("", "正在加载");
            DataTask task = new DataTask();
            task.start();
        }
    }
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        // The item id, not the grid position, is used as the index into the adapter. Ids below
        // zero start no playback.
        if (id >= 0)
        {
            int realPosition = (int) id;
            Record record = (Record) adapter.getItem(realPosition);

            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("videoUrl", record.getVideoUrl());
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
    {
        // Returning true consumes the press, so no context menu opens. Returning false lets the
        // menu open for the stored record.
        if (id < 0 )
        {
            selectedItem = null;
            return true;
        }
        int realPosition = (int) id;
        selectedItem = (Record) adapter.getItem(realPosition);
        return false;
    }

    /**
     * 删除视频记录
     */
    private void deleteRecord()
    {
        // A delete runs only when a long press has stored a record; the result arrives as
        // VIDEO_RECORD_DELETE_ACTION.
        if (selectedItem != null)
        {
            showProgress("", "正在处理");
            DeleteDataTask task = new DeleteDataTask();
            task.start();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage( android.os.Message msg )
        {
            // VIDEO_RECORD_MOMENT_GET_ACTION carries a page of album videos, or null when no request was made. Every branch
            // ends by refreshing the grid and closing the pull indicator.
            if (msg.what == HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION)
            {
                hideProgress();
                if (msg.obj != null)
                {
                    CnMessage cnMsg = (CnMessage) msg.obj;
                    Logger.e(cnMsg.toString());
                    if (cnMsg.isSuccess())
                    {
                        try
                        {
                            // Page one clears the adapter first, so a pull-down or reload replaces
                            // the list rather than duplicating it.
                            if (pageIndex == 1)
                            {
                                adapter.clearItems();
                            }
                            // Data is a JSON array of groups, each with a "title" and a "videos"
                            // array. Each group becomes one titled section, so
                            // [{"title":"A","videos":[v1,v2]}] adds section A with two records.
                            JSONArray jarr = new JSONArray(cnMsg.getData());
                            for (int i = 0; i < jarr.length(); i++)
                            {
                                JSONObject jobj = jarr.getJSONObject(i);
                                String title = jobj.getString("title");
                                JSONArray carr = jobj.getJSONArray("videos");
                                List<Record> records = new ArrayList<Record>();
                                for (int j = 0; j < carr.length(); j++)
                                {
                                    JSONObject cjobj = carr.getJSONObject(j);
                                    Record record = Record.parseFromJSON(cjobj);
                                    records.add(record);
                                }
                                adapter.addItems(title, records);
                            }
                            // An empty page marks the end of the album, so later pull-ups only
                            // show the no-data toast.
                            if (jarr.length() == 0)
                            {
                                ToastUtils.showToast(R.string.no_data);
                                finishData = true;
                            }
                        }
                        catch ( JSONException e )
                        {
                            // On a parse error, groups added before the failing entry stay in the
                            // adapter and pageIndex is not rolled back.
                            Logger.e(e.getMessage());
                        }
                    }
                    else
                    {
                        // The page did not load, so the next pull-up asks for it again.
                        pageIndex--;
                        ToastUtils.showToast(cnMsg.getMsg());
                    }
                }
                else
                {
                    ToastUtils.showToast(R.string.no_data);
                }
                adapter.notifyDataSetChanged();
                mPullRefreshGridView.onRefreshComplete();
            }
            else if ( msg.what == HandlerMessage.VIDEO_RECORD_DELETE_ACTION )
            {
                hideProgress();
                // Unlike the page message, this payload is always the CnMessage that
                // DeleteDataTask posted.
                CnMessage cnMsg = (CnMessage) msg.obj;
                if (cnMsg.isSuccess())
                {
                    // onActivityResult is called directly with the edit request code and
                    // RESULT_OK, so a successful delete reuses the same reload-from-page-one path
                    // as an edit.
                    onActivityResult(1018, Activity.RESULT_OK, null);
                }
                else
                {
                    ToastUtils.showToast(cnMsg.getMsg());
                }
            }
        };
    };
    /**
     * 删除视频记录
     */
    private class DeleteDataTask extends Thread
    {
        @Override
        public void run()
        {
            Map<String, String> map = new HashMap<String, String>();
            // The record is updated with album_id 0 instead of being removed outright. The result
            // is delivered as VIDEO_RECORD_DELETE_ACTION.
            Globals.putAction("VideoRecord/update", map);
            // selectedItem is read on this thread when it runs, so it uses whatever record is
            // stored at that moment.
            map.put("id", selectedItem.getRecordId() + "");
            map.put("album_id", "0");
            CnMessage cnmsg = HttpHelper.postData(UrlConfig.HTTP, map);
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_DELETE_ACTION,cnmsg));
        }
    }

    /**
     * 获取相册中的视频记录
     */
    private class DataTask extends Thread
    {
        @Override
        public void run()
        {
            Map<String, String> map = new HashMap<String, String>();
            // The action name is set through Globals.putAction before the album id and page are
            // added.
            Globals.putAction("VideoRecord/moment", map);
            map.put("album_id",String.valueOf(currentAlbum.getAlbumId()));
            // pageIndex is read when the thread runs, after the caller has already reset or
            // advanced it.
            map.put("page", pageIndex + "");
            CnMessage cnmsg = HttpHelper.postData(UrlConfig.HTTP, map);
            // Completion always goes through the handler, because the adapter and views may only
            // be touched on the main thread.
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_MOMENT_GET_ACTION, cnmsg));
        }
    }

    /**
     * 修改视频后重新加载相册视频
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Other request codes and cancelled edits leave the grid as it is.
        if (requestCode == 1018 && resultCode == Activity.RESULT_OK)
        {
            // The same reset a pull-down makes: page one with the end flag cleared, so the handler
            // clears the adapter before refilling it.
            pageIndex = 1;
            finishData = false;
            new DataTask().start();
        }
    }

    @Override
    public void onClick(View v) {

        // Only the title bar's back area is handled; it closes the page.
        switch (v.getId()){

            case R.id.title_left:

                finish();
                break;

        }

    }
}
