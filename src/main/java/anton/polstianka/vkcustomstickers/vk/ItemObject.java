package anton.polstianka.vkcustomstickers.vk;

import org.json.JSONObject;

/**
 * A sticker pack or item entry that round-trips through JSON via toString.
 */
public class ItemObject {

    public int id;
    public String title, thumb, description;
    public int size;
    public int updated = 0;
    public int owner_id;

    public static ItemObject newInstance(int owner_id, int id, int size, String title, String thumb, String description, int updated) {
        ItemObject obj = new ItemObject();
        obj.owner_id = owner_id;
        obj.id = id;
        obj.size = size;
        obj.title = title;
        obj.thumb = thumb;
        obj.updated = updated;
        obj.description=description;
        return obj;
    }


    /**
     * Serialises to JSON; "thumb" is written under the key "thumb_src". On a put failure the
     * partial object is returned.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("owner_id", owner_id);
            obj.put("id", id);
            obj.put("size", size);
            obj.put("title", title);
            obj.put("thumb_src", thumb);
            obj.put("description", description);
            obj.put("updated", updated);
        } catch (Throwable e) {
        }
        return obj.toString();
    }

}
