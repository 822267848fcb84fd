/*
 * Drives the coach's profile, income, payout, bank and question-price screens under Robolectric,
 * and checks what they leave in the test backend's Account record and on screens opened later.
 * Each test starts with the coach logged in by logInCoach and builds activities through open or
 * Robolectric. Child screens are answered with receiveResult, and waitFor lets asynchronous
 * requests finish before anything is asserted. paidQuestions seeds income by logging in another
 * account to ask and pay questions, then logs the coach back in. The helpers at the end click list
 * rows, read texts, imitate a pull-up gesture and search a view tree.
 */
package com.cn.ui;

import static com.cn.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.MoneyActions;
import com.cn.backend.QaActions;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.model.Bank;
import com.cn.model.UrlConfig;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Coach profile and money: jobs C1-C7 through their screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
	/**
	 * The coach's backend record. Tests read its fields after a save to see what reached the
	 * server, and paidQuestions sends questions to its id.
	 */
	private Account coach;

	@Before
	public void logInCoach() throws Exception {
		// Logs in account 2 before every test, so each screen sees a coach as the current user.
		coach = TestBackend.login(2);
	}

	/** C1: avatar, details, category from its screen, city from the dialog; saved on the server and shown on reopening. */
	@Test
	public void coachProfileIsSavedAndShownAgain() throws Exception {
		CoachRegistActivity a = open(CoachRegistActivity.class);
		a.findViewById(R.id.avatarBtn).performClick();
		// Answers the avatar button's started activity with an 8x8 bitmap under the "data" extra,
		// the shape a camera capture returns. The wait then holds until the account's avatar is
		// non-empty and equals the app user's avatar, so both the upload and the local update
		// happened.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565)));
		waitFor(() -> !coach.avatar.isEmpty()
				&& coach.avatar.equals(CnApplication.getInstance().getCurrentUser().getAvatar()));
		a.findViewById(R.id.femailBtn).performClick();
		((EditText) a.findViewById(R.id.nameEdit)).setText("张教练");
		((EditText) a.findViewById(R.id.skillEdit)).setText("游泳");
		a.findViewById(R.id.categoryBtn).performClick();
		// The category button starts the selector. Its intent is kept so the selector can be built
		// with it and its result returned as the answer to that same request.
		Intent pick = shadowOf(a).getNextStartedActivity();
		CategorySelectorActivity selector = Robolectric.buildActivity(CategorySelectorActivity.class, pick).setup().get();
		ListView list = (ListView) selector.findViewById(R.id.listview);
		// The list loads asynchronously, and row 1 is clicked next, so at least two rows are
		// needed.
		waitFor(() -> list.getCount() > 1);
		click(list, 1);
		// Copies the selector's result intent back into the profile screen, in place of the system
		// delivering it when the selector finishes.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		a.findViewById(R.id.addressBtn).performClick();
		// The address button shows a dialog, not a screen, so the latest dialog is the city
		// picker. Picker value 1 is expected to give the city asserted below.
		Dialog area = ShadowDialog.getLatestDialog();
		((NumberPicker) area.findViewById(R.id.id_city)).setValue(1);
		area.findViewById(R.id.okBtn).performClick();
		assertEquals("北京市", text(a, R.id.addressView));

		// The title bar's right button saves. After the success toast, the account holds the
		// chosen gender (the female button stores 0) and the address in its extra map.
		a.findViewById(R.id.title_right).performClick();
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, coach.gender);
		assertEquals("北京市", coach.extra.get("address"));

		// A fresh instance has no view state left from the first, so each asserted field shows the
		// value was kept. The category text is compared with the name the backend holds, which the
		// test never typed.
		CoachRegistActivity again = open(CoachRegistActivity.class);
		assertTrue(again.findViewById(R.id.femailBtn).isSelected());
		assertEquals("张教练", text(again, R.id.nameEdit));
		assertEquals("游泳", text(again, R.id.skillEdit));
		assertEquals(coach.extra.get("category_name"), text(again, R.id.categoryView));
		assertEquals("北京市", text(again, R.id.addressView));
	}

	/** C2 and C3: the summary of a paid question, then a new price from the dialog, also on the coach's profile. */
	@Test
	public void incomeSummaryAndNewServicePrice() throws Exception {
		// One paid question at the default price gives the ten-yuan income and price shown, with
		// nothing paid out yet.
		paidQuestions(1);
		CoachMyIncomeActivity a = open(CoachMyIncomeActivity.class);
		assertEquals("￥10.00元", text(a, R.id.currentIncomeView));
		assertEquals("￥0.00元", text(a, R.id.alreadyPayView));
		assertEquals("￥10.00元", text(a, R.id.priceView));

		a.findViewById(R.id.setPriceBtn).performClick();
		// The dialog's edit field has no id to use, so find searches the decor view for the first
		// EditText. The negative button is the one this screen answers with the price update.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("50");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "服务价格已更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("￥50.00元", text(a, R.id.priceView));
		// Opens the coach's public profile by user id, which shows the new price fetched from the
		// server as a per-time price.
		Intent profile = new Intent().putExtra("com.cn.model.user.id", coach.id);
		CoachInfoActivity info = Robolectric.buildActivity(CoachInfoActivity.class, profile).setup().get();
		waitFor(() -> "￥50.00/次".equals(text(info, R.id.matchPriceView)));
	}

	/** C4: the income rows of paid questions, a second page on pulling up, then the no-data toast. */
	@Test
	public void incomeListPagesToItsEnd() throws Exception {
		// 21 questions is one more than the 20 rows of the first page. The first pull brings
		// exactly one row, and the second finds none and toasts.
		paidQuestions(21);
		CoachCurrentIncomeActivity a = open(CoachCurrentIncomeActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.incomeListView);
		ListView list = ptr.getRefreshableView();
		assertEquals(20, list.getCount());
		// Row 0 is built straight from the adapter and shows question 21, so the newest income
		// comes first.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("问题21", text(row, R.id.descriptionView));
		assertEquals("￥10.00元", text(row, R.id.amountView));

		pullUp(ptr);
		waitFor(() -> list.getCount() == 21);
		pullUp(ptr);
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, list.getCount());
	}

	/** C5: the payout list shows the server's rows and toasts at their end. */
	@Test
	public void payoutListShowsRowsThenNoData() throws Exception {
		// One paid question. The payout list is expected to show one row from the server, and a
		// pull up adds none.
		paidQuestions(1);
		CoachWithdrawActivity a = open(CoachWithdrawActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.withdrawListView);
		ListView list = ptr.getRefreshableView();
		assertEquals(1, list.getCount());
		pullUp(ptr);
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getCount());
	}

	/** C6: a bank from the selector and an account, saved and shown again when reopened. */
	@Test
	public void bankAccountIsSavedAndShownAgain() throws Exception {
		CoachSetBankActivity a = open(CoachSetBankActivity.class);
		assertEquals("请选择银行", text(a, R.id.bankView));
		a.findViewById(R.id.bankView).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		BankSelectorActivity selector = Robolectric.buildActivity(BankSelectorActivity.class, pick).setup().get();
		ListView list = (ListView) selector.findViewById(R.id.listview);
		// The selector is expected to list eight banks. Row 3 is the bank whose name the saved
		// record then holds.
		waitFor(() -> list.getCount() == 8);
		click(list, 3);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		((EditText) a.findViewById(R.id.accountEdit)).setText("coach@example.com");
		((EditText) a.findViewById(R.id.okAccountEdit)).setText("coach@example.com");
		a.findViewById(R.id.title_right).performClick();
		waitFor(() -> "银行卡已保存".equals(ShadowToast.getTextOfLatestToast()));
		// MoneyActions.bank gives the stored record as an array with the bank name first.
		// bankInputChecks expects null when nothing was saved.
		assertEquals("支付宝", MoneyActions.bank(coach.id)[0]);

		CoachSetBankActivity again = open(CoachSetBankActivity.class);
		assertEquals("支付宝", text(again, R.id.bankView));
		assertEquals("coach@example.com", text(again, R.id.accountEdit));
	}

	/** C6 input checks: no bank, no account, and two different accounts are refused before any request. */
	@Test
	public void bankInputChecks() throws Exception {
		// Saving with nothing filled in must stop at the bank check.
		CoachSetBankActivity a = open(CoachSetBankActivity.class);
		a.findViewById(R.id.title_right).performClick();
		assertEquals("请选择银行", ShadowToast.getTextOfLatestToast());

		// A Bank under the bankItem extra stands for the selector's answer, so the next save has a
		// bank but no account.
		Bank bank = new Bank();
		bank.setBankName("招商银行");
		a.findViewById(R.id.bankView).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("bankItem", bank));
		a.findViewById(R.id.title_right).performClick();
		assertEquals("请输入银行帐号", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.accountEdit)).setText("6225880000000000");
		((EditText) a.findViewById(R.id.okAccountEdit)).setText("6225880000000001");
		// The two account numbers differ only in their last digit, enough to trip the match check.
		// The null record afterwards shows none of the three attempts reached the backend.
		a.findViewById(R.id.title_right).performClick();
		assertEquals("两次输入银行帐号不一致", ShadowToast.getTextOfLatestToast());
		assertNull(MoneyActions.bank(coach.id));
	}

	/** C7, from the Me tab: empty prices are refused; the Q&A prices and quantity are saved and the screen closes. */
	@Test
	public void questionPriceSettingsAreSaved() throws Exception {
		// Starts from MainActivity so the path through the fourth nav tab and its price button is
		// covered too.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.navBtn4).performClick();
		main.findViewById(R.id.home_me_set_price_btn).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(UserSetPriceActivity.class.getName(), started.getComponent().getClassName());
		UserSetPriceActivity a = Robolectric.buildActivity(UserSetPriceActivity.class, started).setup().get();
		// With every field empty the save must toast, keep the screen open and leave no price in
		// the account.
		a.findViewById(R.id.title_right).performClick();
		waitFor(() -> "请输入正确的价格".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!a.isFinishing() && coach.extra.get("price") == null);
		((EditText) a.findViewById(R.id.originalPriceEdit)).setText("100");
		((EditText) a.findViewById(R.id.priceEdit)).setText("80");
		((EditText) a.findViewById(R.id.quantityEdit)).setText("5");
		a.findViewById(R.id.title_right).performClick();
		waitFor(a::isFinishing);
		assertEquals("问答设置已保存", ShadowToast.getTextOfLatestToast());
		// The backend keeps the prices as doubles and the quantity as an integer, hence 100.0,
		// 80.0 and 5.
		assertEquals(100.0, coach.extra.get("original_price"));
		assertEquals(80.0, coach.extra.get("price"));
		assertEquals(5, coach.extra.get("quantity"));
	}

	/** Students ask the coach n paid questions ("问题1".."问题n"), each paid; the coach is logged in again. */
	private void paidQuestions(int n) throws Exception {
		// Account 1 asks and pays. Each question is created by a direct Faq/payCreate post, then a
		// TRADE_SUCCESS payment notice is sent for the trade number "FAQ" plus the returned
		// faq_id, which must succeed.
		TestBackend.login(1);
		for (int i = 1; i <= n; i++) {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Faq/payCreate", paras);
			paras.put("content", "问题" + i);
			paras.put("coach_uid", coach.id + "");
			paras.put("relatedVideos", "");
			String data = HttpHelper.postData(UrlConfig.HTTP, paras).getData();
			assertTrue(QaActions.paymentNotice("FAQ" + new JSONObject(data).getInt("faq_id"), "TRADE_SUCCESS"));
		}
		// Logs the coach in with the same Account object, so later assertions read the record the
		// screens update.
		TestBackend.login(coach);
	}

	/** Starts the screen as its caller does and waits until its loading dialog is gone. */
	private static <T extends Activity> T open(Class<T> type) throws Exception {
		// visible() attaches the window so views are laid out with sizes, which pullUp needs for
		// its coordinates. The wait holds until the latest dialog, the screen's loading dialog, is
		// no longer showing.
		T a = Robolectric.buildActivity(type).setup().visible().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/** Drags the list up past its last row and lets go, as a finger pulling for more does. */
	static void pullUp(PullToRefreshListView ptr) throws InterruptedException {
		ListView list = ptr.getRefreshableView();
		// Selecting the last row puts the list at its end, where a drag from the bottom counts as
		// pulling for more. Idling the main looper lets the selection apply first.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// The gesture runs at mid-width, starting 10 pixels above the bottom edge. With a height
		// of 800 it goes down at 790, moves to 740 and then 540, and lifts at 540: a 250-pixel
		// drag upward.
		int x = ptr.getWidth() / 2, y = ptr.getHeight() - 10;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y - 50 },
				{ MotionEvent.ACTION_MOVE, y - 250 }, { MotionEvent.ACTION_UP, y - 250 } })
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], x, e[1], 0));
	}

	private static void click(ListView list, int position) {
		// Builds a fresh row view from the adapter and passes the position as both position and
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A depth-first search that returns the first view, the root included, that is an instance of
	 * type, or null. Children are searched in index order, and a view that is not a ViewGroup ends
	 * the loop at once.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
