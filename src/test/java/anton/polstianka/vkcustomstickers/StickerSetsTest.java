/*
 * Drives the sticker-set list and a set's screen through the real fragments, finding them by
 * walking fragment managers and view trees. Each test starts the app and waits for the list's
 * titles. It then acts through synthetic touches, search queries, action-button clicks or a direct
 * refresh listener call. Results are read from the screens, from Application.itemsIds and from the
 * stored keyboard sets. The static helpers at the end are shared with the other sticker tests:
 * child and setsList locate pages of the main pager, tapRow and touch fake a finger tap, and find
 * searches the view tree.
 */
package anton.polstianka.vkcustomstickers;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import anton.polstianka.vkcustomstickers.adapters.ItemsAdapter;
import anton.polstianka.vkcustomstickers.fragments.ListFragment;
import anton.polstianka.vkcustomstickers.fragments.MainFragment;
import anton.polstianka.vkcustomstickers.fragments.MyStickersFragment;
import anton.polstianka.vkcustomstickers.fragments.StickersFragment;
import anton.polstianka.vkcustomstickers.fragments.ViewFragment;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker sets (logged out the three groups' albums, logged in the execute list, a search
 * filters them), and a set's screen (its stickers, the top-right button that puts it on
 * the keyboard, shown in "my stickers", and a sticker shown big on a long press).
 */
public class StickerSetsTest extends AppTestBase {

    /**
     * The titles shown with no login, in list order; tests compare against it and take row
     * positions from it with indexOf.
     */
    static final List<String> ALBUMS = Arrays.asList("Граффити", "Смайлы", "Котики", "Собачки", "Великие умы");

    @Test
    public void loggedOutTheGroupsAlbumsAndATypedSearchFiltersThem() {
        StartActivity activity = startApp().get();
        RecyclerView list = setsList(activity);
        waitFor("the albums", () -> titles(list).equals(ALBUMS));

        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        search.setIconified(false);
        // An uppercase query still matching one title shows the filter ignores case; an empty
        // query restores all five.
        search.setQuery("КОТ", false);
        waitFor("the filtered list", () -> titles(list).equals(Arrays.asList("Котики")));
        search.setQuery("", false);
        waitFor("the whole list again", () -> titles(list).equals(ALBUMS));

        // a further page's one new set is reported as one row inserted after the five
        ItemsAdapter adapter = (ItemsAdapter) list.getAdapter();
        List<String> changes = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) { changes.add("inserted " + start + "+" + count); }

            @Override
            public void onItemRangeChanged(int start, int count) { changes.add("changed " + start + "+" + count); }
        });
        ItemObject first = adapter.getItems().get(0);
        // The added page repeats the first item and brings one new one; only the new item may be
        // reported, as one insert at position 5, with no change events for the duplicate.
        adapter.addItems(new ArrayList<>(Arrays.asList(first, ItemObject.newInstance(-1, 1, 3, "Новый", first.thumb, "", 0))));
        assertEquals(Arrays.asList("inserted 5+1"), changes);
    }

    @Test
    public void loggedInTheExecuteList() throws Exception {
        StartActivity activity = startApp().get();
        RecyclerView list = setsList(activity);
        waitFor("the groups' albums", () -> titles(list).equals(ALBUMS));
        // a set tapped logged out asks for the login; once in, the list reloads in place of the old
        // and the tapped set opens
        tapRow(list, ALBUMS.indexOf("Собачки"));
        // Tapping a set while logged out starts the login for a result, and a copy of that intent
        // drives the login activity.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity login = login(new Intent(asked));
        // The list is already empty before the login result comes back.
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(activity).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Idling the main looper runs what receiveResult posted before the refresh state is
        // polled.
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // Requiring a count of exactly five as well shows the reloaded rows replaced the old ones
        // instead of being appended to them.
        waitFor("the execute list", () -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == ALBUMS.size()
                && titles(list).equals(ALBUMS));
        waitFor("the tapped set's screen", () -> top(activity) instanceof StickersFragment && top(activity).getView() != null
                && texts(top(activity).getView()).contains("Собачки"));
    }

    @Test
    public void aSetsStickersAndItsKeyboardButton() throws Exception {
        login(new Intent());
        StartActivity activity = startApp().get();
        RecyclerView list = setsList(activity);
        waitFor("the albums", () -> titles(list).equals(ALBUMS));
        tapRow(list, ALBUMS.indexOf("Граффити"));
        waitFor("the set's screen", () -> top(activity) instanceof StickersFragment && top(activity).getView() != null);
        View screen = top(activity).getView();
        GridView grid = screen.findViewById(R.id.gridView);
        // The grid's adapter is set later, so both a non-null adapter and the count are awaited.
        waitFor("its two stickers", () -> grid.getAdapter() != null && grid.getCount() == 2);
        assertTrue(texts(screen).contains("Граффити"));

        // The first action button found on the screen puts the set on the keyboard; the set then
        // shows in my stickers, in itemsIds and in the stored keyboard sets.
        find(screen, ActionMenuItemView.class).performClick();
        RecyclerView mine = (RecyclerView) child(activity, MyStickersFragment.class).getView();
        waitFor("my stickers to show it", () -> titles(mine).contains("Граффити"));
        assertTrue(Application.itemsIds.contains("-125496586_234460486"));
        assertTrue(MyStickersTest.stored().contains("Граффити"));

        // a long press shows the sticker big; a ready doc's by its image
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // The listener is called directly for position 0; the fragment it opens gets the sticker's
        // image address under the png key.
        waitFor("the sticker big", () -> top(activity) instanceof ViewFragment);
        assertTrue(top(activity).getArguments().getString("png").startsWith("http"));
    }

    @Test
    public void aRotationKeepsTheRowsAndAPullReplacesThem() throws Exception {
        // a set stored by an earlier run that the groups no longer have
        VKStorage.getInstance().setList("stickers", new JSONArray().put(new JSONObject().put("owner_id", -1).put("id", 1)
                .put("size", 2).put("title", "Старый набор").put("thumb_src", "").put("description", "").put("updated", 1)), VKStorage.TYPE_ITEM);
        ActivityController<StartActivity> app = startApp();
        // The stored set is not among the groups' albums, so seeing it before and after recreate
        // shows the rows come from storage and survive the activity being rebuilt.
        waitFor("the stored set", () -> titles(setsList(app.get())).equals(Arrays.asList("Старый набор")));
        app.recreate();
        RecyclerView list = setsList(app.get());
        waitFor("the stored set after the rotation", () -> titles(list).equals(Arrays.asList("Старый набор")));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // SwipeRefreshLayout keeps its listener in a private field, read by reflection so the
        // refresh starts as a pull would without a drag; this depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // After the refresh the old stored row is gone and the groups' albums take its place.
        waitFor("the groups' albums in its place", () -> !refresh.isRefreshing() && titles(list).equals(ALBUMS));
    }

    // ---- shared by the tests of the sticker screens ----

    /** A page of the main screen's pager. */
    static Fragment child(StartActivity activity, Class<?> type) {
        // Searches every MainFragment's child fragments. A page matches when it has the type and
        // either no arguments or a type of 0; getInt also gives 0 when the key is absent. This
        // skips pages of the same class that were set up with another type.
        for (Fragment main : activity.getSupportFragmentManager().getFragments())
            if (main instanceof MainFragment)
                for (Fragment page : main.getChildFragmentManager().getFragments())
                    if (type.isInstance(page) && (page.getArguments() == null || page.getArguments().getInt("type") == 0))
                        return page;
        // Failing here with the class name makes a missing page an assertion failure rather than a
        // null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView setsList(StartActivity activity) {
        // getView is null until the ListFragment page has created its view, and this would then
        // throw.
        return child(activity, ListFragment.class).getView().findViewById(R.id.list);
    }

    /** A finger's tap on the row, as RecyclerListView reads it. */
    static void tapRow(RecyclerView list, int position) {
        // A row not yet bound has no view holder, so the wait covers both pending updates and the
        // holder.
        waitFor("row " + position, () -> !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // A down and an up at the same point with no movement reads as a tap, not a scroll.
        touch(list, MotionEvent.ACTION_DOWN, row, 0);
        touch(list, MotionEvent.ACTION_UP, row, 0);
    }

    /** A touch event at the middle of the row, moved down by dy. */
    static void touch(RecyclerView list, int action, View row, float dy) {
        // getLeft and getTop are relative to the list, so the point is the row's middle in the
        // list's own coordinates; dy shifts it down.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getLeft() + row.getWidth() / 2f,
                row.getTop() + row.getHeight() / 2f + dy, 0));
    }

    /**
     * A pre-order depth-first search that returns the view itself if it matches, else the first
     * match among its children in order, or null; a null view gives null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
