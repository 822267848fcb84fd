/*
 * Lets the user pick a start and end point in a video and exports that segment as a new clip.
 * onCreate opens the path from the "videoPath" extra in a MediaPlayer, and the surface callback
 * prepares it. onPrepared fits the surface to the screen and leaves playback paused. Moving either
 * seek-bar thumb seeks the preview to that percentage of the duration. The make button stops the
 * player and runs MakeTask, which cuts, rotates and thumbnails the clip off the main thread and
 * then opens VideoPostActivity; a success result from there is passed back to this screen's
 * caller.
 */
package com.cn.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.model.RequestCoder;
import com.cn.recorder.FFMpegUtils;
import com.cn.ui.controls.LoadingDialog;
import com.cn.ui.controls.RangeSeekBar;
import com.cn.utils.FileUtils;
import com.cn.utils.Globals;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.cn.utils.VideoHelper;

import java.io.IOException;

public class ImportVideoActivity extends Activity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	private SurfaceView surfaceView;
	private MediaPlayer player;
	private SurfaceHolder holder;
	
	private LinearLayout titleLeft;
	private TextView makeBtn;
	
	private Display currDisplay;
	
	private LoadingDialog dialog;
	
	private String videoPath;
	private RangeSeekBar seekBar;
	
	/**
	 * These start as the video's own size and are overwritten with the scaled surface size in
	 * onPrepared.
	 */
	private int vWidth, vHeight;
	private String outputVideoPath, outputTempVideoPath, outputThumbnailPath;
	private int duration;
	// True from prepareAsync until stop: a recreated surface then only gets the display.
	private boolean prepared;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_video);
		
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.import_video_title));
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		makeBtn = (TextView) findViewById(R.id.makeBtn);
		
		seekBar = (RangeSeekBar) findViewById(R.id.rangeSeekBar);
		
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		player = new MediaPlayer();
		
		titleLeft.setOnClickListener(this);
		makeBtn.setOnClickListener(this);

		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnVideoSizeChangedListener(this);
		
		
		// The bar works in percent of the video, not milliseconds: thumb 0 starts at 0 and thumb 1
		// at 100, so the default selection is the whole video.
		seekBar.setListener(seekListener);
		seekBar.setScaleRangeMin(0);
		seekBar.setScaleRangeMax(100);
		seekBar.setThumbValue(0, 0);
		seekBar.setThumbValue(1, 100);
		
		videoPath = getIntent().getStringExtra("videoPath");
		Logger.e(videoPath);
		
		boolean opened = false;
		try {
			if (videoPath != null) {
				player.setDataSource(videoPath);
				opened = true;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing or unreadable file leaves the player idle, which can neither prepare nor stop.
		if (!opened) {
			ToastUtils.showToast("无法打开视频");
			// finish() does not end onCreate, so the setup below still runs and dialog exists when
			// onDestroy dismisses it.
			finish();
		}

		currDisplay = getWindowManager().getDefaultDisplay();
		
		dialog = new LoadingDialog(this);
		dialog.setLoadingText(Globals.getResourceString(R.string.import_video_making));
		
		// The derived paths share the export name: for ".../v1.mp4" the temp clip is
		// ".../v1_temp.mp4" and the thumbnail is ".../v1.jpg"; replace swaps every ".mp4" in the
		// path, not only the extension.
		outputVideoPath = VideoHelper.getExportVideoPath();
		outputTempVideoPath = outputVideoPath.replace(".mp4", "_temp.mp4");
		outputThumbnailPath = outputVideoPath.replace(".mp4", ".jpg");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success from the post screen closes this screen and hands RESULT_OK on to its own
		// caller.
		if(requestCode == RequestCoder.IMPORT_VIDEO_CODE && resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title_left:{
				finish();
			}break;
			case R.id.makeBtn:{
				// Stopping puts the player in the stopped state, from which prepareAsync is
				// allowed again; clearing prepared lets surfaceCreated do that when the surface
				// comes back.
				player.stop();
				prepared = false;
				dialog.show();
				MakeTask task = new MakeTask();
				task.execute();
				
			}break;
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is rebound on every surface creation, but prepareAsync runs only while
		// prepared is false.
		player.setDisplay(this.holder);
		if (!prepared)
			player.prepareAsync();
		prepared = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.e("surfaceChanged called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.e("surfaceDestroyed called");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Logger.e("onVideoSizeChanged called");
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Logger.e("onSeekComplete called");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		vWidth = player.getVideoWidth();
		vHeight = player.getVideoHeight();
		// Only a video larger than the screen in either dimension is shrunk, dividing both sides
		// by the larger ratio so it fits both ways with its aspect kept. Example: 1920x1080 on a
		// 1080x1920 screen gives ratios 1.78 and 0.56, so it becomes about 1080x608, centred.
		if (vWidth > currDisplay.getWidth() || vHeight > currDisplay.getHeight()) {
			float wRatio = (float) vWidth
					/ (float) currDisplay.getWidth();
			float hRatio = (float) vHeight
					/ (float) currDisplay.getHeight();
			float ratio = Math.max(wRatio, hRatio);
			vWidth = (int) Math.ceil((float) vWidth / ratio);
			vHeight = (int) Math.ceil((float) vHeight / ratio);
			RelativeLayout.LayoutParams paras = new RelativeLayout.LayoutParams(vWidth, vHeight);
			paras.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceView.setLayoutParams(paras);
		}
		// Starting and pausing at once leaves the player paused at the beginning, so the preview
		// only changes when the seek bar moves.
		player.start();
		player.pause();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.e("onError called");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Logger.e("MEDIA_ERROR_SERVER_DIED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Logger.e("MEDIA_ERROR_UNKNOWN");
			break;
		}
		// Returning false tells MediaPlayer the error was not handled, so its completion listener
		// is called next.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.e("onComletion called");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		player.release();
	}



	
	
	private RangeSeekBar.RangeSeekBarListener seekListener = new RangeSeekBar.RangeSeekBarListener() {

		@Override
		public void onCreate(RangeSeekBar rangeSeekBar, int index, float value) {
			Logger.i("RangeSeekBar " + rangeSeekBar.getId() + " - Created "
					+ index + " " + value);
		}

		@Override
		public void onSeek(RangeSeekBar rangeSeekBar, int index, float value) {
			Logger.i("RangeSeekBar " + rangeSeekBar.getId() + " - onSeek "
					+ index + " " + value);
			if(player != null) {
				int videoDuration = player.getDuration();
				Logger.e("video:"+videoDuration);
				// Either thumb moves the preview: value is a percent, so with a 60000 ms video a
				// thumb at 25 seeks to 15000 ms.
				int nextPosition = (int) ((float) videoDuration * value/100);				
				player.seekTo(nextPosition);
			}
		}

		@Override
		public void onSeekStart(RangeSeekBar rangeSeekBar, int index, float value) {
			Logger.i("RangeSeekBar " + rangeSeekBar.getId() + " - onSeekStart "
					+ index + " " + value);
		}

		@Override
		public void onSeekStop(RangeSeekBar rangeSeekBar, int index, float value) {
			Logger.i("RangeSeekBar " + rangeSeekBar.getId() + " - onSeekStop "
					+ index + " " + value);
		}

	};

	public class MakeTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			float startValue = seekBar.getThumbValue(0);
			float endValue = seekBar.getThumbValue(1);
			// Equal thumbs select nothing, so this reports failure without touching any file.
			if(startValue == endValue){
				return false;
			}
			
			int totalTime = player.getDuration();
			// Dividing by 100*1000 turns a percent of the millisecond duration into seconds: 60000
			// ms with thumbs at 25 and 75 gives 15.0 and 45.0.
			double startTime = (totalTime * startValue)/(float)(100*1000);
			double endTime = (totalTime * endValue)/(float)(100*1000);

			try{
				// The cut goes to the temp file, rotation writes the final path from it, and only
				// then is the temp file deleted; duration and the 480x480 thumbnail are read from
				// the final file. Any exception here becomes a false result.
				VideoHelper.interceptVideo(videoPath, outputTempVideoPath, startTime, endTime);
				VideoHelper.rotateVideo(outputTempVideoPath, outputVideoPath);
				FileUtils.deleteFile(outputTempVideoPath);
				duration = VideoHelper.getVideoDuration(outputVideoPath);
				FFMpegUtils.captureThumbnails(outputVideoPath, outputThumbnailPath, "480x480");
			}catch(Exception e){
				Logger.e(e.getMessage());
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// This runs on the main thread, so the dialog and navigation are handled here rather
			// than in doInBackground.
			dialog.hide();
			if (result) {
				Intent intent = new Intent(ImportVideoActivity.this, VideoPostActivity.class);
				intent.putExtra("actionType", 1);//导入视频生成后跳转
				intent.putExtra("videoPath", outputVideoPath);
				intent.putExtra("thumbnailPath", outputThumbnailPath);
				intent.putExtra("duration", duration);
				startActivityForResult(intent, RequestCoder.IMPORT_VIDEO_CODE);
			} else {
				ToastUtils.showToast("失败");
			}
		}

	}
}
