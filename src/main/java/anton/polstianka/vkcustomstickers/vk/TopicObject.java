/*
 * Reads a discussion topic from JSON, with any missing key throwing. toJSONObject writes the same
 * keys back, with is_fixed as 1 or 0, so its output can be read again by the constructor.
 */
package anton.polstianka.vkcustomstickers.vk;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicObject {

    public int id,updated_by,created_by;
    public boolean is_fixed;
    public String title,last_comment;


    public TopicObject(JSONObject obj) throws JSONException {
        id = obj.getInt("id");
        created_by = obj.getInt("created_by");
        updated_by = obj.getInt("updated_by");
        // Only 1 counts as fixed.
        is_fixed = obj.getInt("is_fixed")==1;
        title = obj.getString("title");
        last_comment = obj.getString("last_comment");
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id",id);
            json.put("updated_by",updated_by);
            json.put("created_by",created_by);
            json.put("is_fixed",is_fixed?1:0);
            json.put("title",title);
            json.put("last_comment",last_comment);
        }catch (Throwable ignored){}
        return json;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
