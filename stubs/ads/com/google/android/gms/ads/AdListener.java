package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here; it never delivers an ad, so
 * its callbacks are never called.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
