/*
 * Shows one FAQ question thread: a header with the asker's avatar, name, time, text and video
 * thumbnails, above a list of replies, and lets the user reply by text, by picture or by a
 * held-down voice recording. Worker threads post blocking form requests through HttpHelper and
 * hand each result to private_handler on the main thread, where the message's what code picks the
 * branch. onCreate starts the first DataTask, and every reply result re-arms a two-second timer
 * that starts another, so replies are polled until onDestroy. Picture and voice replies take two
 * steps: addReply returns a file key and upload token, then the file is uploaded and completion
 * arrives as message 1032.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.QuestionDetail;
import com.cn.model.Reply;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.model.Video;
import com.cn.ui.adapter.QuestionReplyListViewAdapter;
import com.cn.ui.controls.FlowLayout;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.QiniuHelper;
import com.cn.utils.ToastUtils;
import com.cn.utils.UriHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the title, mode-toggle, send and camera buttons, told apart by view id.
 */
public class QuestionTalkActivity extends Activity implements View.OnClickListener {
	/**
	 * Read from the "questionId" extra, defaulting to 0, and sent with every request, though under
	 * different key names per endpoint (faq_id, faqID, faqId).
	 */
	private int faqId;
	/**
	 * Null until the first successful detail response; title_right only gets a listener after this
	 * is set, so onClick can read it without a check.
	 */
	private QuestionDetail detail;
	private EditText editText;
	private ListView replyListView;
	private QuestionReplyListViewAdapter adapter;
	private TextView titleRight;
	private LinearLayout titleLeft;
	// 录音相关
	private ImageButton msgButton, voiceButton, cameraButton;
	/**
	 * voiceLayout and inputLayout are shown one at a time; chatMain holds the whole input bar and
	 * is hidden unless the question status is 1.
	 */
	private LinearLayout voiceLayout, inputLayout, chatMain,tooShortLayout;
	private TextView pressVoiceView;
	private FrameLayout popupLayout;
	private ImageView recordingView, volume;
	private ImageView avatarView;
	private TextView nameView, timeView, contentView;
	private FlowLayout videoListView;
	private Button sendBtn;
	// 定义MediaRecorder对象  
    MediaRecorder recorder;  
    /**
     * Wall-clock millis of press and release on the talk button; their difference in whole seconds
     * decides whether a voice clip is kept.
     */
    private long starttime,endtime;
    /**
     * Shared by every request: shown before work starts, hidden by the matching handler branch,
     * dismissed in onDestroy.
     */
    private LoadingDialog dialog;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_talk);

		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals
				.getResourceString(R.string.question_list_title));
		// Logo placeholder for loading, empty URI and failure, with memory and disk caching;
		// RGB_565 uses two bytes per pixel instead of four. Used for the avatar and video
		// thumbnails.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo)
				.showImageForEmptyUri(R.drawable.logo)
				.showImageOnFail(R.drawable.logo).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		replyListView = (ListView) findViewById(R.id.replyListView);
		titleRight = (TextView) findViewById(R.id.title_right);
		titleLeft.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.msg_et);
		// Swaps the send button and camera button as text comes and goes.
		editText.addTextChangedListener(textWatcher);
		msgButton = (ImageButton) findViewById(R.id.ib_chatmain_msg);
		voiceButton = (ImageButton) findViewById(R.id.ib_chatmain_voice);
		cameraButton = (ImageButton) findViewById(R.id.camrea);
		sendBtn = (Button) findViewById(R.id.send_btn);
		voiceLayout = (LinearLayout) findViewById(R.id.ll_chatmain_voice);
		inputLayout = (LinearLayout) findViewById(R.id.ll_chatmain_input);
		tooShortLayout = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
		chatMain = (LinearLayout) findViewById(R.id.ll_chatmain);
		sendBtn.setOnClickListener(this);
		msgButton.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		faqId = getIntent().getIntExtra("questionId", 0);
		// Inflating against replyListView without attaching gives the header list-style layout
		// params; as a header view it scrolls with the replies.
		View headerView = getLayoutInflater().inflate(
				R.layout.question_talk_header, replyListView, false);
		avatarView = (ImageView) headerView.findViewById(R.id.avatarView);
		nameView = (TextView) headerView.findViewById(R.id.nameView);
		timeView = (TextView) headerView.findViewById(R.id.timeView);
		contentView = (TextView) headerView.findViewById(R.id.contentView);
		videoListView = (FlowLayout) headerView.findViewById(R.id.videoListView);
		// Added before setAdapter, which older platform versions require for header views.
		replyListView.addHeaderView(headerView);
		adapter = new QuestionReplyListViewAdapter(this);
		replyListView.setAdapter(adapter);
		pressVoiceView = (TextView) findViewById(R.id.tv_chatmain_press_voice);	
		// Being clickable lets the view's own onTouchEvent claim the gesture after touchListener
		// returns false on ACTION_DOWN, so the matching ACTION_UP still reaches the listener.
		pressVoiceView.setClickable(true);
		pressVoiceView.setFocusable(true);
		pressVoiceView.setOnTouchListener(touchListener);
		popupLayout = (FrameLayout) findViewById(R.id.rcChat_popup);
		initRecorderView();
		dialog = new LoadingDialog(this);
		// The first DataTask fetches the question detail, then the replies.
		dialog.show();
		new DataTask().start();
	}
		  
	// 根据振幅显示音量图标
    private void updateDisplay(double amplitude) {  
        // Truncates toward zero, two levels per icon: 5.9 becomes 5 and shows amp3; anything 12 or
        // above shows amp7.
        int level = (int) amplitude;
        switch (level) {  
        case 0:  
        case 1:  
        	volume.setImageResource(R.drawable.amp1);  break;  
        case 2:  
        case 3:  
        	volume.setImageResource(R.drawable.amp2);  
        	
        	break;  
        case 4:  
        case 5:  
        	volume.setImageResource(R.drawable.amp3);  
        	
        	break;  
        case 6:  
        case 7:  
        	volume.setImageResource(R.drawable.amp4);  
        	break;  
        case 8:  
        case 9:  
        	volume.setImageResource(R.drawable.amp5);  
        	break;  
        case 10:  
        case 11:  
        	volume.setImageResource(R.drawable.amp6);  
        	break;  
        default:  
        	volume.setImageResource(R.drawable.amp7);  
        	break;  
        }
	}
    
    /** 
     * 获取最大的振幅值，再除以2700拿到一个比例
     */  
    public double getAmplitude() {  
        // getMaxAmplitude reports the peak since its previous call, so each 300 ms poll sees that
        // window's peak; 13500 / 2700 gives 5.0, which updateDisplay shows as amp3. Returns 0 with
        // no active recorder.
        return recorder != null ? (recorder.getMaxAmplitude() / 2700.0) : 0;  
    }  
    
    /**
     * Created at field initialisation on the main thread, so its runnables (volume polling, the
     * too-short hint) run there.
     */
    private Handler mHandler = new Handler();
    private Runnable mPollTask = new Runnable() {  
        @Override
        public void run() {  
            double amp = getAmplitude();  
            updateDisplay(amp);  
            // Reposts itself every 300 ms; ACTION_DOWN starts the loop and ACTION_UP removes it.
            mHandler.postDelayed(mPollTask, 300);  
        }  
    };
    
	private void initRecorderView() {
		volume = (ImageView) findViewById(R.id.volume);
		recordingView = (ImageView)findViewById(R.id.imageView1);
		tooShortLayout = (LinearLayout)findViewById(R.id.voice_rcd_hint_tooshort);
	}

	/**
	 * Set by DataTask after each detail request; once true, later polls skip the detail and fetch
	 * only replies.
	 */
	private boolean isQuestionLoaded = false;

	/**
	 * Time in millis of the newest reply shown. A poll whose replies are at 100, 200 adds both and
	 * stores 200; a later poll returning 100, 200, 300 appends only 300.
	 */
	private long createTime = 0;

	/**
	 * Set from the picker result; when null, the picture is uploaded from imagesData instead.
	 */
	private Uri mImageCaptureUri;
	private String filePath;
	/**
	 * Built on the main thread, so handleMessage runs there and may touch views for results posted
	 * by worker threads.
	 */
	private private_handler handler = new private_handler();
	private DisplayImageOptions options;
	/**
	 * Set after a successful close so leaving this screen reports RESULT_OK.
	 */
	private boolean changeStatus = false;
	private boolean destroyed = false;

	@Override
	public void onBackPressed() {
		// RESULT_OK goes back only when the question was closed from here.
		if (changeStatus) {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			if (changeStatus) {
				setResult(Activity.RESULT_OK);
			}
			finish();
			break;
		case R.id.title_right:
			// Status 1 (chatting) closes the question first and opens the rating screen once the
			// close succeeds; status 2 opens the rating screen directly.
			if (detail.getStatus() == 1) {
				dialog.show();
				new CloseQuestionTask().start();
			}else if (detail.getStatus() == 2) {
				Intent intent = new Intent(this,QuestionRoatingActivity.class);
				intent.putExtra("questionId", faqId);
				startActivityForResult(intent, RequestCoder.QUESTION_ROATING_CODE);
			}
			break;
		// Either button flips the bar between the hold-to-talk view and the text input.
		case R.id.ib_chatmain_voice: // 语音按钮
			if (!voiceLayout.isShown()) {
				voiceLayout.setVisibility(View.VISIBLE);
				inputLayout.setVisibility(View.GONE);
			} else {
				voiceLayout.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.ib_chatmain_msg: // 输入框按钮
			if (!voiceLayout.isShown()) {
				voiceLayout.setVisibility(View.VISIBLE);
				inputLayout.setVisibility(View.GONE);
			} else {
				voiceLayout.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.send_btn:
			send(0);
			break;
		case R.id.camrea:
			// The pick comes back through onActivityResult under SELECT_POP_UP_WINDOW.
			Intent intent = new Intent(this, SelectPicPopupWindow.class);
			startActivityForResult(intent, RequestCoder.SELECT_POP_UP_WINDOW);
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private class private_handler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Result of a reply-list poll.
			if (msg.what == HandlerMessage.USER_FAQ_REPLY_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						JSONArray jarr = new JSONArray(data.getData());
						for (int i = 0; i < jarr.length(); i++) {
							Reply item = Reply.parseFromJSON(jarr
									.getJSONObject(i));
							// Only replies newer than createTime are appended; see the field for a
							// trace.
							if (item.getCreateTime().getTime() > createTime) {
								adapter.addItem(item);
								createTime = item.getCreateTime().getTime();
							}
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						Logger.e(e.getMessage());
						ToastUtils.showToast(e.getMessage());
					}
				} else {
					ToastUtils.showToast(data.getMsg());
				}
				// Clearing before re-arming keeps at most one timer pending, so the next poll
				// starts two seconds after this result arrives and timer-started polls don't
				// overlap.
				handler.removeMessages(HandlerMessage.QUESTION_REPLY_TIMER_ACTION);
				if (!destroyed)
					handler.sendEmptyMessageDelayed(HandlerMessage.QUESTION_REPLY_TIMER_ACTION, 2000);
			} else if (msg.what == HandlerMessage.FAQ_QUESTION_DETAIL_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
								Locale.CHINESE);
						JSONObject obj = new JSONObject(data.getData());
						detail = QuestionDetail.parseFromJSON(obj);
						nameView.setText(detail.getStudentName());
						timeView.setText(Globals.getTimeText(detail
								.getCreateTime())
								+ sdf.format(detail.getCreateTime()));
						contentView.setText(detail.getContent());
						ImageLoader.getInstance().displayImage(
								detail.getStudentAvatar(), avatarView, options);
						// Cleared first so a repeated detail load does not duplicate thumbnails.
						videoListView.removeAllViews();
						for (Video item : detail.getVideoList()) {
							ImageView iv = new ImageView(QuestionTalkActivity.this);
							// 150 by 150 pixels, since layout params are in pixels.
							iv.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
							iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							ImageLoader.getInstance().displayImage(item.getThumbnailUrl(),
									iv, options);
							// Each thumbnail carries its Video in the tag; a click opens
							// VideoPlayerActivity with that video's URL.
							iv.setTag(item);
							iv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Video item = (Video) v.getTag();
									Intent intent = new Intent(
											QuestionTalkActivity.this,
											VideoPlayerActivity.class);
									intent.putExtra("videoUrl",
											item.getVideoUrl());
									startActivity(intent);
								}
							});
							videoListView.addView(iv);
						}
						// Status 1 shows the input bar with a close button, 2 hides it and offers
						// rating, 3 hides it and clears the title button.
						switch (detail.getStatus()) {
						case 1://聊天
							chatMain.setVisibility(View.VISIBLE);
							titleRight.setOnClickListener(QuestionTalkActivity.this);
							titleRight.setText("结束");
							break;
						case 2://评价
							chatMain.setVisibility(View.GONE);
							titleRight.setOnClickListener(QuestionTalkActivity.this);
							titleRight.setText("评价");
							break;
						case 3://关闭(已评价)
							chatMain.setVisibility(View.GONE);
							titleRight.setText("");
							titleRight.setOnClickListener(null);
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showToast(e.getMessage());
					}
				}
			} else if (msg.what == HandlerMessage.FAQ_ADD_REPLY_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					editText.setText("");
					ToastUtils.showToast(data.getMsg());
					Logger.e(data.toString());
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			} else if (msg.what == HandlerMessage.FAQ_ADD_REPLY_1_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						JSONObject obj = new JSONObject(data.getData());
						String key = obj.getString("fileKey");
						String token = obj.getString("upToken");
						try {
							if (mImageCaptureUri != null) {
								QiniuHelper.getManager().put(
										UriHelper.getImageAbsolutePath(
												QuestionTalkActivity.this,
												mImageCaptureUri), key, token,
										new UpCompletionHandler() {
											@Override
											public void complete(String key,
													ResponseInfo info, JSONObject response) {
												// The dialog stays shown until this completion posts
												// message 1032 with the ResponseInfo.
												handler.sendMessage(handler
														.obtainMessage(1032,
																info));
											}
										}, null);
							} else {
								QiniuHelper.getManager().put(imagesData, key,
										token, new UpCompletionHandler() {
											@Override
											public void complete(String key,
													ResponseInfo info, JSONObject response) {
												handler.sendMessage(handler
														.obtainMessage(1032,
																info));
											}
										}, null);
							}
						} catch (IOException e) {
							if (dialog.isShowing()) {
								dialog.hide();
							}
							// Picture state is dropped on any failure so the next pick starts
							// fresh.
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
			} else if (msg.what == HandlerMessage.FAQ_ADD_REPLY_2_ACTION) {
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					try {
						JSONObject obj = new JSONObject(data.getData());
						String key = obj.getString("fileKey");
						String token = obj.getString("upToken");
						try {
							QiniuHelper.getManager().put(filePath, key, token,
									new UpCompletionHandler() {
										@Override
										public void complete(String key,
												ResponseInfo info, JSONObject response) {
											handler.sendMessage(handler
													.obtainMessage(1032, info));
										}
									}, null);
						} catch (IOException e) {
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
			} else if (msg.what == 1032) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				ToastUtils.showToast(((ResponseInfo) msg.obj).isOK() ? "发布成功" : "发布失败");
			} else if (msg.what == HandlerMessage.FAQ_QUESTION_CLOSE_ACTION) {
				if (dialog.isShowing()) {
					dialog.hide();
				}
				CnMessage data = (CnMessage) msg.obj;
				if (data.isSuccess()) {
					// Marks the close and opens rating; a RESULT_OK from rating finishes this
					// screen in onActivityResult.
					changeStatus = true;
					Intent intent = new Intent(QuestionTalkActivity.this,QuestionRoatingActivity.class);
					intent.putExtra("questionId", faqId);
					startActivityForResult(intent,RequestCoder.QUESTION_ROATING_CODE);
				} else {
					ToastUtils.showToast(data.getMsg());
				}
			} else if(msg.what == HandlerMessage.QUESTION_REPLY_TIMER_ACTION){
				// Timer fired: fetch again.
				new DataTask().start();
			}
		}
	}

	/**
	 * Runs off the main thread because postData blocks and returns its result. The detail message
	 * is posted before the reply message, so the header is filled before the list is processed.
	 */
	private class DataTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			CnMessage msg;
			if (!isQuestionLoaded) {
				Globals.putAction("Faq/detail", paras);
				paras.put("faq_id", "" + faqId);
				msg = HttpHelper.postData(UrlConfig.HTTP, paras);
				handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_QUESTION_DETAIL_ACTION, msg));
				// Recorded after posting so a failed load is retried on the next poll.
				isQuestionLoaded = msg.isSuccess();
				// paras is reused for the reply request, so the detail keys must go first.
				paras.clear();
			}
			Globals.putAction("Faq/reply", paras);
			paras.put("faqID", "" + faqId);
			msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_FAQ_REPLY_ACTION, msg));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With destroyed set and the timer removed, a DataTask still in flight can post its result
		// but will not schedule another poll.
		destroyed = true;
		dialog.dismiss();
		handler.removeMessages(HandlerMessage.QUESTION_REPLY_TIMER_ACTION);
		adapter.destory();
	}

	/**
	 * Camera bitmap bytes when the picker returned no URI; null otherwise.
	 */
	private byte[] imagesData = null;

	/**
	 * type 0 is text, 1 picture, 2 voice; only text sends content, and for the others the server's
	 * key and token drive the later upload.
	 */
	private void send(final int type) {
		final Map<String, String> paras = new HashMap<String, String>();
		Globals.putAction("Faq/addReply", paras);
		paras.put("type", type + "");
		paras.put("faqID", faqId + "");
		switch (type) {
		case 0:
			String content = editText.getText().toString();
			// An empty message shows a toast and returns before the dialog or thread starts.
			if (content.length() == 0) {
				ToastUtils.showToast(R.string.question_talk_content_no_text);
				return;
			}
			paras.put("content", content);
			break;
		case 1:
			break;
		case 2:
			break;
		default:
			break;
		}
		dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				// A failed request of any type goes to FAQ_ADD_REPLY_ACTION; a success goes to the
				// branch for its type.
				CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
				if (msg.isSuccess()) {
					switch (type) {
					case 0:
						handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_ADD_REPLY_ACTION, msg));
						break;
					case 1:
						handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_ADD_REPLY_1_ACTION, msg));
						break;
					case 2:
						handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_ADD_REPLY_2_ACTION, msg));
						break;
					default:
						break;
					}
				} else {
					handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_ADD_REPLY_ACTION, msg));
				}
			}
		}.start();
	}

	/**
	 * Asks the server to close the question; the result goes to FAQ_QUESTION_CLOSE_ACTION.
	 */
	private class CloseQuestionTask extends Thread {
		@Override
		public void run() {
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("Faq/close", paras);
			paras.put("faqId", "" + faqId);
			CnMessage data = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.FAQ_QUESTION_CLOSE_ACTION, data));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Rating finished: pass RESULT_OK up and leave.
		if (requestCode == RequestCoder.QUESTION_ROATING_CODE && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (requestCode == RequestCoder.SELECT_POP_UP_WINDOW && resultCode == Activity.RESULT_OK
				&& data != null) {
			// A URI is used when present; otherwise the bitmap under the "data" extra is turned
			// into bytes.
			mImageCaptureUri = data.getData();
			if (mImageCaptureUri == null) {
				Bundle extras = data.getExtras();
				if (extras == null) {
					return;
				}
				Bitmap image = (Bitmap) extras.getParcelable("data");
				imagesData = Globals.bmpToByteArray(image, true);
				if (imagesData == null) {
					return;
				}
			} else {
				// Clears bytes from an earlier pick so the upload uses the URI.
				imagesData = null;
			}
			send(1);
		}
	}
	  
	/**
	 * Press starts recording to a new file and release stops it; returns false in every case.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下
				starttime = System.currentTimeMillis();
				if (!Environment.getExternalStorageDirectory().exists()) {
					ToastUtils.showToast("请检查SD卡");
					return false;
				}

				int[] location = new int[2];
				pressVoiceView.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
				popupLayout.setVisibility(View.VISIBLE);
				recordingView.setVisibility(View.VISIBLE);
				
		        // Named after the current millis, so each press writes a new .amr file on external
		        // storage.
		        filePath = Environment.getExternalStorageDirectory()+File.separator+System.currentTimeMillis()+".amr";   
		              
		        // 实例化MediaRecorder对象  
		        // 新建录音文件   
		        recorder = new MediaRecorder();  
		        // MediaRecorder needs source, output format, encoder and output file set in this
		        // order before prepare and start.
		        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
		        recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);  
		        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);  
		        recorder.setOutputFile(filePath);  
		        try {  
		            recorder.prepare();  
		        } catch (Exception e) {  
		            e.printStackTrace();  
		            // Released and nulled so the ACTION_UP branch skips this press.
		            recorder.release();
		            recorder = null;
		            popupLayout.setVisibility(View.GONE);
		            ToastUtils.showToast("录音失败");
		            return false;
		        }  
		        // 开始录音  
		        recorder.start();  
		        mHandler.postDelayed(mPollTask, 300);
			}
			
			// recorder is null after a failed prepare, so the release is ignored then.
			if (event.getAction() == MotionEvent.ACTION_UP && recorder != null) {// 抬起
				endtime = System.currentTimeMillis();
				// Whole seconds, truncated: a 2999 ms press gives 2 and is discarded, so a clip
				// must last at least 3000 ms.
				int voiceTime = (int) ((endtime-starttime)/1000);
				mHandler.removeCallbacks(mPollTask);
				try {
					recorder.stop();
				} catch (RuntimeException e) {// 几乎没有录到数据
					e.printStackTrace();
				}
				recorder.reset();
				// Released and nulled so getAmplitude returns 0 and the next press builds a fresh
				// recorder.
				recorder.release();
				recorder = null;
				popupLayout.setVisibility(View.GONE);
				if (voiceTime < 3) {
					// The hint shows for 600 ms and the short clip's file is deleted without
					// sending.
					tooShortLayout.setVisibility(View.VISIBLE);
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							tooShortLayout.setVisibility(View.GONE);
						}
					}, 600);
					File file = new File(filePath);
					file.delete();
					return false;
				}
				// Sends a voice reply; the upload of filePath follows in FAQ_ADD_REPLY_2_ACTION.
				send(2);
			}
			return false;
		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs before afterTextChanged, so deleting the last character first shows send and
			// then afterTextChanged restores the camera button.
			sendBtn.setVisibility(View.VISIBLE);
			cameraButton.setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				sendBtn.setVisibility(View.GONE);
				cameraButton.setVisibility(View.VISIBLE);
			}
		}
	};
}
