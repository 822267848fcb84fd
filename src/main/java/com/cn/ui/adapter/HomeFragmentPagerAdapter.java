package com.cn.ui.adapter;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the main screen: one fragment a tab, in the order they are added.
 */
public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments = new ArrayList<Fragment>();

	public HomeFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * The tab position is the insertion order, so fragments must be added in tab order.
	 */
	public void addItem(Fragment fragment) {
		fragments.add(fragment);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
