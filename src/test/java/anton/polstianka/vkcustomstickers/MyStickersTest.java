package anton.polstianka.vkcustomstickers;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import anton.polstianka.vkcustomstickers.fragments.MyStickersFragment;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static anton.polstianka.vkcustomstickers.StickerSetsTest.child;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * My stickers: a long-press drag reorders the sets and the order is stored; the remove button
 * takes a set off the keyboard, and the last set keeps no remove button.
 */
public class MyStickersTest extends AppTestBase {

    static final ItemObject CATS = ItemObject.newInstance(-67887231, 240001, 3, "Котики", "", "", 1),
            DOGS = ItemObject.newInstance(-67887231, 240002, 2, "Собачки", "", "", 2);

    @Test
    public void aDragReordersAndARemoveTakesASetOff() {
        // The sets are stored before startApp, so the app reads them at start.
        keyboard(CATS, DOGS, StickerRulesTest.SMILES);
        StartActivity activity = startApp().get();
        RecyclerView list = (RecyclerView) child(activity, MyStickersFragment.class).getView();
        waitFor("my sets", () -> titles(list).equals(Arrays.asList("Котики", "Собачки", "Смайлы")));

        // Row 0 is dragged down two rows and lands last.
        drag(list, 0, 2);
        waitFor("the new order stored", () -> stored().equals(Arrays.asList("Собачки", "Смайлы", "Котики")));
        // The adapter must have no pending updates, so getChildAt matches the new order before the
        // next drag.
        waitFor("the new order shown", () -> titles(list).equals(Arrays.asList("Собачки", "Смайлы", "Котики")) && !list.hasPendingAdapterUpdates());
        // Row 1 is dragged up one row and lands first.
        drag(list, 1, -1);
        waitFor("the next drag stored", () -> stored().equals(Arrays.asList("Смайлы", "Собачки", "Котики")));
        waitFor("the next drag shown", () -> titles(list).equals(Arrays.asList("Смайлы", "Собачки", "Котики")) && !list.hasPendingAdapterUpdates());

        list.getChildAt(0).findViewById(R.id.item_remove).performClick();
        waitFor("a set taken off", () -> titles(list).equals(Arrays.asList("Собачки", "Котики")));
        list.getChildAt(1).findViewById(R.id.item_remove).performClick();
        waitFor("the set taken off", () -> stored().equals(Arrays.asList("Собачки")));
        // After the remove, the ids in use are only the one of the remaining set, written as owner
        // id and set id joined by "_".
        assertEquals(Arrays.asList("-67887231_240002"), Application.itemsIds);
        waitFor("the last set shown", () -> titles(list).equals(Arrays.asList("Собачки")));
        // The only set left shows no remove button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_remove).getVisibility());
    }

    /** A long press on the row, a drag by this many rows, and the finger lifted. */
    private static void drag(RecyclerView list, int position, int rows) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // The drag overshoots by 10 px past whole rows, in the drag's direction, moving 10 px per
        // step. With 100 px rows: rows 2 gives end 210 in 21 steps, and rows -1 gives end -110 in
        // 11 steps.
        int end = rows * row.getHeight() + Integer.signum(rows) * 10, steps = Math.abs(end) / 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second passes the long-press timeout, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= steps; i++) {
            // Integer arithmetic; at the last step i equals steps, so the finger reaches end
            // exactly.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + end * i / steps, 0));
            // lifted right after the last move: held past the list's top edge, the list would scroll on
            if (i < steps)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + end, 0));
    }

    /** Puts the sets on the keyboard as the app stores them, before the app starts. */
    static void keyboard(ItemObject... items) {
        VKStorage.getInstance().setKeyboard(new ArrayList<>(Arrays.asList(items)));
        // setKeyboard stores through VKStorage's queue, so this waits until every set is stored.
        waitFor("the keyboard stored", () -> stored().size() == items.length);
    }

    /** The stored keyboard's titles, read once VKStorage's queue has run what was posted to it. */
    static List<String> stored() {
        // Reading before the queue has run would return the old list.
        storageIdle();
        List<String> titles = new ArrayList<>();
        for (Object item : VKStorage.getInstance().getList("keyboard", VKStorage.TYPE_ITEM))
            titles.add(((ItemObject) item).title);
        return titles;
    }
}
