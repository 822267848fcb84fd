/*
 * Drives the question-and-answer screens under Robolectric against TestBackend. Each test logs in,
 * then seeds questions in one of two ways: by posting actions through the same HttpHelper path the
 * screens use, or by editing QaActions records directly. It then builds an activity, clicks its
 * views and polls with waitFor until the background requests land. Assertions cover both what the
 * screens show (texts, toasts, started intents, request codes) and what the backend then holds
 * (status, replies, rating). The shared helpers replies and reply assume the reply list carries
 * one header row at adapter position 0.
 */
package com.cn.ui;

import static com.cn.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cn.CnApplication;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.QaActions;
import com.cn.backend.VideoActions;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.Question;
import com.cn.model.Reply;
import com.cn.model.TempOrder;
import com.cn.model.UrlConfig;
import com.cn.model.Video;
import com.cn.ui.controls.FlowLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Q&A jobs (Q1, Q3-Q10) through their screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class QaJobsTest {

	/**
	 * Only the latest toast is compared, so a toast with the same text shown earlier already
	 * satisfies the wait.
	 */
	private static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Posts an action as the logged-in user, as the screens do. */
	private static JSONObject post(String action, String... kv) throws Exception {
		// Globals.putAction fills in the action entry first. The varargs are then read as
		// name/value pairs, so an odd count throws on the last name.
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction(action, paras);
		for (int i = 0; i < kv.length; i += 2)
			paras.put(kv[i], kv[i + 1]);
		CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
		// Fails the test with the server's own message as the assertion text.
		assertTrue(msg.getMsg(), msg.isSuccess());
		// Only object-shaped data is parsed; any other payload gives null, so callers that read a
		// field need an action that answers with an object.
		return msg.getData().startsWith("{") ? new JSONObject(msg.getData()) : null;
	}

	/** The logged-in student's question to the coach: unpaid, or paid and so open. */
	private static QaActions.Faq ask(Account coach, boolean paid) throws Exception {
		// The response must carry faq_id. The coach id goes out as a string parameter like every
		// other value.
		int id = post("Faq/payCreate", "content", "怎么发力？", "relatedVideos", "", "coach_uid", "" + coach.id)
				.getInt("faq_id");
		// Sends the same TRADE_SUCCESS notice that q3 and q4 send after paying; once it is
		// received the question reads as status 1.
		if (paid)
			QaActions.paymentNotice("FAQ" + id, "TRADE_SUCCESS");
		return QaActions.faq(id);
	}

	/** Today at 15:30, in milliseconds. */
	private static long afternoon() {
		// Only the hour and the minute are set, and seconds keep the current clock's value.
		// Callers therefore check just the trailing "15:30" of the shown time.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 15);
		c.set(Calendar.MINUTE, 30);
		return c.getTimeInMillis();
	}

	private static <T extends Activity> T open(Class<T> c, int faqId) {
		// setup() runs create, start and resume, so the screen's first fetch of the question is
		// already under way when this returns.
		return Robolectric.buildActivity(c, new Intent().putExtra("questionId", faqId)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int replies(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.replyListView)).getAdapter();
		// The count includes the header row. For example, 3 adapter items mean 2 replies, and a
		// list with no adapter yet counts as 0.
		return adapter == null ? 0 : adapter.getCount() - 1;
	}

	private static Reply reply(Activity a, int i) {
		// Reply i sits at adapter item i + 1, past the header row.
		return (Reply) ((ListView) a.findViewById(R.id.replyListView)).getAdapter().getItem(i + 1);
	}

	/** Taps a voice note: it loads off the main thread (the clock stands still), then plays. */
	private static void plays(View voice, String url, Object adapter) {
		// Registers the URL with a 10000 ms duration and a 3000 ms preparation delay, so the
		// player can only prepare once the looper advances.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 3000));
		long before = SystemClock.uptimeMillis();
		voice.performClick();
		assertEquals(before, SystemClock.uptimeMillis());
		// Three idle seconds on the paused main looper cover the preparation delay, letting the
		// prepared callback start playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The adapter keeps its player in a private field named "player", which is read by
		// reflection.
		MediaPlayer player = ReflectionHelpers.getField(adapter, "player");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void q1AsksMyCoachFreeAndAnotherCoachPaid() throws Exception {
		// The account from TestBackend.account(2) adds the student through CoachStudent/add while
		// logged in, which gives the student exactly one coach in the ask screen's list.
		Account mine = TestBackend.account(2);
		Account student = TestBackend.account(1);
		TestBackend.login(mine);
		post("CoachStudent/add", "uid", "" + student.id);
		TestBackend.login(student);

		AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
		waitFor(() -> ((ViewGroup) ask.findViewById(R.id.coachListView)).getChildCount() == 1);
		FlowLayout videos = (FlowLayout) ask.findViewById(R.id.videoList);
		// The first child of the video strip opens VideoSelectorActivity for a result.
		videos.getChildAt(0).performClick();
		IntentForResult picker = shadowOf(ask).getNextStartedActivityForResult();
		assertEquals(VideoSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
		ArrayList<Video> picked = new ArrayList<Video>();
		picked.add(new Video());
		picked.get(0).setVideoId(7);
		// Returns one picked video with id 7 under the extra the ask screen reads.
		shadowOf(ask).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("com.cn.model.video.list.selected", picked));
		((EditText) ask.findViewById(R.id.contentEdit)).setText("起跳总是不稳");
		ask.findViewById(R.id.submitBtn).performClick();
		// Asking one's own coach needs no payment: the screen finishes and opens the thread
		// directly with the new question id.
		waitFor(ask::isFinishing);
		Intent thread = shadowOf(ask).getNextStartedActivityForResult().intent;
		QaActions.Faq free = QaActions.faq(thread.getIntExtra("questionId", 0));
		assertEquals(QuestionTalkActivity.class.getName(), thread.getComponent().getClassName());
		// Status 1 and relatedVideos "7" show the question was created already open, carrying the
		// picked video id.
		assertEquals(1, free.status);
		assertEquals("7", free.relatedVideos);

		Account other = TestBackend.account(2);
		// The price set here is read by Coach.parseFromJSON and should reappear as the order's
		// payable.
		other.extra.put("price", 30.0);
		Intent withCoach = new Intent().putExtra("com.cn.model.coach", Coach.parseFromJSON(other.toJSON()))
				.putExtra("ServiceType", 1);
		// With a coach extra and ServiceType 1, submitting goes to the purchase screen instead of
		// creating a free question.
		AskActivity paid = Robolectric.buildActivity(AskActivity.class, withCoach).setup().get();
		((EditText) paid.findViewById(R.id.contentEdit)).setText("请点评我的动作");
		paid.findViewById(R.id.submitBtn).performClick();
		waitFor(() -> shadowOf(paid).peekNextStartedActivityForResult() != null);
		IntentForResult buy = shadowOf(paid).getNextStartedActivityForResult();
		// Request code 1013 is the purchase request; the TempOrder carries the price (30.0) and
		// the coach id.
		assertEquals(1013, buy.requestCode);
		TempOrder order = (TempOrder) buy.intent.getSerializableExtra("com.cn.BuyService.TempOrder_Key");
		assertEquals(30.0, order.getPayable(), 0.001);
		assertEquals(other.id, order.getCoachId());
	}

	@Test
	public void q3PaysOnlyWhenThePaymentSucceedsAndTheNoticeArrives() throws Exception {
		Account coach = TestBackend.account(2);
		TestBackend.login(1);
		// Price 10, pay 10 and discount 0 give the payable shown as "￥10.00".
		TempOrder order = TempOrder.parseFromJSON(new JSONObject("{title:'t',price:10,pay:10,discount:0}"));
		order.setContent("想提高耐力");
		order.setRelatedVideos("");
		order.setCoachId(coach.id);
		Intent intent = new Intent().putExtra("com.cn.BuyService.TempOrder_Key", order)
				.putExtra("com.cn.model.coach", Coach.parseFromJSON(coach.toJSON()));
		BuyServiceActivity buy = Robolectric.buildActivity(BuyServiceActivity.class, intent).setup().get();
		assertEquals("￥10.00", text(buy, R.id.payableView));

		// With no preset PayTask answer the payment fails and the failure toast shows.
		buy.findViewById(R.id.payBtn).performClick();
		waitForToast(Globals.getResourceString(R.string.pay_result_faile));
		// The question record already exists after the failed attempt, but it stays unpaid (status
		// 0).
		QaActions.Faq f = faqOf(coach);
		assertEquals(0, f.status);

		// A preset answer that the screen treats as success: it finishes with RESULT_OK.
		PayTask.setNextAnswerForTest("resultStatus={9000};memo={};result={success=\"true\"}");
		buy.findViewById(R.id.payBtn).performClick();
		waitFor(buy::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
		// A successful client-side payment alone leaves status 0; only the server notice on the
		// next line opens the question.
		assertEquals(0, f.status);
		assertTrue(QaActions.paymentNotice("FAQ" + f.id, "TRADE_SUCCESS"));
		Intent next = shadowOf(buy).getNextStartedActivity();
		assertEquals(f.id, next.getIntExtra("questionId", 0));
		QuestionTalkActivity talk = Robolectric.buildActivity(QuestionTalkActivity.class, next).setup().get();
		// "结束" in the title bar is the sign that an open thread has loaded. q6 to q8 wait on the
		// same text.
		waitFor(() -> "结束".equals(text(talk, R.id.title_right)));
	}

	/** The newest question to the coach. */
	private static QaActions.Faq faqOf(Account coach) {
		// Scans ids upward from 1 until faq(id) returns null, so ids must run without gaps. The
		// last match, the highest id for that coach, wins; the result is null if there is none.
		QaActions.Faq f = null;
		for (int id = 1; QaActions.faq(id) != null; id++)
			if (QaActions.faq(id).coach == coach.id)
				f = QaActions.faq(id);
		return f;
	}

	@Test
	public void q4ListsMyQuestionsAndOpensThemByStatus() throws Exception {
		Account coach = TestBackend.account(2);
		TestBackend.login(1);
		// The unpaid question is created first and the paid (open) one second.
		QaActions.Faq unpaid = ask(coach, false);
		QaActions.Faq open = ask(coach, true);

		QuestionListActivity list = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.questionListView)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() >= 2);
		// Click positions include the pull-to-refresh list's header rows, so data rows start at
		// this offset.
		int first = rows.getHeaderViewsCount();
		// The first data row is the open question; it opens the thread with request code 1021.
		rows.performItemClick(null, first, 0);
		IntentForResult talk = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(QuestionTalkActivity.class.getName(), talk.intent.getComponent().getClassName());
		assertEquals(open.id, talk.intent.getIntExtra("questionId", 0));
		assertEquals(1021, talk.requestCode);
		// The second row is the unpaid question, which goes to the purchase screen with the
		// question id under FAQID_KEY.
		rows.performItemClick(null, first + 1, 1);
		IntentForResult buy = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(BuyServiceActivity.class.getName(), buy.intent.getComponent().getClassName());
		assertEquals(unpaid.id, buy.intent.getIntExtra("com.cn.BuyService.FAQID_KEY", 0));

		// pulled past the end, then paid: the list reloads from its first page
		MoneyJobsTest.pullUp((PullToRefreshListView) list.findViewById(R.id.questionListView));
		waitForToast(Globals.getResourceString(R.string.no_data));
		// Paying and then returning RESULT_OK makes both first two rows status 1, which shows the
		// list was rebuilt from page one after the earlier pull past the end.
		QaActions.paymentNotice("FAQ" + unpaid.id, "TRADE_SUCCESS");
		shadowOf(list).receiveResult(buy.intent, Activity.RESULT_OK, null);
		waitFor(() -> ((Question) rows.getItemAtPosition(first)).getStatus() == 1
				&& ((Question) rows.getItemAtPosition(first + 1)).getStatus() == 1);
	}

	@Test
	public void q5StudentAndCoachTalkInTheThread() throws Exception {
		Account coach = TestBackend.account(2);
		Account student = TestBackend.login(1);
		QaActions.Faq f = ask(coach, true);
		// Setting the creation time directly makes the shown time end in "15:30".
		f.createTime = afternoon();

		// left while its first fetch is on its way: the late reply starts no more polling
		ActivityController<QuestionTalkActivity> left = Robolectric.buildActivity(QuestionTalkActivity.class,
				new Intent().putExtra("questionId", f.id)).setup();
		// The screen is destroyed while its first request is still outstanding.
		left.destroy();
		// Once settle lets the request finish, the destroyed screen's handler must hold no message
		// with what 1053.
		TestBackend.settle();
		assertFalse(ReflectionHelpers.<Handler>getField(left.get(), "handler").hasMessages(1053));

		QuestionTalkActivity talk = open(QuestionTalkActivity.class, f.id);
		waitFor(() -> "怎么发力？".equals(text(talk, R.id.contentView)));
		assertTrue(text(talk, R.id.timeView).endsWith("15:30"));
		((EditText) talk.findViewById(R.id.msg_et)).setText("补充：右膝有点疼");
		// The send button shows once text is typed.
		assertEquals(View.VISIBLE, talk.findViewById(R.id.send_btn).getVisibility());
		talk.findViewById(R.id.send_btn).performClick();
		waitForToast("发送成功");
		assertEquals("", text(talk, R.id.msg_et));

		// The coach opens the same thread and sees the student's one reply.
		TestBackend.login(coach);
		QuestionTalkActivity coachView = open(QuestionTalkActivity.class, f.id);
		waitFor(() -> replies(coachView) == 1);
		((EditText) coachView.findViewById(R.id.msg_et)).setText("先做热身再练");
		coachView.findViewById(R.id.send_btn).performClick();
		// Polls the backend record until the coach's reply is stored beside the student's.
		waitFor(() -> f.replies.size() == 2);

		TestBackend.login(student);
		// Back as the student, two idle seconds let the open thread refresh and pick up the
		// coach's reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> replies(talk) == 2);
		// The newest reply is at index 0, and its getFrom is 1.
		assertEquals("先做热身再练", reply(talk, 0).getContent());
		assertEquals(1, reply(talk, 0).getFrom());

		// a send that fails keeps the typed text
		post("Faq/close", "faqId", "" + f.id);
		((EditText) talk.findViewById(R.id.msg_et)).setText("还有一个问题");
		talk.findViewById(R.id.send_btn).performClick();
		waitForToast("问题已结束，不能回复");
		assertEquals("还有一个问题", text(talk, R.id.msg_et));
	}

	@Test
	public void q6SendsAPicture() throws Exception {
		TestBackend.login(1);
		QaActions.Faq f = ask(TestBackend.account(2), true);
		QuestionTalkActivity talk = open(QuestionTalkActivity.class, f.id);
		waitFor(() -> "结束".equals(text(talk, R.id.title_right)));

		// The camera button asks for a picture with request code 1015, and the bitmap comes back
		// under "data".
		talk.findViewById(R.id.camrea).performClick();
		IntentForResult pick = shadowOf(talk).getNextStartedActivityForResult();
		assertEquals(1015, pick.requestCode);
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(talk).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitForToast("发布成功");
		// Two idle seconds let the thread refresh, after which the picture appears as a reply of
		// type 1 stored under files/faq/.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> replies(talk) == 1);
		assertEquals(1, reply(talk, 0).getType());
		assertTrue(reply(talk, 0).getContent().startsWith(UrlConfig.HTTP + "files/faq/"));

		// an upload the storage refuses is not reported as sent
		TestBackend.server().files.refuseUploads = true;
		try {
			talk.findViewById(R.id.camrea).performClick();
			pick = shadowOf(talk).getNextStartedActivityForResult();
			shadowOf(talk).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
			waitForToast("发布失败");
		} finally {
			TestBackend.server().files.refuseUploads = false;
		}
	}

	@Test
	public void q7SendsAVoiceNoteButNotATooShortOne() throws Exception {
		TestBackend.login(1);
		QaActions.Faq f = ask(TestBackend.account(2), true);
		QuestionTalkActivity talk = open(QuestionTalkActivity.class, f.id);
		waitFor(() -> "结束".equals(text(talk, R.id.title_right)));
		// Switches the input to voice mode, which shows the press-to-talk panel.
		talk.findViewById(R.id.ib_chatmain_voice).performClick();
		View press = talk.findViewById(R.id.tv_chatmain_press_voice);
		assertEquals(View.VISIBLE, talk.findViewById(R.id.ll_chatmain_voice).getVisibility());

		// A down and an up at the same uptime make a recording too short to send.
		press.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		press.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertEquals(View.VISIBLE, talk.findViewById(R.id.voice_rcd_hint_tooshort).getVisibility());

		press.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals(View.VISIBLE, talk.findViewById(R.id.rcChat_popup).getVisibility());
		// Writes a small file at the recorder's output path so the release has a recording to
		// upload.
		try (FileOutputStream out = new FileOutputStream(shadowOf(talk.recorder).getOutputPath())) {
			out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
		}
		// A real three-second wait passes between the second press and its release.
		Thread.sleep(3000);
		press.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		waitForToast("发布成功");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> replies(talk) == 1);
		// The voice note is stored as type 2 with an .amr URL.
		assertEquals(2, reply(talk, 0).getType());
		assertTrue(reply(talk, 0).getVoiceUrl().endsWith(".amr"));
		ListView list = (ListView) talk.findViewById(R.id.replyListView);
		// Adapter position 1 is the first reply row; the first child of its strip is the voice
		// control.
		FlowLayout strip = (FlowLayout) list.getAdapter().getView(1, null, list).findViewById(R.id.videoListView);
		plays(strip.getChildAt(0), reply(talk, 0).getVoiceUrl(), ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
	}

	private static MotionEvent touch(int action) {
		// Down time and event time are both the current uptime; the point is (1, 1) with no meta
		// state.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
	}

	@Test
	public void q8ClosesTheQuestionAndOffersTheRating() throws Exception {
		TestBackend.login(1);
		QaActions.Faq f = ask(TestBackend.account(2), true);
		QuestionTalkActivity talk = open(QuestionTalkActivity.class, f.id);
		waitFor(() -> "结束".equals(text(talk, R.id.title_right)));
		// Tapping "结束" closes the question (status 2) and opens the rating screen with request
		// code 1020.
		talk.findViewById(R.id.title_right).performClick();
		waitFor(() -> shadowOf(talk).peekNextStartedActivityForResult() != null);
		IntentForResult rating = shadowOf(talk).getNextStartedActivityForResult();
		assertEquals(QuestionRoatingActivity.class.getName(), rating.intent.getComponent().getClassName());
		assertEquals(1020, rating.requestCode);
		assertEquals(2, f.status);
	}

	@Test
	public void q9RatesAClosedQuestion() throws Exception {
		Account coach = TestBackend.account(2);
		TestBackend.login(1);
		QaActions.Faq f = ask(coach, true);
		// The question is closed first, since the rating screen is opened for a closed question.
		post("Faq/close", "faqId", "" + f.id);

		QuestionRoatingActivity rate = open(QuestionRoatingActivity.class, f.id);
		// The shown amount "￥10.00" marks that the question has loaded.
		waitFor(() -> "￥10.00".equals(text(rate, R.id.moneyView)));
		assertEquals("怎么发力？", text(rate, R.id.contentView));
		// The fourth star gives rating 4; submitting sets status 3 and stores the text as the
		// coach's evaluation.
		rate.findViewById(R.id.star4).performClick();
		((EditText) rate.findViewById(R.id.roatingContentView)).setText("讲得很清楚");
		rate.findViewById(R.id.submitBtn).performClick();
		waitFor(rate::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
		assertEquals(3, f.status);
		assertEquals(4, f.rating);
		assertEquals("讲得很清楚", QaActions.evaluations(coach.id).getJSONObject(0).getString("content"));
	}

	/** Q10, as a guest opens it from a coach's profile: the question, its time, its replies and its video. */
	@Test
	public void q10ShowsARatedQuestionReadOnly() throws Exception {
		Account coach = TestBackend.account(2);
		Account student = TestBackend.login(1);
		post("Video/upload", "title", "起跳", "album_id", "0", "category_id", "0", "is_private", "0", "duration", "9");
		// The uploaded video is the last one in the list.
		VideoActions.Video video = VideoActions.videos().get(VideoActions.videos().size() - 1);
		QaActions.Faq f = ask(coach, true);
		f.relatedVideos = "" + video.id;
		f.createTime = afternoon();
		post("Faq/addReply", "type", "0", "faqID", "" + f.id, "content", "多练核心");
		post("Faq/close", "faqId", "" + f.id);
		post("Faq/rating", "faqId", "" + f.id, "rating", "5", "content", "");
		// Logging out makes both screens open as a guest.
		CnApplication.getInstance().doLogout();

		ActivityController<QuestionShowIMActivity> im = Robolectric.buildActivity(QuestionShowIMActivity.class,
				new Intent().putExtra("questionId", f.id)).setup();
		// The same checks run on both read-only screens: the IM view and the plain one.
		for (Activity show : Arrays.asList(im.get(), open(QuestionShowActivity.class, f.id))) {
			waitFor(() -> replies(show) == 1);
			assertEquals("怎么发力？", text(show, R.id.contentView));
			assertEquals("多练核心", reply(show, 0).getContent());
			assertTrue(text(show, R.id.timeView).endsWith("15:30"));
		}
		ListView list = (ListView) im.get().findViewById(R.id.replyListView);
		// Building adapter position 1 draws the first reply row.
		assertTrue(list.getAdapter().getView(1, null, list) != null);
		((FlowLayout) im.get().findViewById(R.id.videoListView)).getChildAt(0).performClick();
		// Tapping the related video opens the player with that video's URL.
		assertEquals(video.videoUrl(), shadowOf(im.get()).getNextStartedActivity().getStringExtra("videoUrl"));
		MediaPlayer player = ReflectionHelpers.getField(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), "player");
		im.destroy();
		// Destroying the screen leaves the adapter's player in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		// voice notes on the left (the coach's) and on the right (the student's)
		QaActions.addReply(f, coach, 2, "faq/q10-left.amr");
		QaActions.addReply(f, student, 2, "faq/q10-right.amr");
		QuestionShowIMActivity voices = open(QuestionShowIMActivity.class, f.id);
		waitFor(() -> replies(voices) == 3);
		ListView rows = (ListView) voices.findViewById(R.id.replyListView);
		// Replies 1 and 2 are the two voice notes, found at adapter positions 2 and 3 past the
		// header.
		for (int i = 1; i <= 2; i++)
			plays(rows.getAdapter().getView(i + 1, null, rows).findViewById(R.id.voiceView), reply(voices, i).getVoiceUrl(),
					((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter());
	}

	@Test
	public void inputChecks() throws Exception {
		Account coach = TestBackend.account(2);
		TestBackend.login(1);
		AskActivity ask = Robolectric.buildActivity(AskActivity.class,
				new Intent().putExtra("com.cn.model.coach", Coach.parseFromJSON(coach.toJSON()))).setup().get();
		((EditText) ask.findViewById(R.id.contentEdit)).setText("   ");
		ask.findViewById(R.id.submitBtn).performClick();
		assertEquals(Globals.getResourceString(R.string.ask_content_no_data), ShadowToast.getTextOfLatestToast());

		QaActions.Faq f = ask(coach, true);
		QuestionTalkActivity talk = open(QuestionTalkActivity.class, f.id);
		// An empty send shows its toast and stores no reply.
		talk.findViewById(R.id.send_btn).performClick();
		assertEquals(Globals.getResourceString(R.string.question_talk_content_no_text),
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, f.replies.size());

		// no coach given and the coach list request fails
		CnApplication.getInstance().doLogout();
		AskActivity noCoach = Robolectric.buildActivity(AskActivity.class).setup().get();
		waitForToast("请先登录");
		((EditText) noCoach.findViewById(R.id.contentEdit)).setText("起跳总是不稳");
		noCoach.findViewById(R.id.submitBtn).performClick();
		assertEquals(Globals.getResourceString(R.string.ask_no_coach_error), ShadowToast.getTextOfLatestToast());
	}
}
