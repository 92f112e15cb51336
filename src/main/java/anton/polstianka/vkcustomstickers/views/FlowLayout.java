package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit or
 * the previous one has breakAfter set. Each child's params give the gap to its right and below.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, nothing wraps; only breakAfter starts a new line.
        int maxLine = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, lineSpacing = 0, width = 0;
        boolean newLine = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no room. onLayout skips the same ones, so the positions stay in
            // step.
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A child's own horizontalSpacing counts toward the fit. With maxLine 600, two
            // 300-wide children with spacing 6 wrap, since 306 + 300 > 600. The x > 0 test puts a
            // child wider than the line alone on its line.
            if (newLine || (x > 0 && x + child.getMeasuredWidth() > maxLine)) {
                // The next line starts below the tallest child plus the largest vertical spacing
                // of the line.
                y += lineHeight + lineSpacing;
                x = 0;
                lineHeight = 0;
                lineSpacing = 0;
            }
            lp.x = x;
            lp.y = y;
            // The width leaves out the spacing after the last child of a line.
            width = Math.max(width, x + child.getMeasuredWidth());
            x += child.getMeasuredWidth() + lp.horizontalSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            lineSpacing = Math.max(lineSpacing, lp.verticalSpacing);
            // breakAfter affects the next visible child, not this one.
            newLine = lp.breakAfter;
        }
        // The height leaves out the last line's vertical spacing.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Uses the positions that the last onMeasure stored.
            int left = getPaddingLeft() + lp.x, top = getPaddingTop() + lp.y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * width and height as in ViewGroup.LayoutParams (wrap content until set). floating is carried
     * over from the thumb; ComposePhotos lays out plain rows, so it does not change the layout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int horizontalSpacing, verticalSpacing;
        public boolean breakAfter, floating;
        /**
         * Written only by onMeasure.
         */
        private int x, y;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }
}
