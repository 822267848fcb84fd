/*
 * Shows the logged-in user's albums in a two-column pull-to-refresh grid and lets the user open an
 * album or create a new one. Network calls run on plain background threads (DataTask and the
 * insert thread in addAlbum). Each thread posts its CnMessage result to the shared handler, which
 * updates the adapter, the loading dialog and the refresh spinner. Creating an album takes two
 * steps: the insert request returns the new id, which is kept in albumId, and only then is the
 * video selector started for a result through the owning fragment. The list loads at construction,
 * on pull-down and on innerRefresh.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.cn.CnApplication;
import com.cn.model.Album;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.MyAlbumListViewAdapter;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMyAlbumView extends HomeBaseView implements AdapterView.OnItemClickListener {

	/**
	 * Built with no Looper argument, so it delivers on the thread that constructs this view. All
	 * adapter and dialog updates coming from the worker threads pass through here and are told
	 * apart by msg.what.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == HandlerMessage.VIDEO_RECORD_ALBUM_GET_ACTION)
			{
				if(dialog.isShowing())
					dialog.dismiss();
				if(msg.obj!=null)
				{
					CnMessage data = (CnMessage)msg.obj;
					Logger.e(data.toString());
					if(data.isSuccess())
					{
						// Every album parsed in this reply gets the current user's id.
						// Album.parseFromJSON may return null, and such entries are skipped.
						int userId = CnApplication.getInstance().getCurrentUser().getUserId();
						try {
							// Each load replaces the whole list; this view loads everything in one
							// request and has no paging.
							adapter.clearItems();
							JSONArray jarr = new JSONArray(data.getData());
							for(int i=0;i<jarr.length();i++)
							{
								Album item = Album.parseFromJSON(jarr.getJSONObject(i), userId);
								if(item!=null)
									adapter.addItem(item);
							}
							// Appends a placeholder album with id -1 after the real ones, which
							// onItemClick turns into the create-album prompt. It is added even
							// when the server returned no albums, but only if the whole array
							// parsed, because a JSONException jumps past it.
							Album item = new Album();
							item.setAlbumId(-1);
							adapter.addItem(item);
							if(jarr.length() == 0)
							{
								ToastUtils.showToast(R.string.no_data);
							}							
						} catch (JSONException e) {
							Logger.e(e.getMessage());
						}
					}
					else
					{	
						ToastUtils.showToast(data.getMsg());
					}
				}
				else
				{
					ToastUtils.showToast(R.string.no_data);
				}
				// Runs for every result of the load, including a failed reply and a null object,
				// so the grid redraws and the pull-down spinner stops.
				adapter.notifyDataSetChanged();
				mPullRefreshGridView.onRefreshComplete();
			}
			else if(msg.what == HandlerMessage.VIDEO_RECORD_DELETE_ACTION)
			{
				if(dialog.isShowing())
					dialog.hide();
				CnMessage data = (CnMessage)msg.obj;
				if(data.isSuccess())
				{
					// On success the fragment receives the recorder request code and RESULT_OK
					// directly, and the fragment decides what follows.
					fragment.onActivityResult(RequestCoder.VIDEO_RECORDER_CODE, Activity.RESULT_OK,null);
				}
				else
				{
					ToastUtils.showToast(data.getMsg());
				}
			}
			else if(msg.what == HandlerMessage.VIDEO_ALBUM_INSERT_ACTION)
			{
				if(dialog.isShowing())
					dialog.hide();
				CnMessage data = (CnMessage)msg.obj;
				if(data.isSuccess())
				{
					try {
						JSONObject obj = new JSONObject(data.getData());
						// The new album's id from the insert reply goes into the public albumId
						// field before the selector starts, so it is still held on this view after
						// the handler returns.
						albumId = obj.getInt("id");
						Intent intent = new Intent(fragment.getActivity(),VideoSelectorActivity.class);
						// Started through the fragment, so the result comes back to the fragment's
						// onActivityResult with VIDEO_SELECTOR_CODE.
						fragment.startActivityForResult(intent,RequestCoder.VIDEO_SELECTOR_CODE);
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
						ToastUtils.showToast("系统错误");
					}
				}
				else
				{
					ToastUtils.showToast(data.getMsg());
				}
			}			
		}
	};

	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private MyAlbumListViewAdapter adapter;
	private LoadingDialog dialog;
	/**
	 * Id of the album most recently created through addAlbum; only the insert reply in the handler
	 * sets it.
	 */
	public int albumId;
	
	public HomeMyAlbumView(RecordFragment fragment, View.OnClickListener clickListener) {
		super(fragment);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.home_my_album_view, this);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.home_record_myalbum_litview);
		mGridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// When no user is logged in, no request is sent and the spinner is simply
						// stopped.
						if(!CnApplication.getInstance().isLogin())
						{
							adapter.notifyDataSetChanged();
							mPullRefreshGridView.onRefreshComplete();
						}
						else
						{
							new DataTask().start();
						}							
					}

					// Pull-up does nothing here, because the whole album list arrives in one
					// request.
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
					}
				});
		DisplayMetrics displaymetrics = new DisplayMetrics(); 
		fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); 
		// Cell width splits the screen into two columns after four 5dp gaps. If widthPixels is
		// 1080 and dp2px(5) returns 15, the width is (1080 - 60) / 2 = 510, and if dp2px(30)
		// returns 90, the cell height passed to the adapter is 600.
		int width = (displaymetrics.widthPixels-Globals.dp2px(5)*4)/2;
		adapter = new MyAlbumListViewAdapter(getContext(),width,width+Globals.dp2px(30));
		
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);

		mGridView.setEmptyView(inflater.inflate(
				R.layout.home_record_content_2_nodata, mGridView, false));

		dialog = new LoadingDialog(getContext());
		// Only this first load shows the blocking loading dialog; a pull-down load shows just the
		// pull spinner.
		if (CnApplication.getInstance().isLogin()) {
			dialog.show();
			new DataTask().start();
		}	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id is cast to an int and used as the adapter index; negative ids are ignored.
		if(id>=0)
		{
			Album item = (Album) adapter.getItem((int)id);
			// -1 marks the placeholder tile that the handler appends after every successful load.
			if(item.getAlbumId()==-1)
			{
				//添加分集
				addAlbum();
			}
			else
			{
				Intent intent = new Intent(getContext(),ShowAlbumActivity.class);
				Bundle bundle = new Bundle();
				// The whole Album is passed as a Serializable extra under AlbumKey.
				bundle.putSerializable("AlbumKey", item);
				intent.putExtras(bundle);
				intent.putExtras(bundle);
				fragment.getActivity().startActivity(intent);
			}
		}
	}

	@Override
	protected void innerRefresh() {
		// Unlike the pull-down path, this does not check the login state first.
		dialog.show();
		new DataTask().start();
	}

	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("VideoAlbum/show", paras);
			// Whether the call succeeds or fails, its CnMessage is posted under
			// VIDEO_RECORD_ALBUM_GET_ACTION, and the handler checks for null and isSuccess.
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			Logger.e(msg.toString());
			handler.sendMessage(handler.obtainMessage(
					HandlerMessage.VIDEO_RECORD_ALBUM_GET_ACTION, msg));
		}
	}
	
	private void addAlbum()
	{
		final EditText txt = new EditText(getContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(Globals.getResourceString(R.string.album_selector_new_album_title));
		builder.setView(txt);
		builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed, so a title made only of spaces counts as empty and
						// no request is sent.
						final String title = txt.getText().toString().trim();
						if (Globals.isNullOrEmpty(title)) {
							ToastUtils.showToast(R.string.album_selector_album_title_null);
						} else {
							dialog.dismiss();
							// Inside this listener the name dialog refers to the DialogInterface
							// parameter, so the loading dialog has to be reached as
							// HomeMyAlbumView.this.dialog.
							HomeMyAlbumView.this.dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
							HomeMyAlbumView.this.dialog.show();
							new Thread()
							{
								@Override
								public void run() {
									Map<String, String> paras = new HashMap<String, String>();
									Globals.putAction("VideoAlbum/insert", paras);
									// The worker thread uses the title captured above and never
									// reads the EditText itself.
									paras.put("title", title);
									CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
									handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_ALBUM_INSERT_ACTION, msg));
								}
							}.start();
						}
					}
				});

		builder.setNegativeButton(Globals.getResourceString(R.string.cancle_btn_text), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();									
			}
		});
		builder.show();
	}
	
	@Override
	public void clearViews() {
		// Empties the grid, placeholder tile included, and stops any pull spinner; nothing is
		// fetched until the next refresh.
		adapter.clearItems();
		adapter.notifyDataSetChanged();
		mPullRefreshGridView.onRefreshComplete();
	}
	
	
	
}
