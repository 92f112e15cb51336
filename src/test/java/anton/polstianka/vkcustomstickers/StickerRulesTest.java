/*
 * Checks VKStorage directly and through the screens. Its list methods are checked for which rows
 * they keep and which keys they replace. The keyboard's add, delete and reorder are checked
 * against both Application.itemsIds and the stored titles. The rule that the last set on the
 * keyboard cannot be taken off is checked through the list's switches, the remove button in my
 * stickers and the toggle on a set's screen. Storage writes land later than itemsIds, so stored
 * titles are polled with waitFor while itemsIds is often asserted at once.
 */
package anton.polstianka.vkcustomstickers;

import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import anton.polstianka.vkcustomstickers.fragments.MyStickersFragment;
import anton.polstianka.vkcustomstickers.fragments.StickersFragment;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.StickerObject;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static anton.polstianka.vkcustomstickers.MyStickersTest.CATS;
import static anton.polstianka.vkcustomstickers.MyStickersTest.DOGS;
import static anton.polstianka.vkcustomstickers.MyStickersTest.keyboard;
import static anton.polstianka.vkcustomstickers.MyStickersTest.stored;
import static anton.polstianka.vkcustomstickers.StickerSetsTest.ALBUMS;
import static anton.polstianka.vkcustomstickers.StickerSetsTest.child;
import static anton.polstianka.vkcustomstickers.StickerSetsTest.find;
import static anton.polstianka.vkcustomstickers.StickerSetsTest.setsList;
import static anton.polstianka.vkcustomstickers.StickerSetsTest.tapRow;
import static org.junit.Assert.assertEquals;

/**
 * Rules the sticker sets, a set's screen and my stickers rest on: what VKStorage's lists keep and replace, the keyboard's order and
 * its default set, and "never the last set" in the list's switches, in "my stickers" and on a set's
 * screen.
 */
public class StickerRulesTest extends AppTestBase {

    /**
     * A third album besides the shared CATS and DOGS; its owner and album ids joined by an
     * underscore give SMILES_ID.
     */
    static final ItemObject SMILES = ItemObject.newInstance(-125257335, 250001, 3, "Смайлы", "", "", 3);
    static final String CATS_ID = "-67887231_240001", SMILES_ID = "-125257335_250001";

    @Test
    public void listsKeepWhatTheScreensCanShowAndReplaceOnlyTheirOwnRows() throws Exception {
        VKStorage storage = VKStorage.getInstance();
        // DOGS is given a size of 50 here, and setList returning one row means one of the two
        // albums is left out.
        JSONArray albums = new JSONArray().put(new JSONObject(String.valueOf(CATS))).put(new JSONObject(String.valueOf(DOGS)).put("size", 50));
        assertEquals(1, storage.setList("stickers", albums, VKStorage.TYPE_ITEM).size());
        // a small photo has no photo_130: its row is skipped, the rows after it are kept
        JSONArray stickers = new JSONArray().put(new JSONObject().put("text", "http://host/0.png").put("id", 1).put("owner_id", -1));
        // Four rows with a photo_130 follow; only the plain caption is dropped, as the png list
        // checked below shows.
        for (String text : new String[]{"http://host/1.png", "doc-1_2", "vk.com/3", "подпись"})
            stickers.put(new JSONObject().put("text", text).put("photo_130", "t").put("id", 1).put("owner_id", -1));
        // Runs setList on a worker thread under inTime, so a call that never returns fails the
        // test after 20 s instead of hanging it.
        assertEquals(3, inTime(() -> storage.setList("Stickers-1_1", stickers, VKStorage.TYPE_STICKER)).size());
        storage.setList("dialogs", new JSONArray("[1002,2000000001,-200100]"), VKStorage.TYPE_ID);

        // Replacing the stickers list must leave the rows stored under the other sticker key and
        // the dialogs id list untouched, which the next asserts check.
        storage.setList("stickers", new JSONArray().put(new JSONObject(String.valueOf(SMILES))), VKStorage.TYPE_ITEM);
        assertEquals(Arrays.asList("Смайлы"), names(storage.getList("stickers", VKStorage.TYPE_ITEM)));
        List<String> pngs = new ArrayList<>();
        for (Object sticker : storage.getList("Stickers-1_1", VKStorage.TYPE_STICKER))
            pngs.add(((StickerObject) sticker).png);
        assertEquals(Arrays.asList("http://host/1.png", "doc-1_2", "vk.com/3"), pngs);
        assertEquals(Arrays.asList(1002, 2000000001, -200100), storage.getList("dialogs", VKStorage.TYPE_ID));

        keyboard(CATS);
        // clearList empties the cached lists but not the keyboard's stored sets.
        storage.clearList();
        assertEquals(Arrays.asList("Котики"), stored());
        assertEquals(0, storage.getList("stickers", VKStorage.TYPE_ITEM).size() + storage.getList("Stickers-1_1", VKStorage.TYPE_STICKER).size()
                + storage.getList("dialogs", VKStorage.TYPE_ID).size());
    }

    @Test
    public void theKeyboardKeepsItsOrderAndIsNeverEmpty() {
        VKStorage storage = VKStorage.getInstance();
        // With nothing stored, the keyboard starts with the one default set.
        assertEquals(Arrays.asList("Великие умы"), names(storage.getKeyBoard()));
        keyboard(CATS, DOGS);
        storage.addKeyboard(SMILES);
        // addKeyboard appends at the end; the stored titles change later, hence waitFor.
        waitFor("the set added last", () -> stored().equals(Arrays.asList("Котики", "Собачки", "Смайлы")));
        storage.deleteKeyboard(CATS_ID);
        waitFor("the set taken off", () -> stored().equals(Arrays.asList("Собачки", "Смайлы")));
        // setKeyboard applies the given order to Application.itemsIds at once, while the stored
        // titles only catch up later.
        storage.setKeyboard(new ArrayList<>(Arrays.asList(SMILES, DOGS)));
        assertEquals(Arrays.asList(SMILES_ID, "-67887231_240002"), Application.itemsIds);
        waitFor("the new order", () -> stored().equals(Arrays.asList("Смайлы", "Собачки")));
    }

    @Test
    public void theLastSetIsNeverTakenOff() {
        StartActivity activity = startApp().get();
        RecyclerView list = setsList(activity);
        waitFor("the albums", () -> titles(list).equals(ALBUMS));
        waitFor("the default set on", () -> switchOf(list, "Великие умы").isChecked());
        // Flipping the only set that is on must show the toast and turn its switch back on,
        // leaving itemsIds with just that id.
        flip(list, "Великие умы");
        assertEquals("Нельзя убрать последний набор", ShadowToast.getTextOfLatestToast());
        waitFor("its switch back on", () -> switchOf(list, "Великие умы").isChecked());
        assertEquals(Arrays.asList("-125496586_234460485"), Application.itemsIds);

        // Turning on a set while only the default is on replaces the default rather than adding to
        // it, as the single stored title shows.
        flip(list, "Котики");
        waitFor("one set on", () -> stored().equals(Arrays.asList("Котики")) && Application.itemsIds.equals(Arrays.asList(CATS_ID)));
        flip(list, "Смайлы");
        waitFor("two sets on", () -> stored().equals(Arrays.asList("Котики", "Смайлы")) && Application.itemsIds.equals(Arrays.asList(CATS_ID, SMILES_ID)));
        flip(list, "Котики");
        waitFor("one taken off", () -> stored().equals(Arrays.asList("Смайлы")) && Application.itemsIds.equals(Arrays.asList(SMILES_ID)));

        RecyclerView mine = (RecyclerView) child(activity, MyStickersFragment.class).getView();
        waitFor("my last set", () -> titles(mine).equals(Arrays.asList("Смайлы")) && !mine.hasPendingAdapterUpdates());
        // In my stickers the last set's remove button is hidden, yet a direct click must still
        // leave itemsIds unchanged; the adapter being swapped shows the list was saved again with
        // the same set.
        View remove = mine.getChildAt(0).findViewById(R.id.item_remove);
        assertEquals(View.GONE, remove.getVisibility());
        RecyclerView.Adapter before = mine.getAdapter();
        remove.performClick();
        assertEquals(Arrays.asList(SMILES_ID), Application.itemsIds);
        waitFor("the list saved", () -> mine.getAdapter() != before);
        assertEquals(Arrays.asList("Смайлы"), stored());

        tapRow(mine, 0);
        waitFor("its screen", () -> top(activity) instanceof StickersFragment && top(activity).getView() != null);
        ShadowToast.reset();
        // On the set's screen the first action button is the toggle; for the last set it gives the
        // same toast and leaves itemsIds as it was.
        find(top(activity).getView(), ActionMenuItemView.class).performClick();
        assertEquals("Нельзя убрать последний набор", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(SMILES_ID), Application.itemsIds);
    }

    /** A finger's tap on the row's switch, once the list has laid out its last change. */
    static void flip(RecyclerView list, String title) {
        // No pending updates and no layout request mean the row views match titles(list) before
        // the switch is looked up by index.
        waitFor("the list laid out", () -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
        switchOf(list, title).performClick();
    }

    static SwitchCompat switchOf(RecyclerView list, String title) {
        // Uses the title's index in titles(list) as a child index, so titles must list the
        // laid-out children in their order.
        return find(list.getChildAt(titles(list).indexOf(title)), SwitchCompat.class);
    }

    /** The call's result, from a worker thread; fails if it has not returned within 20 s. */
    static <T> T inTime(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        // A daemon thread cannot keep the JVM alive if the call is still stuck after the timeout.
        thread.setDaemon(true);
        thread.start();
        // Throws TimeoutException after 20 s, or ExecutionException wrapping whatever the call
        // threw.
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * Collects each item's title in order; an element that is not an ItemObject throws
     * ClassCastException.
     */
    static List<String> names(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object item : items)
            titles.add(((ItemObject) item).title);
        return titles;
    }
}
