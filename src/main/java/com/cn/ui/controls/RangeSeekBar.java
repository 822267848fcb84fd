/*
 * Draws a track with several thumbs and moves them by touch. Values are kept in scale units: xOf
 * maps a value to a pixel between insets of padding plus thumb radius, and onTouchEvent maps a
 * touch x back to a value. On touch down the nearest thumb is chosen. Each move clamps it between
 * its neighbours and reports onSeek, and up or cancel reports onSeekStop and ends the drag.
 */
package com.cn.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cn.ui.R;

/**
 * A horizontal seek bar with several thumbs (two by default) on one scale; a thumb is dragged
 * by touch and cannot pass its neighbours.
 */
public class RangeSeekBar extends View {

	public interface RangeSeekBarListener {
		void onCreate(RangeSeekBar rangeSeekBar, int index, float value);

		void onSeek(RangeSeekBar rangeSeekBar, int index, float value);

		void onSeekStart(RangeSeekBar rangeSeekBar, int index, float value);

		void onSeekStop(RangeSeekBar rangeSeekBar, int index, float value);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private float scaleMin, scaleMax;
	private final float[] values;
	private int dragging = -1;
	private RangeSeekBarListener listener;

	public RangeSeekBar(Context context) {
		this(context, null);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
		// There is at least one thumb, even if the attribute asks for zero or fewer.
		values = new float[Math.max(1, a.getInt(R.styleable.RangeSeekBar_thumbs, 2))];
		scaleMin = a.getFloat(R.styleable.RangeSeekBar_scaleMin, 0);
		scaleMax = a.getFloat(R.styleable.RangeSeekBar_scaleMax, 100);
		// The thumb width defaults to 24dp and is kept as a radius.
		thumbRadius = a.getDimension(R.styleable.RangeSeekBar_thumbWidth, 24 * getResources().getDisplayMetrics().density) / 2;
		a.recycle();
		for (int i = 0; i < values.length; i++) {
			// Spreads the thumbs evenly: three thumbs on 0–100 start at 0, 50 and 100. A single
			// thumb sits at scaleMin, because the divisor is max(1, 0) = 1.
			values[i] = scaleMin + (scaleMax - scaleMin) * i / Math.max(1, values.length - 1);
		}
	}

	public void setListener(RangeSeekBarListener listener) {
		this.listener = listener;
		if (listener != null) {
			for (int i = 0; i < values.length; i++) {
				// Reports each thumb's current value once when the listener is attached.
				listener.onCreate(this, i, values[i]);
			}
		}
	}

	public void setScaleRangeMin(float min) {
		scaleMin = min;
		invalidate();
	}

	public void setScaleRangeMax(float max) {
		scaleMax = max;
		invalidate();
	}

	public void setThumbValue(int index, float value) {
		// Clamped to the scale only; unlike a drag, this does not check the neighbouring thumbs.
		values[index] = Math.max(scaleMin, Math.min(scaleMax, value));
		invalidate();
	}

	public float getThumbValue(int index) {
		return values[index];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Tall enough for one thumb diameter plus the vertical padding.
		int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private float left() {
		return getPaddingLeft() + thumbRadius;
	}

	private float trackWidth() {
		// At least 1, so xOf and onTouchEvent never divide by zero before layout.
		return Math.max(1, getWidth() - getPaddingRight() - thumbRadius - left());
	}

	private float xOf(float value) {
		// Example: width 200, no padding, radius 12: the track runs from 12 to 188 (176 wide), so
		// the value 50 on 0–100 lands at x = 100. The 1e-6 floor keeps an empty scale from
		// dividing by zero.
		return left() + trackWidth() * (value - scaleMin) / Math.max(1e-6f, scaleMax - scaleMin);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(left(), y, left() + trackWidth(), y, paint);
		paint.setColor(0xff2196f3);
		// Highlights the span from the first thumb to the last.
		canvas.drawLine(xOf(values[0]), y, xOf(values[values.length - 1]), y, paint);
		for (float v : values) {
			canvas.drawCircle(xOf(v), y, thumbRadius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Inverse of xOf: the touch x becomes a value on the scale, and it may fall outside the
		// scale until it is clamped below.
		float value = scaleMin + (event.getX() - left()) / trackWidth() * (scaleMax - scaleMin);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = 0;
			for (int i = 1; i < values.length; i++) {
				// With <=, a tie goes to the higher index.
				if (Math.abs(values[i] - value) <= Math.abs(values[dragging] - value)) {
					dragging = i;
				}
			}
			if (listener != null) {
				listener.onSeekStart(this, dragging, values[dragging]);
			}
			// falls through: the thumb jumps to the touch
		case MotionEvent.ACTION_MOVE:
			if (dragging >= 0) {
				// The bounds are the neighbours' values, so thumbs keep their order and never
				// cross.
				float low = dragging > 0 ? values[dragging - 1] : scaleMin;
				float high = dragging < values.length - 1 ? values[dragging + 1] : scaleMax;
				values[dragging] = Math.max(low, Math.min(high, value));
				invalidate();
				if (listener != null) {
					listener.onSeek(this, dragging, values[dragging]);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging >= 0 && listener != null) {
				listener.onSeekStop(this, dragging, values[dragging]);
			}
			dragging = -1;
			return true;
		}
		return super.onTouchEvent(event);
	}
}
