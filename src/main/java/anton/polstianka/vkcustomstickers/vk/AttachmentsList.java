/*
 * Turns a JSON array of attachment entries into one holder: photos and videos collect in order in
 * media, while a sticker or a graffiti image each fill a single field. Each entry is classified by
 * the first key it has, in the order sticker, photo, video, doc, and entries with none of these
 * are dropped.
 */
package anton.polstianka.vkcustomstickers.vk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentsList {
    public ArrayList media = new ArrayList<>();
    public GraffitiObject graffiti = null;
    public VKStickerObject sticker = null;



    public static AttachmentsList parse(JSONArray arr) throws JSONException{
        AttachmentsList attachments = new AttachmentsList();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            if (item.has("sticker")) {
                // A later sticker entry replaces an earlier one.
                attachments.sticker = new VKStickerObject(item.getJSONObject("sticker"));
            } else if (item.has("photo")) {
                attachments.media.add(PhotoObject.parse(item.getJSONObject("photo")));
            } else if (item.has("video")) {
                attachments.media.add(VideoObject.parse(item.getJSONObject("video")));
            } else if (item.has("doc")) {
                // A doc without a nested preview.graffiti object leaves graffiti unchanged instead
                // of failing the whole parse.
                try { //Ignore errors
                    attachments.graffiti = new GraffitiObject(item.getJSONObject("doc").getJSONObject("preview").getJSONObject("graffiti"));
                } catch (Throwable e) {
                }
            }
        }
        return attachments;
    }

}
