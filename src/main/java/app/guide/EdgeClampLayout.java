/*
 * Runs RelativeLayout's normal layout, then moves each child that is not GONE so that it lies
 * inside this layout's measured bounds. A child that spills past the left or top edge is pushed
 * right or down. One that spills past the right or bottom edge is pulled back in. The child's size
 * is kept.
 */
package app.guide;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class EdgeClampLayout extends RelativeLayout {

    public EdgeClampLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int n = getChildCount();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            int dx = 0;
            // Left overflow is checked first. A child wider than the layout is aligned to the left
            // edge: left -30 and right 700 with w 600 give dx 30.
            if (child.getLeft() < 0) {
                dx = -child.getLeft();
            } else if (child.getRight() > w) {
                dx = w - child.getRight();
            }

            // WRAP_CONTENT and MATCH_PARENT are non-positive constants, so those children fall
            // back to their measured width. Only an explicit pixel width is used as given.
            int cw = child.getLayoutParams().width;
            if (cw <= 0) {
                cw = child.getMeasuredWidth();
            }

            int ch = child.getLayoutParams().height;
            if (ch <= 0) {
                ch = child.getMeasuredHeight();
            }

            // Tested with the height the child is laid out with below: RelativeLayout may have cut
            // its bounds to what fits.
            int dy = 0;
            if (child.getTop() < 0) {
                dy = -child.getTop();
            } else if (child.getTop() + ch > h) {
                dy = h - child.getTop() - ch;
            }

            // The second layout call overrides the position RelativeLayout just assigned. The
            // right and bottom edges are rebuilt from the chosen size plus the shift.
            child.layout(child.getLeft() + dx, child.getTop() + dy, child.getLeft() + cw + dx, child.getTop() + ch + dy);
        }
    }
}
