/*
 * Shows the stickers returned by VKStorage.getStickers in a grid beneath a toolbar. Tapping a cell
 * sends that sticker through the host's FragmentListener, and a long press opens ViewFragment for
 * its png. getList loads the data in an AsyncTask and is started both from onActivityCreated and
 * from pull-to-refresh. It uses the refresh and list views, so onCreateView must run first. The
 * toolbar's menu button opens the drawer only when the parent fragment is a DrawerFragment.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.adapters.ThumbsAdapter;
import anton.polstianka.vkcustomstickers.views.ActionBar;
import anton.polstianka.vkcustomstickers.vk.StickerObject;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    private GridView list;
    private FragmentListener mListener;
    private SwipeRefreshLayout refresh;
    private ActionBar toolBar;

    public RecentFragment() {
    }

    private void getList(){
        // Setting the refreshing state is posted to the view so the spinner shows even when this
        // runs right after inflation.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });
        // Each call starts a new task; its result replaces the grid's adapter with a fresh
        // ThumbsAdapter.
        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... voids) {
                return VKStorage.getInstance().getStickers();
            }

            @Override
            public void onPostExecute(ArrayList items) {
                super.onPostExecute(items);
                if (!isCancelled()) {
	                // Hides the spinner that was started at the top of getList.
	                refresh.setRefreshing(false);
                    list.setAdapter(new ThumbsAdapter(items));
                }
            }
        }.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        // Retains the instance across configuration changes.
        setRetainInstance(true);
	    getList();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Grid items are StickerObjects, so the clicked item is cast and passed to the
                // host to send.
                mListener.sendSticker((StickerObject) adapterView.getItemAtPosition(i));
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Consuming the long press returns true, so the normal click does not also fire
                // and send the sticker.
                mListener.onFragmentOpen(ViewFragment.newInstance(((StickerObject) adapterView.getItemAtPosition(i)).png));
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentListener; otherwise a ClassCastException
            // naming it is thrown.
            mListener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_layout, container, false);
        toolBar = (ActionBar) view.findViewById(R.id.toolbar);
        toolBar.setBgColor(StartActivity.appColor);

        toolBar.setNavigationIcon(R.mipmap.ic_menu);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment parent = getParentFragment();
                // With any other parent, or none, the menu button does nothing.
                if (parent instanceof DrawerFragment)
                    ((DrawerFragment) parent).openDrawer();
            }
        });
	    // The title is HTML so it shows in white over the app-colored toolbar.
	    toolBar.setTitle(Html.fromHtml(("<font color=\"#ffffff\">Последние</font>")));

        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setColorSchemeColors(StartActivity.appColor);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList();
            }
        });
        list = (GridView) view.findViewById(R.id.gridView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The refresh layout is pushed down by the toolbar's top margin so the grid starts below
        // the toolbar.
        params.setMargins(0, toolBar.getMarginTop(), 0, 0);
        refresh.setLayoutParams(params);
        return view;
    }

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }
}
