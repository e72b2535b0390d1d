/* Stand-in for the Google Mobile Ads SDK (not the SDK itself): only what the app calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.function.Consumer;

public final class MobileAds {
    private MobileAds() {}

    /** Reports completion later on the main thread, never inside the call. */
    public static void initialize(Context c, OnInitializationCompleteListener l) {
        // The status passed here is an empty object with no adapter map, unlike the SDK's
        // InitializationStatus, which reports each adapter's state.
        post(() -> l.onInitializationComplete(new InitializationStatus() {}));
    }

    /** Stand-in only: runs r later on the main thread, as the SDK's callbacks come. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Stand-in only: hands a new ad to loaded when the phone has a network connection, else
     * error code 2 (network error) to failed.
     */
    public static <T> void load(Context c, T ad, Consumer<T> loaded, Consumer<LoadAdError> failed) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        boolean online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        post(() -> {
            if (online) loaded.accept(ad);
            else failed.accept(new LoadAdError(2, "Network error: no connection"));
        });
    }
}
