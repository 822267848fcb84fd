/*
 * Exercises the coach-side screens under Robolectric against the in-process backend. It covers
 * searching coaches by category with paging, a coach's profile with its ratings and the
 * paid-question and apply flows, the request-and-accept round trip, and the video and rating
 * lists. Data are prepared through TestBackend accounts, direct edits of Account fields, and
 * actions posted as the logged-in user through the app's HttpHelper. Screens are then built and
 * polled with waitFor until their worker threads' replies have been handled.
 */
package com.cn.ui;

import static com.cn.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.CoachActions;
import com.cn.backend.QaActions;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.model.Category;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.Evaluation;
import com.cn.model.Record;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoachJobsTest {

	/** Pulls the list up past its end and lets go, as a finger does. */
	static void pullUp(View ptr) {
		// Sends one gesture at x 20 moving from y 900 up to 100. All events share the down time t
		// and are 20 ms apart, and the 800-pixel drag past the end lets the list load its next
		// page.
		long t = SystemClock.uptimeMillis();
		float[] ys = { 900, 700, 300, 100 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 20, ys[i], 0));
	}

	/** Waits until the app's worker threads have sent their replies, which stay queued until the main looper idles. */
	static void sent() throws InterruptedException {
		// Threads that have already ended return from join at once. After this loop, replies are
		// queued but not yet handled, so the test can act before they land.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("com.cn."))
				t.join(10000);
	}

	/**
	 * The nickname is name plus id, so it is unique: id 17 gives "王教练17". The category goes into
	 * extra under category_id.
	 */
	static Account coach(String name, int categoryId) throws Exception {
		Account a = TestBackend.account(2);
		a.nickname = name + a.id;
		a.extra.put("category_id", categoryId);
		return a;
	}

	/** The user names of the coaches a list shows. */
	static List<String> coachNames(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((Coach) adapter.getItem(i)).getUserName());
		return names;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Sends an action as the logged-in user does, through the app's own client; returns the reply's data. */
	static String post(String action, String... fields) {
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction(action, paras);
		for (int i = 0; i < fields.length; i += 2)
			paras.put(fields[i], fields[i + 1]);
		CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
		assertTrue(msg.getMsg(), msg.isSuccess());
		return msg.getData();
	}

	static void loginAs(Account a) throws Exception {
		CnApplication.getInstance().doLogout();
		TestBackend.login(a);
	}

	/** Taps the first video of a sticky-grid screen; returns the address the player was started with. */
	static String playFirstVideo(Activity a) throws Exception {
		// The grid's adapter mixes Record items with other entries. The helper therefore waits for
		// more than one item and then steps forward to the first Record.
		AdapterView<?> grid = (AdapterView<?>) ((PullToRefreshBase<?>) a.findViewById(R.id.videoListView)).getRefreshableView();
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
		int cell = 0;
		while (!(grid.getAdapter().getItem(cell) instanceof Record))
			cell++;
		grid.performItemClick(null, cell, grid.getAdapter().getItemId(cell));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("videoUrl");
	}

	/** S1: the categories, the coaches of one category, the end of the pages, a row opens the coach. */
	@Test
	public void searchCoachesByCategory() throws Exception {
		// One coach in category 2 and one in category 3. Which names appear shows which category
		// the list holds.
		Account football = coach("足球教练", 2), tennis = coach("网球教练", 3);
		SearchCoachActivity activity = Robolectric.buildActivity(SearchCoachActivity.class).setup().get();
		LinearLayout categories = (LinearLayout) activity.findViewById(R.id.coachCategoryListView);
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) activity.findViewById(R.id.coachListView);
		AdapterView<?> list = (AdapterView<?>) ptr.getRefreshableView();
		// The first load is unfiltered, so both coaches appear.
		waitFor(() -> coachNames(list).contains(tennis.nickname));
		assertTrue(coachNames(list).contains(football.nickname));

		View footballView = null, tennisView = null;
		// The category views are told apart by the Category stored in each view's tag.
		for (int i = 0; i < categories.getChildCount(); i++)
			if (((Category) categories.getChildAt(i).getTag()).getCategoryId() == 2)
				footballView = categories.getChildAt(i);
			else if (((Category) categories.getChildAt(i).getTag()).getCategoryId() == 3)
				tennisView = categories.getChildAt(i);
		footballView.performClick();
		waitFor(() -> !coachNames(list).contains(tennis.nickname));
		assertTrue(coachNames(list).contains(football.nickname));

		// replies are judged by the page and category they were asked for: another category's page is dropped...
		int toasts = ShadowToast.shownToastCount();
		// This asks for page 2 of category 2. sent() makes sure its reply is already queued before
		// the category-3 click, so the reply is handled after the category has changed.
		pullUp(ptr);
		sent();
		tennisView.performClick();
		TestBackend.settle();
		// The toast count is unchanged, so the dropped page did not show the end-of-data toast
		// either.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(coachNames(list).contains(tennis.nickname));
		assertFalse(coachNames(list).contains(football.nickname));
		// ...and a first page replaces the list although the next page was asked for before it came
		footballView.performClick();
		// The category-2 first page is queued before the pull-up asks for page 2. Category 2 fits
		// on one page, so page 2 ends with the end-of-data toast.
		sent();
		pullUp(ptr);
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		TestBackend.settle();
		assertFalse(coachNames(list).contains(tennis.nickname));
		int row = coachNames(list).indexOf(football.nickname);
		// The row index serves as both the position and the id.
		list.performItemClick(null, row, row);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CoachInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(football.id, next.getIntExtra("com.cn.model.user.id", 0));
	}

	/**
	 * S2 and Q2: the profile and its avatar, a rating with its student's avatar, the paid question, and a
	 * non-student's request to the coach.
	 */
	@Test
	public void coachProfileAskAndApply() throws Exception {
		// A price of 25.5 must show with two decimals. The coach's avatar is 6 px wide and the
		// rater's 3 px, so the width shows which picture was loaded.
		Account coach = coach("王教练", 6);
		coach.extra.put("price", 25.5);
		coach.avatar = TestBackend.picture("avatar/" + coach.id + ".png", 6);
		Account rater = TestBackend.login(1);
		rater.avatar = TestBackend.picture("avatar/" + rater.id + ".png", 3);
		// payCreate returns faq_id. The backend is then told that trade "FAQ"+id succeeded, and
		// the question is closed and rated 5, which gives the coach exactly one rating.
		String faq = new JSONObject(post("Faq/payCreate", "content", "怎么发力", "relatedVideos", "", "coach_uid", "" + coach.id)).getString("faq_id");
		QaActions.paymentNotice("FAQ" + faq, "TRADE_SUCCESS");
		post("Faq/close", "faqId", faq);
		post("Faq/rating", "faqId", faq, "rating", "5", "content", "讲得好");
		CoachInfoActivity activity = Robolectric.buildActivity(CoachInfoActivity.class,
				new Intent().putExtra("com.cn.model.user.id", coach.id)).setup().get();
		// The profile loads on a worker thread, so the test waits until the price text is filled
		// in.
		waitFor(() -> text(activity, R.id.matchPriceView).length() > 0);
		assertEquals("￥25.50/次", text(activity, R.id.matchPriceView));
		assertEquals(coach.nickname, text(activity, R.id.nameView));
		LinearLayout ratings = (LinearLayout) activity.findViewById(R.id.evaluationListView);
		waitFor(() -> ratings.getChildCount() == 1);
		ImageView raterAvatar = (ImageView) ratings.getChildAt(0).findViewById(R.id.avatarView);
		// A width of 3 proves the row shows the rater's avatar and not the coach's.
		waitFor(() -> raterAvatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) raterAvatar.getDrawable()).getBitmap().getWidth() == 3);

		// Tapping the avatar opens an AvatarDialog, and tapping its image closes it again.
		activity.findViewById(R.id.avatarView).performClick();
		Dialog avatar = ShadowDialog.getLatestDialog();
		assertTrue(avatar instanceof AvatarDialog && avatar.isShowing());
		avatar.findViewById(R.id.avatarView).performClick();
		assertFalse(avatar.isShowing());

		activity.findViewById(R.id.matchAskBtn).performClick();
		// matchAskBtn first shows a confirm dialog; its okBtn starts AskActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		assertEquals(AskActivity.class.getName(), nextStarted(activity));

		// The rater is not this coach's student, so this button offers to apply. After confirming,
		// the request is sent but not accepted, so isStudent stays false.
		activity.findViewById(R.id.studentAskBtn).performClick();
		// the progress dialog is an AlertDialog too: wait for the apply dialog
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "申请已发送，请等待教练同意".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(CoachActions.isStudent(CnApplication.getInstance().getCurrentUser().getUserId(), coach.id));
	}

	/** R2, R3, R5, R1 and Q2: a request, its acceptance, then each side's list holds the other. */
	@Test
	public void applyAcceptAndBothLists() throws Exception {
		Account coach = coach("张教练", 1), student = TestBackend.login(1);
		// actionType 1 with coachId is the same pair CaptureActivity sends for a coach's code.
		AddCoachActivity add = Robolectric.buildActivity(AddCoachActivity.class,
				new Intent().putExtra("coachId", coach.id).putExtra("actionType", 1)).setup().get();
		waitFor(() -> text(add, R.id.nameView).equals(coach.nickname));
		add.findViewById(R.id.submitBtn).performClick();
		waitFor(add::isFinishing);

		// The coach logs in to accept the logged-in student's request.
		loginAs(coach);
		AgreeStudentActivity agree = Robolectric.buildActivity(AgreeStudentActivity.class,
				new Intent().putExtra("userId", student.id)).setup().get();
		waitFor(() -> text(agree, R.id.nameView).equals(student.nickname));
		agree.findViewById(R.id.submitBtn).performClick();
		waitFor(agree::isFinishing);
		assertEquals("已同意TA成为你的学员", ShadowToast.getTextOfLatestToast());

		MyStudentActivity students = Robolectric.buildActivity(MyStudentActivity.class).setup().get();
		AdapterView<?> studentList = (AdapterView<?>) ((PullToRefreshBase<?>) students.findViewById(R.id.myCoachListView)).getRefreshableView();
		// The coach's student list holds exactly the one accepted student.
		waitFor(() -> studentList.getAdapter().getCount() == 1);
		assertEquals(student.nickname, ((User) studentList.getAdapter().getItem(0)).getNickName());

		loginAs(student);
		MyCoachActivity coaches = Robolectric.buildActivity(MyCoachActivity.class).setup().get();
		AdapterView<?> coachList = (AdapterView<?>) ((PullToRefreshBase<?>) coaches.findViewById(R.id.myCoachListView)).getRefreshableView();
		waitFor(() -> coachNames(coachList).contains(coach.nickname));
		coachList.performItemClick(null, 0, 0);
		assertEquals(CoachInfoActivity.class.getName(), nextStarted(coaches));

		CoachInfoActivity info = Robolectric.buildActivity(CoachInfoActivity.class,
				new Intent().putExtra("com.cn.model.user.id", coach.id)).setup().get();
		waitFor(() -> text(info, R.id.nameView).equals(coach.nickname));
		// Now that the student is accepted, this button leads to AskActivity with no apply dialog.
		// The start may wait for a server reply, so the test polls for it.
		info.findViewById(R.id.studentAskBtn).performClick();
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		assertEquals(AskActivity.class.getName(), nextStarted(info));
	}

	/** S3, S4 and R4: a coach's videos and ratings, and a student's videos. */
	@Test
	public void videosAndEvaluations() throws Exception {
		Account coach = coach("赵教练", 4), student = TestBackend.account(1);
		loginAs(coach);
		// The coach uploads a public video and adds the student directly. The student then uploads
		// a video, asks a free question (type 0), closes it and rates it.
		post("Video/upload", "title", "发球", "is_private", "0", "duration", "12");
		post("CoachStudent/add", "uid", "" + student.id);
		loginAs(student);
		post("Video/upload", "title", "接发球", "is_private", "0", "duration", "9");
		String faq = new JSONObject(post("Faq/create", "content", "怎么发球", "coach_uid", "" + coach.id, "type", "0")).getString("faq_id");
		post("Faq/close", "faqId", faq);
		post("Faq/rating", "faqId", faq, "rating", "5", "content", "讲得很清楚");
		// A Coach built from the account's JSON, which is passed as the extra each list screen
		// reads.
		Coach c = Coach.parseFromJSON(coach.toJSON());

		CoachEvaluationListActivity ratings = Robolectric.buildActivity(CoachEvaluationListActivity.class,
				new Intent().putExtra(CoachEvaluationListActivity.COACH_KEY, c)).setup().get();
		AdapterView<?> list = (AdapterView<?>) ((PullToRefreshBase<?>) ratings.findViewById(R.id.evaluationListView)).getRefreshableView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("讲得很清楚", ((Evaluation) list.getAdapter().getItem(0)).getContent());

		CoachVideoListActivity coachVideos = Robolectric.buildActivity(CoachVideoListActivity.class,
				new Intent().putExtra("com.cn.CoachVideoList.Coach", c)).setup().get();
		// The address holds video/<uid>/, which shows that each list plays its own owner's video.
		assertTrue(playFirstVideo(coachVideos).contains("video/" + coach.id + "/"));
		StudentVideoListActivity studentVideos = Robolectric.buildActivity(StudentVideoListActivity.class,
				new Intent().putExtra("com.cn.CoachVideoList.Student", User.parseFromJSON(student.toJSON()))).setup().get();
		assertTrue(playFirstVideo(studentVideos).contains("video/" + student.id + "/"));
	}
}
