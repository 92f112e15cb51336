/*
 * Drives the settings tab through the shared AppTestBase and ChatsTest helpers, finding rows by
 * adapter position, so both tests depend on the tab's row order: accounts at 0, the account-type
 * row at 1, the switches at 3 to 5. One test clicks the three switches and then checks that a
 * fresh Application.onCreate reads their stored state back. The other logs in and adds a second
 * account through the account-type choice. It passes the login activity's result back to the start
 * activity, returns to the first account through the accounts pager, and logs out.
 */
package anton.polstianka.vkcustomstickers;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import anton.polstianka.vkcustomstickers.adapters.AccountsAdapter;
import anton.polstianka.vkcustomstickers.vk.VK;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import static anton.polstianka.vkcustomstickers.ChatsTest.choose;
import static anton.polstianka.vkcustomstickers.ChatsTest.confirm;
import static anton.polstianka.vkcustomstickers.ChatsTest.tab;
import static anton.polstianka.vkcustomstickers.ChatsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tab: switches are stored and read back at the app's start; adding a group
 * account logs in as the group; switching accounts and logging out.
 */
@Config(qualifiers = "h1200dp")
public class SettingsTest extends AppTestBase {

    @Test
    public void switchesAreStoredAndReadBackAtStart() {
        RecyclerView settings = tab(startApp().get(), 3);
        // Each switch is clicked once; the asserts below expect all three off after that single
        // click and a restart.
        for (int row = 3; row <= 5; row++)
            switchAt(settings, row).performClick();

        // The statics are forced to true first, so the assert below can pass only if onCreate
        // overwrites them from storage.
        Application.autoUpdate = Application.loadAllList = Application.hiddenPublicChats = true;
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(Application.autoUpdate || Application.loadAllList || Application.hiddenPublicChats);
        RecyclerView again = tab(startApp().get(), 3);
        for (int row = 3; row <= 5; row++)
            assertFalse(switchAt(again, row).isChecked());
    }

    @Test
    public void aGroupAccountThenSwitchingAccountsAndLoggingOut() throws Exception {
        login(new Intent());
        StartActivity activity = startApp().get();
        RecyclerView chats = tab(activity, 2);
        RecyclerView settings = tab(activity, 3);
        waitFor("the user's dialogs", () -> titles(chats).contains("Олег Иванов"));
        tapRow(settings, 1, false);
        choose("Тип аккаунта", 1);
        // The second login is started for a result, so the test waits until the start activity has
        // queued that request, then takes it and checks its request code.
        waitFor("the group login", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(543, asked.requestCode);
        LoginActivity login = login(asked.intent);
        // Hands the login activity's result code and data back to the start activity as the system
        // would; only after this is the current user id expected to change.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(-200100, VK.userId);
        waitFor("the group's dialogs", () -> titles(chats).equals(Arrays.asList("Мария Кузнецова")));
        waitFor("two accounts", () -> texts(settings).containsAll(Arrays.asList("Аккаунты 1/2", "Паблик Ивана")));

        ViewPager accounts = settings.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pager);
        // The page to select is the position of id 1001 in the adapter's ids list, so the pager's
        // order follows that list.
        accounts.setCurrentItem(((AccountsAdapter) accounts.getAdapter()).ids.indexOf(1001));
        waitFor("the user again", () -> VK.userId == 1001 && titles(chats).contains("Олег Иванов"));

        // Every laid-out page's icon that has a click listener is tapped, and a single
        // confirmation dialog is answered afterwards.
        for (int i = 0; i < accounts.getChildCount(); i++) {
            View close = accounts.getChildAt(i).findViewById(R.id.icon);
            if (close.hasOnClickListeners())
                close.performClick();
        }
        confirm("Подтверждение");
        waitFor("logged out", () -> texts(settings).contains("Аккаунты") && titles(chats).contains("Вопросы и ответы"));
        // Exactly one empty-accounts text must remain, and the user id is expected back at 0.
        assertEquals(1, Collections.frequency(texts(settings), "Аккаунтов нет"));
        assertEquals(0, VK.userId);
    }

    /**
     * The row's view holder must already be laid out, or findViewHolderForAdapterPosition returns
     * null and this throws.
     */
    private static SwitchCompat switchAt(RecyclerView settings, int row) {
        return settings.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.switch_view);
    }
}
