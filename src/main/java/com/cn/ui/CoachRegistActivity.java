/*
 * Lets a coach fill in and save a profile and replace the avatar. If a user is logged in, a worker
 * thread loads "User/getUser" and the handler fills the form from the parsed Coach. Saving gathers
 * the form into a "UserCoach/update" request on another thread. An avatar change is a chain of
 * handler messages: the picked image, given as a URI or as bitmap bytes, leads to a key and token
 * request. The image is then uploaded to Qiniu storage, the server is told through
 * "User/uploadCallback", and finally the new URL is stored on the current user. mImageCaptureUri,
 * imagesData and avatarUrl carry state between these steps. Every network reply comes back through
 * the one handler, so views are only touched on the main thread.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.Category;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.recorder.BaseActivity;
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
 * 教练注册页
 */
public class CoachRegistActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleRight;
	private LinearLayout titleLeft;
	private LinearLayout avatarBtn; // 设置头像
	private ImageView avatarView; // 选择的头像
	private Button mailBtn; // 男
	private Button femailBtn; // 女
	private EditText nameEdit; // 姓名
	private LinearLayout categoryBtn; // 选择类别
	private TextView categoryView; // 类别
	private EditText skillEdit; // 教练技能
	private EditText profileEdit; // 简介
	private LinearLayout addressBtn; // 所在地
	private TextView addressView;

	/**
	 * onActivityResult sets at most one of this and imagesData for each pick. The upload step uses
	 * the URI when it is non-null and the bytes otherwise.
	 */
	private Uri mImageCaptureUri; // 图片的uri
	private String avatarUrl; // 头像的地址
	private DisplayImageOptions options;
	/**
	 * JPEG-free byte form of a bitmap returned in the picker's "data" extra. It is used only when
	 * the pick carries no URI, and it is cleared on every failure path.
	 */
	private byte[] imagesData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_regist);
		TextView titleCon = (TextView) findViewById(R.id.title_center);
		titleCon.setText("教练完善资料");
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		titleRight = (TextView) findViewById(R.id.title_right);
		titleRight.setText("保存");
		avatarBtn = (LinearLayout) findViewById(R.id.avatarBtn);
		avatarView = (ImageView) findViewById(R.id.avatarView);
		mailBtn = (Button) findViewById(R.id.mailBtn);
		femailBtn = (Button) findViewById(R.id.femailBtn);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		categoryBtn = (LinearLayout) findViewById(R.id.categoryBtn);
		categoryView = (TextView) findViewById(R.id.categoryView);
		skillEdit = (EditText) findViewById(R.id.skillEdit);
		profileEdit = (EditText) findViewById(R.id.profileEdit);
		addressBtn = (LinearLayout) findViewById(R.id.addressBtn);
		addressView = (TextView) findViewById(R.id.addressView);

		titleLeft.setOnClickListener(this);
		avatarBtn.setOnClickListener(this);
		mailBtn.setOnClickListener(this);
		femailBtn.setOnClickListener(this);
		categoryBtn.setOnClickListener(this);
		titleRight.setOnClickListener(this);
		addressBtn.setOnClickListener(this);
		// These options serve both the avatar loaded with the profile and the one shown after an
		// upload.
		options = new DisplayImageOptions.Builder()// 图片加载状态
				.showImageOnLoading(R.drawable.zhanwei)
				// 加载时显示的默认图片
				.showImageForEmptyUri(R.drawable.image_placeholder)
				// 图片地址为空时显示的默认图片
				.showImageOnFail(R.drawable.image_placeholder)
				// 加载失败时显示的默认图片
				.cacheInMemory(true)
				// 是否缓存到内存中
				.cacheOnDisk(true)
				// 是否缓存到硬盘中
				.considerExifParams(true)
				// 是否考虑jpeg图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 设置最常用的Bitmap.Config
				.build();
		// Without a current user the form stays blank. DataTask and the upload callback both read
		// this user's id.
		if (CnApplication.getInstance().getCurrentUser() != null) {
			showProgress("", "正在加载");
			DataTask task = new DataTask();
			task.start();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Avatar flow: USER_UPLOAD_AVATAR_ACTION brings the upload key and token,
			// USER_UPLOAD_QIQIU_COMPLEMENT_ACTION means the storage upload finished, 1034 that it
			// failed, and USER_UPLOAD_AVATAR_CALLBACK_ACTION is the result of the server callback.
			// COACH_UPDATE_INFO_ACTION is the save result and USER_GET_ACTION is the profile load.
			if (msg.what == HandlerMessage.USER_UPLOAD_AVATAR_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						JSONObject obj = new JSONObject(data.getData());
						final String key = obj.getString("fileKey");
						String token = obj.getString("upToken");
						// This URL is kept until USER_UPLOAD_AVATAR_CALLBACK_ACTION, when it is stored on the user and
						// displayed.
						avatarUrl = obj.getString("avatar");
						// Whichever image source onActivityResult filled is sent under the
						// server-issued key and token.
						try {
							if (mImageCaptureUri != null)
								QiniuHelper
										.getManager()
										.put(UriHelper.getImageAbsolutePath(CoachRegistActivity.this, mImageCaptureUri), key, token,
												new UpCompletionHandler() {
													@Override
													public void complete(String key, ResponseInfo info, JSONObject response) {
														// USER_UPLOAD_QIQIU_COMPLEMENT_ACTION is sent only when the file was stored; a failed
														// upload ends the flow as 1034.
														handler.sendMessage(info.isOK() ? handler.obtainMessage(HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION, key) : handler.obtainMessage(1034));
													}
												}, null);
							else
								QiniuHelper.getManager().put(imagesData, key, token, new UpCompletionHandler() {
									@Override
									public void complete(String key, ResponseInfo info, JSONObject response) {
										handler.sendMessage(info.isOK() ? handler.obtainMessage(HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION, key) : handler.obtainMessage(1034));
									}
								}, null);
						} catch (IOException e1) {
							// If the upload cannot start, the picked image is dropped so the next
							// pick starts from a clean state.
							hideProgress();
							mImageCaptureUri = null;
							imagesData = null;
							ToastUtils.showToast(e1.getMessage());
						}
					} catch (JSONException e) {
						hideProgress();
						mImageCaptureUri = null;
						imagesData = null;
						ToastUtils.showToast(e.getMessage());
					}
				} else {
					hideProgress();
					mImageCaptureUri = null;
					imagesData = null;
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION) {
				// This is the key the storage service reported on completion, and it is passed on
				// to the server callback.
				final String key = (String) msg.obj;
				Thread t = new Thread() {
					@Override
					public void run() {
						Map<String, String> paras = new HashMap<String, String>();
						Globals.putAction("User/uploadCallback", paras);
						paras.put("fileKey", key);
						// This relies on a current user existing, as it did when the upload chain
						// was started.
						paras.put("uid", CnApplication.getInstance().getCurrentUser().getUserId() + "");
						CnMessage result = HttpHelper.postData(UrlConfig.HTTP, paras);
						handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPLOAD_AVATAR_CALLBACK_ACTION, result));
					}
				};
				t.start();
			} else if (msg.what == HandlerMessage.USER_UPLOAD_AVATAR_CALLBACK_ACTION) {
				hideProgress();
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					User currentUser = CnApplication.getInstance().getCurrentUser();
					currentUser.setAvatar(avatarUrl);
					// The stored user rows whose userId matches are updated, so the new avatar
					// persists beyond this screen.
					currentUser.updateAll("userId=?", currentUser.getUserId() + "");
					setResult(RESULT_OK); // 通知之前的Activity修改头像
					ImageLoader.getInstance().displayImage(avatarUrl, avatarView, options);
				} else
					ToastUtils.showToast(data.getMsg());
			} else if (msg.what == 1034) {
				// the picture was not stored, so the server is not told of it
				hideProgress();
				mImageCaptureUri = null;
				imagesData = null;
				ToastUtils.showToast("图片上传失败");
			} else if (msg.what == HandlerMessage.COACH_UPDATE_INFO_ACTION) {
				hideProgress();
				CnMessage data = (CnMessage) msg.obj;
				// Only the server message is shown. The form keeps what the user typed whatever
				// the outcome.
				ToastUtils.showToast(data.getMsg());
			}else if (msg.what == HandlerMessage.USER_GET_ACTION) {
				hideProgress();
				CnMessage data = (CnMessage) msg.obj;
				if(data.isSuccess()){
					try {
						JSONObject obj = new JSONObject(data.getData());
						Coach item = Coach.parseFromJSON(obj);
						if(item!=null) {
							// Sex 1 selects male and 0 selects female, as saveInfo sends it. Any other
							// value leaves both buttons unselected.
							switch (item.getSex()) {
							case 1:
								mailBtn.setSelected(true);
								break;
							case 0:
								femailBtn.setSelected(true);
								break;
							}
							if(!Globals.isNullOrEmpty(item.getNickName()))
								nameEdit.setText(item.getNickName());
							// The Category is rebuilt from the loaded coach so that saveInfo sends
							// the existing category id even if the selector is never reopened.
							Category c = new Category();
							c.setCategoryId(item.getCategoryId());          // 设置选择的类别
							c.setCategoryName(item.getCategoryName());
							categoryView.setTag(c);
							// An id of 0 or less keeps the placeholder text. The tag is still set,
							// so saveInfo sends that id as it is.
							if(c.getCategoryId()>0)
							   categoryView.setText(item.getCategoryName());
							if(!Globals.isNullOrEmpty(item.getAddress()))
							  addressView.setText(item.getAddress());
							// Skill and profile are set without a check, unlike the name and
							// address, which only replace the layout text when non-empty.
							skillEdit.setText(item.getSkill());
							profileEdit.setText(item.getProfile());
							// The coach's stored avatar; avatarUrl belongs to the upload flow.
							ImageLoader.getInstance().displayImage(item.getAvatar(), avatarView, options);
						}
					} catch (JSONException e) {
						// A malformed reply is only logged, and the form keeps its layout
						// defaults.
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Runs only when a current user exists. It fetches the profile and posts it to the handler as
	 * message USER_GET_ACTION.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("User/getUser", paras);
			// The current user is non-null here because onCreate starts this task only in that
			// case.
			paras.put("uid", CnApplication.getInstance().getCurrentUser().getUserId() + "");
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_GET_ACTION, msg));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			this.finish();
			break;
		case R.id.title_right:
			saveInfo();
			break;
		case R.id.avatarBtn: { // 设置头像
			Intent intent = new Intent(this, SelectPicPopupWindow.class);
			startActivityForResult(intent, RequestCoder.SELECT_POP_UP_WINDOW);
		}
			break;
		case R.id.mailBtn: { // 男
			mailBtn.setSelected(true);
			femailBtn.setSelected(false);
		}
			break;
		case R.id.femailBtn: { // 女
			femailBtn.setSelected(true);
			mailBtn.setSelected(false);
		}
			break;
		case R.id.addressBtn: {
			String selectText = "";
			// "未填写" is the placeholder, so the dialog gets an empty preselection instead of that
			// text.
			if (!addressView.getText().toString().equals("未填写"))
				selectText = addressView.getText().toString();
			// The dialog is handed addressView, which is the text saveInfo later reads for the
			// address.
			SelectAreaDialog dialog = new SelectAreaDialog(this, selectText, addressView);
			dialog.show();
		}
			break;
		case R.id.categoryBtn: { // 点击选择分类
			Intent intent = new Intent(this, CategorySelectorActivity.class);
			startActivityForResult(intent, RequestCoder.SELECT_CATEGORY_CODE);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 保存信息
	 */
	private void saveInfo() {
		final Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction("UserCoach/update", paras);
		// Only a selected male button sends "1". If neither button is selected, "0" is sent.
		paras.put("gender", mailBtn.isSelected() ? "1" : "0");
		paras.put("true_name", nameEdit.getEditableText().toString().trim());
		// An empty string goes out when no category was loaded or chosen. Otherwise the tag's id
		// is sent, for example "3".
		paras.put("category_id", (categoryView.getTag() == null ? "" : ((Category) categoryView.getTag()).getCategoryId() + ""));
		paras.put("skill", skillEdit.getEditableText().toString().trim());
		paras.put("profile", profileEdit.getEditableText().toString().trim());
		// The placeholder "未填写" means no area was chosen, so nothing is sent for it.
		paras.put("address", addressView.getText().toString().equals("未填写") ? "" : addressView.getText().toString().trim());
		showProgress("", "正在保存");
		Thread t = new Thread() {
			@Override
			public void run() {
				// The reply is passed to the handler as COACH_UPDATE_INFO_ACTION, where it ends
				// the progress shown above.
				CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
				handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_UPDATE_INFO_ACTION, msg));
			}
		};
		t.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or selector leaves every field unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RequestCoder.SELECT_POP_UP_WINDOW: {
				if (data != null) {
					// A URI takes priority, and any bytes from an earlier pick are cleared so the
					// upload step uses the URI.
					mImageCaptureUri = data.getData();
					if (mImageCaptureUri != null)
						imagesData = null;
					else {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap mBitmap = extras.getParcelable("data");
							// If the bitmap cannot be turned into bytes, the method returns before
							// any progress or request starts.
							imagesData = Globals.bmpToByteArray(mBitmap, true);
							if (imagesData == null) {
								return;
							}
						} else {
							return;
						}
					}
					// This progress stays up through the whole avatar chain and is hidden on the
					// callback result or on any failure step.
					showProgress("", "正在保存");
					Thread t = new Thread() {
						@Override
						public void run() {
							Map<String, String> paras = new HashMap<String, String>();
							Globals.putAction("User/uploadAvatar", paras);
							// This request only obtains an upload key and token. The image itself
							// goes to storage from the USER_UPLOAD_AVATAR_ACTION handler.
							CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
							handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPLOAD_AVATAR_ACTION, msg));
						}
					};
					t.start();
				}
			}
				break;
			case RequestCoder.SELECT_CATEGORY_CODE: { // 选中了分类
				// The selector's returned extras are expected to carry a Category under
				// "categoryItem". It becomes the tag that saveInfo reads.
				Category item = (Category) data.getExtras().getSerializable("categoryItem");
				categoryView.setText(item.getCategoryName());
				categoryView.setTag(item);
			}
				break;
			}
		}
	}
}
