package anton.polstianka.vkcustomstickers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.adapters.DialogsAdapter;
import anton.polstianka.vkcustomstickers.fragments.AppFragment;
import anton.polstianka.vkcustomstickers.fragments.ListFragment;
import anton.polstianka.vkcustomstickers.fragments.MainFragment;
import anton.polstianka.vkcustomstickers.vk.DialogObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chats tab: dialogs and topics listed by date; the "hide public chats" setting hides
 * the topics.
 */
@Config(qualifiers = "h1200dp")
public class ChatsTest extends AppTestBase {

    /**
     * With the setting at its default only the dialogs are listed. Once the switch is flipped, the
     * public topics join them, interleaved by date rather than appended.
     */
    @Test
    public void dialogsAndTopicsByDateAndTheSettingHidesTopics() throws Exception {
        login(new Intent());
        StartActivity activity = startApp().get();
        // Tab 2 is the chats list, so the first waits run against it.
        RecyclerView chats = tab(activity, 2);
        // hidden by default
        waitFor("the dialogs", () -> titles(chats).equals(Arrays.asList("Стикерный чат", "Олег Иванов", "Анна Смирнова",
                "Граффити-стикеры")));
        // a member's attachment in the group chat is labelled with the member's name
        assertEquals("Олег Иванов: Вложение", ((TextView) chats.getChildAt(0).findViewById(R.id.size)).getText().toString().trim());

        RecyclerView settings = tab(activity, 3);
        // Adapter position 5 of the settings list holds the switch this test flips. If a row is
        // added above it, this index must move with it.
        settings.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.switch_view).performClick();
        waitFor("dialogs and topics", () -> titles(chats).equals(Arrays.asList("Стикерный чат", "Олег Иванов",
                "Анна Смирнова", "Чат по стикерам", "Стикеры участников", "Вопросы и ответы", "Граффити-стикеры")));
    }

    // ---- shared by the tests of the chats and settings tabs ----

    /** Shows a tab of the main screen; the chats list (2) or the settings list (3). */
    static RecyclerView tab(StartActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position);
        // setCurrentItem only asks the pager to change page. The page's fragment and its view
        // appear later, so this waits before reading them.
        waitFor("tab " + position, () -> page(activity, position) != null);
        View view = page(activity, position).getView();
        // A page's root is either the list itself or a layout holding it under R.id.list.
        return view instanceof RecyclerView ? (RecyclerView) view : view.findViewById(R.id.list);
    }

    /**
     * Pages live in MainFragment's child fragment manager. Position 3 is the AppFragment; any
     * other position is the ListFragment whose "type" argument equals it. Pages without a view are
     * skipped, and null means none is shown yet.
     */
    private static Fragment page(StartActivity activity, int position) {
        for (Fragment main : activity.getSupportFragmentManager().getFragments())
            if (main instanceof MainFragment)
                for (Fragment page : main.getChildFragmentManager().getFragments())
                    if (page.getView() != null && (position == 3 ? page instanceof AppFragment
                            : page instanceof ListFragment && page.getArguments().getInt("type") == position))
                        return page;
        return null;
    }

    /** The position of the chat row with this title. */
    static int rowOf(RecyclerView chats, String title) {
        // This reads the adapter's items, not the laid-out rows, so rows scrolled out of view are
        // found too. A topic row matches on the topic's title and any other row on its owner's
        // name.
        List<DialogObject> items = ((DialogsAdapter) chats.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++)
            if (title.equals(items.get(i).topicObject == null ? items.get(i).ownerObject.name : items.get(i).topicObject.title))
                return i;
        throw new AssertionError("no chat " + title);
    }

    /** A finger on the row as RecyclerListView reads it: a tap, or held for a long press. */
    static void tapRow(RecyclerView list, int position, boolean hold) {
        // The row must be bound before its bounds can be read.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's centre, in the list's coordinates, because getLeft and getTop are relative to
        // the parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling a second passes the long-press timeout while the finger is down. Without hold no
        // time passes, so down and up read as a tap.
        if (hold)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The dialog shown last. */
    static AlertDialog dialog(String title) {
        // This waits for the latest dialog to be a showing AlertDialog with this exact title, so
        // an older dialog still on record never matches.
        waitFor("the dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Chooses an entry of the list in the dialog with this title. */
    static void choose(String title, int which) {
        // No item view is passed; the position and the id are both which.
        dialog(title).getListView().performItemClick(null, which, which);
    }

    /** Presses the dialog's positive button. */
    static void confirm(String title) {
        dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
