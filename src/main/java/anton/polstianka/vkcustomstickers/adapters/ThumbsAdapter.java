/*
 * Supplies a grid with one square image cell per sticker in the list it is given, loading each
 * cell from the sticker's thumb address; cells handed back for reuse keep their padding,
 * placeholder and scale type, so only the image is set again on each bind.
 */
package anton.polstianka.vkcustomstickers.adapters;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.views.SquareImageView;
import anton.polstianka.vkcustomstickers.vk.StickerObject;

import com.facebook.drawee.drawable.ScalingUtils;

import java.util.ArrayList;

/**
 * Grid adapter for stickers: each cell is a square image of the sticker's thumb.
 */
public class ThumbsAdapter extends BaseAdapter {

    private ArrayList<StickerObject> items;

    /**
     * Keeps the caller's list itself; the raw ArrayList must hold only StickerObject, since
     * getItem's callers cast to it and getView reads thumb from each element.
     */
    public ThumbsAdapter(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions rather than stickers when the
        // list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Views passed back for reuse were made by this method, so the cast holds; null means a
        // new cell is needed.
        SquareImageView photo = (SquareImageView) view;
        if (photo == null) {
            photo = new SquareImageView(viewGroup.getContext());
            photo.setPadding(UI.dp(4), UI.dp(4), UI.dp(4), UI.dp(4));
            photo.getHierarchy().setPlaceholderImage(R.drawable.sticker_placeholder);
            photo.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        }
        // Runs on every bind, new or reused, so a recycled cell switches to the sticker now at
        // position i.
        photo.setImageURI(Uri.parse(items.get(i).thumb));
        return photo;
    }
}
