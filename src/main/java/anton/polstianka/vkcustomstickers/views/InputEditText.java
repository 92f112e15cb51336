/*
 * Watches every global layout of its window while attached and compares the visible frame with the
 * root view's height to tell whether the soft keyboard is shown. Only changes of that state reach
 * the listeners, each one getting a display or hidden call.
 */
package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * EditText that tells its listeners when the soft keyboard opens or closes. The keyboard counts
 * as visible while the window's visible frame is more than a quarter shorter than its root view.
 */
public class InputEditText extends EditText {

    private ArrayList<OnSoftKeyboardListener> listeners = new ArrayList<>();
    /**
     * Last state reported; it starts false, so a keyboard already open at attach is reported on
     * the first layout.
     */
    private boolean keyboardVisible;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean visible = isSoftKeyboardVisible();
            // Layouts that leave the state as it was are ignored, so listeners get one call per
            // change.
            if (visible == keyboardVisible) return;
            keyboardVisible = visible;
            for (OnSoftKeyboardListener listener : listeners) {
                if (visible) listener.onSoftKeyboardDisplay();
                else listener.onSoftKeyboardHidden();
            }
        }
    };

    public InputEditText(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout listener is held only while attached; removing it on detach keeps the tree
        // from calling a detached view.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    public boolean isSoftKeyboardVisible() {
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        int rootHeight = getRootView().getHeight();
        // E.g. root 2000 px and frame 1200 px: 800 > 500, visible; frame 1900 px: 100 > 500 fails,
        // hidden.
        return rootHeight - frame.height() > rootHeight / 4;
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Listeners are never removed and a duplicate is kept, so adding one twice means two calls per
     * change.
     */
    public void addOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        listeners.add(listener);
    }

    public interface OnSoftKeyboardListener {
        void onSoftKeyboardDisplay();

        void onSoftKeyboardHidden();
    }
}
