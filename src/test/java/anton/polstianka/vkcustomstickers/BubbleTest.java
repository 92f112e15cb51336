/*
 * Robolectric tests of the bubble overlay. The settings test toggles the switch row and builds the
 * BubbleService whose start was recorded. It checks that the seek bar rows change the overlay
 * window's alpha and size and the stored preference, and that a second toggle stops the service.
 * The drawer test checks that the overlay permission screen opens before any service starts.
 * Robolectric only records started services, so startedBubble creates and starts them by hand.
 */
package anton.polstianka.vkcustomstickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import anton.polstianka.vkcustomstickers.adapters.AppAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bubble: the settings switch starts BubbleService with its window, the seek bars change
 * its opacity and size, the switch stops it; the drawer's switch asks for the overlay permission first.
 */
public class BubbleTest extends AppTestBase {

    @Test
    public void settingsSwitchStartsTheBubbleAndSeekBarsChangeIt() throws Exception {
        login(new Intent());
        // Granted up front so the switch can start the service without first asking for the
        // permission.
        ShadowSettings.setCanDrawOverlays(true);
        ViewPager pager = startApp().get().findViewById(R.id.viewpager);
        // Page 3 of the pager is expected to hold the settings list.
        pager.setCurrentItem(3);
        RecyclerView list = settingsList(pager);
        // Rows 9 to 11 must be bound before row() and seekBar() can reach them, since
        // findViewHolderForAdapterPosition returns null for unbound positions.
        list.scrollToPosition(11);
        waitFor("the bubble rows", () -> list.findViewHolderForAdapterPosition(11) != null);

        row(list, 9).findViewById(R.id.switch_view).performClick();
        ServiceController<BubbleService> service = startedBubble();
        // The first overlay window of the service is taken to be the bubble.
        View bubble = overlays(service.get()).get(0);
        waitFor("the seek bars enabled", () -> seekBar(list, 10).isEnabled() && seekBar(list, 11).isEnabled());

        setProgress(seekBar(list, 10), 3);
        // Progress 3 is expected to map to alpha 0.7, and progress 5 below to an 80dp width.
        assertEquals(0.7f, bubble.getAlpha(), 0.001f);
        setProgress(seekBar(list, 11), 5);
        assertEquals(UI.dp(80), bubble.getLayoutParams().width);
        // The raw progress, not the derived size, is what the settings preferences keep.
        assertEquals(5, RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("bubble_size", 0));

        // A second click is expected to stop the service; destroying it must then remove its
        // overlay window.
        row(list, 9).findViewById(R.id.switch_view).performClick();
        assertEquals(BubbleService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(overlays(service.get()).isEmpty());
    }

    @Test
    public void drawerSwitchAsksForTheOverlayPermissionFirst() {
        // Started with the DRAWER action and, unlike the first test, without the overlay
        // permission granted.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class,
                new Intent("anton.polstianka.vkcustomstickers.action.DRAWER")).setup().get();
        waitFor("the drawer", () -> activity.findViewById(R.id.navigation_view) != null);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        navigation.getMenu().findItem(R.id.nav_bubble).getActionView().performClick();

        // The switch must first ask for the overlay permission and start no service yet.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // The result comes back as RESULT_CANCELED, yet the service is expected to start because
        // the permission now holds, so the result code alone does not decide.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        startedBubble();
        assertTrue(Application.startBubble);
    }

    private static ServiceController<BubbleService> startedBubble() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BubbleService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers the recorded intent with flags 0 and start id 1.
        return Robolectric.buildService(BubbleService.class, intent).create().startCommand(0, 1);
    }

    /** The overlay windows shown now. */
    private static ArrayList<View> overlays(BubbleService service) {
        ArrayList<View> views = new ArrayList<>();
        // The shadow window manager lists every view added to it; only application overlays are
        // kept.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        for (View view : windows.getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                views.add(view);
        return views;
    }

    private static RecyclerView settingsList(View view) {
        // Depth-first search for the first RecyclerView backed by an AppAdapter; returns null when
        // none is found under the view.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof AppAdapter)
            return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = settingsList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static SeekBar seekBar(RecyclerView list, int position) {
        // Relies on the seek bar being the second child of its row.
        return (SeekBar) ((ViewGroup) row(list, position)).getChildAt(1);
    }

    /** Sets the progress as a user does (fromUser), through the bar's own accessibility action. */
    private static void setProgress(SeekBar seekBar, int progress) {
        Bundle args = new Bundle();
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        // performAccessibilityAction returns false on a disabled bar, which fails the assertion;
        // hence the wait for enabled bars before this is called.
        assertTrue(seekBar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
    }
}
