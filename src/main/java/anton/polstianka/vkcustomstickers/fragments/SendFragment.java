/*
 * Lets the user pick a dialog, or enter a link to a page, and sends the sticker there, with png
 * and thumb taken from the fragment arguments. On creation a background thread builds the list
 * from dialog ids cached in VKStorage and shows it, then getList fetches live dialogs from VK and
 * replaces the adapter. Both lists begin with a pseudo-row whose id is 3, which opens the link
 * dialog instead of sending. Sending runs send, which uploads through VKUpload and reports a doc
 * id, then sendDoc. A failed send registers for RETURN_CAPTCHA, and onEvent retries with the
 * returned sid and key. The search view filters the list, and the close button leaves search
 * before it closes the fragment.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.adapters.OwnersAdapter;
import anton.polstianka.vkcustomstickers.views.ActionBar;
import anton.polstianka.vkcustomstickers.views.RecyclerListView;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.StickerObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKParams;
import anton.polstianka.vkcustomstickers.vk.VKStorage;
import anton.polstianka.vkcustomstickers.vk.VKUpload;

import java.util.ArrayList;

public class SendFragment extends Fragment implements AppCenter.AppListener {

    private ActionBar toolbar;
    private RecyclerListView list;
    private FragmentListener mListener;
    /**
     * png and thumb come from the arguments; docId is set by the upload callback and reused by
     * every sendDoc retry.
     */
    private String png, thumb, docId;
    /**
     * Peers for the current send; kept in a field so that a captcha retry targets the same peers.
     */
    private ArrayList<Integer> sendIds;
    /**
     * Decides whether the navigation button closes the search or removes the fragment.
     */
    private boolean isSearch;
    private SearchView searchView;

    public SendFragment() {
    }

    /**
     * Fetches the live dialogs from VK on a background thread, then on the UI thread replaces the
     * cached list and rebinds the click listener.
     */
    private void getList(){
        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... voids) {
                return VK.getInstance().getDialogs();
            }

            @Override
            public void onPostExecute(final ArrayList items) {
                super.onPostExecute(items);
                OwnerObject item = new OwnerObject();
                // id 3 marks the link row; the click handler checks for this value to open setLink
                // instead of sending.
                item.id = 3;
                item.name = "Вставить ссылку";
                // The link row is inserted at index 0 so it is always the first row.
                items.add(0, item);
                list.setAdapter(new OwnersAdapter(items));
                list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The row shown, which a search may have filtered.
                        OwnerObject owner = ((OwnersAdapter) list.getAdapter()).getItems().get(position);
                        if (owner.id == 3) {
                            setLink();
                        } else send(owner.id);
                    }
                });
            }
        }.execute();
    }


    /**
     * Resolves a screen name through the execute.getLink API method. A failure, or a name that
     * resolves to no page, closes the progress dialog and shows a toast.
     */
    private void getLink(final String screen_name){
        if (TextUtils.isEmpty(screen_name)) {
            Toast.makeText(getContext(), "Неверная ссылка", Toast.LENGTH_SHORT).show();
        }
        else {
            final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", "Загрузка", true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 0 means unresolved; any exception from the API call leaves it at 0, which
                    // leads to the failure toast.
                    int peerId = 0;
                    try {
                        VKParams parameters = new VKParams("execute.getLink");
                        parameters.put("screen_name", screen_name);
                        // The resolved peer id is read from the integer "item" field of the
                        // response.
                        peerId = VK.getInstance().api(parameters).getInt("item");
                    }
                    catch (Throwable ignore){}
                    final int id = peerId;
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A failure to dismiss is ignored so that the result still reaches
                                // send or the toast.
                                progressDialog.dismiss();
                            }
                            catch (Throwable ignore){}
                            if (id != 0) send(id);
                            else Toast.makeText(getContext(), "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Uploads the sticker as graffiti, then sends the doc to the peer off the UI thread; the
     * screen closes once it is sent. A captcha answered in CaptchaActivity sends it again.
     */
    private void send(int peerId) {
        // Each send replaces the target list with one peer, so later retries go only to that peer.
        sendIds = new ArrayList<>();
        sendIds.add(peerId);
        // The dialog cannot be cancelled; the upload callbacks decide when it shows and hides.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Отправляю..");
        progressDialog.setCancelable(false);
        VKUpload.getInstance().send(png, thumb, sendIds, new VKUpload.OnSendSticker() {
            @Override
            public void onCaptcha(String sid, String key) {
            }

            @Override
            public void onShowProgress() {
                progressDialog.show();
            }

            @Override
            public void onHideProgress() {
                progressDialog.dismiss();
            }

            @Override
            public void onResultDocId(String docID) {
                // The doc id is stored first, because sendDoc reads it from the field on this
                // attempt and on any captcha retry.
                docId = docID;
                // The first attempt carries no captcha sid or key.
                sendDoc(null, null);
            }
        }, false);
    }

    /**
     * Runs VK.send on a new thread with the stored peers and doc id, then reports on the UI
     * thread. Success shows a toast and removes this fragment; failure shows a toast and waits for
     * a RETURN_CAPTCHA event.
     */
    private void sendDoc(final String captchaSid, final String captchaKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = VK.getInstance().send(sendIds, docId, captchaSid, captchaKey);
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), success ? "Отправлено" : "Не отправлено", Toast.LENGTH_SHORT).show();
                        if (success)
                            mListener.onFragmentRemove(SendFragment.this);
                        else
                            AppCenter.getInstance().addObserver(SendFragment.this, AppCenter.RETURN_CAPTCHA);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onEvent(int id, Object... args) {
        // The observer is removed before retrying, so one captcha answer causes one retry; another
        // failure in sendDoc registers again. args[0] is used as the sid and args[1] as the key,
        // and String.valueOf turns a null into "null".
        AppCenter.getInstance().removeObserver(this, AppCenter.RETURN_CAPTCHA);
        sendDoc(String.valueOf(args[0]), String.valueOf(args[1]));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops a captcha answer from retrying after the fragment is gone.
        AppCenter.getInstance().removeObserver(this, AppCenter.RETURN_CAPTCHA);
    }

    private void setLink(){
        final LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        // Reuses the size_alert layout only for its TextInputLayout, turning its field into a
        // plain-text link input.
        View dialogView = layoutInflaterAndroid.inflate(R.layout.size_alert, null, false);
        TextInputLayout linkLayout = (TextInputLayout) dialogView.findViewById(R.id.size);
        final EditText linkInput = linkLayout.getEditText();
        assert linkInput != null;
        linkInput.setInputType(InputType.TYPE_CLASS_TEXT);
        linkInput.setHint("Ссылка на страницу или группу");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Ссылка").setView(dialogView);
        alertDialogBuilder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only the last path segment of the link is kept. For example, "site/name" splits
                // into ["site","name"], and index 1 gives "name"; plain text without a slash is
                // used as it is, and only slashes give an empty name.
                String[] segments = String.valueOf(linkInput.getText()).split("/");
                getLink(segments.length == 0 ? "" : segments[segments.length - 1]);
            }
        });
        alertDialogBuilder.show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        // Resets the search state, which a retained instance would otherwise keep from before.
        isSearch = false;
        searchView = null;

        Bundle arguments = getArguments();
        // With no arguments, png and thumb end up null.
        if (arguments == null)
            arguments = new Bundle();
        png = arguments.getString("png");
        thumb = arguments.getString("thumb");

        setTitle("Диалоги");

        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSearch)
                    closeSearch();
                else
                    mListener.onFragmentRemove(SendFragment.this);
            }
        });

        toolbar.inflateMenu(R.menu.search);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<OwnerObject> items = new ArrayList<>();
                // Dialog ids cached under "dialogs" are resolved to owners one by one with
                // VK.getOwner on this background thread, giving a quick first list before the
                // network fetch.
                ArrayList<Integer> itemsIds = VKStorage.getInstance().getList("dialogs", VKStorage.TYPE_ID);
                for (int  i = 0; i < itemsIds.size(); i++)
                    items.add(VK.getOwner(itemsIds.get(i)));
                OwnerObject item = new OwnerObject();
                item.id = 3;
                item.name = "Вставить ссылку";
                items.add(0, item);

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        list.setAdapter(new OwnersAdapter(items));
                        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // The row shown, which a search may have filtered.
                                OwnerObject owner = ((OwnersAdapter) list.getAdapter()).getItems().get(position);
                                if (owner.id == 3) {
                                    setLink();
                                } else send(owner.id);
                            }
                        });
                        // The live fetch starts only after the cached list is shown, so its
                        // adapter replaces the cached one and not the other way round.
                        getList();
                    }
                });
            }
        }).start();

        if (toolbar.getMenu() != null || toolbar.getMenu().findItem(R.id.action_search) != null) {
            searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSearch = true;
                    toolbar.setNavigationIcon(R.drawable.ic_action_back_black);
                    searchView.requestFocus();
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    closeSearch();
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting and typing both filter the list through RecyclerListView.search;
                    // click handlers read the adapter's current items, so positions match the
                    // filtered rows.
                    list.search(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    list.search(newText);
                    return true;
                }
            });

            // Clears the search plate's background and padding and sets the hint, so the field
            // blends into the toolbar.
            searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.transparent);
            final SearchView.SearchAutoComplete queryTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            queryTextView.setHint("Поиск");
            queryTextView.setPadding(0, 0, 0, 0);
        }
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

    private void setTitle(String text){
        // The title is wrapped in a black font tag; text is inserted into the HTML as it is.
        toolbar.setTitle(Html.fromHtml(("<font color=\"#000000\">" + text + "</font>")));
    }

    /**
     * Leaves search mode: collapses the view, restores the close icon and hides the keyboard. When
     * no search view exists, only the flag is reset.
     */
    public void closeSearch(){
	    isSearch = false;
        if (searchView != null) {
            searchView.onActionViewCollapsed();
            searchView.clearFocus();
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            Helper.hideKeyboard(searchView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.send_layout, container, false);
        list = (RecyclerListView) layout.findViewById(R.id.list);
        list.setVerticalScrollBarEnabled(true);
        // Item and layout animations are turned off, and predictive animations are disabled below,
        // so the list redraws directly when search changes its rows.
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(layout.getContext()) {
	        @Override
	        public boolean supportsPredictiveItemAnimations() {
		        return false;
	        }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        toolbar = (ActionBar) layout.findViewById(R.id.toolbar);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The list is offset by the toolbar's top margin so its rows start below the toolbar.
        params.setMargins(0, toolbar.getMarginTop(), 0, 0);

        list.setLayoutParams(params);
        return layout;
    }

    /**
     * Both factories store the same "png" and "thumb" keys that onActivityCreated reads back.
     */
    public static SendFragment newInstance(StickerObject sticker) {
        Bundle bundle = new Bundle();
        bundle.putString("png", sticker.png);
        bundle.putString("thumb", sticker.thumb);
        SendFragment fragment = new SendFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SendFragment newInstance(String png, String thumb) {
        Bundle bundle = new Bundle();
        bundle.putString("png", png);
        bundle.putString("thumb", thumb);
        SendFragment fragment = new SendFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
