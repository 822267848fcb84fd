/*
 * Records a video in press-and-hold parts through SimpleRecorder, then encodes it and either
 * previews it, saves it as a local Draft, or uploads it. The first press only arms capture: the
 * next preview frame in OnPreview is kept as the cover and starts the first part, and releasing
 * the button stops that part. A handler tick refreshes the elapsed time while a part runs.
 * Preview, draft and upload all call startEncoding, and the isPreview and isSaveDraft flags set
 * before that call decide in onEncodeComplete what follows, with upload as the default. An upload
 * runs UploadThread to post the metadata, and the handler then sends the video and thumbnail to
 * Qiniu with the returned tokens.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.cn.recorder.MediaObject;
import com.cn.recorder.MediaPart;
import com.cn.recorder.SimpleRecorder;
import com.cn.recorder.VCamera;
import com.cn.utils.FileUtils;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.QiniuHelper;
import com.cn.utils.ToastUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单帧频视频录制
 */
public class SimpleFrameRecorderActivity extends BaseActivity implements View.OnClickListener, SimpleRecorder.OnEncodeListener, SimpleRecorder.OnPreviewListener {
    /**
     * 2 * 60 * 1000 = 120000 ms; once the media object's duration reaches this, a touch-down on
     * the start button no longer starts a part.
     */
    public static final int RECORD_TIME_MAX = 2 * 60 * 1000;
    /**
     * Shortest length, in milliseconds, for a draft (checked by saveDraft).
     */
    public static final int RECORD_TIME_MIN = 5000;

    private LinearLayout selectedAlbumBtn;
    private TextView albumSelectorView;
    private ImageButton closeBtn;
    private ImageButton frontCameraBtn;
    private Button startBtn;
    private Button previewBtn;
    private Button shootingBtn;
    private Button uploadBtn;
    private Button draftBtn;
    private Button repeatBtn;
    private EditText contentEdit;
    private Switch privateSwitch;


    private SimpleRecorder recorder;
    private MediaObject mMediaObject;

    /**
     * Stays null until AlbumSelectorActivity returns a choice; while null, the upload sends
     * album_id "0" and the draft gets no album.
     */
    private Album selectedAlbum = null;
    private boolean isVideoOk = false;
    private boolean flashLightOn = false;
    private boolean recordDelete = false;
    /**
     * True until a cover frame is stored; OnPreview auto-captures a cover and starts recording
     * only while this is true.
     */
    private boolean isFirst = true;
    private boolean isShooting = false;
    /**
     * Copy of one preview frame, later decoded as NV21 by getThumbnail to write the cover JPEG.
     */
    private byte[] shootingData = null;
    private boolean isPreview = false;
    private boolean isSaveDraft = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // VIDEO_UPLOAD_ACTION: upload tokens received, VIDEO_UPLOAD_COMPLETE_ACTION: upload finished,
            // VIDEO_UPLOAD_PROGRESS_ACTION: upload progress, RECORDING_SHOW_TIME_ACTION: refresh recording time
            if (msg.what == HandlerMessage.VIDEO_UPLOAD_ACTION) {
                CnMessage cnMessage = (CnMessage) msg.obj;
                if (cnMessage.isSuccess()) {
                    try {

                        // The server reply must hold imgUpToken, videoUpToken, imgKey and
                        // videoKey. If any is missing, nothing is uploaded and the error is shown.
                        JSONObject obj = new JSONObject(cnMessage.getData());
                        final String imgUpToken = obj.getString("imgUpToken");
                        final String videoUpToken = obj.getString("videoUpToken");

                        final String imgKey = obj.getString("imgKey");
                        final String videoKey = obj.getString("videoKey");
                        // The video goes up first, and the thumbnail starts only from the video's
                        // completion callback. VIDEO_UPLOAD_COMPLETE_ACTION carries whether the upload succeeded:
                        // a failed video upload sends it at once, otherwise the thumbnail's outcome.
                        QiniuHelper.getManager().put(mMediaObject.getOutputVideoPath(), videoKey, videoUpToken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if (!info.isOK()) {
                                    handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION, false));
                                    return;
                                }
                                try {
                                    QiniuHelper.getManager().put(mMediaObject.getOutputVideoThumbPath(), imgKey, imgUpToken, new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION, info.isOK()));
                                        }
                                    }, null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION, false));
                                }
                            }
                        }, new UploadOptions(null, null, false, new UpProgressHandler() {
                            public void progress(String key, double percent) {
                                // Dropping any queued progress message first leaves at most one in
                                // the queue, so the label jumps to the newest value rather than
                                // replaying stale ones.
                                handler.removeMessages(HandlerMessage.VIDEO_UPLOAD_PROGRESS_ACTION);
                                // percent is a fraction, so 0.456 becomes (int) 45.6 = 45.
                                handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_PROGRESS_ACTION, (int) (100 * percent)));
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
                    hideProgress();
                    ToastUtils.showToast(cnMessage.getMsg());
                }

            } else if (msg.what == HandlerMessage.VIDEO_UPLOAD_COMPLETE_ACTION) {
                hideProgress();
                // The Boolean was autoboxed by obtainMessage in the upload callbacks.
                if ((Boolean) msg.obj) {
                    ToastUtils.showToast("上传成功");
                    // RESULT_OK tells the calling activity that a video was published; a failure
                    // keeps the screen open so the user can retry.
                    SimpleFrameRecorderActivity.this.setResult(Activity.RESULT_OK);//上传成功
                    SimpleFrameRecorderActivity.this.finish();
                } else {
                    ToastUtils.showToast("上传失败");
                }
            } else if (msg.what == HandlerMessage.VIDEO_UPLOAD_PROGRESS_ACTION) {
                int progress = (Integer) msg.obj;
                // A progress of 45 yields the label text ending in "-45%".
                setProgressMessage(String.format("正在上传-%d%%", progress));
            } else if (msg.what == HandlerMessage.RECORDING_SHOW_TIME_ACTION) {
                showTime();
                // Self-rescheduling tick: the time label refreshes every 100 ms until stopRecord
                // removes RECORDING_SHOW_TIME_ACTION. Removing first keeps a single tick chain even if
                // startRecord posts it again.
                handler.removeMessages(HandlerMessage.RECORDING_SHOW_TIME_ACTION);
                handler.sendEmptyMessageDelayed(HandlerMessage.RECORDING_SHOW_TIME_ACTION, 100);

            }
        }
    };

    /**
     * Runs off the main thread. It writes the cover JPEG, then posts the metadata, and hands the
     * reply to the handler as VIDEO_UPLOAD_ACTION.
     */
    private class UploadThread extends Thread {

        @Override
        public void run() {
            // The thumbnail file must exist before the upload, because the VIDEO_UPLOAD_ACTION handling uploads
            // getOutputVideoThumbPath.
            if (shootingData != null && shootingData.length > 0)
                getThumbnail(shootingData);
            Map<String, String> paras = new HashMap<String, String>();
            // Adds the action name to the parameter map before the form fields are filled in.
            Globals.putAction("Video/upload", paras);
            paras.put("title", contentEdit.getText().toString().trim());
            paras.put("album_id", selectedAlbum == null ? "0" : selectedAlbum.getAlbumId() + "");
            paras.put("category_id", "0");
            // A checked switch sends "1" (private), as VideoPostActivity and VideoUpdateActivity do.
            paras.put("is_private", privateSwitch.isChecked() ? "1" : "0");
            // Whole seconds, truncated: a 7890 ms recording sends "7".
            paras.put("duration", mMediaObject.getDuration() / 1000 + "");

            // The reply is posted whatever its outcome; the handler branches on isSuccess.
            CnMessage cnMessage = HttpHelper.postData(UrlConfig.HTTP, paras);
            handler.sendMessage(handler.obtainMessage(HandlerMessage.VIDEO_UPLOAD_ACTION, cnMessage));
        }
    }

    private SurfaceView mSurfaceView;
    private TextView timeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(R.layout.activity_simple_frame_recorder);
        mSurfaceView = (SurfaceView) findViewById(R.id.record_preview);
        timeView = (TextView) findViewById(R.id.recordingTimeView);
        flashLightBtn = (ImageButton) findViewById(R.id.recorder_flashlight);
        frontCameraBtn = (ImageButton) findViewById(R.id.recorder_frontcamera);
        closeBtn = (ImageButton) findViewById(R.id.recorder_close);
        startBtn = (Button) findViewById(R.id.recorder_start);

        previewBtn = (Button) findViewById(R.id.previewBtn);
        shootingBtn = (Button) findViewById(R.id.shootingBtn);
        uploadBtn = (Button) findViewById(R.id.uploadBtn);
        selectedAlbumBtn = (LinearLayout) findViewById(R.id.selectedAlbumBtn);
        albumSelectorView = (TextView) findViewById(R.id.albumSelectorView);
        repeatBtn = (Button) findViewById(R.id.repeatBtn);
        draftBtn = (Button) findViewById(R.id.draftBtn);

        flashLightBtn.setOnClickListener(this);
        frontCameraBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        previewBtn.setOnClickListener(this);
        shootingBtn.setOnClickListener(this);
        uploadBtn.setOnClickListener(this);
        repeatBtn.setOnClickListener(this);
        draftBtn.setOnClickListener(this);
        selectedAlbumBtn.setOnClickListener(this);
        // The start button uses a touch listener rather than a click listener, because press and
        // release map to starting and stopping a part.
        startBtn.setOnTouchListener(mOnVideoControllerTouchListener);


        contentEdit = (EditText) findViewById(R.id.contentEdit);
        privateSwitch = (Switch) findViewById(R.id.privateSwitch);

        // Creates the recorder after the surface view has been found, since initRecorder hands it
        // the surface holder.
        initRecorder();
    }

    /**
     * Builds a fresh recorder: the listeners are set first so no encode or preview callback is
     * missed, the cache folder is created if absent, and prepare runs last once the output
     * directory and surface are known.
     */
    private void initRecorder() {
        recorder = new SimpleRecorder();
        mRebuild = true;
        recorder.setOnEncodeListener(SimpleFrameRecorderActivity.this);
        recorder.SetOnPreviewListener(SimpleFrameRecorderActivity.this);

        File f = new File(VCamera.getVideoCachePath());
        if (!FileUtils.checkFile(f))
            f.mkdirs();

        // The current time in milliseconds names this session's folder under the cache path, and
        // is also passed to the preview screen.
        key = String.valueOf(System.currentTimeMillis());
        mMediaObject = recorder.setOutputDirectory(key, VCamera.getVideoCachePath() + key);
        recorder.setSurfaceHolder(mSurfaceView.getHolder());

        recorder.prepare();
    }

    private volatile boolean mReleased;

    /**
     * If the current part is flagged for removal, clears that flag and returns true so the touch
     * that cancelled the pending delete does not also start recording; otherwise returns false.
     */
    private boolean cancleDelete() {
        boolean result = false;
        if (mMediaObject != null) {
            MediaPart part = mMediaObject.getCurrentPart();
            if (part != null) {
                if (part.remove) {
                    part.remove = false;
                    recordDelete = false;
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate already builds the recorder, so normally only prepare runs here, reopening it
        // after onPause released it.
        if (this.recorder == null) {
            initRecorder();
        } else {
            this.recorder.prepare();
        }
    }

    /**
     * 当后退键按下时，确认后删除录制文件并关闭
     */
    @Override
    public void onBackPressed() {
        if (recordDelete)
            cancleDelete();
        // Any recorded time over 1 ms asks for confirmation before the files are deleted.
        if (mMediaObject != null && mMediaObject.getDuration() > 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_info_title).setMessage(R.string.recorder_dialog_message)
                    .setNegativeButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMediaObject.delete();
                            SimpleFrameRecorderActivity.this.finish();
                        }
                    }).setPositiveButton(R.string.cancle_btn_text, null).setCancelable(false).show();
        } else {
            if (mMediaObject != null)
                mMediaObject.delete();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends any running part and stops the time tick before the recorder is released.
        this.stopRecord();
        if (!this.mReleased && this.recorder != null) {
            this.recorder.release();
        }
        this.mReleased = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recorder_flashlight:
                // The flash is toggled only on the back camera.
                if (recorder != null && !recorder.isFrontCamera())
                    recorder.toggleFlashMode();
                break;
            case R.id.recorder_frontcamera:
                // When flashLightOn is set, the flash is switched off before changing camera; the
                // flash button is then enabled only for the back camera.
                if (flashLightOn && recorder != null) {
                    recorder.toggleFlashMode();
                    flashLightOn = false;
                }
                if (recorder != null) {
                    recorder.switchCamera();
                    if (recorder.isFrontCamera()) {
                        flashLightBtn.setEnabled(false);
                    } else {
                        flashLightBtn.setEnabled(true);
                    }
                }
                break;
            case R.id.recorder_close:
                onBackPressed();
                break;
            case R.id.uploadBtn:
                uploadVideo();
                break;
            case R.id.draftBtn:
                saveDraft();
                break;
            case R.id.shootingBtn:
                // Consumed by the next OnPreview call, which copies that frame as the cover.
                isShooting = true;
                break;
            case R.id.selectedAlbumBtn:
                Intent intent = new Intent(this, AlbumSelectorActivity.class);
                startActivityForResult(intent, RequestCoder.ALBUM_SELECTOR_CODE);
                break;
            case R.id.repeatBtn:
                repeatVideo();
                ToastUtils.showToast("已经重置");
                break;
            case R.id.previewBtn:
                isPreview = true;
                // Encoding must finish first; onEncodeComplete sees isPreview and opens
                // SimplePreviewActivity.
                recorder.startEncoding();
                break;
        }
    }

    /**
     * Needs a non-empty description. While isVideoOk is false it only starts encoding, and
     * onEncodeComplete, with neither flag set, then starts UploadThread.
     */
    private void uploadVideo() {
        String content = contentEdit.getText().toString();
        if (Globals.isNullOrEmpty(content)) {
            ToastUtils.showToast("请输入视频描述内容");
        } else if (!isVideoOk) {
            recorder.startEncoding();
        } else {
            new UploadThread().start();
        }
    }

    /**
     * Stops any running part, then removes parts from the current one backwards until none remain,
     * logging a running count, and resets the time label.
     */
    private void repeatVideo() {
        if (recorder != null)
            recorder.stopRecord();
        int removed = 0;
        while (mMediaObject.getCurrentPart() != null) {
            removed++;
            mMediaObject.removePart(mMediaObject.getCurrentPart(), true);
            Logger.e("simple" + removed);
        }
        showTime();
    }

    private void saveDraft() {
        // A duration of 0 means nothing was recorded; under RECORD_TIME_MIN it is refused as too
        // short.
        if (recorder != null && mMediaObject.getDuration() > 0) {
            if (mMediaObject.getDuration() < RECORD_TIME_MIN) {
                ToastUtils.showToast("视频过短");
            } else if (!isVideoOk) {

                // The draft is stored later, by the isSaveDraft branch of onEncodeComplete.
                isSaveDraft = true;
                recorder.startEncoding();


            } else {

                // The thumbnail is written before the Draft stores its path, so the file exists
                // when the draft is read back.
                if (shootingData != null && shootingData.length > 0)
                    getThumbnail(shootingData);


                Draft item = new Draft();
                item.setUserId(CnApplication.getInstance().getCurrentUser().getUserId());
                if (selectedAlbum != null) {
                    item.setAlbumId(selectedAlbum.getAlbumId());
                    item.setAlbumTitle(selectedAlbum.getAlbumTitle());
                }
                item.setCreateTime(Calendar.getInstance().getTime());
                item.setPrivate(privateSwitch.isChecked());
                item.setVideoPath(mMediaObject.getOutputVideoPath());
                item.setThumbnailPath(mMediaObject.getOutputVideoThumbPath());
                item.setTitle(contentEdit.getEditableText().toString().trim());
                // Stored in whole seconds, truncated like the upload duration.
                item.setDuration(mMediaObject.getDuration() / 1000);
                item.save();

                setResult(Activity.RESULT_OK);
                SimpleFrameRecorderActivity.this.finish();
            }
        } else {
            ToastUtils.showToast("还没有拍摄视频");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed choice replaces the album; cancelling the selector keeps the previous
        // one.
        if (requestCode == RequestCoder.ALBUM_SELECTOR_CODE && resultCode == RESULT_OK) {
            selectedAlbum = (Album) data.getExtras().getSerializable("com.cn.model.Album.Selected");
            albumSelectorView.setText(selectedAlbum.getAlbumTitle());
        }
    }


    @Override
    public void onEncodeStart() {
        showProgress("", "生成视频-0%");
    }

    @Override
    public void onEncodeProgress(int progress) {
        Logger.e("Encoding: " + progress);
        setProgressMessage(String.format("生成视频-%d%%", progress));
    }

    /**
     * Checks isPreview before isSaveDraft, so a pending preview wins; with neither flag set, the
     * encoded video is uploaded.
     */
    @Override
    public void onEncodeComplete() {
        if (isPreview) {
            Intent intent = new Intent(this, SimplePreviewActivity.class);

            // Reuses the extras this activity was started with, so values from the caller travel
            // on to the preview screen.
            Bundle extras = getIntent().getExtras();
            if (extras == null)
                extras = new Bundle();
            extras.putSerializable(SimplePreviewActivity.MEDIA_OBJECT_KEY, mMediaObject);
            extras.putString("output", mMediaObject.getOutputVideoPath());
            extras.putBoolean("Rebuild", mRebuild);
            extras.putString("key", key);

            intent.putExtras(extras);
            startActivity(intent);
            // Cleared after the first preview, so a later preview reports Rebuild false until
            // startRecord records a new part and sets it again.
            mRebuild = false;
            isPreview = false;
        } else if (isSaveDraft) {

            if (shootingData != null && shootingData.length > 0)
                getThumbnail(shootingData);

            Draft item = new Draft();
            item.setUserId(CnApplication.getInstance().getCurrentUser().getUserId());
            if (selectedAlbum != null) {
                item.setAlbumId(selectedAlbum.getAlbumId());
                item.setAlbumTitle(selectedAlbum.getAlbumTitle());
            }
            item.setCreateTime(Calendar.getInstance().getTime());
            item.setPrivate(privateSwitch.isChecked());
            item.setVideoPath(mMediaObject.getOutputVideoPath());
            item.setThumbnailPath(mMediaObject.getOutputVideoThumbPath());
            item.setTitle(contentEdit.getEditableText().toString().trim());
            item.setDuration(mMediaObject.getDuration() / 1000);
            item.save();
            // Cleared before finishing so a later encode on this instance falls through to upload.
            isSaveDraft = false;
            setResult(Activity.RESULT_OK);
            SimpleFrameRecorderActivity.this.finish();
        } else
            new UploadThread().start();
    }

    @Override
    public void onEncodeError() {

        // Closes the progress dialog opened by onEncodeStart.
        hideProgress();
        // A later encode must not open the preview or save a draft that was asked for this time.
        isPreview = false;
        isSaveDraft = false;
    }

    private String key;
    private boolean mRebuild;


    /**
     * Starts a new part; if the recorder returns no part, nothing changes and no tick starts.
     * Camera and flash buttons are disabled while a part runs.
     */
    private void startRecord() {
        if (recorder != null) {


            MediaPart part = recorder.startRecord();
            if (part == null)
                return;
        }
        // A new part means the next preview must rebuild the encoded output.
        mRebuild = true;
        mPressedStatus = true;
        frontCameraBtn.setEnabled(false);
        flashLightBtn.setEnabled(false);
        // Starts the 100 ms self-rescheduling tick in the handler.
        handler.sendEmptyMessage(HandlerMessage.RECORDING_SHOW_TIME_ACTION);
    }

    /**
     * Also called from onPause whether or not a part is running; it always re-enables the camera
     * buttons and stops the tick.
     */
    private void stopRecord() {
        mPressedStatus = false;
        if (recorder != null) {
            recorder.stopRecord();
        }
        frontCameraBtn.setEnabled(true);
        flashLightBtn.setEnabled(true);
        handler.removeMessages(HandlerMessage.RECORDING_SHOW_TIME_ACTION);

        // One final refresh, since the tick has stopped and the last queued value may lag the real
        // duration.
        showTime();
    }

    /**
     * Set while a part is running; ACTION_UP stops recording only when this is true.
     */
    private volatile boolean mPressedStatus;

    @Override
    public void OnPreview(byte[] data, Camera camera) {
        if (isShooting) {
            // The frame is copied so shootingData holds its own array, independent of the data
            // passed in.
            shootingData = new byte[data.length];
            System.arraycopy(data, 0, shootingData, 0, data.length);
            isShooting = false;
            isFirst = false;
            ToastUtils.showToast("封面拍摄好");

        }
        // Runs once: only while no cover exists and after a touch-down set canTakePicture. It then
        // sets isTakePicture so later presses start recording directly in the touch listener.
        if (recorder != null && data != null && data.length > 0 && isFirst && canTakePicture) {
            shootingData = new byte[data.length];
            System.arraycopy(data, 0, shootingData, 0, data.length);
            isFirst = false;
            canTakePicture = false;
            isTakePicture = true;
            startRecord();
        }
    }

    /**
     * Duration in ms shown in seconds with one decimal: 12345 ms shows "12.3sec".
     */
    private void showTime() {
        long time = mMediaObject.getDuration();
        String text = String.format("%.1fsec", (time / 1000f));
        timeView.setText(text);
    }

    private ImageButton flashLightBtn;
    private boolean isTakePicture = false;
    private boolean canTakePicture = false;
    /**
     * ACTION_DOWN either starts a part, or, before the first cover, arms canTakePicture so
     * OnPreview starts it; ACTION_UP stops a running part.
     */
    private View.OnTouchListener mOnVideoControllerTouchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (recorder == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Nothing starts once the maximum is reached, or when this press only
                    // cancelled a pending part deletion.
                    if (mMediaObject.getDuration() >= RECORD_TIME_MAX || cancleDelete()) {
                        break;
                    }

                    if (isTakePicture) {
                        startRecord();
                    } else {
                        canTakePicture = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mPressedStatus) {
                        stopRecord();
                    }
                    break;
            }
            // Returning true consumes ACTION_DOWN, which is needed to receive the matching
            // ACTION_UP.
            return true;
        }
    };

    /**
     * Turns an NV21 preview frame into the cover JPEG at the media object's thumbnail path; it
     * does nothing when the recorder has no preview size.
     */
    private void getThumbnail(byte[] data) {
        String thumnaiPath = mMediaObject.getOutputVideoThumbPath();
        Camera.Size size = recorder.getPreviewSize();
        if (size != null) {
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            FileOutputStream outStream;
            try {
                File file = new File(thumnaiPath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // JPEG quality 30 keeps the intermediate small; it is only decoded again into a
                // Bitmap.
                yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), 30, bos);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length);
                bos.close();
                Matrix matrix = new Matrix();
                // The rotation depends on the camera: 90 degrees for the back camera, 270 for the
                // front one.
                if (!recorder.isFrontCamera()) {
                    matrix.setRotate(90);
                } else {
                    matrix.setRotate(270);
                }

                // Crops a square whose side is the frame height, from the top-left corner, then
                // rotates it: a 640x480 frame gives a 480x480 thumbnail.
                Bitmap thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 30, baos);

                outStream = new FileOutputStream(thumnaiPath);
                try {
                    outStream.write(baos.toByteArray());
                } finally {
                    outStream.close();
                }
                // Both bitmaps are recycled only after the file is written; an exception skips
                // this step.
                bitmap.recycle();
                thumbnail.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
