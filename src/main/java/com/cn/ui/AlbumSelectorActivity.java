/*
 * Shows the user's video albums in a pull-to-refresh list and returns the tapped album to the
 * calling activity as its result. The title button adds an album, and each row's swipe menu edits
 * or deletes one. Every network call runs on its own thread and posts a CnMessage to the single
 * handler, which runs on the main thread. A successful insert, update or delete only starts a new
 * DataTask, so the list is always rebuilt from a fresh server response. One LoadingDialog is
 * shared by all these operations: it is shown before a request and hidden either by the list
 * branch or by a failed write.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.cn.CnApplication;
import com.cn.model.Album;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.adapter.AlbumSelectorListViewAdapter;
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
 * The activity is both the click listener for the two title views and the item-click listener for
 * the album list.
 */
public class AlbumSelectorActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private LinearLayout titleLeft;
	/**
	 * Wraps mListView; pull gestures and the refresh indicator belong to this view, while the
	 * adapter and swipe menus are set on the inner list.
	 */
	private PullToRefreshSwipeMenuListView mPullRefreshListView;
	private SwipeMenuListView mListView;

	private TextView titleRight;
	/**
	 * Shared by the first load and by every add, edit and delete. Its text is set just before each
	 * show, so it keeps whatever text was set last.
	 */
	private LoadingDialog dialog;

	/**
	 * Holds the Album rows. It is cleared and refilled on each successful list reload, and
	 * swipe-menu positions and item ids index into it.
	 */
	private AlbumSelectorListViewAdapter adapter;

	/**
	 * The lint warning is about an anonymous Handler holding the activity. The field initializer
	 * runs on the main thread, so handleMessage runs there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// VIDEO_ALBUM_LIST_GET_ACTION carries the album list. It also ends every edit, add and delete: those trigger
			// a reload, and this branch hides the loading dialog they left open.
			if (msg.what == HandlerMessage.VIDEO_ALBUM_LIST_GET_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					// The current user's id is passed to Album.parseFromJSON for every row.
					User currentUser = CnApplication.getInstance().getCurrentUser();
					JSONArray jarr;
					try {
						// If the payload is not a JSON array, this constructor throws before
						// clearItems, so the old rows stay. A bad object at index 3 would leave
						// rows 0 to 2 in the list.
						jarr = new JSONArray(data.getData());
						adapter.clearItems();
						for (int i = 0; i < jarr.length(); i++) {
							Album item = Album.parseFromJSON(jarr.getJSONObject(i), currentUser.getUserId());
							adapter.addItem(item);
						}
					} catch (JSONException e) {
						Logger.e(e.getMessage());
					}
				} else {
					ToastUtils.showToast(data.getMsg());
				}
				// Runs on success and failure alike, so the list redraws and a pull-started
				// refresh indicator stops even when the request failed.
				adapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			} else if (msg.what == HandlerMessage.VIDEO_ALBUM_INSERT_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					// On success the loading dialog stays up; the reload hides it when the list
					// arrives.
					new DataTask().start();
				} else {
					if (dialog.isShowing()) {
						dialog.hide();
					}
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == HandlerMessage.VIDEO_ALBUM_UPDATE_ACTION || msg.what == HandlerMessage.VIDEO_ALBUM_DELETE_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					new DataTask().start();
				} else {
					if (dialog.isShowing()) {
						dialog.hide();
					}
					ToastUtils.showToast(data.getMsg());
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_selector);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.album_selector_title));
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		titleRight = (TextView) findViewById(R.id.title_right);
		titleRight.setText(Globals.getResourceString(R.string.new_btn_text));

		mPullRefreshListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.albumListView);
		// The inner SwipeMenuListView is the list that gets the adapter, the menu creator and the
		// item listeners.
		mListView = mPullRefreshListView.getRefreshableView();

		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
				// A pull refresh reloads without the loading dialog, because the pull indicator
				// already shows progress.
				new DataTask().start();
			}
		});
		adapter = new AlbumSelectorListViewAdapter(this);
		mListView.setAdapter(adapter);

		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			// The order of addMenuItem calls fixes the menu indexes: edit is 0 and delete is 1,
			// which onMenuItemClick depends on.
			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(AlbumSelectorActivity.this);
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
				// set item width
				openItem.setWidth(Globals.dp2px(90));
				// set item title
				openItem.setTitle(Globals.getResourceString(R.string.edit_btn_text));
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);

				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(AlbumSelectorActivity.this);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(Globals.dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mListView.setMenuCreator(creator);

		// step 2. listener item click event
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the edit item and index 1 the delete item, in the order the creator
				// added them.
				if (index == 0) {
					updateAlbum(position);
				} else if (index == 1) {
					deleteAlbum(position);
				}

				// false : close the menu; true : not close the menu
				return false;
			}
		});

		// Must be assigned before the first DataTask starts, because the handler calls
		// dialog.isShowing() on every list result.
		dialog = new LoadingDialog(this);

		mListView.setOnItemClickListener(this);
		// Shown before the first load. The VIDEO_ALBUM_LIST_GET_ACTION handler hides it once the list arrives or the
		// request fails.
		dialog.show();
		new DataTask().start();
	}

	@Override
	public void onClick(View v) {
		// The back view finishes without setting a result; the right view opens the new-album
		// prompt.
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.title_right:
			addAlbum();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the loading dialog's window from outliving the activity.
		dialog.dismiss();
	}

	/**
	 * Loads the album list off the main thread. The result always comes back as VIDEO_ALBUM_LIST_GET_ACTION,
	 * which is handled on the main thread because the handler was created there.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			// Globals.putAction stores the VideoAlbum/index action in paras; the list request
			// sends no other fields.
			Globals.putAction("VideoAlbum/index", paras);

			// Called on this worker thread; the returned CnMessage reaches the handler as msg.obj.
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_ALBUM_LIST_GET_ACTION, msg));
		}
	}

	/**
	 * Prompts for a title with an EditText built in code and posts it as a new album.
	 */
	private void addAlbum() {
		final EditText txt = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Globals.getResourceString(R.string.album_selector_new_album_title));
		builder.setView(txt);
		builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Trimming makes a whitespace-only entry count as empty: "   " becomes "" and only
				// a toast is shown, with no request.
				final String title = txt.getText().toString().trim();
				if (Globals.isNullOrEmpty(title)) {
					ToastUtils.showToast(R.string.album_selector_album_title_null);
				} else {
					dialog.dismiss();
					// The field must be qualified here because the callback's parameter named
					// dialog shadows it.
					AlbumSelectorActivity.this.dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
					AlbumSelectorActivity.this.dialog.show();
					// The network call runs off the main thread. Its result comes back through the
					// handler as VIDEO_ALBUM_INSERT_ACTION.
					new Thread() {
						public void run() {
							Map<String, String> paras = new HashMap<String, String>();
							Globals.putAction("VideoAlbum/insert", paras);
							paras.put("title", title);
							CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
							handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_ALBUM_INSERT_ACTION, msg));
						};
					}.start();
				}
			}
		});
		builder.setNegativeButton(Globals.getResourceString(R.string.cancle_btn_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void updateAlbum(int position) {
		// The Album is captured when the menu is tapped, so the request uses this album's id even
		// if the adapter is refilled before OK is pressed.
		final Album item = (Album) adapter.getItem(position);
		final EditText txt = new EditText(this);
		// The prompt starts with the album's current title.
		txt.setText(item.getAlbumTitle());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Globals.getResourceString(R.string.album_selector_edit_album_title));
		builder.setView(txt);
		builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				final String title = txt.getText().toString().trim();
				if (Globals.isNullOrEmpty(title)) {
					ToastUtils.showToast(R.string.album_selector_album_title_null);
				} else {
					dialog.dismiss();
					AlbumSelectorActivity.this.dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
					AlbumSelectorActivity.this.dialog.show();

					new Thread() {
						public void run() {
							Map<String, String> paras = new HashMap<String, String>();
							Globals.putAction("VideoAlbum/update", paras);
							// The numeric id is sent as text by string concatenation, so id 42 is
							// posted as "42".
							paras.put("id", item.getAlbumId() + "");
							paras.put("title", title);
							CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
							handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_ALBUM_UPDATE_ACTION, msg));
						};
					}.start();
				}
			}
		});
		builder.setNegativeButton(Globals.getResourceString(R.string.cancle_btn_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Asks for confirmation only; the album to delete is fixed at swipe time, as in updateAlbum.
	 */
	private void deleteAlbum(int position) {
		final Album item = (Album) adapter.getItem(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Globals.getResourceString(R.string.album_selector_delete_album_title));
		builder.setMessage(Globals.getResourceString(R.string.album_selector_delete_album_content));
		builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AlbumSelectorActivity.this.dialog.setLoadingText(Globals.getResourceString(R.string.deleting_text));
				AlbumSelectorActivity.this.dialog.show();

				// The delete request posts only the album id. The list is refreshed through
				// VIDEO_ALBUM_DELETE_ACTION and then VIDEO_ALBUM_LIST_GET_ACTION.
				new Thread() {
					public void run() {
						Map<String, String> paras = new HashMap<String, String>();
						Globals.putAction("VideoAlbum/delete", paras);
						paras.put("id", item.getAlbumId() + "");
						CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
						handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_ALBUM_DELETE_ACTION, msg));
					};
				}.start();
			}
		});
		builder.setNegativeButton(Globals.getResourceString(R.string.cancle_btn_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows with a negative id, such as header rows the pull-to-refresh list adds, are ignored.
		if (id < 0) {
			return;
		}
		// The id is used as the adapter index instead of position, because position also counts
		// header rows. With one header the first album is at position 1, and this works only if
		// the adapter reports each item's id as its index, here 0.
		int realPosition = (int) id;
		Album item = (Album) adapter.getItem(realPosition);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The caller reads the chosen album from the result extras under this key.
		bundle.putSerializable("com.cn.model.Album.Selected", item);
		intent.putExtras(bundle);
		// RESULT_OK is set only here; leaving through the title's back view gives the caller no
		// result intent.
		setResult(RESULT_OK, intent);
		finish();
	}

}
