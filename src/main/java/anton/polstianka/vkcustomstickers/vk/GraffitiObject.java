/*
 * Reads a graffiti image's source URL and pixel size from JSON; any missing key throws
 * JSONException.
 */
package anton.polstianka.vkcustomstickers.vk;

import org.json.JSONException;
import org.json.JSONObject;

public class GraffitiObject {

    public String src;
    public int width;
    public int height;

    public GraffitiObject(JSONObject obj) throws JSONException {
        src = obj.getString("src");
        height = obj.getInt("height");
        width = obj.getInt("width");
    }
}
