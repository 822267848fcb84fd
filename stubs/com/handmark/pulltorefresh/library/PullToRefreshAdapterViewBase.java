// Stand-in for handmark's PullToRefreshAdapterViewBase: a pull may start when the list shows its first or last row.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T view = getRefreshableView();
		Adapter adapter = view.getAdapter();
		if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0) {
			return true;
		}
		return view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T view = getRefreshableView();
		Adapter adapter = view.getAdapter();
		if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0) {
			return true;
		}
		View last = view.getChildAt(view.getChildCount() - 1);
		return view.getLastVisiblePosition() >= adapter.getCount() - 1
				&& last.getBottom() <= view.getHeight() - view.getPaddingBottom();
	}
}
