package anton.polstianka.vkcustomstickers.vk;

import android.text.TextUtils;

import anton.polstianka.vkcustomstickers.fragments.ChatFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentObject {

    public int id;
    public int from_id;
    public AttachmentsList attachmentsList;
    public String text;
    public int like_count;
    public boolean userLikes;

    public boolean isDelete = false;
    public boolean isFwd = false;
    public boolean isTransparent = false;

    /**
     * Builds a wall or board comment; text, id and from_id are required and throw if absent.
     */
    public CommentObject(JSONObject obj) throws JSONException {
        id = obj.getInt("id");
        from_id = obj.getInt("from_id");
        text = obj.getString("text");
        text = ChatFragment.replaceMentions(text);
        // Stickers and graffiti alone do not count here: the list is dropped unless it holds
        // photos or videos.
        attachmentsList = null;
        if (obj.has("attachments")) {
            attachmentsList = AttachmentsList.parse(obj.getJSONArray("attachments"));
            if (attachmentsList.media.size()==0) {
                attachmentsList = null;
            }
        }
        // A comment the API lets us edit is treated as one we may delete.
        isDelete = obj.has("can_edit") && obj.getInt("can_edit")==1;
        if (obj.has("likes")) {
            JSONObject likes = obj.getJSONObject("likes");
            like_count = likes.getInt("count");
            userLikes = likes.getInt("user_likes")==1;
        } else {
            like_count = 0;
            userLikes = false;
        }

    }

    public CommentObject() {

    }


    /**
     * A forwarded message counts as non-empty even with no text or attachments.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(text) && attachmentsList == null && !isFwd;
    }

    /**
     * Builds a dialog message, which uses "body" instead of "text" and may carry stickers and
     * graffiti.
     */
    public static CommentObject parseDialog(JSONObject obj) throws JSONException {
        CommentObject co = new CommentObject();

        if (obj.has("fwd_messages")) {
            co.isFwd = true;
        }

        co.id = obj.getInt("id");
        // The sender is resolved in priority order: our own outgoing messages first, then from_id,
        // user_id, and chat_id.
        if (obj.has("out") && obj.getInt("out")==1) {
            co.from_id = VK.userId;
        } else if (obj.has("from_id")) {
            co.from_id = obj.getInt("from_id");
        } else if (obj.has("user_id")) {
            co.from_id = obj.getInt("user_id");
        } else if (obj.has("chat_id")) {
            // Chat peers are offset by 2000000000, for example chat 5 becomes 2000000005, matching
            // OwnerObject's CHAT range.
            co.from_id = obj.getInt("chat_id") + 2000000000;
        } else {
            co.from_id = VK.userId;
        }
        co.text = obj.getString("body");
        co.text = ChatFragment.replaceMentions(co.text);
        co.attachmentsList = null;

        if (obj.has("attachments")) {
            co.attachmentsList = AttachmentsList.parse(obj.getJSONArray("attachments"));
            // Sticker and graffiti messages are drawn without a bubble background.
            if (co.attachmentsList.graffiti!=null) {
                co.isTransparent = true;
            }
            if (co.attachmentsList.sticker!=null) {
                co.isTransparent = true;
            }
            // Unlike comments, the list is kept if it holds only a graffiti or sticker.
            if (co.attachmentsList.media.size()==0 && co.attachmentsList.graffiti==null&&co.attachmentsList.sticker==null) {
                co.attachmentsList = null;
            }
        }



        return co;
    }
}
