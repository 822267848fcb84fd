/*
 * Shows the user's collection albums in a pull-to-refresh swipe list and lets the user create,
 * rename and delete albums, or pick one and return it to the caller. Every server call runs on its
 * own background thread, and its CnMessage reply is posted to the handler, which runs on the UI
 * thread. A successful insert, update or delete starts a DataTask that reloads the list. The
 * shared LoadingDialog therefore stays visible until that reload's reply arrives and the GET
 * branch hides it. Tapping a row puts the chosen CollectionAlbum in the result intent and finishes
 * the activity.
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
import com.cn.model.CnMessage;
import com.cn.model.CollectionAlbum;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.adapter.CollectionAlbumSelectorListViewAdapter;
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

public class CollectionAlbumSelectorActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The pull-to-refresh wrapper; mListView is the swipe-menu list inside it, fetched through
     * getRefreshableView and used for the adapter, the menus and item clicks.
     */
    private PullToRefreshSwipeMenuListView mPullRefreshListView;
    private SwipeMenuListView mListView;
    // 适配对象
    private CollectionAlbumSelectorListViewAdapter adapter;
    private LinearLayout titleLeft;
    private TextView titleRight;
    /**
     * One loading dialog shared by the first load and by every add, rename and delete; each
     * handler branch hides it, on success or on failure.
     */
    private LoadingDialog dialog;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HandlerMessage.COLLECTION_ALBUM_GET_ACTION) {
                if (dialog.isShowing()) {
                    dialog.hide();
                }
                // msg.obj is always the CnMessage that a worker got back from HttpHelper.postData.
                CnMessage data = (CnMessage) msg.obj;
                if (data.isSuccess()) {
                    try {
                        User currentUser = CnApplication.getInstance().getCurrentUser();
                        JSONArray jarr = new JSONArray(data.getData());
                        // The adapter is cleared before parsing. If one JSON object fails, the
                        // albums already added stay in the list and the error is only logged.
                        adapter.clearItems();
                        for (int i = 0; i < jarr.length(); i++) {
                            // Each album is parsed together with the current user's id, so the
                            // current user must be set before this screen gets a reply.
                            CollectionAlbum item = CollectionAlbum.parseFromJSON(jarr.getJSONObject(i), currentUser.getUserId());
                            adapter.addItem(item);
                        }
                    }
                    catch (JSONException e) {
                        Logger.e(e.getMessage());
                    }
                } else {
                    ToastUtils.showToast(data.getMsg());
                }
                // This runs on success and on failure, so the list always redraws and the
                // pull-to-refresh spinner always stops.
                adapter.notifyDataSetChanged();
                mPullRefreshListView.onRefreshComplete();
            } else if (msg.what == HandlerMessage.COLLECTION_ALBUM_INSERT_ACTION) {
                CnMessage data = (CnMessage) msg.obj;
                if (data.isSuccess()) {
                    // The loading dialog stays up on purpose: insert success leads to DataTask,
                    // then the GET reply, and only that reply hides the dialog.
                    new DataTask().start();
                } else {
                    if (dialog.isShowing()) {
                        dialog.hide();
                    }
                    ToastUtils.showToast(data.getMsg());
                }
            } else if (msg.what == HandlerMessage.COLLECTION_ALBUM_UPDATE_ACTION || msg.what == HandlerMessage.COLLECTION_ALBUM_DELETE_ACTION) {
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
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_album_selector);

        TextView titleCenter = (TextView) this.findViewById(R.id.title_center);
        titleCenter.setText(Globals.getResourceString(R.string.album_selector_title));

        titleLeft = (LinearLayout) this.findViewById(R.id.title_left);
        titleRight = (TextView) this.findViewById(R.id.title_right);
        titleRight.setText(Globals.getResourceString(R.string.new_btn_text));

        mPullRefreshListView = (PullToRefreshSwipeMenuListView) this
                .findViewById(R.id.albumListView);
        mListView = mPullRefreshListView.getRefreshableView();

        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);

        // A pull-down reloads without showing the loading dialog; the GET branch hides the dialog
        // only if it is showing.
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                        new DataTask().start();
                    }
                });

        adapter = new CollectionAlbumSelectorListViewAdapter(this);

        mListView.setAdapter(adapter);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(CollectionAlbumSelectorActivity.this);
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
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        CollectionAlbumSelectorActivity.this);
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
                // The index is the menu item's position in the order the creator added it, so 0
                // means rename and 1 means delete.
                switch (index) {
                    case 0:
                        // open
                        updateAlbum(position);
                        break;
                    case 1:
                        deleteAlbum(position);
                        break;
                }
                // Returning false lets the list close the swiped menu after the click.
                return false;
            }
        });

        // The dialog is created before the first DataTask starts, because every handler branch
        // calls dialog.isShowing().
        dialog = new LoadingDialog(this);
        mListView.setOnItemClickListener(this);
        dialog.show();
        new DataTask().start();
    }

    @Override
    public void onClick(View v) {
        // The left title area closes the screen without a result; the right title button opens the
        // new-album prompt.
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
        // Dismissing the dialog here keeps its window from outliving the destroyed activity.
        dialog.dismiss();
    }

    /**
     * Asks for a title in an AlertDialog and, if the title is not empty, posts an insert on a
     * worker thread; the handler then reloads or reports the error.
     */
    private void addAlbum() {
        final EditText txt = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Globals.getResourceString(R.string.album_selector_new_album_title));
        builder.setView(txt);
        builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is trimmed first, so a title of only spaces counts as empty: it gets a
                // toast and no request is sent.
                final String title = txt.getText().toString().trim();
                if (Globals.isNullOrEmpty(title)) {
                    ToastUtils.showToast(R.string.album_selector_album_title_null);
                } else {
                    dialog.dismiss();
                    // The click parameter named dialog hides the field, so the loading dialog has
                    // to be reached through the outer instance.
                    CollectionAlbumSelectorActivity.this.dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
                    CollectionAlbumSelectorActivity.this.dialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            Map<String, String> paras = new HashMap<String, String>();
                            Globals.putAction("CollectionAlbum/insert", paras);
                            paras.put("title", title);
                            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
                            // The reply goes back to the UI thread as
                            // COLLECTION_ALBUM_INSERT_ACTION.
                            handler.sendMessage(handler.obtainMessage(
                                    HandlerMessage.COLLECTION_ALBUM_INSERT_ACTION, msg));
                        }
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
     * Opens the same prompt, already filled with the album's current title, and posts an update
     * carrying the album id and the new title.
     */
    private void updateAlbum(int position) {
        // The item is looked up once, when the menu is clicked, and captured for the worker
        // thread.
        final CollectionAlbum item = (CollectionAlbum) adapter.getItem(position);
        final EditText txt = new EditText(this);
        txt.setText(item.getAlbumTitle());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Globals.getResourceString(R.string.album_selector_edit_album_title));
        builder.setView(txt);
        builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String title = txt.getText().toString().trim();
                if (Globals.isNullOrEmpty(title)) {
                    ToastUtils.showToast(R.string.album_selector_album_title_null);
                } else {
                    dialog.dismiss();
                    CollectionAlbumSelectorActivity.this.dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
                    CollectionAlbumSelectorActivity.this.dialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            Map<String, String> paras = new HashMap<String, String>();
                            Globals.putAction("CollectionAlbum/update", paras);
                            // The numeric id is sent as its decimal string; an id of 12 becomes
                            // "12".
                            paras.put("id", item.getAlbumId() + "");
                            paras.put("title", title);
                            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
                            handler.sendMessage(handler.obtainMessage(
                                    HandlerMessage.COLLECTION_ALBUM_UPDATE_ACTION, msg));
                        }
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
     * Asks for confirmation and then posts a delete holding only the album id. On success the
     * handler reloads the list, and on failure it shows the server message.
     */
    private void deleteAlbum(int position) {
        final CollectionAlbum item = (CollectionAlbum) adapter.getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Globals.getResourceString(R.string.album_selector_delete_album_title));
        builder.setMessage(Globals.getResourceString(R.string.album_selector_delete_album_content));
        builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The loading text is changed to the deleting message, and it stays that way until
                // another call sets it.
                CollectionAlbumSelectorActivity.this.dialog.setLoadingText(Globals.getResourceString(R.string.deleting_text));
                CollectionAlbumSelectorActivity.this.dialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, String> paras = new HashMap<String, String>();
                        Globals.putAction("CollectionAlbum/delete", paras);
                        paras.put("id", item.getAlbumId() + "");
                        CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
                        handler.sendMessage(handler.obtainMessage(
                                HandlerMessage.COLLECTION_ALBUM_DELETE_ACTION, msg));
                    }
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

    /**
     * Returns the tapped album to the caller as RESULT_OK and closes the screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows with a negative id, such as list header rows, are ignored. The id is then used as
        // the adapter index, so this expects the adapter's item id to equal the item's position.
        if (id >= 0) {
            int realPosition = (int) id;
            CollectionAlbum item = (CollectionAlbum) adapter.getItem(realPosition);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // This key must match the one CollectionUpdateActivity reads in onActivityResult.
            bundle.putSerializable("com.cn.model.Album.Selected", item);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Loads the whole album list. It is started by onCreate, by pull-to-refresh, and after each
     * successful insert, update or delete.
     */
    private class DataTask extends Thread {

        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("CollectionAlbum/index", paras);
            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            handler.sendMessage(handler.obtainMessage(
                    HandlerMessage.COLLECTION_ALBUM_GET_ACTION, msg));
        }
    }
}
