/*
 * A fragment that lists app entries along with the saved account rows and handles adding accounts.
 * Once the activity exists, it loads stored account ids on a worker thread and passes them to the
 * adapter on the UI thread, and it subscribes to AppCenter account updates until onDestroy. Adding
 * an account either asks the host to log in a page or fetches the groups the user administers. It
 * then launches LoginActivity for one chosen group. The host activity must implement
 * FragmentListener.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.LoginActivity;
import anton.polstianka.vkcustomstickers.adapters.AppAdapter;
import anton.polstianka.vkcustomstickers.views.RecyclerListView;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKParams;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppFragment extends Fragment implements AppCenter.AppListener {

    /**
     * The host activity, cast in onAttach and used to request a page login.
     */
    private FragmentListener mListener;
    private RecyclerListView list;
    /**
     * Created in onCreateView, which runs before onActivityCreated, so the UI-thread posts from
     * getAccounts find it set.
     */
    private AppAdapter adapter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addObserver call in onActivityCreated, so a destroyed fragment stops
        // getting account events.
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_ACCOUNTS);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        // Called after onCreateView, so both list and adapter already exist.
        getAccounts();
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only positions 1 and 6 react: 1 starts adding an account, and 6 opens a fixed
                // web page through ACTION_VIEW.
                switch (position){
                    case 1:
                        addAccount();
                        break;
                    case 6:
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://m.vk.com/topic-125257335_34220868")));
                        break;
                }
            }
        });
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_ACCOUNTS);
    }

    private void addAccount(){
        // With no session, only a user page can be added, so the type chooser is skipped.
        if(!VK.getInstance().isLogin()){
            mListener.onLogin(0);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Тип аккаунта");
            // Dialog index 0 means a user page and 1 means a group.
            builder.setItems(new String[]{"Страница ВК", "Группа ВК"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i){
                        case 0:
                            mListener.onLogin(0);
                            break;
                        case 1:
                            getGroups();
                            break;
                    }
                }
            }).show();
        }
    }

    private void getGroups(){
        // The dialog cannot be cancelled, and it is dismissed on the UI thread once the request
        // has finished, whatever the outcome.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", "Загрузка..", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<OwnerObject> groups = new ArrayList<>();
                // A one-element array, because the anonymous Runnable can only capture final
                // locals while the worker still has to set the flag.
                final boolean[] failed = {false};
                VKParams params = new VKParams("groups.get");
                // Asks for full group objects, only groups the user administers, up to 1000 of
                // them.
                params.put("extended", 1);
                params.put("filter", "admin");
                params.put("count", 1000);
                // Any failure in the request or parsing is reported as a server error, not as
                // having no admin groups.
                try {
                    JSONObject response = VK.getInstance().api(params);
                    JSONArray array = response.getJSONArray("items");
                    // The whole array goes to OwnerObject.parsePages before each item is parsed on
                    // its own.
                    OwnerObject.parsePages(array);
                    for(int a = 0; a < array.length(); a++){
                        groups.add(OwnerObject.parse(array.getJSONObject(a)));
                    }
                } catch (Throwable ignored){
                    failed[0] = true;
                }

                // Dialogs, toasts and starting activities must run on the UI thread.
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if(failed[0]){
                            Toast.makeText(getContext(), "Ошибка сервера ВКонтакте", Toast.LENGTH_SHORT).show();
                        } else if(groups.size() == 0){
                            Toast.makeText(getContext(), "У вас нету админских групп", Toast.LENGTH_SHORT).show();
                        } else if(groups.size() == 1){
                            loginGroup(groups.get(0).id);
                        } else {
                            showGroups(groups);
                        }
                    }
                });

            }
        }).start();
    }

    private void showGroups(final ArrayList<OwnerObject> groups){
        // Names keep the order of groups, so dialog index i maps to groups.get(i).
        ArrayList<String> names = new ArrayList<>();
        for(OwnerObject owner : groups){
            names.add(owner.name);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Группы");
        builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                OwnerObject owner = groups.get(i);
                loginGroup(owner.id);
            }
        }).show();
    }

    private void loginGroup(int group_id){

        // Started from the activity, so the result arrives in the activity's onActivityResult with
        // request code 543, not in this fragment; the intent carries the login url and group_id.
        getActivity().startActivityForResult(new Intent(getContext(), LoginActivity.class).putExtra("url", VK.loginGroupURL(group_id)).putExtra("group_id", group_id), 543);
    }

    /**
     * Reads stored ids off the UI thread. If none are stored but a session exists, it falls back
     * to the current userId alone. With neither, the adapter is not touched.
     */
    private void getAccounts(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Integer> ids = VKStorage.getInstance().getAccounts();
                if(ids.size() != 0){
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setAccountsIds(ids);
                        }
                    });
                } else if(VK.getInstance().isLogin()){
                    // Adds to the list that VKStorage returned, which is then handed to the
                    // adapter.
                    ids.add(VK.userId);
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setAccountsIds(ids);
                        }
                    });
                }

            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerListView(getContext());
        list.setVerticalScrollBarEnabled(true);
        // The item animator is removed and predictive animations are turned off below, so account
        // updates redraw rows without animation.
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // The adapter field is assigned here and is used later by getAccounts and onEvent.
        list.setAdapter(adapter = new AppAdapter());
        list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement FragmentListener fails at once with its own toString
            // in the message.
            mListener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " error");
        }
    }

    public static AppFragment newInstance() {
        return new AppFragment();
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Other event ids are ignored.
        if(id == AppCenter.UPDATE_ACCOUNTS){
            // Posted with a 150 ms delay; when logged out, the ids are cleared and the rows
            // refreshed, since getAccounts would find nothing to add.
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (VK.getInstance().isLogin()) {
                        getAccounts();
                    } else {
                        // Guards against an event that arrives before onCreateView has created the
                        // adapter.
                        if (adapter != null) {
                            adapter.setAccountsIds(null);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }, 150);
        }
    }
}
