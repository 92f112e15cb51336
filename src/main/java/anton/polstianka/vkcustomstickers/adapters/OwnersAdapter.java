/*
 * A RecyclerView adapter that shows owner rows, each with a name and a photo, and can switch
 * between the full list and a filtered subset. search(s) rebuilds the subset from a
 * case-insensitive substring match on names and turns filter mode on or off. getItems picks the
 * list that is active, and onBindViewHolder and getItemCount both read it, so the row count and
 * the bound rows always come from the same list.
 */
package anton.polstianka.vkcustomstickers.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class OwnersAdapter extends RecyclerView.Adapter<OwnersAdapter.Holder> {

    /**
     * Holds the owner bound most recently; it is reassigned on every bind and not read anywhere
     * else.
     */
    private OwnerObject item;
    /**
     * pages is the list reference given to the constructor, so later changes the caller makes to
     * it show up here; search is the filtered subset.
     */
    private ArrayList<OwnerObject> pages, search;
    /**
     * Selects which list getItems returns: true for the search subset, false for pages.
     */
    private boolean isSearch;

    public OwnersAdapter(ArrayList pages) {
        this.pages = pages;
        search = new ArrayList<>();
        isSearch = false;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.owner_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // position indexes the active list, which is the same list getItemCount measured.
        item = getItems().get(position);
        holder.name.setText(item.name);
        // An owner with id 3 gets a fixed link icon instead of a loaded photo. The other branch
        // sets FIT_CENTER again because holders are reused, and a recycled row that showed the
        // icon would otherwise keep CENTER_INSIDE.
        if(item.id == 3) {
            holder.photo.setImageResource(R.drawable.ic_action_link);
            holder.photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            holder.photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.photo.setImageURI(item.getUri());
        }

    }

    /**
     * Returns -1 for a null or empty query and leaves filter mode; otherwise it returns the number
     * of matches. For example, with names "Anna", "Ivan" and "Oleg", "an" gives 2.
     */
    public int search(String s) {
        int found = 0;
        if(TextUtils.isEmpty(s)) {
            search = new ArrayList<>();
            isSearch = false;
            notifyDataSetChanged();
            found = -1;
        } else {
            // The subset is rebuilt from scratch on each call, so results never build up across
            // queries.
            search = new ArrayList<>();
            isSearch = true;
            for (int a = 0; a < pages.size(); a++) {
                OwnerObject page = pages.get(a);
                // Both sides are lowercased, so "AN" and "an" match the same names.
                if (page.name.toLowerCase().contains(s.toLowerCase())) {
                    search.add(page);
                    found++;
                }
            }
            notifyDataSetChanged();
        }

        return found;
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<OwnerObject> getItems(){
        return isSearch ? search : pages;
    }

    class Holder extends RecyclerView.ViewHolder {

        SimpleDraweeView photo;
        TextView name;

        public Holder(View itemView) {
            super(itemView);
            photo = (SimpleDraweeView) itemView.findViewById(R.id.photo);
            name = (TextView) itemView.findViewById(R.id.name);

        }

    }

}
