package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad listener: the callbacks the app overrides, doing nothing
 * by default.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
