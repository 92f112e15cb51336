package anton.polstianka.vkcustomstickers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Screen sizes and small view helpers.
 */
public class UI {

    /**
     * Set by StartActivity when it draws under the status bar; 0 otherwise.
     */
    public static int statusBarHeight = 0;

    /**
     * Rounds to the nearest pixel, so dp(3) at density 1.5 gives round(4.5) = 5.
     */
    public static int dp(float value) {
        return Math.round(value * Application.context.getResources().getDisplayMetrics().density);
    }

    /**
     * Thumb sizes from ComposePhotos are screen pixels already (it lays out from
     * getMaxThumbsWidth), so they pass as they are and a full-width thumb stays equal to it.
     */
    public static int px(int value) {
        return value;
    }

    /**
     * A short toast; callable from any thread.
     */
    public static void msg(final String text) {
        // A Toast has to be made on a Looper thread, so the call is posted there whatever thread
        // calls msg.
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Application.context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scrolls the least distance that shows the whole view.
     */
    public static void focusOnView(HorizontalScrollView scrollView, View view) {
        int x = scrollView.getScrollX(), width = scrollView.getWidth();
        // If the view is wider than the scroll view, its left edge wins. Example: scrollX 100,
        // width 300, view at 350..450 scrolls to 450 - 300 = 150.
        if (view.getLeft() < x)
            scrollView.smoothScrollTo(view.getLeft(), 0);
        else if (view.getRight() > x + width)
            scrollView.smoothScrollTo(view.getRight() - width, 0);
    }

    /**
     * The light grey multiplied over thumb backgrounds.
     */
    public static int getFilterColor() {
        return 0xffe0e0e0;
    }

    /**
     * Tints the text cursor of editText. Android Q and later use the public cursor API; earlier
     * versions go through TextView's hidden fields. Any failure on the way leaves the cursor as it
     * was.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Drawable cursor = editText.getTextCursorDrawable();
                if (cursor != null) {
                    // mutate() keeps the tint off other EditTexts that share this drawable's
                    // state.
                    cursor.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    editText.setTextCursorDrawable(cursor);
                }
                return;
            }
            // The cursor's resource id, read from TextView's own field, gives a fresh drawable to
            // tint.
            Field res = TextView.class.getDeclaredField("mCursorDrawableRes");
            res.setAccessible(true);
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), res.getInt(editText)).mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            Field cursorField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorField.setAccessible(true);
            // Both slots of the editor's cursor array get the same tinted drawable.
            cursorField.set(editor, new Drawable[]{drawable, drawable});
        } catch (Throwable ignored) {
        }
    }
}
