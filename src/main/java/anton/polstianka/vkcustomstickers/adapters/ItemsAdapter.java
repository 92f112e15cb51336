/*
 * A RecyclerView adapter for items that each have a title, a sticker count and a thumbnail. It
 * works in one of two modes, fixed at construction. In swap mode each row gets a remove icon and
 * the list can be reordered or shortened. Otherwise each row gets a switch that adds or removes
 * the item's "owner_id_id" key in Application.itemsIds and its keyboard in VKStorage. A text
 * search builds a separate filtered list, and getItems, getItemCount and onBindViewHolder read
 * from it while a search is active. The Holder constructor reads isSwap, so the mode has to be set
 * before any row is created.
 */
package anton.polstianka.vkcustomstickers.adapters;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.Holder> {

    /**
     * Optional listener called with the adapter position of a row whose remove icon was tapped.
     */
    public interface OnDeleteItem{
        void onDelete(int index);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType){
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout, parent, false));
    }

    /**
     * True only while a non-empty query filter is active; it selects which list the adapter
     * exposes.
     */
    private boolean isSearch;
    /**
     * Holder reads this flag when it builds a row, so it has to be set before the first
     * onCreateViewHolder.
     */
    private boolean isSwap;

    public OnDeleteItem onDeleteItem;

    /**
     * this.items is the caller's own list, so later appends, removals and swaps change that list
     * too. Keys are deduplicated in ids, but the list itself is kept exactly as passed.
     */
    public ItemsAdapter(ArrayList<ItemObject> items){
        isSearch = false;
        onDeleteItem = null;

        this.items = items;
        ids = new ArrayList<>();
        for (ItemObject el : this.items){
            String id = el.owner_id + "_" + el.id;
            if (ids.indexOf(id) == -1) ids.add(id);
        }
        search = new ArrayList<>();
        isSwap = false;
    }

    public ItemsAdapter(ArrayList<ItemObject> items, boolean isSwap){
        isSearch = false;
        onDeleteItem = null;

        this.isSwap = isSwap;
        this.items = items;
        ids = new ArrayList<>();
        for (ItemObject el : this.items){
            String id = el.owner_id + "_" + el.id;
            if (ids.indexOf(id) == -1) ids.add(id);
        }
        search = new ArrayList<>();
    }

    /**
     * Keys of the form owner_id + "_" + id, used by addItems to skip items already present.
     */
    private ArrayList<String> ids;
    private ArrayList<ItemObject> items;
    /**
     * Rebuilt on each search and read only while isSearch is true.
     */
    private ArrayList<ItemObject> search;

    public void addItems(ArrayList<ItemObject> items){
        try {
            int offset = this.items.size();
            for (ItemObject item : items){
                String id = item.owner_id + "_" + item.id;
                // Only items whose key is not yet known are appended. A duplicate inside the same
                // batch is skipped as well, because its key is recorded as soon as the first copy
                // is added.
                if (ids.indexOf(id) == -1){
                    this.items.add(item);
                    ids.add(id);
                }
            }
            // Reports the appended rows as inserted; with 10 old and 5 new items it notifies 5
            // positions starting at 10. Any failure falls back to a full refresh.
            notifyItemRangeInserted(offset, this.items.size() - offset);
        } catch (Throwable ignored) {
            notifyDataSetChanged();
        }
    }

    public void search(String text){
        // In swap mode search does nothing, so isSearch stays false there.
        if (isSwap) return;
        // An empty or null query drops the filter and shows the full list again.
        if (TextUtils.isEmpty(text)){
            isSearch = false;
            search = new ArrayList<>();
            notifyDataSetChanged();
        } else {
            search = new ArrayList<>();
            isSearch = true;
            for (ItemObject item : items){
                // Matches a case-insensitive substring using the default locale. For example,
                // "cat" matches a title "Black Cat".
                if (item.title.toLowerCase().contains(text.toLowerCase())){
                    search.add(item);
                }
            }
            notifyDataSetChanged();
        }
    }

    public ArrayList<ItemObject> getItems(){
        // Holder uses this to turn its adapter position into an item, so while a search is active
        // a position refers to the filtered list.
        return isSearch? search : items;
    }

    public void deleteElement(int i){        //Swap mode
        if (isSearch && isSwap) {
            Toast.makeText(Application.context, "Нельзя удалять набор при поиске", Toast.LENGTH_SHORT).show();
        } else if (isSwap && items.size() != 1){
            try {
                ItemObject el = items.get(i);
                String id = el.owner_id + "_" + el.id;
                // Removing an item also drops its key from the shared Application.itemsIds and
                // sends an UPDATE_ADAPTER event so that other views can refresh.
                int k = Application.itemsIds.indexOf(id);
                if (k != -1) {
                    Application.itemsIds.remove(k);
                    AppCenter.getInstance().sendEvent(AppCenter.UPDATE_ADAPTER);
                }
                items.remove(i);
                notifyItemRemoved(i);
            } catch (Throwable ignored){
                notifyDataSetChanged();
            }
            // With one item left, a full refresh rebinds that row so onBindViewHolder hides its
            // remove icon.
            if (items.size() == 1) notifyDataSetChanged();
        }
    }

    public void swapElements(int from, int to) {        //Swap mode
        if (isSearch && isSwap){
            Toast.makeText(Application.context, "Нельзя перемещать набор при поиске", Toast.LENGTH_SHORT).show();
        } else if (isSwap) {
            try {
                // Only from is bounds-checked here. If to is out of range, the get or set throws
                // and the catch falls back to a full refresh.
                if (from < 0) return;
                if (from >= items.size()) return;
                ItemObject el = items.get(from);
                // Exchanges the two entries. For example, from 1 and to 2 on [A, B, C] gives [A,
                // C, B].
                items.set(from, items.get(to));
                items.set(to, el);
                notifyItemMoved(from, to);
            } catch (Throwable ignored){
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position){
        // The item comes from the filtered list while a search is active; otherwise it comes from
        // the full list.
        item = isSearch? search.get(position) : items.get(position);
        String itemID = item.owner_id + "_" + item.id;
        holder.title.setText(item.title);
        holder.size.setText(Helper.declOfNum(item.size, new String[]{"стикер", "стикера", "стикеров"}));
        holder.thumb.setImageURI(Uri.parse(item.thumb));
        // In swap mode the remove icon is hidden when one item remains. In the other mode the
        // switch is set from the shared key list. setChecked calls onCheckedChanged when the state
        // changes, and because the key's presence then matches the new state, that call leaves the
        // key list unchanged.
        if (isSwap && holder.removeButton != null) {
            if (items.size() == 1){
                holder.removeButton.setVisibility(View.GONE);
            } else if (items.size() > 1){
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.switchCompat != null){
                holder.switchCompat.setChecked(Application.itemsIds.indexOf(itemID) != -1);
            }
        }
    }

    @Override
    public int getItemCount() {
        return isSearch? search.size() : items.size();
    }

    private ItemObject item;

    /**
     * Each row is a LinearLayout to which the constructor appends a 50dp-wide trailing control.
     * That control is a remove icon in swap mode and a switch otherwise. Only the matching field
     * is non-null.
     */
    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

        TextView title;
        TextView size;
        SimpleDraweeView thumb;
        SwitchCompat switchCompat;
        View removeButton;

        public Holder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            size = (TextView) itemView.findViewById(R.id.size);
            thumb = (SimpleDraweeView) itemView.findViewById(R.id.thumb);
            // Tints the thumbnail's background with the shared UI filter colour.
            thumb.getBackground().setColorFilter(UI.getFilterColor(), PorterDuff.Mode.MULTIPLY);
            if (isSwap){
                ImageView removeIcon = new ImageView(itemView.getContext());
                removeIcon.setImageResource(R.drawable.ic_action_close);
                removeIcon.setId(R.id.item_remove);
                removeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ((LinearLayout) itemView).addView(removeIcon, new LinearLayout.LayoutParams(UI.dp(50), LinearLayout.LayoutParams.MATCH_PARENT));
                removeIcon.setOnClickListener(this);
                removeButton = removeIcon;
                switchCompat = null;
            } else {
                removeButton = null;
                SwitchCompat switchView = new SwitchCompat(itemView.getContext());
                switchCompat = switchView;
                switchView.setOnCheckedChangeListener(this);
                ((LinearLayout) itemView).addView(switchView, new LinearLayout.LayoutParams(UI.dp(50), LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        @Override
        public void onClick(View view) {
            // The position is read before deleteElement removes the row, after which
            // getAdapterPosition would give NO_POSITION (-1).
            int position = getAdapterPosition();
            deleteElement(position);
            // The listener is called even when deleteElement refused the deletion, for example
            // when one item remains.
            if (onDeleteItem != null) onDeleteItem.onDelete(position);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            try {
                // Reading through getItems means that a toggle made on a filtered row acts on the
                // filtered item.
                ItemObject item = getItems().get(getAdapterPosition());
                String itemID = item.owner_id + "_" + item.id;
                // Switching on adds the key and the keyboard only if the key is not already
                // present.
                if (b && Application.itemsIds.indexOf(itemID) == -1){
                    Application.itemsIds.add(itemID);
                    VKStorage.getInstance().addKeyboard(item);
                } else if (!b && Application.itemsIds.size() > 1 && Application.itemsIds.indexOf(itemID) != -1){
                    int i = Application.itemsIds.indexOf(itemID);
                    Application.itemsIds.remove(i);
                    VKStorage.getInstance().deleteKeyboard(itemID);
                } else if (!b && Application.itemsIds.size() <= 1 && Application.itemsIds.indexOf(itemID) != -1){
                    Toast.makeText(Application.context, "Нельзя убрать последний набор", Toast.LENGTH_SHORT).show();
                    notifyItemChanged(getAdapterPosition());
                } else {
                    // Any other combination rebinds the row so the switch shows the current state
                    // again.
                    notifyItemChanged(getAdapterPosition());
                }
                // The event is sent on every branch, including refusals.
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_KEYBOARDS);
            } catch (Throwable ignored){}
        }
    }
}
