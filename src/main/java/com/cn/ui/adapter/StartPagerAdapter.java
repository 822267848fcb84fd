/*
 * Pager adapter over a list of page views that the caller builds in advance. instantiateItem
 * attaches the view at a position to the container and returns that same view as the page key, so
 * isViewFromObject is an identity check and destroyItem detaches that view. Views are kept, not
 * recreated, across swipes.
 */
package com.cn.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class StartPagerAdapter extends PagerAdapter {
	private List<View> dataList = new ArrayList<View>();

	public void addItem(View item) {
		dataList.add(item);
	}
	public void clearItems(){
		dataList.clear();
	}
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(dataList.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(dataList.get(position));
		return dataList.get(position);
	}

}
