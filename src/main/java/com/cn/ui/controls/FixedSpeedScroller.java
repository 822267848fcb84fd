package com.cn.ui.controls;

import java.lang.reflect.Field;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import com.cn.utils.Logger;

/**
 * Scroller that moves a ViewPager's pages at one fixed duration, whatever distance they travel.
 */
public class FixedSpeedScroller extends Scroller {
	private int duration = 300;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration the pager asks for is ignored, so every page move takes the fixed 300 ms.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	/**
	 * ViewPager keeps its scroller in a private field, so it is replaced through reflection.
	 */
	public void initViewPager(ViewPager viewPager) {
		try {
			// If the field cannot be found or set, the error is only logged and the pager keeps
			// its own scroller.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(viewPager, this);
		} catch (Exception e) {
			Logger.e(e.toString());
		}
	}
}
