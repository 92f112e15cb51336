/*
 * Runs a foreground service whose worker thread sends a messages.setActivity request with type
 * "typing" for each peer in ids, then sleeps 5 s, until the service is destroyed. Every start
 * command replaces ids from the "ids" extra, and an empty or missing list stops the service. The
 * worker leaves its loop when the thread field no longer points at it or when it is interrupted,
 * and onDestroy does both.
 */
package anton.polstianka.vkcustomstickers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKParams;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps showing "typing" in the chosen dialogs: messages.setActivity to each peer every 5 s.
 */
public class CrazyTypingService extends Service implements Runnable {

    /**
     * The peers typing now; empty while the service is stopped. Replaced, never changed in place,
     * so the worker thread can walk it.
     */
    public static ArrayList<Integer> ids = new ArrayList<>();

    /**
     * Volatile, so the worker sees onDestroy set the field to null and leaves its loop.
     */
    private volatile Thread thread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra counts as no peers. The extra has to be an Integer[].
        Integer[] extra = intent == null ? null : (Integer[]) intent.getSerializableExtra("ids");
        ids = extra == null ? new ArrayList<Integer>() : new ArrayList<>(Arrays.asList(extra));
        // With no peers the service stops and returns before startForeground, so no notification
        // is posted.
        if (ids.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Notification channels exist only from O on, and the same "typing" id is created on every
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("typing", "Typing", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, StartActivity.class).setAction("anton.polstianka.vkcustomstickers.action.TYPING");
        // Notification id 1 is reused, so a later start command replaces the shown peer count, for
        // example 3 after three peers are chosen.
        startForeground(1, new NotificationCompat.Builder(this, "typing")
                .setSmallIcon(R.mipmap.ic_sticker)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Печатает в диалогах: " + ids.size())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
        // A worker that is already running keeps going and reads the new ids on its next round.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        while (thread == Thread.currentThread()) {
            // Each round walks whatever list ids holds when the round begins. A start command
            // assigns a new list instead of editing this one.
            for (int id : ids) {
                VKParams params = new VKParams("messages.setActivity");
                params.put("peer_id", id);
                params.put("type", "typing");
                VK.getInstance().api(params);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        // Reset so that StartActivity's typing shortcut finds no peers once the service has
        // stopped.
        ids = new ArrayList<>();
        stopForeground(true);
        super.onDestroy();
    }
}
