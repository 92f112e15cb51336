/*
 * Robolectric tests of captcha handling under flood control. Each test lowers the test server's
 * floodLimit so that a later send is refused with a captcha. It checks that an empty answer does
 * not get through, then asks the server for the answer to the captcha's sid and checks that the
 * message arrives. The first test goes through the chat's own dialog, the second through
 * CaptchaActivity, started after a send from the send list.
 */
package anton.polstianka.vkcustomstickers;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import anton.polstianka.vkcustomstickers.fragments.ChatFragment;
import anton.polstianka.vkcustomstickers.fragments.StickersFragment;
import anton.polstianka.vkcustomstickers.views.InputEditText;
import anton.polstianka.vkcustomstickers.views.RecyclerListView;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.VK;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Captcha: flood control asks for a captcha and the answer sends the message, in the app
 * (a chat asks through StartActivity.onCaptchaDialog) and through CaptchaActivity (VK.send).
 */
public class CaptchaTest extends AppTestBase {

    /**
     * server is static and shared by every test of the run, so the lowered limit is put back here.
     */
    @After
    public void floodLimitBack() {
        server.floodLimit = 5;
    }

    @Test
    public void theAnswerInTheAppSendsTheMessage() throws Exception {
        login(new Intent());
        StartActivity activity = startApp().get();
        activity.onFragmentOpen(ChatFragment.newInstance(1003, "Олег", true));
        waitFor("the chat", () -> !SendStickerTest.findAll(activity.findViewById(android.R.id.content), InputEditText.class).isEmpty());
        // With a limit of 1 the first send passes and the second is expected to be answered with a
        // captcha.
        server.floodLimit = 1;
        send(activity, "раз");
        waitFor("the first message", () -> body(1003).equals("раз"));
        send(activity, "два");
        waitFor("the captcha", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.captchaAnswer) != null);
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty answer is expected to replace the dialog with a new one rather than send.
        waitFor("an empty answer to ask again", () -> ShadowDialog.getLatestDialog() != empty);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sid is in the picture's address; the stand-in tells what the picture reads.
        Matcher sid = Pattern.compile("captcha(\\d+)").matcher(String.valueOf(((SimpleDraweeView) dialog.findViewById(R.id.captcha_container)).getController()));
        // The controller's string form is searched for the digits after captcha; no match fails
        // the test here.
        assertTrue(sid.find());
        ((EditText) dialog.findViewById(R.id.captchaAnswer)).setText(server.keyFor(sid.group(1)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the second message", () -> body(1003).equals("два"));
    }

    @Test
    public void theAnswerInCaptchaActivitySendsTheSticker() throws Exception {
        login(new Intent());
        StartActivity activity = startApp().get();
        activity.onFragmentOpen(StickersFragment.newInstance(ItemObject.newInstance(-125257335, 250001, 3, "Смайлы", "", "", 0)));
        waitFor("the set's stickers", () -> top(activity) instanceof StickersFragment && SendStickerTest.grid(activity).getCount() == 3);
        server.floodLimit = 1;
        // This uses up the one send the limit allows, so the sticker send below is the one that
        // gets the captcha.
        assertTrue(VK.getInstance().send(new ArrayList<>(Arrays.asList(1003)), null));
        RecyclerListView list = SendStickerTest.openSend(activity);
        SendStickerTest.tapRow(list, SendStickerTest.rowOf(list, 1002));
        // peek leaves the started intent queued for getNextStartedActivity below.
        waitFor("CaptchaActivity and the unsent toast", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && "Не отправлено".equals(ShadowToast.getTextOfLatestToast()));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("vk.custom.stickers.action.CAPTCHA", intent.getAction());
        CaptchaActivity captcha = Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the in-app flow, an empty answer here keeps the same dialog showing.
        assertTrue("an empty answer keeps it open", dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.captchaAnswer)).setText(server.keyFor(intent.getStringExtra("captcha_sid")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(captcha.isFinishing());
        // The send screen closing leaves StickersFragment on top again.
        waitFor("SendFragment to close", () -> top(activity) instanceof StickersFragment);
        SendStickerTest.assertGraffiti(1002);
    }

    /**
     * Wraps checked exceptions in AssertionError so it can be called from waitFor lambdas.
     */
    static String body(int peer) {
        try {
            return SendStickerTest.lastMessage(peer).getString("body");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Types the text into the chat's input and taps its send button. */
    static void send(StartActivity activity, String text) {
        // Takes the first InputEditText on screen and treats the last child of its parent row as
        // the send button.
        InputEditText edit = SendStickerTest.findAll(activity.findViewById(android.R.id.content), InputEditText.class).get(0);
        edit.setText(text);
        ViewGroup row = (ViewGroup) edit.getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
    }
}
