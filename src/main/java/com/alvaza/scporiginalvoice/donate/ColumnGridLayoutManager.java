package com.alvaza.scporiginalvoice.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count (the number of columns) to
 * the actual width of the attached RecyclerView, so that the columns keep a
 * width close to a reference width.
 *
 * @see android.support.v7.widget.GridLayoutManager
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The RecyclerView that is currently attached to this manager.
     */
    protected WeakReference<RecyclerView> recyclerView;

    /**
     * The span count. This value gets changed and adjusted automatically by
     * this manager.
     */
    protected int spanCount;

    /**
     * The span count given to the constructor, which sets the reference column width.
     */
    private final int startSpanCount;

    /**
     * Constructor.
     *
     * @param context    The context
     * @param spanCount The starting span count
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        startSpanCount = spanCount;
        // This starts as an empty reference, so computeSpanCount returns its input unchanged until
        // the manager is attached.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * This decides how many columns to use based on the width of the
     * RecyclerView and the given span count.
     *
     * @param startSpans The starting number of spans (columns)
     * @return The actual number of spans (columns)
     */
    final protected int computeSpanCount(final int startSpans) {
        RecyclerView view = recyclerView.get();
        if (view == null)
            return startSpans;
        else if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(view));
            return startSpans;
        }
        Context ctx = view.getContext();
        if (ScreenUtils.isWideLayout(ctx)) {
            int viewWidth = view.getWidth();
            // Example: a content width of 1200 with 3 spans gives a target column width of 400.
            int targetColumnWidth = ScreenUtils.getContentWidth(ctx)
                    / startSpans;
            int actualDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            int ret = startSpans;

            // Tries startSpans to startSpans + 8 columns and stops at the first count whose width
            // is further from the target. Example: viewWidth 1600 with target 400 gives widths
            // 533, 400, 320, so the result is 4. The result is never below startSpans, and
            // startSpans must be at least 1.
            for (int i = 0; i < 9; ++i) {
                int currentSize = i + startSpans;
                int hypotheticalColumnWidth = (viewWidth) / currentSize;
                actualDiff = Math.abs(targetColumnWidth - hypotheticalColumnWidth);
                if (actualDiff < lastDiff) {
                    lastDiff = actualDiff;
                    ret = currentSize;
                } else if (actualDiff > lastDiff) {
                    // It got worse after increasing the target,
                    // so go back 1.
                    break;
                }
            }
            return ret;
        } else {
            return startSpans;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // Each count is computed from the constructor's count, so repeated attaches or layouts
        // give the same count for the same width.
        setSpanCount(computeSpanCount(startSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The override keeps the field in step with the superclass.
        this.spanCount = spanCount;
    }

    /**
     * This inner class listens for the global layout completion of a
     * RecyclerView.
     *
     * @see ViewTreeObserver.OnGlobalLayoutListener
     */
    protected final class ColumnLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView root;

        /**
         * Constructor.
         *
         * @param root the RecyclerView to wait for a global layout completion.
         */
        public ColumnLayoutListener(final RecyclerView root) {
            this.root = root;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove our listener
            // Below API 16, only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Recalculate the number of columns
            ((GridLayoutManager) this.root.getLayoutManager())
                    .setSpanCount(computeSpanCount(startSpanCount));

        }
    }
}
