/*
 * A RecyclerView adapter that shows comments as chat bubbles, stored oldest first. A row is
 * outgoing when its from_id equals VK.userId and incoming otherwise, and each kind has its own
 * layout and holder. Consecutive incoming comments from one sender form a group: the first shows
 * the sender's photo and bold name with a tailed background, and later ones hide the photo and
 * keep a spacer instead. When isLike is set, incoming rows show a like counter, and every addItems
 * call replaces the whole list. Otherwise batches are appended, skipping ids already seen. The
 * shared like icons are loaded in a static initializer, so Application.context has to be set
 * before this class is first used.
 */
package anton.polstianka.vkcustomstickers.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.fragments.ChatFragment;
import anton.polstianka.vkcustomstickers.views.AttachmentsView;
import anton.polstianka.vkcustomstickers.views.FixedTextView;
import anton.polstianka.vkcustomstickers.views.TextViewBase;
import anton.polstianka.vkcustomstickers.vk.CommentObject;
import anton.polstianka.vkcustomstickers.vk.OwnerObject;
import anton.polstianka.vkcustomstickers.vk.VK;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class MessagesAdapter extends RecyclerView.Adapter{

    /**
     * Controls two things: whether the like counter is shown, and whether addItems replaces or
     * appends.
     */
    private boolean isLike;

    /**
     * Replaces both lists with new empty ones, so later addItems calls start with no known ids.
     */
    public void clear(){
        items = new ArrayList<>();
        ids = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * id is negated when passed to VK.like and is compared with the constant 127153549 when rows
     * are bound and built.
     */
    public MessagesAdapter(int id, boolean isLike){
        this.id = id;
        ids = new ArrayList<>();
        items = new ArrayList<>();
        this.isLike = isLike;
    }

    /**
     * Shared by all instances and tinted once, at class load, with the appColor value of that
     * moment.
     */
    private static final Drawable like, unlike;
    static {
        like = ContextCompat.getDrawable(Application.context, R.drawable.ic_like);
        like.setColorFilter(StartActivity.appColor, PorterDuff.Mode.MULTIPLY);
        unlike = ContextCompat.getDrawable(Application.context, R.drawable.ic_unlike);
        unlike.setColorFilter(StartActivity.appColor, PorterDuff.Mode.MULTIPLY);
    }

    private int id;
    /**
     * Ids of the stored comments. It grows together with items, so ids.size() - 1 is the position
     * of the last item.
     */
    private ArrayList<Integer> ids;
    public ArrayList<CommentObject> items;

    public CommentObject getMessage(int pos){
        // Returns null for an out-of-range position. This lets onBindViewHolder treat position - 1
        // on the first row as "no previous message".
        if (pos < 0 || pos >= items.size()) return null;
        return items.get(pos);
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public int getItemViewType(int position){
        // 1 selects the outgoing layout in onCreateViewHolder, and 0 selects the incoming one.
        return items.get(position).from_id == VK.userId? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return viewType == 1 ? new HolderOut(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_out, parent, false)) : new HolderChatIn(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_in, parent, false));
    }

    private View.OnClickListener likeClick = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            try {
                // The tag is the comment set on the likes view in onBindViewHolder. If the list
                // was replaced since then, indexOf gives -1 and the tap is ignored.
                CommentObject item = (CommentObject) view.getTag();
                int p = items.indexOf(item);
                if (p != -1) {
                    // VK.like receives the like state as it was before the toggle below.
                    VK.like(-MessagesAdapter.this.id, item.id, item.userLikes);
                    TextViewBase v = (TextViewBase) view;
                    item.userLikes = !item.userLikes;
                    // The count follows the toggle and never goes below zero. For example,
                    // unliking at a count of 1 gives 0, which shows empty text and the unlike
                    // icon.
                    if (item.userLikes) item.like_count++;
                    else {
                        item.like_count--;
                        if (item.like_count < 0) item.like_count = 0;
                    }
                    if (item.like_count == 0){
                        v.setText("");
                        v.setLeftDrawable(unlike);
                    } else {
                        v.setText(String.valueOf(item.like_count));
                        v.setLeftDrawable(item.userLikes ? like : unlike);
                    }
                    // Puts the same object back at index p and rebinds that row so it shows the
                    // updated count.
                    items.remove(p);
                    items.add(p, item);
                    notifyItemChanged(p);
                }
            } catch (Throwable ignored){}
        }
    };

    private View.OnClickListener photoClick = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            try {
                // The tag is the owner id set when an incoming row is bound.
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context rather than from an activity.
                int id = (int) view.getTag();
                Application.context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://m.vk.com/id" + id)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored){}
        }
    };

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position){
        // Recycled rows are reset to a transparent background before they are bound.
        viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        CommentObject msg = getMessage(position);
        // A position outside the list hides the row instead of binding it.
        if (msg == null) {
            try {
                viewHolder.itemView.setVisibility(View.GONE);
            } catch (Throwable ignored){}
            return;
        }
        CommentObject prevMsg = getMessage(position - 1);
        if (viewHolder instanceof HolderChatIn){
            final HolderChatIn holder = (HolderChatIn) viewHolder;
            // A recycled holder still holds the previous comment's child views, so the body is
            // emptied before the text, forward marker and attachments are added.
            holder.body.removeAllViews();
            if (!TextUtils.isEmpty(msg.text)){
                holder.body.addView(ChatFragment.createText(msg.text), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (msg.isFwd){
                holder.body.addView(ChatFragment.createText("<b>[Пересланное сообщение]</b>"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (msg.attachmentsList != null){
                AttachmentsView.addViews(msg.attachmentsList, new AttachmentsView.OnAddView(){
                    @Override
                    public void addView(View view) {
                        holder.body.addView(view);
                    }
                }, holder.body.getContext());
            }
            // A count of zero shows no number and always uses the unlike icon, whatever userLikes
            // is.
            if (msg.like_count == 0){
                holder.likes.setText("");
                holder.likes.setLeftDrawable(unlike);
            } else {
                holder.likes.setText(String.valueOf(msg.like_count));
                holder.likes.setLeftDrawable(msg.userLikes ? like : unlike);
            }
            holder.likes.setTag(msg);
            holder.likes.setOnClickListener(likeClick);
            // A group starts on the first row, after a transparent comment, or when the sender
            // changes. For example, senders A, A, B give a photo and name on rows 0 and 2, while
            // row 1 hides the photo and shows the spacer.
            if (prevMsg == null || prevMsg.isTransparent || prevMsg.from_id != msg.from_id){
                holder.body.setBackgroundResource(msg.isTransparent ? R.drawable.transparent : R.drawable.bg_msg_in_full);
                holder.userPhoto.setVisibility(View.VISIBLE);
                holder.space.setVisibility(View.GONE);
                // The start of a group uses a right padding of 5dp, while a continuation row uses
                // 15dp.
                holder.body.setPadding(UI.dp(15), UI.dp(5), UI.dp(5), UI.dp(6));
                // When this adapter's id equals 127153549, no sender name is added and the photo
                // gets no click handler; the photo comes from Helper.anonPhoto instead.
                if (this.id != 127153549) {
                    OwnerObject owner = VK.getOwner(msg.from_id);
                    holder.userPhoto.setTag(owner.id);
                    holder.userPhoto.setOnClickListener(photoClick);
                    FixedTextView text = ChatFragment.createText(owner.name);
                    text.setTypeface(null, Typeface.BOLD);
                    text.setTextColor(StartActivity.appColor);
                    text.setPadding(UI.dp(8), UI.dp(4), UI.dp(8), UI.dp(2));
                    // The name is inserted at index 0 so it appears above the text and attachments
                    // that were already added.
                    holder.body.addView(text, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    holder.userPhoto.setImageURI(owner.getUri());
                } else {
                    holder.userPhoto.setImageURI(Uri.parse(Helper.anonPhoto()));
                }
            } else {
                holder.body.setBackgroundResource(msg.isTransparent ? R.drawable.transparent : R.drawable.bg_msg_btn);
                holder.userPhoto.setVisibility(View.GONE);
                holder.space.setVisibility(View.VISIBLE);
                holder.body.setPadding(UI.dp(15), UI.dp(5), UI.dp(15), UI.dp(6));
            }
        } else if (viewHolder instanceof HolderOut){
            final HolderOut holder = (HolderOut) viewHolder;
            holder.body.removeAllViews();
            if (!TextUtils.isEmpty(msg.text)){
                holder.body.addView(ChatFragment.createText(msg.text), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (msg.isFwd){
                holder.body.addView(ChatFragment.createText("<b>[Пересланное сообщение]</b>"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (msg.attachmentsList != null){
                AttachmentsView.addViews(msg.attachmentsList, new AttachmentsView.OnAddView(){
                    @Override
                    public void addView(View view) {
                        holder.body.addView(view);
                    }
                }, holder.body.getContext());
            }
            // For outgoing rows a transparent comment always keeps a transparent background.
            // Otherwise the tailed background marks the start of a group and the tailless one
            // marks a continuation.
            if (msg.isTransparent){
                holder.body.setBackgroundResource(R.drawable.transparent);
            } else if (prevMsg == null || prevMsg.isTransparent || prevMsg.from_id != msg.from_id){
                holder.body.setBackgroundResource(R.drawable.bg_msg_out_full);
            } else {
                holder.body.setBackgroundResource(R.drawable.bg_msg_notail_out_full);
            }
        }
    }

    class HolderChatIn extends RecyclerView.ViewHolder {

        View space;
        LinearLayout body;
        SimpleDraweeView userPhoto;
        TextViewBase likes;

        public HolderChatIn(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            body = (LinearLayout) itemView.findViewById(R.id.body);
            userPhoto = (SimpleDraweeView) itemView.findViewById(R.id.user_photo);
            likes = (TextViewBase) itemView.findViewById(R.id.likes);
            // When the counter is hidden, likeClick can never fire for that row.
            if (MessagesAdapter.this.id == 127153549 || !isLike) {
                likes.setVisibility(View.GONE);
            } else {
                likes.setTextColor(StartActivity.appColor);
                likes.setTextSize(15);
            }
        }
    }

    class HolderOut extends RecyclerView.ViewHolder {

        LinearLayout body;

        public HolderOut(View itemView) {
            super(itemView);
            body = (LinearLayout) itemView.findViewById(R.id.body);
        }
    }

    public void addItems(ArrayList<CommentObject> items){
        // In like mode each batch replaces the whole list, and ids is rebuilt from that batch
        // alone.
        if (isLike) setItems(items);
        else {
            // The batch comes newest first, as setItems takes it: its oldest is appended first.
            for (int i = items.size() - 1; i >= 0; i--){
                CommentObject item = items.get(i);
                // Comments whose id is already stored are skipped. Each new one is reported at
                // ids.size() - 1, which matches its index in items because the two lists grow
                // together.
                if (ids.indexOf(item.id) == -1){
                    this.items.add(item);
                    ids.add(item.id);
                    notifyItemInserted(ids.size() - 1);
                }
            }
        }
    }

    public void setItems(ArrayList<CommentObject> items){
        // Inserting each comment at index 0 reverses the batch. For example, [c, b, a] becomes [a,
        // b, c], while ids keeps the input order and is used only for membership checks.
        this.items = new ArrayList<>();
        ids = new ArrayList<>();
        for (CommentObject e : items) {
            ids.add(e.id);
            this.items.add(0, e);
        }
        notifyDataSetChanged();
    }
}
