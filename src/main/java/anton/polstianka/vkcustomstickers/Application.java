/*
 * Sets up process-wide state at start. It keeps the application context in a static field,
 * initialises Fresco, copies four flags from the "settings" preferences into static fields, and
 * fills itemsIds from the keyboard sets in storage. When the bubble flag is on and overlays are
 * allowed, it also starts BubbleService. setStartBubble changes that flag both in memory and in
 * preferences.
 */
package anton.polstianka.vkcustomstickers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;

/**
 * Holds the app context and the settings read at start from the "settings" preferences.
 */
public class Application extends android.app.Application {

    public static Context context;

    public static boolean autoUpdate = true;
    public static boolean loadAllList = true;
    public static boolean hiddenPublicChats = true;
    public static boolean startBubble = false;

    /**
     * The keyboard's sets as owner_id + "_" + id strings.
     */
    public static ArrayList<String> itemsIds = new ArrayList<>();

    /**
     * Width in pixels of the sticker PNGs that are uploaded; cached files remember it.
     */
    public static int size = 256;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because static code in this package, such as BubbleService's preference
        // lookups and setStartBubble, reads Application.context.
        context = this;
        Fresco.initialize(this);

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        autoUpdate = settings.getBoolean("chat_auto_update", true);
        loadAllList = settings.getBoolean("load_all_list", true);
        hiddenPublicChats = settings.getBoolean("hidden_public_chats", true);
        startBubble = settings.getBoolean("start_bubble", false);

        // Rebuilt from storage on each process start. For example, a set with owner_id -5 and id
        // 12 becomes "-5_12".
        itemsIds = new ArrayList<>();
        for (ItemObject item : VKStorage.getInstance().getKeyBoard()) {
            itemsIds.add(item.owner_id + "_" + item.id);
        }

        // Settings.canDrawOverlays exists only from M on, so older versions skip the check. When
        // the check fails, the service is not started but the stored flag stays on.
        if (startBubble && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            // Any failure to start the service is swallowed, so application start-up goes on.
            try {
                startService(new Intent(this, BubbleService.class));
            } catch (Throwable ignored) {
            }
        }
    }

    public static void setStartBubble(boolean start) {
        startBubble = start;
        // apply() writes the preference in the background, while the static field already holds
        // the new value for this process.
        context.getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("start_bubble", start).apply();
    }
}
