/*
 * Plays the video named by the "videoUrl" intent extra in a square area as wide as the screen,
 * with standard media controls. A loading dialog stays up until the player is prepared, reports an
 * error, or setup throws. Playback starts on its own once the player is prepared.
 */
package com.cn.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.cn.ui.controls.LoadingDialog;

public class VideoPlayerActivity extends Activity {
	private VideoView videoPlayer;
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		
		String videoUrl = getIntent().getStringExtra("videoUrl");
		
		videoPlayer = (VideoView) findViewById(R.id.videoPlayer);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    
	    RelativeLayout videoPalyerParent =  (RelativeLayout)findViewById(R.id.videoPlayerParent);
	    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoPalyerParent.getLayoutParams();  
	    layoutParams.width = displaymetrics.widthPixels;
	    // The height is set to the screen width, so the player area is square: a 1080-pixel-wide
	    // screen gives a 1080 by 1080 box.
	    layoutParams.height = displaymetrics.widthPixels;
	    videoPalyerParent.setLayoutParams(layoutParams);
		
		dialog = new LoadingDialog(this);
		dialog.show();

		try {
			MediaController mediacontroller = new MediaController(this);
			mediacontroller.setAnchorView(videoPlayer);
			videoPlayer.setMediaController(mediacontroller);
			videoPlayer.setVideoPath(videoUrl);

		} catch (Exception e) {
			dialog.hide();
		}

		videoPlayer.requestFocus();
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				dialog.hide();
				videoPlayer.start();
			}
		});
		// A video that fails to load hides the spinner too; the player then shows its own error.
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				dialog.hide();
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed when the activity is destroyed, whether or not loading finished.
		dialog.dismiss();
	}
}
