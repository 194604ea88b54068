package com.calvotro.juiceworldsong.juicewrld.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that determines the number
 * of columns to display based on which number gives
 * cells closest to an ideal width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	/**
	 * Held weakly so the layout manager does not keep the RecyclerView alive. It is null while
	 * detached, and calculateSpanCount then returns the requested count.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(
			null);

	/**
	 * Creates a new ColumnGridLayoutManager.
	 *
	 * @param context   Current context, will be used to access resources.
	 * @param spanCount The number of columns in the grid.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Helper method that calculates the best number of column (span count)
	 * based on an ideal number of columns and this Grid's recycler view.
	 *
	 * @param initialSpanCount The ideal number of columns
	 */
	protected final int calculateSpanCount(int initialSpanCount) {
		RecyclerView view = recyclerRef.get();
		if (view == null) {
			return initialSpanCount;
		}

		// Before we set our column count, the view may not have been laid out yet
		if (view.getWidth() == 0) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
			return initialSpanCount;
		}

		int spanCount = 0;
		Context context = view.getContext();
		int bestCellWidth = Integer.MAX_VALUE;
		if (GridSettings.isColumnFittingEnabled(context)) {
			// Calculate number of columns to achieve closest to the ideal width
			int gridWidth = view.getWidth();
			int idealCellWidth = GridSettings.getIdealColumnWidth(context);
			int bestSpanCount = initialSpanCount;
			for (int i = 0, numColumns = initialSpanCount; i < 9;
				 i++, numColumns++) {

				int columnWidth = gridWidth / numColumns;
				int cellWidth = Math.abs(columnWidth - idealCellWidth);

				// Stop searching once the cell width moves away from the ideal
				if (cellWidth < bestCellWidth) {
					bestCellWidth = cellWidth;
					bestSpanCount = numColumns;
				} else if (cellWidth > bestCellWidth) {
					break;
				}
			}
			spanCount = bestSpanCount;
		}
		// Column fitting disabled leaves spanCount 0, which falls back to the requested count.
		if (spanCount == 0) {
			spanCount = initialSpanCount;
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
									 RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keeps the requested count, which every recalculation starts from; the fitted count is set
		// through super, so a narrower view can fit fewer columns again.
		this.spanCount = spanCount;
	}

	/**
	 * Listener for changes in the parent view's global layout.
	 * Specialized for updating the span count for a particular recycler view.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first, so each updater recomputes only once. The old
			// removal method is used below Jelly Bean, where the new one does not exist.
			View view = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// Now that the view is valid, calculate the actual span count and update
			ColumnGridLayoutManager.super.setSpanCount(
					calculateSpanCount(spanCount));
		}
	}
}
