/*
 * Edge-swipe-to-close container. Both touch callbacks feed one state machine, handleTouch, whose
 * fields startX, startY, tracking and dragging persist across the events of one gesture. A down
 * near the left edge arms it, and enough rightward movement turns it into a drag that moves the
 * content. The up or cancel then runs release. Nothing happens until setContent has been called.
 */
package anton.polstianka.vkcustomstickers.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import anton.polstianka.vkcustomstickers.UI;

/**
 * Holds one content view. A horizontal drag that starts at the left edge moves the content
 * with the finger; released past a third of the width it slides away and onCloseScreen is
 * called, otherwise it slides back.
 */
public class SwipeBackView extends FrameLayout {

    private View content;
    private OnSwipeListener listener;
    private float startX, startY;
    private boolean tracking, dragging;

    public SwipeBackView(Context context) {
        super(context);
    }

    public void setContent(View view, OnSwipeListener onSwipeListener) {
        removeAllViews();
        content = view;
        listener = onSwipeListener;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts, intercepting takes the rest of the gesture away from the child
        // views.
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning tracking claims an edge down that no child consumed, so later moves still
        // arrive here.
        return handleTouch(ev) || tracking;
    }

    /**
     * Returns true while the drag is ours.
     */
    private boolean handleTouch(MotionEvent ev) {
        if (content == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                // Only a down within 24dp of the left edge can become a swipe.
                tracking = startX <= UI.dp(24);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - startX;
                // Rightward motion must pass touch slop and beat vertical motion; dx 30 with dy 40
                // stays undecided and is checked again on the next move.
                if (tracking && !dragging && dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(ev.getY() - startY)) {
                    dragging = true;
                    // Keeps ancestors, such as a scrolling list, from intercepting the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) content.setTranslationX(Math.max(0, dx));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Closes only on UP past a third of the width: on a 900px view 301px closes, 300px
                // slides back; CANCEL always slides back.
                if (dragging) release(ev.getActionMasked() == MotionEvent.ACTION_UP && content.getTranslationX() > getWidth() / 3f);
                tracking = false;
                dragging = false;
                return false;
        }
        return dragging;
    }

    private void release(final boolean close) {
        // Animates from the current offset to the full width or back to 0; onCloseScreen runs only
        // after a closing animation ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(content, "translationX", content.getTranslationX(), close ? getWidth() : 0);
        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (close) listener.onCloseScreen();
            }
        });
        animator.start();
    }

    public interface OnSwipeListener {
        void onCloseScreen();
    }
}
