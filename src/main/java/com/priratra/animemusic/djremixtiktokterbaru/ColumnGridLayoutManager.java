/*
 * A GridLayoutManager that, in portrait, adjusts its span count so that columns in the
 * RecyclerView come close to the screen width divided by the current span count.
 * onAttachedToWindow records the view weakly and recomputes. When the view has no width yet,
 * computeSpanCount returns the count unchanged and registers a one-shot global-layout listener
 * that recomputes once the view is laid out.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so a detached RecyclerView is not kept alive; it is cleared on detach and
     * computeSpanCount then returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount, so each recompute starts its search from the
     * count set most recently.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so the recompute runs only once; the older method name is used
            // before Jelly Bean.
            final View v = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(
                            computeSpanCount(spanCount)
                    );
        }
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }
        else {
            final Context context = recyclerView.getContext();
            final boolean isPortrait = ScreenUtils.isPortrait(context);

            if (isPortrait) {
                final int width = recyclerView.getWidth();
                final int screenWidth = ScreenUtils.getScreenWidth(context);
                // Screen width 1080 with span count 3 gives a target column width of 360.
                final int columnWidth = screenWidth / spanCount;
                int minSpanCount = spanCount;
                int minDiff = Integer.MAX_VALUE;
                int lastDiff = Integer.MAX_VALUE;
                int i = 0;

                // try up to nine span counts starting from the given one
                while(i < 9) {
                    // For a view width of 1440 and a target of 360: 3 gives diff 120, 4 gives 0,
                    // and 5 gives 72, which exceeds the last diff, so 4 is returned.
                    int testSpanCount = spanCount + i;
                    int diff = Math.abs(
                            width / testSpanCount - columnWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        minSpanCount = testSpanCount;
                    }

                    // stop once the difference starts growing again
                    else if (diff > lastDiff) {
                        return minSpanCount;
                    }

                    lastDiff = diff;
                    ++i;
                }
                return minSpanCount;
            }
            else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes as soon as the view is known.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        // Keeps the field in step with the count that is actually applied.
        super.setSpanCount(count);
        spanCount = count;
    }
}
