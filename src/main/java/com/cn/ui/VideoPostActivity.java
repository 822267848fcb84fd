/*
 * Lets the user publish a video, either a fresh recording whose paths and duration come from the
 * intent (actionType 1) or a saved Draft (actionType 2), or save it as a local draft instead. On
 * submit, the title is checked and the metadata is posted from a worker thread. The server's reply
 * supplies upload tokens and keys, and the handler then uploads the video and the thumbnail one
 * after the other through QiniuHelper. Progress and the final result come back to the handler as
 * messages. The draft button writes a Draft row through LitePal, and the album comes back from
 * AlbumSelectorActivity through onActivityResult.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.Album;
import com.cn.model.CnMessage;
import com.cn.model.Draft;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.recorder.BaseActivity;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.QiniuHelper;
import com.cn.utils.ToastUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class VideoPostActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Decides which paths are uploaded: 1 uses the intent's videoPath and thumbnailPath, 2 uses
     * the Draft's. onCreate overwrites it from the intent with a default of 0, which closes the
     * screen.
     */
    private int actionType = 1;
    /**
     * Set from the intent only when actionType is 2, or created by the draft button. Preview and
     * upload check it for null to choose between draft and intent data.
     */
    private Draft draft;
    private LinearLayout titleLeft;
    private TextView titleRight;
    private ImageView thumbnailView;
    private TextView contentView;
    private LinearLayout selectedBtn;
    private Switch privateSwitch;
    private Button submitBtn;
    private Button draftBtn;
    private TextView albumSelectorText;

    /**
     * Null means no album was chosen. The upload then sends album_id "0", and saving a draft
     * leaves the draft's album fields untouched.
     */
    private Album selectedAlbum;

    /**
     * These three fields are filled only in the actionType 1 branch. For a draft, the Draft's own
     * path and duration getters are used instead.
     */
    private String thumbnailPath;
    private String videoPath;
    private int duration;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The reply must hold imgUpToken, videoUpToken, imgKey and videoKey. A missing key
            // throws JSONException, which hides the progress dialog and is shown.
            if (msg.what == HandlerMessage.VIDEO_UPLOAD_ACTION) {
                CnMessage data = (CnMessage) msg.obj;
                if (data.isSuccess()) {
                    try {
                        JSONObject obj = new JSONObject(data.getData());
                        final String imgUpToken = obj.getString("imgUpToken");
                        final String videoUpToken = obj.getString("videoUpToken");
                        final String imgKey = obj.getString("imgKey");
                        final String videoKey = obj.getString("videoKey");

                        // Upload the video first, then the thumbnail once the video is done
                        QiniuHelper.getManager().put(actionType == 2 ? draft.getVideoPath() : videoPath,
                                videoKey,
                                videoUpToken,
                                new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject response) {

                                        // The thumbnail upload starts inside the video's
                                        // completion callback, so the two run one after the other.
                                        // A failed video upload ends here with VIDEO_UPLOAD_COMPLETE_ACTION false.
                                        if (!info.isOK()) {
                                            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION, false));
                                            return;
                                        }
                                        try {
                                            QiniuHelper.getManager().put(actionType == 2 ? draft.getThumbnailPath() : thumbnailPath,
                                                    imgKey,
                                                    imgUpToken,
                                                    new UpCompletionHandler() {
                                                        @Override
                                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                                            // Carries whether the thumbnail's upload succeeded.
                                                            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION, info.isOK()));
                                                        }
                                                    }, null);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION, false));
                                        }

                                    }
                                },
                                new UploadOptions(null, null, false, new UpProgressHandler() {
                                    @Override
                                    public void progress(String key, double percent) {
                                        // Dropping queued progress messages keeps only the newest
                                        // one. For example, percent = 0.427 becomes 42.
                                        handler.removeMessages(HandlerMessage.VIDEO_UPLOAD_PROGRESS_ACTION);
                                        handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_PROGRESS_ACTION, (int) (percent * 100)));
                                    }
                                }, null));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgress();
                        ToastUtils.showToast(e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION, false));
                    }
                } else {
                    // The server refused the request, so no upload starts and its message is shown
                    // as is.
                    hideProgress();
                    ToastUtils.showToast(data.getMsg());
                }

            } else if (msg.what == HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION) {
                // For a draft, the local record is removed once it is uploaded, so it will not
                // show up again as a draft. A failed upload keeps the draft and the screen.
                hideProgress();
                if ((Boolean) msg.obj) {
                    ToastUtils.showToast("上传成功");
                    if (actionType == 2) {
                        // Removes the row through the object and again by id, so the uploaded
                        // draft is gone from storage by either path.
                        draft.delete();
                        DataSupport.deleteAll(Draft.class, "id=?", draft.getId() + "");
                    }
                    // RESULT_OK tells the caller that something changed. A failed upload leaves
                    // the result unset.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showToast("上传失败");
                }
            } else if (msg.what == HandlerMessage.VIDEO_UPLOAD_PROGRESS_ACTION) {
                // msg.obj is the boxed int sent with VIDEO_UPLOAD_PROGRESS_ACTION.
                int percent = (int) msg.obj;
                // The doubled percent sign prints a literal percent, so 42 becomes "-42%" after
                // the fixed prefix.
                setProgressMessage(String.format("正在上传-%d%%", percent));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_post);

        ((TextView) findViewById(R.id.title_center)).setText("视频上传");
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setText(Globals.getResourceString(R.string.video_preview_btn_text));

        thumbnailView = (ImageView) findViewById(R.id.thumbnailView);
        contentView = (TextView) findViewById(R.id.contentView);
        selectedBtn = (LinearLayout) findViewById(R.id.albumSelector);
        privateSwitch = (Switch) findViewById(R.id.privateSwitch);
        submitBtn = (Button) findViewById(R.id.submitBtn);
        draftBtn = (Button) findViewById(R.id.draftBtn);
        albumSelectorText = (TextView) findViewById(R.id.albumSelectorText);

        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        selectedBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        draftBtn.setOnClickListener(this);

        // A missing extra gives 0 and falls to the default branch, which shows an error toast and
        // finishes.
        actionType = getIntent().getIntExtra("actionType", 0);
        switch (actionType) {
            case 2:
                // Requires extras holding a Draft under "draftItem". Without them the draft calls
                // below have no object to work on.
                draft = (Draft) getIntent().getExtras().getSerializable("draftItem");
                contentView.setText(draft.getTitle());
                // An album id above 0 means the draft had an album. It is rebuilt as an Album so
                // that a re-save or upload keeps it.
                if (draft.getAlbumId() > 0) {
                    selectedAlbum = new Album();
                    selectedAlbum.setAlbumId(draft.getAlbumId());
                    selectedAlbum.setAlbumTitle(draft.getAlbumTitle());
                    selectedAlbum.setUserId(draft.getUserId());
                    albumSelectorText.setText(draft.getAlbumTitle());
                }
                // A null thumbnail path passes a null Uri, which leaves the view with no image.
                thumbnailView.setImageURI(draft.getThumbnailPath() == null ? null : Uri.parse(draft.getThumbnailPath()));
                privateSwitch.setChecked(draft.isPrivate());
                break;
            case 1:
                videoPath = getIntent().getStringExtra("videoPath");
                thumbnailPath = getIntent().getStringExtra("thumbnailPath");
                // Requires the thumbnailPath extra, since new File rejects a null path.
                File imgFile = new File(thumbnailPath);
                thumbnailView.setImageURI(Uri.fromFile(imgFile));
                // Duration defaults to 0 when the extra is missing, and 0 is what gets sent and
                // saved.
                duration = getIntent().getIntExtra("duration", 0);
                break;
            default:
                ToastUtils.showToast("系统参数错误");
                finish();
                break;
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                intent = new Intent(this, VideoPlayerActivity.class);
                // Previews the draft's video when one exists, otherwise the freshly recorded file.
                intent.putExtra("videoUrl", draft == null ? videoPath : draft.getVideoPath());
                startActivity(intent);
                break;
            case R.id.albumSelector:
                intent = new Intent(this, AlbumSelectorActivity.class);
                startActivityForResult(intent, RequestCoder.ALBUM_SELECTOR_CODE);
                break;
            case R.id.submitBtn:
                uploadVideo();
                break;
            case R.id.draftBtn:
                // A recording saved for the first time gets a new Draft. Later saves reuse the
                // loaded one.
                if (draft == null) draft = new Draft();
                draft.setUserId(CnApplication.getInstance().getCurrentUser().getUserId());
                draft.setTitle(contentView.getEditableText().toString().trim());
                if (selectedAlbum != null) {
                    draft.setAlbumId(selectedAlbum.getAlbumId());
                    draft.setAlbumTitle(selectedAlbum.getAlbumTitle());
                }
                draft.setPrivate(privateSwitch.isChecked());
                // The create time is reset to now on every save, including updates.
                draft.setCreateTime(Calendar.getInstance().getTime());
                // An id of 0 or less means the row was never stored. Only then are the recording's
                // paths and duration copied in and the row inserted. An existing draft keeps its
                // stored paths and is updated by id.
                if (draft.getId() <= 0) {
                    draft.setThumbnailPath(thumbnailPath);
                    draft.setVideoPath(videoPath);
                    draft.setDuration(duration);
                    draft.save();
                    ToastUtils.showToast("保存草稿成功");
                } else {
                    draft.updateAll("id=?", draft.getId() + "");
                    ToastUtils.showToast("更新草稿成功");
                }
                // Both insert and update return RESULT_OK and close the screen.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the trimmed title before any network work, so an empty title shows a toast and
     * starts nothing. The worker thread reads the title again itself.
     */
    private void uploadVideo() {

        String title = contentView.getEditableText().toString().trim();
        if (Globals.isNullOrEmpty(title)) {
            ToastUtils.showToast("标题不能为空");
            return;
        }

        showProgress("", "正在上传");
        new UploadThread().start();
    }

    private class UploadThread extends Thread {
        @Override
        public void run() {
            // Runs off the UI thread and reads the widgets directly. The result goes back through
            // handler message VIDEO_UPLOAD_ACTION.
            Map<String, String> paras = new HashMap<String, String>();
            Globals.putAction("Video/upload", paras);
            paras.put("title", contentView.getEditableText().toString().trim());
            // No album is sent as "0". category_id is always "0" here.
            paras.put("album_id", selectedAlbum == null ? "0" : selectedAlbum.getAlbumId() + "");
            paras.put("category_id", "0");
            paras.put("is_private", (privateSwitch.isChecked() ? "1" : "0"));
            // For a draft, the stored duration is sent; otherwise the one from the intent.
            if (draft != null) {
                paras.put("duration", draft.getDuration() + "");
            }else{
                paras.put("duration", duration + "");
            }

            // A blocking HTTP call, which is why this runs in its own thread. Its CnMessage
            // becomes the VIDEO_UPLOAD_ACTION payload.
            CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_ACTION, msg));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCoder.ALBUM_SELECTOR_CODE && resultCode == Activity.RESULT_OK) {
            // Album picker result; the "com.cn.model.Album.Selected" key must match the one
            // AlbumSelectorActivity puts.
            Album item = (Album) data.getExtras().getSerializable("com.cn.model.Album.Selected");
            // Replaces any album loaded from a draft. A cancelled picker leaves the previous
            // choice in place.
            selectedAlbum = item;
            albumSelectorText.setText(item.getAlbumTitle());
        }
    }
}
