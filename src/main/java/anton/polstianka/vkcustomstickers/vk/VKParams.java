/*
 * Collects the parameters of one VK API call and renders them as a URL-encoded query string; the
 * method name is stored apart and is not part of that string.
 */
package anton.polstianka.vkcustomstickers.vk;

import android.support.v4.util.ArrayMap;

import java.net.URLEncoder;
import java.util.Map;

public class VKParams {

    private ArrayMap<String, String> params = new ArrayMap<>();

    public final String method;

    public VKParams(String method) {
        this.method = method;
    }

    /**
     * Putting an existing key replaces its value.
     */
    public void put(String key, String value) {
        try {
            params.put(key, value);
        } catch (Throwable ignored) {
        }
    }

    public void put(String key, int value) {
        try {
            params.put(key, String.valueOf(value));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A key stored with a null value counts as absent.
     */
    public boolean isKey(String key) {
        return params.get(key) != null;
    }

    @Override
    public String toString() {
        // Values are UTF-8 URL-encoded but keys are not, so a value a b comes out as key=a+b. If
        // encoding fails, the pairs joined so far are returned.
        String string = "";
        try {
            for (Map.Entry<String, String> entry : params.entrySet())
                string += (string.length() == 0 ? "" : "&") +
                        entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8");
        } catch (Throwable ignored) {
        }
        return string;
    }
}
