package anton.polstianka.vkcustomstickers.vk;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user, group, chat or link shown as a message author or avatar, with its type in USER, GROUP,
 * CHAT or LINK.
 */
public class OwnerObject {
    public static final int USER = 1, GROUP = 2, CHAT = 3, LINK = 4;
    public int id = 0;
    public String name, photo = null, photoBig = null;
    public int type;
    public boolean verified;
    public boolean isPhoto = false;
    public int sex = 0;
    public String other;

    public OwnerObject() {

    }

    /**
     * temp user
     */
    public OwnerObject(int id) {
        this.id = id;
        name = "...";
        photo = null;
        photoBig = null;
        // An id from 0 to below 1000000000 is typed as USER, so the id==0 LINK branch is never
        // reached; a negative id is a group's, stored negated.
        if (id >= 0 && 1000000000 > id) {
            type = USER;
        } else if (id < 0 || (id > 1000000000 && 2000000000 > id)) {
            type = GROUP;
        } else if (id == 0) {
            type = LINK;
        } else {
            type = CHAT;
        }
        verified = false;
    }

    public boolean isEmpty(){
        // Placeholders are recognised by the "..." name set in the temporary constructor.
        return (id==0||name.equals("..."));
    }

    public boolean isPhoto() {
        return (photo != null) && (photoBig != null);
    }

    /**
     * Detects the source format from which keys are present, checked in this order; any parse
     * error returns null.
     */
    public static OwnerObject parse(JSONObject obj) {
        try {
            OwnerObject uo = new OwnerObject();
            // Records written by toJSON carry "sql", so they are read back with the same field
            // names.
            if (obj.has("sql")) { //Probably from database
                uo.id = obj.getInt("id");
                uo.name = obj.getString("name");
                if (obj.has("photo") && obj.has("photoBig")) {
                    uo.photo = obj.getString("photo");
                    uo.photoBig = obj.getString("photoBig");
                    uo.isPhoto = true;
                }
                uo.type = obj.getInt("type");
                uo.verified = (obj.getInt("verified") == 1);
                if (obj.has("sex")) {
                    uo.sex = obj.getInt("sex");
                }
            } else if (obj.has("first_name") && obj.has("last_name")) { //Probably from friends.get or users.get
                uo.id = obj.getInt("id");
                uo.name = obj.getString("first_name") + " " + obj.getString("last_name");
                if (obj.has("has_photo") && obj.getInt("has_photo") == 1) {
                    uo.isPhoto = true;
                    uo.photo = obj.getString("photo_50");
                    uo.photoBig = obj.getString("photo_100");
                } else if (obj.has("photo_100") && obj.has("photo_50")) {
                    // The API's default camera image means the user has no photo, so it is not
                    // stored.
                    if (!(obj.getString("photo_50").equals("http://vk.com/images/camera_c.gif") ||
                            obj.getString("photo_50").equals("https://vk.com/images/camera_c.gif"))) {
                        uo.isPhoto = true;
                        uo.photo = obj.getString("photo_50");
                        uo.photoBig = obj.getString("photo_100");
                    } else {
                        uo.photo = null;
                        uo.photoBig = null;
                    }
                } else {
                    uo.photo = null;
                    uo.photoBig = null;
                }
                if (obj.has("sex")) {
                    uo.sex = obj.getInt("sex");
                }
                if (obj.has("verified")) {
                    uo.verified = (obj.getInt("verified") == 1);
                } else {
                    uo.verified = false;
                }
                uo.type = OwnerObject.USER;
            } else if (obj.has("url")) {
                uo.id = 0;
                uo.verified = false;
                uo.name = obj.getString("title");
                uo.type = OwnerObject.LINK;
                if (obj.has("photo_100") && obj.has("photo_50")) {
                    uo.photo = obj.getString("photo_50");
                    uo.photoBig = obj.getString("photo_100");
                    uo.isPhoto = true;
                }
                uo.other = obj.getString("url");
            } else if (obj.has("title")) {
                // Chats get the same 2000000000 offset as dialog peers, so their ids do not
                // collide with users.
                uo.id = obj.getInt("id") + 2000000000;
                uo.name = obj.getString("title");

                uo.type = OwnerObject.CHAT;
                uo.verified = false;
                if (obj.has("photo_100") && obj.has("photo_50")) {
                    uo.photo = obj.getString("photo_50");
                    uo.photoBig = obj.getString("photo_100");
                    uo.isPhoto = true;
                }
                if (obj.has("users")) {
                    // Chat members are registered as a side effect; they do not become part of
                    // this object.
                    parsePages(obj.getJSONArray("users"));
                }
            } else if (obj.has("name")) {
                // Groups are stored with negated ids, for example group 42 becomes -42.
                uo.id = -obj.getInt("id");
                uo.type = OwnerObject.GROUP;
                uo.name = obj.getString("name");
                if (obj.has("has_photo") && obj.getInt("has_photo") == 1 &&
                        obj.has("photo_100") && obj.has("photo_50")) {
                    uo.photo = obj.getString("photo_50");
                    uo.photoBig = obj.getString("photo_100");
                    uo.isPhoto = true;
                } else if (obj.has("photo_50") && obj.has("photo_100")) {
                    uo.photo = obj.getString("photo_50");
                    uo.photoBig = obj.getString("photo_100");
                    uo.isPhoto = true;
                }
                if (obj.has("verified")) {
                    uo.verified = (obj.getInt("verified") == 1);
                } else {
                    uo.verified = false;
                }
            }
            return uo;

        } catch (Throwable e) {
            return null;
        }
    }

    public Uri getUri(){
        if (isPhoto()) {
            return Uri.parse(photoBig);
        } else {
            return Uri.parse("http://vk.com/images/camera_100.png");
        }
    }

    /**
     * The "sql" marker makes parse read this JSON back through its database branch; sex is omitted
     * when 0.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", name);
        if (isPhoto) {
            obj.put("photo", photo);
            obj.put("photoBig", photoBig);
        }
        obj.put("type", type);
        obj.put("verified", verified ? 1 : 0);
        obj.put("sql", 1);
        if (sex != 0) obj.put("sex", sex);

        return obj;
    }

    @Override
    public String toString() {
        // Returns null if serialisation fails.
        String obj = null;
        try {
            obj = this.toJSON().toString();
        } catch (JSONException e) {
        }
        return obj;
    }

    /**
     * Parse array with users,
     * save results to local list
     */
    public static void parsePages(JSONArray arr) {
        ArrayList<OwnerObject> tmp = new ArrayList<>();
        if (arr == null || arr.length() == 0) {
            return;
        }

        for (int i = 0; i < arr.length(); i++) {
            try {
                OwnerObject uo = parse(arr.getJSONObject(i));
                if (uo != null) {
                    if (!VK.getInstance().isOwner(uo.id)) {
                        tmp.add(uo);
                        VK.getInstance().addOwner(uo);
                    }
                }
            } catch (Throwable e) { //Ignore errors
            }

        }
        if (tmp.size() != 0) {
            VKStorage.getInstance().addOwners(tmp);
        }
    }
}
