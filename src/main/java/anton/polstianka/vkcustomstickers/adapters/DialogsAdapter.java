/*
 * Shows a list of dialogs, either direct and group conversations or topics, and lets it be
 * narrowed by a text filter. The public items list is passed to the constructor; search fills a
 * separate list with matching entries and sets isSearch. getItemCount, onBindViewHolder and
 * getItems all read whichever list isSearch selects, and the count is capped at 25 rows. Each row
 * shows a title, a preview line with sender or attachment labels, and an avatar or shared chat
 * icon.
 */
package anton.polstianka.vkcustomstickers.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.fragments.ChatFragment;
import anton.polstianka.vkcustomstickers.vk.DialogObject;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.VK;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.Holder>
{
    public ArrayList<DialogObject> items;
    private boolean isSearch = false;
    private ArrayList<DialogObject> search;

    /**
     * An empty or null filter leaves search mode and shows items again. Otherwise it matches
     * case-insensitively on the owner name for dialogs and on the title for topics; for example,
     * "ann" matches "Anna". The result is a snapshot of items at call time.
     */
    public void search(String filter)
    {
        if(TextUtils.isEmpty(filter))
        {
            isSearch = false;
            this.search = new ArrayList<>();
            notifyDataSetChanged();
            return;
        }

        this.search = new ArrayList<>();
        this.isSearch = true;

        for (DialogObject object : items)
        {
            if(object.topicObject == null)
            {
                if(object.ownerObject.name.toLowerCase().contains(filter.toLowerCase()))
                    this.search.add(object);
            }
            else
            {
                if(object.topicObject.title.toLowerCase().contains(filter.toLowerCase()))
                    this.search.add(object);
            }
        }

        notifyDataSetChanged();


    }

    /**
     * One Drawable is shared by every topic row and tinted once in the static block. It needs
     * Application.context to be set before this class loads.
     */
    private static final Drawable chatIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_chat);
    static
    {
        chatIcon.setColorFilter(ContextCompat.getColor(Application.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }
    /**
     * The rows shown: the search result while searching.
     */
    public ArrayList<DialogObject> getItems() { return isSearch ? search : items; }

    /**
     * The given list is kept as is, not copied, and the search list starts empty.
     */
    public DialogsAdapter(ArrayList<DialogObject> items)
    {
        this.items = items;
        search = new ArrayList<>();
    }

    @Override public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new Holder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_layout, viewGroup, false));
    }

    @Override public void onBindViewHolder(final Holder holder, int i)
    {
        // Clears the previous image of a reused row before the new one is set.
        holder.thumb.setImageURI("");

        DialogObject object = isSearch ? search.get(i) : items.get(i);

        if(object.topicObject == null)
        {
            holder.title.setText(object.ownerObject.name);

            // The user's own messages get a "Вы:" prefix, and attachments replace the body with a
            // label.
            if(object.my)
            {
                if(!object.media)
                    holder.preview.setText(Html.fromHtml("<font color=\"#406693\">Вы:</font> "+object.body));
                else
                    holder.preview.setText(Html.fromHtml("<font color=\"#406693\">Вы: Вложение</font> "));
            }
            else
            {
                // In group chats the sender's name, looked up by object.from, prefixes the
                // preview.
                if(object.ownerObject.type == OwnerObject.CHAT)
                {
                    OwnerObject ownerObject = VK.getOwner(object.from);

                    if(!object.media)
                        holder.preview.setText(Html.fromHtml("<font color=\"#406693\">"+ownerObject.name+"</font> "+object.body));
                    else
                        holder.preview.setText(Html.fromHtml("<font color=\"#406693\">"+ownerObject.name+": Вложение</font> "));
                }
                else
                {
                    if(!object.media)
                    {
                        holder.preview.setText(object.body);
                    }
                    else
                    {
                        holder.preview.setText(Html.fromHtml("<font color=\"#406693\">Вложение</font>"));
                    }
                }

            }
            holder.thumb.setImageURI(object.ownerObject.getUri());
        }
        else
        {
            // Topic rows name the last updater, or "Вы" when that is the current user.
            OwnerObject updater = VK.getOwner(object.topicObject.updated_by);

            holder.title.setText(object.topicObject.title);
            if(TextUtils.isEmpty(object.topicObject.last_comment) || object.topicObject.id == 34619567)
                holder.preview.setText(Html.fromHtml("<font color=\"#406693\">"+(updater.id == VK.userId ?"Вы" : updater.name)+": Фотография</font> "));
            else
                holder.preview.setText(Html.fromHtml("<font color=\"#406693\">"+(updater.id == VK.userId ?"Вы" : updater.name)+":</font> "+ ChatFragment.replaceMentions(object.topicObject.last_comment)));

            holder.thumb.setImageDrawable(chatIcon);
        }
    }

    /**
     * At most 25 rows are shown, even when the list or search result is longer.
     */
    @Override public int getItemCount() { return Math.min(25, isSearch ? search.size() : items.size()); }

    class Holder extends RecyclerView.ViewHolder
    {
        TextView title;
        TextView preview;
        SimpleDraweeView thumb;
        public Holder(View itemView)
        {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            preview = (TextView) itemView.findViewById(R.id.size);
            thumb = (SimpleDraweeView) itemView.findViewById(R.id.thumb);

            // The thumbnail background is tinted with UI.getFilterColor, and the image gets 4dp
            // rounded corners.
            thumb.getBackground().setColorFilter(UI.getFilterColor(), PorterDuff.Mode.MULTIPLY);
            RoundingParams params = RoundingParams.fromCornersRadius(UI.dp(4));
            thumb.getHierarchy().setRoundingParams(params);
        }
    }
}
