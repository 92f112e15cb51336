/*
 * Robolectric tests of ChatFragment against the test server. The first test opens a dialog from
 * the chats tab and injects messages through the VK API as if from elsewhere. It then sends text
 * and a gallery photo through the input row and reads the history back from the server. The second
 * test opens a board topic, toggles a like and deletes a comment, checking each step both in the
 * list and on the server. Helpers find comments by text in the adapter's items and query the
 * server directly.
 */
package anton.polstianka.vkcustomstickers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.adapters.MessagesAdapter;
import anton.polstianka.vkcustomstickers.vk.CommentObject;
import anton.polstianka.vkcustomstickers.fragments.ChatFragment;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static anton.polstianka.vkcustomstickers.ChatsTest.choose;
import static anton.polstianka.vkcustomstickers.ChatsTest.confirm;
import static anton.polstianka.vkcustomstickers.ChatsTest.rowOf;
import static anton.polstianka.vkcustomstickers.ChatsTest.tab;
import static anton.polstianka.vkcustomstickers.ChatsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat opened from a chat row: the history loads, new messages show in order, a typed
 * message is sent and shows, a photo from the gallery is uploaded and sent; on a board topic the
 * mentions show as names, a like toggles and a comment is deleted after confirmation.
 */
public class ChatTest extends AppTestBase {

    @Test
    public void dialogHistoryATypedMessageAndAPhoto() throws Exception {
        login(new Intent());
        StartActivity activity = startApp().get();
        // Tab 2 is expected to be the chats list, with 4 dialogs at the default settings.
        RecyclerView chats = tab(activity, 2);
        waitFor("the dialogs", () -> chats.getAdapter() != null && chats.getAdapter().getItemCount() == 4);
        tapRow(chats, rowOf(chats, "Олег Иванов"), false);
        ChatFragment chat = chat(activity);
        RecyclerView list = chat.getView().findViewById(R.id.list);
        waitFor("the history", () -> texts(list).contains("Смотри, какие стикеры"));

        // two messages from another device arrive together, and show in the order sent
        for (String text : new String[]{"Первое", "Второе"}) {
            // Sent through the API rather than the UI, so the chat learns of them only as incoming
            // messages.
            VKParams send = new VKParams("messages.send");
            send.put("peer_id", 1003);
            send.put("message", text);
            VK.getInstance().api(send);
        }
        waitFor("the two messages", () -> texts(list).contains("Второе"));
        // Adjacent adapter positions show that the order sent was kept.
        assertEquals(position(list, "Первое") + 1, position(list, "Второе"));

        // the input row: stickers, text, photo, send
        ViewGroup input = (ViewGroup) ((ViewGroup) chat.getView().findViewById(R.id.input)).getChildAt(1);
        ((EditText) input.getChildAt(1)).setText("Привет, Олег");
        input.getChildAt(3).performClick();
        waitFor("the sent message", () -> texts(list).contains("Привет, Олег"));

        File png = new File(activity.getCacheDir(), "photo.png");
        // An 8x6 PNG written with javax.imageio, which runs on the JVM under Robolectric; its
        // width is checked on the server at the end.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", png);
        input.getChildAt(2).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric records permission requests without answering them, so the grant and the
        // callback are both done by hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Option 1 of the photo dialog is expected to open the gallery picker.
        choose("Отправить фото", 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker's result carries the file's Uri, as a gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor("the photo message", () -> list.getAdapter().getItemCount() == 5);

        VKParams params = new VKParams("messages.getHistory");
        params.put("peer_id", 1003);
        // Item 0 of the history is expected to be the photo just sent, as the newest message.
        JSONObject photo = VK.getInstance().api(params).getJSONArray("items").getJSONObject(0)
                .getJSONArray("attachments").getJSONObject(0).getJSONObject("photo");
        assertEquals(1001, photo.getInt("owner_id"));
        // Width 8 matches the PNG, so the uploaded image kept its width.
        assertEquals(8, photo.getInt("width"));
    }

    @Test
    public void boardTopicALikeTogglesAndACommentIsDeletedAfterConfirmation() throws Exception {
        Application.hiddenPublicChats = false;
        // Set before startApp so the chat list is built with them; 7 chats are then expected
        // instead of 4.
        Application.autoUpdate = false;
        login(new Intent());
        StartActivity activity = startApp().get();
        RecyclerView chats = tab(activity, 2);
        waitFor("the chats", () -> chats.getAdapter() != null && chats.getAdapter().getItemCount() == 7);
        tapRow(chats, rowOf(chats, "Вопросы и ответы"), false);
        RecyclerView list = chat(activity).getView().findViewById(R.id.list);
        // the reply's mentions show as the names
        waitFor("the comments", () -> texts(list).contains("Иван, Олег, кнопкой справа вверху на экране набора"));
        // This is the adapter's own list, so indexes into it are adapter positions.
        List<CommentObject> items = ((MessagesAdapter) list.getAdapter()).items;

        int other = position(list, "Задавайте вопросы здесь"), otherId = items.get(other).id;
        likes(list, other).performClick();
        // The count changes at once, before the server answers; the waits below then check the
        // server's copy.
        assertEquals("1", likes(list, other).getText().toString());
        waitFor("the like stored", () -> comment(otherId).optJSONObject("likes").optInt("user_likes") == 1);
        likes(list, other).performClick();
        // Taking the like back is checked by the server's count returning to 0.
        waitFor("the like taken back", () -> comment(otherId).optJSONObject("likes").optInt("count") == 0);

        int mine = position(list, "Как добавить набор на клавиатуру?"), mineId = items.get(mine).id;
        // Opens the comment's action chooser; option 0 is expected to ask for confirmation before
        // deleting.
        tapRow(list, mine, true);
        choose("Действие", 0);
        ChatsTest.dialog("Подтверждение");
        // Nothing is deleted while the confirmation dialog is only showing.
        assertNotNull(comment(mineId));
        confirm("Подтверждение");
        waitFor("the comment gone", () -> !texts(list).contains("Как добавить набор на клавиатуру?"));
        assertNull(comment(mineId));
    }

    private static ChatFragment chat(StartActivity activity) {
        // Waits for the fragment's view too, since callers read views from it right away.
        waitFor("the chat", () -> top(activity) instanceof ChatFragment && top(activity).getView() != null);
        return (ChatFragment) top(activity);
    }

    /**
     * Index of the first item whose text equals the given text exactly; fails the test when none
     * does.
     */
    private static int position(RecyclerView list, String text) {
        List<CommentObject> items = ((MessagesAdapter) list.getAdapter()).items;
        for (int i = 0; i < items.size(); i++)
            if (text.equals(items.get(i).text))
                return i;
        throw new AssertionError("no comment " + text);
    }

    private static TextView likes(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.likes);
    }

    /** The comment of the topic "Вопросы и ответы" as the stand-in has it now; null when gone. */
    private static JSONObject comment(int id) {
        VKParams params = new VKParams("board.getComments");
        params.put("group_id", 127135082);
        params.put("topic_id", 34620001);
        params.put("need_likes", 1);
        // Asks the server directly, with need_likes so that each comment includes its likes
        // object.
        JSONArray items = VK.getInstance().api(params).optJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optInt("id") == id)
                return items.optJSONObject(i);
        return null;
    }
}
