package com.cn.ui;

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
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.RecordActions;
import com.cn.backend.VideoActions;
import com.cn.beldelix.Globals;
import com.cn.beldelix.HttpHelper;
import com.cn.jalnenex.CnMessage;
import com.cn.jalnenex.Collection;
import com.cn.jalnenex.CollectionAlbum;
import com.cn.jalnenex.UrlConfig;
import com.cn.ui.controls.PullToRefreshSwipeMenuListView;
import com.cn.ui.stickygridheaders.PullToRefreshStickyGridHeadersGridView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Record tab's jobs (N6, V6-V9, A1-A3, A5-A9, F3) through the screens against the backend. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
	private Account me;

	@Before
	public void logIn() throws Exception {
		me = TestBackend.login(1);
	}

	// ---- helpers ----

	/** Posts an action as the logged-in user, the way the screens do. */
	private static CnMessage post(String action, String... params) {
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction(action, paras);
		for (int i = 0; i < params.length; i += 2)
			paras.put(params[i], params[i + 1]);
		return HttpHelper.postData(UrlConfig.HTTP, paras);
	}

	/** A video uploaded by the logged-in user (Video/upload); its id. */
	private static int upload(String title) {
		assertTrue(post("Video/upload", "title", title, "album_id", "0", "category_id", "0", "is_private", "0",
				"duration", "75").isSuccess());
		return VideoActions.videos().get(VideoActions.videos().size() - 1).id;
	}

	private static VideoActions.Video video(int id) {
		for (VideoActions.Video v : VideoActions.videos())
			if (v.id == id)
				return v;
		return null;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			assertTrue("no reply in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** RecordFragment in a FragmentActivity, as the main screen holds its tabs. */
	private static FragmentActivity host(android.support.v4.app.Fragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The grid inside a pull-to-refresh sticky-header grid. */
	private static GridView grid(View root, int id) {
		return ((PullToRefreshStickyGridHeadersGridView) root.findViewById(id)).getRefreshableView();
	}

	/** The grid position of the item with this title (Record, Collection or Draft). */
	private static int position(GridView grid, String title) throws Exception {
		for (int i = 0; i < grid.getCount(); i++) {
			Object item = grid.getItemAtPosition(i);
			if (item != null && title.equals(item.getClass().getMethod("getTitle").invoke(item)))
				return i;
		}
		throw new AssertionError("no item " + title);
	}

	private static void tap(GridView grid, int position) {
		grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
	}

	/** Long-presses the grid cell and picks the entry of the context menu that opens. */
	private static void menu(GridView grid, int position, String entry) {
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
		long t = SystemClock.uptimeMillis();
		float from = down ? 100 : 500, to = down ? 500 : 100;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { from, from + (to - from) / 10, to, to };
		for (int i = 0; i < actions.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 20, ys[i], 0));
	}

	/** Clicks the nearest clickable holder of the text view showing this text. */
	private static boolean clickText(View view, String text) {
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

	// ---- collections ----

	private int collect(int videoId) {
		assertTrue(post("Video/favor", "vid", "" + videoId).isSuccess());
		return RecordActions.collections().get(RecordActions.collections().size() - 1).id;
	}

	/** A6, A7: retitle a collection item and move it to a collection album made, renamed and picked in the album picker. */
	@Test
	public void retitlesAndMovesACollectionItemToAManagedAlbum() throws Exception {
		int collectionId = collect(upload("蛙泳"));
		JSONObject item = new JSONArray(post("VideoRecord/collection").getData()).getJSONObject(0)
				.getJSONArray("videos").getJSONObject(0);
		Intent intent = new Intent().putExtra("collectionItem", Collection.parseFromJSON(item));
		CollectionUpdateActivity update = Robolectric.buildActivity(CollectionUpdateActivity.class, intent).setup().get();
		assertEquals("蛙泳", text(update.getWindow().getDecorView(), R.id.contentView));

		update.findViewById(R.id.albumSelector).performClick();
		Intent pick = shadowOf(update).getNextStartedActivityForResult().intent;
		CollectionAlbumSelectorActivity picker = Robolectric.buildActivity(CollectionAlbumSelectorActivity.class, pick)
				.setup().get();
		ListView list = ((PullToRefreshSwipeMenuListView) picker.findViewById(R.id.albumListView)).getRefreshableView();
		picker.findViewById(R.id.title_right).performClick();
		answerDialog("泳姿");
		waitFor(() -> list.getCount() == 1);
		// the swipe menu's first button renames the album
		View row = list.getAdapter().getView(0, null, list);
		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
		answerDialog("自由泳");
		waitFor(() -> "自由泳".equals(((CollectionAlbum) list.getItemAtPosition(0)).getAlbumTitle()));
		list.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		shadowOf(update).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("自由泳", text(update.getWindow().getDecorView(), R.id.albumSelectorText));

		((EditText) update.findViewById(R.id.contentView)).setText("蛙泳 分解动作");
		update.findViewById(R.id.submitBtn).performClick();
		waitForToast("修改成功");
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
		RecordActions.Collection saved = RecordActions.collections().get(RecordActions.collections().size() - 1);
		assertEquals(collectionId, saved.id);
		assertEquals("蛙泳 分解动作", saved.title);
		assertEquals("自由泳", new JSONArray(post("VideoRecord/collection").getData()).getJSONObject(0).getString("title"));
	}
}
