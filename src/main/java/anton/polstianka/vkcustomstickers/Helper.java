package anton.polstianka.vkcustomstickers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Small static helpers shared by the app.
 */
public class Helper {

    /**
     * One generator shared by every call.
     */
    private static final Random random = new Random();

    /**
     * The link forms StickersKeyboard.parseLink comments on: the last path segment starts with
     * wall, photo, video or topic, then owner_id_item_id. Lower case only, as parseLink compares
     * the type in lower case.
     */
    private static final Pattern VK_LINK = Pattern.compile("^(wall|photo|video|topic)(-?\\d+)_(\\d+)");

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delayMs) {
        // A new main-Looper Handler per call, so this works from any thread. Even with delay 0 the
        // runnable runs later, never inline.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    /**
     * Current unix time in seconds.
     */
    public static int getUnix() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * A random number from min to max inclusive.
     */
    public static int rand(int min, int max) {
        // max must be at least min, since nextInt throws for a bound of 0 or less. rand(1, 3)
        // gives 1, 2 or 3.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * The number with its Russian plural form, e.g. {"стикер", "стикера", "стикеров"} gives
     * "1 стикер", "3 стикера", "25 стикеров".
     */
    public static String declOfNum(int n, String[] forms) {
        // abs gives negative counts the same form as positive ones.
        int n100 = Math.abs(n) % 100, n10 = n100 % 10;
        String form;
        // Last two digits from 11 to 19 take the third form, so 11 and 112 give "стикеров" while
        // 21 gives "стикер" and 22 gives "стикера".
        if (n100 > 10 && n100 < 20) form = forms[2];
        else if (n10 == 1) form = forms[0];
        else if (n10 >= 2 && n10 <= 4) form = forms[1];
        else form = forms[2];
        return n + " " + form;
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String duration(int seconds) {
        // 3725 gives "1:02:05" and 65 gives "1:05".
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * The height that keeps the width:height ratio at newWidth.
     */
    public static int resize(int width, int height, int newWidth) {
        // width must be non-zero. 800x600 resized to width 256 gives height 192.
        return Math.round((float) height * newWidth / width);
    }

    public static int parseInt(String value) {
        // Throws NumberFormatException on null or non-numeric text, with no default value.
        return Integer.parseInt(value);
    }

    /**
     * The app's files folder, created when missing.
     */
    public static File getFilesDirFixed() {
        File dir = Application.context.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * The clipboard text when it is a link StickersKeyboard can comment on, else "".
     */
    public static String getVKLinkClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) Application.context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // An empty clipboard, a missing clip or a missing item all end in the catch and give
            // "".
            String text = String.valueOf(clip.getItemAt(0).coerceToText(Application.context));
            // Same split as parseLink: the last path segment names the item.
            String[] split = text.split("/");
            // find with ^ anchors only the start of the segment, so "wall-1_2?reply=3" matches
            // too.
            if (VK_LINK.matcher(split[split.length - 1]).find()) return text;
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The author picture shown in the anonymous chat.
     */
    public static String anonPhoto() {
        return "res://" + Application.context.getPackageName() + "/" + R.drawable.photo_placeholder;
    }
}
