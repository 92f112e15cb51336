package anton.polstianka.vkcustomstickers.vk;

import android.support.v4.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data body holding one file: field "file" for a doc (graffiti) upload, "photo"
 * for a photo upload.
 */
public class VKMultipartEntity {

    public interface OnUploadListener {
        void onUploadProgress(int percent);
    }

    public boolean isDoc;
    private final File file;
    /**
     * The boundary must not occur inside the file's bytes; the timestamp makes it differ between
     * entities.
     */
    private final String boundary = "----VKFormBoundary" + System.currentTimeMillis();

    public VKMultipartEntity(File file, boolean isDoc) {
        this.file = file;
        this.isDoc = isDoc;
    }

    private byte[] head() {
        return ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + (isDoc ? "file" : "photo") + "\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] tail() {
        return ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The number of bytes writeTo writes.
     */
    public long getContentLength() {
        // Must match writeTo byte for byte, so the file must keep its size between the two calls.
        return head().length + file.length() + tail().length;
    }

    /**
     * The Content-Type header, name and value, with the boundary.
     */
    public Pair<String, String> getContentType() {
        return new Pair<>("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Writes the body, telling a non-null listener each new whole percent of the file sent.
     */
    public void writeTo(OutputStream os, OnUploadListener listener) throws IOException {
        os.write(head());
        long total = file.length(), sent = 0;
        // Starts at -1 so the first chunk is always reported, even at 0%.
        int percent = -1;
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                sent += read;
                // Whole percent only: 4096 of 8192 bytes gives 50. An empty file never gets here,
                // as its first read returns -1.
                int now = (int) (sent * 100 / total);
                if (listener != null && now != percent) {
                    percent = now;
                    listener.onUploadProgress(percent);
                }
            }
        } finally {
            // Closed even when a write to the output fails.
            in.close();
        }
        os.write(tail());
        os.flush();
    }
}
