// Stand-in for the support library's RecyclerView, which no reachable registry serves. It keeps
// its LayoutManager and tells it when the view is attached to and detached from the window.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private LayoutManager layout;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        // The old manager is not told of detach here, unlike the library.
        this.layout = layout;
        if (layout != null && isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public static final class Recycler {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
