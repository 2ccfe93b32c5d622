/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX is not served here): a framework
 * ViewGroup that, like the real list, creates and binds a holder for each item that fits in its
 * height, laid out in rows by the GridLayoutManager's spans (one item a row without one).
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private boolean dirty = true;
    private int builtHeight = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        dataChanged();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            adapter.onAttachedToRecyclerView(this);
        }
        dataChanged();
    }

    /**
     * Ignored in this stub, unlike AndroidX, which records the flag.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Ignored in this stub, which caches no item views and never recycles holders, unlike
     * AndroidX.
     */
    public void setItemViewCacheSize(int size) {
    }

    void dataChanged() {
        dirty = true;
        requestLayout();
        invalidate();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    private int spanCount() {
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    private int spanSize(int position) {
        if (!(layoutManager instanceof GridLayoutManager)) return 1;
        // A span size larger than the span count is cut down to it here, whereas AndroidX throws
        // IllegalArgumentException.
        return Math.min(((GridLayoutManager) layoutManager).getSpanSizeLookup().getSpanSize(position), spanCount());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t;
        int cell = width / spanCount();
        // Unlike AndroidX, nothing scrolls: items always start at position 0, and every rebuild
        // creates fresh holders rather than recycling them. With no layout manager, items go one
        // per row, where AndroidX skips layout altogether.
        if (dirty || height != builtHeight) {
            // 重建可见的条目: 逐行创建并绑定, 直到填满高度
            removeAllViewsInLayout();
            dirty = false;
            builtHeight = height;
            int y = getPaddingTop();
            int count = adapter == null ? 0 : adapter.getItemCount();
            for (int pos = 0; pos < count && y < height; ) {
                int used = 0;
                int rowHeight = 0;
                while (pos < count && used + spanSize(pos) <= spanCount()) {
                    ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(pos));
                    adapter.onBindViewHolder(holder, pos);
                    View child = holder.itemView;
                    addViewInLayout(child, -1, child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams(), true);
                    rowHeight = Math.max(rowHeight, place(child, getPaddingLeft() + used * cell, y, spanSize(pos) * cell));
                    used += spanSize(pos);
                    pos++;
                }
                y += rowHeight;
            }
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                place(child, child.getLeft() - lp(child).leftMargin, child.getTop() - lp(child).topMargin, child.getWidth() + lp(child).leftMargin + lp(child).rightMargin);
            }
        }
    }

    private static MarginLayoutParams lp(View child) {
        LayoutParams p = child.getLayoutParams();
        return p instanceof MarginLayoutParams ? (MarginLayoutParams) p : new MarginLayoutParams(p);
    }

    /** 在 (x, y) 处以宽 w (含边距) 布置 child, 返回所占高度 */
    private int place(View child, int x, int y, int w) {
        MarginLayoutParams p = lp(child);
        int cw = Math.max(w - p.leftMargin - p.rightMargin, 0);
        int hSpec = p.height >= 0 ? MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), hSpec);
        child.layout(x + p.leftMargin, y + p.topMargin, x + p.leftMargin + cw, y + p.topMargin + child.getMeasuredHeight());
        return p.topMargin + child.getMeasuredHeight() + p.bottomMargin;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.dataChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
