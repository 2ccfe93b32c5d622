/*
 * Horizontal usage bar split into coloured segments, with a legend row underneath and an optional
 * label at its right. setStorageInfo turns usage counts into clamped ratios for up to three
 * segments, while setSegments accepts ready-made ones. Both replace the segment list; setSegments
 * always requests a redraw, setStorageInfo only for a positive total. onMeasure sizes the height
 * for bar plus legend, and onDraw paints the segments left to right in proportion to the padded
 * width, then one legend entry for each.
 */
package com.ixlaren.tachograph.TachographUI.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixlaren.tachograph.R;

import java.util.ArrayList;
import java.util.List;

public class StorageBarView extends View {
    private Paint barPaint;
    private Paint labelPaint;
    private Paint valuePaint;
    private float barHeight;
    private float topGap;
    private float labelTextSize;
    private float valueTextSize;
    private int segmentGap;

    private List<Segment> segments = new ArrayList<>();
    private long total = 0;
    private String label = "";

    public StorageBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    private void initPaints(Context context) {
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(ContextCompat.getColor(context, R.color.blackColor));
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, context.getResources().getDisplayMetrics()));
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(ContextCompat.getColor(context, R.color.gray_overlay));
        valuePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics()));
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        topGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, context.getResources().getDisplayMetrics());
        valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics());
        segmentGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
    }

    /**
     * Example with total 100: other 30 and app 10 give segments 0.3, 0.1 and 0.6, the last being
     * whatever the first two leave. Other 120 caps at 1 and leaves a single segment. Each segment
     * pairs a title string with an occupied string, as in otherInfo with otherOccupiedInfo.
     */
    public void setStorageInfo(long otherUsage, long appUsage, long total, String otherInfo,
                               String appUsageInfo, String videoUsageInfo,
                               String otherOccupiedInfo, String appOccupiedInfo, String videoOccupiedInfo,
                               String label) {
        this.segments.clear();
        this.total = total;
        this.label = label == null ? "" : label;
        // With total zero or negative the cleared list stays empty, so onDraw draws nothing when
        // it next runs.
        if (total <= 0) {
            return;
        }
        float osRatio = Math.min(otherUsage / (float) total, 1f);
        float remain = 1f - osRatio;
        // Capping app at the remainder keeps the first two ratios from summing past 1.
        float appRatio = Math.min(appUsage / (float) total, remain);
        int osColor = ContextCompat.getColor(getContext(), R.color.storage_orange);
        int appColor = ContextCompat.getColor(getContext(), R.color.red);
        int videoColor = ContextCompat.getColor(getContext(), R.color.storage_green);
        if (osRatio > 0) segments.add(new Segment(osRatio, osColor, otherInfo, otherOccupiedInfo));
        if (appRatio > 0) segments.add(new Segment(appRatio, appColor, appUsageInfo, appOccupiedInfo));
        float left = Math.max(remain - appRatio, 0f);
        if (left > 0f) segments.add(new Segment(left, videoColor, videoUsageInfo, videoOccupiedInfo));
        invalidate();
    }

    /**
     * Ratios are used as given, without clamping, and the entries are copied into this view's own
     * list.
     */
    public void setSegments(List<Segment> segments) {
        this.segments.clear();
        this.segments.addAll(segments);
        invalidate();
    }

    private void drawTrack(Canvas canvas, float left, float top, float width, float height, float inset) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is the spec size whatever the mode; height fits the bar, a 6 dp gap and a 10 dp
        // legend row. At density 2 with no padding: 32 + 12 + 20 = 64 px.
        int totalHeight = (int) Math.ceil(getPaddingTop() + barHeight + dpToPx(6) + dpToPx(10) + getPaddingBottom());
        setMeasuredDimension(width, totalHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || segments.isEmpty()) return;
        float top = getPaddingTop();
        float left = getPaddingLeft();
        float bottom = top + barHeight;
        canvas.save();
        drawTrack(canvas, left, top, w, barHeight, topGap);
        float x = left;
        for (Segment s : segments) {
            barPaint.setColor(s.color);
            // Segments are laid edge to edge from the left: on a 300 px bar, ratios 0.3, 0.1 and
            // 0.6 give 90, 30 and 180 px. Each piece is at least 1 px wide.
            float segW = w * s.ratio;
            if (segW < 1f) segW = 1f;
            float segRight = x + segW;
            canvas.drawRect(x, top, segRight, bottom, barPaint);
            x = segRight;
        }
        canvas.restore();
        float legendY = bottom + dpToPx(6);
        float dotSize = dpToPx(10);
        float spacing = dpToPx(6);
        float startX = left;
        // One legend entry per segment, in one row without wrapping: a 10 dp swatch, 6 dp of
        // space, "title value", then 16 dp before the next entry.
        for (int i = 0; i < segments.size(); i++) {
            Segment s = segments.get(i);
            barPaint.setColor(s.color);
            float cx = startX;
            float cy = legendY;
            float rightLegend = cx + dotSize;
            float bottomLegend = cy + dotSize;
            canvas.drawRoundRect(cx, cy, rightLegend, bottomLegend, dpToPx(2), dpToPx(2), barPaint);
            String valueText = s.title + " " + s.value;
            valuePaint.setColor(ContextCompat.getColor(getContext(), R.color.gray_overlay));
            canvas.drawText(valueText, rightLegend + spacing, bottomLegend - dpToPx(2), valuePaint);
            startX = rightLegend + spacing + valuePaint.measureText(valueText) + dpToPx(16);
        }

        if (label != null && !label.isEmpty()) {
            valuePaint.setColor(ContextCompat.getColor(getContext(), R.color.gray_overlay));
            // Right-aligned at the content's right edge on the legend baseline; alignment goes
            // back to LEFT because the same paint draws the legend text.
            valuePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label, left + w, legendY + dotSize - dpToPx(2), valuePaint);
            valuePaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * One bar piece: ratio is the fraction of the padded width, color its fill, and title and
     * value the two halves of its legend text.
     */
    public static class Segment {
        public float ratio;
        public int color;
        public String title;
        public String value;

        public Segment(float ratio, int color, String title, String value) {
            this.ratio = ratio;
            this.color = color;
            this.title = title;
            this.value = value;
        }
    }
}
