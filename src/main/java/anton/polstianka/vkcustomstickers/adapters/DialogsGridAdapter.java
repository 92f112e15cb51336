/*
 * A grid adapter that shows at most 30 owners, each with a photo, a name and a check mark for
 * selected ids. Selection is a list of owner ids kept apart from the items: setIds adds to it and
 * clickItem toggles one id. getView reads that list each time a cell is bound, so a change shows
 * only after the grid rebinds. Owners with id 3 or 4 get a tinted placeholder with a fixed icon
 * instead of a photo loaded from their URI.
 */
package anton.polstianka.vkcustomstickers.adapters;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.views.SquareImageView;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;

import java.util.ArrayList;

public class DialogsGridAdapter extends BaseAdapter{
    public DialogsGridAdapter(ArrayList<OwnerObject> _items){
        items = _items;
        selects = new ArrayList<>();
    }
    public DialogsGridAdapter(){
        items = new ArrayList<>();
        selects = new ArrayList<>();
    }

    /**
     * Adds to the current selection rather than replacing it, and does not check for duplicates,
     * so an id already present is added again.
     */
    public void setIds(ArrayList<Integer> ids){
        selects.addAll(ids);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<OwnerObject> _items){
        items.clear();
        items = _items;
        notifyDataSetChanged();
    }

    public ArrayList<OwnerObject> items;
    private OwnerObject item;
    private ArrayList<Integer> selects;

    @Override
    public int getCount(){
        // The grid never shows more than 30 cells; with 45 items only positions 0 to 29 are bound.
        return Math.min(items.size(), 30);
    }

    @Override
    public Object getItem(int i){
        return items.get(i);
    }

    @Override
    public long getItemId(int i){
        // Every row reports id 0, so the grid cannot tell rows apart by id.
        return 0;
    }

    /**
     * Toggles membership without calling notifyDataSetChanged, so the check mark changes only when
     * the caller refreshes the grid.
     */
    public void clickItem(int id){
        if (selects.indexOf(id) == -1){
            selects.add(id);
        } else {
            // The index is looked up first so that remove(int) removes by position; passing id
            // directly would treat the owner id as a list index.
            selects.remove(selects.indexOf(id));
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup){
        if (view == null) view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.owner_grid_item, viewGroup, false);
        item = items.get(i);
        // The check mark is set on every bind because a recycled cell may still show the previous
        // owner's state.
        view.findViewById(R.id.check).setVisibility(selects.indexOf(item.id) == -1? View.GONE : View.VISIBLE);
        SquareImageView photo = (SquareImageView) view.findViewById(R.id.photo);
        // Ids 3 and 4 both get the placeholder tinted with the primary colour; only the icon drawn
        // over it differs.
        if (item.id == 3){
            photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            photo.setBackgroundResource(R.drawable.photo_placeholder);
            photo.getBackground().setColorFilter(ContextCompat.getColor(photo.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            photo.setImageResource(R.drawable.ic_action_back);
        } else if (item.id == 4){
            photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            photo.setBackgroundResource(R.drawable.photo_placeholder);
            photo.getBackground().setColorFilter(ContextCompat.getColor(photo.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            photo.setImageResource(R.drawable.ic_action_comment);
        } else {
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Clears the tinted placeholder that a recycled cell may carry from an id 3 or 4 owner
            // before the photo URI is loaded.
            photo.setBackgroundResource(0);
            photo.setImageURI(item.getUri());
        }
        ((TextView) view.findViewById(R.id.name)).setText(item.name);
        return view;
    }
}
