/*
 * A static helper that asks ConnectivityManager for the active network. setContext must run before
 * isAvailable, because isAvailable uses the stored context directly.
 */
package com.elrizo.SonuNigamSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        // Only the application context is kept, so the static field holds on to no activity or
        // service.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network counts as offline.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null && info.isConnected());
    }
}
