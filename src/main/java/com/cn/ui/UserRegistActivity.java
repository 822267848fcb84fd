/*
 * Lets a student fill in profile details and pick an avatar, with every network call on a worker
 * thread and every result handled by one main-thread handler. Saving posts gender, nickname, title
 * and signature in a single request. An avatar goes through three chained steps. First, a request
 * returns an upload key, token and avatar URL. Next, the picture is uploaded to Qiniu storage.
 * Last, a callback request gives the server the file key, and only then is the stored user
 * updated. The picked picture is held in mImageCaptureUri or imagesData, and avatarUrl carries the
 * URL from the first step to the last.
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
import com.cn.model.CnMessage;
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

public class UserRegistActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout titleLeft;
	private TextView titleRight;
	private LinearLayout avatarBtn;
	private ImageView avatarView;
	/**
	 * Set when the picker returns a content URI; when non-null, the upload reads the file at its
	 * resolved path and imagesData is ignored.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Compressed bytes of the bitmap from the picker's extras, used only when no URI came back.
	 */
	private byte[] imagesData=null;
	
	private Button mailBtn;
	private Button femailBtn;
	private EditText nameEdit;
	private EditText titleEdit;
	private EditText signatureEdit;
	
	/**
	 * Held from the upload-key reply until the server accepts the callback, so the local user
	 * changes only after that.
	 */
	private String avatarUrl;
	
	private DisplayImageOptions options;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// On success the reply must hold fileKey, upToken and avatar; a missing field lands in
			// the JSONException branch and ends the flow.
			if(msg.what == HandlerMessage.USER_UPLOAD_AVATAR_ACTION){
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try{
						JSONObject obj = new JSONObject(data.getData());
						final String key = obj.getString("fileKey");
						String token = obj.getString("upToken");
						avatarUrl=obj.getString("avatar");
						try {
							// The URI wins over the byte array; onActivityResult clears imagesData
							// when a URI arrives.
							if(mImageCaptureUri!=null)
								QiniuHelper.getManager().put(UriHelper.getImageAbsolutePath(UserRegistActivity.this, mImageCaptureUri), key, token, new UpCompletionHandler() {
		
									@Override
									public void complete(String key, ResponseInfo info,
											JSONObject response) {
										// A good upload forwards the key to the callback step; a
										// failed one becomes message 1034.
										handler.sendMessage(info.isOK() ? handler.obtainMessage(HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION, key) : handler.obtainMessage(1034));
									}
		
								}, null);
							else
								QiniuHelper.getManager().put(imagesData, key, token, new UpCompletionHandler() {
		
									@Override
									public void complete(String key, ResponseInfo info,
											JSONObject response) {
										handler.sendMessage(info.isOK() ? handler.obtainMessage(HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION, key) : handler.obtainMessage(1034));
									}
		
								}, null);
						} catch (IOException e1) {
							// Every failure branch of this flow hides the progress dialog and
							// clears both picture sources before showing the error.
							hideProgress();
							mImageCaptureUri = null;
							imagesData=null;
							ToastUtils.showToast(e1.getMessage());
						}
					}catch(JSONException e){
						hideProgress();
						mImageCaptureUri = null;
						imagesData=null;
						ToastUtils.showToast(e.getMessage());
					}		
				}
				else{
					hideProgress();
					mImageCaptureUri = null;
					imagesData=null;
					ToastUtils.showToast(data.getMsg());
				}
			}else if (msg.what == HandlerMessage.USER_UPLOAD_QIQIU_COMPLEMENT_ACTION) {
				final String key = (String) msg.obj;
				// The callback is a network call, so it runs here and reports back as
				// USER_UPLOAD_AVATAR_CALLBACK_ACTION.
				Thread t = new Thread() {
					public void run() {
						Map<String, String> paras = new HashMap<String, String>();
						Globals.putAction("User/uploadCallback", paras);
						paras.put("fileKey", key);
						paras.put("uid", CnApplication.getInstance()
								.getCurrentUser().getUserId() + "");
						CnMessage result = HttpHelper.postData(
								UrlConfig.HTTP, paras);
						handler.sendMessage(handler.obtainMessage(
								HandlerMessage.USER_UPLOAD_AVATAR_CALLBACK_ACTION, result));
					}
				};
				t.start();
			}else if (msg.what == HandlerMessage.USER_UPLOAD_AVATAR_CALLBACK_ACTION) {
				hideProgress();
				CnMessage data = (CnMessage) msg.obj;
				// The avatar URL is written to the in-memory user, persisted to the row matching
				// its userId, and displayed; RESULT_OK tells the caller the profile changed.
				if(data.isSuccess()){
					User currentUser = CnApplication.getInstance().getCurrentUser();
					currentUser.setAvatar(avatarUrl);
					currentUser.updateAll("userId=?", currentUser.getUserId()+"");
					setResult(RESULT_OK);
					ImageLoader.getInstance().displayImage(avatarUrl, avatarView ,options);
				}else{
					ToastUtils.showToast(data.getMsg());
				}
			}else if(msg.what == 1034){
				// the picture was not stored, so the server is not told of it
				hideProgress();
				mImageCaptureUri = null;
				imagesData=null;
				ToastUtils.showToast("图片上传失败");
			}else if(msg.what == HandlerMessage.USER_UPDATE_INFO_ACTION){
				hideProgress();
				// The reply's message is shown whether or not the save succeeded, and no local
				// user field is changed.
				CnMessage data = (CnMessage) msg.obj;
				ToastUtils.showToast(data.getMsg());
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_regist);
		
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText("学员完善资料");
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		titleRight = (TextView) findViewById(R.id.title_right);
		titleRight.setText("保存");
		avatarBtn = (LinearLayout) findViewById(R.id.avatarBtn);
		avatarView = (ImageView) findViewById(R.id.avatarView);
		mailBtn = (Button) findViewById(R.id.mailBtn);
		femailBtn = (Button) findViewById(R.id.femailBtn);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		titleEdit = (EditText) findViewById(R.id.titleEdit);
		signatureEdit = (EditText) findViewById(R.id.signatureEdit);
		
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);
		mailBtn.setOnClickListener(this);
		femailBtn.setOnClickListener(this);
		avatarBtn.setOnClickListener(this);
		
		// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, at the cost of
		// transparency.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.zhanwei)
		.showImageForEmptyUri(R.drawable.image_placeholder)
		.showImageOnFail(R.drawable.image_placeholder)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_left:
			finish();
			break;
		case R.id.title_right:
			saveInfo();
			break;
		case R.id.avatarBtn:
			Intent intent = new Intent(this, SelectPicPopupWindow.class);
			startActivityForResult(intent, RequestCoder.SELECT_POP_UP_WINDOW);
			break;
		case R.id.mailBtn:
			// The two buttons act as a radio pair: selecting one clears the other.
			mailBtn.setSelected(true);
			femailBtn.setSelected(false);
			break;
		case R.id.femailBtn:
			femailBtn.setSelected(true);
			mailBtn.setSelected(false);
			break;
		}
	}
	
	private void saveInfo()
	{
		Map<String, String> paras = new HashMap<>();
		Globals.putAction("User/updateInfo", paras);
		// Gender is "1" only when mailBtn is selected; with femailBtn or neither selected it is
		// "0".
		paras.put("gender",mailBtn.isSelected() ? "1" : "0");
		paras.put("nickname",nameEdit.getEditableText().toString().trim());
		paras.put("title", titleEdit.getEditableText().toString().trim());
		paras.put("signature", signatureEdit.getEditableText().toString().trim());		
		// The handler hides this dialog when USER_UPDATE_INFO_ACTION arrives.
		showProgress("","正在保存");
		new Thread() {
			public void run() {
				CnMessage msg = HttpHelper.postData(
						UrlConfig.HTTP, paras);
				handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPDATE_INFO_ACTION, msg));
			}
		}.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled picks and other request codes are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RequestCoder.SELECT_POP_UP_WINDOW:{
					if (data != null) {
						mImageCaptureUri = data.getData();
						if (mImageCaptureUri == null) {
							Bundle extras = data.getExtras();
							if (extras != null) {
								Bitmap photo = extras.getParcelable("data");
								imagesData = Globals.bmpToByteArray(photo, true);
								if (imagesData == null) {
									// These breaks leave the switch before any progress dialog or
									// request, so a result with neither a URI nor a usable bitmap
									// does nothing.
									break;
								}
							}
							else{
								break;
							}
						}
						else{
							imagesData=null;
						}
						showProgress("","正在保存");
						// Starts the first avatar step; the later steps are chained from the
						// handler.
						new Thread() {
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
				break;
			}
		}
	}
	
}
