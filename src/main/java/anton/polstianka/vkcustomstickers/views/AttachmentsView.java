/*
 * Turns one message's AttachmentsList into exactly one view and hands it to the holder callback. A
 * graffiti with a source takes priority. Otherwise a sticker with a 256 image is shown. Otherwise
 * the media list is arranged into a centered FlowLayout of tappable thumbnails. The grid sizes
 * come from ComposePhotos.processThumbs, bounded by ComposePhotos.getMaxThumbsWidth in both
 * directions. Tapping a photo or video thumbnail opens its vk.com page through an ACTION_VIEW
 * intent.
 */
package anton.polstianka.vkcustomstickers.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.ThumbAttachment;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.vk.AttachmentsList;
import anton.polstianka.vkcustomstickers.vk.PhotoObject;
import anton.polstianka.vkcustomstickers.vk.VideoObject;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class AttachmentsView {
    public static void addViews(AttachmentsList list, final OnAddView holder, Context ctx) {
        if (list.graffiti != null && list.graffiti.src != null) {
            SimpleDraweeView graffiti = new SimpleDraweeView(ctx);
            graffiti.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            graffiti.getHierarchy().setPlaceholderImage(R.drawable.sticker_placeholder);
            // The width is fixed at 200dp; Helper.resize derives the height from the graffiti's
            // own width and height for that target width, and both are then converted with UI.dp.
            int width = 200, height = Helper.resize(list.graffiti.width, list.graffiti.height, width);
            graffiti.setImageURI(Uri.parse(list.graffiti.src));
            graffiti.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(width), UI.dp(height)));
            holder.addView(graffiti);
        } else if (list.sticker != null && list.sticker.photo_256 != null) {
            SimpleDraweeView sticker = new SimpleDraweeView(ctx);
            sticker.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            sticker.getHierarchy().setPlaceholderImage(R.drawable.sticker_placeholder);
            // Same sizing as the graffiti branch, using the sticker's dimensions.
            int width = 200, height = Helper.resize(list.sticker.width, list.sticker.height, width);
            sticker.setImageURI(Uri.parse(list.sticker.photo_256));
            sticker.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(width), UI.dp(height)));
            holder.addView(sticker);
        } else {
            final ArrayList<Object> media = list.media;
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the thumbnail's index in thumbs, used here to index media. This
                    // relies on processThumbs returning entries in the same order as media.
                    int tag = (int) v.getTag();
                    Object attach = media.get(tag);
                    if (attach instanceof PhotoObject) {
                        PhotoObject photo = (PhotoObject) attach;
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context rather than from an activity.
                        Application.context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vk.com/photo" + photo.owner_id + "_" + photo.id)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else if (attach instanceof VideoObject) {
                        VideoObject video = (VideoObject) attach;
                        Application.context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vk.com/video" + video.ownerId + "_" + video.id)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            };
            // The same maximum is passed as both the width and the height limit for the thumbnail
            // layout.
            int tSize = ComposePhotos.getMaxThumbsWidth();
            ArrayList<ThumbAttachment> thumbs = ComposePhotos.processThumbs(tSize, tSize, media);
            FlowLayout photo_container = new FlowLayout(ctx);
            int padding = UI.dp(3);
            for (int i = 0; i < thumbs.size(); i++) {
                ThumbAttachment thumb = thumbs.get(i);
                Object attach = thumb.getThis();
                // The two padding arguments give every cell the same 3dp spacing.
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(padding, padding);
                // Thumbnail sizes are converted with UI.px before being used as layout pixels.
                layoutParams.width = UI.px(thumb.getWidth());
                layoutParams.height = UI.px(thumb.getHeight());
                // Line-break and floating flags are copied only when one of them is set; otherwise
                // the layout params keep their defaults.
                if (thumb.breakAfter() || thumb.floating()) {
                    layoutParams.breakAfter = thumb.breakAfter();
                    layoutParams.floating = thumb.floating();
                }
                if (attach instanceof PhotoObject) {
                    PhotoObject vkPhoto = (PhotoObject) attach;
                    SimpleDraweeView attachPhoto = new SimpleDraweeView(ctx);
                    attachPhoto.setTag(i);
                    attachPhoto.setOnClickListener(onClick);
                    attachPhoto.setImageURI(vkPhoto.getThumbURL());
                    photo_container.addView(attachPhoto, layoutParams);
                } else if (attach instanceof VideoObject) {
                    VideoObject video = (VideoObject) attach;
                    AttachVideoView attachVideoView = new AttachVideoView(ctx);
                    attachVideoView.setTag(i);
                    attachVideoView.setOnClickListener(onClick);
                    // A video is treated as big, and so gets a play icon, when its laid-out width
                    // equals the full tSize.
                    attachVideoView.setInfo(Uri.parse(video.thumb), video.duration, layoutParams.width, layoutParams.height, layoutParams.width == tSize);
                    photo_container.addView(attachVideoView, layoutParams);
                }
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The grid wraps its content and is centered horizontally within the holder.
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            photo_container.setLayoutParams(lp);
            holder.addView(photo_container);
        }
    }

    /**
     * Receives the single top-level view built for each addViews call.
     */
    public interface OnAddView {
        void addView(View view);
    }
}
