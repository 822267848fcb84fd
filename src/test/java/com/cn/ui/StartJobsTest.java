/*
 * Drives MainActivity and the screens it opens under Robolectric against TestBackend's server.
 * Each test builds a screen through start(), then acts on it with clicks, shadowed activity
 * results and camera preview frames. It then checks views, started intents and data posted to the
 * server. Replies that arrive off the main thread are waited for with waitFor. Login and logout go
 * through TestBackend and CnApplication before the result or call that tells the screen, so the
 * screen finds the new user when it reacts. TestBackend.settle runs after every test and, in some
 * tests, between screens.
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
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.model.Coach;
import com.cn.model.UrlConfig;
import com.cn.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The start: MainActivity's tabs, the login gate, the home feed, the Me and Discovery tabs, QR scanning. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * Runs after every test so that work one test left behind is settled before the next test
	 * starts.
	 */
	@After
	public void settle() throws InterruptedException {
		TestBackend.settle();
	}

	/**
	 * The server is started before the activity is built, because setup() carries MainActivity
	 * through create, start and resume, and the home feed may ask for data at once.
	 */
	private static MainActivity start() {
		TestBackend.server();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Reads a TextView's text by id; the cast fails if the id names another view type.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts as shown, so INVISIBLE and GONE both give false.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The buttons are clicked from the fourth to the first, so every click moves the pager away
	 * from where it was. After each click exactly one button, the one at the pager's index, is
	 * selected. The last step moves the pager directly and reports the settling state, as a swipe
	 * would, to check that the selection follows the page and not only the buttons.
	 */
	@Test
	public void opensOnHomeAndEachTabButtonOrSwipeSelectsItsTab() {
		MainActivity a = start();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		int[] buttons = { R.id.navBtn1, R.id.navBtn2, R.id.navBtn3, R.id.navBtn4 };
		assertEquals(0, pager.getCurrentItem());
		assertTrue(a.findViewById(R.id.navBtn1).isSelected());
		for (int i = buttons.length - 1; i >= 0; i--) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			for (int j = 0; j < buttons.length; j++)
				assertEquals(i == j, a.findViewById(buttons[j]).isSelected());
		}
		pager.setCurrentItem(2);
		a.onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING);
		assertTrue(a.findViewById(R.id.navBtn3).isSelected());
		assertFalse(a.findViewById(R.id.navBtn1).isSelected());
	}

	/**
	 * The question button is gated for a guest, so it starts LoginActivity for a result instead of
	 * its own screen. The student is logged in at the backend before the OK result is delivered,
	 * because MainActivity reacts to the result by reading the current user. The Me tab then shows
	 * the nickname and the student label, and the home title changes from hot coaches to latest
	 * questions.
	 */
	@Test
	public void aGatedEntryOpensLoginAndAfterLoginEveryTabShowsTheUser() throws Exception {
		MainActivity a = start();
		a.findViewById(R.id.myQuestionBtn).performClick();
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1001, login.requestCode);

		Account student = TestBackend.login(1);
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		a.findViewById(R.id.navBtn4).performClick();
		waitFor(() -> text(a, R.id.home_me_name).equals(student.nickname));
		assertEquals("学员", text(a, R.id.home_me_type));
		assertEquals("最新提问", text(a, R.id.qlTitle));
	}

	/**
	 * The coach account is made before the screen starts, so the guest feed has at least one coach
	 * row to wait for. The first row's tag is the Coach it shows, and its id must reach
	 * CoachInfoActivity under the user-id extra.
	 */
	@Test
	public void homeFeedShowsHotCoachesToGuestsAndLatestQuestionsToStudents() throws Exception {
		Account coach = TestBackend.account(2);
		MainActivity a = start();
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.recommentCoachListView);
		waitFor(() -> rows.getChildCount() > 0);
		assertEquals("热门教练", text(a, R.id.qlTitle));
		assertTrue(shown(a, R.id.askBtn));
		assertFalse(shown(a, R.id.studentBtn));
		View first = rows.getChildAt(0);
		first.performClick();
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(CoachInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(((Coach) first.getTag()).getCoachId(), info.getIntExtra("com.cn.model.user.id", 0));

		// a new student with no questions logs in: the coach rows go
		a.findViewById(R.id.myQuestionBtn).performClick();
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		TestBackend.login(1);
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		// The rows empty because the new student has asked nothing, and the list now holds
		// questions instead of coaches.
		waitFor(() -> rows.getChildCount() == 0);
		assertEquals("最新提问", text(a, R.id.qlTitle));
		// Settles the backend between screens before posting the question directly through
		// HttpHelper, the same request path the app uses.
		TestBackend.settle();
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction("Faq/payCreate", paras);
		paras.put("content", "起跳时膝盖怎么用力？");
		paras.put("coach_uid", "" + coach.id);
		assertTrue(HttpHelper.postData(UrlConfig.HTTP, paras).isSuccess());
		// A fresh MainActivity loads the feed again, so the new question appears as the first row:
		// the name line reads as a question to the coach, and the content line holds the posted
		// text.
		MainActivity b = start();
		LinearLayout questions = (LinearLayout) b.findViewById(R.id.recommentCoachListView);
		waitFor(() -> questions.getChildCount() > 0);
		assertEquals("最新提问", text(b, R.id.qlTitle));
		assertEquals("向" + coach.nickname + "提问", ((TextView) questions.getChildAt(0).findViewById(R.id.nameView)).getText().toString());
		assertEquals("起跳时膝盖怎么用力？", ((TextView) questions.getChildAt(0).findViewById(R.id.contentView)).getText().toString());

		// With a coach logged in, the ask button gives way to the students button.
		TestBackend.login(coach);
		MainActivity c = start();
		assertFalse(shown(c, R.id.askBtn));
		assertTrue(shown(c, R.id.studentBtn));
	}

	/** A question list asked for at login that lands after the user has logged out is dropped; the guest gets the hot coaches. */
	@Test
	public void aQuestionListLandingAfterLogoutIsDropped() throws Exception {
		// The student posts a question first, so a list requested at login would hold a question
		// row. The logout before start() makes the screen open as a guest.
		Account coach = TestBackend.account(2);
		Account student = TestBackend.login(1);
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction("Faq/payCreate", paras);
		paras.put("content", "落地怎么缓冲？");
		paras.put("coach_uid", "" + coach.id);
		assertTrue(HttpHelper.postData(UrlConfig.HTTP, paras).isSuccess());
		CnApplication.getInstance().doLogout();
		MainActivity a = start();
		TestBackend.settle();
		// The home fragment is the first of the activity's fragments.
		HomeFragment home = (HomeFragment) a.getSupportFragmentManager().getFragments().get(0);
		TestBackend.login(student);
		home.loginStateChange(); // as MainActivity hands on the login
		// The request thread's class name begins with HomeFragment's name, as inner and anonymous
		// classes do. Joining it means the reply has been posted to the main looper but has not
		// yet run, because the looper has not been idled since.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(HomeFragment.class.getName()))
				t.join(); // its reply now waits on the main looper
		// Logging out before the looper runs makes the queued question list stale. waitFor then
		// runs it, and the first row must still be a Coach, so the stale list did not replace the
		// guest feed.
		CnApplication.getInstance().doLogout();
		home.loginStateChange(); // and the logout
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.recommentCoachListView);
		waitFor(() -> rows.getChildCount() > 0);
		assertTrue(rows.getChildAt(0).getTag() instanceof Coach);
	}

	/** N5: the header and the entries of the role; an edit shows on return; logging out resets both avatars. */
	@Test
	public void meTabShowsTheUserAndTheEntriesOfTheRole() throws Exception {
		// A guest sees the not-logged-in name, and the coach-only income and price entries are
		// hidden.
		MainActivity guest = start();
		guest.findViewById(R.id.navBtn4).performClick();
		assertEquals("未登录", text(guest, R.id.home_me_name));
		assertFalse(shown(guest, R.id.home_me_my_income_btn));
		assertFalse(shown(guest, R.id.home_me_set_price_btn));

		Account coach = TestBackend.account(2);
		// A 6-pixel picture is stored as the coach's avatar, so its width later tells the loaded
		// avatar apart from the logo placeholder.
		coach.avatar = TestBackend.picture("avatar/" + coach.id + ".png", 6);
		TestBackend.login(coach);
		MainActivity a = start();
		a.findViewById(R.id.navBtn4).performClick();
		waitFor(() -> text(a, R.id.home_me_name).equals(coach.nickname));
		assertEquals("教练", text(a, R.id.home_me_type));
		assertTrue(shown(a, R.id.home_me_my_income_btn));
		assertTrue(shown(a, R.id.home_me_my_student_btn));
		assertTrue(shown(a, R.id.home_me_set_price_btn));
		assertFalse(shown(a, R.id.home_me_my_coach_btn));

		a.findViewById(R.id.home_me_edit_btn).performClick();
		IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		// The nickname is changed on the current user, and the editor then returns CANCELED with
		// no data. The header still shows the new name, so the Me tab re-reads the user whatever
		// the result code is.
		CnApplication.getInstance().getCurrentUser().setNickName("新昵称"); // as the nickname editor leaves it
		shadowOf(a).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		assertEquals("新昵称", text(a, R.id.home_me_name));
		a.findViewById(R.id.home_me_coach_config_btn).performClick();
		// A request started from a support fragment carries the fragment's index above the low 16
		// bits of the request code, so masking with 0xffff leaves the code the fragment itself
		// asked for.
		assertEquals(1016, shadowOf(a).getNextStartedActivityForResult().requestCode & 0xffff);

		// Waits until the avatar has been decoded into a bitmap 6 pixels wide, the picture stored
		// above.
		ImageView big = (ImageView) a.findViewById(R.id.home_me_big_avatar);
		waitFor(() -> big.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 6);
		a.findViewById(R.id.home_me_config_btn).performClick();
		IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		// Logging out while settings is open and then returning OK resets the big avatar to the
		// logo resource.
		CnApplication.getInstance().doLogout();
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(R.drawable.logo, shadowOf(big.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void discoveryTabShowsTheDiscoveryPage() throws Exception {
		MainActivity a = start();
		a.findViewById(R.id.navBtn3).performClick();
		// The web view's last loaded URL is read through its shadow until it equals the discovery
		// page address.
		waitFor(() -> UrlConfig.DISCOVERY_WEB_URL.equals(shadowOf((android.webkit.WebView) a.findViewById(R.id.webview)).getLastLoadedUrl()));
	}

	@Test
	public void scanningACoachsQrCodeOpensTheFormToAddThatCoach() throws Exception {
		// The coach logs in first, so UserQrCodeActivity draws the coach's own code. The student
		// logs in before scanning.
		Account coach = TestBackend.login(2);
		UserQrCodeActivity qr = Robolectric.buildActivity(UserQrCodeActivity.class).setup().get();
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrCodeView)).getDrawable()).getBitmap();

		TestBackend.login(1);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame in the Y-plane-first YUV 4:2:0 layout holds width×height luma bytes and
		// half as many chroma bytes. For a 640×480 preview that is 307200 + 153600 = 460800 bytes.
		// Filling with 255 gives a white background.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				frame[(y + 40) * size.width + x + 40] = (byte) (code.getPixel(x, y) & 0xff);
		capture.onPreviewFrame(frame, camera);

		// The add-coach screen is looked for among the application's started activities rather
		// than those of the capture activity.
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AddCoachActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(coach.id, add.getIntExtra("coachId", 0));
		assertEquals(1, add.getIntExtra("actionType", 0));
		assertTrue(capture.isFinishing());
	}

	@Test
	public void aResultAFragmentAskedForReachesIt() throws Exception {
		TestBackend.login(1);
		MainActivity a = start();
		a.findViewById(R.id.navBtn2).performClick();
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof RecordFragment)
				f.getView().findViewById(R.id.title_right).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("file:///sdcard/DCIM/jump.mp4")));
		Intent imp = shadowOf(a).getNextStartedActivity();
		assertEquals(ImportVideoActivity.class.getName(), imp.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/jump.mp4", imp.getStringExtra("videoPath"));
	}
}
