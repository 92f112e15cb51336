/*
 * Starts the app, checks that the main pager has four pages and that the first-launch dialog is
 * showing, closes it with its positive button, then starts again.
 */
package anton.polstianka.vkcustomstickers;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start: the four tabs, and the first-launch notice once.
 */
public class StartActivityTest extends AppTestBase {

    @Test
    public void showsFourTabsAndTheNoticeOnce() {
        StartActivity activity = startApp().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the notice to close", () -> !notice.isShowing());

        startApp();
        // Passes when the latest dialog is still the first notice, is null, or is not showing, so
        // a second start must show no new dialog.
        assertFalse(ShadowDialog.getLatestDialog() != notice && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }
}
