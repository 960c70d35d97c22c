package com.elratec.kasihslowbetrandpeto;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that takes into account the item size as well and the overall
 * grid width to select the appropriate number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The span count last set by a caller: the minimum that each fit starts from.
     */
    protected int spanCount;
    /**
     * Weak so a detached view is not kept alive; it holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the column count passed in as a minimum by looking for the closest value to the passed in parameters.
     *
     * @param minSpanCount The minimum number of columns that {@link ColumnGridLayoutManager} should have.
     * @return The number of spans after width adjustment(s).
     */
    protected final int computeSpanCount(int minSpanCount) {
        // Returned unchanged when detached, not yet measured, or when columns are not fitted.
        int columns = minSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columns;
        }
        if (recyclerView.getWidth() == 0) {
            // Width is 0 before the first layout, so the count is computed again once the view is
            // measured.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return columns;
        }
        Context context = recyclerView.getContext();
        if (UiUtils.shouldFitColumns(context)) {
            int recyclerWidth = recyclerView.getWidth();
            int columnWidth = UiUtils.getReferenceWidth(context);
            // Target width per column. Example: reference 1200 and minimum 3 give 400. In a
            // 1000-wide view, 3 columns of 333 score 67 and 4 of 250 score 150, so the loop
            // returns 3.
            columnWidth = columnWidth / minSpanCount;
            int bestScore = Integer.MAX_VALUE;
            int lastScore = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) { // only column counts up to `minSpanCount + 8` are tried
                int iSpanCount = minSpanCount + i;
                int width = recyclerWidth / iSpanCount;
                int score = Math.abs(width - columnWidth);
                if (score < bestScore) {
                    columns = iSpanCount;
                    bestScore = score;
                } else if (score > lastScore) { // we're getting worse every step
                    return columns;
                }
                lastScore = score;
            }
        }
        return columns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be set before computeSpanCount, which returns early without a view.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Set on GridLayoutManager alone, so spanCount stays the minimum and a later attach fits
        // from it again.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so computeSpanCount leaves the count alone while detached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so later computations start from this value.
        this.spanCount = spanCount;
    }

    /**
     * Listens to the first change event in the {@link RecyclerView} for recomputing the column count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16; earlier versions use the
                // older name. Removing it first makes this run once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // spanCount is the outer manager's field, the minimum; the fitted count is set on
            // GridLayoutManager alone, so it stays the minimum.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
