/*
 * Routes integer-keyed events from senders to the listeners registered for each id, through one
 * process-wide instance created on first use. Listeners sign up with addObserver and leave with
 * removeObserver. sendEvent copies the list for the id while holding the lock, then calls each
 * listener in the order it was registered. Every read and write of the id-to-list map happens
 * inside the observers monitor, so registering and sending may happen on different threads.
 */
package anton.polstianka.vkcustomstickers;

import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The app's event bus. Observers are called on the thread that sends the event.
 */
public class AppCenter {

    public static final int UPDATE_KEYBOARDS = 1;
    public static final int ON_LOGIN = 2;
    public static final int UPDATE_LIST = 3;
    public static final int UPDATE_ADAPTER = 4;
    public static final int UPDATE_ACCOUNTS = 5;
    /** args: Intent, OnActivityResult */
    public static final int ACTIVITY_RESULT = 6;
    /** args: permission, OnRequestPermission */
    public static final int REQUEST_PERMISSION = 7;
    /** args: captcha sid, captcha key */
    public static final int RETURN_CAPTCHA = 8;
    /** args: query */
    public static final int SEARCH = 9;
    /** args: seek bar progress */
    public static final int BUBBLE_OPACITY = 10;
    /** args: seek bar progress */
    public static final int BUBBLE_SIZE = 11;

    public interface AppListener {
        void onEvent(int id, Object... args);
    }

    public interface OnActivityResult {
        void onResult(Intent intent);
    }

    public interface OnRequestPermission {
        void onPermission(boolean granted);
    }

    /**
     * Each event id maps to its listeners in registration order. A list is created on the first
     * registration for its id and stays in the map even after removals empty it.
     */
    private final SparseArray<ArrayList<AppListener>> observers = new SparseArray<>();

    public void addObserver(AppListener listener, int id) {
        synchronized (observers) {
            ArrayList<AppListener> list = observers.get(id);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(id, list);
            }
            // A listener added twice for one id is kept once, so it is called once per event.
            if (!list.contains(listener)) list.add(listener);
        }
    }

    public void removeObserver(AppListener listener, int id) {
        synchronized (observers) {
            ArrayList<AppListener> list = observers.get(id);
            if (list != null) list.remove(listener);
        }
    }

    /**
     * Calls a copy of the observer list, so an observer may remove itself meanwhile.
     */
    public void sendEvent(int id, Object... args) {
        ArrayList<AppListener> list;
        synchronized (observers) {
            list = observers.get(id);
            // Nothing has ever registered for this id, so the event is dropped.
            if (list == null) return;
            list = new ArrayList<>(list);
        }
        // Listeners run on the caller's thread without the lock held, so a listener may register
        // others or send another event. A listener added during this loop is first called on the
        // next event.
        for (AppListener listener : list) {
            listener.onEvent(id, args);
        }
    }

    /**
     * Volatile, so a thread that reads a non-null value also sees the fully built instance.
     */
    private static volatile AppCenter Instance = null;

    public static AppCenter getInstance() {
        // Double-checked locking: once an instance exists, this read skips the lock. The second
        // read inside the lock stops two threads racing on first use from each creating an
        // instance.
        AppCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppCenter();
                }
            }
        }
        return localInstance;
    }
}
