// Stand-in for handmark's Android-PullToRefresh PullToRefreshBase: pull past an edge of the wrapped view and release to refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.ui.R;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** The directions a pull may start from; the ptrMode attribute's flags. */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

		static Mode fromFlag(int flag) {
			return flag >= 0 && flag < values().length ? values()[flag] : PULL_FROM_START;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final View header, footer;
	private final int touchSlop, threshold;
	private Mode mode;
	private boolean refreshing;
	private int pull; // 1 from the start, -1 from the end, 0 none
	private float downY;
	private OnRefreshListener<T> listener;
	private OnRefreshListener2<T> listener2;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mode = Mode.fromFlag(a.getInteger(R.styleable.PullToRefresh_ptrMode, 1));
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The release point here is a fixed 48dp of halved finger travel, whereas the library uses
		// the size of the header or footer loading row as the distance a pull must reach.
		threshold = (int) (48 * getResources().getDisplayMetrics().density);
		refreshableView = createRefreshableView(context, attrs);
		if (refreshableView.getId() == getId()) {
			refreshableView.setId(View.NO_ID);
		}
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		footer = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
		// The wrapped view sits in a frame, so an empty view can be laid over it.
		FrameLayout wrapper = new FrameLayout(context);
		wrapper.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(wrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Setting one kind of listener leaves the other kind set here, so onRefresh wins when both are
	 * given; the library clears the other kind whenever one is set.
	 */
	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener2 = listener;
	}

	/** Ends the refresh: the loading row goes away. */
	public void onRefreshComplete() {
		// The rows are hidden at once, even when no refresh is running; the library acts only
		// while refreshing and scrolls the loading row back out of view with an animation.
		refreshing = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			track(ev);
			return !refreshing && mode != Mode.DISABLED;
		}
		if (pull == 0 && !track(ev)) {
			return false;
		}
		float distance = Math.abs(ev.getY() - downY) / 2;
		boolean start = pull > 0;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			show(start, distance >= threshold
					? (start ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_from_bottom_release_label)
					: (start ? R.string.pull_to_refresh_pull_label : R.string.pull_to_refresh_from_bottom_pull_label), false);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pull = 0;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && distance >= threshold) {
				refresh(start);
			} else {
				onRefreshComplete();
			}
			break;
		}
		return true;
	}

	/** Notes where a touch began and whether it has become a pull this view takes over. */
	private boolean track(MotionEvent ev) {
		if (refreshing || mode == Mode.DISABLED || mode == Mode.MANUAL_REFRESH_ONLY) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pull = 0;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull == 0) {
			float dy = ev.getY() - downY;
			if (dy > touchSlop && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH) && isReadyForPullStart()) {
				pull = 1;
			} else if (-dy > touchSlop && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && isReadyForPullEnd()) {
				pull = -1;
			}
		}
		return pull != 0;
	}

	private void show(boolean start, int label, boolean loading) {
		View row = start ? header : footer;
		((TextView) row.findViewById(R.id.pull_to_refresh_text)).setText(label);
		row.findViewById(R.id.pull_to_refresh_progress).setVisibility(loading ? VISIBLE : GONE);
		row.setVisibility(VISIBLE);
	}

	private void refresh(boolean start) {
		refreshing = true;
		show(start, start ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_from_bottom_refreshing_label, true);
		if (listener != null) {
			listener.onRefresh(this);
		} else if (listener2 != null) {
			if (start) {
				listener2.onPullDownToRefresh(this);
			} else {
				listener2.onPullUpToRefresh(this);
			}
		}
	}
}
