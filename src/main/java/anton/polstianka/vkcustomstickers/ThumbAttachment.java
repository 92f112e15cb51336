/*
 * Describes an attachment shown as a thumbnail: its sizes, aspect ratio, thumbnail URI, and the
 * layout flags set by setViewSize.
 */
package anton.polstianka.vkcustomstickers;

import android.net.Uri;

public interface ThumbAttachment {
    Object getThis();
    float getRatio();
    int getWidth();
    int getWidth(char size);
    int getHeight();
    Uri getThumbURL();
    void setViewSize(float width, float height, boolean breakAfter, boolean floating);
    boolean floating();
    boolean breakAfter();
}
