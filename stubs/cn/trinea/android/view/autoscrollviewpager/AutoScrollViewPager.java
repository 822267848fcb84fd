// Replacement of the auto-scrolling ViewPager library: a support ViewPager that turns to the next page every interval.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long interval;
	private final Runnable turn = new Runnable() {
		public void run() {
			int count = getAdapter() == null ? 0 : getAdapter().getCount();
			if (count > 1 && isShown()) {
				setCurrentItem((getCurrentItem() + 1) % count, true);
			}
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Unlike the library, where setInterval only stores the interval until startAutoScroll, this
	 * stub also starts turning.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
		handler.removeCallbacks(turn);
		handler.postDelayed(turn, interval);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(turn);
		super.onDetachedFromWindow();
	}
}
