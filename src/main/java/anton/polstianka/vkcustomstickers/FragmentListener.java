package anton.polstianka.vkcustomstickers;

import android.support.v4.app.Fragment;

import anton.polstianka.vkcustomstickers.vk.StickerObject;

/**
 * Implemented by StartActivity; every fragment casts its context to it.
 */
public interface FragmentListener {
    void onFragmentOpen(Fragment fragment);

    void onFragmentRemove(Fragment fragment);

    void onLogin(int type);

    void sendSticker(StickerObject sticker);

    void showAds();

    /**
     * The listener gets the sid back with a non-empty answer. The shown dialog cannot be
     * cancelled.
     */
    void onCaptchaDialog(String sid, String img, StartActivity.OnVKCaptchaListener listener);
}
