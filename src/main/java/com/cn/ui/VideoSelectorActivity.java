/*
 * Shows the user's recorded videos in a paged pull-to-refresh grid and returns the ones picked.
 * The first page is fetched on create behind a loading dialog, and each pull-up fetches the next
 * page on a worker thread. Every reply arrives as a RECORD_PICK_ACTION message, and the handler
 * appends its items to the adapter. pageIndex and finishData are shared by the refresh listener,
 * the worker thread and the handler. They track which page to request and whether the list has
 * ended.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.model.Video;
import com.cn.ui.adapter.VideoSelectorListViewAdapter;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Paged grid for picking recorded videos. The selected list is returned under
 * "com.cn.model.video.list.selected".
 */
public class VideoSelectorActivity extends Activity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private TextView titleRight;

    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGridView;

    private VideoSelectorListViewAdapter adapter;
    private LoadingDialog dialog;

    /**
     * The page most recently requested, starting at 1. A pull-up increments it before the request,
     * and a failed reply decrements it.
     */
    private int pageIndex = 1;
    /**
     * Set once a page comes back empty. From then on a pull-up sends no request.
     */
    private boolean finishData = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HandlerMessage.RECORD_PICK_ACTION) {
                // The dialog is shown only for the first load, so later pages find it already
                // dismissed.
                if (dialog.isShowing()) dialog.dismiss();
                // A null payload is the empty message a pull-up sends after the list has ended. It
                // only shows the no-data toast and stops the refresh spinner.
                if (msg.obj == null) {
                    ToastUtils.showToast(R.string.no_data);
                    adapter.notifyDataSetChanged();
                    mPullRefreshGridView.onRefreshComplete();
                } else {
                    CnMessage data = (CnMessage) msg.obj;
                    // A failed reply is shown, the refresh completed, and the page given back so
                    // the next pull-up asks for it again.
                    if (data.isSuccess()) {
                        try {
                            JSONArray jarr = new JSONArray(data.getData());
                            // An empty array marks the end of the list. Later pull-ups then skip
                            // the request.
                            if (jarr.length() <= 0) {
                                finishData = true;
                                ToastUtils.showToast(R.string.no_data);
                            } else {
                                for (int i = 0; i < jarr.length(); i++) {
                                    // Items are appended, so pages build up in request order. The
                                    // adapter keeps the selection state read by the OK button.
                                    adapter.addItem(Video.parseFromJSON(jarr.getJSONObject(i)));
                                }
                            }
                        } catch (JSONException e) {
                            Logger.e(e.getMessage());
                            ToastUtils.showToast(e.getMessage());
                        }
                        // Runs even after a JSONException, so items added before the bad entry
                        // still appear.
                        adapter.notifyDataSetChanged();
                        mPullRefreshGridView.onRefreshComplete();
                    } else {
                        // For example, if the request for page 3 fails, pageIndex goes back to 2,
                        // and the next pull-up raises it to 3 again.
                        pageIndex--;
                        ToastUtils.showToast(data.getMsg());
                        mPullRefreshGridView.onRefreshComplete();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_selector);

        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(Globals.getResourceString(R.string.video_selector_title));

        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setText(Globals.getResourceString(R.string.ok_btn_text));

        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.videoListView);
        mGridView = mPullRefreshGridView.getRefreshableView();
        adapter = new VideoSelectorListViewAdapter(this);
        mGridView.setAdapter(adapter);

        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);

        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<GridView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<GridView> refreshView) {
                // The message carries no object, which the handler treats as the end-of-list case
                // and uses to close the spinner.
                if (finishData) handler.sendEmptyMessage(HandlerMessage.RECORD_PICK_ACTION);
                else {
                    pageIndex++;
                    new DataTask().start();
                }

            }
        });

        // The first request uses pageIndex 1 and is started only after the dialog is showing, so
        // the handler can dismiss it.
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
            case R.id.title_right:
                // At least one video must be picked. Otherwise a toast is shown and the screen
                // stays open.
                if (adapter.getSelectedList().size() <= 0) {
                    ToastUtils.showToast(R.string.video_selector_no_selected_text);
                } else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The cast requires the list returned by getSelectedList to be Serializable at
                    // runtime.
                    bundle.putSerializable("com.cn.model.video.list.selected", (Serializable) adapter.getSelectedList());
                    intent.putExtras(bundle);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads pageIndex when the thread runs, so it requests whatever page the listener last set.
     */
    private class DataTask extends Thread {
        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("VideoRecord/pick", paras);
            paras.put("page", pageIndex + "");

            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            handler.sendMessage(handler.obtainMessage(HandlerMessage.RECORD_PICK_ACTION, msg));
        }
    }
}
