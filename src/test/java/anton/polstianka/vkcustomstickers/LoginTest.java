/*
 * Covers signing in from a logged-out start and opening a database made by version 1. The first
 * test checks the public topics and the empty account list, taps the settings row that asks for
 * LoginActivity, runs that activity with the recorded intent and hands its result back to
 * StartActivity, then waits for the user's dialogs to replace the topics. The second builds the
 * old tables directly and checks that VKStorage can still store and list an account.
 */
package anton.polstianka.vkcustomstickers;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static anton.polstianka.vkcustomstickers.ChatsTest.tab;
import static anton.polstianka.vkcustomstickers.ChatsTest.tapRow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login: "add account" while logged out opens the sign-in (StartActivity.onLogin), its
 * redirect logs the user in, and the lists reload.
 */
@Config(qualifiers = "h1200dp")
public class LoginTest extends AppTestBase {

    @Test
    public void theSignInRedirectLogsTheUserInAndTheListsReload() throws Exception {
        // No login call, so the app starts logged out.
        StartActivity activity = startApp().get();
        RecyclerView chats = tab(activity, 2);
        waitFor("the public topics", () -> titles(chats).contains("Вопросы и ответы"));
        RecyclerView settings = tab(activity, 3);
        assertTrue(texts(settings).contains("Аккаунтов нет"));

        // Row 1 of the settings list is the add-account row while there are no accounts; a short
        // tap, not a hold.
        tapRow(settings, 1, false);
        // Robolectric records startActivityForResult instead of launching, so the request is read
        // back here.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        LoginActivity login = login(asked.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result is delivered by hand; without it StartActivity's result handling, which logs
        // the user in, never runs.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        assertEquals(1001, VK.userId);
        // Both must hold: the user's dialog appears and the topics go, as the hide setting takes
        // effect once logged in.
        waitFor("the user's dialogs", () -> titles(chats).contains("Олег Иванов") && !titles(chats).contains("Вопросы и ответы"));
        waitFor("the account", () -> texts(settings).contains("Пользователь"));
    }

    @Test
    public void anAppUpgradedFromVersion1StoresAccounts() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleted first so the version-1 file is made fresh, not reused from an earlier test.
        context.deleteDatabase("db");
        SQLiteDatabase v1 = context.openOrCreateDatabase("db", Context.MODE_PRIVATE, null);
        v1.execSQL("create table files (_id integer primary key autoincrement, link text, file text)");
        v1.execSQL("create table owners (owner_id integer primary key autoincrement, json blob)");
        v1.execSQL("create table lists (positions integer primary key autoincrement, itemId text, data blob, listId text)");
        // Marked version 1 so the app opens a database older than its own schema.
        v1.setVersion(1);
        v1.close();
        VKStorage.getInstance().account(1001, "token");
        // Lets VKStorage's queued write finish before the accounts are read back.
        storageIdle();
        assertEquals(asList(1001), VKStorage.getInstance().getAccounts());
    }
}
