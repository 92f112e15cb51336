/*
 * Shows the stickers of one set in a pull-to-refresh grid and keeps a toolbar button in step with
 * whether the set is on the keyboard. The set is rebuilt from the arguments written by
 * newInstance; fragmentCreated uses the views found in createView, so createView has to run first.
 * Stickers load on a background task, from the stored list first and else from the photos.get API.
 * Keyboard state lives in Application.itemsIds and VKStorage, and changes travel as the AppCenter
 * event UPDATE_KEYBOARDS, which this fragment both sends and watches from creation until
 * onDestroy.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.adapters.ThumbsAdapter;
import anton.polstianka.vkcustomstickers.views.ActionBar;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.StickerObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKParams;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The stickers of one set. A tap sends a sticker, a long press opens its image, and the button at
 * the top right puts the set on the keyboard or takes it off.
 */
public class StickersFragment extends BaseFragment implements AppCenter.AppListener {

    private ActionBar toolbar;
    private SwipeRefreshLayout refresh;
    private GridView list;
    private MenuItem button;
    /**
     * item is the set rebuilt from arguments; itemId is its key in Application.itemsIds, owner and
     * id joined by an underscore, e.g. owner -5 and id 12 give "-5_12".
     */
    private ItemObject item;
    private String itemId;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.grid_layout, container, false);
        toolbar = (ActionBar) v.findViewById(R.id.toolbar);
        refresh = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        list = (GridView) v.findViewById(R.id.gridView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Replaces the inflated params with full-size FrameLayout params whose top margin is the
        // toolbar's getMarginTop(), so the grid starts that far down.
        params.setMargins(0, toolbar.getMarginTop(), 0, 0);
        refresh.setLayoutParams(params);
        return v;
    }

    @Override
    public void fragmentCreated(Bundle arguments) {
        // Reads the keys newInstance writes, under the same names; a missing int key reads as 0
        // and a missing string as null.
        item = ItemObject.newInstance(arguments.getInt("owner_id"), arguments.getInt("id"), arguments.getInt("size"),
                arguments.getString("title"), arguments.getString("thumb"), arguments.getString("description"), arguments.getInt("updated"));
        itemId = item.owner_id + "_" + item.id;

        toolbar.setTitle(item.title);
        toolbar.setNavigationIcon(R.drawable.ic_action_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // One menu item; its icon, set by setButton, shows whether a tap adds or removes the set.
        button = toolbar.getMenu().add("Клавиатура");
        button.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Sets the icon for the current state before any event can arrive.
        setButton();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // As ItemsAdapter's switch: the last set on the keyboard is never taken off.
                int i = Application.itemsIds.indexOf(itemId);
                // Not on the keyboard: the set goes to VKStorage.addKeyboard; this branch itself
                // neither changes itemsIds nor sends UPDATE_KEYBOARDS.
                if (i == -1) {
                    VKStorage.getInstance().addKeyboard(item);
                } else if (Application.itemsIds.size() > 1) {
                    // remove(int) drops by index i; the in-memory list changes before storage and
                    // the event, so every observer, this fragment's setButton among them, sees the
                    // new state.
                    Application.itemsIds.remove(i);
                    VKStorage.getInstance().deleteKeyboard(itemId);
                    AppCenter.getInstance().sendEvent(AppCenter.UPDATE_KEYBOARDS);
                } else {
                    Toast.makeText(getContext(), "Нельзя убрать последний набор", Toast.LENGTH_SHORT).show();
                }
                // true marks the click as handled in every branch.
                return true;
            }
        });

        refresh.setColorSchemeColors(StartActivity.appColor);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull skips the stored list and asks the server.
                getList(true);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped StickerObject goes to the host through mListener.sendSticker.
                mListener.sendSticker((StickerObject) adapterView.getItemAtPosition(i));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                StickerObject sticker = (StickerObject) adapterView.getItemAtPosition(i);
                // A sticker made of a ready doc has no image address but its thumb.
                mListener.onFragmentOpen(ViewFragment.newInstance(sticker.png.startsWith("doc") ? sticker.thumb : sticker.png));
                // true consumes the long press, so the tap listener does not fire for it as well.
                return true;
            }
        });
        // The first load reads the stored list before trying the server.
        getList(false);
        // Registered here and removed in onDestroy, so events reach the button only while the
        // fragment exists.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_KEYBOARDS);
    }

    private void setButton() {
        // Add icon while itemId is absent from itemsIds, close icon while present.
        button.setIcon(Application.itemsIds.indexOf(itemId) == -1 ? R.drawable.ic_action_add : R.drawable.ic_action_close);
    }

    /**
     * Read and cached as the keyboard's pages are: the list Stickers<owner>_<id>, else photos.get;
     * a refresh goes to the server.
     */
    private void getList(final boolean isUpdate) {
        // Posted through the view so the spinner is switched on from its message queue even while
        // getList runs during creation.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });
        // Same key form as the keyboard's pages: owner -5 and set 12 give "Stickers-5_12".
        final String listId = "Stickers" + item.owner_id + "_" + item.id;
        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... voids) {
                ArrayList items = new ArrayList();
                // On a refresh the stored list is not read; an empty stored list also falls
                // through to the server.
                if (!isUpdate)
                    items.addAll(VKStorage.getInstance().getList(listId, VKStorage.TYPE_STICKER));
                if (items.size() == 0) {
                    VKParams vkParams = new VKParams("photos.get");
                    vkParams.put("owner_id", item.owner_id);
                    vkParams.put("album_id", item.id);
                    try {
                        // The response's "items" array goes through setList, which stores it under
                        // listId and returns the parsed stickers; on any failure the list stays
                        // empty and the grid shows no cells.
                        JSONArray response = VK.getInstance().api(vkParams).getJSONArray("items");
                        items.addAll(VKStorage.getInstance().setList(listId, response, VKStorage.TYPE_STICKER));
                    } catch (Throwable ignored) {
                    }
                }
                return items;
            }

            @Override
            public void onPostExecute(ArrayList items) {
                super.onPostExecute(items);
                // Runs on the UI thread; each load replaces the adapter with a new one over the
                // fresh list.
                refresh.setRefreshing(false);
                list.setAdapter(new ThumbsAdapter(items));
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the addObserver in fragmentCreated.
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_KEYBOARDS);
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Only UPDATE_KEYBOARDS redraws the icon; other ids are ignored.
        if (id == AppCenter.UPDATE_KEYBOARDS)
            setButton();
    }

    /**
     * Writes every key fragmentCreated reads, so the set can be rebuilt from arguments alone.
     */
    public static StickersFragment newInstance(ItemObject item) {
        Bundle bundle = new Bundle();
        bundle.putInt("owner_id", item.owner_id);
        bundle.putInt("id", item.id);
        bundle.putInt("size", item.size);
        bundle.putString("title", item.title);
        bundle.putString("thumb", item.thumb);
        bundle.putString("description", item.description);
        bundle.putInt("updated", item.updated);
        StickersFragment fragment = new StickersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
