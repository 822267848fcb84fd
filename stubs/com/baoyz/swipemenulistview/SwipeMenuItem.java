// Stand-in for baoyz's SwipeMenuItem (SwipeMenuListView library): one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

	private final Context context;
	Drawable background, icon;
	String title;
	int width, titleSize = 14, titleColor = Color.BLACK;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public void setIcon(int resId) {
		this.icon = context.getResources().getDrawable(resId, null);
	}
}
