/*
 * Puts a SwipeMenuListView inside the pull-to-refresh base. The base calls createRefreshableView
 * to build the inner list from the same XML attributes.
 */
package com.cn.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * A pull-to-refresh list whose rows have a swipe menu (album pickers, my coaches/students).
 */
public class PullToRefreshSwipeMenuListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

	public PullToRefreshSwipeMenuListView(Context context) {
		super(context);
	}

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
		SwipeMenuListView view = new SwipeMenuListView(context, attrs);
		// The inner list gets the platform id android.R.id.list, so it can be found by that id.
		view.setId(android.R.id.list);
		return view;
	}
}
