/*
 * Shows a floating sticker icon in an overlay window, and a full-width sticker panel that opens
 * below it. onCreate builds a StickersKeyboard by hand, takes its input view as the panel, and
 * adds the bubble to the WindowManager. A touch on the bubble either drags it or, if it stays
 * within 5 dp, opens or closes the panel. The service listens on AppCenter for opacity and size
 * changes; it applies them, keeps them in static fields and saves them to the "settings"
 * preferences. onDestroy removes both windows and both observers.
 */
package anton.polstianka.vkcustomstickers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * A draggable bubble over other apps; a tap opens or closes the sticker keyboard panel below it.
 */
public class BubbleService extends Service implements AppCenter.AppListener {

    /**
     * Read when the class is first loaded, which needs Application.context to be set already. The
     * default of 1 makes the bubble fully opaque, and the value is shared by every instance of the
     * service.
     */
    public static float BUBBLE_OPACITY = preferences().getFloat("bubble_opacity", 1f);

    /**
     * The bubble's side is 40 + 8 × BUBBLE_SIZE dp, so the default 2 gives 56 dp.
     */
    public static int BUBBLE_SIZE = preferences().getInt("bubble_size", 2);

    private WindowManager windowManager;
    private ImageView bubble;
    private WindowManager.LayoutParams bubbleParams, panelParams;
    private StickersKeyboard keyboard;
    private View panel;

    private static SharedPreferences preferences() {
        return Application.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * From O on, overlays use TYPE_APPLICATION_OVERLAY, since apps can no longer use TYPE_PHONE
     * there. FLAG_NOT_FOCUSABLE leaves key input with the window underneath. Top-left gravity
     * makes x and y offsets from the top-left corner of the screen, which the drag and panel
     * placement rely on.
     */
    private static WindowManager.LayoutParams windowParams(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The keyboard is driven by hand as InputView does, with a themed context of this service.
        keyboard = new StickersKeyboard();
        keyboard.context = new ContextThemeWrapper(this, R.style.AppTheme);
        keyboard.onClickView = new StickersKeyboard.OnClickView() {
            @Override
            public void onOpenApp() {
                // The keyboard's onOpenApp callback opens or closes the panel here, so the panel
                // can be closed from inside itself.
                togglePanel();
            }
        };
        keyboard.onCreate();
        panel = keyboard.onCreateInputView();
        // The panel fills the screen width and is 252 dp high. Its y is set each time it opens.
        panelParams = windowParams(WindowManager.LayoutParams.MATCH_PARENT, UI.dp(252));

        bubble = new ImageView(this);
        bubble.setImageResource(R.mipmap.ic_sticker);
        bubble.setAlpha(BUBBLE_OPACITY);
        bubbleParams = windowParams(UI.dp(40 + 8 * BUBBLE_SIZE), UI.dp(40 + 8 * BUBBLE_SIZE));
        // The bubble starts at the left edge, 100 dp from the top.
        bubbleParams.y = UI.dp(100);
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // The window position and raw touch point captured at ACTION_DOWN. Each move is
            // measured from these, so the bubble follows the finger without drift building up.
            private int x, y;
            private float touchX, touchY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = bubbleParams.x;
                        y = bubbleParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        moved = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - touchX), dy = (int) (event.getRawY() - touchY);
                        // A drag starts when |dx| + |dy| passes 5 dp: dx 3 dp plus dy 3 dp gives 6
                        // dp and starts it. Once set, moved stays true for the rest of the
                        // gesture, so later small moves still move the bubble.
                        if (Math.abs(dx) + Math.abs(dy) > UI.dp(5)) {
                            moved = true;
                        }
                        if (moved) {
                            bubbleParams.x = x + dx;
                            bubbleParams.y = y + dy;
                            update();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A touch that never passed the threshold counts as a tap and toggles the
                        // panel; a drag does not.
                        if (!moved) {
                            togglePanel();
                        }
                        break;
                }
                // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this listener.
                return true;
            }
        });
        windowManager.addView(bubble, bubbleParams);

        // Only opacity and size events are observed, and onDestroy removes both observers again.
        AppCenter.getInstance().addObserver(this, AppCenter.BUBBLE_OPACITY);
        AppCenter.getInstance().addObserver(this, AppCenter.BUBBLE_SIZE);
    }

    private void togglePanel() {
        // A view attached through the window manager has a parent, so this tells whether the panel
        // is showing.
        if (panel.getParent() != null) {
            windowManager.removeView(panel);
        } else {
            // Opening puts the panel's top at the bubble's bottom edge. For example, a bubble at y
            // 100 dp with a 56 dp height puts the panel at 156 dp.
            panelParams.y = bubbleParams.y + bubbleParams.height;
            windowManager.addView(panel, panelParams);
        }
    }

    /**
     * Applies the bubble's position and size, and keeps an open panel just below it.
     */
    private void update() {
        windowManager.updateViewLayout(bubble, bubbleParams);
        if (panel.getParent() != null) {
            panelParams.y = bubbleParams.y + bubbleParams.height;
            windowManager.updateViewLayout(panel, panelParams);
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.BUBBLE_OPACITY) {
            // Progress p counts as transparency, and alpha is (10 − p) / 10: 0 gives 1, 3 gives
            // 0.7, 10 gives 0.
            BUBBLE_OPACITY = (10 - (int) args[0]) / 10f;
            bubble.setAlpha(BUBBLE_OPACITY);
            preferences().edit().putFloat("bubble_opacity", BUBBLE_OPACITY).apply();
        } else if (id == AppCenter.BUBBLE_SIZE) {
            BUBBLE_SIZE = (int) args[0];
            // Width and height change together so the bubble stays square. update() also moves an
            // open panel to the new bottom edge.
            bubbleParams.width = bubbleParams.height = UI.dp(40 + 8 * BUBBLE_SIZE);
            update();
            preferences().edit().putInt("bubble_size", BUBBLE_SIZE).apply();
        }
    }

    @Override
    public void onDestroy() {
        AppCenter.getInstance().removeObserver(this, AppCenter.BUBBLE_OPACITY);
        AppCenter.getInstance().removeObserver(this, AppCenter.BUBBLE_SIZE);
        // The panel is removed only while it is showing, because removeView throws for a view that
        // is not attached.
        if (panel.getParent() != null) {
            windowManager.removeView(panel);
        }
        windowManager.removeView(bubble);
        // The keyboard is destroyed only after its view has been taken off the screen.
        keyboard.onDestroy();
        super.onDestroy();
    }
}
