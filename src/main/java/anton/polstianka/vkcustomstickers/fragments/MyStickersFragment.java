/*
 * Shows the user's keyboard of sticker items in a vertical list that can be reordered by
 * long-press drag and tapped to open a StickersFragment, writing each change back to VKStorage
 * through saveItems. getList loads the items on a background thread and installs a fresh
 * ItemsAdapter on the UI thread. It runs when the activity is created and again each time
 * AppCenter posts UPDATE_KEYBOARDS. itemsAdapter is the shared state: it stays null until the
 * first load finishes, and saveItems, the click listener and the drag callback all read it.
 * onDestroy unregisters the observer and saves one last time.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.adapters.ItemsAdapter;
import anton.polstianka.vkcustomstickers.views.RecyclerListView;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import java.util.ArrayList;

public class MyStickersFragment extends Fragment implements AppCenter.AppListener {

    private RecyclerListView list;
    private ItemsAdapter itemsAdapter;
    private FragmentListener mListener;

    public MyStickersFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps itemsAdapter and the other fields across configuration
        // changes instead of rebuilding the fragment.
        setRetainInstance(true);
	    getList();
        // Registered here and removed in onDestroy; while registered, every UPDATE_KEYBOARDS event
        // reloads the list.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_KEYBOARDS);
    }

    private void getList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The storage read runs off the UI thread; the adapter swap is posted back with
                // Helper.runOnUIThread.
                final ArrayList<ItemObject> items = VKStorage.getInstance().getKeyBoard();
                try {
                    // Application.itemsIds is replaced on each load with "owner_id_id" keys, for
                    // example owner_id -5 and id 12 give "-5_12". If the loop throws, for example
                    // on a null list, the error is swallowed and the list stays as far as it got.
                    Application.itemsIds = new ArrayList<>();
                    for (ItemObject itemObject: items)
                        Application.itemsIds.add(itemObject.owner_id + "_" + itemObject.id);
                }
                catch (Throwable e){}
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // UPDATE_ADAPTER is sent before the new adapter is set, so other
                            // observers are notified first.
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_ADAPTER);
                            // Each load builds a new adapter. The delete callback is attached to
                            // it so that a deletion made through the adapter is persisted at once.
                            list.setAdapter(itemsAdapter = new ItemsAdapter(items, true));

                            itemsAdapter.onDeleteItem = new ItemsAdapter.OnDeleteItem() {
                                @Override
                                public void onDelete(int position) {
                                    saveItems();
                                }
                            };
                        }
                        catch (Throwable ignore){}
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerListView(getContext());
        list.setFocusable(true);
        list.setTag(7);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayoutManager);

        // TouchHelperCallback supplies the drag rules and the save-on-drop logic.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new TouchHelperCallback());
        itemTouchHelper.attachToRecyclerView(list);
        list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The current order is saved before the tapped item opens. Any failure, such
                    // as itemsAdapter still being null before the first load, is swallowed and
                    // nothing opens.
                    saveItems();
                    mListener.onFragmentOpen(StickersFragment.newInstance(itemsAdapter.getItems().get(position)));
                }
                catch (Throwable ignore){}
            }
        });
        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentListener. Otherwise attaching fails with a
            // ClassCastException built from the context's string.
            mListener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " error");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_KEYBOARDS);
        // Saves only when an adapter exists and holds items; an unloaded or empty list shows a
        // toast instead, so no empty keyboard is written.
        if (itemsAdapter != null && itemsAdapter.getItemCount() > 0)
            saveItems();
        else
	        Toast.makeText(getContext(), "Невозможно сохранить перемещения", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the adapter's list, in its current order, to VKStorage. itemsAdapter must be non-null
     * here.
     */
    private void saveItems(){
        Log.e("SaveItems", "Items");
        VKStorage.getInstance().setKeyboard(itemsAdapter.getItems());
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.UPDATE_KEYBOARDS)
            getList();
    }

    public class TouchHelperCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only rows of view type 0 can be dragged, up or down. Any other type, for example 1,
            // gets makeMovementFlags(0, 0) and stays fixed.
            return viewHolder.getItemViewType() != 0 ? makeMovementFlags(0, 0) : makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView list, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // A row can only be moved over a row of the same view type; returning false leaves
            // both rows in place.
            if (source.getItemViewType() != target.getItemViewType())
                return false;

            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Each onMove swaps the two neighbouring rows. dragFrom keeps the first start position
            // and dragTo the latest target. Dragging row 2 to row 4 calls onMove(2,3) then
            // onMove(3,4), giving dragFrom 2 and dragTo 4, and clearView then saves.
            itemsAdapter.swapElements(fromPosition, toPosition);

            if (dragFrom == -1)
                dragFrom = fromPosition;

            dragTo = toPosition;

            return true;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                // Pending click runnables are cancelled so that starting a drag does not also fire
                // an item click; the row is shown as pressed while it is held.
                list.cancelClickRunnables(false);

                viewHolder.itemView.setPressed(true);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // Removes the row at the holder's current adapter position, then persists the
            // shortened list.
            itemsAdapter.deleteElement(viewHolder.getAdapterPosition());
            saveItems();
        }

        /**
         * -1 means no move has been recorded for the current drag.
         */
        int dragFrom = -1;
        int dragTo = -1;

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setPressed(false);

            // A save happens only when a recorded drag ended at a different position from where it
            // started. Both are reset for the next drag.
            if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo)
                saveItems();
            dragFrom = dragTo = -1;
        }
    }

    public static MyStickersFragment newInstance() {
        return new MyStickersFragment();
    }

}
