/*
 * Exercises the Record tab and the screens it opens, under Robolectric against TestBackend. Before
 * each test, logIn signs in as account 1. Videos, albums and collections are seeded through posted
 * actions, and drafts are saved locally with LitePal. RecordFragment is hosted in a bare
 * FragmentActivity, and the tests drive its grids, context menus, dialogs and pull gestures.
 * Results are checked on screen and in VideoActions or RecordActions, mostly through waitFor
 * polls. settle runs after each test so that no loading dialog is still showing when the next test
 * begins.
 */
package com.cn.ui;

import static com.cn.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cn.CnApplication;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.RecordActions;
import com.cn.backend.VideoActions;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.model.Album;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.CollectionAlbum;
import com.cn.model.Draft;
import com.cn.model.Record;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.MyAlbumListViewAdapter;
import com.cn.ui.controls.PullToRefreshSwipeMenuListView;
import com.cn.ui.stickygridheaders.PullToRefreshStickyGridHeadersGridView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Record tab's jobs (N6, V6-V9, A1-A3, A5-A9, F3) through the screens against the backend. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
	/**
	 * The account logged in before each test, used again to log back in after a test switches
	 * users.
	 */
	private Account me;

	@Before
	public void logIn() throws Exception {
		me = TestBackend.login(1);
	}

	/** Lets the requests still under way land (their loading dialogs close) before the next test starts. */
	@After
	public void settle() throws InterruptedException {
		// Each test ends only when every dialog shown so far has closed.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	// ---- helpers ----

	/** Posts an action as the logged-in user, the way the screens do. */
	private static CnMessage post(String action, String... params) {
		// Returns the message unchecked; callers assert isSuccess where it matters.
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction(action, paras);
		for (int i = 0; i < params.length; i += 2)
			paras.put(params[i], params[i + 1]);
		return HttpHelper.postData(UrlConfig.HTTP, paras);
	}

	/** A video uploaded by the logged-in user (Video/upload), in no album or the given one; its id. */
	private static int upload(String title, int... album) {
		// The first album value is used if one is given, otherwise 0 for no album.
		assertTrue(post("Video/upload", "title", title, "album_id", "" + (album.length > 0 ? album[0] : 0), "category_id",
				"0", "is_private", "0", "duration", "75").isSuccess());
		// Relies on the new upload being the last video in the list.
		return VideoActions.videos().get(VideoActions.videos().size() - 1).id;
	}

	private static VideoActions.Video video(int id) {
		for (VideoActions.Video v : VideoActions.videos())
			if (v.id == id)
				return v;
		// Null means the video is gone, which deletesAVideo relies on.
		return null;
	}

	private static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** RecordFragment in a FragmentActivity, as the main screen holds its tabs. */
	private static FragmentActivity host(RecordFragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the add right away, so the fragment's views can be found through the activity.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The grid inside a pull-to-refresh sticky-header grid. */
	private static GridView grid(Activity root, int id) {
		return ((PullToRefreshStickyGridHeadersGridView) root.findViewById(id)).getRefreshableView();
	}

	/** The grid position of the item with this title (Record, Collection or Draft). */
	private static int position(GridView grid, String title) throws Exception {
		// getTitle is called by reflection because the items may be Record, Collection or Draft.
		// Null cells, such as headers and padding, are skipped.
		for (int i = 0; i < grid.getCount(); i++) {
			Object item = grid.getItemAtPosition(i);
			if (item != null && title.equals(item.getClass().getMethod("getTitle").invoke(item)))
				return i;
		}
		throw new AssertionError("no item " + title);
	}

	private static void tap(GridView grid, int position) {
		// Passes the item id the adapter reports for that position.
		grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
	}

	/** Long-presses the grid cell and picks the entry of the context menu that opens. */
	private static void menu(GridView grid, int position, String entry) {
		// The long-click listener must return false so the press falls through to the context
		// menu. The grid then fills a fresh ContextMenuBuilder and the entry with the matching
		// title is performed.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, grid.getItemIdAtPosition(position)));
		ContextMenuBuilder menu = new ContextMenuBuilder(grid.getContext());
		grid.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (entry.equals(item.getTitle().toString())) {
				menu.performItemAction(item, 0);
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** A pull on the pull-to-refresh view: down from the top, or up from the bottom. */
	private static void pull(View ptr, boolean down) {
		// Sends four events 20 ms apart at x = 20. Pulling down goes y 100, 140, 500, 500; pulling
		// up goes 500, 460, 100, 100.
		long t = SystemClock.uptimeMillis();
		float from = down ? 100 : 500, to = down ? 500 : 100;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { from, from + (to - from) / 10, to, to };
		for (int i = 0; i < actions.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 20, ys[i], 0));
	}

	/** Clicks the nearest clickable holder of the text view showing this text. */
	private static boolean clickText(View view, String text) {
		// Searches depth-first. From the matching text view it climbs parents until it reaches a
		// clickable one, and it returns false if no text matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			while (!view.isClickable())
				view = (View) view.getParent();
			return view.performClick();
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (clickText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Types into the latest AlertDialog's text field and presses its OK button. */
	private static void answerDialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static int album(String title) throws Exception {
		// The new album's id comes from the insert response.
		return new JSONObject(post("VideoAlbum/insert", "title", title).getData()).getInt("id");
	}

	private static Draft draft(int userId, String title) {
		// The draft is saved locally with the given owner; the tab lists only the logged-in user's
		// drafts.
		Draft d = new Draft();
		d.setUserId(userId);
		d.setTitle(title);
		d.setVideoPath("/sdcard/draft.mp4");
		d.setThumbnailPath("/sdcard/draft.jpg");
		d.setDuration(8);
		d.setCreateTime(new Date());
		d.save();
		return d;
	}

	private static Intent started(Activity from, Class<?> type) {
		// Takes the next activity started without a result and checks its class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// ---- the tab ----

	/** N6: the counts come from the server and the local drafts; the four buttons switch the pages. */
	@Test
	public void dashboardShowsTheCountsAndSwitchesPages() throws Exception {
		// Seeds two videos, one album, one collection and one draft, so the tab should show 2, 1,
		// 1 and 1.
		collect(upload("热身"));
		upload("冲刺");
		album("田径");
		draft(me.id, "草稿");
		FragmentActivity host = host(new RecordFragment());
		waitFor(() -> "2".equals(text(host, R.id.recordCountView)));
		assertEquals("1", text(host, R.id.albumCountView));
		assertEquals("1", text(host, R.id.collectionCountView));
		assertEquals("1", text(host, R.id.draftCountView));
		assertEquals("我的视频", text(host, R.id.title_center));

		int[][] pages = { { R.id.home_record_btn2, R.id.home_record_myalbum_litview },
				{ R.id.home_record_btn3, R.id.home_record_mycollection_litview },
				{ R.id.home_record_btn4, R.id.home_record_mydraft_litview },
				{ R.id.home_record_btn1, R.id.home_record_myrecord_litview } };
		String[] titles = { "我的合集", "我的收藏", "草稿箱", "我的视频" };
		for (int i = 0; i < pages.length; i++) {
			host.findViewById(pages[i][0]).performClick();
			assertEquals(titles[i], text(host, R.id.title_center));
			assertTrue(host.findViewById(pages[i][0]).isSelected());
			assertTrue(host.findViewById(pages[i][1]).isShown());
			// (i + 3) % 4 is the page shown before the click. For i = 0, that is the videos page,
			// which must now be hidden.
			assertFalse(host.findViewById(pages[(i + 3) % 4][1]).isShown());
		}

		// a guest who logs in through the tab's record gate sees the counts and the videos at once
		TestBackend.settle();
		CnApplication.getInstance().doLogout();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.navBtn2).performClick();
		View tab = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			tab = f instanceof RecordFragment ? f.getView() : tab;
		// The guest taps the title's left button on the Record tab, which starts the login screen
		// for a result.
		tab.findViewById(R.id.title_left).performClick();
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		TestBackend.login(me);
		// The login is completed on the backend before RESULT_OK comes back, so the tab reloads
		// without being reopened.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		TextView count = (TextView) tab.findViewById(R.id.recordCountView);
		GridView videos = ((PullToRefreshStickyGridHeadersGridView) tab.findViewById(R.id.home_record_myrecord_litview))
				.getRefreshableView();
		waitFor(() -> "2".equals(count.getText().toString()) && videos.getCount() > 0);
		TestBackend.settle();
	}

	/** V6: my videos under a header per day, a tap plays one, pull-down reloads, pull-up reaches the end. */
	@Test
	public void myVideosByDayPlayReloadAndPageEnd() throws Exception {
		// Moving this video's creation time back one day puts it under yesterday's header.
		int old = upload("昨天的视频");
		video(old).createTime -= 24 * 3600 * 1000L;
		int today = upload("今天的视频");
		FragmentActivity host = host(new RecordFragment());
		GridView grid = grid(host, R.id.home_record_myrecord_litview);
		waitFor(() -> grid.getCount() > 0);
		// a header row of three cells, the row of today's video, the next header row, yesterday's video
		assertEquals(10, grid.getCount());
		// Header cells report item id -1.
		assertEquals(-1, grid.getItemIdAtPosition(0));
		View header = grid.getAdapter().getView(0, null, grid);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				((TextView) header.findViewById(R.id.titleView)).getText().toString());
		assertEquals(3, position(grid, "今天的视频"));
		assertEquals(9, position(grid, "昨天的视频"));

		tap(grid, 3);
		assertEquals(video(today).videoUrl(), started(host, VideoPlayerActivity.class).getStringExtra("videoUrl"));

		upload("新视频");
		pull(host.findViewById(R.id.home_record_myrecord_litview), true);
		// The new video shares today's row of three, so the count stays 10.
		waitFor(() -> "新视频".equals(((Record) grid.getItemAtPosition(3)).getTitle()));
		assertEquals(10, grid.getCount());
		pull(host.findViewById(R.id.home_record_myrecord_litview), false);
		// Pulling past the last page adds nothing and shows the end toast.
		waitForToast("没有更多数据了");
		assertEquals(10, grid.getCount());
	}

	/** V7: "修改" opens the edit screen for the video; the saved title and privacy reach the server and the list. */
	@Test
	public void editsAVideo() throws Exception {
		int id = upload("侧手翻");
		FragmentActivity host = host(new RecordFragment());
		GridView grid = grid(host, R.id.home_record_myrecord_litview);
		waitFor(() -> grid.getCount() > 0);
		menu(grid, position(grid, "侧手翻"), "修改");
		Intent edit = shadowOf(host).getNextStartedActivityForResult().intent;
		VideoUpdateActivity update = Robolectric.buildActivity(VideoUpdateActivity.class, edit).setup().get();
		waitFor(() -> "侧手翻".equals(text(update, R.id.contentView)));
		((EditText) update.findViewById(R.id.contentView)).setText("侧手翻 第二次");
		((Switch) update.findViewById(R.id.privateSwitch)).setChecked(true);
		update.findViewById(R.id.submitBtn).performClick();
		waitForToast("修改成功");
		assertEquals("侧手翻 第二次", video(id).title);
		// Title and privacy are checked on the server record before the list is refreshed.
		assertTrue(video(id).isPrivate);

		// Returning RESULT_OK to the tab makes it reload the grid.
		shadowOf(host).receiveResult(edit, Activity.RESULT_OK, null);
		waitFor(() -> grid.getCount() > 0 && "侧手翻 第二次".equals(((Record) grid.getItemAtPosition(3)).getTitle()));
	}

	/** V8: "删除" deletes the video on the server; the count and the list follow. */
	@Test
	public void deletesAVideo() throws Exception {
		int id = upload("倒立");
		upload("俯卧撑");
		FragmentActivity host = host(new RecordFragment());
		GridView grid = grid(host, R.id.home_record_myrecord_litview);
		// Five cells: a header row of three plus one unpadded row with both videos.
		waitFor(() -> grid.getCount() == 5);
		menu(grid, position(grid, "倒立"), "删除");
		// Afterwards only one video remains, so there is a header row plus one cell.
		waitFor(() -> "1".equals(text(host, R.id.recordCountView)) && grid.getCount() == 4);
		assertNull(video(id));
	}

	/** V9: my drafts only; "编辑上传" opens the post screen with the draft and its album, "删除" removes the row. */
	@Test
	public void listsEditsAndDeletesMyDrafts() throws Exception {
		Draft mine = draft(me.id, "我的草稿");
		mine.setAlbumId(album("晨练"));
		mine.setAlbumTitle("晨练");
		mine.setThumbnailPath(null);
		mine.save();
		// Another user's draft must not be listed.
		draft(me.id + 1000, "别人的草稿");
		FragmentActivity host = host(new RecordFragment());
		host.findViewById(R.id.home_record_btn4).performClick();
		GridView grid = grid(host, R.id.home_record_mydraft_litview);
		waitFor(() -> grid.getCount() > 0);
		// Four cells: a header row of three plus the logged-in user's one draft.
		assertEquals(4, grid.getCount());
		int position = position(grid, "我的草稿");
		// a draft without a thumbnail draws its cell and opens on the post screen without one
		assertEquals(null, ((ImageView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.thumbnailView)).getDrawable());

		menu(grid, position, "编辑上传");
		Intent post = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(VideoPostActivity.class.getName(), post.getComponent().getClassName());
		// actionType 2 opens the post screen with the draft; the album title comes from the draft.
		assertEquals(2, post.getIntExtra("actionType", 0));
		assertEquals(mine.getId(), ((Draft) post.getSerializableExtra("draftItem")).getId());
		VideoPostActivity edit = Robolectric.buildActivity(VideoPostActivity.class, post).setup().get();
		assertEquals("晨练", text(edit, R.id.albumSelectorText));

		menu(grid, position, "删除");
		// Deleting removes the row, drops the count to 0 and removes the saved draft.
		waitFor(() -> grid.getCount() == 0 && "0".equals(text(host, R.id.draftCountView)));
		assertEquals(0, DataSupport.where("userId=?", "" + me.id).count(Draft.class));
	}

	// ---- albums ----

	/** A1, A3: my albums with their covers and the add tile; a tap opens the album with its videos only. */
	@Test
	public void browsesAlbumsAndOpensOne() throws Exception {
		int gym = album("体操");
		int inAlbum = upload("前滚翻", gym);
		upload("不在合集里");
		FragmentActivity host = host(new RecordFragment());
		host.findViewById(R.id.home_record_btn2).performClick();
		GridView albums = ((PullToRefreshGridView) host.findViewById(R.id.home_record_myalbum_litview)).getRefreshableView();
		// Two items: the one album plus the add tile, which carries album id -1.
		waitFor(() -> albums.getCount() == 2);
		Album first = (Album) albums.getItemAtPosition(0);
		assertEquals("体操", first.getAlbumTitle());
		// The album's cover is the image of the video placed in it.
		assertEquals(video(inAlbum).imageUrl(), first.getImageList().get(0));
		assertEquals(-1, ((Album) albums.getItemAtPosition(1)).getAlbumId());
		// an album of five videos shows the first four covers
		Album five = new Album();
		five.getImageList().addAll(Collections.nCopies(5, first.getImageList().get(0)));
		MyAlbumListViewAdapter covers = new MyAlbumListViewAdapter(host, 100, 130);
		covers.addItem(five);
		// An album of five covers draws a tile with one child under itemContainer and a fourth
		// cover view.
		View tile = covers.getView(0, null, albums);
		assertEquals(1, ((ViewGroup) tile.findViewById(R.id.itemContainer)).getChildCount());
		assertTrue(tile.findViewById(R.id.avatarView4) != null);

		tap(albums, 0);
		ShowAlbumActivity show = Robolectric.buildActivity(ShowAlbumActivity.class, started(host, ShowAlbumActivity.class))
				.setup().get();
		assertEquals("体操", text(show, R.id.title_center));
		GridView grid = grid(show, R.id.home_record_myrecord_litview);
		waitFor(() -> grid.getCount() > 0);
		// The album grid holds a header row of three plus its one video; the video outside the
		// album is absent.
		assertEquals(4, grid.getCount());
		tap(grid, position(grid, "前滚翻"));
		assertEquals(video(inAlbum).videoUrl(), started(show, VideoPlayerActivity.class).getStringExtra("videoUrl"));

		// a video edited from the album ("修改") shows its new title when the edit screen returns
		menu(grid, position(grid, "前滚翻"), "修改");
		Intent edit = shadowOf(show).getNextStartedActivityForResult().intent;
		// The title is changed directly on the server; returning RESULT_OK makes the album screen
		// reload.
		video(inAlbum).title = "后滚翻";
		shadowOf(show).receiveResult(edit, Activity.RESULT_OK, null);
		waitFor(() -> "后滚翻".equals(((Record) grid.getItemAtPosition(3)).getTitle()));
	}

	/** A2: the add tile names a new album, then the videos picked in the video picker are added to it. */
	@Test
	public void createsAnAlbumAndAddsPickedVideos() throws Exception {
		int a = upload("跳高"), b = upload("跳远");
		FragmentActivity host = host(new RecordFragment());
		host.findViewById(R.id.home_record_btn2).performClick();
		GridView albums = ((PullToRefreshGridView) host.findViewById(R.id.home_record_myalbum_litview)).getRefreshableView();
		// With no albums only the add tile is shown, and tapping it asks for a name.
		waitFor(() -> albums.getCount() == 1);
		tap(albums, 0);
		answerDialog("田赛");
		waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		VideoSelectorActivity selector = Robolectric.buildActivity(VideoSelectorActivity.class, pick).setup().get();
		GridView videos = ((PullToRefreshGridView) selector.findViewById(R.id.videoListView)).getRefreshableView();
		waitFor(() -> videos.getCount() == 2);
		for (int i = 0; i < 2; i++)
			videos.getAdapter().getView(i, null, videos).findViewById(R.id.videoView).performClick();
		selector.findViewById(R.id.title_right).performClick();

		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		// Both picked videos end up in the same newly created album.
		waitFor(() -> video(a).albumId > 0 && video(b).albumId == video(a).albumId);
		assertEquals("田赛", VideoActions.ownAlbum(me, video(a).albumId).title);
		waitFor(() -> "1".equals(text(host, R.id.albumCountView)) && albums.getCount() == 2);
	}

	// ---- collections ----

	/** A5, A8: my collections under their album's header, a tap plays one, "删除" removes one. */
	@Test
	public void browsesPlaysAndDeletesCollections() throws Exception {
		int kept = collect(upload("蝶泳"));
		int deleted = collect(upload("仰泳"));
		int albumId = new JSONObject(post("CollectionAlbum/insert", "title", "游泳").getData()).getInt("id");
		// Moves the kept collection into a collection album named "游泳", leaving the other one
		// under "默认".
		assertTrue(post("VideoCollection/update", "id", "" + kept, "title", "蝶泳", "album_id", "" + albumId).isSuccess());
		FragmentActivity host = host(new RecordFragment());
		host.findViewById(R.id.home_record_btn3).performClick();
		GridView grid = grid(host, R.id.home_record_mycollection_litview);
		waitFor(() -> grid.getCount() > 0);
		// Cells 0-2 are the "默认" header, 3-5 its row, 6-8 the "游泳" header and 9 the kept item.
		assertEquals(10, grid.getCount());
		assertEquals("默认", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.titleView)).getText());
		assertEquals("游泳", ((TextView) grid.getAdapter().getView(6, null, grid).findViewById(R.id.titleView)).getText());
		tap(grid, position(grid, "蝶泳"));
		assertTrue(started(host, VideoPlayerActivity.class).getStringExtra("videoUrl").endsWith(".mp4"));

		menu(grid, position(grid, "仰泳"), "删除");
		// Deleting the only item under "默认" leaves the "游泳" header row and its item: four cells.
		waitFor(() -> grid.getCount() == 4);
		for (RecordActions.Collection c : RecordActions.collections())
			assertTrue(c.id != deleted);
	}

	/** A9: "收藏视频" on a coach's video collects it; it then shows under my collections. */
	@Test
	public void collectsACoachsVideo() throws Exception {
		// The coach uploads the video while logged in, then the user logs back in to collect it.
		Account coach = TestBackend.login(2);
		upload("发球");
		TestBackend.login(me);
		CoachVideoListActivity videos = Robolectric.buildActivity(CoachVideoListActivity.class,
				new Intent().putExtra("com.cn.CoachVideoList.Coach", Coach.parseFromJSON(coach.toJSON()))).setup().get();
		GridView grid = grid(videos, R.id.videoListView);
		waitFor(() -> grid.getCount() > 0);
		menu(grid, position(grid, "发球"), "收藏视频");
		waitForToast("收藏成功");

		FragmentActivity host = host(new RecordFragment());
		waitFor(() -> "1".equals(text(host, R.id.collectionCountView)));
		host.findViewById(R.id.home_record_btn3).performClick();
		GridView mine = grid(host, R.id.home_record_mycollection_litview);
		waitFor(() -> mine.getCount() > 0);
		// position throws if the collected video is missing from the collections grid.
		position(mine, "发球");
	}

	// ---- share ----

	/** F3: "分享" opens the share dialog; WeChat gets the video's page, QQ answers through its stand-in. */
	@Test
	public void sharesAVideo() throws Exception {
		int id = upload("跳绳");
		FragmentActivity host = host(new RecordFragment());
		GridView grid = grid(host, R.id.home_record_myrecord_litview);
		waitFor(() -> grid.getCount() > 0);
		menu(grid, position(grid, "跳绳"), "分享");
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		// Choosing WeChat closes the dialog and logs the share under the WXAPI tag with scene 0
		// and the video's URL.
		assertTrue(clickText(share.getWindow().getDecorView(), "微信好友"));
		assertFalse(share.isShowing());
		String sent = ShadowLog.getLogsForTag("WXAPI").get(0).msg;
		assertTrue(sent, sent.contains("scene=0 url=" + video(id).videoUrl()));

		menu(grid, position(grid, "跳绳"), "分享");
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "QQ"));
		// Choosing QQ ends with the not-installed toast.
		waitForToast("未安装QQ，无法分享");
	}

	private int collect(int videoId) {
		assertTrue(post("Video/favor", "vid", "" + videoId).isSuccess());
		// Returns the id of the newest collection, which Video/favor appends.
		return RecordActions.collections().get(RecordActions.collections().size() - 1).id;
	}

	/** A6, A7: retitle a collection item and move it to a collection album made, renamed and picked in the album picker. */
	@Test
	public void retitlesAndMovesACollectionItemToAManagedAlbum() throws Exception {
		int collectionId = collect(upload("蛙泳"));
		FragmentActivity host = host(new RecordFragment());
		host.findViewById(R.id.home_record_btn3).performClick();
		GridView grid = grid(host, R.id.home_record_mycollection_litview);
		waitFor(() -> grid.getCount() > 0);
		menu(grid, position(grid, "蛙泳"), "移到合集");
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		CollectionUpdateActivity update = Robolectric.buildActivity(CollectionUpdateActivity.class, intent).setup().get();
		assertEquals("蛙泳", text(update, R.id.contentView));

		// The album selector opens the collection-album picker for a result.
		update.findViewById(R.id.albumSelector).performClick();
		Intent pick = shadowOf(update).getNextStartedActivityForResult().intent;
		CollectionAlbumSelectorActivity picker = Robolectric.buildActivity(CollectionAlbumSelectorActivity.class, pick)
				.setup().get();
		ListView list = ((PullToRefreshSwipeMenuListView) picker.findViewById(R.id.albumListView)).getRefreshableView();
		// The title bar's right button asks for a name and creates the album.
		picker.findViewById(R.id.title_right).performClick();
		answerDialog("泳姿");
		waitFor(() -> list.getCount() == 1);
		// the swipe menu's first button renames the album
		View row = list.getAdapter().getView(0, null, list);
		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
		answerDialog("自由泳");
		waitFor(() -> "自由泳".equals(((CollectionAlbum) list.getItemAtPosition(0)).getAlbumTitle()));
		// Picking the row ends the picker with the album as its result.
		list.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		shadowOf(update).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("自由泳", text(update, R.id.albumSelectorText));

		((EditText) update.findViewById(R.id.contentView)).setText("蛙泳 分解动作");
		update.findViewById(R.id.submitBtn).performClick();
		waitForToast("修改成功");
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		// The same collection item keeps its id and receives the new title.
		RecordActions.Collection saved = RecordActions.collections().get(RecordActions.collections().size() - 1);
		assertEquals(collectionId, saved.id);
		assertEquals("蛙泳 分解动作", saved.title);
		// The collection listing's first entry now carries the album's new name.
		assertEquals("自由泳", new JSONArray(post("VideoRecord/collection").getData()).getJSONObject(0).getString("title"));
	}
}
