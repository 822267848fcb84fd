/*
 * Shows the user's four personal lists (recordings, albums, collections and drafts) as tab pages
 * inside one container, with count badges on the tab buttons and two title buttons that start
 * shooting or pick a local video. Tab taps go through showView, which hides every child of the
 * container, builds a page the first time its tab is chosen and keeps it in pages, then shows and
 * refreshes it. Server calls run on plain threads, DataTask for the counts and an inline thread
 * for adding videos to an album, and each hands a CnMessage to the handler, which updates the
 * views. A finished recording or import, a login result and a successful album update all end the
 * same way: counts are fetched again, the built pages are flagged to refresh and the visible page
 * reloads.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.Draft;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.model.Video;
import com.cn.ui.controls.HomeBaseFragment;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.cn.utils.UriHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class RecordFragment extends HomeBaseFragment implements View.OnClickListener {
	private LinearLayout titleLeft;
	private LinearLayout titleRight;
	private TextView titleCenter;
	private LinearLayout recordBtn;
	private LinearLayout albumBtn;
	private LinearLayout collectionBtn;
	private LinearLayout draftBtn;

	private TextView recordCountView;
	private TextView albumCountView;
	private TextView collectionCountView;
	private TextView draftCountView;

	private FrameLayout contentContainer;

	/**
	 * Built pages keyed by tab: 0 records, 1 albums, 2 collections, 3 drafts. A key stays empty
	 * until its tab is first shown, so every loop over the pages checks for null.
	 */
	private SparseArray<HomeBaseView> pages = new SparseArray<HomeBaseView>();
	/**
	 * Page most recently shown by showView; null until the first call, which lazyLoad uses to tell
	 * a first load from a return visit.
	 */
	private HomeBaseView currentView = null;

	/**
	 * Only looks up and wires views; no page is built and nothing is fetched here, which waits for
	 * lazyLoad. The fragment itself is the click listener for all six buttons.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.record_fragment, container, false);

		contentContainer = (FrameLayout) view.findViewById(R.id.home_record_content);

		titleLeft = (LinearLayout) view.findViewById(R.id.title_left);
		titleCenter = (TextView) view.findViewById(R.id.title_center);
		titleRight = (LinearLayout) view.findViewById(R.id.title_right);

		recordBtn = (LinearLayout) view.findViewById(R.id.home_record_btn1);
		albumBtn = (LinearLayout) view.findViewById(R.id.home_record_btn2);
		collectionBtn = (LinearLayout) view.findViewById(R.id.home_record_btn3);
		draftBtn = (LinearLayout) view.findViewById(R.id.home_record_btn4);

		recordCountView = (TextView) view.findViewById(R.id.recordCountView);
		albumCountView = (TextView) view.findViewById(R.id.albumCountView);
		collectionCountView = (TextView) view.findViewById(R.id.collectionCountView);
		draftCountView = (TextView) view.findViewById(R.id.draftCountView);

		recordBtn.setOnClickListener(this);
		albumBtn.setOnClickListener(this);
		collectionBtn.setOnClickListener(this);
		draftBtn.setOnClickListener(this);

		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);

		return view;
	}

	/**
	 * Keeps exactly one tab button selected. That selection is the only record of the active tab,
	 * and lazyLoad reads it back to restore the tab.
	 */
	private void setSelectBtn(View v) {
		recordBtn.setSelected(false);
		albumBtn.setSelected(false);
		collectionBtn.setSelected(false);
		draftBtn.setSelected(false);
		v.setSelected(true);
	}

	/**
	 * Switches the container to the page for the given tab button id. Pages are created once and
	 * then reused, so switching tabs only changes visibility. For example, the first album tap
	 * builds HomeMyAlbumView, stores it under key 1 and adds it to the container; later taps find
	 * it at key 1 and skip the build.
	 */
	private void showView(int id) {
		// Hide every child first so the chosen page ends up the only visible one.
		for (int i = 0; i < contentContainer.getChildCount(); i++) {
			View item = contentContainer.getChildAt(i);
			if (item != null) {
				item.setVisibility(View.GONE);
			}
		}
		switch (id) {
		case R.id.home_record_btn1:
			titleCenter.setText(Globals.getResourceString(R.string.record_my_record_view_title));
			setSelectBtn(recordBtn);
			currentView = pages.get(0);
			if (currentView == null) {
				currentView = new HomeMyRecordView(this, this);
				pages.put(0, currentView);

				contentContainer.addView(currentView);
			}
			break;
		case R.id.home_record_btn2:
			titleCenter.setText(Globals.getResourceString(R.string.record_my_album_view_title));
			setSelectBtn(albumBtn);
			currentView = pages.get(1);
			if (currentView == null) {
				currentView = new HomeMyAlbumView(this, this);
				pages.put(1, currentView);

				contentContainer.addView(currentView);
			}
			break;
		case R.id.home_record_btn3:
			titleCenter.setText(Globals.getResourceString(R.string.record_my_collection_view_title));
			setSelectBtn(collectionBtn);
			currentView = pages.get(2);
			if (currentView == null) {
				currentView = new HomeMyCollectionView(this, this);
				pages.put(2, currentView);

				contentContainer.addView(currentView);
			}
			break;
		case R.id.home_record_btn4:
			titleCenter.setText(Globals.getResourceString(R.string.record_my_draft_view_title));
			setSelectBtn(draftBtn);
			currentView = pages.get(3);
			if (currentView == null) {
				currentView = new HomeMyDraftView(this, this);
				pages.put(3, currentView);

				contentContainer.addView(currentView);
			}
			break;
		default:
			break;
		}
		// The page reloads each time it is shown, including when lazyLoad shows the same tab
		// again.
		currentView.setVisibility(View.VISIBLE);
		currentView.refreshData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_record_btn1:
		case R.id.home_record_btn2:
		case R.id.home_record_btn3:
		case R.id.home_record_btn4:
			showView(v.getId());
			break;
		case R.id.title_left:// 跳转到拍摄界面
			// Shooting needs a signed-in user; without one, the login screen opens instead and the
			// tap goes no further.
			if (!CnApplication.getInstance().isLogin()) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				// Login is started from the host activity, so its LOGIN_CODE result reaches the
				// activity, not this fragment's onActivityResult, unless the activity forwards it.
				getActivity().startActivityForResult(intent, RequestCoder.LOGIN_CODE);
			} else {
				Intent intent = new Intent(getActivity(), SimpleFrameRecorderActivity.class);
				// Shooting and importing both report back under VIDEO_RECORDER_CODE, so either
				// finished flow refreshes the counts and the pages the same way.
				startActivityForResult(intent, RequestCoder.VIDEO_RECORDER_CODE);
			}
			break;
		case R.id.title_right:
			// Picking a local video also needs login. The picker's answer comes back as
			// SELECT_LOCAL_VIDEO_ACTION and is passed on to the import screen in onActivityResult.
			if (!CnApplication.getInstance().isLogin()) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(intent, RequestCoder.LOGIN_CODE);
			} else {
				// If no app can handle the video picker, ActivityNotFoundException is caught and
				// the tap does nothing.
				try {
					Intent intent = new Intent();
					intent.setType("video/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, RequestCoder.SELECT_LOCAL_VIDEO_ACTION);
				} catch (ActivityNotFoundException anfe) {
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every branch needs RESULT_OK; cancelled results fall through all of them and change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCoder.SELECT_LOCAL_VIDEO_ACTION && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(getActivity(), ImportVideoActivity.class);

			// The picker's content Uri is turned into a file path, which ImportVideoActivity takes
			// under the key videoPath. The import then reports under VIDEO_RECORDER_CODE, the same
			// code as a recording.
			Uri selectedVideoUri = data.getData();
			String selectedVideoPath = UriHelper.getImageAbsolutePath(getActivity(), selectedVideoUri);

			intent.putExtra("videoPath", selectedVideoPath);
			startActivityForResult(intent, RequestCoder.VIDEO_RECORDER_CODE);
		} else if (requestCode == RequestCoder.VIDEO_RECORDER_CODE && resultCode == Activity.RESULT_OK) {
			// A finished recording or import changes counts and lists, so counts are fetched
			// again, every built page among the four slots is flagged, and only the visible page
			// reloads at once.
			new DataTask().start();
			for (int i = 0; i < 4; i++) {
				HomeBaseView view = pages.get(i);
				if (view != null) {
					view.setRefreshFlag(true);
				}
			}
			if (currentView != null) {
				currentView.refreshData();
			}
		} else if (requestCode == RequestCoder.LOGIN_CODE && resultCode == Activity.RESULT_OK) {
			new DataTask().start();
			for (int i = 0; i < pages.size(); i++) {
				HomeBaseView view = pages.get(i);
				if (view != null) {
					view.setRefreshFlag(true);
				}
			}
			if (currentView != null) {
				currentView.refreshData();
			}
		} else if (requestCode == RequestCoder.VIDEO_SELECTOR_CODE
				&& resultCode == Activity.RESULT_OK
				&& currentView instanceof HomeMyAlbumView) {
			// Videos chosen for an album are added only when the album page is showing and its
			// albumId is above zero; otherwise the selection is dropped.
			HomeMyAlbumView album =(HomeMyAlbumView) currentView;
			if(album.albumId>0){
				List<Video> list = (List<Video>) data.getExtras().getSerializable("com.cn.model.video.list.selected");
				// Joins the record ids with commas and no trailing comma. The loop appends each id
				// but the last with a comma, then the last is added bare. For ids 5, 8, 9 the loop
				// builds "5,8," and the result is "5,8,9".
				String recordIds = "";
				for (int i = 0; i < list.size() - 1; i++) {
					recordIds += list.get(i).getRecordId() + ",";
				}
				recordIds += list.get(list.size() - 1).getRecordId();
				
				// Sent as VideoAlbum/addRecords with album_id and the joined ids. The reply
				// reaches the handler as VIDEO_ALBUM_ADD_RECORDS_ACTION, which hides the progress
				// shown below.
				final Map<String, String> paras = new HashMap<String, String>();
				Globals.putAction("VideoAlbum/addRecords", paras);
				paras.put("album_id", album.albumId+"");
				paras.put("record_ids", recordIds);
				
				showProgress("", "正在提交");
				new Thread() {
					@Override
					public void run() {
						CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
						handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_ALBUM_ADD_RECORDS_ACTION, msg));
					}
				}.start();
			}
		}
	}

	/**
	 * Signed in: counts are fetched, and if a page was shown before, the tab still selected is
	 * shown again so that it refreshes; on the first load the record tab opens. Signed out: the
	 * record tab opens and no counts are fetched.
	 */
	@Override
	protected void lazyLoad() {
		if (CnApplication.getInstance().isLogin()) {
			new DataTask().start();
			if (currentView != null) {
				if (recordBtn.isSelected()) {
					showView(recordBtn.getId());
				} else if (albumBtn.isSelected()) {
					showView(albumBtn.getId());
				} else if (collectionBtn.isSelected()) {
					showView(collectionBtn.getId());
				} else if (draftBtn.isSelected()) {
					showView(draftBtn.getId());
				}
			} else {
				showView(R.id.home_record_btn1);
			}
		} else {
			showView(R.id.home_record_btn1);
		}
	}

	@Override
	public void loginStateChange() {
		// Nothing happens unless isPrepared is true.
		if (isPrepared()) {
			if (CnApplication.getInstance().isLogin()) {
				// Every page is flagged to refresh; while hidden, the fragment is also marked
				// unloaded so lazyLoad runs again when it becomes visible.
				for (int i = 0; i < 4; i++) {
					HomeBaseView view = pages.get(i);
					if (view != null) {
						view.setRefreshFlag(true);
					}
				}
				if (isVisible()) {
					lazyLoad();
				} else {
					setLoaded(false);
				}
			} else {
				// After logout the badges drop to zero, and every built page empties its views and
				// is flagged to refresh.
				recordCountView.setText("0");
				albumCountView.setText("0");
				collectionCountView.setText("0");
				draftCountView.setText("0");
				for (int i = 0; i < 4; i++) {
					HomeBaseView view = pages.get(i);
					if (view != null) {
						view.clearViews();
						view.setRefreshFlag(true);
					}
				}
			}
		}
	}

	/**
	 * Fetches the record, album and collection counts from the server; the result is posted to the
	 * handler as MY_STATISTICS_INFO_ACTION.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			final Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Video/getCount", paras);
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			// Views are touched only in the handler, never on this worker thread.
			handler.sendMessage(handler.obtainMessage(HandlerMessage.MY_STATISTICS_INFO_ACTION, msg));
		}
	}

	/**
	 * Receives the CnMessage results posted by the worker threads and applies them to the views on
	 * the thread whose Looper the handler was bound to when the fragment was built.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.MY_STATISTICS_INFO_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				// A failed count request leaves the badges as they were.
				if (data.isSuccess()) {
					try {
						JSONObject obj = new JSONObject(data.getData());
						recordCountView.setText(obj.getInt("record") + "");
						albumCountView.setText(obj.getInt("album") + "");
						collectionCountView.setText(obj.getInt("collection") + "");

						// The draft count comes from the local LitePal table, not from the server
						// reply: it counts Draft rows whose userId equals the current user's id.
						int draftCount = DataSupport.where("userId=?", CnApplication.getInstance().getCurrentUser().getUserId() + "")
								.count(Draft.class);
						draftCountView.setText(draftCount + "");
					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}
				}
			} else if (msg.what == HandlerMessage.VIDEO_ALBUM_ADD_RECORDS_ACTION) {
				hideProgress();
				CnMessage data = (CnMessage) msg.obj;
				// On success the same refresh as after a recording runs; on failure only the
				// server's message is shown.
				if (data.isSuccess()) {
					new DataTask().start();
					for (int i = 0; i < 4; i++) {
						HomeBaseView view = pages.get(i);
						if (view != null) {
							view.setRefreshFlag(true);
						}
					}
					
					if (currentView != null) {
						currentView.refreshData();
					}
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			}
		}
	};
}
