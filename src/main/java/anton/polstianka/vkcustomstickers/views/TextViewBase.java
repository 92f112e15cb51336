package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.UI;

/**
 * TextView with an icon on the left of its text (the like counter).
 */
public class TextViewBase extends TextView {

    public TextViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablePadding(UI.dp(4));
    }

    public void setLeftDrawable(Drawable drawable) {
        // Intrinsic bounds size the icon by itself; the nulls clear any top, right or bottom icon.
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
}
