/*
 * Lists the user's students in a paged pull-to-refresh list. onCreate builds the views, shows the
 * BaseActivity progress indicator and starts a DataTask thread that posts the request for the
 * current pageIndex. The CnMessage reply comes back through the main-thread handler, which parses
 * a JSON array into User rows. Unlike the coach screen, the handler decides whether to clear the
 * list by reading pageIndex when the reply arrives, and a failed reply leaves pageIndex unchanged.
 * pageIndex and finishData are shared by the refresh listener, the worker threads and the handler.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.recorder.BaseActivity;
import com.cn.ui.adapter.MyStudentListViewAdapter;
import com.cn.ui.controls.PullToRefreshSwipeMenuListView;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Screen listing the user's students with the same paging, refresh and swipe-menu behavior as
 * MyCoachActivity. It differs in the request action, the message code MY_STUDENT_GET_ACTION, and having no row
 * click handling.
 */
public class MyStudentActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private PullToRefreshSwipeMenuListView mPullRefreshListView;
    private SwipeMenuListView mListView;
    private MyStudentListViewAdapter adapter;
    /**
     * Page sent by the next DataTask: reset to 1 on pull-down and raised on pull-up. It is not
     * lowered when a reply fails, so a later pull-up asks for the page after the failed one.
     */
    private int pageIndex = 1;
    /**
     * Becomes true when a page returns an empty array; pull-up then only ends the refresh. Only
     * pull-down clears it.
     */
    private boolean finishData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_student);
        // The second setContentView replaces the first, so the view ids below, including
        // myCoachListView, are looked up in activity_my_coach.
        setContentView(R.layout.activity_my_coach);
        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText("我的学员");

        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        mPullRefreshListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.myCoachListView);
        mListView = mPullRefreshListView.getRefreshableView();
        adapter = new MyStudentListViewAdapter(this);
        mListView.setAdapter(adapter);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SwipeMenuListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                // Restarts paging; the handler clears the adapter for the reply because pageIndex
                // is 1 when it arrives.
                pageIndex = 1;
                finishData = false;
                new DataTask().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                if (finishData) {
                    // no more pages: just finish the refresh
                    handler.sendEmptyMessage(HandlerMessage.MY_STUDENT_GET_ACTION);
                } else {
                    // DataTask reads pageIndex only when its thread runs, so the value sent is
                    // whatever the field holds at that moment.
                    pageIndex++;
                    new DataTask().start();
                }
            }
        });

        // create a MenuCreator with a delete item
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(MyStudentActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // The swipe button is 90 dp wide, converted to pixels.
                deleteItem.setWidth(Globals.dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                return false;
            }
        });
        // The progress indicator is shown for the initial load only. Every reply with code MY_STUDENT_GET_ACTION
        // calls hideProgress, including the pull-up shortcut when no pages remain.
        showProgress("", "正在加载");
        new DataTask().start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HandlerMessage.MY_STUDENT_GET_ACTION:
                hideProgress();
                // A null obj comes from the pull-up shortcut when finishData is set, or from a
                // request that produced no CnMessage.
                if (msg.obj == null) {
                    ToastUtils.showToast(R.string.no_data);
                    adapter.notifyDataSetChanged();
                    mPullRefreshListView.onRefreshComplete();
                } else {
                    CnMessage data = (CnMessage) msg.obj;
                    if (data.isSuccess()) {
                        // Reads the current pageIndex, not the page the reply answered. A page-2
                        // reply that arrives after a pull-down has reset the field clears the
                        // list, and a page-1 reply that arrives after a pull-up appends to it.
                        if (pageIndex == 1) {
                            adapter.clearItems();
                        }
                        try {
                            JSONArray jarr = new JSONArray(data.getData());
                            for (int i = 0; i < jarr.length(); i++) {
                                // Null results from parseFromJSON are skipped, so a page may add
                                // fewer rows than the array holds.
                                User item = User.parseFromJSON(jarr.getJSONObject(i));
                                if (item != null) {
                                    adapter.addItem(item);
                                }
                            }
                            // An empty array ends paging and shows the no-data toast, even for
                            // page 1, where the list stays cleared.
                            if (jarr.length() == 0) {
                                ToastUtils.showToast(R.string.no_data);
                                finishData = true;
                            }
                        } catch (JSONException e) {
                            Logger.e(e.getMessage());
                            ToastUtils.showToast(e.getMessage());
                        }
                    } else {
                        // A failed reply shows the server's message and keeps pageIndex as it is.
                        Logger.e(data.getMsg());
                        ToastUtils.showToast(data.getMsg());
                    }
                    // Shared by success and failure, so the pull indicator always stops after a
                    // non-null reply.
                    adapter.notifyDataSetChanged();
                    mPullRefreshListView.onRefreshComplete();
                }
                break;
            }
        };
    };

    /**
     * Background POST for the current pageIndex. The result is delivered to the handler under code
     * MY_STUDENT_GET_ACTION, where null means no usable response.
     */
    private class DataTask extends Thread {

        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("CoachStudent/student", paras);
            // pageIndex is read when the thread runs and is not sent back with the reply, so the
            // handler cannot tell which page a reply answers.
            paras.put("page", pageIndex + "");
            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            // Only obj is set, so arg1 stays 0 and carries no page number.
            handler.sendMessage(handler.obtainMessage(HandlerMessage.MY_STUDENT_GET_ACTION, msg));
        };
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back area is handled, and it closes the screen.
        switch (v.getId()) {
        case R.id.title_left:
            finish();
            break;
        default:
            break;
        }
    }
}
