package com.cn.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a fixed list of pre-built views; each page object is the view itself, so
 * isViewFromObject compares by identity.
 */
public class BrandPagerAdapter extends PagerAdapter {

	private List<View> dataList = new ArrayList<View>();

	public void addItem(View item) {

		dataList.add(item);
	}
	
	public void clearItems() {
		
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
		// Removes the page's own view from the container but keeps it in the list, so the same
		// view is added again when the page is re-instantiated.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(dataList.get(position));

		return dataList.get(position);
	}

}
