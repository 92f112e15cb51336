package anton.polstianka.vkcustomstickers;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named worker thread with its own Looper; posted runnables run one after another in order.
 */
public class DispatchQueue extends HandlerThread {

    private final Handler handler;

    public DispatchQueue(String name) {
        super(name);
        // The thread must be started before getLooper, which waits until the thread's Looper
        // exists.
        start();
        handler = new Handler(getLooper());
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }
}
