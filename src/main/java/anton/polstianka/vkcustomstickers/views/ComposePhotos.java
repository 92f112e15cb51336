package anton.polstianka.vkcustomstickers.views;

import android.util.DisplayMetrics;

import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.ThumbAttachment;
import anton.polstianka.vkcustomstickers.UI;
import anton.polstianka.vkcustomstickers.vk.PhotoObject;
import anton.polstianka.vkcustomstickers.vk.VideoObject;

import java.util.ArrayList;

/**
 * Sizes the photos and videos of a message into a grid. One item takes the whole width; more
 * items go into rows of two or three (the fuller rows last), each row as high as lets its items
 * fill the width with their own ratios. When the rows are higher than maxHeight, all of them are
 * scaled down together.
 */
public class ComposePhotos {

    /**
     * Width (and height) of the square the grid of one message fits in, in pixels: the screen's
     * short side less the author photo, the like counter and the bubble padding.
     */
    public static int getMaxThumbsWidth() {
        DisplayMetrics dm = Application.context.getResources().getDisplayMetrics();
        // Example: a 1080x1920 screen at density 3 gives 1080 - 450 = 630.
        return Math.min(dm.widthPixels, dm.heightPixels) - UI.dp(150);
    }

    public static ArrayList<ThumbAttachment> processThumbs(int maxWidth, int maxHeight, ArrayList media) {
        ArrayList<ThumbAttachment> thumbs = new ArrayList<>();
        for (Object item : media) {
            if (item instanceof PhotoObject || item instanceof VideoObject) thumbs.add((ThumbAttachment) item);
        }
        int count = thumbs.size();
        // A single thumb keeps the full width. Its height comes from its ratio and is capped at
        // maxHeight. With no thumbs, the loops below do nothing and an empty list comes back.
        if (count == 1) {
            ThumbAttachment thumb = thumbs.get(0);
            thumb.setViewSize(maxWidth, Math.min(maxWidth / thumb.getRatio(), maxHeight), false, false);
            return thumbs;
        }
        // The gap between thumbs, the spacing AttachmentsView gives FlowLayout.
        int spacing = UI.dp(3);
        // Rows are filled two or three at a time. 5 items give 2 rows of [2, 3], 7 give [2, 2, 3],
        // 4 give [2, 2].
        int rows = (count + 2) / 3;
        int[] inRow = new int[rows];
        float[] heights = new float[rows];
        float sumHeights = 0;
        for (int r = 0, start = 0; r < rows; start += inRow[r], r++) {
            inRow[r] = count / rows + (r >= rows - count % rows ? 1 : 0);
            float ratios = 0;
            for (int i = start; i < start + inRow[r]; i++) ratios += thumbs.get(i).getRatio();
            // Example: width 600, spacing 6 and ratios 1.5 and 1.0 give a height of 594 / 2.5 =
            // 237.6. The widths 356.4 and 237.6 plus the gap make 600.
            heights[r] = (maxWidth - spacing * (inRow[r] - 1)) / ratios;
            sumHeights += heights[r];
        }
        // Only ever shrinks. The sum of the row heights plus the gaps between rows has to fit
        // maxHeight.
        float scale = Math.min(1f, (maxHeight - spacing * (rows - 1)) / sumHeights);
        for (int r = 0, start = 0; r < rows; start += inRow[r], r++) {
            int height = (int) (heights[r] * scale);
            for (int i = start; i < start + inRow[r]; i++) {
                ThumbAttachment thumb = thumbs.get(i);
                // Truncating to int can leave a row a pixel or so short of maxWidth. The third
                // argument is true only for the last thumb of a row.
                thumb.setViewSize((int) (thumb.getRatio() * heights[r] * scale), height, i == start + inRow[r] - 1, false);
            }
        }
        return thumbs;
    }
}
