/*
 * Stand-in for androidx.recyclerview.widget.GridLayoutManager (AndroidX is not served here): holds
 * the span count and the SpanSizeLookup that the RecyclerView stand-in lays its rows out by.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private final int spanCount;
    private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GridLayoutManager(Context context, int spanCount) {
        // A span count below 1 becomes 1 here, whereas AndroidX throws IllegalArgumentException.
        this.spanCount = Math.max(spanCount, 1);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
