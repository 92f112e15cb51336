/*
 * Runs as an Android input method that shows sticker packs in place of a typing keyboard, and also
 * works inside the app when context is set before onCreate, so keyboard stays false and status
 * goes to dialogs and toasts. onCreateInputView inflates the layout, and getIcons builds a tab
 * strip and a ViewPager of sticker grids. A tapped sticker that is not yet a "doc" id is uploaded
 * with VKUploadGraffiti and saved by saveGraffiti. The doc is then sent to dialogs through send
 * and sendDoc, or as a comment through parseLink and sendComment. showDefault switches back to the
 * stickers panel.
 */
package anton.polstianka.vkcustomstickers;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.adapters.DialogsGridAdapter;
import anton.polstianka.vkcustomstickers.adapters.ThumbsAdapter;
import anton.polstianka.vkcustomstickers.views.SendDialog;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.StickerObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKError;
import anton.polstianka.vkcustomstickers.vk.VKExecutes;
import anton.polstianka.vkcustomstickers.vk.VKParams;
import anton.polstianka.vkcustomstickers.vk.VKStorage;
import anton.polstianka.vkcustomstickers.vk.VKUploadGraffiti;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickersKeyboard extends InputMethodService implements AdapterView.OnItemClickListener, AppCenter.AppListener, VK.OnVKListener {

    /**
     * view is the inflated keyboard root whose window token fixViewToken borrows; stickers,
     * dialogs and keyboard_text are the three panels, and the code makes one of them visible at a
     * time: the sticker pager, the grid of target dialogs, or a status line.
     */
    private View view, stickers;
    /**
     * Grid of target dialogs filled in onResult; checkLink inserts a comment entry into its
     * adapter, and onItemClick reads the tapped entry's id.
     */
    private GridView dialogs;
    private ViewPager pager;
    private TextView keyboard_text;
    private LinearLayout listIcons;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Index of the highlighted child in listIcons, or -1 before getIcons has run. In keyboard mode
     * child 0 is the back-to-keyboard button, so a pager page p maps to child p + 1.
     */
    private int active;
    /**
     * Sticker picked in keyboard mode while the user still has to choose a target in the dialogs
     * grid; saveGraffiti replaces its png with the saved doc id, and send clears it, so later
     * dialog taps are ignored until a new sticker is picked.
     */
    private StickerObject activeSticker;
    /**
     * Set to the application context by onCreate. Code that assigns it before onCreate runs makes
     * onCreate skip its setup, and that is how the embedded, non-keyboard mode arises.
     */
    public Context context = null;
    /**
     * Optional callback told when the store icon has opened StartActivity.
     */
    public OnClickView onClickView = null;
    /**
     * When set in non-keyboard mode, a picked sticker is handed to this callback as a doc id
     * instead of opening a SendDialog.
     */
    public OnClickSticker onClickSticker = null;
    /**
     * True only when onCreate ran its setup without throwing; every status path checks it to
     * choose between the in-keyboard text panel and dialogs or toasts.
     */
    public boolean keyboard = false;
    /**
     * Clipboard listener kept so onCreateInputView can replace it and onDestroy can remove it.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

    /**
     * Shared click handler for the pack and store icons. Each icon's tag is Object[]{item, index},
     * where index is the position in getIcons' item list and therefore also the pager page.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Object[] params = (Object[]) view.getTag();
                int position = (int) params[1];
                ItemObject itemObject = (ItemObject) params[0];
                if (itemObject != null) {
                    // Pack icons carry a non-null item, so the tap jumps to that pack's page with
                    // animation.
                    pager.setCurrentItem(position, true);
                } else {
                    // The store icon carries a null item. FLAG_ACTIVITY_NEW_TASK is required
                    // because the context here is not an activity.
                    context.startActivity(new Intent(context, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    if (onClickView != null) {
                        onClickView.onOpenApp();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * Receives the dialog list requested by VK.getDialogs in onCreateInputView. An empty list
     * leaves the grid without an adapter, and checkLink then does nothing.
     */
    @Override
    public void onResult(Object result) {
        ArrayList<OwnerObject> list = (ArrayList<OwnerObject>) result;
        if (list.size() != 0) {
            // An entry with id 3 is put first; onItemClick treats id 3 as a way back to the
            // stickers panel rather than as a dialog to send to.
            OwnerObject o = new OwnerObject(3);
            o.name = "Назад";
            list.add(0, o);
            dialogs.setAdapter(new DialogsGridAdapter(list));
            dialogs.setOnItemClickListener(this);
            // Runs here as well as on clipboard changes, so a link copied before the list loaded
            // still gets the comment entry.
            checkLink();
        }
    }

    /**
     * Sets up only when context is still null. The theme must be applied before super.onCreate.
     * active and activeSticker are reset on every call.
     */
    @Override
    public void onCreate() {
        if (context == null) {
            try {
                setTheme(R.style.AppTheme);
                super.onCreate();
                context = getApplicationContext();
                keyboard = true;
            } catch (Throwable ignored) {
            }
        }
        activeSticker = null;
        active = -1;
    }

    /**
     * Asks for a captcha answer and hands it to the listener. In keyboard mode no dialog is shown;
     * the user is sent to StartActivity with a toast. sid and url are copied into final locals so
     * the anonymous listeners can use them.
     */
    private void onCaptchaDialog(String sid, String url, final StartActivity.OnVKCaptchaListener onVKCaptchaListener) {
        if (keyboard) {
            context.startActivity(new Intent(context, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Toast.makeText(context, "Отправьте стикер черех приложение", Toast.LENGTH_LONG).show();
        } else {
            final String captcha_sid = sid, captcha_img = url;
            final View view = LayoutInflater.from(context).inflate(R.layout.captcha_dialog, null, false);
            final SimpleDraweeView simpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.captcha_container);
            // Fresco's SimpleDraweeView loads the captcha image from the given URL.
            simpleDraweeView.setImageURI(Uri.parse(captcha_img));
            final EditText captchaAnswer = (EditText) view.findViewById(R.id.captchaAnswer);
            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setCancelable(false);
            alert.setView(view);
            alert.setTitle("Подтверждение");
            alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String captcha_key = String.valueOf(captchaAnswer.getText());
                    // An empty answer shows a toast and builds a fresh captcha dialog with the
                    // same sid and image, so the listener is only called with a non-empty key.
                    if (TextUtils.isEmpty(captcha_key)) {
                        Toast.makeText(context, "Нужно ввести код с картинки", Toast.LENGTH_SHORT).show();
                        onCaptchaDialog(captcha_sid, captcha_img, onVKCaptchaListener);
                    } else {
                        onVKCaptchaListener.onVKCaptcha(captcha_sid, captcha_key);
                    }
                }
            });
            final AlertDialog dialog = alert.create();
            // The window gets the keyboard view's token before show(); a service has no activity
            // window of its own for the dialog to attach to.
            fixViewToken(dialog.getWindow());
            captchaAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Forces the soft keyboard open for the answer field once it gains focus.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            captchaAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME send action repeats the positive button's logic, so the answer can
                    // be submitted from the keyboard.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // Closes the dialog as the positive button does before the answer is used.
                        dialog.dismiss();
                        String captcha_key = String.valueOf(captchaAnswer.getText());
                        if (TextUtils.isEmpty(captcha_key)) {
                            Toast.makeText(context, "Нужно ввести код с картинки", Toast.LENGTH_SHORT).show();
                            onCaptchaDialog(captcha_sid, captcha_img, onVKCaptchaListener);
                        } else {
                            onVKCaptchaListener.onVKCaptcha(captcha_sid, captcha_key);
                        }
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Posts a comment built by parseLink and reports the outcome. A ProgressDialog is created in
     * both modes but is shown only in non-keyboard mode; keyboard mode shows the status text
     * instead.
     */
    private void sendComment(final VKParams vkParams) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        if (keyboard) {
            dialogs.setVisibility(View.GONE);
            stickers.setVisibility(View.GONE);
            keyboard_text.setVisibility(View.VISIBLE);
            keyboard_text.setText("Отправляю...");
        } else {
            fixViewToken(progressDialog.getWindow());
            progressDialog.setMessage("Отправляю...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        VK.getInstance().api(vkParams, new VK.VKRequestListener() {
            @Override
            public void onVKResult(Object object) {
                try {
                    // On success, keyboard mode shows the sent message, and showDefault returns to
                    // the stickers after its delay.
                    if (keyboard) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        keyboard_text.setText("Отправлено");
                        showDefault();
                    } else {
                        Toast.makeText(context, "Отправлено", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onError(VKError error) {
                try {
                    // In keyboard mode an error, captcha or not, sends the user to the app:
                    // showDefault is scheduled with a 1000 delay and StartActivity with a 1500
                    // delay.
                    if (keyboard) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        keyboard_text.setText("Отправьте через приложение");
                        showDefault();
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(new Intent(context, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }, 1500);
                    } else {
                        progressDialog.dismiss();
                        // On a captcha error the answer is added to the same VKParams and
                        // sendComment is called again. This repeats until the request succeeds or
                        // fails without a captcha.
                        if (error.isCaptcha) {
                            onCaptchaDialog(error.captcha_sid, error.captcha_img, new StartActivity.OnVKCaptchaListener() {
                                @Override
                                public void onVKCaptcha(String captcha_sid, String captcha_key) {
                                    vkParams.put("captcha_sid", captcha_sid);
                                    vkParams.put("captcha_key", captcha_key);
                                    sendComment(vkParams);
                                }
                            });
                        } else {
                            Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Turns a copied link into a createComment request carrying the sticker as attachment. Only
     * the text after the last "/" is matched; the pattern is anchored at its start, so trailing
     * text is ignored. For a link ending in "wall-123_456", type is "wall", owner_id is "-123" and
     * item_id is "456".
     */
    private void parseLink(String link, StickerObject sticker) {
        try {
            String[] link_split = link.split("/");
            final String name = link_split[link_split.length - 1];
            Matcher m = Pattern.compile("^(wall|photo|video|topic)(-?\\d+)_(\\d+)", Pattern.CASE_INSENSITIVE).matcher(name);
            if (m.find()) {
                String type = m.group(1);
                String owner_id = m.group(2);
                String item_id = m.group(3);
                String attachment = "";
                // A photo attachment wins when both photo ids are non-zero; for example
                // photoOwnerId 5 and photoId 7 give "photo5_7". Otherwise only a png that already
                // holds a "doc" id is usable.
                if (sticker.photoId != 0 && sticker.photoOwnerId != 0) {
                    attachment = "photo" + sticker.photoOwnerId + "_" + sticker.photoId;
                }
                if (TextUtils.isEmpty(attachment) && sticker.png.startsWith("doc")) {
                    attachment = sticker.png;
                }
                // With no usable attachment, the toast is shown and showDefault brings the
                // stickers back.
                if (TextUtils.isEmpty(attachment)) {
                    Toast.makeText(context, "Нельзя отправить этот стикер", Toast.LENGTH_SHORT).show();
                    showDefault();
                } else {
                    VKParams vkParams = null;
                    // The type comparisons are case-sensitive, while the pattern is not. A match
                    // such as "WALL-1_2" therefore falls through every branch and is reported as
                    // an invalid link.
                    if (type.equals("wall") || type.equals("post")) {
                        vkParams = new VKParams("wall.createComment");
                        vkParams.put("owner_id", owner_id);
                        vkParams.put("post_id", item_id);
                        vkParams.put("attachments", attachment);
                    } else if (type.equals("photo")) {
                        vkParams = new VKParams("photos.createComment");
                        vkParams.put("owner_id", owner_id);
                        vkParams.put("photo_id", item_id);
                        vkParams.put("attachments", attachment);
                    } else if (type.equals("topic")) {
                        vkParams = new VKParams("board.createComment");
                        // For topics the captured owner part is sent as group_id, not owner_id.
                        vkParams.put("group_id", owner_id);
                        vkParams.put("topic_id", item_id);
                        vkParams.put("attachments", attachment);
                    } else if (type.equals("video")) {
                        vkParams = new VKParams("video.createComment");
                        vkParams.put("owner_id", owner_id);
                        vkParams.put("video_id", item_id);
                        vkParams.put("attachments", attachment);
                    }
                    if (vkParams == null) {
                        Toast.makeText(context, "Неверная ссылка", Toast.LENGTH_SHORT).show();
                        showDefault();
                    } else {
                        sendComment(vkParams);
                    }
                }
            } else {
                Toast.makeText(context, "Неверная ссылка", Toast.LENGTH_SHORT).show();
                showDefault();
            }
        } catch (Throwable ignored) {
            Toast.makeText(context, "Неверная ссылка", Toast.LENGTH_SHORT).show();
            showDefault();
        }
    }

    /**
     * Adds the comment entry (id 4) just after the back entry once the clipboard holds a link. The
     * check on index 1 keeps repeated clipboard changes from inserting it twice. If onResult has
     * not yet set an adapter, getAdapter() is null and the throw is swallowed.
     */
    private void checkLink() {
        try {
            String clipboardText = Helper.getVKLinkClipboard();
            if (!TextUtils.isEmpty(clipboardText)) {
                if (dialogs.getAdapter().getCount() != 0) {
                    DialogsGridAdapter dialogsGridAdapter = (DialogsGridAdapter) dialogs.getAdapter();
                    // onResult only sets an adapter for a non-empty list and always prepends the
                    // back entry, so an adapter seen here holds at least two items and get(1)
                    // exists.
                    if (dialogsGridAdapter.items.get(1).id != 4) {
                        OwnerObject o = new OwnerObject(4);
                        o.name = "Комментарий";
                        dialogsGridAdapter.items.add(1, o);
                        dialogsGridAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns a bare TextView as the candidates view.
     */
    @Override
    public View onCreateCandidatesView() {
        return new TextView(this);
    }

    @Override
    public View onCreateInputView() {
        try {
            // The listener of an earlier input view is replaced, and the last one is removed in
            // onDestroy, so checkLink runs once on each clipboard change.
            ClipboardManager clipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipListener != null) clipBoard.removePrimaryClipChangedListener(clipListener);
            // The listener is created here and stored in clipListener.
            clipBoard.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    checkLink();
                }
            });
        } catch (Throwable ignored) {
        }
        // Views are looked up only after the clipboard step, so they are still null if a clipboard
        // change fires before this point; checkLink swallows the resulting exception.
        view = LayoutInflater.from(context).inflate(R.layout.keyboard_layout, null, false);
        keyboard_text = view.findViewById(R.id.keyboard_text);
        stickers = view.findViewById(R.id.stickers);
        dialogs = view.findViewById(R.id.dialogs);
        pager = view.findViewById(R.id.pager);
        listIcons = view.findViewById(R.id.list);
        horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        // Builds the tab strip and the pager on a background thread; the views found above must
        // exist before it posts its UI work.
        getIcons();
        // Subscribes to AppCenter so onEvent can rebuild the icons when the keyboard list changes.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_KEYBOARDS);
        AppCenter.getInstance().addObserver(this, AppCenter.ON_LOGIN);
        // Only keyboard mode loads the dialogs list, which arrives in onResult and fills the
        // dialogs grid.
        if (keyboard) {
            VK.getInstance().getDialogs(this, false);
        }
        return view;
    }

    /**
     * Reads the stored pack list off the UI thread, then posts the UI work that fills listIcons
     * and sets up the pager.
     */
    private void getIcons() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ItemObject> items = VKStorage.getInstance().getKeyBoard();
                // A placeholder item at index 0 becomes the clock tab and the first page; the
                // trailing null becomes the store icon, which has no page. With packs A and B,
                // items is [placeholder, A, B, null].
                items.add(0, new ItemObject());
                items.add(null);
                // The two added entries mean the size is at least 2 at this point.
                if (items.size() != 0) {
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            listIcons.removeAllViews();
                            // Each tab is 60dp wide and 50dp tall; pack thumbnails get a 12dp
                            // padding on every side.
                            int iconHeight = UI.dp(50);
                            int p = UI.dp(12);
                            // Keyboard mode puts a back-to-keyboard button first, at child 0, so
                            // for [placeholder, A, B, null] the children are back, clock, A, B,
                            // store.
                            if (keyboard) {
                                ImageView back_keyboard = new ImageView(context);
                                back_keyboard.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                back_keyboard.setImageResource(R.drawable.ic_action_keyboard);
                                back_keyboard.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            // Switches to the previous input method, using the
                                            // token of this service's own window.
                                            inputMethodManager.switchToLastInputMethod(getWindow().getWindow().getAttributes().token);
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                });
                                listIcons.addView(back_keyboard, new LinearLayout.LayoutParams(UI.dp(60), iconHeight));
                            }
                            for (int i = 0; i < items.size(); i++) {
                                if (i == 0) {
                                    ImageView clock = new ImageView(context);
                                    clock.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    clock.setImageResource(R.drawable.ic_action_clock);
                                    // The clock tab starts highlighted, and active is set to its
                                    // child index: 1 after the back button, or 0 when there is
                                    // none.
                                    clock.setBackgroundResource(R.drawable.active_like);
                                    clock.setTag(new Object[]{null, i});
                                    clock.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pager.setCurrentItem(0, true);
                                        }
                                    });
                                    listIcons.addView(clock, new LinearLayout.LayoutParams(UI.dp(60), iconHeight));
                                    active = keyboard ? 1 : 0;
                                } else if (i == items.size() - 1) {
                                    ImageView storeIcon = new ImageView(context);
                                    storeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    storeIcon.setImageResource(R.drawable.ic_action_store);
                                    storeIcon.setTag(new Object[]{null, i});
                                    storeIcon.setOnClickListener(itemClick);
                                    listIcons.addView(storeIcon, new LinearLayout.LayoutParams(UI.dp(60), iconHeight));
                                    break;
                                } else {
                                    ItemObject item = items.get(i);
                                    SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context);
                                    simpleDraweeView.setTag(new Object[]{item, i});
                                    simpleDraweeView.setPadding(p, p, p, p);
                                    simpleDraweeView.setOnClickListener(itemClick);
                                    simpleDraweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
                                    // Pack thumbnails load through Fresco, decoded down to 40dp
                                    // square; setOldController lets the new controller reuse the
                                    // view's previous one.
                                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumb))
                                            .setResizeOptions(new ResizeOptions(UI.dp(40), UI.dp(40)))
                                            .build();
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setOldController(simpleDraweeView.getController())
                                            .setImageRequest(imageRequest)
                                            .build();
                                    simpleDraweeView.setController(controller);
                                    listIcons.addView(simpleDraweeView, new LinearLayout.LayoutParams(UI.dp(60), iconHeight));
                                }
                            }
                            // The pager uses the same list as the icons, so item index and page
                            // index match.
                            pager.setAdapter(new StickersPagerAdapter(items));
                            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Moves the highlight from the old tab to the new one and
                                    // scrolls the strip to it. With the back button present, page
                                    // 2 (pack B in the example) highlights child 3. Errors such as
                                    // a missing child are swallowed.
                                    try {
                                        if (keyboard) {
                                            position = position + 1;
                                        }
                                        if (active != -1) {
                                            listIcons.getChildAt(active).setBackgroundColor(Color.TRANSPARENT);
                                        }
                                        active = position;
                                        listIcons.getChildAt(active).setBackgroundResource(R.drawable.active_like);
                                        UI.focusOnView(horizontalScrollView, listIcons.getChildAt(active));
                                    } catch (Throwable ignored) {
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Handles taps in both the sticker grids (ThumbsAdapter) and the dialogs grid
     * (DialogsGridAdapter). A sticker whose png does not start with "doc" must first be uploaded
     * and saved as a doc before it can be sent.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (parent.getAdapter() instanceof ThumbsAdapter) {
                final StickerObject sticker = (StickerObject) parent.getItemAtPosition(position);
                // A link already saved as a doc is sent as that doc.
                String docId = VKStorage.getInstance().getDocId(sticker.png);
                if (docId != null) sticker.png = docId;
                // In keyboard mode the sticker is kept in activeSticker, and the target is picked
                // later from the dialogs grid.
                if (keyboard) {
                    activeSticker = sticker;
                    // A sticker that is not a doc yet is uploaded; on success saveGraffiti
                    // switches to the dialogs grid and stores the new doc id in activeSticker.
                    if (!sticker.png.startsWith("doc")) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        keyboard_text.setText("Загружаю..");
                        VKUploadGraffiti vkUploadGraffiti = new VKUploadGraffiti();
                        vkUploadGraffiti.onGraffitiUploadListener = new VKUploadGraffiti.OnGraffitiUploadListener() {
                            @Override
                            public void onFinishUpload(String response) {
                                try {
                                    // A null upload response means the upload failed; the status
                                    // text shows the error and showDefault returns to the
                                    // stickers.
                                    if (response == null) {
                                        dialogs.setVisibility(View.GONE);
                                        stickers.setVisibility(View.GONE);
                                        keyboard_text.setVisibility(View.VISIBLE);
                                        keyboard_text.setText("Ошибка сервера ВКонтакте");
                                        showDefault();
                                    } else {
                                        dialogs.setVisibility(View.GONE);
                                        stickers.setVisibility(View.GONE);
                                        keyboard_text.setVisibility(View.VISIBLE);
                                        keyboard_text.setText("Сохраняю...");
                                        VKParams vkParams = new VKParams("docs.save");
                                        vkParams.put("file", response);
                                        // The file title is "GRAF_" followed by the value of
                                        // Helper.getUnix() and ".png".
                                        vkParams.put("title", "GRAF_" + Helper.getUnix() + ".png");
                                        saveGraffiti(vkParams);
                                    }
                                } catch (Throwable ignored) {
                                    dialogs.setVisibility(View.GONE);
                                    stickers.setVisibility(View.GONE);
                                    keyboard_text.setVisibility(View.VISIBLE);
                                    keyboard_text.setText("Ошибка сервера ВКонтакте");
                                    showDefault();
                                }
                            }
                        };
                        vkUploadGraffiti.upload(sticker.png);
                    } else {
                        // An existing doc can be sent at once, so the dialogs grid is shown
                        // directly.
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.GONE);
                        dialogs.setVisibility(View.VISIBLE);
                    }
                } else {
                    // In embedded mode with a callback, the caller receives a doc id, either
                    // directly or after upload and saveGraffiti.
                    if (onClickSticker != null) {
                        if (sticker.png.startsWith("doc")) {
                            onClickSticker.onClickSticker(sticker.png);
                        } else {
                            final ProgressDialog progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage("Загружаю..");
                            progressDialog.setCancelable(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            fixViewToken(progressDialog.getWindow());
                            progressDialog.show();
                            VKUploadGraffiti vkUploadGraffiti = new VKUploadGraffiti();
                            vkUploadGraffiti.onGraffitiUploadListener = new VKUploadGraffiti.OnGraffitiUploadListener() {
                                @Override
                                public void onFinishUpload(String response) {
                                    try {
                                        progressDialog.dismiss();
                                        if (response == null) {
                                            Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                                        } else {
                                            VKParams vkParams = new VKParams("docs.save");
                                            vkParams.put("file", response);
                                            vkParams.put("title", "GRAF_" + Helper.getUnix() + ".png");
                                            saveGraffiti(vkParams);
                                        }
                                    } catch (Throwable ignored) {
                                        Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            vkUploadGraffiti.upload(sticker.png);
                        }
                    } else {
                        // Without a callback, a doc sticker opens a bottom SendDialog, 336dp high,
                        // in selection mode, and the chosen peer ids go to send.
                        if (sticker.png.startsWith("doc")) {
                            SendDialog sendDialog = new SendDialog(context, R.style.AppTheme_MenuTheme);
                            sendDialog.sendComment = false;
                            fixViewToken(sendDialog.getWindow());
                            sendDialog.typing = false;
                            sendDialog.selectionMode = true;
                            sendDialog.onPeerIds = new SendDialog.OnPeerIds() {
                                @Override
                                public void onPeerIds(ArrayList<Integer> ids) {
                                    send(ids, sticker);
                                }

                                @Override
                                public void onComment() {

                                }
                            };
                            sendDialog.init();
                            sendDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, UI.dp(336));
                            sendDialog.getWindow().setGravity(Gravity.BOTTOM);
                            sendDialog.show();
                        } else {
                            final ProgressDialog progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage("Загружаю..");
                            progressDialog.setCancelable(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            fixViewToken(progressDialog.getWindow());
                            progressDialog.show();
                            VKUploadGraffiti vkUploadGraffiti = new VKUploadGraffiti();
                            vkUploadGraffiti.onGraffitiUploadListener = new VKUploadGraffiti.OnGraffitiUploadListener() {
                                @Override
                                public void onFinishUpload(String response) {
                                    try {
                                        progressDialog.dismiss();
                                        if (response == null) {
                                            Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                                        } else {
                                            VKParams vkParams = new VKParams("docs.save");
                                            vkParams.put("file", response);
                                            vkParams.put("title", "GRAF_" + Helper.getUnix() + ".png");
                                            saveGraffiti(vkParams);
                                        }
                                    } catch (Throwable ignored) {
                                        Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            vkUploadGraffiti.upload(sticker.png);
                        }
                    }
                }
            } else if (parent.getAdapter() instanceof DialogsGridAdapter) {
                if (activeSticker != null) {
                    OwnerObject ownerObject = (OwnerObject) parent.getAdapter().getItem(position);
                    if (ownerObject.id == 3) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.VISIBLE);
                        keyboard_text.setVisibility(View.GONE);
                    } else if (ownerObject.id == 4) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        // The clipboard is read again at tap time, so the link used is whatever it
                        // holds now, not the one that added the entry.
                        parseLink(Helper.getVKLinkClipboard(), activeSticker);
                    } else {
                        ArrayList<Integer> ids = new ArrayList<>();
                        ids.add(ownerObject.id);
                        send(ids, activeSticker);
                    }
                }
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * super.onDestroy runs first, inside a try, so a throw there cannot stop the observer and
     * clipboard cleanup.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable ignored) {
        }
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_KEYBOARDS);
        AppCenter.getInstance().removeObserver(this, AppCenter.ON_LOGIN);
        try {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        } catch (Throwable ignored) {
        }
    }

    /**
     * UPDATE_KEYBOARDS clears the strip and rebuilds icons and pager from storage; ON_LOGIN is
     * received but does nothing.
     */
    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.UPDATE_KEYBOARDS) {
            listIcons.removeAllViews();
            getIcons();
        } else if (id == AppCenter.ON_LOGIN) {

        }
    }

    /**
     * Sends by the sticker's current png, which at this point is normally a doc id set by
     * saveGraffiti or by the lookup in onItemClick.
     */
    private void send(ArrayList<Integer> ids, StickerObject sticker) {
        send(ids, sticker.png);
    }

    private void send(ArrayList<Integer> ids, String sticker) {
        // activeSticker is cleared before the request, so further taps in the dialogs grid do
        // nothing until another sticker is picked.
        activeSticker = null;
        if (sticker.startsWith("doc")) {
            // A doc goes out as one "execute" call whose code VKExecutes.send builds for all ids
            // at once.
            VKParams vkParams = new VKParams("execute");
            vkParams.put("code", VKExecutes.send(ids, sticker, ""));
            sendDoc(vkParams, sticker, ids);
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Загружаю..");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            fixViewToken(progressDialog.getWindow());
            progressDialog.show();
            VKUploadGraffiti vkUploadGraffiti = new VKUploadGraffiti();
            vkUploadGraffiti.onGraffitiUploadListener = new VKUploadGraffiti.OnGraffitiUploadListener() {
                @Override
                public void onFinishUpload(String response) {
                    try {
                        progressDialog.dismiss();
                        if (response == null) {
                            Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                        } else {
                            VKParams vkParams = new VKParams("docs.save");
                            vkParams.put("file", response);
                            vkParams.put("title", "GRAF_" + Helper.getUnix() + ".png");
                            saveGraffiti(vkParams);
                        }
                    } catch (Throwable ignored) {
                        Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            vkUploadGraffiti.upload(sticker);
        }
    }

    /**
     * Sends a doc with the execute request from send and reports the result. docId and ids are
     * used only to repeat the same call after a captcha answer.
     */
    private void sendDoc(final VKParams vkParams, final String docId, final ArrayList<Integer> ids) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        if (keyboard) {
            dialogs.setVisibility(View.GONE);
            stickers.setVisibility(View.GONE);
            keyboard_text.setVisibility(View.VISIBLE);
            keyboard_text.setText("Отправка..");
        } else {
            progressDialog.setMessage("Отправляю..");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            fixViewToken(progressDialog.getWindow());
            progressDialog.show();
        }
        VK.getInstance().api(vkParams, new VK.VKRequestListener() {
            @Override
            public void onVKResult(Object object) {
                try {
                    if (keyboard) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        keyboard_text.setText("Отправлено");
                        showDefault();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(context, "Отправлено", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable ignored) {
                    if (keyboard) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        keyboard_text.setText("Ошибка сервера ВКонтакте");
                        showDefault();
                    } else {
                        Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                // In keyboard mode any error sends the user to the app: StartActivity opens after
                // a 700 delay and showDefault after 1000.
                if (keyboard) {
                    dialogs.setVisibility(View.GONE);
                    stickers.setVisibility(View.GONE);
                    keyboard_text.setVisibility(View.VISIBLE);
                    keyboard_text.setText("Отправьте через приложение");
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            context.startActivity(new Intent(context, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }, 700);
                    showDefault();
                } else {
                    progressDialog.dismiss();
                    // On a captcha error the answer is added to the same params and sendDoc is
                    // retried; other errors only show a toast.
                    if (error.isCaptcha) {
                        onCaptchaDialog(error.captcha_sid, error.captcha_img, new StartActivity.OnVKCaptchaListener() {
                            @Override
                            public void onVKCaptcha(String captcha_sid, String captcha_key) {
                                vkParams.put("captcha_sid", captcha_sid);
                                vkParams.put("captcha_key", captcha_key);
                                sendDoc(vkParams, docId, ids);
                            }
                        });
                    } else {
                        Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Restores the stickers panel after a 1000 delay, so the last status message stays readable
     * for a moment.
     */
    private void showDefault() {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                dialogs.setVisibility(View.GONE);
                stickers.setVisibility(View.VISIBLE);
                keyboard_text.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Calls docs.save for an uploaded file and turns the first saved item into an attachment id,
     * then routes it by mode. owner_id 10 and id 20 give "doc10_20".
     */
    private void saveGraffiti(final VKParams vkParams) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        if (keyboard) {
            dialogs.setVisibility(View.GONE);
            stickers.setVisibility(View.GONE);
            keyboard_text.setVisibility(View.VISIBLE);
            keyboard_text.setText("Сохраняю..");
        } else {
            progressDialog.setMessage("Сохраняю..");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            fixViewToken(progressDialog.getWindow());
            progressDialog.show();
        }
        VK.getInstance().api(vkParams, new VK.VKRequestListener() {
            @Override
            public void onVKResult(Object object) {
                try {
                    // A response without "items", or with an empty array, throws here and is
                    // reported as a server error.
                    JSONArray response = ((JSONObject) object).getJSONArray("items");
                    JSONObject jsonObject = response.getJSONObject(0);
                    final String docId = "doc" + jsonObject.getInt("owner_id") + "_" + jsonObject.getInt("id");
                    // Keyboard mode opens the dialogs grid and stores the doc id in the pending
                    // sticker, so the next dialog tap sends it without another upload.
                    if (keyboard) {
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.GONE);
                        dialogs.setVisibility(View.VISIBLE);
                        if (activeSticker != null) {
                            activeSticker.png = docId;
                        }
                    } else {
                        progressDialog.dismiss();
                        // In embedded mode the doc id goes to the callback if there is one;
                        // otherwise a SendDialog asks for the peers.
                        if (onClickSticker != null) {
                            onClickSticker.onClickSticker(docId);
                        } else {
                            SendDialog sendDialog = new SendDialog(context, R.style.AppTheme_MenuTheme);
                            sendDialog.sendComment = false;
                            fixViewToken(sendDialog.getWindow());
                            sendDialog.typing = false;
                            sendDialog.selectionMode = true;
                            sendDialog.onPeerIds = new SendDialog.OnPeerIds() {
                                @Override
                                public void onPeerIds(ArrayList<Integer> ids) {
                                    send(ids, docId);
                                }

                                @Override
                                public void onComment() {

                                }
                            };
                            sendDialog.init();
                            sendDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, UI.dp(336));
                            sendDialog.getWindow().setGravity(Gravity.BOTTOM);
                            sendDialog.show();
                        }
                    }
                } catch (Throwable ignored) {
                    if (keyboard) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        keyboard_text.setText("Ошибка сервера ВКонтакте");
                        showDefault();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                // Dismissing is harmless in keyboard mode, where the dialog was never shown.
                progressDialog.dismiss();
                // A captcha makes keyboard mode send the user to the app; in embedded mode the
                // answer is added to the params and the save is retried.
                if (error.isCaptcha) {
                    if (keyboard) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        keyboard_text.setText("Отправьте через приложение");
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(new Intent(context, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }, 700);
                        showDefault();
                    } else {
                        onCaptchaDialog(error.captcha_sid, error.captcha_img, new StartActivity.OnVKCaptchaListener() {
                            @Override
                            public void onVKCaptcha(String captcha_sid, String captcha_key) {
                                vkParams.put("captcha_sid", captcha_sid);
                                vkParams.put("captcha_key", captcha_key);
                                saveGraffiti(vkParams);
                            }
                        });
                    }
                } else {
                    if (keyboard) {
                        dialogs.setVisibility(View.GONE);
                        stickers.setVisibility(View.GONE);
                        keyboard_text.setVisibility(View.VISIBLE);
                        keyboard_text.setText("Ошибка сервера ВКонтакте");
                        showDefault();
                    } else {
                        Toast.makeText(context, "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Pager adapter over getIcons' item list. Every page except the trailing null store entry gets
     * a sticker grid.
     */
    private class StickersPagerAdapter extends PagerAdapter {
        private ArrayList<ItemObject> items;

        public StickersPagerAdapter(ArrayList<ItemObject> items) {
            this.items = items;
        }

        @Override
        public Object instantiateItem(View collection, final int position) {
            View v;
            // Position 0 is the placeholder item, whose grid getList fills from the storage
            // sticker list when its owner_id is 0.
            final ItemObject item = items.get(position);
            // A null item gets a blank View that is returned without being added to the pager.
            if (item == null) {
                v = new View(context);
            } else {
                v = LayoutInflater.from(context).inflate(R.layout.key_board_grid, null, false);
                GridView gridView = v.findViewById(R.id.gridView);
                gridView.setColumnWidth(UI.dp(80));
                gridView.setVerticalScrollBarEnabled(false);
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                gridView.setFocusable(false);
                gridView.setFocusableInTouchMode(false);
                gridView.setClickable(false);
                // The grid forwards taps to the keyboard's onItemClick; focus and selection are
                // turned off so a touch never takes input focus.
                gridView.setOnItemClickListener(StickersKeyboard.this);
                getList(gridView, item.owner_id, item.id);
                final SwipeRefreshLayout refresh = v.findViewById(R.id.refresh);
                refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh only stops the spinner; it does not reload the grid.
                        refresh.setRefreshing(false);
                    }
                });
                ((ViewPager) collection).addView(v, 0);
            }
            return v;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        /**
         * One less than the list size, because the trailing null has no page: [placeholder, A, B,
         * null] gives 3 pages.
         */
        @Override
        public int getCount() {
            return this.items.size() - 1;
        }

        /**
         * Each page's key object is its view, so identity of view and object decides the match.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        /**
         * Fills one grid, first with an empty ThumbsAdapter and then with the loaded stickers. The
         * cache key joins owner and album, e.g. owner -5 and album 7 give "Stickers-5_7".
         */
        private void getList(final GridView gridView, final int ownerId, final int albumId) {
            gridView.setAdapter(new ThumbsAdapter(new ArrayList()));
            final String listId = "Stickers" + ownerId + "_" + albumId;
            new AsyncTask<Void, Void, ArrayList>() {
                @Override
                protected ArrayList doInBackground(Void... voids) {
                    ArrayList items = new ArrayList();
                    // Owner id 0 reads the storage sticker list; other packs use the cache first
                    // and call photos.get only when the cache is empty.
                    if (ownerId == 0) {
                        items = VKStorage.getInstance().getStickers();
                    } else {
                        items.addAll(VKStorage.getInstance().getList(listId, VKStorage.TYPE_STICKER));
                        if (items.size() == 0) {
                            VKParams vkParams = new VKParams("photos.get");
                            vkParams.put("owner_id", ownerId);
                            vkParams.put("album_id", albumId);
                            try {
                                // This runs on the AsyncTask worker thread and blocks until the VK
                                // API replies. setList stores the response under listId and
                                // returns what is added to the grid; failures leave the grid
                                // empty.
                                JSONArray response = VK.getInstance().api(vkParams).getJSONArray("items");
                                items.addAll(VKStorage.getInstance().setList(listId, response, VKStorage.TYPE_STICKER));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    return items;
                }

                @Override
                public void onPostExecute(ArrayList items) {
                    super.onPostExecute(items);
                    gridView.setAdapter(new ThumbsAdapter(items));
                    gridView.setOnItemClickListener(StickersKeyboard.this);
                }
            }.execute();
        }
    }

    /**
     * Token of the inflated keyboard view; View.getWindowToken returns null while the view is not
     * attached to a window.
     */
    private IBinder getWindowToken() {
        return view.getWindowToken();
    }

    // Binds a dialog window to the keyboard view's token so it can be shown from the input method service
    private void fixViewToken(Window window) {
        // Must run before show(); every caller in this class calls it before showing the window.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.token = getWindowToken();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(layoutParams);
    }

    /**
     * Implemented by the host to learn that the store icon opened StartActivity.
     */
    public interface OnClickView {
        void onOpenApp();
    }

    /**
     * Receives a sticker as a "doc" attachment id: either a png that already starts with "doc" or
     * the id built by saveGraffiti.
     */
    public interface OnClickSticker {
        void onClickSticker(String path);
    }
}
