/*
 * Builds one comment or chat message from JSON for display. The constructor reads wall-style
 * comments with likes and edit rights, while parseDialog reads message objects, working out the
 * sender and marking messages that carry a sticker or graffiti. Both pass the text through
 * ChatFragment.replaceMentions and set attachmentsList to null when nothing they count as
 * displayable remains, which isEmpty relies on.
 */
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

    public boolean canDelete = false;
    public boolean isFwd = false;
    public boolean isTransparent = false;

    public CommentObject(JSONObject obj) throws JSONException {
        id = obj.getInt("id");
        from_id = obj.getInt("from_id");
        text = obj.getString("text");
        text = ChatFragment.replaceMentions(text);
        attachmentsList = null;
        if (obj.has("attachments")) {
            attachmentsList = AttachmentsList.parse(obj.getJSONArray("attachments"));
            // Only photos and videos count here, so a comment whose attachments are just a sticker
            // or graffiti ends with attachmentsList null.
            if (attachmentsList.media.size()==0) {
                attachmentsList = null;
            }
        }
        // can_edit is optional; a missing key or any value other than 1 means no delete rights.
        canDelete = obj.has("can_edit") && obj.getInt("can_edit")==1;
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
     * A forwarded message with no body and no attachments still counts as not empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(text) && attachmentsList == null && !isFwd;
    }

    public static CommentObject parseDialog(JSONObject obj) throws JSONException {
        CommentObject comment = new CommentObject();

        if (obj.has("fwd_messages")) {
            comment.isFwd = true;
        }

        comment.id = obj.getInt("id");
        // The sender comes from the first match: an outgoing message is the current user, then
        // from_id, then user_id, then chat_id, and otherwise the current user.
        if (obj.has("out") && obj.getInt("out")==1) {
            comment.from_id = VK.userId;
        } else if (obj.has("from_id")) {
            comment.from_id = obj.getInt("from_id");
        } else if (obj.has("user_id")) {
            comment.from_id = obj.getInt("user_id");
        } else if (obj.has("chat_id")) {
            // Chat ids are shifted into the chat range, e.g. chat_id 5 gives 2000000005, the same
            // id OwnerObject.parse gives that chat.
            comment.from_id = obj.getInt("chat_id") + 2000000000;
        } else {
            comment.from_id = VK.userId;
        }
        comment.text = obj.getString("body");
        comment.text = ChatFragment.replaceMentions(comment.text);
        comment.attachmentsList = null;

        if (obj.has("attachments")) {
            comment.attachmentsList = AttachmentsList.parse(obj.getJSONArray("attachments"));
            if (comment.attachmentsList.graffiti!=null) {
                comment.isTransparent = true;
            }
            if (comment.attachmentsList.sticker!=null) {
                comment.isTransparent = true;
            }
            // Unlike the constructor, a sticker or graffiti alone keeps the list, so such a
            // message is not empty.
            if (comment.attachmentsList.media.size()==0 && comment.attachmentsList.graffiti==null&&comment.attachmentsList.sticker==null) {
                comment.attachmentsList = null;
            }
        }



        return comment;
    }
}
