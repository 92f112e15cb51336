/*
 * Holds one sticker's id, product id, size and five image URLs read from a JSON object. It writes
 * them back under the same keys that the constructor reads, either as a JSONObject or as JSON
 * text.
 */
package anton.polstianka.vkcustomstickers.vk;

import org.json.JSONException;
import org.json.JSONObject;

public class VKStickerObject {

    public int id;
    public int product_id;
    public int width;
    public int height;
    public String photo_512;
    public String photo_352;
    public String photo_256;
    public String photo_128;
    public String photo_64;

    /**
     * getInt and getString throw JSONException when any of the nine keys is missing or has the
     * wrong type, so no partly filled sticker is built.
     */
    public VKStickerObject(JSONObject object) throws JSONException {
        this.id = object.getInt("id");
        this.product_id = object.getInt("product_id");
        this.width = object.getInt("width");
        this.height = object.getInt("height");
        this.photo_512 = object.getString("photo_512");
        this.photo_352 = object.getString("photo_352");
        this.photo_256 = object.getString("photo_256");
        this.photo_128 = object.getString("photo_128");
        this.photo_64 = object.getString("photo_64");
    }

    /**
     * A failing put is swallowed, and the object is returned with whatever keys were written
     * before it.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", this.id);
            object.put("product_id", this.product_id);
            object.put("width", this.width);
            object.put("height", this.height);
            object.put("photo_512", this.photo_512);
            object.put("photo_352", this.photo_352);
            object.put("photo_256", this.photo_256);
            object.put("photo_128", this.photo_128);
            object.put("photo_64", this.photo_64);
        } catch (Throwable ignored) {
        }
        return object;
    }

    /**
     * Gives the JSON text of toJSONObject, the form the constructor reads once the text is parsed
     * back into a JSONObject.
     */
    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
