package anton.polstianka.vkcustomstickers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for the camera and paths of picked gallery images.
 */
public class RealPathUtil {

    /**
     * A new file in the app's pictures folder for the camera to write; null without storage.
     */
    public static File generatePicturePath() {
        File dir = Application.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) return null;
        dir.mkdirs();
        // Milliseconds in the name keep two shots taken in the same second apart.
        return new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
    }

    /**
     * The file path of a picked image: a file Uri's path, or the media store's data column for a
     * content Uri (a documents-provider image is looked up by its media id).
     */
    public static String getRealPath(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Uri contentUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        // The documents branch assumes the document is an image in the external media store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(Application.context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + " = ?";
            // Document ids look like "image:42", and the part after the colon is the media id.
            // Without a colon the whole id is used.
            selectionArgs = new String[]{id.substring(id.indexOf(':') + 1)};
        }
        String path = null;
        Cursor cursor = Application.context.getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            // Stays null when the provider returns no cursor or no row.
            if (cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();
        }
        return path;
    }
}
