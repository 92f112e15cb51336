/*
 * Tests three rules without the app's screens. The script from VKExecutes.send is run through an
 * execute call and its split into users and peers checked, along with the message each peer got.
 * VKMultipartEntity is written to memory and its declared length, progress and boundary framing
 * compared with the bytes. parseLink, reached by reflection, is run on taken and refused links
 * while Helper.getVKLinkClipboard must return the link exactly when parseLink accepted it.
 */
package anton.polstianka.vkcustomstickers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import anton.polstianka.vkcustomstickers.vk.StickerObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKExecutes;
import anton.polstianka.vkcustomstickers.vk.VKMultipartEntity;
import anton.polstianka.vkcustomstickers.vk.VKParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules that sending from the app and the keyboard rest on: VKExecutes.send's split of users and peers, VKMultipartEntity's
 * length, and Helper.getVKLinkClipboard offering exactly the links StickersKeyboard.parseLink takes.
 */
public class SendRulesTest extends AppTestBase {

    @Test
    public void sendScriptSendsUsersTogetherAndEveryOtherPeerAlone() throws Exception {
        login(new Intent());
        // Mixed order on purpose: user ids 1002 and 1003 must come back grouped in users, while
        // 2000000001 and -125496586 each get their own entry in peers; the body keeps its quotes.
        JSONObject sent = execute(VKExecutes.send(new ArrayList<>(Arrays.asList(1002, 2000000001, 1003, -125496586)), "doc1001_500001", "\"привет\""));
        JSONArray users = sent.getJSONArray("users"), peers = sent.getJSONArray("peers");
        assertEquals(2, users.length());
        assertEquals(1002, users.getJSONObject(0).getInt("peer_id"));
        assertEquals(1003, users.getJSONObject(1).getInt("peer_id"));
        assertEquals(2, peers.length());
        // Every one of the four peers, grouped or alone, must hold the same body and doc.
        for (int peer : new int[]{1002, 1003, 2000000001, -125496586}) {
            JSONObject message = SendStickerTest.lastMessage(peer);
            assertEquals("\"привет\"", message.getString("body"));
            assertEquals(500001, message.getJSONArray("attachments").getJSONObject(0).getJSONObject("doc").getInt("id"));
        }
        // No ids: the user's own page, with the shape kept by a 1 in the empty group.
        sent = execute(VKExecutes.send(new ArrayList<Integer>(), "", ""));
        assertEquals(VK.userId, sent.getJSONArray("users").getJSONObject(0).getInt("peer_id"));
        // The empty peers group still serialises as [1], not [].
        assertEquals("[1]", sent.getJSONArray("peers").toString());
    }

    /**
     * Wraps the script as the code of an execute call and returns the response JSON.
     */
    private static JSONObject execute(String code) {
        VKParams params = new VKParams("execute");
        params.put("code", code);
        return VK.getInstance().api(params);
    }

    @Test
    public void multipartLengthIsWhatItWrites() throws Exception {
        // Random bytes seeded with 1 give the same 20000-byte file on every run.
        File file = new File(Helper.getFilesDirFixed(), "стикер.png");
        byte[] bytes = new byte[20000];
        new Random(1).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // Both kinds of upload: a doc names its part file, a photo names it photo.
        for (boolean isDoc : new boolean[]{true, false}) {
            VKMultipartEntity entity = new VKMultipartEntity(file, isDoc);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ArrayList<Integer> percents = new ArrayList<>();
            entity.writeTo(body, percents::add);
            // The declared length must equal the bytes written, and the progress callback must end
            // at 100.
            assertEquals(entity.getContentLength(), body.size());
            assertEquals(100, (int) percents.get(percents.size() - 1));
            String text = body.toString("UTF-8");
            // The boundary is the part of the content type's value after "boundary=".
            String boundary = entity.getContentType().second.split("boundary=")[1];
            assertTrue(text.startsWith("--" + boundary + "\r\n"));
            assertTrue(text.endsWith("\r\n--" + boundary + "--\r\n"));
            assertTrue(text.contains("name=\"" + (isDoc ? "file" : "photo") + "\""));
        }
    }

    @Test
    public void clipboardOffersExactlyTheLinksTheKeyboardCommentsOn() throws Exception {
        StickersKeyboard keyboard = Robolectric.setupService(StickersKeyboard.class);
        keyboard.onCreateInputView();
        // parseLink is private, so it is reached through reflection.
        Method parseLink = StickersKeyboard.class.getDeclaredMethod("parseLink", String.class, StickerObject.class);
        parseLink.setAccessible(true);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Taken: https, no scheme, the m. host, a query after the id and a trailing slash.
        String[] taken = {"https://vk.com/wall1002_10", "https://vk.com/photo-125257335_1", "vk.com/video1002_20?list=2",
                "https://m.vk.com/topic-127135082_34620001", "https://vk.com/wall1002_10/"};
        // Refused: upper case, an unknown type, no item id, the id only in a query, a short name,
        // no host, and the empty string.
        String[] refused = {"https://vk.com/WALL1002_10", "https://vk.com/post1002_10", "https://vk.com/wall1002",
                "https://vk.com/feed?w=wall1002_10", "https://vk.com/masha", "wall1002_10/comments", ""};
        for (String[] links : new String[][]{taken, refused})
            for (String link : links) {
                // The clipboard holds the same link so Helper.getVKLinkClipboard reads what
                // parseLink was given.
                clipboard.setPrimaryClip(ClipData.newPlainText("", link));
                // Reset so a toast left by the previous link is not read as this one's.
                ShadowToast.reset();
                parseLink.invoke(keyboard, link, new StickerObject("doc1001_500001", "", 0, 0));
                // Refusal is seen only as the "Неверная ссылка" toast; any other outcome counts as
                // parsed.
                boolean parsed = !"Неверная ссылка".equals(ShadowToast.getTextOfLatestToast());
                assertEquals(link, links == taken, parsed);
                // The link itself is the failure message; the clipboard helper must return it when
                // taken and "" when refused.
                assertEquals(link, parsed ? link : "", Helper.getVKLinkClipboard());
            }
    }
}
