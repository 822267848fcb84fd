package com.cn.ui.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that starts each group of a StickyGridHeadersSimpleAdapter on a new row under its
 * header, which spans the whole width. Rows are padded with invisible cells; header and padding
 * cells report a negative item id, real items the id of the given adapter.
 */
public class StickyGridHeadersGridView extends GridView {
	/** Set from the constructor of GridView, so it must not have a field initializer. */
	private int columns;

	public StickyGridHeadersGridView(Context context) {
		this(context, null);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Header cells draw their header across the neighbouring (invisible) cells.
		setClipChildren(false);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// Row padding depends on the column count, so the cells are rebuilt.
		columns = numColumns;
		if (getAdapter() instanceof HeadersAdapter) {
			((HeadersAdapter) getAdapter()).rebuild();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			// Only a StickyGridHeadersSimpleAdapter is wrapped. Any other adapter is shown as
			// given.
			adapter = new HeadersAdapter((StickyGridHeadersSimpleAdapter) adapter);
		}
		super.setAdapter(adapter);
	}

	private static final int ITEM = 0, HEADER = 1, HEADER_FILLER = 2, ITEM_FILLER = 3;

	/** One grid cell: what it shows and the position in the given adapter it belongs to. */
	private static class Cell {
		final int kind, position;

		Cell(int kind, int position) {
			this.kind = kind;
			this.position = position;
		}
	}

	private class HeadersAdapter extends BaseAdapter {
		private final StickyGridHeadersSimpleAdapter inner;
		private final List<Cell> cells = new ArrayList<Cell>();

		HeadersAdapter(StickyGridHeadersSimpleAdapter inner) {
			this.inner = inner;
			inner.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					rebuild();
				}

				@Override
				public void onInvalidated() {
					rebuild();
				}
			});
			build();
		}

		private void build() {
			cells.clear();
			// Before a column count is set, columns can be 0 (or negative for AUTO_FIT), so at
			// least one column is used.
			int cols = Math.max(columns, 1);
			for (int i = 0; i < inner.getCount(); i++) {
				// A group starts wherever the header id changes, so items under one header must be
				// adjacent. Example with 3 columns and ids A,A,B,B,B,B: H HF HF, a a IF, H HF HF,
				// b b b, b. That is 13 cells, and the last row is left short.
				if (i == 0 || inner.getHeaderId(i) != inner.getHeaderId(i - 1)) {
					// Finish the last row of the previous group, then a full row for the header.
					while (cells.size() % cols != 0) {
						// Fillers copy the group's last item (i - 1), so they take that item's
						// height.
						cells.add(new Cell(ITEM_FILLER, i - 1));
					}
					cells.add(new Cell(HEADER, i));
					for (int c = 1; c < cols; c++) {
						cells.add(new Cell(HEADER_FILLER, i));
					}
				}
				cells.add(new Cell(ITEM, i));
			}
		}

		void rebuild() {
			build();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public Object getItem(int position) {
			Cell cell = cells.get(position);
			return cell.kind == ITEM ? inner.getItem(cell.position) : null;
		}

		@Override
		public long getItemId(int position) {
			Cell cell = cells.get(position);
			// Header and filler cells report -1.
			return cell.kind == ITEM ? inner.getItemId(cell.position) : -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Header and filler cells are never enabled, so they cannot be clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			Cell cell = cells.get(position);
			return cell.kind == ITEM && inner.isEnabled(cell.position);
		}

		@Override
		public int getViewTypeCount() {
			// There are two extra view types: one shared by header and header-filler cells, one
			// for item fillers. A recycled frame therefore only comes back to a cell of the same
			// kind.
			return inner.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			Cell cell = cells.get(position);
			if (cell.kind == ITEM) {
				return inner.getItemViewType(cell.position);
			}
			return inner.getViewTypeCount() + (cell.kind == ITEM_FILLER ? 1 : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cell cell = cells.get(position);
			if (cell.kind == ITEM) {
				return inner.getView(cell.position, convertView, parent);
			}
			FrameLayout frame;
			// The tag marks frames made here, so a view from the inner adapter is never taken for
			// a frame.
			if (convertView instanceof FrameLayout && convertView.getTag() == HeadersAdapter.class) {
				frame = (FrameLayout) convertView;
			} else {
				// Header fillers also get a HeaderCell, because they share the header's view type.
				frame = cell.kind == ITEM_FILLER ? new FrameLayout(getContext()) : new HeaderCell(getContext());
				frame.setTag(HeadersAdapter.class);
			}
			View old = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
			// Fillers hold an invisible copy of a header or an item, so every cell of a row is as
			// tall as the row (GridView takes a row's height from its last cell).
			View child = cell.kind == ITEM_FILLER
					? inner.getView(cell.position, old, frame)
					: inner.getHeaderView(cell.position, old, frame);
			// The child is re-added only when the inner adapter returned a new view, so a recycled
			// child stays in place.
			if (child != old) {
				frame.removeAllViews();
				frame.addView(child);
			}
			// Only HEADER cells are shown. Filler cells only take up space.
			frame.setVisibility(cell.kind == HEADER ? View.VISIBLE : View.INVISIBLE);
			return frame;
		}
	}

	/** A cell in the first column whose header is measured and laid out as wide as the grid. */
	private class HeaderCell extends FrameLayout {
		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int cellWidth = MeasureSpec.getSize(widthMeasureSpec);
			// The header is as wide as the grid's inner width, but never narrower than its cell.
			// It overflows to the right, which setClipChildren(false) allows to show.
			int width = StickyGridHeadersGridView.this.getWidth() - getListPaddingLeft() - getListPaddingRight();
			View child = getChildAt(0);
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, cellWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The cell keeps the column width and takes the header's height.
			setMeasuredDimension(cellWidth, child.getMeasuredHeight());
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			View child = getChildAt(0);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}
}
