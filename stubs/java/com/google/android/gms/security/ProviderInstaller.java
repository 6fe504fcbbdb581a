package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' security provider installer. There is no Play services
 * provider to install; the platform's own provider stays, so the listener hears it is installed.
 */
public class ProviderInstaller {
    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        listener.onProviderInstalled();
    }
}
