/*
 * Runs the intro screen. Four page layouts are inflated into a pager adapter, and a page-change
 * listener moves the highlighted dot. The start button on the final page finishes the activity.
 */
package com.cn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.cn.ui.adapter.StartPagerAdapter;

/**
 * The intro pages (start1..start4) in a pager, with one dot per page marking the current one. The
 * last page's startBtn closes the screen.
 */
public class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener {
	private View[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		dots = new View[] { findViewById(R.id.dot_1), findViewById(R.id.dot_2),
				findViewById(R.id.dot_3), findViewById(R.id.dot_4) };

		StartPagerAdapter adapter = new StartPagerAdapter();
		LayoutInflater inflater = getLayoutInflater();
		int[] pages = { R.layout.start1, R.layout.start2, R.layout.start3, R.layout.start4 };
		// After the loop, page holds the last inflated view, start4, which is the only page whose
		// startBtn gets a listener.
		View page = null;
		for (int layout : pages) {
			page = inflater.inflate(layout, viewPager, false);
			adapter.addItem(page);
		}
		page.findViewById(R.id.startBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		// The listener is not called for the page shown first, so this call marks dot 1 at launch.
		onPageSelected(0);
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < dots.length; i++) {
			// For position 2, dot 3 gets dot_focused and the other three get dot_normal; the dots
			// and the pages must stay the same count.
			dots[i].setBackgroundResource(i == position ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
