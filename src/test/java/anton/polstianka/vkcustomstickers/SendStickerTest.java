/*
 * Exercises sending a sticker from the app and two upload edge cases. The main test opens a set's
 * StickersFragment, taps a sticker to reach SendFragment, taps rows with touch events, and reads
 * each target's newest message through messages.getHistory to check it carries a graffiti doc the
 * user owns. Row 0 asks for a page link in a dialog: a known name resolves and sends, an unknown
 * one shows a toast. The other tests drive VKUpload and VKUploadGraffiti directly: a failing
 * docs.save must still hide progress, and a cleared listener must not be called.
 */
package anton.polstianka.vkcustomstickers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import anton.polstianka.vkcustomstickers.adapters.OwnersAdapter;
import anton.polstianka.vkcustomstickers.fragments.SendFragment;
import anton.polstianka.vkcustomstickers.fragments.StickersFragment;
import anton.polstianka.vkcustomstickers.views.RecyclerListView;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKParams;
import anton.polstianka.vkcustomstickers.vk.VKUpload;
import anton.polstianka.vkcustomstickers.vk.VKUploadGraffiti;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a sticker from the app: a set's screen opens SendFragment, a dialog row sends the
 * sticker as a new graffiti doc, and a pasted page link resolves and sends.
 */
public class SendStickerTest extends AppTestBase {

    @Test
    public void stickerReachesTheChosenDialogAndALinkedPage() throws Exception {
        login(new Intent());
        StartActivity activity = startApp().get();
        // Opened directly through onFragmentOpen with a set of 3 stickers, skipping the navigation
        // to it.
        activity.onFragmentOpen(StickersFragment.newInstance(ItemObject.newInstance(-125257335, 250001, 3, "Смайлы", "", "", 0)));
        waitFor("the set's stickers", () -> top(activity) instanceof StickersFragment && grid(activity).getCount() == 3);

        RecyclerListView list = openSend(activity);
        // Row 0 opens the link prompt read below, not a send.
        tapRow(list, 0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) prompt.findViewById(R.id.size)).getEditText().setText("https://vk.com/masha");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen returns to the set once the send ends; the page "masha" must resolve to peer
        // 1004.
        waitFor("the screen to close", () -> top(activity) instanceof StickersFragment);
        assertGraffiti(1004);

        list = openSend(activity);
        // Found by peer id rather than position, since row order follows the loaded dialogs.
        tapRow(list, rowOf(list, 1002));
        waitFor("the screen to close", () -> top(activity) instanceof StickersFragment);
        assertGraffiti(1002);

        // a link to no page says so
        tapRow(openSend(activity), 0);
        AlertDialog wrong = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) wrong.findViewById(R.id.size)).getEditText().setText("https://vk.com/nobody");
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the toast", () -> "Не удалось открыть ссылку".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFailedDocsSaveEndsTheSend() throws Exception {
        login(new Intent());
        // The server fails docs.save, so the upload cannot produce a doc id.
        server.failing.add("docs.save");
        // A one-element array lets the anonymous listener set a flag the lambda below reads.
        boolean[] hidden = {false};
        VKUpload.getInstance().send(sticker(), "", new ArrayList<>(Arrays.asList(1002)), new VKUpload.OnSendSticker() {
            public void onCaptcha(String sid, String key) {
            }

            public void onShowProgress() {
            }

            public void onHideProgress() {
                hidden[0] = true;
            }

            // A doc id here would mean the failed save was ignored.
            public void onResultDocId(String docID) {
                fail("no doc was saved");
            }
        }, false);
        // Ends only if onHideProgress ran after the failure.
        waitFor("the progress to hide", () -> hidden[0]);
    }

    @Test
    public void aGraffitiWhoseListenerWasClearedIsDropped() throws Exception {
        login(new Intent());
        VKUploadGraffiti graffiti = new VKUploadGraffiti();
        graffiti.onGraffitiUploadListener = result -> fail("the listener was cleared");
        // Snapshot of threads before the upload, so the ones it starts can be told apart
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        graffiti.upload(sticker());
        // Joins each new thread with a default "Thread-" name, up to 20 seconds each, so the
        // background work is done before the listener is cleared.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
                thread.join(20000);
        graffiti.onGraffitiUploadListener = null; // the caller has left before the result is shown
        // Running the main looper now delivers what the upload posted; with the listener null,
        // fail must not be reached.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sticker picture on the device; the stand-in takes any bytes as a picture. */
    static String sticker() throws Exception {
        // A one-byte temporary file is enough for the upload paths these tests drive.
        File file = File.createTempFile("sticker", ".png");
        Files.write(file.toPath(), new byte[]{1});
        return file.getPath();
    }

    static GridView grid(StartActivity activity) {
        return top(activity).getView().findViewById(R.id.gridView);
    }

    /** Taps the set's first sticker and waits for SendFragment's dialogs from the server. */
    static RecyclerListView openSend(StartActivity activity) {
        GridView grid = grid(activity);
        // Taps the set's first sticker, which opens SendFragment.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor("SendFragment", () -> top(activity) instanceof SendFragment && top(activity).getView() != null);
        RecyclerListView list = top(activity).getView().findViewById(R.id.list);
        waitFor("the dialogs", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4);
        return list;
    }

    static int rowOf(RecyclerListView list, int peer) {
        // A linear scan by peer id; no match fails the test with an AssertionError.
        ArrayList<OwnerObject> items = ((OwnersAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).id == peer)
                return i;
        throw new AssertionError("no row for " + peer);
    }

    /** A finger's tap on the row, as RecyclerListView reads it. */
    static void tapRow(RecyclerListView list, int position) {
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart with no idling between, read as a tap, unlike ChatsTest.tapRow
        // which can hold for a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The peer's newest message holds a graffiti doc the user has just uploaded and saved. */
    static void assertGraffiti(int peer) throws Exception {
        // count 1 makes the first history item the newest message; its first attachment must be
        // the doc.
        JSONObject doc = lastMessage(peer).getJSONArray("attachments").getJSONObject(0).getJSONObject("doc");
        assertEquals(VK.userId, doc.getInt("owner_id"));
        assertTrue(doc.getString("url").contains("/file/"));
        assertTrue(doc.getJSONObject("preview").has("graffiti"));
    }

    static JSONObject lastMessage(int peer) throws Exception {
        VKParams params = new VKParams("messages.getHistory");
        params.put("peer_id", peer);
        params.put("count", 1);
        return VK.getInstance().api(params).getJSONArray("items").getJSONObject(0);
    }

    /** The views of a type under a view, in layout order. */
    static <T extends View> List<T> findAll(View view, Class<T> type) {
        // Pre-order: a view is added before its children, which gives layout order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}
