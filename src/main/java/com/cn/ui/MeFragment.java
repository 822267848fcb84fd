/*
 * Builds the profile tab: a header with the user's name, role text and two avatars, and a menu of
 * rows that depends on the current user's role. createView finds and wires the views, shows either
 * the roleId-1 rows or the other rows, and builds the image options shared by every avatar load.
 * showUserInfo redraws the header only when the login state differs from the one it last drew;
 * lazyLoad, onHiddenChanged and loginStateChange all call it. onActivityResult refreshes the
 * header and rows after a successful LOGIN_CODE result, and reloads the name and avatars when a
 * screen opened with request code 1016 returns.
 */
package com.cn.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.RequestCoder;
import com.cn.model.User;
import com.cn.ui.controls.CircleImageView;
import com.cn.ui.controls.HomeBaseFragment;
import com.cn.utils.Globals;
import com.cn.utils.Logger;
import com.cn.zxing.CaptureActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MeFragment extends HomeBaseFragment implements View.OnClickListener {

	/** 切换用户头像 */
	private CircleImageView avatarView;
	/** 大头像 */
	private ImageView bigAvatarView;
	/** 用户昵称 */
	private TextView nameView;
	/**
	 * Shows the role text for roleId 1 or 2; for any other role showUserInfo leaves its earlier
	 * text in place.
	 */
	private TextView userTypeView;
	/**
	 * Opens PersonalInfoActivity with request code 1016, so its return reloads the name and
	 * avatars.
	 */
	private TextView editBtn;
	private LinearLayout myQuestionBtn;
	private LinearLayout myCoachBtn;
	private LinearLayout messageBtn;
	private LinearLayout scanCodeBtn;
	private LinearLayout configBtn;
	/**
	 * myIncomeBtn, coachConfigBtn, coachStudentBtn and setPriceBtn are visible only for a non-null
	 * user whose roleId is not 1; myQuestionBtn and myCoachBtn are visible in every other case.
	 */
	private LinearLayout myIncomeBtn;
	private LinearLayout coachConfigBtn;
	private LinearLayout coachStudentBtn;
	private LinearLayout setPriceBtn;

	/**
	 * Login state as last drawn by showUserInfo. The header is only redrawn when isLogin() differs
	 * from this; a profile edit made while still logged in is picked up when its screen returns (1016).
	 */
	private boolean shownLoggedIn = false;
	/**
	 * Null until createView builds it, and passed to every displayImage call for both avatars.
	 */
	private DisplayImageOptions options;
	/**
	 * Each divider follows the row above it: line1 income, line2 coach config, line3 students,
	 * line4 my question, line5 my coach; setPriceBtn has no divider of its own.
	 */
	private View line1;
	private View line2;
	private View line3;
	private View line4;
	private View line5;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the returned view is attached by the fragment framework,
		// not here.
		View view = inflater.inflate(R.layout.me_fragment, container, false);
		nameView = (TextView) view.findViewById(R.id.home_me_name);
		userTypeView = (TextView) view.findViewById(R.id.home_me_type);
		avatarView = (CircleImageView) view.findViewById(R.id.home_me_avatar);
		bigAvatarView = (ImageView) view.findViewById(R.id.home_me_big_avatar);
		editBtn = (TextView) view.findViewById(R.id.home_me_edit_btn);
		myQuestionBtn = (LinearLayout) view
				.findViewById(R.id.home_me_my_question_btn);
		myCoachBtn = (LinearLayout) view.findViewById(R.id.home_me_my_coach_btn);
		messageBtn = (LinearLayout) view.findViewById(R.id.home_me_message_btn);
		scanCodeBtn = (LinearLayout) view
				.findViewById(R.id.home_me_scan_code_btn);
		configBtn = (LinearLayout) view.findViewById(R.id.home_me_config_btn);
		myIncomeBtn = (LinearLayout) view
				.findViewById(R.id.home_me_my_income_btn);
		coachConfigBtn = (LinearLayout) view
				.findViewById(R.id.home_me_coach_config_btn);
		coachStudentBtn = (LinearLayout) view
				.findViewById(R.id.home_me_my_student_btn);
		line1 = view.findViewById(R.id.line1);
		line2 = view.findViewById(R.id.line2);
		line3 = view.findViewById(R.id.line3);
		setPriceBtn = (LinearLayout) view.findViewById(R.id.home_me_set_price_btn);
		line4 = view.findViewById(R.id.line4);
		line5 = view.findViewById(R.id.line5);
		editBtn.setOnClickListener(this);
		myQuestionBtn.setOnClickListener(this);
		myCoachBtn.setOnClickListener(this);
		messageBtn.setOnClickListener(this);
		scanCodeBtn.setOnClickListener(this);
		configBtn.setOnClickListener(this);
		myIncomeBtn.setOnClickListener(this);
		coachConfigBtn.setOnClickListener(this);
		coachStudentBtn.setOnClickListener(this);
		setPriceBtn.setOnClickListener(this);

		// A null user takes the else branch, so a logged-out user sees the roleId-1 rows. Example:
		// roleId 2 shows income, coach config, students and price; roleId 1 or no user shows my
		// question and my coach. The same block is repeated in onActivityResult and
		// loginStateChange, so a change to the rows must be made in all three places.
		User user = CnApplication.getInstance().getCurrentUser();
		if (user != null && user.getRoleId() != 1) {
			myIncomeBtn.setVisibility(View.VISIBLE);
			line1.setVisibility(View.VISIBLE);
			coachConfigBtn.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
			coachStudentBtn.setVisibility(View.VISIBLE);
			line3.setVisibility(View.VISIBLE);
			setPriceBtn.setVisibility(View.VISIBLE);
			myQuestionBtn.setVisibility(View.GONE);
			line4.setVisibility(View.GONE);
			myCoachBtn.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);
		} else {
			myIncomeBtn.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			coachConfigBtn.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			coachStudentBtn.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
			setPriceBtn.setVisibility(View.GONE);
			myQuestionBtn.setVisibility(View.VISIBLE);
			line4.setVisibility(View.VISIBLE);
			myCoachBtn.setVisibility(View.VISIBLE);
			line5.setVisibility(View.VISIBLE);
		}
		// 常用ImageLoader参数
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo)// 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.logo)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.logo)// 设置图片加载失败时显示的图片
				.cacheInMemory(true)// 开启内存缓存
				.cacheOnDisk(true)// 开启硬盘缓存
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();// 创建配置好的DisplayImageOption对象
		return view;
	}

	@Override
	public void onClick(View v) {

		// The login check comes before the switch, so while logged out every row, including scan
		// and settings, opens LoginActivity instead.
		if (!CnApplication.getInstance().isLogin()) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			// Started from the host activity, not the fragment, so the result for LOGIN_CODE is
			// delivered to the activity. It reaches onActivityResult here only if the host
			// forwards it.
			getActivity().startActivityForResult(intent, RequestCoder.LOGIN_CODE);
		} else {
			switch (v.getId()) {
			// 个人编辑
			case R.id.home_me_edit_btn:
				Intent intent = new Intent(getActivity(),
						PersonalInfoActivity.class);
				// The edit screen and the coach config screen share request code 1016, and
				// onActivityResult handles that code the same way whatever the resultCode.
				startActivityForResult(intent, 1016);
				break;
			// 教练收益
			case R.id.home_me_my_income_btn:
				Intent incomeIntent = new Intent(getActivity(),
						CoachMyIncomeActivity.class);
				// Started without a request code, so nothing here reacts when this screen closes.
				startActivity(incomeIntent);
				break;
			// 教练配置
			case R.id.home_me_coach_config_btn:
				Intent coachConfigIntent = new Intent(getActivity(),
						CoachRegistActivity.class);
				// Also 1016, so returning from coach config reloads the name and avatars, but not
				// the role text or the menu rows.
				startActivityForResult(coachConfigIntent, 1016);
				break;
			// 我的学生
			case R.id.home_me_my_student_btn:
				Intent studentIntent = new Intent(getActivity(),
						MyStudentActivity.class);
				startActivity(studentIntent);
				break;
			// 问答设置
			case R.id.home_me_set_price_btn:
				startActivity(new Intent(getActivity(), UserSetPriceActivity.class));
				break;

			case R.id.home_me_my_question_btn:
				Intent questionIntent = new Intent(getActivity(),
						QuestionListActivity.class);
				startActivity(questionIntent);
				break;
			case R.id.home_me_my_coach_btn:
				Intent coachIntent = new Intent(getActivity(),
						MyCoachActivity.class);
				startActivity(coachIntent);
				break;
			case R.id.home_me_message_btn:
				Intent messageIntent = new Intent(getActivity(),
						MessageCenterActivity.class);
				startActivity(messageIntent);
				break;
			case R.id.home_me_scan_code_btn:
				Intent scanIntent = new Intent(getActivity(),
						CaptureActivity.class);
				startActivity(scanIntent);
				break;
            case R.id.home_me_config_btn:
                Intent settingsIntent = new Intent(getActivity(), UserSettingsActivity.class);
                // Like the login request, LOGOUT_CODE is delivered to the host activity, and this
                // fragment has no branch for it.
                getActivity().startActivityForResult(settingsIntent, RequestCoder.LOGOUT_CODE);
                break;
			default:
				break;
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The header is redrawn only when the fragment becomes shown; showUserInfo itself does
		// nothing unless the login state has changed since it last drew.
		if (!hidden) {
			showUserInfo();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login branch needs RESULT_OK; a cancelled login leaves the header and rows as they
		// were.
		if (requestCode == RequestCoder.LOGIN_CODE
				&& resultCode == Activity.RESULT_OK) {
			showUserInfo();

			// Redraws the rows from the freshly logged-in user's role, as createView does.
			User user = CnApplication.getInstance().getCurrentUser();
			if (user != null && user.getRoleId() != 1) {
				myIncomeBtn.setVisibility(View.VISIBLE);
				line1.setVisibility(View.VISIBLE);
				coachConfigBtn.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				coachStudentBtn.setVisibility(View.VISIBLE);
				line3.setVisibility(View.VISIBLE);
				setPriceBtn.setVisibility(View.VISIBLE);
				myQuestionBtn.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);
				myCoachBtn.setVisibility(View.GONE);
				line5.setVisibility(View.GONE);
			} else {
				myIncomeBtn.setVisibility(View.GONE);
				line1.setVisibility(View.GONE);
				coachConfigBtn.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				coachStudentBtn.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				setPriceBtn.setVisibility(View.GONE);
				myQuestionBtn.setVisibility(View.VISIBLE);
				line4.setVisibility(View.VISIBLE);
				myCoachBtn.setVisibility(View.VISIBLE);
				line5.setVisibility(View.VISIBLE);
			}
		} else if (requestCode == 1016) {
	        // Runs for any resultCode from the 1016 screens and reloads only the name and both
	        // avatars.
	        User user = CnApplication.getInstance().getCurrentUser();
	        nameView.setText(user.getNickName());
	        ImageLoader.getInstance().displayImage(user.getAvatar(),
					avatarView, options);
			ImageLoader.getInstance().displayImage(user.getAvatar(),
					bigAvatarView, options);
		}

	}

	private void showUserInfo() {
		// Example: shownLoggedIn starts false, so a first call while logged out draws nothing and
		// the layout's defaults stay; a first call while logged in draws the profile.
		boolean loggedIn = CnApplication.getInstance().isLogin();
		// Flipping shownLoggedIn before drawing means a logged-in user whose record is still null is not
		// retried until the state changes again.
		if (loggedIn != shownLoggedIn) {
			shownLoggedIn = loggedIn;
			if (loggedIn) {
				User user = CnApplication.getInstance().getCurrentUser();
				if (user == null) {
					Logger.e("simplesimplesimple");
				} else {
					nameView.setText(user.getNickName());
					// roleId 1 shows the student text, 2 shows the coach text, and other values
					// keep the current text.
					switch (user.getRoleId()) {
					case 1:
						userTypeView.setText(Globals
								.getResourceString(R.string.student_text));
						break;
					case 2:
						userTypeView.setText(Globals
								.getResourceString(R.string.coach_text));
						break;
					default:
						break;
					}
					// Both avatars load the same URL with the same options, so an empty URL or a
					// failed load shows the logo in each.
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							avatarView, options);
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							bigAvatarView, options);
				}
			} else {
				// The logged-out header uses fixed placeholder strings and puts the logo in both
				// avatars.
				nameView.setText(Globals
						.getResourceString(R.string.me_no_login));
				userTypeView.setText(Globals
						.getResourceString(R.string.me_no_type));
				avatarView.setImageResource(R.drawable.logo);
				bigAvatarView.setImageResource(R.drawable.logo);
			}
		}
	}

	@Override
	protected void lazyLoad() {
		// Delegates to showUserInfo, which draws only when the login state has changed.
		showUserInfo();
	}

	@Override
	public void loginStateChange() {
		// Does nothing while isPrepared() is false; otherwise the role rows are rebuilt from the
		// current user, which is null after a logout.
		if (this.isPrepared()) {
			User user = CnApplication.getInstance().getCurrentUser();
			if (user != null && user.getRoleId() != 1) {
				myIncomeBtn.setVisibility(View.VISIBLE);
				line1.setVisibility(View.VISIBLE);
				coachConfigBtn.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				coachStudentBtn.setVisibility(View.VISIBLE);
				line3.setVisibility(View.VISIBLE);
				setPriceBtn.setVisibility(View.VISIBLE);
				myQuestionBtn.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);
				myCoachBtn.setVisibility(View.GONE);
				line5.setVisibility(View.GONE);
			} else {
				myIncomeBtn.setVisibility(View.GONE);
				line1.setVisibility(View.GONE);
				coachConfigBtn.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				coachStudentBtn.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				setPriceBtn.setVisibility(View.GONE);
				myQuestionBtn.setVisibility(View.VISIBLE);
				line4.setVisibility(View.VISIBLE);
				myCoachBtn.setVisibility(View.VISIBLE);
				line5.setVisibility(View.VISIBLE);
			}
			// When not visible, the header is not drawn now; setLoaded(false) is called instead,
			// so the redraw comes from a later showUserInfo call such as lazyLoad or
			// onHiddenChanged.
			if (isVisible()) {
				showUserInfo();
			} else {
				setLoaded(false);
			}
		}
	}
}
