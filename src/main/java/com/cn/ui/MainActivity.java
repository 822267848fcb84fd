/*
 * Hosts the four home tabs in a ViewPager with a bottom row of four nav buttons kept in step with
 * the page. Tapping a button switches page and highlights it; a swipe updates the highlight once
 * the pager starts settling. Login and logout results are forwarded to each tab through
 * loginStateChange.
 */
package com.cn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.cn.CnApplication;
import com.cn.utils.SharedPreferencesHelper;
import com.cn.model.RequestCoder;
import com.cn.model.User;
import com.cn.ui.adapter.HomeFragmentPagerAdapter;
import com.cn.ui.controls.FixedSpeedScroller;
import com.cn.ui.controls.HomeBaseFragment;

public class MainActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private FragmentManager fragmentManager;
	private HomeFragmentPagerAdapter adapter;
	private ViewPager viewPager;
	
	private RelativeLayout navBtn1;
	private RelativeLayout navBtn2;
	private RelativeLayout navBtn3;
	private RelativeLayout navBtn4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	private void initViews(){
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		navBtn1 = (RelativeLayout) findViewById(R.id.navBtn1);
		navBtn2 = (RelativeLayout) findViewById(R.id.navBtn2);
		navBtn3 = (RelativeLayout) findViewById(R.id.navBtn3);
		navBtn4 = (RelativeLayout) findViewById(R.id.navBtn4);
		
		navBtn1.setOnClickListener(this);
		navBtn2.setOnClickListener(this);
		navBtn3.setOnClickListener(this);
		navBtn4.setOnClickListener(this);
		
		fragmentManager = getSupportFragmentManager();
		adapter = new HomeFragmentPagerAdapter(fragmentManager);
		// Tab order here fixes the page indexes 0 to 3 that changeBtnState and onClick map to
		// navBtn1 through navBtn4.
		adapter.addItem(new HomeFragment());
		adapter.addItem(new RecordFragment());
		adapter.addItem(new DiscoveryFragment());
		adapter.addItem(new MeFragment());
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		
		// FixedSpeedScroller is installed on the pager before the first page is set.
		FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
		scroller.initViewPager(viewPager);
		
		viewPager.setCurrentItem(0);
		changeBtnState(0);
	}
	
	private void changeBtnState(int position){
		// All buttons are cleared first so exactly one stays selected; a position outside 0 to 3
		// leaves none selected.
		navBtn1.setSelected(false);
		navBtn2.setSelected(false);
		navBtn3.setSelected(false);
		navBtn4.setSelected(false);
		
		switch(position){
		case 0:{
			navBtn1.setSelected(true);
		}break;
		case 1:{
			navBtn2.setSelected(true);
		}break;
		case 2:{
			navBtn3.setSelected(true);
		}break;
		case 3:{
			navBtn4.setSelected(true);
		}break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.navBtn1:{
				viewPager.setCurrentItem(0);
				changeBtnState(0);
			}break;
			case R.id.navBtn2:{
				viewPager.setCurrentItem(1);
				changeBtnState(1);
			}break;
			case R.id.navBtn3:{
				viewPager.setCurrentItem(2);
				changeBtnState(2);
			}break;
			case R.id.navBtn4:{
				viewPager.setCurrentItem(3);
				changeBtnState(3);
			}break;
		}		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// While settling, getCurrentItem already names the target page, so the highlight follows a
		// swipe without waiting for the scroll to stop.
		if(state == ViewPager.SCROLL_STATE_SETTLING){
			changeBtnState(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCoder.LOGIN_CODE && resultCode == RESULT_OK){
			loginStateChange();
			// A student's first login opens the profile screen once.
			User user = CnApplication.getInstance().getCurrentUser();
			if(user != null && user.getRoleId() == 1 && CnApplication.getInstance().isFirstLogon()){
				// The flag is cleared before the screen opens, so it is shown only once even if
				// the user backs out.
				SharedPreferencesHelper.putBoolean(CnApplication.FIRST_LOGON_KEY, false);
				startActivity(new Intent(this, UserRegistActivity.class));
			}
		}else if(requestCode == RequestCoder.LOGOUT_CODE && resultCode == RESULT_OK){
			loginStateChange();
		}
	}
	
	public void loginStateChange(){
		for(int i=0;i<adapter.getCount(); i++){
			// Each adapter item must be a HomeBaseFragment, or this cast fails.
			HomeBaseFragment fragment = (HomeBaseFragment)adapter.getItem(i);
			fragment.loginStateChange();
		}
	}
}
