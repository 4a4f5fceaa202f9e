/*
 * Grid layout manager that, on large screens, raises the column count to fit the RecyclerView's
 * actual width, keeping each column close to the screen width divided by the starting count. It
 * recomputes when attached and, if the view has not been measured yet, once more after the next
 * global layout.
 */
package com.elrizo.SonuNigamSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	public ColumnGridLayoutManager(
			final Context context,
			final int columns) {
		super(context, columns);
	}

	/**
	 * The last count passed to setSpanCount, used as the starting count for each recomputation.
	 */
	protected int spanCount;
	/**
	 * Holds the attached view without keeping it alive; cleared on detach so computeSpanCount
	 * falls back to the given count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	/**
	 * Tries the starting count and up to eight more. Example: screen 1200, start 3, desired 400,
	 * list width 1800: 3 gives 600 (gap 200), 4 gives 450 (50), 5 gives 360 (40), 6 gives 300 (100
	 * > 40), so the loop stops and returns 5.
	 */
	protected final int computeSpanCount(int initialColumnCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return initialColumnCount;
		} else if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return initialColumnCount;
		} else {
			Context cxt = recyclerView.getContext();
			final boolean largeScreen = DisplayUtils.isLargeScreen(cxt);
			final int listWidth = recyclerView.getWidth();
			if (!largeScreen) {
				return initialColumnCount;
			}

			// Pick the column count whose column width comes closest to the desired one;
			// stop as soon as the gap starts growing again.
			final int desiredColWidth = DisplayUtils.getScreenWidth(cxt) / initialColumnCount;
			int gapSize;
			int actualColWidth;
			int leastGapSize = Integer.MAX_VALUE;
			int previousGapSize = Integer.MAX_VALUE;
			int bestColumns = initialColumnCount;

			for (int i = 0; i < 9; i++) {
				int columns = initialColumnCount + i;
				actualColWidth = listWidth / columns;
				gapSize = Math.abs(actualColWidth - desiredColWidth);
				if (gapSize < leastGapSize) {
					leastGapSize = gapSize;
					bestColumns = columns;
				} else if (gapSize > previousGapSize) {
					break;
				}
				previousGapSize = gapSize;
			}

			return bestColumns;
		}
	}

	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Recording the count means a later recomputation starts from the adjusted count, not the
	 * constructor's.
	 */
	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Removes itself first so it runs once; below API 16 only the older method name
			// exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}

}
