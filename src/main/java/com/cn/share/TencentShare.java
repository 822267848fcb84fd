/*
 * Builds share requests for QQ friends and QQ zone from a link, title, summary and image, and
 * hands them to the Tencent client that the application object holds, with the activity given at
 * construction as host. Both share methods report back through one inner listener that turns
 * cancel, completion and error into toasts. getInstance makes a new wrapper on every call, so
 * callers share no state.
 */
package com.cn.share;

import android.app.Activity;
import android.os.Bundle;

import com.cn.CnApplication;
import com.cn.utils.ToastUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class TencentShare {
	
	private Activity currentActivity;

	public TencentShare(Activity activity){
		currentActivity = activity;
	}
	public void shareToQQ(String url,String title,String body,String imageUrl){		
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary",  body);
		params.putString("targetUrl", url);
		params.putString("imageUrl", imageUrl);
		params.putString("appName",  "测试应用222222");
		params.putInt("cflag",  1);
		
		//调用sdk的api
		CnApplication.getInstance().getCurrentTencent().shareToQQ(currentActivity, params, new ShareUiListener());
		
	}
	
	public void shareToQZone(String url,String title,String body,String imageUrl)	{
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title",  title);
		params.putString("summary",  body);
		params.putString("targetUrl",  url);
		
		ArrayList<String> imageArray = new ArrayList<String>();
		imageArray.add(imageUrl);
		// The zone share takes its image under imageUrl as a string list, so the single URL is
		// wrapped in a one-element list, unlike the plain string that shareToQQ sends.
		params.putStringArrayList("imageUrl", imageArray);

		//调用sdk的api
		CnApplication.getInstance().getCurrentTencent().shareToQzone(currentActivity, params, new ShareUiListener());

	}
	/**
	 * 自定义的回调接口，QQ空间和qq好友分享到api中
	 *
	 */
	private class ShareUiListener implements IUiListener{

		@Override
		public void onCancel() {
			
			ToastUtils.showToast("分享取消");
			
		}

		@Override
		public void onComplete(Object response) {
			
			ToastUtils.showToast("分享成功");
		}

		@Override
		public void onError(UiError err) {
			
			ToastUtils.showToast(err.errorMessage);
		}

	}
	

	public static TencentShare getInstance( Activity activity ){
		return new TencentShare(activity);
	 }
	
}
