package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.widget.TextView;

/**
 * TextView for message HTML: when the spans of the text break measuring (IndexOutOfBoundsException
 * inside the layout), the text is shown plain instead of crashing the list.
 */
public class FixedTextView extends TextView {

    public FixedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            // toString() drops the spans. If the plain text still throws, the exception is not
            // caught this time.
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
