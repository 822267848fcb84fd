/*
 * Edits the title, album and privacy of an already uploaded video record passed in under
 * "recordItem". On create, a worker thread fetches the record's detail. The handler then fills in
 * the album, privacy switch and thumbnail, taking the title from the passed record. Submitting
 * checks the title and posts the edited fields on another worker thread. A success reply returns
 * RESULT_OK and closes the screen. The album can be replaced through AlbumSelectorActivity, and
 * both tasks send the record's id.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cn.model.Album;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.Record;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUpdateActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private ImageView thumbnailView;
    private TextView contentView;
    private LinearLayout selectedBtn;
    private Switch privateSwitch;
    private Button submitBtn;
    private TextView albumSelectorText;

    /**
     * Comes from the intent and supplies the record id, title and thumbnail URL. When it is null,
     * no detail is loaded.
     */
    private Record record;
    /**
     * Filled from the detail reply and replaced by the album picker. When null, the update sends
     * album_id "0".
     */
    private Album selectedAlbum;

    /**
     * Uses the launcher icon while loading, for an empty URI and on failure. Images are cached in
     * memory and on disk, and RGB_565 uses two bytes per pixel.
     */
    private DisplayImageOptions options;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == HandlerMessage.VIDEO_RECORD_DETAIL_GET_ACTION) {
                // Hidden before parsing, so the loading dialog closes whether the reply succeeds
                // or fails.
                hideProgress();
                CnMessage data = (CnMessage) msg.obj;
                if (data.isSuccess()) {
                    try {
                        JSONObject obj = new JSONObject(data.getData());
                        // The reply must hold album_id, album_name, user_id and is_private. A
                        // missing key throws JSONException, which is shown as a toast and can
                        // leave the fields only partly filled.
                        selectedAlbum = new Album();
                        selectedAlbum.setAlbumId(obj.getInt("album_id"));
                        selectedAlbum.setAlbumTitle(obj.getString("album_name"));
                        selectedAlbum.setUserId(obj.getInt("user_id"));

                        // The title comes from the passed Record, not from the detail reply.
                        contentView.setText(record.getTitle());
                        // Only the value 1 turns the switch on. Any other value leaves it off.
                        privateSwitch.setChecked(obj.getInt("is_private") == 1);

                        // An album id of 0 or less keeps the selector's default text, though
                        // selectedAlbum still holds that id for the update.
                        if (selectedAlbum.getAlbumId() > 0) {
                            albumSelectorText.setText(selectedAlbum.getAlbumTitle());
                        }

                        ImageLoader.getInstance().displayImage(record.getThumbnailUrl(), thumbnailView, options);
                    } catch (JSONException e) {
                        ToastUtils.showToast(e.getMessage());
                    }
                } else {
                    ToastUtils.showToast(data.getMsg());
                }

            } else if (msg.what == HandlerMessage.VIDEO_RECORD_UPDATE_ACTION) {
                hideProgress();
                CnMessage data = (CnMessage) msg.obj;
                // The server's message is shown in both cases, and only success closes the screen.
                ToastUtils.showToast(data.getMsg());
                if (data.isSuccess()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_update);

        ((TextView) findViewById(R.id.title_center)).setText("视频更新");
        titleLeft = (LinearLayout) findViewById(R.id.title_left);

        thumbnailView = (ImageView) findViewById(R.id.thumbnailView);
        contentView = (TextView) findViewById(R.id.contentView);
        selectedBtn = (LinearLayout) findViewById(R.id.albumSelector);
        privateSwitch = (Switch) findViewById(R.id.privateSwitch);
        albumSelectorText = (TextView) findViewById(R.id.albumSelectorText);
        submitBtn = (Button) findViewById(R.id.submitBtn);

        titleLeft.setOnClickListener(this);
        selectedBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Requires the intent to carry extras, since getExtras is dereferenced directly.
        record = (Record) getIntent().getExtras().getSerializable("recordItem");

        if (record != null) {
            // The dialog is shown before the thread starts, and the detail handler hides it.
            showProgress("", Globals.getResourceString(R.string.loading_text));
            new DataTask().start();
        }
    }

    /**
     * A trimmed empty title shows a toast and starts nothing. UpdateTask reads and trims the title
     * again itself.
     */
    private void updateRecord(){
        String title = contentView.getEditableText().toString().trim();
        if (Globals.isNullOrEmpty(title)) {
            ToastUtils.showToast("标题不能为空");
            return;
        }

        showProgress("", "正在更新");
        new UpdateTask().start();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.albumSelector:
                intent = new Intent(this, AlbumSelectorActivity.class);
                startActivityForResult(intent, RequestCoder.ALBUM_SELECTOR_CODE);
                break;
            case R.id.submitBtn:
                updateRecord();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the record detail on a worker thread and posts the result as VIDEO_RECORD_DETAIL_GET_ACTION.
     */
    private class DataTask extends Thread {
        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("VideoRecord/getDetail", paras);
            paras.put("id", record.getRecordId() + "");

            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_DETAIL_GET_ACTION, msg));
        }
    }

    /**
     * Sends the edited fields; posts VIDEO_RECORD_UPDATE_ACTION. Reads widget state from this worker thread.
     */
    private class UpdateTask extends Thread {
        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("VideoRecord/update", paras);
            paras.put("id", record.getRecordId() + "");
            paras.put("title", contentView.getEditableText().toString().trim());
            // Sends the picked or loaded album's id, or "0" when neither exists.
            paras.put("album_id", selectedAlbum == null ? "0" : selectedAlbum.getAlbumId() + "");
            paras.put("is_private", (privateSwitch.isChecked() ? "1" : "0"));

            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_RECORD_UPDATE_ACTION, msg));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCoder.ALBUM_SELECTOR_CODE && resultCode == Activity.RESULT_OK) {
            // Reads the same "com.cn.model.Album.Selected" key as the post screen. It overrides
            // the album from the detail reply, and a cancelled picker changes nothing.
            selectedAlbum = (Album) data.getExtras().getSerializable("com.cn.model.Album.Selected");
            albumSelectorText.setText(selectedAlbum.getAlbumTitle());
        }
    }
}
