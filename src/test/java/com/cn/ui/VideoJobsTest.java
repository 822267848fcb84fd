/*
 * Exercises the video screens under Robolectric: recorder, preview, import, post, album picker and
 * video picker. A BackendServer is started, and a new account is logged in before each test.
 * Recording is driven by touch events on the record button, one shadowed camera preview frame and
 * an advanced clock. No file is really filmed, so filmed and track register SAMPLE as the content
 * the shadowed MediaExtractor finds in each part file. Work done off the main thread is waited for
 * with await, and results are read back from VideoActions, the server's file store and the LitePal
 * Draft table.
 */
package com.cn.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.cn.CnApplication;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.BackendServer;
import com.cn.backend.VideoActions;
import com.cn.model.Album;
import com.cn.model.Draft;
import com.cn.model.User;
import com.cn.model.Video;
import com.cn.recorder.VCamera;
import com.cn.ui.controls.PullToRefreshSwipeMenuListView;
import com.cn.ui.controls.RangeSeekBar;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs V1-V5 (record, preview, upload, draft, import), A4 (video albums) and A10 (pick my videos). */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	/** What the host's camera "films" into a part (Robolectric's MediaRecorder writes no file). */
	static final byte[] SAMPLE = "h264-sample".getBytes();
	/**
	 * The account logIn creates. The tests compare stored user ids against its id.
	 */
	private Account account;

	@Before
	public void logIn() throws Exception {
		BackendServer server = BackendServer.start();
		// nextInt(89999999) gives 0 to 89999998, so adding 10000000 always gives eight digits.
		// After "139" that makes an eleven-character phone number, which differs from test to
		// test.
		account = server.accounts.create("139" + (10000000 + new Random().nextInt(89999999)), "abc123", 1);
		// The user is saved locally as well as given a token, so screens that read the stored user
		// and requests that send the token agree on who is logged in.
		User.parseFromJSON(account.toJSON()).save();
		CnApplication.getInstance().setAccessToken(server.accounts.newToken(account), account.id);
	}

	/** Runs the main looper until done holds, while worker threads and the server answer. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 50 ms of main-looper time (20 s of simulated time) and 20 ms of real
		// sleep (8 s in all), which lets worker threads and the server run. The assertion after
		// the loop fails the test if done still does not hold.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	private static Camera camera(Activity a) {
		// Reaches the camera through the activity's recorder field by reflection, because the test
		// needs the very Camera the recorder holds to feed it frames.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "recorder"), "camera");
	}

	private static void frame(Activity a) {
		Camera.Size s = camera(a).getParameters().getPreviewSize();
		// A zero-filled frame of the preview's YUV 4:2:0 size; only its arrival matters here, not
		// its content.
		shadowOf(camera(a)).invokePreviewCallback(new byte[s.width * s.height * 3 / 2]);
	}

	/** Holds the record button for ms (the first press starts with the next preview frame). */
	private static void hold(Activity a, long ms) {
		View start = a.findViewById(R.id.recorder_start);
		touch(start, MotionEvent.ACTION_DOWN);
		frame(a);
		// Moves the shadowed clock on by ms and runs the main looper, so the recorder sees that
		// much recording time before the button is released. For example, hold(a, 2000) then
		// hold(a, 1500) shows 3.5sec.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
		touch(start, MotionEvent.ACTION_UP);
	}

	/** Gives the parts of the newest recording their content. */
	private static void filmed() {
		File newest = null;
		// Recording folders are named by digits only. The greatest name in string order is taken
		// as the newest, which also assumes names of equal length.
		for (File d : new File(VCamera.getVideoCachePath()).listFiles())
			if (d.getName().matches("\\d+") && (newest == null || d.getName().compareTo(newest.getName()) > 0))
				newest = d;
		// Registers the first ten part files whether or not they exist, so any recording of up to
		// ten parts has content.
		for (int i = 0; i < 10; i++)
			track(new File(newest, i + ".mp4").getPath());
	}

	private static void track(String path) {
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 640, 480), SAMPLE);
	}

	/** Taps the button while the store refuses uploads (as a rejected token): the failure shows and the screen stays. */
	private static void uploadRefused(Activity a, int button) throws InterruptedException {
		// Uploads are refused only inside the try. The finally block turns them back on even if
		// the wait fails, so later uploads in the same test succeed.
		TestBackend.server().files.refuseUploads = true;
		try {
			a.findViewById(button).performClick();
			await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			TestBackend.server().files.refuseUploads = false;
		}
		assertFalse(a.isFinishing());
		// After the failure the progress dialog is closed and the screen stays open for a retry.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static VideoActions.Video lastVideo() {
		List<VideoActions.Video> all = VideoActions.videos();
		// The last video in the server's list is taken as the one just uploaded; an empty list
		// would throw here.
		return all.get(all.size() - 1);
	}

	/** V1: parts add up, repeat clears them, the cover shot, the album picked. */
	@Test
	public void recordsPartsRepeatsTakesCoverAndPicksAlbum() {
		SimpleFrameRecorderActivity a = Robolectric.buildActivity(SimpleFrameRecorderActivity.class).setup().get();
		TextView time = (TextView) a.findViewById(R.id.recordingTimeView);
		hold(a, 2000);
		hold(a, 1500);
		assertEquals("3.5sec", time.getText().toString());

		a.findViewById(R.id.shootingBtn).performClick();
		frame(a);
		assertEquals("封面拍摄好", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.repeatBtn).performClick();
		assertEquals("已经重置", ShadowToast.getTextOfLatestToast());
		// Repeat clears every part, so the time returns to zero.
		assertEquals("0.0sec", time.getText().toString());

		a.findViewById(R.id.selectedAlbumBtn).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AlbumSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
		Album album = new Album();
		album.setAlbumTitle("晨练");
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("com.cn.model.Album.Selected", album));
		assertEquals("晨练", ((TextView) a.findViewById(R.id.albumSelectorView)).getText().toString());

		// closing asks first, then deletes the recording's files
		hold(a, 1000);
		// The new recording's folder is noted before closing. The negative button of the confirm
		// dialog closes the recorder and deletes the folder.
		File dir = new File(VCamera.getVideoCachePath()).listFiles(f -> f.getName().matches("\\d+"))[0];
		a.findViewById(R.id.recorder_close).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertFalse(dir.exists());
	}

	/** A recording ends at 120 s, and no part starts after that. */
	@Test
	public void recordingStopsAtTheMaximum() {
		SimpleFrameRecorderActivity a = Robolectric.buildActivity(SimpleFrameRecorderActivity.class).setup().get();
		hold(a, 125000);
		hold(a, 3000);
		// The first hold of 125 s is capped at 120 s, and the second hold adds nothing, so the
		// time stays 120.0sec.
		assertEquals("120.0sec", ((TextView) a.findViewById(R.id.recordingTimeView)).getText().toString());
	}

	/** V2: the parts are joined into the output video (its progress shown from 0%), which the preview plays. */
	@Test
	public void previewPlaysTheJoinedRecording() throws Exception {
		SimpleFrameRecorderActivity a = Robolectric.buildActivity(SimpleFrameRecorderActivity.class).setup().get();
		hold(a, 3000);
		hold(a, 3000);
		filmed();
		a.findViewById(R.id.previewBtn).performClick();
		// The progress dialog opens at 0% before the join runs in the background. await then waits
		// for the preview to be started.
		assertEquals("生成视频-0%", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		await(() -> shadowOf(a).peekNextStartedActivity() != null);

		Intent intent = shadowOf(a).getNextStartedActivity();
		SimplePreviewActivity p = Robolectric.buildActivity(SimplePreviewActivity.class, intent).setup().get();
		String output = intent.getStringExtra("output");
		assertEquals(output, shadowOf((VideoView) p.findViewById(R.id.videoPlayer)).getVideoPath());
		// Two holds made two parts, each found holding SAMPLE, so the joined output is SAMPLE
		// twice.
		assertEquals("h264-sampleh264-sample", new String(Files.readAllBytes(new File(output).toPath())));
	}

	/** V3 from the recorder: the server holds the video with its title, privacy and duration, and both files. */
	@Test
	public void uploadsFromTheRecorder() throws Exception {
		SimpleFrameRecorderActivity a = Robolectric.buildActivity(SimpleFrameRecorderActivity.class).setup().get();
		a.findViewById(R.id.uploadBtn).performClick();
		// Uploading with nothing described is refused with a toast before any recording exists.
		assertEquals("请输入视频描述内容", ShadowToast.getTextOfLatestToast());
		hold(a, 6000);
		filmed();
		((EditText) a.findViewById(R.id.contentEdit)).setText("侧手翻");
		((Switch) a.findViewById(R.id.privateSwitch)).setChecked(true);
		// A refused upload first, then a retry on the same screen, checks that a failure leaves
		// the form ready to submit again.
		uploadRefused(a, R.id.uploadBtn);
		a.findViewById(R.id.uploadBtn).performClick();
		await(a::isFinishing);

		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		VideoActions.Video v = lastVideo();
		assertEquals("侧手翻", v.title);
		assertEquals(account.id, v.userId);
		assertTrue(v.isPrivate);
		// One 6000 ms hold gives a duration of 6 seconds on the server.
		assertEquals(6, v.duration);
		assertArrayEquals(SAMPLE, BackendServer.get().files.get(v.videoKey));
		assertNotNull(BackendServer.get().files.get(v.imageKey));
	}

	/** V3 from VideoPostActivity with a draft: uploaded, then the draft is gone. */
	@Test
	public void uploadsADraftFromThePostScreen() throws Exception {
		File video = File.createTempFile("draft", ".mp4");
		File thumb = File.createTempFile("draft", ".jpg");
		Files.write(video.toPath(), SAMPLE);
		Files.write(thumb.toPath(), new byte[] { 1, 2, 3 });
		Draft draft = new Draft();
		draft.setUserId(account.id);
		draft.setTitle("倒立");
		draft.setVideoPath(video.getPath());
		draft.setThumbnailPath(thumb.getPath());
		draft.setDuration(7);
		draft.setCreateTime(Calendar.getInstance().getTime());
		draft.save();

		// actionType 2 with a draftItem makes VideoPostActivity post that draft's files, title and
		// duration.
		Intent intent = new Intent().putExtra("actionType", 2).putExtra("draftItem", draft);
		VideoPostActivity a = Robolectric.buildActivity(VideoPostActivity.class, intent).setup().get();
		uploadRefused(a, R.id.submitBtn);
		// The refused upload left the draft in place; only the successful upload below removes it.
		assertEquals(1, DataSupport.count(Draft.class));
		a.findViewById(R.id.submitBtn).performClick();
		await(a::isFinishing);

		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		VideoActions.Video v = lastVideo();
		assertEquals("倒立", v.title);
		assertFalse(v.isPrivate);
		assertEquals(7, v.duration);
		assertArrayEquals(SAMPLE, BackendServer.get().files.get(v.videoKey));
		assertArrayEquals(new byte[] { 1, 2, 3 }, BackendServer.get().files.get(v.imageKey));
		assertEquals(0, DataSupport.count(Draft.class));
	}

	/** V4 from the recorder: nothing recorded, too short, then the Draft row. */
	@Test
	public void savesADraftFromTheRecorder() throws Exception {
		SimpleFrameRecorderActivity a = Robolectric.buildActivity(SimpleFrameRecorderActivity.class).setup().get();
		a.findViewById(R.id.draftBtn).performClick();
		assertEquals("还没有拍摄视频", ShadowToast.getTextOfLatestToast());
		hold(a, 3000);
		a.findViewById(R.id.draftBtn).performClick();
		// A recording of one 3 s take is refused as too short, while two takes totalling 6 s are
		// saved.
		assertEquals("视频过短", ShadowToast.getTextOfLatestToast());
		hold(a, 3000);
		filmed();
		((EditText) a.findViewById(R.id.contentEdit)).setText("空翻");
		((Switch) a.findViewById(R.id.privateSwitch)).setChecked(true);
		a.findViewById(R.id.draftBtn).performClick();
		await(a::isFinishing);

		Draft d = DataSupport.findAll(Draft.class).get(0);
		assertEquals("空翻", d.getTitle());
		assertEquals(6, d.getDuration());
		assertEquals(account.id, d.getUserId());
		assertTrue(d.isPrivate());
		// The draft's video is the join of the two parts, so it holds SAMPLE twice.
		assertEquals("h264-sampleh264-sample", new String(Files.readAllBytes(new File(d.getVideoPath()).toPath())));
	}

	/** V5: import a video, trim it, make it, and upload it from VideoPostActivity (which shows the cover file). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void importsTrimsAndMakesAVideo() throws Exception {
		File in = File.createTempFile("gallery", ".mp4");
		// a file that is not there: the screen says so and closes
		Intent none = new Intent().putExtra("videoPath", in.getPath() + ".gone");
		assertTrue(Robolectric.buildActivity(ImportVideoActivity.class, none).setup().get().isFinishing());
		assertEquals("无法打开视频", ShadowToast.getTextOfLatestToast());

		track(in.getPath());
		// The shadowed player reports the input as 10000 ms long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(in.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		Intent intent = new Intent().putExtra("videoPath", in.getPath());
		ActivityController<ImportVideoActivity> screen = Robolectric.buildActivity(ImportVideoActivity.class, intent).setup();
		ImportVideoActivity a = screen.get();
		MediaPlayer player = ReflectionHelpers.getField(a, "player");
		// With EMULATE, calling the player in the wrong state fails as on a device. Calling
		// prepare again on the prepared player during the second surfaceCreated round would
		// therefore show.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		SurfaceView surface = (SurfaceView) a.findViewById(R.id.surfaceView);
		// the surface made, then made again (the user left and came back): the prepared player is not prepared again
		for (int i = 0; i < 2; i++) {
			for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
				c.surfaceCreated(surface.getHolder());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// what the host's codecs would find in the files the screen writes
		String out = ReflectionHelpers.getField(a, "outputVideoPath");
		track(out.replace(".mp4", "_temp.mp4"));
		// The output is reported as 8000 ms long with a 640×360 first frame. These become the
		// duration extra of 8 and the cover file.
		ShadowMediaMetadataRetriever.addMetadata(out, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
		ShadowMediaMetadataRetriever.addFrame(out, 0, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));

		RangeSeekBar bar = (RangeSeekBar) a.findViewById(R.id.rangeSeekBar);
		long t = SystemClock.uptimeMillis();
		// Pressing and releasing at 20% of the bar's width moves the left thumb there. The left
		// value then lies strictly between 0 and 50, and the right thumb stays at 100.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 0.2f, 5, 0));
		assertTrue(bar.getThumbValue(0) > 0 && bar.getThumbValue(0) < 50 && bar.getThumbValue(1) == 100);

		a.findViewById(R.id.makeBtn).performClick();
		await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult post = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1019, post.requestCode);
		assertEquals(VideoPostActivity.class.getName(), post.intent.getComponent().getClassName());
		assertEquals(out, post.intent.getStringExtra("videoPath"));
		assertEquals(8, post.intent.getIntExtra("duration", 0));
		File cover = new File(post.intent.getStringExtra("thumbnailPath"));
		assertTrue(cover.length() > 0);
		// The made video holds the trimmed track's SAMPLE.
		assertArrayEquals(SAMPLE, Files.readAllBytes(new File(out).toPath()));

		VideoPostActivity p = Robolectric.buildActivity(VideoPostActivity.class, post.intent).setup().get();
		((EditText) p.findViewById(R.id.contentView)).setText("跳马");
		((Switch) p.findViewById(R.id.privateSwitch)).setChecked(true);
		p.findViewById(R.id.submitBtn).performClick();
		await(p::isFinishing);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		VideoActions.Video v = lastVideo();
		assertEquals("跳马", v.title);
		assertTrue(v.isPrivate);
		assertEquals(8, v.duration);
		assertArrayEquals(SAMPLE, BackendServer.get().files.get(v.videoKey));
		// The uploaded image is exactly the cover file the import screen wrote.
		assertArrayEquals(Files.readAllBytes(cover.toPath()), BackendServer.get().files.get(v.imageKey));
		// Destroying the import screen releases its player, which leaves it in the END state.
		screen.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/** Swipes the list's row left and clicks the index-th item of the menu it shows. */
	private static void swipeMenu(ListView list, int row, int index) {
		long t = SystemClock.uptimeMillis();
		// The touch stays 5 px below the row's top, inside that row.
		float y = list.getChildAt(row).getTop() + 5, w = list.getWidth();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w * 0.5f, y, 0));
		// A drag from 80% to 20% of the width, a leftward swipe of 60%, opens the row's menu. The
		// menu is the row's second child, and it must be visible before its item is clicked.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
		ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.getChildAt(index).performClick();
	}

	/** Types the text into the latest dialog's field and presses OK. */
	private static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A null text leaves the field as it is; the album test uses this to confirm a delete.
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String albumTitles(int userId) {
		StringBuilder b = new StringBuilder();
		// Titles of the user's albums in the server's list order, each followed by a semicolon; an
		// empty string when the user has none.
		for (VideoActions.Album album : VideoActions.albums())
			if (album.userId == userId)
				b.append(album.title).append(';');
		return b.toString();
	}

	/** A4: new, rename and delete albums through the title button and the swipe menu, then pick one. */
	@Test
	public void managesAndPicksVideoAlbums() throws Exception {
		AlbumSelectorActivity a = Robolectric.buildActivity(AlbumSelectorActivity.class).setup().get();
		ListView list = ((PullToRefreshSwipeMenuListView) a.findViewById(R.id.albumListView)).getRefreshableView();
		a.findViewById(R.id.title_right).performClick();
		// A title of spaces only is refused as empty, so no album is made.
		answer("  ");
		assertEquals("合集名称不能为空", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.title_right).performClick();
		answer("晨练");
		await(() -> list.getChildCount() == 1);
		a.findViewById(R.id.title_right).performClick();
		answer("周末");
		await(() -> list.getChildCount() == 2);

		// Item 0 of the first row's menu renames 晨练 to 晚练. Item 1 of the second row's menu then
		// deletes 周末 after a confirm with no text.
		swipeMenu(list, 0, 0);
		answer("晚练");
		await(() -> albumTitles(account.id).equals("晚练;周末;"));
		swipeMenu(list, 1, 1);
		answer(null);
		await(() -> albumTitles(account.id).equals("晚练;") && list.getChildCount() == 1);
		assertEquals("晚练", ((TextView) list.getChildAt(0).findViewById(R.id.albumTitleView)).getText().toString());

		// Tapping the remaining row returns OK with that album as the selected extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Album picked = (Album) shadowOf(a).getResultIntent().getSerializableExtra("com.cn.model.Album.Selected");
		assertEquals("晚练", picked.getAlbumTitle());
	}

	private static void pullUp(View ptr) {
		long t = SystemClock.uptimeMillis();
		// A drag 300 px up from 10 px above the bottom pulls the grid past its end, which asks for
		// the next page.
		float x = ptr.getWidth() / 2f, bottom = ptr.getHeight() - 10;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, bottom - 100, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bottom - 300, 0));
	}

	/**
	 * A10: none chosen gives its toast; a tapped video comes back; pulling up past the end says no more. A refused page
	 * (an expired login) is shown, and the next pull-up asks for that page again.
	 */
	@Test
	public void picksMyRecordedVideos() throws Exception {
		int first = 0;
		// Each id is 1000 plus the list size at the time. Adding under the VideoActions class lock
		// makes reading the size and adding one step against anything else holding that lock.
		// first keeps the id of the first video added.
		synchronized (VideoActions.class) {
			for (String title : new String[] { "跳远", "跳高" }) {
				VideoActions.Video v = new VideoActions.Video();
				v.id = 1000 + VideoActions.videos().size();
				first = first == 0 ? v.id : first;
				v.userId = account.id;
				v.title = title;
				v.videoKey = "video/" + v.id + ".mp4";
				v.imageKey = "image/" + v.id + ".jpg";
				VideoActions.videos().add(v);
			}
		}
		String token = CnApplication.getInstance().getAccessToken();
		// An expired token makes the first page load refused, which shows the login toast.
		CnApplication.getInstance().setAccessToken("expired", account.id);
		VideoSelectorActivity a = Robolectric.buildActivity(VideoSelectorActivity.class).setup().get();
		PullToRefreshGridView ptr = (PullToRefreshGridView) a.findViewById(R.id.videoListView);
		GridView grid = ptr.getRefreshableView();
		await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		CnApplication.getInstance().setAccessToken(token, account.id);
		// After the token is restored, a pull-up asks for the refused page again, and both videos
		// arrive.
		pullUp(ptr);
		await(() -> grid.getChildCount() == 2);
		a.findViewById(R.id.title_right).performClick();
		assertEquals("请至少选择一个视频", ShadowToast.getTextOfLatestToast());

		// A second refusal on a later pull-up must not skip that page either. After the token is
		// restored, the next pull-up finds no more data.
		CnApplication.getInstance().setAccessToken("expired", account.id);
		pullUp(ptr);
		await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		CnApplication.getInstance().setAccessToken(token, account.id);
		pullUp(ptr);
		await(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));

		// The selection returns one video. The assertion expects the second cell to hold the video
		// added first.
		grid.getChildAt(1).findViewById(R.id.videoView).performClick();
		a.findViewById(R.id.title_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		List<?> picked = (List<?>) shadowOf(a).getResultIntent().getSerializableExtra("com.cn.model.video.list.selected");
		assertEquals(1, picked.size());
		assertEquals(first, ((Video) picked.get(0)).getRecordId());
	}
}
