/*
 * Drawee view measured square: onMeasure feeds the width spec in as the height spec too.
 */
package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * SimpleDraweeView whose height always equals its width.
 */
public class SquareImageView extends SimpleDraweeView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact 120px width spec gives 120x120; the parent's height spec is dropped.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
