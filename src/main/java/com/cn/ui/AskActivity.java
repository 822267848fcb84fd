/*
 * Lets the user write a question, attach selected videos and pick a coach, then posts it to the
 * server. Coaches come either from a single Coach passed in the launching intent or from a
 * background fetch, and video thumbnails come back from VideoSelectorActivity. Background threads
 * hand their server replies to the main-thread handler, which updates the UI. A successful post
 * either opens BuyServiceActivity with a TempOrder, and reaching the question list on a good
 * result, or opens QuestionTalkActivity for the returned question id.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.HandlerMessage;
import com.cn.model.RequestCoder;
import com.cn.model.TempOrder;
import com.cn.model.UrlConfig;
import com.cn.model.Video;
import com.cn.ui.controls.CircleImageView;
import com.cn.ui.controls.FlowLayout;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener {
	/**
	 * The one loading dialog is shown for both the coach fetch and the question post, hidden by
	 * the handler and dismissed in onDestroy.
	 */
	private LoadingDialog dialog;
	private TextView submitBtn;
	private EditText contentEdit;
	private LinearLayout titleLeft;
	private FlowLayout videoList;
	private LinearLayout coachListView;
	private DisplayImageOptions options;
	/**
	 * Read from the intent extra "ServiceType" with default 0, and sent as the "type" parameter of
	 * the post.
	 */
	private int serviceType;
	private String content;
	private String relatedVideos;
	/**
	 * The coach the question goes to: set by showCoach for index 0 and by tapping a coach row;
	 * saveQuestion refuses to post while it is null.
	 */
	private Coach coach = null;

	/***
	 * 在主线程中创建Handler对象
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Dispatches the two background results: USER_FAQ_ADD_ACTION from saveQuestion and
		// FAQ_MY_CAOCH_ACTION from DataTask; any other message is ignored.
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.USER_FAQ_ADD_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						JSONObject obj = new JSONObject(data.getData());						
						// With no "faq_id" in the reply, the reply is read as an order to pay for;
						// otherwise it names a question to open directly.
						if (obj.isNull("faq_id")) {
							TempOrder order = TempOrder.parseFromJSON(obj);
							if (order != null) {
								if(Globals.isNullOrEmpty(content)) {
									ToastUtils.showToast(R.string.ask_system_error);
								} else {
									// The order gets the text, video ids and coach that
									// saveQuestion used for the post, so the purchase screen sees
									// the same question.
									order.setContent(content);
									order.setRelatedVideos(relatedVideos);
									order.setCoachId(coach.getCoachId());
									Intent intent = new Intent(AskActivity.this, BuyServiceActivity.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("com.cn.BuyService.TempOrder_Key", order);
									bundle.putSerializable("com.cn.model.coach", coach);
									intent.putExtras(bundle);
									// Request code BUY_SERVICE_ACTION is matched in onActivityResult, where a
									// successful payment goes on to the question list.
									startActivityForResult(intent, RequestCoder.BUY_SERVICE_ACTION);
								}
							} else {
								ToastUtils.showToast(R.string.ask_system_error);
							}
						} else {
							// The reply carries a question id: its message is shown as a toast,
							// the question opens, and this screen closes.
							Logger.e(data.toString());
							ToastUtils.showToast(data.getMsg());
							Intent intent = new Intent(AskActivity.this,QuestionTalkActivity.class);
							intent.putExtra("questionId", obj.getInt("faq_id"));
							startActivity(intent);
							finish();
						}						
					} catch (JSONException e) {
						ToastUtils.showToast(e.getMessage());
					}					
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == HandlerMessage.FAQ_MY_CAOCH_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						JSONArray jarr = new JSONArray(data.getData());												
						// Rows are cleared first so the first fetched coach lands at index 0 and
						// becomes the preselected one.
						coachListView.removeAllViews();
						for (int i = 0; i < jarr.length(); i++) {
							Coach item = Coach.parseFromJSON(jarr
									.getJSONObject(i));
							showCoach(item, i);								
						}
					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask);
		TextView titleCenter = (TextView) this.findViewById(R.id.title_center);		
		titleCenter.setText(Globals.getResourceString(R.string.ask_title));

		titleLeft = (LinearLayout) this.findViewById(R.id.title_left);
		contentEdit = (EditText) this.findViewById(R.id.contentEdit);
		videoList = (FlowLayout) this.findViewById(R.id.videoList);
		submitBtn = (TextView) this.findViewById(R.id.submitBtn);
		coachListView = (LinearLayout) this.findViewById(R.id.coachListView);

		// Starts the video strip with only the add button; it has no id, so its click falls to the
		// default branch of onClick.
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageResource(R.drawable.add_pic);
		iv.setOnClickListener(this);
		videoList.addView(iv);

		titleLeft.setOnClickListener(this);
		submitBtn.setOnClickListener(this);

		// Image options for coach avatars and video thumbnails: the launcher icon stands in while
		// loading, for an empty URI and on failure, with memory and disk caching.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		this.dialog = new LoadingDialog(this);
		
		Intent intent = this.getIntent();
		Coach item = (Coach)intent.getSerializableExtra("com.cn.model.coach");
		serviceType = intent.getIntExtra("ServiceType", 0);
		// A coach passed in the intent is shown alone and preselected, with no fetch; otherwise
		// the dialog shows until DataTask's result arrives.
		if(item == null) {
			this.dialog.show();
			new DataTask().start();		
		} else {
			showCoach(item, 0);
		}
	}
	
	/**
	 * Adds one coach row tagged with an ItemHolder; a null item adds nothing, so if the item at
	 * index 0 is null no coach is preselected.
	 */
	private void showCoach(Coach item, int index) {
		if (item != null) {				
			View view = getLayoutInflater().inflate(
					R.layout.ask_coach_listview_item, coachListView,
					false);
			ItemHolder holder = new ItemHolder();
			holder.avatarView = (CircleImageView)view.findViewById(R.id.avatarView);
			holder.nameView = (TextView)view.findViewById(R.id.nameView);
			holder.coach = item;			
			view.setTag(holder);
			// Only the row at index 0 starts highlighted and selected; later rows keep the
			// layout's plain colors.
			if(index == 0) {
				holder.avatarView.setBorderColor(Color.parseColor("#6cd000"));
				holder.nameView.setTextColor(Color.parseColor("#6cd000"));
				coach = holder.coach;
			}					
			holder.nameView.setText(item.getUserName());
			ImageLoader.getInstance().displayImage(
					item.getAvatar(), holder.avatarView,
					options);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every row is reset to the plain colors before the tapped one is highlighted,
					// so at most one looks selected; this relies on each child of coachListView
					// having an ItemHolder tag.
					int count = coachListView.getChildCount();
					for(int j=0;j<count;j++) {
						View currentView = coachListView.getChildAt(j);
						ItemHolder holder = (ItemHolder)currentView.getTag();
						holder.avatarView.setBorderColor(Color.parseColor("#dcdcdc"));
						holder.nameView.setTextColor(Color.parseColor("#666666"));
					}
					
					ItemHolder holder = (ItemHolder)v.getTag();
					holder.avatarView.setBorderColor(Color.parseColor("#6cd000"));
					holder.nameView.setTextColor(Color.parseColor("#6cd000"));
					coach = holder.coach;
				}
			});
			coachListView.addView(view);						
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.submitBtn:
			saveQuestion();
			break;
		// Reached by the add-button ImageViews, which have no id; coach rows use their own
		// listener.
		default:
			Intent intent = new Intent(this,VideoSelectorActivity.class);
			startActivityForResult(intent, RequestCoder.VIDEO_SELECTOR_CODE);
			break;
		}
	}
	
	/**
	 * Posts the question with the trimmed text, the joined video ids, the selected coach and
	 * serviceType. Empty text, or no coach to ask (none was given or fetched), only shows a toast.
	 */
	private void saveQuestion() {
		String content = contentEdit.getText().toString().trim();
		if(Globals.isNullOrEmpty(content)) {
			ToastUtils.showToast(R.string.ask_content_no_data);
		} else if (coach == null) {
			ToastUtils.showToast(R.string.ask_no_coach_error);
		} else {
			String relatedVideos = "";
			// the last child is the add button, not a video
			if (videoList.getChildCount() > 1) {
				// Children before the add button are joined with commas, and the last video is
				// added without one; for 3 videos plus the button (4 children) the loop appends
				// items 0 and 1, then item 2, giving "id0,id1,id2".
				for (int i = 0; i < videoList.getChildCount() - 2; i++) {
					Video item = (Video) videoList.getChildAt(i)
							.getTag();
					relatedVideos += item.getVideoId() + ",";
				}
				Video item = (Video) videoList.getChildAt(
						videoList.getChildCount() - 2).getTag();
				relatedVideos += item.getVideoId();
			}
			// Kept so the USER_FAQ_ADD_ACTION handler can copy the same text and videos into the order.
			this.content = content;
			this.relatedVideos = relatedVideos;
			
			final Map<String, String> paras = new HashMap<String, String>();
			// The action name goes into the same map as the form fields before the map is posted.
			Globals.putAction("Faq/create",paras);
			
			paras.put("content", content);
			paras.put("relatedVideos", relatedVideos);
			paras.put("coach_uid", ""+coach.getCoachId());
			paras.put("type", serviceType+"");
			
			this.dialog.setLoadingText(Globals
					.getResourceString(R.string.saving_text));
			this.dialog.show();
			// The network call runs off the main thread. Its result reaches handleMessage as
			// message USER_FAQ_ADD_ACTION.
			new Thread(){
				public void run() {
					CnMessage msg =  HttpHelper.postData(UrlConfig.HTTP, paras);
					handler.sendMessage(handler.obtainMessage(
							HandlerMessage.USER_FAQ_ADD_ACTION, msg));
				};
			}.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog does not outlive the activity's window.
		this.dialog.dismiss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the strip from the full selection returned by VideoSelectorActivity, replacing
		// earlier thumbnails.
		if(requestCode == RequestCoder.VIDEO_SELECTOR_CODE && resultCode == RESULT_OK) {
			@SuppressWarnings("unchecked")
			List<Video> list = (List<Video>) data.getExtras().getSerializable("com.cn.model.video.list.selected");
			// This also removes the old add button, which is re-added last below.
			videoList.removeAllViews();
			for(int i=0;i<list.size();i++) {	
				ImageView iv = new ImageView(AskActivity.this);
				iv.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ImageLoader.getInstance().displayImage(
						list.get(i).getThumbnailUrl(), iv, options);			
				iv.setOnLongClickListener(this);
				// The Video tag is what saveQuestion reads to build the id list.
				iv.setTag(list.get(i));
				videoList.addView(iv);
			}
			
			// Kept as the last child so saveQuestion can skip it by position.
			ImageView iv = new ImageView(AskActivity.this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setImageResource(R.drawable.add_pic);
			iv.setOnClickListener(this);
			videoList.addView(iv);
			
		} else if(requestCode == RequestCoder.BUY_SERVICE_ACTION && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, QuestionListActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onLongClick(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Globals.getResourceString(R.string.ask_dialog_delete_content));
		builder.setTitle(Globals.getResourceString(R.string.dialog_info_title));
		builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				videoList.removeView(v);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(Globals.getResourceString(R.string.cancle_btn_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
		// Returning true consumes the long press so no click follows it.
		return true;
	}
	
	/**
	 * Fetches the coach list off the main thread and delivers it as message FAQ_MY_CAOCH_ACTION.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			final Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Faq/coach",paras);					
			CnMessage msg =  HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(
					HandlerMessage.FAQ_MY_CAOCH_ACTION, msg));
		}
	};
	
	/**
	 * Tag stored on each coach row so the click listener can recolor the row and read its Coach.
	 */
	class ItemHolder {
		public CircleImageView avatarView;
		public TextView nameView;		
		public Coach coach;
	}
}
