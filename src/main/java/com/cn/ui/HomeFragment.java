/*
 * The home screen shows entry buttons chosen by the user's role and fills one shared list, with
 * the latest questions when logged in or hot coaches for a guest. lazyLoad starts a worker thread
 * that posts an HTTP request and passes the CnMessage reply to handler, which parses the JSON
 * array and inflates rows into recommentCoachListView. Role visibility is applied in createView,
 * again after a successful login result, and in loginStateChange, which also reloads the list or
 * clears the loaded mark. Each row keeps its parsed model object as its tag, and the row's click
 * handler reads it to choose the next screen.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.HandlerMessage;
import com.cn.model.Question;
import com.cn.model.RequestCoder;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.adapter.BrandPagerAdapter;
import com.cn.ui.controls.HomeBaseFragment;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends HomeBaseFragment implements View.OnClickListener {
	/**
	 * This one container holds either question rows or hot coach rows, never both, because each
	 * show method removes the old children before adding its own.
	 */
	private LinearLayout recommentCoachListView;
	private RelativeLayout searchCoachBtn;
	private RelativeLayout myQuestionBtn;
	private RelativeLayout noticeBtn;
	private RelativeLayout myCoachBtn;
	private LinearLayout videoBtn;
	private LinearLayout studentQuestionBtn;
	private LinearLayout studentBtn;
	private LinearLayout newsBtn;
	private LinearLayout studentPanel;
	/**
	 * These options are assigned in createView, and both row builders pass them to ImageLoader, so
	 * rows can only be built after the view exists.
	 */
	private DisplayImageOptions options;
	private BrandPagerAdapter pagerAdapter;
	private AutoScrollViewPager viewPager;
	private TextView qlTitle;
	private LinearLayout askBtn;

	/**
	 * The Handler is built with no Looper argument, so it binds to the Looper of the thread that
	 * constructs the fragment, and the worker threads deliver their replies there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both replies share one handler, told apart by what: QUESTION_LIST_GET_ACTION is the
			// question list and HOT_COACH_ACTION the hot coach list. A failed reply or bad JSON leaves
			// the old rows in place; a question list that lands after a logout is dropped, as the
			// guest gets the coach list.
			if (msg.what == HandlerMessage.QUESTION_LIST_GET_ACTION) {
				// The spinner opened by lazyLoad is dismissed before the success check, so it
				// closes on a failed reply too.
				hideProgress();
				CnMessage message = (CnMessage) msg.obj;
				if (message.isSuccess() && CnApplication.getInstance().isLogin()) {
					try {
						JSONArray jarr = new JSONArray(message.getData());
						showQuestionList(jarr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if (msg.what == HandlerMessage.HOT_COACH_ACTION) {
				hideProgress();
				CnMessage message = (CnMessage) msg.obj;
				if (message.isSuccess()) {
					try {
						JSONArray jarr = new JSONArray(message.getData());
						showHotCoach(jarr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	};

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns this root and the framework attaches
		// it.
		View root = inflater.inflate(
				R.layout.home_fragment, container, false);
		LinearLayout leftLayout = (LinearLayout) root.findViewById(R.id.title_left);
		// Every child in the shared title bar's left slot is hidden, so the home title shows no
		// left-side controls.
		for (int i=0;i<leftLayout.getChildCount();i++) {
			leftLayout.getChildAt(i).setVisibility(View.GONE);
		}
		TextView titleView = (TextView) root.findViewById(R.id.title_center);
		titleView.setText(Globals.getResourceString(R.string.home_title));

		searchCoachBtn = (RelativeLayout) root.findViewById(R.id.searchCoachBtn);
		recommentCoachListView = (LinearLayout) root.findViewById(R.id.recommentCoachListView);
		myQuestionBtn = (RelativeLayout) root.findViewById(R.id.myQuestionBtn);
		askBtn = (LinearLayout) root.findViewById(R.id.askBtn);
		myCoachBtn = (RelativeLayout) root.findViewById(R.id.myCoachBtn);
		noticeBtn = (RelativeLayout) root.findViewById(R.id.noticeBtn);
		studentPanel = (LinearLayout) root.findViewById(R.id.studentPanel);
		videoBtn = (LinearLayout) root.findViewById(R.id.videoBtn);
		studentQuestionBtn = (LinearLayout) root
				.findViewById(R.id.studentQuestionBtn);
		studentBtn = (LinearLayout) root.findViewById(R.id.studentBtn);
		newsBtn = (LinearLayout)root.findViewById(R.id.newsBtn);
		qlTitle = (TextView) root.findViewById(R.id.qlTitle);

		searchCoachBtn.setOnClickListener(this);
		myQuestionBtn.setOnClickListener(this);
		askBtn.setOnClickListener(this);
		myCoachBtn.setOnClickListener(this);
		noticeBtn.setOnClickListener(this);
		videoBtn.setOnClickListener(this);
		studentQuestionBtn.setOnClickListener(this);
		studentBtn.setOnClickListener(this);
		newsBtn.setOnClickListener(this);

		// With no user or roleId 1, the ask button and student panel show. Any other role gets
		// student questions, students and news. The same branch is repeated in onActivityResult
		// and loginStateChange, so a role change must be made in all three.
		User user = CnApplication.getInstance().getCurrentUser();
		if (user == null || user.getRoleId() == 1) {
			askBtn.setVisibility(View.VISIBLE);
			studentPanel.setVisibility(View.VISIBLE);
			studentQuestionBtn.setVisibility(View.GONE);
			studentBtn.setVisibility(View.GONE);
			newsBtn.setVisibility(View.GONE);
		} else {
			askBtn.setVisibility(View.GONE);
			studentPanel.setVisibility(View.GONE);
			studentQuestionBtn.setVisibility(View.VISIBLE);
			studentBtn.setVisibility(View.VISIBLE);
			newsBtn.setVisibility(View.VISIBLE);
		}
		// The heading follows login state, not role, and matches what lazyLoad fetches: a guest
		// gets hot coaches and any logged-in user gets questions.
		if (user == null) {
			qlTitle.setText("热门教练");
		} else {
			qlTitle.setText("最新提问");
		}

		// Avatars show a placeholder while loading and a fallback for an empty or failed URL. They
		// are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of the 4 of
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.zhanwei)
				.showImageForEmptyUri(R.drawable.image_placeholder)
				.showImageOnFail(R.drawable.image_placeholder).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		viewPager = (AutoScrollViewPager) root.findViewById(R.id.viewPager);
		pagerAdapter = new BrandPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The pager advances every 2000 ms, but it starts hidden and becomes visible only through
		// showBrand with a non-empty array.
		viewPager.setInterval(2000);
		viewPager.setVisibility(View.GONE);
		return root;
	}


	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// Both roles reach the same question list, through myQuestionBtn for roleId 1 or a guest
		// and studentQuestionBtn for other roles.
		case R.id.myQuestionBtn:
		case R.id.studentQuestionBtn:
			//问答
			if (!CnApplication.getInstance().isLogin()) {
				intent = new Intent(getActivity(), LoginActivity.class);
				// Login is started through the host activity's startActivityForResult, so the
				// LOGIN_CODE result goes to the activity. This fragment's onActivityResult sees it
				// only if the activity passes it on.
				getActivity().startActivityForResult(intent,
						RequestCoder.LOGIN_CODE);
				return;
			}
			
			intent = new Intent(getActivity(), QuestionListActivity.class);
			startActivity(intent);
			break;
		// Both buttons open the same notice page with the notice title, one for each role group.
		case R.id.noticeBtn:
		case R.id.newsBtn:
			//公告
			intent = new Intent(getActivity(), SimpleWebActivity.class);
			intent.putExtra("title", Globals.getResourceString(R.string.simple_web_notice_title));
			intent.putExtra("com.cn.model.Web_View_Load_Url", UrlConfig.NOTICE_URL);
			startActivity(intent);
			break;
		case R.id.askBtn:
			if (!CnApplication.getInstance().isLogin()) {
				intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(intent,
						RequestCoder.LOGIN_CODE);
				return;
			}
			
			intent = new Intent(getActivity(), AskActivity.class);
			startActivity(intent);
			break;
		case R.id.searchCoachBtn:
			//查找教练
			intent = new Intent(getActivity(), SearchCoachActivity.class);
			startActivity(intent);
			break;
		case R.id.myCoachBtn:
			//我的教练
			if (!CnApplication.getInstance().isLogin()) {
				intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(intent,
						RequestCoder.LOGIN_CODE);
				return;
			}
			
			intent = new Intent(getActivity(), MyCoachActivity.class);
			startActivity(intent);
			break;
		case R.id.videoBtn:
			if (!CnApplication.getInstance().isLogin()) {
				intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(intent,
						RequestCoder.LOGIN_CODE);
				return;
			}
			intent = new Intent(getActivity(), SimpleFrameRecorderActivity.class);
			// This uses the fragment's own startActivityForResult, so the result returns here, but
			// onActivityResult acts on LOGIN_CODE alone.
			startActivityForResult(intent, RequestCoder.VIDEO_RECORDER_CODE);
			break;
		case R.id.studentBtn:
			//我的学员
			if (!CnApplication.getInstance().isLogin()) {
				intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(intent,
						RequestCoder.LOGIN_CODE);
				return;
			}
			intent = new Intent(getActivity(), MyStudentActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void showQuestionList(JSONArray jarr) throws JSONException {
		// The list is cleared before the null and length check, so a null or empty array leaves it
		// empty. showHotCoach instead keeps the old rows in that case.
		recommentCoachListView.removeAllViews();
		if (jarr != null && jarr.length() > 0) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// A malformed element throws JSONException out of the loop and leaves the rows already
			// added. The handler only prints the trace.
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject obj = jarr.getJSONObject(i);
				Question item = Question.parseFromJSON(obj);
				View row = inflater.inflate(R.layout.question_listview_item,
						recommentCoachListView, false);

				TextView nameView = (TextView) row.findViewById(R.id.nameView);
				// This calls getRoleId on the current user without a null check, so it relies on
				// the question list being shown only while logged in, as the handler checks.
				if (CnApplication.getInstance().getCurrentUser().getRoleId() == 1) {
					// For roleId 1 the name is shown as the one the question was put to. For other
					// roles it is shown as the asker.
					nameView.setText(String.format("向%s提问", item.getUserName()));
				} else {
					nameView.setText(String.format("%s的提问", item.getUserName()));
				}
				TextView timeView = (TextView) row.findViewById(R.id.timeView);
				timeView.setText(Globals.getTimeText(item.getCreateTime()));

				TextView contentView = (TextView) row
						.findViewById(R.id.contentView);
				contentView.setText(item.getContent());

				TextView statusView = (TextView) row
						.findViewById(R.id.statusView);
				statusView.setText(Globals.getQuestionStatus(item.getStatus()));

				ImageView avatarView = (ImageView) row
						.findViewById(R.id.avatarView);
				ImageLoader.getInstance().displayImage(item.getAvatar(),
						avatarView, options);
				// The parsed Question is stored as the view's tag, so the click handler reads it
				// from the clicked view rather than from the loop variable.
				row.setTag(item);
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = null;
						Question question = (Question) v.getTag();
						// Status 0 opens BuyServiceActivity with the question id, and statuses 1
						// to 3 open QuestionTalkActivity. Any other status does nothing on click.
						switch (question.getStatus()) {
						case 0:
							intent = new Intent(getActivity(),
									BuyServiceActivity.class);
							intent.putExtra("com.cn.BuyService.FAQID_KEY",
									question.getQuestionId());
							startActivityForResult(intent,
									RequestCoder.BUY_SERVICE_ACTION);
							break;
						case 1:
						case 2:
						case 3:
							intent = new Intent(getActivity(),
									QuestionTalkActivity.class);
							intent.putExtra("questionId", question.getQuestionId());
							startActivityForResult(intent,
									RequestCoder.QUESTION_TALK_CODE);
							break;
						default:
							break;
						}
					}
				});
				recommentCoachListView.addView(row);
			}
		}
	}
	
	private void showHotCoach(JSONArray jarr) throws JSONException {
		if (jarr != null && jarr.length() > 0) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// The list is cleared only after the non-empty check, so an empty coach reply keeps
			// whatever rows were there.
			recommentCoachListView.removeAllViews();
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject obj = jarr.getJSONObject(i);
				Coach item = Coach.parseFromJSON(obj);
				View row = inflater.inflate(R.layout.home_recommend_coach_listview_item,
						recommentCoachListView, false);

				TextView nameView = (TextView) row.findViewById(R.id.nameView);
				nameView.setText(item.getUserName());

				TextView titleView = (TextView) row.findViewById(R.id.titleView);
				titleView.setText(item.getTitle());
				
				TextView signatureView = (TextView) row.findViewById(R.id.signatureView);
				// The view named signatureView is filled with the coach's address.
				signatureView.setText(item.getAddress());
				
				// Only the last row hides its divider. With 3 coaches, the row at i == 2 has
				// lineView GONE.
				if (i == jarr.length()-1) {
					View lineView = row.findViewById(R.id.lineView);
					lineView.setVisibility(View.GONE);
				}

				ImageView avatarView = (ImageView) row
						.findViewById(R.id.avatarView);
				ImageLoader.getInstance().displayImage(item.getAvatar(),
						avatarView, options);
				row.setTag(item);
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Coach coach = (Coach)v.getTag();
						Intent intent = new Intent(getActivity(), CoachInfoActivity.class);
						intent.putExtra("com.cn.model.user.id", coach.getCoachId());
						// The coach screen is started through the activity with no result
						// expected. The coach id goes under the extra key com.cn.model.user.id.
						getActivity().startActivity(intent);
					}
				});
				recommentCoachListView.addView(row);
			}
		}
	}

	private void showBrand(JSONArray jarr) throws JSONException {
		// A null or empty array hides the pager, and at least one element shows it.
		if (jarr != null && jarr.length() > 0) {
			viewPager.setVisibility(View.VISIBLE);
		} else {
			viewPager.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login result from a LOGIN_CODE request re-applies role visibility. Unlike
		// createView and loginStateChange, this branch also toggles myQuestionBtn.
		if (requestCode == RequestCoder.LOGIN_CODE
				&& resultCode == Activity.RESULT_OK) {
			User user = CnApplication.getInstance().getCurrentUser();
			if (user == null || user.getRoleId() == 1) {
				askBtn.setVisibility(View.VISIBLE);
				myQuestionBtn.setVisibility(View.VISIBLE);
				studentPanel.setVisibility(View.VISIBLE);

				studentQuestionBtn.setVisibility(View.GONE);
				studentBtn.setVisibility(View.GONE);
				newsBtn.setVisibility(View.GONE);
			} else {
				askBtn.setVisibility(View.GONE);
				studentPanel.setVisibility(View.GONE);
				myQuestionBtn.setVisibility(View.GONE);

				studentQuestionBtn.setVisibility(View.VISIBLE);
				studentBtn.setVisibility(View.VISIBLE);
				newsBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * This runs off the main thread and hands the result back through handler under
	 * QUESTION_LIST_GET_ACTION, because views may only be touched on the main thread.
	 */
	private class DataTask extends Thread {
		public void run() {
			String dataUrl = UrlConfig.HTTP;
			Map<String, String> paras = new HashMap<String, String>();
			// Both tasks post to the same UrlConfig.HTTP endpoint. Only the action handed to
			// Globals.putAction differs: Faq/index here and User/hotCoach in HotCoachDataTask.
			Globals.putAction("Faq/index", paras);
			// postData returns the reply directly, so this thread waits on the network call before
			// posting.
			CnMessage message = HttpHelper.postData(dataUrl, paras);
			// obtainMessage takes a Message from the pool. The CnMessage travels in obj and is
			// cast back in handleMessage.
			handler.sendMessage(handler.obtainMessage(
					HandlerMessage.QUESTION_LIST_GET_ACTION, message));
		}
	}
	
	/**
	 * This is the same pattern as DataTask, but posts HOT_COACH_ACTION so the handler draws coach
	 * rows instead.
	 */
	private class HotCoachDataTask extends Thread {
		public void run() {
			String dataUrl = UrlConfig.HTTP;
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("User/hotCoach", paras);
			CnMessage message = HttpHelper.postData(dataUrl, paras);
			handler.sendMessage(handler.obtainMessage(
					HandlerMessage.HOT_COACH_ACTION, message));
		}
	}

	@Override
	protected void lazyLoad() {
		// Login state picks the request: questions for a logged-in user, hot coaches for a guest.
		// Each call starts a new thread, and replies are drawn in the order they arrive.
		if (CnApplication.getInstance().isLogin()) {
			showProgress("", "正在加载");
			new DataTask().start();
		} else {
			showProgress("", "正在加载");
			new HotCoachDataTask().start();
		}
	}
	@Override
	public void loginStateChange() {
		// isPrepared() gates the work because every view field touched below is assigned in
		// createView.
		if (isPrepared()) {
			User user = CnApplication.getInstance().getCurrentUser();
			if (user == null || user.getRoleId() == 1) {
				askBtn.setVisibility(View.VISIBLE);
				studentPanel.setVisibility(View.VISIBLE);

				studentQuestionBtn.setVisibility(View.GONE);
				studentBtn.setVisibility(View.GONE);
				newsBtn.setVisibility(View.GONE);
			} else {
				askBtn.setVisibility(View.GONE);
				studentPanel.setVisibility(View.GONE);

				studentQuestionBtn.setVisibility(View.VISIBLE);
				studentBtn.setVisibility(View.VISIBLE);
				newsBtn.setVisibility(View.VISIBLE);
			}
			
			// For a guest the old question rows are removed at once, so they do not stay on screen
			// under the hot coach heading while the new list loads.
			if (user == null) {
				recommentCoachListView.removeAllViews();
				qlTitle.setText("热门教练");
			} else {
				qlTitle.setText("最新提问");
			}
			
			// When visible, the list is fetched again now. Otherwise setLoaded(false) clears the
			// loaded mark instead of fetching while hidden.
			if (isVisible()) {
				lazyLoad();
			} else {
				setLoaded(false);
			}
			
		}
	}
}
