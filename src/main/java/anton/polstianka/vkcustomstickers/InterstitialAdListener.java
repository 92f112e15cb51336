/*
 * When an interstitial ad is closed, asks the owning StartActivity to request the next one and
 * ignores any error that call throws.
 */
package anton.polstianka.vkcustomstickers;

import com.google.android.gms.ads.AdListener;

class InterstitialAdListener extends AdListener {

    final StartActivity activity;

    InterstitialAdListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        try{ activity.requestNewInterstitial();} catch (Throwable e){}
    }
}
