/*
 * Holds one video item parsed from a VK API JSON object and exposes it as a ThumbAttachment for
 * layout. parse fills the data fields and picks a thumbnail. A layout caller later stores the
 * display size through setViewSize, which getWidth() and getHeight() then return.
 */
package anton.polstianka.vkcustomstickers.vk;

import android.net.Uri;

import anton.polstianka.vkcustomstickers.ThumbAttachment;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoObject implements ThumbAttachment {

    /**
     * title, description, id, owner_id, date, views, comments and duration are required, because
     * getString and getInt throw JSONException when a key is missing. player, access_key and thumb
     * are optional.
     */
    public static VideoObject parse (JSONObject item) throws JSONException {
        VideoObject video = new VideoObject();
        video.select = false;
        video.player = item.has("player") ? item.getString("player") : null;
        video.title = item.getString("title");
        video.description = item.getString("description");
        if(item.has("access_key")) video.access_key = item.getString("access_key");
        video.id = item.getInt("id");
        video.ownerId = item.getInt("owner_id");
        video.date = item.getInt("date");
        video.views = item.getInt("views");
        video.comments = item.getInt("comments");
        video.duration = item.getInt("duration");
        // An explicit "thumb" wins. Otherwise the largest photo is chosen: photo_640 overrides
        // photo_320, which overrides photo_130, and the default camera image is sized 130x98.
        // Example: an item with photo_130 and photo_320 gets photo_320 at 320x240.
        if(item.has("thumb")) video.thumb = item.getString("thumb");
        else {
            video.thumb = item.has("photo_130") ? item.getString("photo_130") : "http://vk.com/images/camera_100.png";
            video.thumbWidth = 130;
            video.thumbHeight = 98;
            if(item.has("photo_320")){
                video.thumb = item.getString("photo_320");
                video.thumbWidth = 320;
                video.thumbHeight = 240;
            }
            if(item.has("photo_640")){
                video.thumb = item.getString("photo_640");
                video.thumbWidth = 640;
                video.thumbHeight = 480;
            }
        }
        // thumb_width and thumb_height override the sizes chosen above in either branch.
        if(item.has("thumb_width")) video.thumbWidth = item.getInt("thumb_width");
        if(item.has("thumb_height")) video.thumbHeight = item.getInt("thumb_height");

        return video;
    }

    public int id;
    public int ownerId;
    public String title;
    public String description;
    public int date;
    public int comments;
    public int views;
    /**
     * adding_date, processing and live are not set by parse, so they keep their defaults of 0 and
     * false.
     */
    public int adding_date;
    public String player;
    public String thumb;
    public int duration;
    public int thumbWidth;
    public int thumbHeight;
    public String access_key = null;
    public boolean processing;
    public boolean live;
    public boolean select;

    public String getItemId(){
        // Example: owner -5 and id 7 give "-5_7".
        return ownerId + "_" + id;
    }

    @Override
    public float getRatio() {
        // The ratio is fixed at 16:9 whatever the thumbnail's size.
        return 16.0f / 9.0f;
    }

    @Override
    public int getWidth(char size) {
        // Returns 6400 for every size character.
        return 6400;
    }

    @Override
    public Object getThis() {
        return this;
    }

    public Uri getUri() {
        return Uri.parse(thumb);
    }

    @Override
    public Uri getThumbURL() {
        return getUri();
    }

    @Override
    public int getHeight() {
        return displayH;
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    @Override
    public boolean floating() {
        return floating;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    private int displayW;
    private int displayH;
    private boolean floating;
    private boolean breakAfter;

    @Override
    public void setViewSize(float width, float height, boolean breakAfter, boolean floating) {
        // Rounds to the nearest pixel, e.g. 120.6 becomes 121.
        this.displayW = Math.round(width);
        this.displayH = Math.round(height);
        this.breakAfter = breakAfter;
        this.floating = floating;
    }

}
