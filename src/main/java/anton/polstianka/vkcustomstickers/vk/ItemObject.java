/*
 * Describes one downloadable item with owner, id, size, title, thumbnail, description and update
 * stamp, serialized as JSON text by toString.
 */
package anton.polstianka.vkcustomstickers.vk;

import org.json.JSONObject;

public class ItemObject {

    public int id;
    public String title, thumb, description;
    public int size;
    public int updated = 0;
    public int owner_id;

    /**
     * Sets every field from its arguments; no value is checked.
     */
    public static ItemObject newInstance(int owner_id, int id, int size, String title, String thumb, String description, int updated) {
        ItemObject item = new ItemObject();
        item.owner_id = owner_id;
        item.id = id;
        item.size = size;
        item.title = title;
        item.thumb = thumb;
        item.updated = updated;
        item.description=description;
        return item;
    }


    @Override
    public String toString() {
        // The thumbnail is written under the key thumb_src, not thumb; if a put fails, the JSON
        // built so far is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("owner_id", owner_id);
            json.put("id", id);
            json.put("size", size);
            json.put("title", title);
            json.put("thumb_src", thumb);
            json.put("description", description);
            json.put("updated", updated);
        } catch (Throwable e) {
        }
        return json.toString();
    }

}
