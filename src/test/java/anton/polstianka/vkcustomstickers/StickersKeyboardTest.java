package anton.polstianka.vkcustomstickers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.adapters.DialogsGridAdapter;
import anton.polstianka.vkcustomstickers.adapters.ThumbsAdapter;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.StickerObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The sticker keyboard as the system runs it: a sticker and a dialog send it there; with a
 * VK link copied, the "comment" entry posts a recent sticker (a stored doc) as a comment on that post.
 */
public class StickersKeyboardTest extends AppTestBase {

    @Test
    public void sendsToADialogAndCommentsOnTheCopiedPost() throws Exception {
        login(new Intent());
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "https://vk.com/wall1002_10"));
        StickersKeyboard keyboard = Robolectric.setupService(StickersKeyboard.class);
        View view = keyboard.onCreateInputView();
        GridView dialogs = view.findViewById(R.id.dialogs);
        TextView status = view.findViewById(R.id.keyboard_text);
        // The system shows the input view in the keyboard's window.
        ((WindowManager) keyboard.getSystemService(Context.WINDOW_SERVICE)).addView(view, new WindowManager.LayoutParams());
        waitFor("the album page, the recent page and the dialogs", () -> grid(view, true) != null && grid(view, false) != null
                && dialogs.getAdapter() != null);
        // The adapter's own list, read later to find the dialog with id 1002.
        ArrayList<OwnerObject> owners = ((DialogsGridAdapter) dialogs.getAdapter()).items;
        // Entry 1 is the comment entry, and position 1 is clicked for it below.
        assertEquals("Комментарий", owners.get(1).name);

        // a recent sticker, a link whose doc is stored, goes as that doc
        GridView recent = grid(view, false);
        // Item 0 of the recent page.
        recent.performItemClick(recent.getChildAt(0), 0, 0);
        waitFor("the recipients", () -> dialogs.getVisibility() == View.VISIBLE);
        dialogs.performItemClick(dialogs.getChildAt(1), 1, 1);
        waitFor("the comment", () -> status.getVisibility() == View.VISIBLE && status.getText().toString().equals("Отправлено"));

        // After a send, the sticker pages are shown again.
        waitFor("the stickers again", () -> view.findViewById(R.id.stickers).getVisibility() == View.VISIBLE);

        // with the link no longer copied, the comment entry fails and gives the stickers back
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "text"));
        // With plain text copied, the same steps fail and fall back to the stickers.
        recent.performItemClick(recent.getChildAt(0), 0, 0);
        waitFor("the recipients", () -> dialogs.getVisibility() == View.VISIBLE);
        dialogs.performItemClick(dialogs.getChildAt(1), 1, 1);
        waitFor("the stickers after the bad link", () -> view.findViewById(R.id.stickers).getVisibility() == View.VISIBLE);

        GridView stickers = grid(view, true);
        stickers.performItemClick(stickers.getChildAt(0), 0, 0);
        waitFor("the saved graffiti", () -> dialogs.getVisibility() == View.VISIBLE);
        // The position of the dialog with id 1002. If it is absent, the loop runs past the end and
        // throws.
        int anna = 0;
        while (owners.get(anna).id != 1002)
            anna++;
        // Uses the child at the same index as the adapter position, so every dialog must be laid
        // out.
        dialogs.performItemClick(dialogs.getChildAt(anna), anna, anna);
        waitFor("the send", () -> status.getText().toString().equals("Отправлено"));
        SendStickerTest.assertGraffiti(1002);
    }

    /** The page of the keyboard's set (the seed's "Великие умы"), or else the recent page, once its stickers are loaded. */
    static GridView grid(View view, boolean album) {
        // Album stickers have a png containing "/png/p-125496586_", and recent ones do not. Only a
        // ThumbsAdapter grid with at least one item counts, so it stays null until loaded.
        for (GridView grid : SendStickerTest.findAll(view, GridView.class))
            if (grid.getAdapter() instanceof ThumbsAdapter && grid.getCount() > 0
                    && ((StickerObject) grid.getItemAtPosition(0)).png.contains("/png/p-125496586_") == album)
                return grid;
        return null;
    }
}
