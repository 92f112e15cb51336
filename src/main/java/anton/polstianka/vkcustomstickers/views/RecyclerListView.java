/*
 * Maps taps and long presses to the row under the finger by feeding each touch the list intercepts
 * into a GestureDetector, through an item touch listener that always returns false, so scrolling
 * and child touches go on as usual. onDown stores the row in currentChild, and onSingleTapUp and
 * onLongPress read it. A delayed click is held in clickRunnable with its row in clickChild, so at
 * most one click is pending at a time.
 */
package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import anton.polstianka.vkcustomstickers.adapters.OwnersAdapter;

/**
 * RecyclerView with row click and long-click listeners. A tap is reported with the row's adapter
 * position; without instant click it is posted after the pressed-state time, so the row shows as
 * pressed first and cancelClickRunnables can still drop it.
 */
public class RecyclerListView extends RecyclerView {

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private boolean instantClick;
    /**
     * currentChild is replaced on each touch down; clickChild is the row of the pending delayed
     * click, unpressed by cancelClickRunnables.
     */
    private View currentChild, clickChild;
    private Runnable clickRunnable;

    public RecyclerListView(Context context) {
        super(context);
        init();
    }

    public RecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // null when the touch lands between or below rows.
                currentChild = findChildViewUnder(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final View child = currentChild;
                // NO_POSITION when no row was hit or the row has no adapter position, e.g. while
                // it is being removed.
                final int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
                // false leaves the tap unreported when there is no row or no listener.
                if (position == NO_POSITION || onItemClickListener == null) return false;
                if (instantClick) {
                    onItemClickListener.onItemClick(child, position);
                } else {
                    // A second tap within the delay drops the first one's click and unpresses its
                    // row, so only the latest tap is reported.
                    cancelClickRunnables(true);
                    clickChild = child;
                    child.setPressed(true);
                    clickRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the call, so cancelClickRunnables from inside the
                            // listener does nothing.
                            clickRunnable = null;
                            child.setPressed(false);
                            // The listener is read again since it may have been cleared during the
                            // delay; the position is the one taken at tap time.
                            if (onItemClickListener != null) onItemClickListener.onItemClick(child, position);
                        }
                    };
                    // Delay is ViewConfiguration.getPressedStateDuration(), the time the row shows
                    // as pressed.
                    postDelayed(clickRunnable, ViewConfiguration.getPressedStateDuration());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = currentChild;
                int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
                if (position != NO_POSITION && onItemLongClickListener != null) {
                    // The listener's boolean result is not used here.
                    onItemLongClickListener.onItemLongClick(child, position);
                }
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // false means the list never takes the gesture; the detector only observes.
                return false;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /**
     * true: a tap calls the click listener at once instead of after the pressed-state delay.
     */
    public void setInstantClick(boolean value) {
        instantClick = value;
    }

    /**
     * Drops a posted click; uncheck also clears the pressed state of its row.
     */
    public void cancelClickRunnables(boolean uncheck) {
        if (clickRunnable != null) {
            removeCallbacks(clickRunnable);
            clickRunnable = null;
            // With uncheck false the row stays pressed.
            if (uncheck) clickChild.setPressed(false);
        }
    }

    /**
     * Filters the current adapter through its own search; only OwnersAdapter has one here.
     */
    public void search(String query) {
        // Any other adapter leaves the query unused.
        if (getAdapter() instanceof OwnersAdapter) ((OwnersAdapter) getAdapter()).search(query);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }
}
