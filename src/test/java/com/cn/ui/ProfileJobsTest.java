/*
 * Exercises the personal-info, editor, avatar, QR code, settings, about, feedback and notice
 * screens under Robolectric against the test backend. logIn gives account 1 known field values and
 * logs it in before each test. The tests then compare the screens with that Account, the app's
 * current user and the LitePal row that stored reads. Editor tests go through edit, which opens
 * the editor from its PersonalInfo row, checks the request code, saves, waits for the editor to
 * finish and returns the refreshed PersonalInfo text. Avatar tests hand picked files or camera
 * bitmaps back through receiveResult and fetch the uploaded file from its URL.
 */
package com.cn.ui;

import static com.cn.TestBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.cn.CnApplication;
import com.cn.TestBackend;
import com.cn.backend.Account;
import com.cn.backend.ProfileActions;
import com.cn.utils.Globals;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** P1-P11, R6, U5, U6, F1, F2, M3 (and C1's avatar): the profile and settings screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	/**
	 * The logged-in account's backend record. Edits a screen saves show up in its fields, so tests
	 * assert on it directly.
	 */
	private Account me;

	@Before
	public void logIn() throws Exception {
		// Known values are written to account 1 before login so PersonalInfo has fixed texts to
		// show. Gender 0 is shown as the female label in p1.
		me = TestBackend.account(1);
		me.nickname = "小李";
		me.title = "跑步爱好者";
		me.city = "广州市";
		me.gender = 0;
		me.qq = "12345";
		me.email = "li@example.com";
		TestBackend.login(me);
	}

	@After
	public void noFix() {
		// Clears the location p6 injects, so no later test sees that fix.
		LocationClient.setTestLocation(null);
	}

	/** The screen the activity started (for a result: with that request code), built with its intent. */
	private static <T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
		// Takes the next activity started for a result and checks both its class and its request
		// code, so a wrong code fails here rather than when the result is routed. The screen is
		// then built with that very intent.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private static <T extends Activity> T opened(Activity from, Class<T> type) {
		// Like next, for a screen started without a result.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Reads the latest toast right after the click. This suits checks that toast before any
	 * request is sent.
	 */
	private static String toastOnSave(Activity editor) {
		editor.findViewById(R.id.title_right).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Reads the current user's LitePal User row by userId, the local copy that screens update
	 * after a save.
	 */
	private static User stored() {
		return DataSupport.where("userId=?", "" + CnApplication.getInstance().getCurrentUser().getUserId())
				.findFirst(User.class);
	}

	/**
	 * Opens the editor from its PersonalInfo row, fills it, saves, hands its result back and returns the
	 * PersonalInfo text that shows the field.
	 */
	private <T extends Activity> String edit(int row, Class<T> type, int requestCode, Consumer<T> fill, int view)
			throws Exception {
		// A fresh PersonalInfo screen is built on each call, and clicking its row starts the
		// editor.
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		info.findViewById(row).performClick();
		T editor = next(info, type, requestCode);
		fill.accept(editor);
		editor.findViewById(R.id.title_right).performClick();
		// Lets the editor's save request finish. The editor must then close with RESULT_OK.
		waitFor(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result goes back to PersonalInfo with no data, so the text read next must come from
		// PersonalInfo's own refresh, not from the editor's answer.
		shadowOf(info).receiveResult(new Intent(info, type), Activity.RESULT_OK, null);
		return text(info, view);
	}

	private static String decodeQr(ImageView view) throws Exception {
		// Copies the ImageView's bitmap into an int array in row order, the layout
		// RGBLuminanceSource takes.
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// PURE_BARCODE tells ZXing the image holds only the code, upright and unskewed, which
		// matches a generated bitmap.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	private static byte[] fetch(String url) throws Exception {
		// Reads the whole response body. It is used to compare uploaded files and to check the
		// pages the web screens load.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void p1ShowsTheLoggedInUsersFields() {
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		assertEquals(Globals.getResourceString(R.string.personal_info_title), text(info, R.id.title_center));
		assertEquals("小李", text(info, R.id.nameView));
		assertEquals("跑步爱好者", text(info, R.id.titleView));
		assertEquals("女", text(info, R.id.sexView));
		assertEquals("广州市", text(info, R.id.areaView));
		assertEquals("12345", text(info, R.id.qqView));
		assertEquals("li@example.com", text(info, R.id.emailView));
		assertEquals(me.mobile, text(info, R.id.mobileView));
		assertEquals("未填写", text(info, R.id.signatureView));
		assertEquals("未填写", text(info, R.id.favorView));
	}

	@Test
	public void p2ChangesTheAvatarPickedFromTheGallery() throws Exception {
		// A 6x4 PNG in a temp file is the gallery pick. Its bytes are kept to compare with the
		// uploaded copy, and its width of 6 identifies it once the avatar view shows it.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		File file = File.createTempFile("avatar", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png.toByteArray());
		}
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		info.findViewById(R.id.avatarBtn).performClick();
		// 1015 is the request code PersonalInfo must use for the picture popup.
		SelectPicPopupWindow picker = next(info, SelectPicPopupWindow.class, 1015);
		picker.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		// Answering the gallery with the file's URI must make the popup finish with RESULT_OK and
		// pass the choice on.
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		shadowOf(info).receiveResult(new Intent(info, SelectPicPopupWindow.class), Activity.RESULT_OK,
				shadowOf(picker).getResultIntent());
		// The local row's avatar is filled only after the upload and profile update. It must equal
		// the account's avatar, a URL under files/avatar/ whose bytes match the PNG exactly.
		waitFor(() -> !Globals.isNullOrEmpty(stored().getAvatar()));
		assertEquals(me.avatar, stored().getAvatar());
		assertTrue(me.avatar.startsWith(UrlConfig.HTTP + "files/avatar/"));
		assertArrayEquals(png.toByteArray(), fetch(me.avatar));
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		ImageView avatar = (ImageView) info.findViewById(R.id.avatarView);
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 6);
	}

	@Test
	public void p2TakesTheCamerasBitmapAndRefusesAnUploadThatFailed() throws Exception {
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		info.findViewById(R.id.avatarBtn).performClick();
		SelectPicPopupWindow picker = next(info, SelectPicPopupWindow.class, 1015);
		picker.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(picker).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's answer is given as an 8x8 bitmap under the "data" extra.
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		shadowOf(info).receiveResult(new Intent(info, SelectPicPopupWindow.class), Activity.RESULT_OK,
				shadowOf(picker).getResultIntent());
		waitFor(() -> !Globals.isNullOrEmpty(stored().getAvatar()));
		String avatar = me.avatar;
		assertEquals(avatar, stored().getAvatar());
		assertTrue(fetch(avatar).length > 0);

		// the picked file cannot be read: the upload fails, and the server is not told
		int toasts = ShadowToast.shownToastCount();
		shadowOf(info).receiveResult(new Intent(info, SelectPicPopupWindow.class), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("/no/such/picture.png"))));
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
		// The account and the local row both still hold the first upload's URL.
		assertEquals(avatar, me.avatar);
		assertEquals(avatar, stored().getAvatar());
	}

	/** P2, U6 and C1: a picture (file or camera bitmap) that the store refuses is reported, and no avatar is kept. */
	@Test
	public void avatarScreensReportAPictureTheStoreRefused() throws Exception {
		File file = File.createTempFile("avatar", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// refuseUploads makes the test file store reject uploads. The finally block resets it even
		// when an assertion fails, so other tests are unaffected.
		TestBackend.server().files.refuseUploads = true;
		try {
			// Three screens times two kinds of pick gives six runs, each on a freshly built
			// screen.
			for (Class<? extends Activity> type : List.of(PersonalInfoActivity.class,
					UserRegistActivity.class, CoachRegistActivity.class))
				for (Intent picked : new Intent[] { new Intent().setData(Uri.fromFile(file)),
						new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }) {
					Activity screen = Robolectric.buildActivity(type).setup().get();
					// settle runs before the click and again after the toast, so requests from
					// building the screen or from the failed upload are done before toasts are
					// counted.
					TestBackend.settle();
					screen.findViewById(R.id.avatarBtn).performClick();
					int toasts = ShadowToast.shownToastCount();
					shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, picked);
					waitFor(() -> ShadowToast.shownToastCount() > toasts);
					TestBackend.settle();
					// Exactly one new toast: the failure is reported once, not repeated.
					assertEquals(toasts + 1, ShadowToast.shownToastCount());
					assertEquals(type.getName(), "图片上传失败", ShadowToast.getTextOfLatestToast());
					assertTrue(Globals.isNullOrEmpty(me.avatar));
					assertTrue(Globals.isNullOrEmpty(stored().getAvatar()));
				}
		} finally {
			TestBackend.server().files.refuseUploads = false;
		}
	}

	@Test
	public void p3SetsTheNickname() throws Exception {
		// 1023 is the nickname editor's request code. The new nickname must reach the PersonalInfo
		// text, the account and the local row.
		assertEquals("小王", edit(R.id.nameBtn, UserSetNickNameActivity.class, 1023,
				a -> type(a, R.id.nickNameEdit, "小王"), R.id.nameView));
		assertEquals("小王", me.nickname);
		assertEquals("小王", stored().getNickName());
	}

	@Test
	public void p4SetsTheTitle() throws Exception {
		// The title editor uses request code 1002. The title is checked the same three ways.
		assertEquals("马拉松跑者", edit(R.id.titleBtn, UserSetTitleActivity.class, 1002,
				a -> type(a, R.id.titleEditText, "马拉松跑者"), R.id.titleView));
		assertEquals("马拉松跑者", me.title);
		assertEquals("马拉松跑者", stored().getTitle());
	}

	@Test
	public void p5SetsTheGender() throws Exception {
		// Checking the male radio is the whole fill. Male is stored as gender 1, against logIn's
		// 0.
		assertEquals("男", edit(R.id.sexBtn, UserSetSexActivity.class, 1003,
				a -> ((RadioButton) a.findViewById(R.id.maleRadioBtn)).setChecked(true), R.id.sexView));
		assertEquals(1, me.gender);
		assertEquals(1, stored().getGender());
	}

	@Test
	public void p6SetsTheLocatedCityAndListsTheHotCities() throws Exception {
		// The located city is injected through LocationClient, so the area screen gets a fix
		// without a real one.
		BDLocation fix = new BDLocation();
		fix.setCity("杭州市");
		LocationClient.setTestLocation(fix);
		assertEquals("杭州市", edit(R.id.areaBtn, UserSetAreaActivity.class, 1004, a -> {
			// Idling the main looper delivers the location before the views are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("杭州市", text(a, R.id.locationView));
			// nowPositionView still shows the city saved by logIn, while locationView shows the
			// located one.
			assertEquals("广州市", text(a, R.id.nowPositionView));
			LinearLayout cities = (LinearLayout) a.findViewById(R.id.cityListView);
			// The hot-city list is expected to hold 12 entries, with the saved city first.
			assertEquals(12, cities.getChildCount());
			assertEquals("广州市", ((TextView) cities.getChildAt(0).findViewById(R.id.areaNameView)).getText());
			// The location button picks the located city, which edit then saves.
			a.findViewById(R.id.locationBtn).performClick();
		}, R.id.areaView));
		assertEquals("杭州市", me.city);
		assertEquals("杭州市", stored().getCity());
	}

	@Test
	public void p7SetsTheSignature() throws Exception {
		// The signature is checked on the account only, not on the local row.
		assertEquals("每天跑五公里", edit(R.id.signatureBtn, UserSetSignatureActivity.class, 1005,
				a -> type(a, R.id.signatureEditText, "每天跑五公里"), R.id.signatureView));
		assertEquals("每天跑五公里", me.signature);
	}

	@Test
	public void p8SetsTheQqNumber() throws Exception {
		// Like the signature, the QQ number is checked on the account only.
		assertEquals("987654", edit(R.id.qqBtn, UserSetQQActivity.class, 1006,
				a -> type(a, R.id.qqEdit, "987654"), R.id.qqView));
		assertEquals("987654", me.qq);
	}

	@Test
	public void p9SetsTheMobile() throws Exception {
		// Keeps the rest of the current mobile and swaps its first three digits for 137, so the
		// number stays well-formed but differs.
		String mobile = "137" + me.mobile.substring(3);
		assertEquals(mobile, edit(R.id.mobileBtn, UserSetMobileActivity.class, 1007,
				a -> type(a, R.id.mobileEdit, mobile), R.id.mobileView));
		assertEquals(mobile, me.mobile);
		assertEquals(mobile, stored().getMobile());
	}

	@Test
	public void p10SetsTheEmail() throws Exception {
		// Request code 1008. The email is checked on the account only.
		assertEquals("wang@example.com", edit(R.id.emailBtn, UserSetEmailActivity.class, 1008,
				a -> type(a, R.id.emailEdit, "wang@example.com"), R.id.emailView));
		assertEquals("wang@example.com", me.email);
	}

	@Test
	public void p11SetsTheFavouriteSports() throws Exception {
		String[] name = new String[1];
		// The fill lambda cannot throw checked exceptions, so the wait's InterruptedException is
		// wrapped in an AssertionError. The first category's name goes into a one-item array
		// because the lambda cannot assign a local variable.
		String shown = edit(R.id.favorBtn, UserSetFavorActivity.class, 1014, a -> {
			try {
				waitFor(() -> ((LinearLayout) a.findViewById(R.id.categoryListView)).getChildCount() > 0);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			TextView first = (TextView) a.findViewById(R.id.category_left);
			name[0] = first.getText().toString();
			first.performClick();
			assertTrue(first.isSelected());
		}, R.id.favorView);
		assertEquals(name[0], shown);
		// Choosing the first category stores the favour as "1", while PersonalInfo shows that
		// category's name.
		assertEquals("1", me.favor);
		assertEquals("1", stored().getFavor());
	}

	@Test
	public void editorsRefuseEmptyAndMalformedInput() throws Exception {
		// Each editor is built on its own, given empty or malformed input and saved, and the toast
		// shows which check refused it. A seven-digit mobile and an email with no at sign are the
		// malformed cases.
		assertEquals("请输入昵称", toastOnSave(editor(UserSetNickNameActivity.class, R.id.nickNameEdit, "")));
		assertEquals(Globals.getResourceString(R.string.user_set_title_text_null),
				toastOnSave(editor(UserSetTitleActivity.class, R.id.titleEditText, "")));
		assertEquals(Globals.getResourceString(R.string.user_set_signature_text_null),
				toastOnSave(editor(UserSetSignatureActivity.class, R.id.signatureEditText, "")));
		assertEquals(Globals.getResourceString(R.string.user_set_qq_text_null),
				toastOnSave(editor(UserSetQQActivity.class, R.id.qqEdit, "")));
		assertEquals(Globals.getResourceString(R.string.user_set_mobile_text_null),
				toastOnSave(editor(UserSetMobileActivity.class, R.id.mobileEdit, "")));
		assertEquals(Globals.getResourceString(R.string.user_set_mobile_format_error),
				toastOnSave(editor(UserSetMobileActivity.class, R.id.mobileEdit, "1380000")));
		assertEquals(Globals.getResourceString(R.string.user_set_email_text_null),
				toastOnSave(editor(UserSetEmailActivity.class, R.id.emailEdit, "")));
		assertEquals(Globals.getResourceString(R.string.user_set_email_format_error),
				toastOnSave(editor(UserSetEmailActivity.class, R.id.emailEdit, "li.example.com")));
		// The favour screen is saved only after its categories load, with none chosen.
		UserSetFavorActivity favor = Robolectric.buildActivity(UserSetFavorActivity.class).setup().get();
		waitFor(() -> ((LinearLayout) favor.findViewById(R.id.categoryListView)).getChildCount() > 0);
		assertEquals(Globals.getResourceString(R.string.user_set_favor_empty), toastOnSave(favor));
		// The favour stays empty and the email unchanged, so no refused save reached the account.
		assertEquals("", me.favor);
		assertEquals("li@example.com", me.email);
	}

	private static <T extends Activity> T editor(Class<T> type, int edit, String value) {
		T a = Robolectric.buildActivity(type).setup().get();
		type(a, edit, value);
		return a;
	}

	@Test
	public void r6ShowsMyQrCodeOnTheScreenAndInTheDialog() throws Exception {
		// The screen and the dialog must both encode this link with the user id and role_id 1, for
		// a user the screen labels as a student.
		String link = "cainiaoyundong://user?uid=" + me.id + "&role_id=1";
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		info.findViewById(R.id.qrCodeBtn).performClick();
		UserQrCodeActivity qr = opened(info, UserQrCodeActivity.class);
		assertEquals("小李", text(qr, R.id.nameView));
		assertEquals("学员", text(qr, R.id.userTypeView));
		assertEquals(link, decodeQr((ImageView) qr.findViewById(R.id.qrCodeView)));

		// The dialog is built over PersonalInfo and shown, so it becomes the latest dialog, whose
		// image is decoded.
		new UserQrCodeDialog(info).show();
		assertEquals(link, decodeQr((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qrCodeView)));
	}

	/** Logs the account in through MainActivity's login gate, as the user does. */
	private static MainActivity logInThroughTheGate(Account a) throws Exception {
		// Logs out and clicks a button that needs login, so MainActivity starts the login screen
		// for a result. The account is then logged in directly, and a RESULT_OK answer to that
		// request runs MainActivity's after-login path.
		TestBackend.settle();
		CnApplication.getInstance().doLogout();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.myQuestionBtn).performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		TestBackend.login(a);
		// Drains every activity started so far, so the next started activity after the answer is
		// one the login caused.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		return main;
	}

	/** U6 opens on a student's first login only: not for a coach, not a second time. */
	@Test
	public void u6CompletesTheStudentProfile() throws Exception {
		// A coach logging in through the gate starts nothing.
		assertNull(shadowOf(logInThroughTheGate(TestBackend.account(2))).getNextStartedActivity());
		// The student's first login must open UserRegistActivity.
		UserRegistActivity regist = opened(logInThroughTheGate(me), UserRegistActivity.class);
		TestBackend.settle();
		regist.findViewById(R.id.mailBtn).performClick();
		type(regist, R.id.nameEdit, "阿强");
		type(regist, R.id.titleEdit, "新手");
		type(regist, R.id.signatureEdit, "加油");
		int toasts = ShadowToast.shownToastCount();
		regist.findViewById(R.id.title_right).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("阿强", me.nickname);
		assertEquals("新手", me.title);
		assertEquals("加油", me.signature);
		assertEquals(1, me.gender);
		// Once the profile is saved, a second login of the same student starts nothing.
		assertNull(shadowOf(logInThroughTheGate(me)).getNextStartedActivity());
		TestBackend.settle();
	}

	@Test
	public void u5LogsOutAfterItsConfirmAndOpensTheMobileAndPasswordScreens() {
		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		assertEquals(me.mobile, text(settings, R.id.mobileView));
		settings.findViewById(R.id.changeMobileBtn).performClick();
		// Settings opens the same mobile editor with request code 1007, as PersonalInfo does.
		next(settings, UserSetMobileActivity.class, 1007);
		settings.findViewById(R.id.changePwdBtn).performClick();
		opened(settings, UserChangePasswordActivity.class);

		settings.findViewById(R.id.quitBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Globals.getResourceString(R.string.user_settings_quit_text),
				shadowOf(confirm).getMessage().toString());
		assertTrue(CnApplication.getInstance().isLogin());
		// The positive button confirms. Idling the looper lets the logout run, so isLogin turns
		// false and settings finishes with RESULT_OK.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CnApplication.getInstance().isLogin());
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void f1AboutOpensTheWelcomePagesTheAboutPageAndHelp() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The rating button only shows a toast.
		about.findViewById(R.id.about_sore_btn).performClick();
		assertEquals("暂时不支持评价", ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.about_welcome_btn).performClick();
		WelcomeActivity welcome = opened(about, WelcomeActivity.class);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
		// The welcome pager has four pages. On the last one, the start button closes the screen.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		welcome.findViewById(R.id.startBtn).performClick();
		assertTrue(welcome.isFinishing());

		about.findViewById(R.id.about_features_btn).performClick();
		SimpleWebActivity web = opened(about, SimpleWebActivity.class);
		assertEquals("关于菜鸟", text(web, R.id.title_center));
		// The about page loads ABOUT_URL, and fetching that URL from the test server must return
		// HTML.
		assertEquals(UrlConfig.ABOUT_URL, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(new String(fetch(UrlConfig.ABOUT_URL), "UTF-8").contains("<html"));

		about.findViewById(R.id.about_help_btn).performClick();
		opened(about, FeedbackActivity.class);
	}

	@Test
	public void f2SendsFeedbackAndRefusesAnEmptyOne() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.submitBtn).performClick();
		assertEquals("请输入些反馈吧", ShadowToast.getTextOfLatestToast());

		type(feedback, R.id.contentView, "希望增加游泳教练");
		feedback.findViewById(R.id.submitBtn).performClick();
		waitFor(feedback::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// ProfileActions.feedback holds each entry as the user id, a colon and the text.
		assertTrue(ProfileActions.feedback.contains(me.id + ":希望增加游泳教练"));
	}

	@Test
	public void m3NoticesPageLoadsTheNoticeUrlWithItsTitle() throws Exception {
		// the intent HomeFragment's notice button starts
		Intent intent = new Intent(CnApplication.getInstance(), SimpleWebActivity.class);
		// The title and load-URL extras are set by hand. The page must show the notice title and
		// load NOTICE_URL, whose body contains the notice word.
		intent.putExtra("title", Globals.getResourceString(R.string.simple_web_notice_title));
		intent.putExtra("com.cn.model.Web_View_Load_Url", UrlConfig.NOTICE_URL);
		SimpleWebActivity web = Robolectric.buildActivity(SimpleWebActivity.class, intent).setup().get();
		assertEquals("公告", text(web, R.id.title_center));
		assertEquals(UrlConfig.NOTICE_URL, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(new String(fetch(UrlConfig.NOTICE_URL), "UTF-8").contains("公告"));
	}
}
