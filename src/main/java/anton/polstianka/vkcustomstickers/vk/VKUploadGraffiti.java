/*
 * Uploads one sticker image as a graffiti file on a background thread and hands the raw upload
 * token to onGraffitiUploadListener on the UI thread. It uses the same getFile and getUploadServer
 * path as VKUpload.send but stops before docs.save, so no document is created. On failure the
 * listener receives null.
 */
package anton.polstianka.vkcustomstickers.vk;

import anton.polstianka.vkcustomstickers.Helper;

import java.io.File;

public class VKUploadGraffiti {
    public interface OnGraffitiUploadListener{
        void onFinishUpload(String result);
    }
    /**
     * Checked both before posting and again on the UI thread, so clearing the listener in between
     * drops the callback.
     */
    public OnGraffitiUploadListener onGraffitiUploadListener = null;
    public void upload(final String png){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String file = VKUpload.getInstance().getFile(png);
                    VKParams params = new VKParams("docs.getUploadServer");
                    params.put("type", "graffiti");
                    String server = VK.getInstance().api(params).getString("upload_url");
                    // The token is null when the upload fails and is passed on as is.
                    final String fileToken = VKUpload.upload(server, new VKMultipartEntity(new File(file), true), null);
                    if (onGraffitiUploadListener != null) Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onGraffitiUploadListener != null) onGraffitiUploadListener.onFinishUpload(fileToken);
                        }
                    });
                } catch (Throwable e) {
                    // Exceptions from the API call or from the file lookup are reported as a null
                    // result.
                    if (onGraffitiUploadListener != null) Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onGraffitiUploadListener != null) onGraffitiUploadListener.onFinishUpload(null);
                        }
                    });
                }
            }
        }).start();
    }
}
