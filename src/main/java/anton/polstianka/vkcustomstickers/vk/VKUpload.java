/*
 * Sends a sticker image to VK as a graffiti document and reports the resulting "doc<owner>_<id>"
 * string to an OnSendSticker listener. send resolves the sticker with getFile. An existing doc id
 * is passed straight back; otherwise the file is posted to a server obtained from
 * docs.getUploadServer, and the returned token is stored with docs.save. Per-send state (listener,
 * ids, pending file, captcha flag) lives in instance fields shared by the worker thread, the
 * captcha retry thread and the UI thread, and finish clears it. When docs.save asks for a captcha,
 * checkCaptcha opens CaptchaActivity, and the AppCenter RETURN_CAPTCHA event re-runs save with the
 * user's answer.
 */
package anton.polstianka.vkcustomstickers.vk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.Pair;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.CaptchaActivity;
import anton.polstianka.vkcustomstickers.Helper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

 public class VKUpload implements AppCenter.AppListener {

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
	 */
	private static volatile VKUpload Instance = null;

	public VKUpload () {
		// Each instance stays registered for RETURN_CAPTCHA for its whole lifetime, so captcha
		// answers arrive through onEvent.
		AppCenter.getInstance().addObserver(this, AppCenter.RETURN_CAPTCHA);
	}

	public interface OnSendSticker {
		void onCaptcha(String sid, String key);

		void onShowProgress();
		
		void onHideProgress();
		
		void onResultDocId(String docID);
	}

	/**
	 * Listener for the send in progress; finish sets it to null, which turns later UI callbacks
	 * into no-ops.
	 */
	private OnSendSticker onSendSticker = null;

	public void send(
		final String png, 
		final String thumb, 
		final ArrayList<Integer> ids, 
		OnSendSticker _onSendSticker, 
		final boolean sendFinal) {
		// The state is stored before the worker thread starts so save, checkCaptcha and onEvent
		// can read it; a second send overwrites the state of one still running.
		onSendSticker = _onSendSticker;
		mSendFinal = sendFinal;
		mIds = ids;
		Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onSendSticker.onShowProgress();
            }
        });
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String file = getFile(png);
					if (file == null) {
						finish(false, null, ids.get(0));
					}else {
						// A "doc..." result is already a VK document, so no upload is needed; it
						// is recorded against thumb in VKStorage only when sendFinal is true.
						if(file.startsWith("doc")){
							if (sendFinal) VKStorage.getInstance().addFile(thumb, thumb, file);
							finish(false, file, ids.get(0));
						}else{
							VKParams params = new VKParams("docs.getUploadServer");
							params.put("type", "graffiti");
							String server = VK.getInstance().api(params).getString("upload_url");
							String fileToken = upload(server, new VKMultipartEntity(new File(file), true), null);
							// A null token means the upload or its JSON parsing failed, so the
							// send ends with no doc id.
							if(fileToken == null){
								finish(false, null, ids.get(0));
							}else{
								file = save(fileToken, null, null);
								// A null result here means save has already finished a failed
								// send, or docs.save asked for a captcha. In the captcha case the
								// state is left in place, and onEvent retries once the captcha is
								// answered.
								if (file != null){
									if (sendFinal) VKStorage.getInstance().addFile(thumb, thumb, file);
									finish(false, file, ids.get(0));
								}
							}
						}
					}
				} catch (Throwable e) {
					finish(false, null, ids.get(0));
				}
			}
		}).start();
	}

	/**
	 * finish calls the listener only while this is non-null, so a send already finished is not
	 * reported twice.
	 */
	private ArrayList<Integer> mIds = null;

	/**
	 * Runs on the UI thread. It hides progress and delivers docId only if the listener and ids are
	 * still set, then resets all per-send state, with mSendFinal going back to true.
	 */
	private void finish(final boolean isSend, final String docId, final int peerId){
	    Helper.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                if (onSendSticker != null && mIds != null){
                    onSendSticker.onHideProgress();
                    if (docId != null) onSendSticker.onResultDocId(docId);
                }
                onSendSticker = null;
                isCaptchaPending = false;
                mDocId = null;
                mIds = null;
                mFile = null;
                mSendFinal = true;
            }
        });
	}

	private boolean isCaptchaPending = false;
	private String mFile = null;
	private boolean mSendFinal = true;

	@Override
	public void onEvent(int id, Object... args) {
		// args[0] is the captcha sid and args[1] the key typed by the user. The retry runs only
		// while a save is pending (isCaptchaPending is true).
		if(id == AppCenter.RETURN_CAPTCHA){
			final String captchaSid = String.valueOf(args[0]);
			final String captchaKey = String.valueOf(args[1]);
			// save does network I/O, so the retry runs on its own thread rather than on the thread
			// that sent the event.
			new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isCaptchaPending){
                        String file = save(mFile, captchaSid, captchaKey);
                        if (file != null) finish(false, file, mIds.get(0));
                    }
                }
            }).start();
		}
	}

	/**
	 * Maps a sticker reference to an existing "doc..." id, a local path, or a downloaded PNG path.
	 * Returns null when the local file does not exist or the download did not produce a file.
	 */
	public String getFile(String png){
        String file = null;
        if (png.startsWith("doc")) file = png;
        else if (png.startsWith("file:")){
            file = png.replace("file://", "").replace("file:/", "");
            File localFile = new File(file);
            if (!localFile.exists()) file = null;
        }else if (png.startsWith("/")) file = png;
		else{
			String docId = VKStorage.getInstance().getDocId(png);
			if (docId == null){
				file = savePng(png);
				if (file == null || !(new File(file).exists())) file = null;
			}else file = docId;
		}
        return file;
    }

    private String mDocId = null;

	/**
	 * Stores file before calling the API, so that a captcha failure can be retried with the same
	 * file. Any other failure finishes the send.
	 */
	private String save(
		String file, 
		final String captchaSid, 
		final String captchaKey)
	{
		// Progress is shown again because checkCaptcha hid it while the captcha screen was open.
		Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (onSendSticker != null) onSendSticker.onShowProgress();
            }
        });
        String result = null;
        mFile = file;
        // Cleared before the call so that a true value left over from an earlier captcha cannot
        // stop the catch block from finishing a failed save.
        isCaptchaPending = false;
		VKParams params = new VKParams("docs.save");
		params.put("file", String.valueOf(file));
		params.put("title", "GRAF_" + Helper.getUnix() + ".png");
		if(captchaSid != null && captchaKey != null){
			params.put("captcha_sid", captchaSid);
			params.put("captcha_key", captchaKey);
		}
		try {
			JSONObject doc = checkCaptcha(VK.getInstance().api(params));
			// error 14 means a captcha is required; the file is kept for a retry
			if (!doc.has("error_code") || doc.getInt("error_code") != 14){
				// When checkCaptcha returned null, doc.has throws a NullPointerException. It is
				// caught below, and because isCaptchaPending is then true, the send is not
				// finished and null is returned.
				doc = doc.getJSONArray("items").getJSONObject(0);
				mFile = null;
                isCaptchaPending = false;
                // Example: owner_id 123 and id 456 give "doc123_456".
                result = "doc" + doc.getInt("owner_id") + "_" + doc.getInt("id");
			}
		} catch (Throwable e) {
			// checkCaptcha sets isCaptchaPending when a captcha is asked; any other failure ends the send
			if (!isCaptchaPending) finish(false, null, mIds.get(0));
		}
		return result;
	}

	/**
	 * For error 14, this marks the save as pending (isCaptchaPending), hides the progress indicator, opens
	 * CaptchaActivity with the sid and image, and returns null. Any other response is returned as is.
	 */
	private JSONObject checkCaptcha(JSONObject result){
		try{
			if(result.has("error_code") && result.getInt("error_code") == 14){
                final String captchaImg = result.getString("captcha_img");
                final String captchaSid = result.getString("captcha_sid");
                // Set before the UI post so save's catch block already sees the pending captcha.
                isCaptchaPending = true;
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onSendSticker != null) onSendSticker.onHideProgress();
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, not from an activity.
                        Application.context.startActivity(
                                new Intent(Application.context, CaptchaActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setAction("vk.custom.stickers.action.CAPTCHA")
                                .putExtra("captcha_sid", captchaSid)
                                .putExtra("captcha_img", captchaImg)
                        );
                    }
                });
				result = null;
			}
		}catch(Throwable e){
			// A malformed error reply also yields null, which save treats as a failure because
			// isCaptchaPending is still false.
			result = null;
		}
		return result;
	}

	/**
	 * Posts the multipart body to server and returns the reply as UTF-8 text. For doc entities it
	 * returns only the reply's "file" field. Any failure returns null.
	 */
	public static String upload(String server, VKMultipartEntity entity, VKMultipartEntity.OnUploadListener listener){
		HttpURLConnection conn = null;
		String response = null;
		try{
			conn = (HttpURLConnection) new URL(server).openConnection();
			// Read timeout is 20 s and connect timeout is 25 s.
			conn.setReadTimeout(20 * 1000);
			conn.setConnectTimeout(25 * 1000);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.addRequestProperty("Content-length", entity.getContentLength() + "");
			// The entity supplies the Content-Type header as a name/value pair, such as the
			// multipart boundary header.
			Pair<String, String> header = entity.getContentType();
			conn.addRequestProperty(header.first, header.second);
			
			OutputStream os = conn.getOutputStream();
			entity.writeTo(os, listener);
			os.close();
			
			conn.connect();
			
			InputStream stream = conn.getInputStream();
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int byteRead = 0;
			// Copies the reply in 1 KB chunks until read returns -1 at end of stream.
			while((byteRead = stream.read(buff)) != -1){
				bas.write(buff, 0, byteRead);
			}
			stream.close();
			bas.flush();
			byte[] data = bas.toByteArray();
			response = new String(data, "UTF-8");
			bas.close();
			if(entity.isDoc) response = new JSONObject(response).getString("file");
		}catch(Throwable e){
			response = null;
			if(conn != null) conn.disconnect();
		}
		return response;
	}

	/**
	 * Downloads the image, scales it to width Application.size with the height from Helper.resize,
	 * and writes it as PNG to the app's files directory. Returns the absolute path, or null on any
	 * error.
	 */
	private String savePng(String url){
        String result = null;
		if (url.startsWith("file")) {
			result = url.replace("file://", "");
		}else{
			if(!url.startsWith("http")) url = "http://" + url.replace("128.png", "256b.png");
			// Named by url.hashCode(), which may be negative (e.g. "-4821.png"); the same URL
			// always maps to the same file and overwrites it.
			File file = new File(Helper.getFilesDirFixed().getAbsoluteFile() + "/" + url.hashCode() + ".png");
			FileOutputStream fos = null;
			HttpURLConnection conn = null;
			try {
				file.createNewFile();
				URL imageUrl = new URL(url);
				conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setUseCaches(false);
				InputStream is = new BufferedInputStream(conn.getInputStream(), 8192);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				bitmap = Bitmap.createScaledBitmap(bitmap, Application.size,
						Helper.resize(bitmap.getWidth(), bitmap.getHeight(), Application.size), true);
				fos = new FileOutputStream(file);
				// PNG is lossless, so Android ignores the quality value 30 for this format.
				bitmap.compress(Bitmap.CompressFormat.PNG, 30, fos);
			} catch (Exception e) {
				// The finally block still runs on this return, closing the stream and
				// disconnecting.
				return null;
			} finally {
				if (fos!= null) try { fos.close(); } catch(IOException ex){}
				if (conn != null) conn.disconnect();
			}
			result = file.getAbsolutePath();
		}
		return result;
   }

	public static VKUpload getInstance ( ) {
		// Reads the volatile field once on the fast path instead of twice.
		VKUpload localInstance = Instance;
		if (localInstance == null) {
			synchronized (VKUpload.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new VKUpload();
				}
			}
		}
		return localInstance;
	}
 }
