package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability helper. There is no Play services app to
 * repair, so no error notification is posted.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public void showErrorNotification(Context context, int errorCode) {
    }
}
