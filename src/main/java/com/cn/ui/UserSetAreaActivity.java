/*
 * Lets the user set their city from a one-shot device location fix or from the application's
 * hot-city list. Both sources put the city name in a view's tag. updateArea reads that tag and
 * posts it on a worker thread, which on success updates and persists the current user; the handler
 * then closes the screen with RESULT_OK. The location client is created in initLocation before
 * onCreate starts it, and it is stopped after the first fix or in onDestroy.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cn.CnApplication;
import com.cn.model.City;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSetAreaActivity extends Activity implements View.OnClickListener {
	private LinearLayout titleLeft;
	private LinearLayout locationBtn;
	private TextView locationView;
	private LinearLayout nowPositionBtn;
	private TextView nowPositionView;
	private LinearLayout cityListView;

	private LoadingDialog dialog;

	private LocationClient client;
	private MyLocationListener myListener;

	/**
	 * Stores the city as both text and tag, then stops the client so only the first fix is used;
	 * if the fix has no city, the tag is null and the location row sends nothing.
	 */
	private class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			locationView.setText(location.getCity());
			locationView.setTag(location.getCity());
			client.stop();
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.USER_UPDATE_ACTION) {
				// Only hidden here so the dialog can be shown again; onDestroy dismisses it.
				if (dialog.isShowing())
					dialog.hide();
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_set_area);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals
				.getResourceString(R.string.user_set_area_title));

		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		locationBtn = (LinearLayout) findViewById(R.id.locationBtn);
		locationView = (TextView) findViewById(R.id.locationView);
		nowPositionBtn = (LinearLayout) findViewById(R.id.nowPositionBtn);
		nowPositionView = (TextView) findViewById(R.id.nowPositionView);
		cityListView = (LinearLayout) findViewById(R.id.cityListView);
		dialog = new LoadingDialog(this);
		dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));

		titleLeft.setOnClickListener(this);
		locationBtn.setOnClickListener(this);
		nowPositionBtn.setOnClickListener(this);

		User item = CnApplication.getInstance().getCurrentUser();
		// The current-city row appears only when the stored user has a non-empty city.
		if (!Globals.isNullOrEmpty(item.getCity())) {
			nowPositionView.setText(item.getCity());
			nowPositionBtn.setVisibility(View.VISIBLE);
		}
		else{
			nowPositionView.setText("");
			nowPositionBtn.setVisibility(View.GONE);
		}
		initCityList();

		// Must run before start, because initLocation is what creates the client.
		initLocation();
		client.start();
	}

	private void initCityList() {
		List<City> list = CnApplication.getInstance().getHotCityList();
		cityListView.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		City item;
		// Each row is tagged with its city name for updateArea; with three cities only the row at
		// index 2 loses its divider, and an empty list adds no rows.
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			View view = inflater.inflate(R.layout.area_listview_item,
					cityListView, false);
			TextView areaNameView = (TextView) view
					.findViewById(R.id.areaNameView);
			areaNameView.setText(item.getCityName());
			if (i == list.size() - 1) {
				view.findViewById(R.id.areaLineView).setVisibility(View.GONE);
			}
			view.setTag(item.getCityName());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateArea(v);
				}
			});
			cityListView.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.locationBtn:
			updateArea(locationView);
			break;
		}
	}

	@Override
	public void onDestroy() {
		dialog.dismiss();
		// The listener may already have stopped the client, so it is stopped here only if still
		// running.
		if (client.isStarted()) {
			client.stop();
		}
		super.onDestroy();
	}

	private void initLocation() {
		client = new LocationClient(getApplicationContext());
		myListener = new MyLocationListener();
		client.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		// Address data is requested because the listener reads the city name; GPS is tried first
		// and cached fixes are not used.
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(true);
		option.setEnableSimulateGps(false);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationDescribe(true);
		option.disableCache(true);
		option.setPriority(LocationClientOption.GpsFirst);
		option.setServiceName("com.baidu.location.service_v2.2");
		client.setLocOption(option);
	}

	private void updateArea(View view) {
		// A null or empty tag, such as the location row before any fix, sends nothing.
		if (view.getTag() != null) {
			final String area = (String) view.getTag();
			if (!Globals.isNullOrEmpty(area)) {
				final Map<String, String> paras = new HashMap<String, String>();
				Globals.putAction("User/UpdateInfo", paras);
				paras.put("city", area);
				dialog.show();
				new Thread() {
					public void run() {
						CnMessage msg = HttpHelper.postData(
								UrlConfig.HTTP, paras);
						// The in-memory user is changed and written to its userId row on the
						// worker thread, before the handler finishes the screen.
						if (msg.isSuccess()) {
							User currentUser = CnApplication.getInstance()
									.getCurrentUser();
							currentUser.setCity(area);
							currentUser.updateAll("userId=?",
									currentUser.getUserId() + "");
						}
						handler.sendMessage(handler.obtainMessage(
								HandlerMessage.USER_UPDATE_ACTION, msg));
					}
				}.start();
			}
		}
	}

}
