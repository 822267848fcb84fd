/*
 * Plays the encoded recording in a full-screen VideoView with standard media controls. It reads
 * the media object, output path and key from the intent extras set by SimpleFrameRecorderActivity,
 * closes at once when no media object arrived, and starts playback as soon as the player is
 * prepared.
 */
package com.cn.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.cn.recorder.MediaObject;

public class SimplePreviewActivity extends Activity {

    public static final String MEDIA_OBJECT_KEY = "mediaObjectKey.Key";
    private MediaObject mMediaObject;
    private VideoView player;
    private String key;
    private String output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_simple_preview);

        mMediaObject = (MediaObject) getIntent().getSerializableExtra(MEDIA_OBJECT_KEY);
        key = getIntent().getStringExtra("key");
        output = getIntent().getStringExtra("output");

        // Without a media object there is nothing to preview, so the activity closes before any
        // view is touched.
        if (mMediaObject == null) {
            finish();
            return;
        }

        player = (VideoView) findViewById(R.id.videoPlayer);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        RelativeLayout videoPalyerParent = (RelativeLayout) findViewById(R.id.videoPlayerParent);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoPalyerParent.getLayoutParams();

        // The parent layout is sized to the display's full pixel size so the player fills the
        // screen.
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels;
        videoPalyerParent.setLayoutParams(lp);
        try {
            MediaController mediacontroller = new MediaController(this);
            mediacontroller.setAnchorView(player);

            player.setMediaController(mediacontroller);
            player.setVideoPath(output);

        } catch (Exception e) {
            // Nothing to play (no output path): close, as without a media object.
            finish();
        }

        player.requestFocus();
        // Playback starts automatically once the video is prepared, not on user action.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {

                player.start();
            }
        });
    }
}
