/*
 * Lets the user pick a sport category from a list and returns the chosen one to the calling
 * activity. A background DataTask uses the application's cached category list when it is non-null,
 * and otherwise fetches the list from the server. In either case the handler fills the adapter on
 * the main thread, and each category from the server is also saved through save(). Tapping a row
 * puts that Category into the result as the Serializable "categoryItem", sets RESULT_OK and closes
 * the screen.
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
import com.cn.model.Category;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.ui.adapter.CategorySelectorListViewAdapter;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择运动项目
 */
public class CategorySelectorActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private LinearLayout titleLeft;
	private ListView listView;

	private CategorySelectorListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_category_selector);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText("选择运动项目");
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		listView = (ListView) findViewById(R.id.listview);
		titleLeft.setOnClickListener(this);

		adapter = new CategorySelectorListViewAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		// The progress indicator is hidden in both handler branches, whichever source supplied the
		// list.
		showProgress("", "正在加载");
		new DataTask().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.COACH_CATEGORY_LIST_GET_ACTION) {
				hideProgress();
				CnMessage data = (CnMessage) msg.obj;
				// Rows that parse to null are skipped; a JSONException stops the loop, keeping the
				// rows already added, and the list is refreshed either way.
				if (data.isSuccess()) {

					try {
						JSONArray jarr = new JSONArray(data.getData());

						for (int i = 0; i < jarr.length(); i++) {
							JSONObject obj = jarr.getJSONObject(i);
							Category item = Category.parseFromJSON(obj);
							if (item == null) {
								continue;
							}
							item.save();
							adapter.addItem(item);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastUtils.showToast(data.getMsg());
				}
				adapter.notifyDataSetChanged();

			} else if (msg.what == HandlerMessage.COACH_CATEGORY_LIST_GET_LOCAL_ACTION) {

				hideProgress();
				// The cached List<Category> arrives as msg.obj and is appended in its existing
				// order.
				List<Category> list = (List<Category>) msg.obj;
				for (int i = 0; i < list.size(); i++) {
					adapter.addItem(list.get(i));
				}
				adapter.notifyDataSetChanged();
				return;
			}
		}
	};

	// 获取运动项目列表
	private class DataTask extends Thread {

		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			List<Category> list = CnApplication.getInstance()
					.getCategoryList();
			// Only a null cache triggers a network fetch; an empty but non-null cached list shows
			// an empty screen.
			if (list == null) {
				paras = new HashMap<String, String>();
				Globals.putAction("VideoCategory/coach", paras);
				CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,
						paras);
				handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_CATEGORY_LIST_GET_ACTION, msg));
			} else {
				handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_CATEGORY_LIST_GET_LOCAL_ACTION, list));
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A negative id is ignored, and id rather than position is used as the index into the
		// adapter.
		if (id < 0) {
			return;
		}
		int realPosition = (int) id;

		Category item = (Category) adapter.getItem(realPosition);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("categoryItem", item);
		intent.putExtras(bundle);
		// The caller reads the chosen Category back from the "categoryItem" extra of this result
		// intent.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
