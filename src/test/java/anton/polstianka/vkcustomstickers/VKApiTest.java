/*
 * Drives VK.api and VK.getDialogs through the app's own code and checks what a caller sees. For
 * error codes 5 and 15 that is a null result plus a toast, and for 14 it is the error object
 * itself with its captcha fields. For a group login whose token the server does not know, it is a
 * null result and no toast at all. Toasts are posted to the Robolectric main looper, so each toast
 * check idles it before reading. login and storageIdle come from AppTestBase, and the dialogs test
 * first clears VK's static owner cache, so any names it reads must have been filled by getDialogs.
 */
package anton.polstianka.vkcustomstickers;

import android.content.Intent;
import android.os.Looper;

import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.PhotoObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKParams;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the chat, settings and login rest on: VK.api's error-code branches, and
 * VK.getDialogs giving the peers in order with their names cached.
 */
public class VKApiTest extends AppTestBase {

    @Test
    public void errorCodes() throws Exception {
        // 5: a method that needs a login, logged out
        assertNull(VK.getInstance().api(new VKParams("messages.getDialogs")));
        assertToast("Авторизуйтесь внутри приложения через пользователя.");

        // 14: flood control; the captcha error goes back to the caller
        login(new Intent());
        JSONObject result = null;
        // At most six sends, stopping at the first answer that holds error_code; the flood limit
        // is expected to hit within them, and if every send succeeds, the getInt below throws
        // because result has no error_code.
        for (int i = 0; i < 6 && (result == null || !result.has("error_code")); i++) {
            VKParams send = new VKParams("messages.send");
            send.put("peer_id", 1002);
            send.put("message", "Привет " + i);
            result = VK.getInstance().api(send);
        }
        assertEquals(14, result.getInt("error_code"));
        assertTrue(result.has("captcha_sid") && result.has("captcha_img"));

        // 15: deleting another's board comment is refused: null
        VKParams params = new VKParams("board.getComments");
        params.put("group_id", 127135082);
        params.put("topic_id", 34620001);
        JSONArray comments = VK.getInstance().api(params).getJSONArray("items");
        params = new VKParams("board.deleteComment");
        params.put("group_id", 127135082);
        params.put("topic_id", 34620001);
        // When several comments are from 1003, the last one's id is the one used; with none,
        // comment_id is never set.
        for (int i = 0; i < comments.length(); i++)
            if (comments.getJSONObject(i).getInt("from_id") == 1003)
                params.put("comment_id", comments.getJSONObject(i).getInt("id"));
        assertNull(VK.getInstance().api(params));
        assertToast("ВК запретил это действие. Перезайдите через ВК в приложение, или смените аккаунт.");

        // 5 for a group account (a token the server does not know): null, and no message
        VK.getInstance().setLogin("expired", -200100);
        // Counted before the call so that, once the looper has been idled, an unchanged count
        // shows the call posted no toast.
        int toasts = ShadowToast.shownToastCount();
        assertNull(VK.getInstance().api(new VKParams("messages.getDialogs")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void getDialogsGivesThePeersInOrderWithTheirNamesCached() throws Exception {
        Field owners = VK.class.getDeclaredField("owners");
        owners.setAccessible(true);
        ((Map<?, ?>) owners.get(null)).clear();
        login(new Intent());
        storageIdle(); // the login's clearList runs before getDialogs stores "dialogs"
        List<Integer> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (OwnerObject owner : VK.getInstance().getDialogs()) {
            ids.add(owner.id);
            names.add(VK.getOwner(owner.id).name);
        }
        assertEquals(Arrays.asList(2000000001, 1003, 1002, -125496586), ids);
        assertEquals(Arrays.asList("Стикерный чат", "Олег Иванов", "Анна Смирнова", "Граффити-стикеры"), names);
        assertEquals(ids, VKStorage.getInstance().getList("dialogs", VKStorage.TYPE_ID));
    }

    @Test
    public void photosWithoutTheXSizeParse() throws Exception {
        // Left unclosed so that each case appends its own size fields; width 120 over height 60 is
        // the ratio of 2 that both asserts expect.
        String photo = "{\"id\":1,\"owner_id\":1002,\"album_id\":-3,\"date\":0,\"text\":\"\",\"width\":120,\"height\":60,";
        assertEquals(2f, PhotoObject.parse(new JSONObject(photo + "\"photo_75\":\"a\",\"photo_130\":\"b\"}")).ratio, 0.01f);
        assertEquals(2f, PhotoObject.parse(new JSONObject(photo + "\"sizes\":[{\"type\":\"m\",\"src\":\"b\",\"width\":120,\"height\":60}]}")).ratio, 0.01f);
    }

    private static void assertToast(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
