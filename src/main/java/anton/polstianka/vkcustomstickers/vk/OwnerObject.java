/*
 * Represents whoever can own or send content: a user, a group, a chat or an external link, told
 * apart by type and by an id scheme where groups are negative and chats are offset by 2000000000.
 * parse picks the variant from the keys present, toJSON writes a form marked with sql that parse
 * reads back through its first branch, and parsePages feeds parsed owners into the shared VK cache
 * and VKStorage.
 */
package anton.polstianka.vkcustomstickers.vk;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnerObject {
    /**
     * Values stored in type; toJSON writes them out as plain ints.
     */
    public static final int USER = 1, GROUP = 2, CHAT = 3, LINK = 4;
    public int id = 0;
    public String name, photo = null, photoBig = null;
    public int type;
    public boolean verified;
    public boolean isPhoto = false;
    public int sex = 0;
    public String url;

    public OwnerObject() {

    }

    /**
     * temp user
     */
    public OwnerObject(int id) {
        // Placeholder owner, named "..." so that isEmpty reports it until real data replaces it.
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
        // LINK owners from parse also have id 0 and so count as empty; a nonzero id needs name
        // set, or equals throws.
        return (id==0||name.equals("..."));
    }

    public boolean isPhoto() {
        // Needs both URLs, unlike the isPhoto field, which only the parse branches set and toJSON
        // reads.
        return (photo != null) && (photoBig != null);
    }

    public static OwnerObject parse(JSONObject obj) {
        // Branch order decides the type: sql first, then first and last name as a user, then url
        // as a link, then title as a chat, then name as a group. Any exception yields null, and an
        // object matching no branch yields an owner with id 0 and no name.
        try {
            OwnerObject owner = new OwnerObject();
            if (obj.has("sql")) { //Probably from database
                owner.id = obj.getInt("id");
                owner.name = obj.getString("name");
                if (obj.has("photo") && obj.has("photoBig")) {
                    owner.photo = obj.getString("photo");
                    owner.photoBig = obj.getString("photoBig");
                    owner.isPhoto = true;
                }
                owner.type = obj.getInt("type");
                // The stored form must carry verified; toJSON always writes it.
                owner.verified = (obj.getInt("verified") == 1);
                if (obj.has("sex")) {
                    owner.sex = obj.getInt("sex");
                }
            } else if (obj.has("first_name") && obj.has("last_name")) { //Probably from friends.get or users.get
                owner.id = obj.getInt("id");
                owner.name = obj.getString("first_name") + " " + obj.getString("last_name");
                if (obj.has("has_photo") && obj.getInt("has_photo") == 1) {
                    owner.isPhoto = true;
                    owner.photo = obj.getString("photo_50");
                    owner.photoBig = obj.getString("photo_100");
                } else if (obj.has("photo_100") && obj.has("photo_50")) {
                    // The stock camera image counts as no photo, over either scheme.
                    if (!(obj.getString("photo_50").equals("http://vk.com/images/camera_c.gif") ||
                            obj.getString("photo_50").equals("https://vk.com/images/camera_c.gif"))) {
                        owner.isPhoto = true;
                        owner.photo = obj.getString("photo_50");
                        owner.photoBig = obj.getString("photo_100");
                    } else {
                        owner.photo = null;
                        owner.photoBig = null;
                    }
                } else {
                    owner.photo = null;
                    owner.photoBig = null;
                }
                if (obj.has("sex")) {
                    owner.sex = obj.getInt("sex");
                }
                if (obj.has("verified")) {
                    owner.verified = (obj.getInt("verified") == 1);
                } else {
                    owner.verified = false;
                }
                owner.type = OwnerObject.USER;
            } else if (obj.has("url")) {
                owner.id = 0;
                owner.verified = false;
                owner.name = obj.getString("title");
                owner.type = OwnerObject.LINK;
                if (obj.has("photo_100") && obj.has("photo_50")) {
                    owner.photo = obj.getString("photo_50");
                    owner.photoBig = obj.getString("photo_100");
                    owner.isPhoto = true;
                }
                owner.url = obj.getString("url");
            } else if (obj.has("title")) {
                // e.g. chat id 7 becomes 2000000007, which the int constructor would also type as
                // CHAT.
                owner.id = obj.getInt("id") + 2000000000;
                owner.name = obj.getString("title");

                owner.type = OwnerObject.CHAT;
                owner.verified = false;
                if (obj.has("photo_100") && obj.has("photo_50")) {
                    owner.photo = obj.getString("photo_50");
                    owner.photoBig = obj.getString("photo_100");
                    owner.isPhoto = true;
                }
                if (obj.has("users")) {
                    // The chat's members are cached and stored as a side effect before the chat
                    // owner is returned.
                    parsePages(obj.getJSONArray("users"));
                }
            } else if (obj.has("name")) {
                // e.g. group id 42 is stored as -42, which the int constructor types as GROUP.
                owner.id = -obj.getInt("id");
                owner.type = OwnerObject.GROUP;
                owner.name = obj.getString("name");
                // Either branch stores both URLs whenever both keys exist, so has_photo does not
                // change the result.
                if (obj.has("has_photo") && obj.getInt("has_photo") == 1 &&
                        obj.has("photo_100") && obj.has("photo_50")) {
                    owner.photo = obj.getString("photo_50");
                    owner.photoBig = obj.getString("photo_100");
                    owner.isPhoto = true;
                } else if (obj.has("photo_50") && obj.has("photo_100")) {
                    owner.photo = obj.getString("photo_50");
                    owner.photoBig = obj.getString("photo_100");
                    owner.isPhoto = true;
                }
                if (obj.has("verified")) {
                    owner.verified = (obj.getInt("verified") == 1);
                } else {
                    owner.verified = false;
                }
            }
            return owner;

        } catch (Throwable e) {
            return null;
        }
    }

    public Uri getUri(){
        // Without both photo URLs, the stock camera image is returned.
        if (isPhoto()) {
            return Uri.parse(photoBig);
        } else {
            return Uri.parse("http://vk.com/images/camera_100.png");
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", name);
        // Photo keys are written only when the isPhoto field is set, matching the check in parse's
        // sql branch.
        if (isPhoto) {
            obj.put("photo", photo);
            obj.put("photoBig", photoBig);
        }
        obj.put("type", type);
        obj.put("verified", verified ? 1 : 0);
        // This marker makes parse take its stored-form branch on reload.
        obj.put("sql", 1);
        // sex 0 is omitted; parse then leaves the default 0.
        if (sex != 0) obj.put("sex", sex);

        return obj;
    }

    @Override
    public String toString() {
        String json = null;
        try {
            json = this.toJSON().toString();
        } catch (JSONException e) {
        }
        // Null when toJSON throws.
        return json;
    }

    /**
     * Parse array with users,
     * save results to local list
     */
    public static void parsePages(JSONArray arr) {
        // Owners whose id VK already knows are skipped, and entries that fail to parse are
        // dropped. New owners go into the in-memory cache one by one and are stored with one
        // VKStorage call, made only if there is at least one.
        ArrayList<OwnerObject> newOwners = new ArrayList<>();
        if (arr == null || arr.length() == 0) {
            return;
        }

        for (int i = 0; i < arr.length(); i++) {
            try {
                OwnerObject owner = parse(arr.getJSONObject(i));
                if (owner != null) {
                    if (!VK.getInstance().isOwner(owner.id)) {
                        newOwners.add(owner);
                        VK.getInstance().addOwner(owner);
                    }
                }
            } catch (Throwable e) { //Ignore errors
            }

        }
        if (newOwners.size() != 0) {
            VKStorage.getInstance().addOwners(newOwners);
        }
    }
}
