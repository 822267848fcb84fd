/*
 * Places children in rows, left to right. onMeasure walks the visible children and wraps when the
 * next child would pass the width inside the padding, adding each row's height plus
 * verticalSpacing. onLayout repeats the same walk against the final bounds to place each child.
 * The two walks must keep the same wrap rule, or children land where measuring left no room.
 */
package com.cn.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cn.ui.R;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * Spacing between children and between rows comes from the attrs horizontalSpacing and
 * verticalSpacing.
 */
public class FlowLayout extends ViewGroup {
	private int horizontalSpacing;
	private int verticalSpacing;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
		verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An UNSPECIFIED width sets no limit, so every child stays on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, rowHeight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// The x > 0 test keeps an over-wide child from leaving an empty row before it; it
			// takes a row to itself. Example: maxWidth 100, spacing 10, widths 60 and 50: the
			// second starts at x = 70, and 70 + 50 > 100, so it wraps.
			if (x > 0 && x + w > maxWidth) {
				height += rowHeight + verticalSpacing;
				x = 0;
				rowHeight = 0;
			}
			// x + w leaves out the spacing after the row's last child, so no trailing gap is
			// counted.
			width = Math.max(width, x + w);
			x += w + horizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
		// The loop only adds a row's height when the next row starts, so the last row is added
		// here; with no visible children the height stays 0.
		height += rowHeight;
		setMeasuredDimension(
				resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// maxX is an absolute right edge, and x starts at the left padding, so this wrap test
		// matches the one in onMeasure.
		int maxX = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxX) {
				y += rowHeight + verticalSpacing;
				x = getPaddingLeft();
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + horizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
