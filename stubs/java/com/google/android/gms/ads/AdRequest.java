package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad request. It only carries the builder calls the app makes;
 * no request ever reaches an ad server.
 */
public class AdRequest {
    /** The code the real SDK reports when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
