/*
 * Shows and sends either VK private messages or comments in a VK board topic, picked by the
 * is_dialog argument, in a scrolling list with an input bar for text, stickers and photos.
 * onCreateView builds the toolbar and list, then onActivityCreated reads the arguments, remaps
 * some topic ids, creates the adapter, wires the input and list listeners and starts the first
 * load with getComments(true). Each finished load calls goUpdate, which schedules a quiet
 * getComments(false) after a delay, so loads repeat while the fragment is visible. Sending goes
 * through sendText and sendParams, which post and fetch the refreshed list in one request. Photos
 * go from selectPhoto or cameraPhoto through uploadPhoto into sendText as an attachment.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.RealPathUtil;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.adapters.MessagesAdapter;
import anton.polstianka.vkcustomstickers.views.ActionBar;
import anton.polstianka.vkcustomstickers.views.FixedTextView;
import anton.polstianka.vkcustomstickers.views.InputView;
import anton.polstianka.vkcustomstickers.views.RecyclerListView;
import anton.polstianka.vkcustomstickers.vk.CommentObject;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKError;
import anton.polstianka.vkcustomstickers.vk.VKMultipartEntity;
import anton.polstianka.vkcustomstickers.vk.VKParams;
import anton.polstianka.vkcustomstickers.vk.VKUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every server call uses the id, ownerId and isDialog fields set in onActivityCreated, so nothing
 * here may run before that method.
 */
public class ChatFragment extends Fragment {
    /**
     * Assigned in onAttach; used for captcha prompts, login fallback and closing the fragment.
     */
    public FragmentListener mListener;

    private MessagesAdapter adapter;
    /**
     * Peer id for dialogs or topic id for boards; onActivityCreated may replace the argument value
     * with a different topic id.
     */
    private int id;
    /**
     * Group id passed to the board calls; it has a fixed default unless the topic id is one of the
     * remapped ones.
     */
    private int ownerId;
    private RecyclerListView list;
    private String title;
    private ActionBar toolbar;
    private InputView input;
    /**
     * Chooses the messages API (true) or the board API (false) in loading, sending, uploading and
     * the list's touch handling.
     */
    private boolean isDialog;
    private LinearLayoutManager layoutManager;
    /**
     * The most recent getComments task; it is cancelled before a new one starts, so only one load
     * runs at a time.
     */
    private AsyncTask task;
    /**
     * Ids of messages picked for forwarding; while it is non-empty a plain tap toggles selection,
     * and sendText sends then empties it.
     */
    private ArrayList<Integer> fwdIds = new ArrayList<>();
    /**
     * Checked both when goUpdate schedules a poll and again when the poll fires; onPostExecute
     * resets it to false after each load.
     */
    private boolean stopAutoUpdate = false;
    /**
     * Matches markup such as "[id12:bp-3_4|Name]" or "[club5:bp7|Name]"; group 1 is the id or club
     * token and group 2 is the display text up to the closing bracket.
     */
    public static final Pattern MENTIONS_PATTERN = Pattern.compile("\\[((?:id|club)[0-9]+):bp[0-9_-]+\\|([^\\]]+)\\]");

    /**
     * Builds a styled text view from HTML with the application context, so it needs no fragment
     * instance.
     */
    public static FixedTextView createText(String text) {
        FixedTextView textView = new FixedTextView(Application.context);
        textView.setText(Html.fromHtml(text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(UI.dp(8), UI.dp(4), UI.dp(8), UI.dp(7));
        return textView;
    }

    /**
     * Turns each mention into its display text in bold HTML and returns other text unchanged, so
     * "hi [id1:bp-1_2|Ann]" becomes "hi <b>Ann</b>". Empty text skips matching and comes back as
     * is.
     */
    public static String replaceMentions(CharSequence text) {
        StringBuilder result = new StringBuilder(text);
        if (!TextUtils.isEmpty(text)) {
            int offset = 0;
            // The matcher walks the original text, but replacements shorten result, so positions
            // must be mapped through offset.
            Matcher matcher = MENTIONS_PATTERN.matcher(text);
            while (matcher.find()) {
                String bold = "<b>" + matcher.group(2) + "</b>";
                // Positions come from the original text, so the total shrink so far is subtracted.
                // After a first 6-character shrink, a second match at 20..36 is replaced at 14..30
                // in result.
                result = result.replace(matcher.start() - offset, matcher.end() - offset, bold);
                // The matched markup shrinks to group 2 in bold. For example, "[id1:bp-1_2|Ann]" is
                // 16 characters and "<b>Ann</b>" is 10, so offset grows by 6.
                offset += matcher.group().length() - bold.length();
            }
        }
        return result.toString();
    }

    /**
     * Shows a non-cancellable spinner, runs the request asynchronously and treats the JSON reply's
     * items array as the new list. Dialogs pass the items to adapter.addItems and boards pass them
     * to adapter.setItems; either way the list then scrolls to the bottom. The request code built
     * in sendText is what makes the reply carry the list.
     */
    private void sendParams(final VKParams params) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Отправляю...");
        progressDialog.show();
        VK.getInstance().api(params, new VK.VKRequestListener() {
            @Override
            public void onVKResult(Object res) {
                try {
                    progressDialog.dismiss();
                    // Any reply that is not a JSON object counts as a server error and leaves the
                    // list untouched.
                    if (!(res instanceof JSONObject)) {
                        Toast.makeText(getContext(), "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                    } else {
                        ArrayList<CommentObject> items = new ArrayList<>();
                        try {
                            final JSONArray array = ((JSONObject) res).getJSONArray("items");
                            for (int i = 0; i < array.length(); i++) {
                                CommentObject comment;
                                if (isDialog)
                                    comment = CommentObject.parseDialog(array.getJSONObject(i));
                                else
                                    comment = new CommentObject(array.getJSONObject(i));
                                // Empty items are dropped here, as they are in getComments.
                                if (comment.isEmpty())
                                    continue;

                                // For this one topic id only comments with empty text are kept,
                                // the same filter getComments applies, so the list after sending
                                // matches the list after polling.
                                if (id == 34619567) {
                                    if (TextUtils.isEmpty(comment.text))
                                        items.add(comment);
                                } else
                                    items.add(comment);
                            }
                        } catch (Throwable e) {
                        }
                        if (isDialog)
                            adapter.addItems(items);
                        else
                            adapter.setItems(items);

                        scrollToBottom();
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onError(VKError error) {
                progressDialog.dismiss();
                // The same params object is sent again with the captcha answer added, so the
                // message and attachments carry over and a new spinner is shown.
                if (error.isCaptcha) {
                    mListener.onCaptchaDialog(error.captcha_sid, error.captcha_img, new StartActivity.OnVKCaptchaListener() {
                        @Override
                        public void onVKCaptcha(String captcha_sid, String captcha_key) {
                            params.put("captcha_sid", captcha_sid);
                            params.put("captcha_key", captcha_key);
                            sendParams(params);
                        }
                    });
                } else
                    Toast.makeText(getContext(), "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one "execute" call whose code both posts and reads back, so the reply holds the
     * refreshed list for sendParams. Dialogs call messages.send and then messages.getHistory with
     * count 60 for the peer. Boards call board.createComment and then board.getComments
     * newest-first with count 100, and the API version is pinned inside the code string.
     */
    private void sendText(String text, String attachments) {
        VKParams params = new VKParams("execute");
        if (isDialog) {
            params.put("code", "var send = API.messages.send({\"peer_id\":Args.peer_id,\"attachment\":Args.attachments,\"message\":Args.message,\"forward_messages\":Args.forward_messages});return API.messages.getHistory({\"count\":60,\"peer_id\":Args.peer_id});");
            params.put("peer_id", id);
            // Selected ids go as a comma list such as "12,15"; the selection is then emptied, rows
            // are rebound and the toolbar subtitle is cleared before the request is sent.
            if (fwdIds.size() != 0) {
                params.put("forward_messages", TextUtils.join(",", fwdIds));
                fwdIds = new ArrayList<>();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                else
                if (list.getAdapter() != null)
                    list.getAdapter().notifyDataSetChanged();
                updateToolBar();
            }
        } else {
            params.put("code", "API.board.createComment({\"group_id\":Args.group_id,\"topic_id\":Args.id,\"message\":Args.message,\"attachments\":Args.attachments,\"v\":\"5.54\"});return API.board.getComments({\"need_likes\":1,\"sort\":\"desc\",\"count\":100,\"extended\":1,\"topic_id\":Args.id,\"group_id\":Args.group_id,\"v\":\"5.54\"});");
            params.put("group_id", ownerId);
            params.put("id", id);
        }
        // The message is always set; the attachment is only added when non-null, and callers
        // sending plain text pass "".
        params.put("message", text);
        if (attachments != null)
            params.put("attachments", attachments);

        sendParams(params);
    }

    /**
     * Loads the latest items in the background. With updateStatus true it shows the loading title
     * and replaces the adapter's items; with false it runs quietly and passes the items to
     * adapter.addItems. Both paths end by rescheduling through goUpdate.
     */
    private void getComments(final boolean updateStatus) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
            task.cancel(true);
        task = new AsyncTask<Void, Void, ArrayList<CommentObject>>() {
            @Override
            public void onPreExecute() {
                try {
                    if (updateStatus)
                        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">Загрузка...</font>"));
                } catch (Throwable e) {
                }
            }

            @Override
            protected ArrayList<CommentObject> doInBackground(Void... voids) {
                ArrayList<CommentObject> items = new ArrayList<>();
                // Dialog history is capped at 60 messages for the peer.
                if (isDialog) {
                    VKParams params = new VKParams("messages.getHistory");
                    params.put("count", 60);
                    params.put("peer_id", id);
                    try {
                        JSONArray array = VK.getInstance().api(params).getJSONArray("items");
                        for (int i = 0; i < array.length(); i++) {
                            CommentObject commentObject = CommentObject.parseDialog(array.getJSONObject(i));
                            if (!commentObject.isEmpty())
                                items.add(commentObject);
                        }
                    } catch (Throwable e) {
                    }
                } else {
                    // Board comments come newest first, 60 at most, with likes and extended owner
                    // data.
                    VKParams params = new VKParams("board.getComments");
                    params.put("group_id", ownerId);
                    params.put("topic_id", id);
                    params.put("need_likes", 1);
                    params.put("extended", 1);
                    params.put("count", 60);
                    params.put("sort", "desc");

                    try {
                        // Any network or JSON failure returns the items collected so far, which
                        // may be none.
                        JSONArray array = VK.getInstance().api(params).getJSONArray("items");
                        for (int i = 0; i < array.length(); i++) {
                            final CommentObject commentObject = new CommentObject(array.getJSONObject(i));
                            if (commentObject.isEmpty())
                                continue;

                            if (id == 34619567) {
                                if (TextUtils.isEmpty(commentObject.text))
                                    items.add(commentObject);
                            } else
                                items.add(commentObject);
                        }
                    } catch (Throwable e) {
                    }
                }
                return items;
            }

            @Override
            public void onPostExecute(ArrayList<CommentObject> items) {
                try {
                    super.onPostExecute(items);
                    // Records whether the user was at the bottom before the update. With 60 rows
                    // and row 59 the last visible, lastVisibleItem becomes 60, which equals the
                    // count, so the list scrolls after the update. An empty list gives -1, leaving
                    // both values at 0, which also scrolls.
                    int lastVisibleItem = 0;
                    int totalItemCount = 0;
                    if (layoutManager.findFirstVisibleItemPosition() >= 0)
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition() + 1;
                    if (list.getAdapter() != null)
                        totalItemCount = list.getAdapter().getItemCount();

                    // The title is restored before the cancel check, so a discarded result still
                    // clears the loading text.
                    if (updateStatus)
                        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + title + "</font>"));

                    if (isCancelled())
                        return;
                    if (updateStatus) {
                        adapter.setItems(items);
                        if (lastVisibleItem == totalItemCount)
                            scrollToBottom();
                    } else {
                        adapter.addItems(items);
                        if (lastVisibleItem == totalItemCount)
                            scrollToBottom();
                    }
                    // Continues the polling chain only while the fragment is visible; once it is
                    // hidden the chain stops until getComments runs again. An exception anywhere
                    // above also ends the chain silently.
                    stopAutoUpdate = false;
                    if (isVisible())
                        goUpdate();
                } catch (Throwable e) {
                }
            }
        }.execute();
    }

    /**
     * Schedules one quiet reload after a delay of Helper.rand(2700, 5700) on the UI thread. The
     * autoUpdate setting, visibility and stopAutoUpdate are checked now, and stopAutoUpdate is
     * checked again when the reload fires.
     */
    private void goUpdate() {
        if (Application.autoUpdate && isVisible() && !stopAutoUpdate)
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (!stopAutoUpdate)
                        getComments(false);
                }
            }, Helper.rand(2700, 5700));
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setRetainInstance(true);
        task = null;
        id = getArguments().getInt("id");
        isDialog = getArguments().getBoolean("is_dialog");
        // Default group id; the three ids below are replaced by other topic ids with their own
        // group ids before any request is made.
        ownerId = 127135082;
        if (id == 34619568) {
            id = 34199362;
            ownerId = 125257335;
        } else if (id == 34620777) {
            id = 34527797;
            ownerId = 127153549;
        } else if (id == 34620806) {
            id = 34527821;
            ownerId = 127153549;
        }
        // The adapter is created only after ownerId is final, since it receives the group id and a
        // board/dialog flag.
        list.setAdapter(adapter = new MessagesAdapter(ownerId, !isDialog));
        title = getArguments().getString("title");
        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + title + "</font>"));
        // This topic accepts only photos, which matches the filter that keeps only comments with
        // empty text.
        if (id == 34619567)
            input.setOnlyPhoto(true);
        input.isDialog = isDialog;
        input.init();
        // Keeps the list's bottom margin tied to the input's height minus 3dp, so the list ends
        // just above the input as the input grows.
        input.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, toolbar.getMarginTop(), 0, input.getHeight() - UI.dp(3));
                list.setLayoutParams(params);
            }
        });
        input.setOnTextSend(new InputView.OnTextSend() {
            @Override
            public void onSend(final String text) {
                // When logged out, a login intent is sent through AppCenter and the send is
                // retried once on its result; if still logged out, mListener.onLogin(1) is called.
                if (VK.getInstance().isLogin())
                    sendText(text, "");
                else {
                    AppCenter.getInstance().sendEvent(AppCenter.ACTIVITY_RESULT, new Intent("jes.devod.customstickers.login"), new AppCenter.OnActivityResult() {
                        @Override
                        public void onResult(Intent intent) {
                            if (VK.getInstance().isLogin())
                                sendText(text, "");
                            else
                                mListener.onLogin(1);
                        }
                    });
                }
            }

            @Override
            public void onSelectPhoto() {
                if (VK.getInstance().isLogin())
                    selectPhoto();
                else
                    AppCenter.getInstance().sendEvent(AppCenter.ACTIVITY_RESULT, new Intent("jes.devod.customstickers.login"), new AppCenter.OnActivityResult() {
                        @Override
                        public void onResult(Intent intent) {
                            if (VK.getInstance().isLogin()) {
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectPhoto();
                                    }
                                }, 300);
                            } else
                                mListener.onLogin(1);
                        }
                    });
            }

            @Override
            public void onSticker(final String attachment) {
                // A sticker is sent together with any typed text, and the input is then cleared.
                sendText(input.getText(), attachment);
                input.setText("");
            }
        });

        // A tap changes selection only once selection mode exists (fwdIds non-empty), which in a
        // dialog only a long press can start. pos is an int, so remove(pos) removes by index
        // rather than by value.
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                try {
                    final CommentObject item = adapter.items.get(position);
                    if (isDialog && fwdIds.size() != 0) {
                        int pos = fwdIds.indexOf(item.id);
                        if (pos == -1) {
                            view.setBackgroundColor(Color.parseColor("#1A000000"));
                            fwdIds.add(item.id);
                        } else {
                            view.setBackgroundColor(Color.TRANSPARENT);
                            fwdIds.remove(pos);
                        }
                        updateToolBar();
                    }
                } catch (Throwable e) {
                }
            }
        });

        list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final View view, final int position) {
                try {
                    // For this group, long presses are not handled and return false.
                    if (ownerId == 127153549)
                        return false;

                    final CommentObject item = adapter.items.get(position);
                    // Boards show a delete/reply menu when the account is not a group and the
                    // comment can be deleted. Dialogs toggle the message in the forward selection.
                    // Other board comments go straight to reply, which inserts "[post<id>|<name>],
                    // " into the input.
                    if (!isDialog && !VK.getInstance().isGroup && item.canDelete) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Действие");
                        builder.setItems(new String[]{"Удалить", "Ответить"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case 0:
                                        deleteElement(item.id);
                                        break;
                                    case 1:
                                        OwnerObject owner = VK.getOwner(item.from_id);
                                        input.addText("[post" + item.id + "|" + owner.name + "], ");
                                        break;
                                }
                            }
                        }).show();
                    } else if (isDialog) {
                        int pos = fwdIds.indexOf(item.id);
                        if (pos == -1) {
                            view.setBackgroundColor(Color.parseColor("#1A000000"));
                            fwdIds.add(item.id);
                        } else {
                            view.setBackgroundColor(Color.TRANSPARENT);
                            fwdIds.remove(pos);
                        }
                        updateToolBar();
                    } else {
                        OwnerObject owner = VK.getOwner(item.from_id);
                        input.addText("[post" + item.id + "|" + owner.name + "], ");
                    }

                    // True marks the long press as consumed; an exception such as a stale position
                    // falls through to false.
                    return true;
                } catch (Throwable e) {
                }
                return false;
            }
        });

        // The first load shows the loading title and starts the polling chain.
        getComments(true);
    }

    /**
     * Boards only. board.deleteComment runs synchronously on a plain thread, then the UI thread
     * dismisses the spinner, clears the adapter and reloads with getComments(false). The reload
     * happens whatever the call returned, so the list shows the real result.
     */
    private void deleteFromApi(final int commentId) {
        if (!isDialog) {
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Удаляю...");
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VKParams params = new VKParams("board.deleteComment");
                    params.put("group_id", ownerId);
                    params.put("topic_id", id);
                    params.put("comment_id", commentId);
                    VK.getInstance().api(params);
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                                adapter.clear();

                                getComments(false);
                            } catch (Throwable e) {
                            }
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * Asks for confirmation before calling deleteFromApi; "Нет" only closes the dialog. Dialog
     * chats are ignored.
     */
    private void deleteElement(final int commentId) {
        if (!isDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Подтверждение");
            builder.setMessage("Действительно удалить сообщение?");
            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteFromApi(commentId);
                }
            }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).show();
        }
    }

    /**
     * While messages are selected, the subtitle shows the count with Helper.declOfNum choosing
     * among three word forms; otherwise it is cleared.
     */
    private void updateToolBar() {
        if (isDialog && fwdIds.size() != 0)
            toolbar.setSubTitle("Выбрано " + Helper.declOfNum(fwdIds.size(), new String[]{"сообщение", "сообщения", "сообщений"}));
        else
            toolbar.setSubTitle("");
    }

    /**
     * Without camera permission it asks through AppCenter and calls itself again when granted, or
     * shows a toast when refused. With permission it launches image capture into a file from
     * RealPathUtil.generatePicturePath and uploads that file's path on the result. If no activity
     * handles the capture intent, nothing happens.
     */
    private void cameraPhoto() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            AppCenter.getInstance().sendEvent(AppCenter.REQUEST_PERMISSION, Manifest.permission.CAMERA, new AppCenter.OnRequestPermission() {
                @Override
                public void onPermission(boolean granted) {
                    if (granted)
                        cameraPhoto();
                    else
                        Toast.makeText(getContext(), "Разрешите доступ к камере", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final File pictureFile = RealPathUtil.generatePicturePath();

            if (takePictureIntent.resolveActivity(Application.context.getPackageManager()) != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                AppCenter.getInstance().sendEvent(AppCenter.ACTIVITY_RESULT, takePictureIntent, new AppCenter.OnActivityResult() {
                    @Override
                    public void onResult(Intent intent) {
                        if (pictureFile != null) {
                            uploadPhoto(pictureFile.getAbsolutePath());
                        }
                    }
                });
            }
        }
    }

    private void selectPhoto() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AppCenter.getInstance().sendEvent(AppCenter.REQUEST_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE, new AppCenter.OnRequestPermission() {
                @Override
                public void onPermission(boolean granted) {
                    if (granted)
                        selectPhoto();
                    else
                        Toast.makeText(getContext(), "Разрешите доступ к фото", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (id == 34619567)
                cameraPhoto();
            else {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Отправить фото");
                alert.setItems(new String[]{"Камера", "Галлерея"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                cameraPhoto();
                                break;
                            case 1:
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                AppCenter.getInstance().sendEvent(AppCenter.ACTIVITY_RESULT, Intent.createChooser(intent, "Выберите изображение"), new AppCenter.OnActivityResult() {
                                    @Override
                                    public void onResult(Intent intent) {
                                        // A null intent or null data means nothing was picked, so
                                        // no upload starts.
                                        if (intent != null && intent.getData() != null) {
                                            String realPath = RealPathUtil.getRealPath(intent.getData());
                                            uploadPhoto(realPath);
                                        }
                                    }
                                });
                                break;
                        }
                    }
                }).show();
            }
        }
    }

    /**
     * Uploads in three VK steps: get an upload URL (the messages or wall variant, depending on
     * isDialog), POST the file, then save it with the returned photo, server and hash. The saved
     * photo becomes an attachment string, so owner_id 5 and id 77 give "photo5_77", which is then
     * sent with the current input text.
     */
    private void uploadPhoto(final String path) {
        new AsyncTask<Void, Integer, String>() {
            ProgressDialog progressDialog;

            public void onPreExecute() {
                try {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("Загружаю...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Throwable e) {
                }
            }

            // Negative values mark stages and other values are upload percentages: -1 starting, -2
            // saving, -3 saved, -4 failed.
            public void onProgressUpdate(Integer... val) {
                try {
                    int update = val[0];
                    if (update == -1)
                        progressDialog.setMessage("Начинаю загрузку");
                    else if (update == -2)
                        progressDialog.setMessage("Загружаю...");
                    else if (update == -3)
                        progressDialog.setMessage("Загружено");
                    else if (update == -4)
                        progressDialog.setMessage("Ошибка");
                    else
                        progressDialog.setMessage("Загрузка: " + update + "%");
                } catch (Throwable e) {
                }
            }

            protected String doInBackground(Void... voids) {
                String photoId = null;
                try {
                    publishProgress(-1);
                    JSONObject json = VK.getInstance().api(new VKParams(isDialog ? "photos.getMessagesUploadServer" : "photos.getWallUploadServer"));

                    String url = json.getString("upload_url");
                    String uploadResponse = VKUpload.upload(url, new VKMultipartEntity(new File(path), false), new VKMultipartEntity.OnUploadListener() {
                        @Override
                        public void onUploadProgress(int percent) {
                            publishProgress(percent);
                        }
                    });
                    // A null upload response skips saving and leaves photoId null, which leads to
                    // the error toast.
                    if (uploadResponse != null) {
                        json = new JSONObject(uploadResponse);
                        publishProgress(-2);
                        VKParams params = new VKParams(isDialog ? "photos.saveMessagesPhoto" : "photos.saveWallPhoto");
                        params.put("photo", json.getString("photo"));
                        params.put("server", json.getInt("server"));
                        params.put("hash", json.getString("hash"));
                        JSONObject photo = VK.getInstance().api(params).getJSONArray("items").getJSONObject(0);
                        publishProgress(-3);
                        photoId = "photo" + photo.getInt("owner_id") + "_" + photo.getInt("id");
                    }
                } catch (Throwable e) {
                    publishProgress(-4);
                }
                return photoId;
            }

            public void onPostExecute(String photoId) {
                try {
                    super.onPostExecute(photoId);
                    progressDialog.dismiss();
                    // Success sends the photo with whatever text is in the input; failure only
                    // shows a toast.
                    if (photoId == null)
                        Toast.makeText(getContext(), "Ошибка загрузки фото. Попробуйте другое фото", Toast.LENGTH_SHORT).show();
                    else
                        sendText(input.getText(), photoId);
                } catch (Throwable e) {
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.chat_layout, container, false);
        view.setClickable(true);

        input = (InputView) view.findViewById(R.id.input);
        toolbar = (ActionBar) view.findViewById(R.id.toolbar);
        toolbar.setBgColor(StartActivity.appColor);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">Загрузка...</font>"));
        toolbar.inflateMenu(R.menu.chat);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_reload) {
                    getComments(true);
                    return true;
                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFragmentRemove(ChatFragment.this);
            }
        });

        list = (RecyclerListView) view.findViewById(R.id.list);

        list.setVerticalScrollBarEnabled(true);
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        list.setFocusable(false);
        list.setFocusableInTouchMode(false);
        // Stacking from the end keeps a short list against the input; item and predictive
        // animations are off so rows are not animated on each update.
        layoutManager = new LinearLayoutManager(view.getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);

        // Only the top margin is set here; the bottom margin comes later from the input's layout
        // listener.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolbar.getMarginTop(), 0, 0);
        list.setLayoutParams(params);
        list.setBackgroundColor(Color.parseColor("#EBF0F4"));

        return view;
    }

    /**
     * Does nothing for an empty list; it relies on the adapter created in onActivityCreated and
     * uses a large negative offset with the last position.
     */
    private void scrollToBottom() {
        if (list != null && !adapter.items.isEmpty())
            layoutManager.scrollToPositionWithOffset(adapter.items.size() - 1, -100000 - list.getPaddingTop());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " error");
        }
    }

    /**
     * The "id", "is_dialog" and "title" keys must match those read in onActivityCreated.
     */
    public static ChatFragment newInstance(int id, String title, boolean isDialog) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putBoolean("is_dialog", isDialog);
        args.putString("title", title);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
