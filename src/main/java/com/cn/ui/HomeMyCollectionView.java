/*
 * Shows the logged-in user's saved videos as a pull-to-refresh grid, loaded page by page in groups
 * that each carry a title. pageIndex and finishData are shared by the refresh listener, DataTask
 * and the handler. Pull-down and innerRefresh reset them to page 1, and pull-up moves to the next
 * page. The handler clears the grid on page 1, appends on later pages, and marks the end when a
 * page comes back empty. A long press records selectedItem, which the context menu then uses
 * either to open the move screen or to start DeleteDataTask, and every request reports back
 * through the handler.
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
import com.cn.model.Collection;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.MyCollectionListViewAdapter;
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

public class HomeMyCollectionView extends HomeBaseView implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.VIDEO_RECORD_COLLECTION_GET_ACTION) {
				if (dialog.isShowing())
					dialog.dismiss();
				// obj is null when pull-up found finishData already set and sent an empty message.
				// That path only shows the no-data toast and stops the spinner, with no request
				// made.
				if (msg.obj != null) {
					CnMessage data = (CnMessage) msg.obj;
					Logger.e(data.toString());
					if (data.isSuccess()) {
						try {
							// Page 1 replaces the list; any later page is added after the groups
							// already shown.
							if (pageIndex == 1)
								adapter.clearItems();
							JSONArray jarr = new JSONArray(data.getData());
							// Each element is one group, made of a title plus a videos array; the
							// title and its parsed list are handed to addItems together.
							for (int i = 0; i < jarr.length(); i++) {
								JSONObject item = jarr.getJSONObject(i);
								String title = item.getString("title");
								JSONArray carr = item.getJSONArray("videos");
								List<Collection> list = new ArrayList<Collection>();
								for (int j = 0; j < carr.length(); j++) {
									JSONObject obj = carr.getJSONObject(j);
									Collection collection = Collection
											.parseFromJSON(obj);
									list.add(collection);
								}
								adapter.addItems(title, list);
							}
							// An empty page marks the end, and finishData then blocks further
							// pull-up requests until a pull-down or innerRefresh resets it. For
							// example, if pages 1 and 2 held groups and page 3 returns [], the
							// next pull-up sends no request.
							if (jarr.length() == 0) {
								ToastUtils.showToast(R.string.no_data);
								finishData = true;
							}
						} catch (JSONException e) {
							Logger.e(e.getMessage());
						}
					} else {
						// The page did not load, so the next pull-up asks for it again.
						pageIndex--;
						ToastUtils.showToast(data.getMsg());
					}
				} else {
					ToastUtils.showToast(R.string.no_data);
				}
				// Runs for every result, so the grid redraws and whichever spinner is active
				// stops.
				adapter.notifyDataSetChanged();
				mPullRefreshGridView.onRefreshComplete();
			} else if (msg.what == HandlerMessage.VIDEO_FAVOR_DELETE_ACTION) {
				if (dialog.isShowing())
					dialog.hide();
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					// On success the fragment receives the recorder request code and RESULT_OK
					// directly, and it decides what follows.
					fragment.onActivityResult(RequestCoder.VIDEO_RECORDER_CODE,Activity.RESULT_OK, null);
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			}
		}
	};

	private PullToRefreshStickyGridHeadersGridView mPullRefreshGridView;
	private GridView mGridView;
	private MyCollectionListViewAdapter adapter;
	private LoadingDialog dialog;

	/**
	 * One-based page number that DataTask will request; every full reload resets it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Set when a page returns no groups; cleared by pull-down and innerRefresh.
	 */
	private boolean finishData = false;

	public HomeMyCollectionView(RecordFragment fragment, View.OnClickListener clickListener) {
		super(fragment);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.home_my_collection_view, this);

		mPullRefreshGridView = (PullToRefreshStickyGridHeadersGridView) findViewById(R.id.home_record_mycollection_litview);
		mGridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<StickyGridHeadersGridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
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
					public void onPullUpToRefresh(
							PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
						if (!CnApplication.getInstance().isLogin()) {
							adapter.notifyDataSetChanged();
							mPullRefreshGridView.onRefreshComplete();
						} else if (finishData) {
							// Sends no request: an empty message with a null obj reaches the
							// handler, which only shows a toast and ends the refresh.
							handler.sendEmptyMessage(HandlerMessage.VIDEO_RECORD_COLLECTION_GET_ACTION);
						} else {
							// Incremented before the thread starts, because DataTask reads
							// pageIndex when it runs; the handler steps it back if the request
							// fails.
							pageIndex++;
							new DataTask().start();
						}
					}
				});

		adapter = new MyCollectionListViewAdapter(getContext());

		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);

		mGridView.setEmptyView(inflater.inflate(
				R.layout.home_record_content_3_nodata, mGridView, false));

		// The menu acts on selectedItem, which onItemLongClick stores just before the grid asks
		// for this menu.
		mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// context menu for the long-pressed item
				menu.add("移到合集").setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {

								if (selectedItem != null) {
									// The move screen is started through the fragment with
									// VIDEO_RECORDER_CODE, the same request code the delete path
									// passes to the fragment.
									Intent intent = new Intent(
											getContext(),
											CollectionUpdateActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable(
											"collectionItem",
											selectedItem);
									intent.putExtras(bundle);
									fragment.startActivityForResult(intent,
											RequestCoder.VIDEO_RECORDER_CODE);
								}
								return true;
							}
						});
				menu.add("删除").setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								deleteCollection();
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (id >= 0) {
			// The row id is cast to an int and used as the adapter index; negative ids are
			// ignored.
			Collection item = (Collection) adapter.getItem((int) id);
			// A tap plays the video right away, and only its URL is passed on.
			Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
			intent.putExtra("videoUrl", item.getVideoUrl());
			getContext().startActivity(intent);
		}
	}

	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("VideoRecord/collection", paras);
			// The worker thread reads pageIndex when it runs, after the listener has already set
			// it.
			paras.put("page", String.valueOf(pageIndex));
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(
					HandlerMessage.VIDEO_RECORD_COLLECTION_GET_ACTION, msg));
		}
	}
	
	@Override
	public void innerRefresh() {
		// Both values are reset so that the handler clears the grid and paging starts again from
		// the first page.
		pageIndex = 1;
		finishData = false;
		dialog.show();
		new DataTask().start();
	}

	/**
	 * Item from the last long press, or null when that press hit a negative id. The menu listeners
	 * and DeleteDataTask both read it.
	 */
	private Collection selectedItem;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true for a negative id consumes the long press, so no context menu opens.
		// Returning false otherwise lets the grid go on to show the context menu for the stored
		// item.
		if (id < 0) {
			selectedItem = null;
			return true;
		}
		else {
			selectedItem = (Collection) adapter.getItem((int) id);
		}
		return false;
	}

	private class DeleteDataTask extends Thread {

		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("VideoCollection/delete", paras);
			// selectedItem is read on the worker thread; deleteCollection checked that it was
			// non-null just before starting this thread.
			paras.put("id", String.valueOf(selectedItem.getCollectionId()));
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(
					HandlerMessage.VIDEO_FAVOR_DELETE_ACTION, msg));
		}
	}

	private void deleteCollection() {
		if (selectedItem != null) {
			// The handler hides this dialog when the delete reply arrives.
			dialog.setLoadingText("正在删除");
			dialog.show();
			new DeleteDataTask().start();
		}
	}

	@Override
	public void clearViews() {
		// Empties the grid and stops the spinner but leaves pageIndex and finishData unchanged
		// until a pull-down or innerRefresh resets them.
		adapter.clearItems();
		adapter.notifyDataSetChanged();
		mPullRefreshGridView.onRefreshComplete();
	}
}
