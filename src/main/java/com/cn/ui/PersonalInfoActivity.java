/*
 * Shows the signed-in user's profile, taken from the application's current user, and opens an
 * editor screen for each field; when an editor returns RESULT_OK, only that field's view is
 * re-read from the current user. A new avatar arrives from the picture chooser either as a URI in
 * mImageCaptureUri or as bitmap bytes in imagesData. Background threads make the blocking HTTP
 * calls and hand each reply to the main-thread handler. The handler then uploads whichever source
 * is set and reports the stored key back to the server. The loading dialog is shown when the token
 * request starts and hidden at whichever step ends the chain.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.QiniuHelper;
import com.cn.utils.ToastUtils;
import com.cn.utils.UriHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for viewing the signed-in user's profile and opening one editor per field. Changing the
 * avatar runs as a chain of handler messages: USER_UPLOAD_AVATAR_ACTION (token reply),
 * USER_UPLOAD_QIQIU_COMPLEMENT_ACTION (file stored), USER_UPLOAD_AVATAR_CALLBACK_ACTION (server
 * confirmed); 1034 ends it when the file could not be stored.
 */
public class PersonalInfoActivity extends Activity implements View.OnClickListener {
	/*完善个人信息、图像相关*/
	private byte[] imagesData = null;
	/**
	 * The upload step reads the file behind this URI when it is non-null and falls back to
	 * imagesData otherwise. Every failure path before the server report resets both to null.
	 */
	private Uri mImageCaptureUri; //相机返回的数据

	/**
	 * Filled by showUserInfo in onCreate and refreshed one at a time by onActivityResult.
	 */
	private TextView nameView, titleView, sexView, areaView, signatureView, qqView, mobileView, emailView, favorView;
	/**
	 * Every row and the back button share this activity as click listener, so onClick tells them
	 * apart by view id.
	 */
	private LinearLayout titleLeft, avatarBtn, titleBtn, qrCodeBtn, sexBtn, areaBtn, signatureBtn, qqBtn, mobileBtn, emailBtn, favorBtn, nameBtn;
	private ImageView avatarView;
	/**
	 * Shown only when an avatar upload begins; each handler branch that ends the chain hides it if
	 * it is still showing.
	 */
	private LoadingDialog dialog;
	/**
	 * Set from the token reply and read only after the server confirms. Until then the current
	 * user keeps its old avatar.
	 */
	private String avatarUrl;
	/**
	 * Built once in onCreate and used for both the initial avatar and the new one after an upload.
	 */
	private DisplayImageOptions options;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * every branch below runs on the main thread and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// upload token received, push the picture to Qiniu
			if (msg.what == HandlerMessage.USER_UPLOAD_AVATAR_ACTION) {
				// Posted by a token-request thread in onActivityResult; HttpHelper.postData
				// supplies the CnMessage.
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						// The reply data must be a JSON object holding fileKey, upToken and
						// avatar. A missing or non-string value throws JSONException, which the
						// outer catch handles with the usual cleanup.
						JSONObject obj = new JSONObject(data.getData());
						final String key = obj.getString("fileKey");
						String token = obj.getString("upToken");
						// Kept in a field because the USER_UPLOAD_AVATAR_CALLBACK_ACTION step needs it to update the stored user
						// and the avatar view after the server confirms.
						avatarUrl = obj.getString("avatar");
						try {
							// The URI wins when both sources could be set, because
							// onActivityResult fills imagesData only when the URI is null.
							if (mImageCaptureUri != null) {
								// UriHelper turns the content URI into a file path before upload;
								// the trailing null passes no extra upload options.
								QiniuHelper.getManager().put(
										UriHelper.getImageAbsolutePath(
												PersonalInfoActivity.this,
												mImageCaptureUri), key, token,
										new UpCompletionHandler() {
											// The upload manager calls this once the transfer
											// finishes, and it only posts a message, so the
											// follow-up work happens in handleMessage.
											@Override
											public void complete(String key,
													ResponseInfo info,
													JSONObject response) {
												// Posts step USER_UPLOAD_QIQIU_COMPLEMENT_ACTION only when the file was stored, else
												// 1034. The key passed on is the one given to this
												// callback.
												handler.sendMessage(info.isOK() ? handler
														.obtainMessage(
																HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION,
																key) : handler.obtainMessage(1034));
											}
										}, null);
							} else {
								// Byte-array variant of the same upload, used when the chooser
								// returned a bitmap instead of a URI.
								QiniuHelper.getManager().put(
										imagesData,
										key,
										token,
										new UpCompletionHandler() {
											// Same completion logic as the URI branch: the stored
											// key goes on to the server report, and an upload that
											// is not OK becomes message 1034.
											@Override
											public void complete(String key,
													ResponseInfo info,
													JSONObject response) {
												handler.sendMessage(info.isOK() ? handler
														.obtainMessage(
																HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION,
																key) : handler.obtainMessage(1034));
											}
										}, null);
							}
						} catch (IOException e) {
							// The three failure branches here and message 1034 do the same cleanup:
							// hide the dialog, clear both image sources, show a message.
							if (dialog.isShowing()) {
								dialog.hide();
							}
							mImageCaptureUri = null;
							imagesData = null;
							ToastUtils.showToast(e.getMessage());
						}
					} catch (JSONException e) {
						if (dialog.isShowing()) {
							dialog.hide();
						}
						mImageCaptureUri = null;
						imagesData = null;
						ToastUtils.showToast(e.getMessage());
					}
				} else {
					if (dialog.isShowing()) {
						dialog.hide();
					}
					mImageCaptureUri = null;
					imagesData = null;
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION) {
				// picture uploaded, report the file key to the server
				final String key = (String) msg.obj;
				// The network call runs off the main thread. The handler gets the result as
				// message USER_UPLOAD_AVATAR_CALLBACK_ACTION.
				Thread t = new Thread() {
					@Override
					public void run() {
						// Globals.putAction fills the action entry first, then the stored key and
						// the user id are added beside it.
						Map<String, String> paras = new HashMap<String, String>();
						Globals.putAction("User/uploadCallback", paras);
						paras.put("fileKey", key);
						// The numeric id is turned into a string by concatenating it with an empty
						// string, because the parameter map holds strings only.
						paras.put("uid",
								CnApplication.getInstance().getCurrentUser()
										.getUserId()
										+ "");
						// Blocking call, which is why this step runs on its own thread rather than
						// in handleMessage.
						CnMessage result = HttpHelper.postData(
								UrlConfig.HTTP, paras);
						handler.sendMessage(handler.obtainMessage(
								HandlerMessage.USER_UPLOAD_AVATAR_CALLBACK_ACTION, result));
					}
				};
				t.start();
			} else if (msg.what == HandlerMessage.USER_UPLOAD_AVATAR_CALLBACK_ACTION) {
				// The dialog is hidden before the outcome is checked, so it closes on both success
				// and failure.
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				// Only after this confirmation does the new URL reach the in-memory user, its
				// stored record (selected by the userId condition), the caller's result and the
				// avatar view.
				if (data.isSuccess()) {
					User currentUser = CnApplication.getInstance()
							.getCurrentUser();
					currentUser.setAvatar(avatarUrl);
					currentUser.updateAll("userId=?", currentUser.getUserId()
							+ "");
					// Lets the screen that opened this one learn that the profile changed.
					setResult(RESULT_OK);
					ImageLoader.getInstance().displayImage(avatarUrl,
							avatarView, options);
				} else {
					// On failure the avatar and stored user stay unchanged, and the server's
					// message is shown.
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == 1034) {
				// the picture was not stored, so the server is not told of it
				if (dialog.isShowing()) {
					dialog.hide();
				}
				mImageCaptureUri = null;
				imagesData = null;
				ToastUtils.showToast("图片上传失败");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals
				.getResourceString(R.string.personal_info_title));

		avatarView = (ImageView) findViewById(R.id.avatarView);
		titleView = (TextView) findViewById(R.id.titleView);
		sexView = (TextView) findViewById(R.id.sexView);
		areaView = (TextView) findViewById(R.id.areaView);
		signatureView = (TextView) findViewById(R.id.signatureView);
		qqView = (TextView) findViewById(R.id.qqView);
		mobileView = (TextView) findViewById(R.id.mobileView);
		emailView = (TextView) findViewById(R.id.emailView);
		favorView = (TextView) findViewById(R.id.favorView);
		nameView = (TextView) findViewById(R.id.nameView);
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		avatarBtn = (LinearLayout) findViewById(R.id.avatarBtn);
		titleBtn = (LinearLayout) findViewById(R.id.titleBtn);
		qrCodeBtn = (LinearLayout) findViewById(R.id.qrCodeBtn);
		sexBtn = (LinearLayout) findViewById(R.id.sexBtn);
		areaBtn = (LinearLayout) findViewById(R.id.areaBtn);
		signatureBtn = (LinearLayout) findViewById(R.id.signatureBtn);
		qqBtn = (LinearLayout) findViewById(R.id.qqBtn);
		mobileBtn = (LinearLayout) findViewById(R.id.mobileBtn);
		emailBtn = (LinearLayout) findViewById(R.id.emailBtn);
		favorBtn = (LinearLayout) findViewById(R.id.favorBtn);
		nameBtn = (LinearLayout) findViewById(R.id.nameBtn);
		
		titleLeft.setOnClickListener(this);
		avatarBtn.setOnClickListener(this);
		titleBtn.setOnClickListener(this);
		qrCodeBtn.setOnClickListener(this);
		sexBtn.setOnClickListener(this);
		areaBtn.setOnClickListener(this);
		signatureBtn.setOnClickListener(this);
		qqBtn.setOnClickListener(this);
		mobileBtn.setOnClickListener(this);
		emailBtn.setOnClickListener(this);
		favorBtn.setOnClickListener(this);
		nameBtn.setOnClickListener(this);
		// Loading, empty-URI and failure states all show the logo. Images are cached in memory and
		// on disk, EXIF orientation is applied, and decoding uses RGB_565.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo)
				.showImageForEmptyUri(R.drawable.logo)
				.showImageOnFail(R.drawable.logo).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		dialog = new LoadingDialog(this);
		// The dialog's text is set once here and reused for every avatar upload.
		dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
		showUserInfo();
	}

	/**
	 * Leaves every view untouched when no one is logged in. Each text field shows the user's
	 * value, or the personal_info_no_text string when the value is null or empty.
	 */
	private void showUserInfo() {
		if (CnApplication.getInstance().isLogin()) {
			User currentUser = CnApplication.getInstance().getCurrentUser();
			if (!Globals.isNullOrEmpty(currentUser.getNickName())) {
				nameView.setText(currentUser.getNickName());
			} else {
				nameView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
			}
			if (!Globals.isNullOrEmpty(currentUser.getTitle())) {
				titleView.setText(currentUser.getTitle());
			} else {
				titleView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
			}
			// Gender 1 shows male and 0 shows female; any other value, for example 2 or -1, shows
			// the no-text string.
			switch (currentUser.getGender()) {
			case 1:
				sexView.setText(Globals
						.getResourceString(R.string.male_text));
				break;
			case 0:
				sexView.setText(Globals
						.getResourceString(R.string.female_text));
				break;
			default:
				sexView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
				break;
			}
			
			if (!Globals.isNullOrEmpty(currentUser.getCity())) {
				areaView.setText(currentUser.getCity());
			} else {
				areaView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
			}
			if (!Globals.isNullOrEmpty(currentUser.getSignature())) {
				signatureView.setText(currentUser.getSignature());
			} else {
				signatureView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
			}
			if (!Globals.isNullOrEmpty(currentUser.getFavorName())) {
				favorView.setText(currentUser.getFavorName());
			} else {
				favorView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
			}
			if (!Globals.isNullOrEmpty(currentUser.getQq())) {
				qqView.setText(currentUser.getQq());
			} else {
				qqView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
			}
			if (!Globals.isNullOrEmpty(currentUser.getMobile())) {
				mobileView.setText(currentUser.getMobile());
			} else {
				mobileView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
			}
			if (!Globals.isNullOrEmpty(currentUser.getEmail())) {
				emailView.setText(currentUser.getEmail());
			} else {
				emailView.setText(Globals
						.getResourceString(R.string.personal_info_no_text));
			}
			// A null or empty avatar URI displays the logo, as configured in options.
			ImageLoader.getInstance().displayImage(currentUser.getAvatar(),
					avatarView, options);
		}
	}

	@Override
	public void onClick(View v) {
		// Each editor gets its own request code, which onActivityResult uses to know which single
		// view to refresh.
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.avatarBtn:{
			Intent intent = new Intent(this,SelectPicPopupWindow.class);
			// The chooser's result arrives as SELECT_POP_UP_WINDOW and starts the avatar upload
			// chain.
			startActivityForResult(intent, RequestCoder.SELECT_POP_UP_WINDOW);
		}	
			break;
		case R.id.nameBtn:{
			Intent intent = new Intent(this,UserSetNickNameActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_NICK_NAME);
		}
			break;
		case R.id.sexBtn:{
			Intent intent = new Intent(this,UserSetSexActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_GENDER);
		}
			break;
		case R.id.areaBtn:{
			Intent intent = new Intent(this,UserSetAreaActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_AREA);
		}	
			break;
		case R.id.signatureBtn:{
			Intent intent = new Intent(this,UserSetSignatureActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_SIGNATURE);
		}	
			break;
		case R.id.qqBtn:{
			Intent intent = new Intent(this,UserSetQQActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_QQ);
		}	
			break;
		case R.id.mobileBtn:{
			Intent intent = new Intent(this,UserSetMobileActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_MOBILE);
		}	
			break;
		case R.id.emailBtn:{
			Intent intent = new Intent(this,UserSetEmailActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_EMAIL);
		}	
			break;
		case R.id.qrCodeBtn:{
			Intent intent = new Intent(this,UserQrCodeActivity.class);
			// Opened with startActivity because nothing on this screen changes when it returns.
			startActivity(intent);
		}	
			break;
		case R.id.titleBtn:{
			Intent intent = new Intent(this,UserSetTitleActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_TITLE);
		}	
			break;
		case R.id.favorBtn: {
			Intent intent = new Intent(this, UserSetFavorActivity.class);
			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_FAVOR);
		}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the views keep their current text.
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case RequestCoder.SELECT_POP_UP_WINDOW:{
				if (data != null) {
					// A chooser result with a data URI uses the file path; without one the bitmap
					// under the extras key "data" is used.
					mImageCaptureUri = data.getData();
					if (mImageCaptureUri == null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap photo = extras.getParcelable("data");
							// When the conversion yields null, nothing is sent and the dialog is
							// never shown.
							imagesData = Globals.bmpToByteArray(photo, true);
							if (imagesData != null) {
								// Shown before the thread starts so that the handler, which hides
								// it, never runs ahead of it.
								dialog.show();
								new Thread() {
									@Override
									public void run() {
										Map<String, String> paras = new HashMap<String, String>();
										// The token request carries only the action; the user id
										// is sent later with the stored key.
										Globals.putAction("User/uploadAvatar",
												paras);
										CnMessage msg = HttpHelper.postData(
												UrlConfig.HTTP, paras);
										handler.sendMessage(handler
												.obtainMessage(
														HandlerMessage.USER_UPLOAD_AVATAR_ACTION,
														msg));
									}
								}.start();
							}
						}
					} else {
						// Drops bytes from an earlier pick; with a non-null URI the upload step
						// would ignore them anyway.
						imagesData = null;
						dialog.show();
						new Thread() {
							@Override
							public void run() {
								Map<String, String> paras = new HashMap<String, String>();
								Globals.putAction("User/uploadAvatar", paras);
								CnMessage msg = HttpHelper.postData(
										UrlConfig.HTTP, paras);
								handler.sendMessage(handler.obtainMessage(
										HandlerMessage.USER_UPLOAD_AVATAR_ACTION, msg));
							}
						}.start();
					}
				}
			}
				break;
			// The editor has already updated the current user, so each case just re-reads one
			// field. Unlike showUserInfo, an empty value here shows empty text, not the
			// placeholder.
			case RequestCoder.USER_UPDATE_CODE_FOR_EMAIL:{
				emailView.setText(CnApplication.getInstance().getCurrentUser().getEmail());
			}
				break;
			case RequestCoder.USER_UPDATE_CODE_FOR_FAVOR:{
				favorView.setText(CnApplication.getInstance().getCurrentUser().getFavorName());
			}
				break;
			case RequestCoder.USER_UPDATE_CODE_FOR_MOBILE:{
				mobileView.setText(CnApplication.getInstance().getCurrentUser().getMobile());
			}
				break;
			case RequestCoder.USER_UPDATE_CODE_FOR_NICK_NAME:{
				nameView.setText(CnApplication.getInstance().getCurrentUser().getNickName());
			}
				break;
			case RequestCoder.USER_UPDATE_CODE_FOR_QQ:{
				qqView.setText(CnApplication.getInstance().getCurrentUser().getQq());
			}
				break;
			case RequestCoder.USER_UPDATE_CODE_FOR_SIGNATURE:{
				signatureView.setText(CnApplication.getInstance().getCurrentUser().getSignature());
			}
				break;
			case RequestCoder.USER_UPDATE_CODE_FOR_TITLE:{				
				titleView.setText(CnApplication.getInstance().getCurrentUser().getTitle());
			}
				break;
			case RequestCoder.USER_UPDATE_CODE_FOR_GENDER:{				
				// Same gender mapping as showUserInfo: 1 male, 0 female, anything else the no-text
				// string.
				switch (CnApplication.getInstance().getCurrentUser().getGender()) {
				case 1:
					sexView.setText(Globals
							.getResourceString(R.string.male_text));
					break;
				case 0:
					sexView.setText(Globals
							.getResourceString(R.string.female_text));
					break;
				default:
					sexView.setText(Globals
							.getResourceString(R.string.personal_info_no_text));
					break;
				}
			}
				break;
			case RequestCoder.USER_UPDATE_CODE_FOR_AREA:{					
				areaView.setText(CnApplication.getInstance().getCurrentUser().getCity());
			}
				break;
			}
		}
	}
}
