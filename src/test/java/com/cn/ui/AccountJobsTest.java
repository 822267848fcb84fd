/*
 * Drives the login, registration, password-recovery and password-change screens under Robolectric
 * against the in-process backend. The tests check toasts, the activities started, result codes and
 * the server's account state. Helpers click a view and wait for a new toast, fill in EditTexts,
 * and build the next activity from the intent that was started, so each test walks from screen to
 * screen as a user would. SMS codes are read straight from the backend's Accounts store.
 */
package com.cn.ui;

import static com.cn.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.Accounts;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.model.Category;
import com.cn.model.UrlConfig;
import com.cn.model.User;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** U1-U4: register, log in, recover and change the password, through the screens against the backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The server's account store. It persists for the whole JVM because the server starts only
	 * once, so tests make new mobiles instead of resetting it.
	 */
	private Accounts accounts;

	@Before
	public void startServer() {
		accounts = TestBackend.server().accounts;
	}

	/** Clicks the view and returns the toast it leads to (waiting for a worker thread's reply if need be). */
	private static String toastAfter(Activity a, int id) throws InterruptedException {
		// The count is taken before the click because checks done on the main thread show their
		// toast during performClick. In that case waitFor returns at once.
		final int before = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Asserts the class of the started activity, then builds that class from the same intent so
	 * that its extras reach onCreate. getNextStartedActivity also removes the intent from the
	 * queue.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void registersACoachWithTheSmsCodeAndIsLoggedIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.registBtn).performClick();
		RegistActivity regist = next(login, RegistActivity.class);
		// Prefix 137 keeps this number apart from the 139 numbers TestBackend.account makes. For
		// example, with 12 accounts this gives "13700000012".
		String mobile = String.format("137%08d", accounts.all().size());
		type(regist, R.id.userNameEdit, mobile);
		assertEquals("验证码已发送", toastAfter(regist, R.id.codeBtn));
		// Once the code is sent, the button shows a countdown that begins at 59 seconds.
		assertEquals("还有59秒", ((TextView) regist.findViewById(R.id.codeBtn)).getText().toString());

		// The code the backend recorded for this mobile, entered as the user would type it.
		type(regist, R.id.codeEdit, accounts.lastSmsCode(mobile));
		type(regist, R.id.passwordEdit, "pass_01");
		type(regist, R.id.okPasswordEdit, "pass_01");
		// This selects the coach role, which is checked below as roleId 2.
		regist.findViewById(R.id.coachBtn).performClick();
		regist.findViewById(R.id.registBtn).performClick();
		waitFor(regist::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
		Account account = accounts.byMobile(mobile);
		assertEquals(2, account.roleId);
		User user = CnApplication.getInstance().getCurrentUser();
		assertTrue(CnApplication.getInstance().isLogin());
		assertEquals(account.id, user.getUserId());
		assertEquals(2, user.getRoleId());
		// Exactly one local User row exists for the id, so registering and logging in did not
		// create a duplicate.
		assertEquals(1, DataSupport.where("userId=?", "" + account.id).count(User.class));
	}

	@Test
	public void logsInAfterAWrongPasswordAndKeepsTheUserAndCategories() throws Exception {
		Account account = TestBackend.account(1);
		// favor is set on the server's Account before logging in, so the login reply carries
		// category ids 1 and 2. The app resolves these to names through the local Category rows
		// and joins them with a comma, which the last assertion checks.
		account.favor = "1,2";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.userNameEdit, account.mobile);
		type(login, R.id.passwordEdit, "wrong_1");
		// A wrong password brings the login_fail toast and leaves the user logged out; the same
		// screen is then reused for the correct password.
		assertEquals(Globals.getResourceString(R.string.login_fail), toastAfter(login, R.id.loginBtn));
		assertTrue(!CnApplication.getInstance().isLogin());

		type(login, R.id.passwordEdit, TestBackend.PASSWORD);
		login.findViewById(R.id.loginBtn).performClick();
		waitFor(login::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(CnApplication.getInstance().isLogin());
		User user = CnApplication.getInstance().getCurrentUser();
		assertEquals(account.id, user.getUserId());
		assertEquals(account.mobile, user.getMobile());
		Category first = DataSupport.where("categoryId=?", "1").findFirst(Category.class);
		Category second = DataSupport.where("categoryId=?", "2").findFirst(Category.class);
		assertEquals(first.getCategoryName() + "," + second.getCategoryName(), user.getFavorName());
	}

	@Test
	public void recoversThePasswordWithTheSmsCode() throws Exception {
		String mobile = TestBackend.account(1).mobile;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.findPasswordBtn).performClick();
		FindPasswordActivity find = next(login, FindPasswordActivity.class);
		type(find, R.id.mobileEdit, mobile);
		// Asking for the code finishes this screen straight away and starts the reset screen,
		// which is taken from the intent queue next.
		assertEquals("验证码已发送到您的手机", toastAfter(find, R.id.okBtn));
		assertTrue(find.isFinishing());

		UserResetPasswordActivity reset = next(find, UserResetPasswordActivity.class);
		type(reset, R.id.codeEdit, accounts.lastSmsCode(mobile));
		type(reset, R.id.passwordEdit, "new_pass");
		type(reset, R.id.okPasswordEdit, "new_pass");
		reset.findViewById(R.id.okBtn).performClick();
		waitFor(reset::isFinishing);

		// The new password is checked by logging in directly through the app's HTTP client rather
		// than through a screen.
		Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction("User/login", paras);
		paras.put("uname", mobile);
		paras.put("pwd", "new_pass");
		assertTrue(HttpHelper.postData(UrlConfig.HTTP, paras).isSuccess());
	}

	@Test
	public void changesThePasswordWhileLoggedIn() throws Exception {
		// TestBackend.login sets up the token and the local User as LoginActivity would, so the
		// screen runs as a logged-in user.
		Account account = TestBackend.login(2);

		UserChangePasswordActivity change = Robolectric.buildActivity(UserChangePasswordActivity.class).setup().get();
		type(change, R.id.passwordEdit, "new_pass");
		type(change, R.id.okPasswordEdit, "new_pass");
		change.findViewById(R.id.title_right).performClick();
		waitFor(change::isFinishing);

		// The backend updates this same Account object, so the new password can be read from it
		// here.
		assertEquals("new_pass", account.password);
	}

	/** The input checks of the four screens, none of which reaches the server. */
	@Test
	public void inputChecksStopBeforeTheServer() throws Exception {
		// Each screen checks its fields in a fixed order and stops at the first failure, so
		// filling one field per step brings up the next message. The final assertion shows that no
		// screen finished.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("请输入用户名", toastAfter(login, R.id.loginBtn));
		type(login, R.id.userNameEdit, "13900000000");
		assertEquals("请输入密码", toastAfter(login, R.id.loginBtn));

		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		assertEquals("请输入手机号码", toastAfter(regist, R.id.codeBtn));
		assertEquals("请输入手机号码", toastAfter(regist, R.id.registBtn));
		type(regist, R.id.userNameEdit, "13900000000");
		assertEquals("请输入验证码", toastAfter(regist, R.id.registBtn));
		type(regist, R.id.codeEdit, "123456");
		assertEquals("请输入密码", toastAfter(regist, R.id.registBtn));
		type(regist, R.id.passwordEdit, "pass_01");
		type(regist, R.id.okPasswordEdit, "pass_02");
		assertEquals("两次输入密码不一样", toastAfter(regist, R.id.registBtn));

		UserResetPasswordActivity reset = Robolectric.buildActivity(UserResetPasswordActivity.class).setup().get();
		assertEquals("请输入手机验证码", toastAfter(reset, R.id.okBtn));
		type(reset, R.id.codeEdit, "123456");
		assertEquals("请输入新密码", toastAfter(reset, R.id.okBtn));

		UserChangePasswordActivity change = Robolectric.buildActivity(UserChangePasswordActivity.class).setup().get();
		// "short" has five characters, which is under the 6-16 range the message names.
		type(change, R.id.passwordEdit, "short");
		assertEquals("密码为6-16位字母、数字或下划线", toastAfter(change, R.id.title_right));
		type(change, R.id.passwordEdit, "pass_01");
		type(change, R.id.okPasswordEdit, "pass_02");
		assertEquals("两次输入密码不一致", toastAfter(change, R.id.title_right));
		assertTrue(!login.isFinishing() && !regist.isFinishing() && !reset.isFinishing() && !change.isFinishing());
	}
}
