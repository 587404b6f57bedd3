/*
 * Answers whether the device has an active network that is available or connected. init must run
 * before either check so that appContext is set, and RadioApplication does this in onCreate.
 */
package com.alnolia.radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that holds no context. RadioApplication hands it the application
 * context at start.
 */
public class ConnectivityHelper {

    private static Context appContext;

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so holding it in a static field
        // does not keep an activity alive.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
