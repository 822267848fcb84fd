/*
 * Shows the coach list as a paged pull-to-refresh list. onCreate wires the views, shows a loading
 * dialog and starts a DataTask thread. Each DataTask posts one page request and hands the
 * CnMessage reply, tagged with its page number in arg1, to the main-thread handler. The handler
 * parses the JSON array into Coach rows, clearing the adapter for a page-1 reply and appending
 * otherwise, then ends the refresh animation. pageIndex and finishData are shared by the refresh
 * listener, the worker threads and the handler; an empty page sets finishData so later pull-ups
 * skip the request.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.MyCoachListViewAdapter;
import com.cn.ui.controls.LoadingDialog;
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
 * Acts as the click listener for the title bar's back area and as the item listener for the list
 * rows.
 */
public class MyCoachActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private LinearLayout titleLeft;
    private PullToRefreshSwipeMenuListView mPullRefreshListView;
    private SwipeMenuListView mListView;
    private MyCoachListViewAdapter adapter;
    private LoadingDialog dialog;

    /**
     * Page the next DataTask will request: starts at 1, is reset to 1 by pull-down, raised by
     * pull-up and lowered by the handler after a failed reply, though never below 1 there.
     */
    private int pageIndex = 1;
    /**
     * Set once a page comes back as an empty array; while it is true, pull-up sends no request and
     * only ends the refresh through the handler. Only pull-down clears it.
     */
    private boolean finishData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coach);
        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(Globals.getResourceString(R.string.my_coach_title));

        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        mPullRefreshListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.myCoachListView);
        mListView = mPullRefreshListView.getRefreshableView();
        adapter = new MyCoachListViewAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SwipeMenuListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                // Paging restarts from page 1; a successful reply tagged with page 1 empties the
                // adapter before new rows are added.
                pageIndex = 1;
                finishData = false;
                new DataTask().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                if (finishData) {
                    // no more pages: just finish the refresh
                    handler.sendEmptyMessage(HandlerMessage.MY_COACH_LIST_GET_ACTION);
                } else {
                    // The page is advanced before the request. The handler steps it back when the
                    // page fails, so the next pull-up asks for that page again.
                    pageIndex++;
                    new DataTask().start();
                }
            }
        });

        // create a MenuCreator with a delete item
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(MyCoachActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // The swipe button is 90 dp wide, converted to pixels by Globals.dp2px.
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
        // The dialog covers only the first load; the handler dismisses it on the first reply, and
        // later replies find it already hidden.
        dialog = new LoadingDialog(this);
        dialog.show();
        new DataTask().start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id >= 0) {
            // The row id, not position, is used as the adapter index, which relies on the
            // adapter's getItemId returning the item's index; position can include header rows
            // added by the list, while id comes from the adapter, and rows with a negative id are
            // ignored.
            int realPosition = (int) id;
            Coach item = (Coach) adapter.getItem(realPosition);
            Intent intent = new Intent(this, CoachInfoActivity.class);
            // The coach id is passed under the extra key com.cn.model.user.id, so the receiving
            // screen must read that same key.
            intent.putExtra("com.cn.model.user.id", item.getCoachId());
            startActivity(intent);
        }
    }

    /**
     * Created during field initialization on the main thread, so every adapter and view update
     * happens there; the DataTask threads only post messages to it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HandlerMessage.MY_COACH_LIST_GET_ACTION:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A null obj comes from the pull-up shortcut when finishData is set, or from a
                // request that produced no CnMessage; pageIndex is left as it is in both cases.
                if (msg.obj == null) {
                    ToastUtils.showToast(R.string.no_data);
                    adapter.notifyDataSetChanged();
                    mPullRefreshListView.onRefreshComplete();
                } else {
                    CnMessage data = (CnMessage) msg.obj;
                    if (data.isSuccess()) {
                        // The page the request was sent for (arg1) decides, so a pull-down made
                        // while an older request is still running does not change which replies
                        // clear the list.
                        if (msg.arg1 == 1) {
                            adapter.clearItems();
                        }
                        try {
                            JSONArray jarr = new JSONArray(data.getData());
                            for (int i = 0; i < jarr.length(); i++) {
                                // Entries that parseFromJSON returns as null are skipped, so a
                                // page can add fewer rows than the array holds.
                                Coach item = Coach.parseFromJSON(jarr.getJSONObject(i));
                                if (item != null) {
                                    adapter.addItem(item);
                                }
                            }
                            // An empty array marks the end of paging, even for page 1, where the
                            // list has just been cleared and stays empty.
                            if (jarr.length() == 0) {
                                ToastUtils.showToast(R.string.no_data);
                                finishData = true;
                            }
                        } catch (JSONException e) {
                            Logger.e(e.getMessage());
                            ToastUtils.showToast(e.getMessage());
                        }
                    } else {
                        // For example, if the request for page 3 fails, pageIndex goes back to 2
                        // and the next pull-up asks for 3 again; on page 1 nothing changes.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        Logger.e(data.getMsg());
                        ToastUtils.showToast(data.getMsg());
                    }
                    // Runs after both success and failure, so the pull indicator always stops
                    // after a non-null reply.
                    adapter.notifyDataSetChanged();
                    mPullRefreshListView.onRefreshComplete();
                }
                break;
            }
        };
    };

    /**
     * Runs one POST for the current pageIndex off the main thread and hands the result to the
     * handler under code MY_COACH_LIST_GET_ACTION. Several tasks can be in flight at once if the user pulls again.
     */
    private class DataTask extends Thread {

        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            // Globals.putAction adds the action entry for this endpoint to the map before the page
            // parameter is added.
            Globals.putAction("CoachStudent/coach", paras);
            // pageIndex is read when the thread runs, not when it is created; the reply carries it.
            int page = pageIndex;
            paras.put("page", page + "");
            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            // arg1 holds the page and arg2 is unused; obtainMessage takes the Message from the
            // shared pool.
            handler.sendMessage(handler.obtainMessage(HandlerMessage.MY_COACH_LIST_GET_ACTION, page, 0, msg));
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
