/*
 * Checks crazy typing end to end. A TYPING intent opens the picker in StartActivity, two taps
 * choose dialogs, and the send button starts CrazyTypingService, which the test builds itself from
 * the intent Robolectric recorded. Typing is checked against the server's typing peers. The
 * service's foreground notification then reopens the picker with the same dialogs chosen, and its
 * button, now "Выключить", sends a second start command that stops the service and empties its id
 * set. openPicker and tap are shared by both halves.
 */
package anton.polstianka.vkcustomstickers;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.views.SendDialog;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Crazy typing: the TYPING shortcut's picker starts CrazyTypingService, which keeps the chosen
 * dialogs typing; its notification reopens the picker, where "Выключить" stops it.
 */
public class CrazyTypingTest extends AppTestBase {

    @Test
    public void pickerStartsTypingInTheChosenDialogsAndTurnsItOff() throws Exception {
        login(new Intent());
        SendDialog picker = openPicker(new Intent("anton.polstianka.vkcustomstickers.action.TYPING"));
        // Ids of rows 0 and 1; the same rows must come back chosen when the picker is reopened
        // from the notification.
        Set<Integer> chosen = new HashSet<>();
        for (int position = 0; position <= 1; position++)
            chosen.add(tap(picker, position).id);
        picker.findViewById(R.id.send).performClick();

        // Robolectric only records started services, so the intent the send button started is
        // taken from the application and fed to a controller by hand; startId 1 here, 2 for the
        // stop command below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<CrazyTypingService> service = Robolectric.buildService(CrazyTypingService.class, intent).create().startCommand(0, 1);
        // Compared as sets, so the order in which the dialogs start typing does not matter.
        waitFor("typing in the chosen dialogs", () -> server.typingPeers().equals(chosen));

        // The notification's PendingIntent is unwrapped to its saved Intent, so the reopened
        // picker is the one a user reaches from the notification.
        picker = openPicker(shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent());
        for (int position = 0; position <= 1; position++)
            assertTrue(chosen.contains(tap(picker, position).id));
        TextView send = picker.findViewById(R.id.send);
        assertEquals("Выключить", send.getText().toString());
        send.performClick();
        // The stop request is another started-service intent; it goes to the same controller so
        // the running instance handles it.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(CrazyTypingService.ids.isEmpty());
        service.destroy();
    }

    /** StartActivity opened with the intent; the picker it shows, with its dialogs listed. */
    private static SendDialog openPicker(Intent intent) {
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        SendDialog picker = null;
        // The loop keeps the last SendDialog shown, so on the second call the new picker is
        // returned, not the first one still in the list.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof SendDialog)
                picker = (SendDialog) dialog;
        GridView grid = picker.findViewById(R.id.gridView);
        waitFor("the dialogs", () -> grid.getAdapter().getCount() > 1);
        // the typing picker has no "comment" entry
        for (int i = 0; i < grid.getCount(); i++)
            assertNotEquals("Комментарий", ((OwnerObject) grid.getAdapter().getItem(i)).name);
        return picker;
    }

    private static OwnerObject tap(SendDialog picker, int position) {
        GridView grid = picker.findViewById(R.id.gridView);
        // The clicked view passed along is a fresh row built by the adapter for that position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        return (OwnerObject) grid.getAdapter().getItem(position);
    }
}
