package anton.polstianka.vkcustomstickers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README, "Start"), not a test: starts the VK API stand-in, launches the app as the
 * launcher does, prints each tab's texts and saves target/start-app.png, then the same for the sticker
 * keyboard's input view (target/start-keyboard.png). -Dlogin=true signs in first, and then also opens the
 * first chat from the chats tab and saves it (target/start-chat.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property, as in -Dlogin=true.
        if (Boolean.getBoolean("login"))
            login(new Intent());
        StartActivity activity = startApp().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // No smooth scroll, so the page is on screen at once.
            pager.setCurrentItem(i, false);
            // A tab counts as loaded once its page is on screen and no SwipeRefreshLayout inside
            // it is refreshing.
            waitFor("tab " + i + " to load", () -> page(pager) != null && !refreshing(page(pager)));
            System.out.println("Tab " + i + ": " + texts(page(pager)));
        }
        pager.setCurrentItem(0, false);
        waitFor("tab 0", () -> page(pager) != null);
        save(activity.getWindow().getDecorView(), "start-app.png");

        StickersKeyboard keyboard = Robolectric.setupService(StickersKeyboard.class);
        View input = keyboard.onCreateInputView();
        // The system shows the input view in the keyboard's window.
        ((WindowManager) keyboard.getSystemService(Context.WINDOW_SERVICE)).addView(input, new WindowManager.LayoutParams());
        ViewPager stickers = input.findViewById(R.id.pager);
        waitFor("the keyboard to load", () -> stickers.getChildCount() > 0 && !refreshing(input));
        // Sizes the view as the system would. save sizes its bitmap from the view's width and
        // height, which createBitmap needs above zero.
        layout(input, activity.getResources().getDisplayMetrics());
        System.out.println("Keyboard: " + texts(input));
        save(input, "start-keyboard.png");

        if (Boolean.getBoolean("login")) {
            // Signed in: opens the first chat as a user does, with a tap on its row in the chats tab.
            ChatsTest.tapRow(ChatsTest.tab(activity, 2), 0, false);
            waitFor("the chat", () -> activity.findViewById(R.id.input) != null);
            // The chat screen is taken to be the parent of its input field.
            View chat = (View) activity.findViewById(R.id.input).getParent();
            waitFor("the chat to load", () -> ((ViewGroup) chat.findViewById(R.id.list)).getChildCount() > 0);
            System.out.println("Chat: " + texts(chat));
            save(activity.getWindow().getDecorView(), "start-chat.png");
        }
    }

    /** The page of the pager that is on screen. */
    private static View page(ViewPager pager) {
        // The page on screen is the child whose left edge equals the scroll offset. For example,
        // in a 1080 px pager, page 2 sits at left 2160 when scrollX is 2160. Before layout every
        // child and the offset are 0, so the width check makes an unlaid pager report no page.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getWidth() > 0)
                return pager.getChildAt(i);
        return null;
    }

    private static boolean refreshing(View view) {
        // Searches the whole tree depth first. Any refreshing SwipeRefreshLayout counts.
        if (view instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) view).isRefreshing())
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (refreshing(((ViewGroup) view).getChildAt(i)))
                return true;
        return false;
    }

    /** As the system lays out an input view: the screen's width, its own height. */
    private static void layout(View view, DisplayMetrics screen) {
        view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        // Creates target when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, and the quality 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
