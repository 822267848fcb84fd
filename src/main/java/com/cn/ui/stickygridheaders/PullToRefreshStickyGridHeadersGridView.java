/*
 * Puts the header grid inside the pull-to-refresh base. createRefreshableView passes the XML
 * attributes on, so the grid reads its own settings from them.
 */
package com.cn.ui.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;

import com.cn.ui.R;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh around a StickyGridHeadersGridView; the XML attributes (numColumns, spacing)
 * go on to the grid.
 */
public class PullToRefreshStickyGridHeadersGridView extends PullToRefreshAdapterViewBase<StickyGridHeadersGridView> {

	public PullToRefreshStickyGridHeadersGridView(Context context) {
		super(context);
	}

	public PullToRefreshStickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected StickyGridHeadersGridView createRefreshableView(Context context, AttributeSet attrs) {
		StickyGridHeadersGridView view = new StickyGridHeadersGridView(context, attrs);
		// The inner grid carries the app id R.id.gridview.
		view.setId(R.id.gridview);
		return view;
	}
}
