/*
 * Bottom-sheet dialog that lets the user pick up to 25 conversations from a grid and returns their
 * ids through OnPeerIds. newInstance sets the flags and any preset ids. init then inflates the
 * layout, wires the grid, search box and send button, and either loads dialogs from VK or shows
 * the preset selection. Results from loading, refreshing and searching all arrive in onResult,
 * which fills the shared adapter, while clickItem keeps ids, the adapter and the send label in
 * step. When comments are allowed and the session is a logged-in non-group one, a pseudo-item with
 * id 4 is placed first and opens the comment action instead of being selected.
 */
package anton.polstianka.vkcustomstickers.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.adapters.DialogsGridAdapter;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.VK;

import java.util.ArrayList;

public class SendDialog extends Dialog implements DialogInterface.OnCancelListener, VK.OnVKListener {

    private static final int grayColor = Color.parseColor("#BDBDBD");

    private static final int blackColor = Color.parseColor("#000000");

    public interface OnPeerIds {
        void onPeerIds(ArrayList<Integer> ids);

        void onComment();
    }

    private DialogsGridAdapter adapter;

    private TextView send;

    private SwipeRefreshLayout refresh;

    /**
     * Selected peer ids in tap order; this same list object is what onPeerIds receives.
     */
    public ArrayList<Integer> ids;

    private String sendTitle;

    /**
     * typing lets the send button work with nothing selected and changes its empty-state label;
     * sendComment controls whether the comment pseudo-item is offered.
     */
    public boolean selectionMode = true, typing = false, sendComment = true;

    public OnPeerIds onPeerIds;

    public SendDialog(Context context) {
        super(context);
    }

    public SendDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SendDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void init() {

        selectionMode = true;

        // Computed once here, so typing must be set before init.
        sendTitle = typing ? "Typing" : "Отправить";

        // newInstance leaves ids null when it gets no preset ids, so an empty list is created
        // here.
        if (ids == null) ids = new ArrayList<>();
        setOnCancelListener(this);

        setContentView(R.layout.alert_dialogs);
        adapter = new DialogsGridAdapter();
        // With preset ids, the adapter is told about them and the initial dialog load is skipped,
        // because the search watcher shows the selection instead.
        if (ids.size() != 0) {
            adapter.setIds(ids);
        }

        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refresh.setColorSchemeColors(StartActivity.appColor);

        if (ids.size() == 0)
            VK.getInstance().getDialogs(this, false);

        // Pull-to-refresh always reloads the full dialog list with its second argument set to
        // true, even while a search query is typed.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                VK.getInstance().getDialogs(SendDialog.this, true);
            }
        });

        send = (TextView) findViewById(R.id.send);
        send.setText(sendTitle);
        send.setTextColor(grayColor);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnIds();
            }
        });

        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickItem((OwnerObject) parent.getItemAtPosition(position), view.findViewById(R.id.check));
            }
        });

        // A long press forces selection mode before toggling, so it never sends at once.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectionMode = true;
                clickItem((OwnerObject) parent.getItemAtPosition(position), view.findViewById(R.id.check));
                return true;
            }
        });

        EditText search = (EditText) findViewById(R.id.search);
        search.setTextColor(Color.BLACK);
        search.setHintTextColor(grayColor);
        UI.setCursorDrawableColor(search, Color.BLACK);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // If the query equals the label that init writes for a preset selection, the
                // selected owners are built locally through VK.getOwner and shown without a
                // request. Any other text, including empty text, starts a search and shows the
                // spinner until onResult.
                String q = String.valueOf(search.getText());
                if (q.equals("Выбранные") && SendDialog.this.ids.size() != 0) {
                    ArrayList<OwnerObject> owners = new ArrayList<>();
                    for (int i = 0; i < SendDialog.this.ids.size(); i++) {
                        owners.add(VK.getOwner(SendDialog.this.ids.get(i)));
                    }
                    onResult(owners);
                } else {
                    setRefresh(true);
                    VK.getInstance().searchDialogs(q, SendDialog.this);
                }
            }
        });

        // The watcher is already attached, so this setText fires afterTextChanged and fills the
        // grid with the preset selection; the button then reads the title followed by " (3)" for
        // three ids.
        if (ids.size() != 0) {
            search.setText("Выбранные");
            send.setTextColor(blackColor);
            send.setText(sendTitle + " (" + ids.size() + ")");
        }
    }

    private void returnIds() {
        // Sends only when at least one id is selected, or in typing mode, where an empty list is
        // allowed.
        if (ids.size() != 0 || typing) {
            onPeerIds.onPeerIds(ids);
            dismiss();
        }
    }

    private void clickItem(OwnerObject owner, View check) {
        // Id 4 is the pseudo-item that opens the comment action
        if (owner.id == 4 && onPeerIds != null) {
            onPeerIds.onComment();
            dismiss();
            return;
        }
        // Outside selection mode a tap adds the id and finishes at once.
        if (!selectionMode) {
            ids.add(owner.id);
            returnIds();
        } else {
            // With 25 selected, tapping a new owner only shows a toast, while tapping one of the
            // 25 still removes it.
            if (ids.size() >= 25 && ids.indexOf(owner.id) == -1) {
                Toast.makeText(getContext(), "Нельзя выбрать больше 25 диалогов", Toast.LENGTH_LONG).show();
            } else {
                if (ids.indexOf(owner.id) == -1) {
                    ids.add(owner.id);
                    check.setVisibility(View.VISIBLE);
                } else {
                    ids.remove(ids.indexOf(owner.id));
                    check.setVisibility(View.GONE);
                }

                // The adapter is told about each toggle, in addition to the check view changed
                // above.
                adapter.clickItem(owner.id);

                int size = ids.size();
                // With nothing selected, the button greys out with the plain title. In typing mode
                // it stays active and shows a separate label instead.
                if (size == 0) {
                    if (!typing) {
                        selectionMode = true;
                        send.setTextColor(grayColor);
                        send.setText(sendTitle);
                    } else {
                        send.setTextColor(blackColor);
                        send.setText("Выключить");
                    }
                } else {
                    send.setTextColor(blackColor);
                    send.setText(sendTitle + " (" + size + ")");
                }
            }
        }
    }

    public static void newInstance(Context context, boolean typing, OnPeerIds onPeerIds, Integer[] ids) {
        newInstance(context, typing, onPeerIds, ids, true);
    }

    public static void newInstance(Context context, boolean typing, OnPeerIds onPeerIds, Integer[] ids, boolean comment) {
        final SendDialog dialog = new SendDialog(context, R.style.AppTheme_MenuTheme);
        dialog.sendComment = comment;
        dialog.typing = typing;
        if (typing) dialog.selectionMode = true;
        dialog.onPeerIds = onPeerIds;
        if (ids.length != 0) {
            dialog.ids = new ArrayList<>();
            for (int i : ids) {
                dialog.ids.add(i);
            }
        }
        dialog.init();
        // Window size is set after init has set the content view: the sheet spans the full width,
        // is 336dp high and is pinned to the bottom.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, UI.dp(336));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }


    public static void newInstance(Context context, boolean typing, OnPeerIds onPeerIds) {
        newInstance(context, typing, onPeerIds, new Integer[0]);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    private void setRefresh(boolean b) {
        // Turning the spinner on is posted to the view's queue so it runs after pending work,
        // while turning it off takes effect at once.
        if (b)
            refresh.post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(true);
                }
            });
        else
            refresh.setRefreshing(false);
    }

    @Override
    public void onResult(Object res) {
        setRefresh(false);
        // The unchecked cast depends on every VK result for this listener being a list of
        // OwnerObject.
        ArrayList<OwnerObject> items = (ArrayList<OwnerObject>) res;

        // An empty result swaps the grid for the empty-list message.
        if (items.size() == 0) {
            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
            findViewById(R.id.gridView).setVisibility(View.GONE);
        } else {
            // The pseudo-item is inserted at index 0 of the received list itself.
            if (sendComment && VK.getInstance().isLogin() && (!VK.getInstance().isGroup)) {
                OwnerObject comment = new OwnerObject(4);
                comment.name = "Комментарий";
                items.add(0, comment);
            }

            adapter.setItems(items);

            // Restores the grid after an earlier empty result had hidden it.
            if (findViewById(R.id.empty_list).getVisibility() == View.VISIBLE) {
                findViewById(R.id.empty_list).setVisibility(View.GONE);
                findViewById(R.id.gridView).setVisibility(View.VISIBLE);
            }
        }
    }
}
