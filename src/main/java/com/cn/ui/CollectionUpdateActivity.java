/*
 * Edits one saved video collection: it shows the collection's thumbnail and title, lets the user
 * change the title, and lets the user pick an album through CollectionAlbumSelectorActivity. The
 * collection comes from the launching intent's "collectionItem" extra, and without it the screen
 * finishes at once. Submitting checks that the title is not empty, shows progress, and runs
 * UpdateTask on a worker thread. The handler shows the server's message and, on success, returns
 * RESULT_OK and closes.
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
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.Collection;
import com.cn.model.CollectionAlbum;
import com.cn.model.HandlerMessage;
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

public class CollectionUpdateActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout titleLeft;
    private Button submitBtn;
    private DisplayImageOptions options;
    private ImageView thumbnailView;
    private TextView contentView, albumSelectorText;
    private LinearLayout selectedBtn;
    /**
     * Holds the album picked in the selector, or null if none was picked; UpdateTask sends "0" as
     * album_id when it is null.
     */
    private CollectionAlbum selectedAlbum;
    private Collection collection;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HandlerMessage.VIDEO_FAVOR_UPDATE_ACTION) {
                hideProgress();
                CnMessage data = (CnMessage) msg.obj;
                // The server message is shown in every case. Only a success sets RESULT_OK and
                // finishes, so after a failure the user can change the title and try again.
                ToastUtils.showToast(data.getMsg());
                if (data.isSuccess()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_update);

        TextView titleCenter = (TextView) this.findViewById(R.id.title_center);
        titleCenter.setText("视频更新");

        titleLeft = (LinearLayout) this.findViewById(R.id.title_left);
        thumbnailView = (ImageView) this.findViewById(R.id.thumbnailView);
        contentView = (TextView) this.findViewById(R.id.contentView);
        selectedBtn = (LinearLayout) this.findViewById(R.id.albumSelector);
        albumSelectorText = (TextView) this.findViewById(R.id.albumSelectorText);
        submitBtn = (Button) this.findViewById(R.id.submitBtn);

        titleLeft.setOnClickListener(this);
        selectedBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);

        // A missing or failed image falls back to the launcher icon. RGB_565 uses 2 bytes per
        // pixel instead of 4, so a 200×200 thumbnail takes 80,000 bytes.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        collection =
                (Collection) this.getIntent().getExtras().getSerializable("collectionItem");
        if (collection != null) {
            contentView.setText(collection.getTitle());
            ImageLoader.getInstance().displayImage(collection.getThumbnailUrl(), thumbnailView,
                    options);
        } else {
            // With no collection extra the screen shows an error toast and closes, so no other
            // handler ever sees a null collection.
            ToastUtils.showToast("系统参数错误");
            finish();
        }
    }

    private void updateCollection() {
        // The title is trimmed before the empty check, so a title of only spaces is rejected and
        // no request is sent.
        String title = contentView.getEditableText().toString().trim();
        if (Globals.isNullOrEmpty(title)) {
            ToastUtils.showToast("标题不能为空");
        } else {
            showProgress("", "正在更新");
            new UpdateTask().start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitBtn:
                updateCollection();
                break;
            case R.id.title_left:
                finish();
                break;
            case R.id.albumSelector:
                Intent intent = new Intent(this, CollectionAlbumSelectorActivity.class);
                startActivityForResult(intent, RequestCoder.ALBUM_SELECTOR_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selection falls through and keeps the previous album choice.
        if (requestCode == RequestCoder.ALBUM_SELECTOR_CODE
                && resultCode == Activity.RESULT_OK) {
            selectedAlbum =
                    (CollectionAlbum) data.getExtras().getSerializable(
                            "com.cn.model.Album.Selected");
            albumSelectorText.setText(selectedAlbum.getAlbumTitle());
        }
    }

    private class UpdateTask extends Thread {

        @Override
        public void run() {
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("VideoCollection/update", paras);
            paras.put("id", collection.getCollectionId() + "");
            paras.put("title", contentView.getEditableText().toString().trim());
            // With no album selected, "0" is sent; otherwise the selected album's id as a decimal
            // string.
            paras.put("album_id", selectedAlbum == null ? "0" : (selectedAlbum.getAlbumId() + ""));
            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_FAVOR_UPDATE_ACTION, msg));
        }
    }
}
