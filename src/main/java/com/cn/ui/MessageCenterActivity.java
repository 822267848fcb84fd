/*
 * Shows a paged, pull-to-refresh list of messages fetched from the server, and opens a screen
 * chosen by each message's action string. onCreate shows a loading dialog and starts a DataTask
 * for page 1. Pulling down reloads page 1 and pulling up requests the next page, but only while
 * the user is logged in. Each DataTask posts the current pageIndex on a worker thread and sends
 * the result to handler, which clears the list for page 1, appends the parsed messages, and sets
 * finishData when a page comes back empty. pageIndex and finishData are shared by the pull
 * listeners, the worker threads and the handler.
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

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.MessageListViewAdapter;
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
import org.json.JSONObject;

/**
 * 消息中心
 *
 * 功能：
 *  1.消息中心
 */
public class MessageCenterActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    /** 列表数据 */
    public MessageListViewAdapter adapter;
    /** 加载框对象 */
    private LoadingDialog dialog;
    /** 返回按钮 */
    private LinearLayout titleLeft;

    /**
     * 当前页码
     */
    private int pageIndex = 1;
    /**
     * 数据是否加载完全了
     */
    private boolean finishData = false;

    /** 当前view中的列表框 */
    private ListView mListView;
    /** 可以刷新的view */
    private PullToRefreshListView mPullRefreshListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);

        // 初始化UI
        TextView titleCenter = (TextView)findViewById(R.id.title_center);
        titleCenter.setText(Globals.getResourceString(R.string.message_center_title));
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.messageListView);
        // The adapter and the item listener go on the inner ListView, not on the pull-to-refresh
        // wrapper.
        mListView = mPullRefreshListView.getRefreshableView();

        titleLeft.setOnClickListener(this);

        // 给List赋值，设置Adapter
        adapter = new MessageListViewAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        // OnRefreshListener2 gives separate callbacks for pulling down and pulling up.
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 判断用户是否已登录
                        if (!CnApplication.getInstance().isLogin()) {
                            // Every path must end with onRefreshComplete, or the refresh indicator
                            // keeps spinning.
                            adapter.notifyDataSetChanged();
                            mPullRefreshListView.onRefreshComplete();
                        } else {
                            // Resetting finishData lets pull-up fetch again after a reload, and
                            // pageIndex 1 makes the handler clear the old items.
                            pageIndex = 1;
                            finishData = false;
                            new DataTask().start();
                        }
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 判断用户是否已登录
                        if (!CnApplication.getInstance().isLogin()) {
                            adapter.notifyDataSetChanged();
                            mPullRefreshListView.onRefreshComplete();
                        } else if (finishData) {
                            ToastUtils.showToast(R.string.no_data);
                            adapter.notifyDataSetChanged();
                            mPullRefreshListView.onRefreshComplete();
                        } else {
                            // Example: with pages 1 and 2 loaded, pageIndex goes from 2 to 3 and
                            // the DataTask requests page "3".
                            pageIndex++;

                            new DataTask().start();
                        }

                    }
                });

        dialog = new LoadingDialog(this);
        // The dialog covers the first load only; later refreshes rely on the pull indicator.
        dialog.show();

        new DataTask().start();
    }


    /**
     * The Handler is created while the activity is being constructed on the main thread, so
     * handleMessage runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // MESSAGE_LIST_GET_ACTION is what DataTask sends. Posting through the handler moves
            // the result from the worker thread onto the UI thread.
            if (msg.what == HandlerMessage.MESSAGE_LIST_GET_ACTION) {
                // Later refresh results also arrive here after the dialog has been dismissed,
                // hence the check.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                CnMessage data = (CnMessage) msg.obj;
                // A failed result skips parsing, but the refresh below still completes, and the
                // list keeps its current items.
                if (data.isSuccess()) {
                    // Page 1 replaces the list; any later page is appended.
                    if (pageIndex == 1) {
                        adapter.clearItems();
                    }

                    try {
                        // The data is read as a JSON array of message objects; an entry for which
                        // parseFromJSON returns null is skipped.
                        JSONArray jarr = new JSONArray(data.getData());
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject obj = jarr.getJSONObject(i);
                            com.cn.model.Message message = com.cn.model.Message
                                    .parseFromJSON(obj);
                            if (message != null) {
                                adapter.addItem(message);
                            }
                        }
                        // Example: page 3 returns [], so finishData becomes true while pageIndex
                        // stays 3. If page 1 is empty, the list is cleared and the same toast
                        // shows.
                        if (jarr.length() == 0) {
                            ToastUtils.showToast(R.string.no_data);
                            finishData = true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Items added before the parse error stay in the list.
                        ToastUtils.showToast(e.getMessage());
                    }

                }
                adapter.notifyDataSetChanged();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    	// A negative id, which ListView gives to header and footer rows, ignores the click;
    	// otherwise the id is used as the adapter index.
    	if (id >= 0) {
			com.cn.model.Message item = (com.cn.model.Message) adapter
					.getItem((int) id);
			Logger.e(item.getAction());

			if (!Globals.isNullOrEmpty(item.getAction())
					&& item.getAction().startsWith("cainiaoyundong://")) {

				String[] paras = item.getAction()
						.replace("cainiaoyundong://", "").split("\\?");

				if (paras[0].equals("faq")) {
					int faqId = Integer
							.parseInt(paras[1].replace("id=", ""));
					Intent intent = new Intent(this,
							QuestionTalkActivity.class);
					intent.putExtra("questionId", faqId);
					startActivity(intent);
				} else if (paras[0].equals("loadURL")) {

					// The page to load is the text after "url=", shown in SimpleWebActivity.
					String url = paras[1].replace("url=", "");
					Intent intent = new Intent(this,
							SimpleWebActivity.class);
					intent.putExtra("com.cn.model.Web_View_Load_Url", url);
					intent.putExtra("title", "网页详情");
					startActivity(intent);

				} else if (paras[0].equals("addStudent")) {
					// The number after "uid=" becomes the userId passed to AgreeStudentActivity.
					int userId = Integer
							.parseInt(paras[1].replace("uid=", ""));

					Intent intent = new Intent(this,
							AgreeStudentActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				} else if (paras[0].equals("approveStudent")) {

					// The number after "coach_uid=" opens AddCoachActivity with actionType 2.
					int coachId = Integer.parseInt(paras[1].replace(
							"coach_uid=", ""));
					Intent intent = new Intent(this, AddCoachActivity.class);
					intent.putExtra("coachId", coachId);
					intent.putExtra("actionType", 2);
					startActivity(intent);
				} else {
					// A recognised prefix with an unknown type only shows a toast.
					ToastUtils.showToast("暂时不支持此参数类型");
				}
			} else if (!Globals.isNullOrEmpty(item.getAction())
					&& item.getAction().startsWith("http")) {
				Intent intent = new Intent(this,
						SimpleWebActivity.class);
				intent.putExtra("com.cn.model.Web_View_Load_Url", item.getAction());
				intent.putExtra("title", "网页详情");
				startActivity(intent);

			} else {
				// Reached for a null or empty action, or one with neither prefix.
				ToastUtils.showToast(R.string.message_center_message_error);
			}
		}

    }


    @Override
    public void onClick(View v) {
        // Only the title back button is handled; it closes the activity.
        switch (v.getId()) {
            case R.id.title_left:
                this.finish();
                break;
        }
    }

    /**
     * Each load or pull starts a new thread that reads pageIndex when it runs.
     */
    private class DataTask extends Thread {

        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            // The parameters hold what Globals.putAction adds for "Message/index", plus the page
            // number as a string.
            Globals.putAction("Message/index", paras);

            paras.put("page", pageIndex + "");

            // postData runs on this worker thread, and its CnMessage, whether successful or not,
            // is always sent to handler.
            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            // obtainMessage takes a pooled Message, with what set to MESSAGE_LIST_GET_ACTION and
            // obj set to the result.
            handler.sendMessage(handler.obtainMessage(HandlerMessage.MESSAGE_LIST_GET_ACTION, msg));
        }

    }
}
