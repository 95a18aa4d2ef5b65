package com.melrilia.chimbalaapps.apv;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that keeps the current column count (span count) as a protected
 * attribute and adapts it to the recycler view's width. The target cell size is
 * display width / requested column count; column counts from the requested one up to
 * eight more are tried and the one whose cell width is closest to the target is used.
 *
 * The column count is recomputed when the layout manager is attached to a recycler view,
 * deferred until the first layout if the view has no width yet.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int currentColumnCount;
	/** The column count asked for in the constructor; every recompute starts from it. */
	protected final int requestedColumnCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	/**
	 * Create a ColumnGridLayoutManager.
	 * 
	 * @param context Current context, will be used to access resources.
	 * @param columnCount For GridLayoutManager this is the span count. The number
     *                  of columns in the grid.
	 */	
	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
		requestedColumnCount = columnCount;
	}

	/**
	 * Compute the best columnCount to fit the recycler view properly.
	 * 
	 * @param columnCount Initial column count, used as basis to calculate
	 * display width / column count to get the ideal cell size.
	 * @return The recomputed column count.
	 */
	protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        // With no attached view there is no width to fit, so the requested count is kept.
        if (recyclerView == null) {
            return columnCount;
        }

        if (recyclerView.getWidth() == 0) {
            // The width is not known before the first layout; recompute once it is.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return columnCount;
        }

        Context context =  recyclerView.getContext();
        if (ScreenUtils.hasAdaptiveColumns(context)) {
            int width = recyclerView.getWidth();
            int display = ScreenUtils.getScreenWidth(context);
            // Target cell width. For example, a 1080 px display with 3 columns gives 360 px.
            int idealSize = display / columnCount;

            int radius = 0;

            int distance, bestDistance = Integer.MAX_VALUE;
            int prevDistance = Integer.MAX_VALUE;

            int best = columnCount;

            int tries = 9;
            int count = columnCount;
            while (radius < tries) {
                count = columnCount + radius;
                // The distance from the target width for this column count. For example, width
                // 1000 and idealSize 360 give |333−360| = 27 for 3 columns and |250−360| = 110 for
                // 4.
                distance = Math.abs((width / (count) - idealSize));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = count;
                } else if (distance > prevDistance) {
                    // distance has grown compared to the previous column count
                    break;
                }
                radius += 1;
                prevDistance = distance;
            }

            return best;
        }

        return columnCount;
	}



	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view); 

        setSpanCount(computeSpanCount(requestedColumnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null); 
	}
    
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // This follows every set; recomputes start from the requested count, not from this one.
        currentColumnCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        };

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older releases use the older
            // name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layout = (GridLayoutManager) recyclerView.getLayoutManager();
            layout.setSpanCount(computeSpanCount(requestedColumnCount));
        }
    }    
}
