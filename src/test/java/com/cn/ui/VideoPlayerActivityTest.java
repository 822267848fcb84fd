/*
 * Robolectric test that starts VideoPlayerActivity with a "videoUrl" extra and checks two things:
 * the VideoView gets that URL as its path while a loading dialog shows, and firing the prepared
 * callback hides the dialog and starts playback.
 */
package com.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	@Test
	public void playsTheVideoAndHidesTheLoadingDialogOncePrepared() {
		String url = "https://app.coachvideo.example/files/v1.mp4";
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("videoUrl", url);
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

		VideoView player = (VideoView) activity.findViewById(R.id.videoPlayer);
		ShadowVideoView shadow = shadowOf(player);
		assertEquals(url, shadow.getVideoPath());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		// The shadow VideoView never prepares by itself, so the test fires the registered listener
		// directly. Passing null means the activity's listener must not rely on its MediaPlayer
		// argument.
		shadow.getOnPreparedListener().onPrepared(null);
		assertFalse(loading.isShowing());
		assertTrue(player.isPlaying());
	}
}
