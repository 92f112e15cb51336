/*
 * Drives StartActivity through launcher-shortcut intents. DRAWER opens a DrawerFragment whose menu
 * row "Последние" puts a RecentFragment in the drawer's R.id.content pane, and a tap on a recent
 * sticker opens SendFragment; HELP opens HelpFragment. menuItem walks the view tree for a
 * NavigationMenuItemView by its text, and content reads the drawer's nested fragment. One test
 * recreates the activity to check that the chosen list is restored rather than reset.
 */
package anton.polstianka.vkcustomstickers;

import android.content.Intent;
import android.os.Looper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import anton.polstianka.vkcustomstickers.fragments.DrawerFragment;
import anton.polstianka.vkcustomstickers.fragments.HelpFragment;
import anton.polstianka.vkcustomstickers.fragments.RecentFragment;
import anton.polstianka.vkcustomstickers.fragments.SendFragment;
import anton.polstianka.vkcustomstickers.vk.StickerObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer screen (launcher shortcut DRAWER) with the user's recent stickers, and the help
 * screen (shortcut HELP).
 */
public class DrawerAndHelpTest extends AppTestBase {

    @Test
    public void theDrawerShortcutShowsTheRecentStickers() throws Exception {
        login(new Intent());
        StartActivity activity = shortcut("DRAWER");
        // Waits for the view as well as the fragment, because menuItem searches the fragment's
        // view.
        waitFor("the drawer screen", () -> top(activity) instanceof DrawerFragment && top(activity).getView() != null);
        Fragment drawer = top(activity);
        waitFor("its menu", () -> menuItem(drawer.getView(), "Последние") != null);
        menuItem(drawer.getView(), "Последние").performClick();

        waitFor("the recent screen", () -> content(activity) instanceof RecentFragment);
        GridView grid = content(activity).getView().findViewById(R.id.gridView);
        // The adapter is checked first, since the grid has none until the list is set up; two
        // items are the user's graffiti.
        waitFor("the user's graffiti", () -> grid.getAdapter() != null && grid.getCount() == 2);
        assertTrue(((StickerObject) grid.getItemAtPosition(0)).png.contains("/png/d1001_50000"));
        // Tapping a recent sticker must make SendFragment the top screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor("the send screen", () -> top(activity) instanceof SendFragment);
    }

    @Test
    public void aChosenListStaysWhenTheActivityIsMadeAgain() {
        // The controller is kept, not just the activity, because recreate is called on it below.
        ActivityController<StartActivity> app = Robolectric.buildActivity(StartActivity.class,
                new Intent("anton.polstianka.vkcustomstickers.action.DRAWER")).setup();
        waitFor("its menu", () -> top(app.get()) instanceof DrawerFragment && menuItem(top(app.get()).getView(), "Последние") != null);
        menuItem(top(app.get()).getView(), "Последние").performClick();
        waitFor("the recent screen", () -> content(app.get()) instanceof RecentFragment);
        // recreate destroys and rebuilds the activity with its saved state; idling the main looper
        // lets the restored fragments attach before the check.
        app.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(app.get()) instanceof RecentFragment);
    }

    /** What the drawer screen shows. */
    static Fragment content(StartActivity activity) {
        // Looks in the drawer fragment's child manager, not the activity's, because the content
        // pane is nested inside the drawer.
        return top(activity).getChildFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theHelpShortcutOpensTheHelp() {
        // No login here: the help screen is opened while logged out.
        StartActivity activity = shortcut("HELP");
        waitFor("the help screen", () -> top(activity) instanceof HelpFragment && top(activity).getView() != null);
        List<String> texts = texts(top(activity).getView());
        assertTrue(texts.contains("Помощь"));
        assertTrue(texts.get(0).startsWith("Добро пожаловать!"));
    }

    static StartActivity shortcut(String action) {
        Intent intent = new Intent("anton.polstianka.vkcustomstickers.action." + action);
        // setup runs the lifecycle through resume before the activity is returned.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** The drawer's menu row with that title. */
    static View menuItem(View view, String title) {
        // Depth-first: a row is checked before its children and the first match in child order
        // wins; null when no row has that title.
        if (view instanceof NavigationMenuItemView && texts(view).contains(title))
            return view;
        // The loop condition also ends at once for a leaf view, which has no children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuItem(((ViewGroup) view).getChildAt(i), title);
            if (found != null)
                return found;
        }
        return null;
    }
}
