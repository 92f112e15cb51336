/*
 * Parses a photo's JSON into per-size URLs and a map of Image records keyed by size letter, and
 * computes its aspect ratio. A layout then calls setViewSize with the displayed size, which also
 * picks thumbType; getThumbURL and getWidth read that displayed size, so before setViewSize they
 * see width 0.
 */
package anton.polstianka.vkcustomstickers.vk;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.ThumbAttachment;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoObject implements ThumbAttachment {

    public int width, height, album_id, id, owner_id, user_id, date;
    public String photo_75 = null, photo_130 = null, photo_604 = null, photo_807 = null, photo_1280 = null, photo_2560 = null, text, item;
    public boolean isPhone = false;
    public float round = 0;
    /**
     * Keyed by the one-letter size type as a string.
     */
    public ArrayMap<String,Image> images = new ArrayMap<>();
    public float ratio;
    public boolean hasSize;
    public int displayW,displayH;
    public String fileThumb;

    public static PhotoObject parse(JSONObject obj) throws JSONException {
        PhotoObject photo = new PhotoObject();
        // The raw JSON text is kept as given.
        photo.item = obj.toString();
        photo.fileThumb = null;
        photo.id = obj.getInt("id");
        photo.owner_id = obj.getInt("owner_id");
        photo.album_id = obj.getInt("album_id");
        // Photos without user_id take owner_id as the user.
        photo.user_id = obj.getInt(obj.has("user_id")?"user_id":"owner_id");
        photo.date = obj.getInt("date");
        // Missing dimensions default to 100 by 100.
        photo.width = obj.has("width")?obj.getInt("width"):100;
        photo.height = obj.has("height")?obj.getInt("height"):100;
        photo.text = obj.getString("text");
        // Each entry is stored under its type, and its src also fills the first width bucket it
        // fits. E.g. width 510 fills photo_604; widths over 2560 fill no bucket, and a later entry
        // in the same bucket replaces an earlier one.
        if (obj.has("sizes")) {
            JSONArray arr = obj.getJSONArray("sizes");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject szObj = arr.getJSONObject(i);
                // Every size entry is logged at error level.
                Log.e("PhotoSizes",String.valueOf(szObj));
                String name = szObj.getString("type");
                // The Image type is the first character of the type string, so an empty type
                // throws.
                photo.images.put(name,new Image(name.charAt(0),szObj.getString("src"),szObj.getInt("width"),szObj.getInt("height")));
                if (szObj.getInt("width")<=75){
                    photo.photo_75 = szObj.getString("src");
                }else if (szObj.getInt("width")<=130){
                    photo.photo_130 = szObj.getString("src");
                }else if (szObj.getInt("width")<=604){
                    photo.photo_604 = szObj.getString("src");
                }else if (szObj.getInt("width")<=807){
                    photo.photo_807 = szObj.getString("src");
                }else if (szObj.getInt("width")<=1280){
                    photo.photo_1280 = szObj.getString("src");
                }
                else if (szObj.getInt("width")<=2560){
                    photo.photo_2560 = szObj.getString("src");
                }
            }
        } else {
            // Flat keys map to fixed letters, with height from Helper.resize given the photo's
            // width, height and the target width.
            if (obj.has("photo_75")) {
                photo.photo_75 = obj.getString("photo_75");
                photo.images.put("s",new Image('s', photo.photo_75,75,Helper.resize(photo.width,photo.height,75)));
            }
            if (obj.has("photo_130")) {
                photo.photo_130 = obj.getString("photo_130");
                photo.images.put("m",new Image('m', photo.photo_130,130,Helper.resize(photo.width,photo.height,130)));
            }
            if (obj.has("photo_604")) {
                photo.photo_604 = obj.getString("photo_604");
                photo.images.put("x",new Image('x', photo.photo_604,604,Helper.resize(photo.width,photo.height,604)));
            }
            if (obj.has("photo_807")) {
                photo.photo_807 = obj.getString("photo_807");
                photo.images.put("y",new Image('y', photo.photo_807,807,Helper.resize(photo.width,photo.height,807)));
            }
            if (obj.has("photo_1280")) {
                photo.photo_1280 = obj.getString("photo_1280");
                photo.images.put("z",new Image('z', photo.photo_1280,1280,Helper.resize(photo.width,photo.height,1280)));
            }
            if (obj.has("photo_2560")) {
                photo.photo_2560 = obj.getString("photo_2560");
                photo.images.put("w",new Image('w', photo.photo_2560,2560,Helper.resize(photo.width,photo.height,2560)));
            }
        }
        // The aspect ratio comes from the "x" size, or from the photo's own width and height when
        // it has none (a small photo); a zero height gives an infinite or NaN ratio.
        Image x = photo.images.get("x");
        photo.ratio = x != null ? (float) x.width / (float) x.height : (float) photo.width / (float) photo.height;
        return photo;
    }

    @Override
    public Uri getThumbURL() {
        Uri uri = Uri.parse("http://vk.com/images/x_null.gif");
        if (getWidth() <= 130 && photo_75 != null) {
            uri = Uri.parse(photo_75);
        } else if (getWidth() <= 200 && photo_130 != null) {
            uri = Uri.parse(photo_130);
        } else if (photo_604 != null) {
            uri = Uri.parse(photo_604);
        } else if (photo_130 != null) {
            uri = Uri.parse(photo_130);
        }
        return uri;
    }

    public Uri getViewUri() {
        // photo_807 wins when present; otherwise this is the thumbnail choice.
        Uri uri = getThumbURL();
        if (photo_807 != null) {
            uri = Uri.parse(photo_807);
        }
        return uri;
    }

    public Uri getUri() {
        return null;
    }

    public String getItemId() {
        // e.g. owner_id -5 and id 12 give "photo-5_12".
        return "photo" + owner_id + "_" + id;
    }

    @Override
    public int getHeight() {
        // The displayed size from setViewSize, 0 until it is called.
        return displayH;
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    @Override
    public Object getThis() {
        return this;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    /**
     * Layout flags, stored only by setViewSize.
     */
    public boolean breakAfter,floating;


    @Override
    public int getWidth(char size) {
        // The size must be in images, else the lookup yields null and reading width throws.
        return images.get(size+"").width;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    @Override
    public boolean floating() {
        return floating;
    }

    @Override
    public void setViewSize(float w, float h,boolean breakAfter,boolean floating) {
        // Rounded to whole pixels, e.g. 129.6 gives 130, before the thumbnail type is chosen.
        this.displayW = Math.round(w);
        this.displayH = Math.round(h);
        thumbType = getThumbType(displayW,displayH,images);
        this.breakAfter=breakAfter;
        this.floating = floating;
        hasSize = true;
    }

    public String thumbType;

    // Picks the smallest size type that still covers the displayed size, "x" by default
    private String getThumbType(int w,int h,ArrayMap<String,Image> images){
        // e.g. a 300x200 display gives maxSide 300 and returns o if o is at least 300x200. A
        // 100x60 display returns m, and s and m are returned without checking that images has
        // them. A max side of exactly 130 skips m and goes on to the o to r checks.
        int maxSide = Math.max(w,h);
        if (maxSide<=75){
            return "s";
        }else if (maxSide<130){
            return "m";
        }else if (images.containsKey("o")&&images.get("o").width>=w&&images.get("o").height>=h){
            return "o";
        }
        else if (images.containsKey("p")&&images.get("p").width>=w&&images.get("p").height>=h){
            return "p";
        }
        else if (images.containsKey("q")&&images.get("q").width>=w&&images.get("q").height>=h){
            return "q";
        }
        else if (images.containsKey("r")&&images.get("r").width>=w&&images.get("r").height>=h){
            return "r";
        }
        return "x";
    }

    /**
     * One size of a photo: its letter type, URL and pixel dimensions.
     */
    public static class Image implements Serializable{
        public char type;
        public String url;
        public int width,height;

        public Image(char type,String url,int w,int h){
            this.type=type;
            this.url=url;
            width = w;
            height = h;
        }
    }

}
