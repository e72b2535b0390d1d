/* Stand-in for the Unity Ads SDK (not the SDK itself): only what the app calls. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    private UnityAds() {}

    public enum UnityAdsInitializationError {}

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError {}

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static Context context;

    /**
     * Empty here, whereas the Unity Ads SDK turns its debug logging on or off with this.
     */
    public static void setDebugMode(boolean debug) {}

    /** Reports completion later on the main thread, never inside the call. */
    public static void initialize(Context c, String gameId, boolean testMode,
            IUnityAdsInitializationListener l) {
        // gameId and testMode are ignored, whereas the SDK initializes for that game id and in
        // test mode when asked.
        context = c;
        post(l::onInitializationComplete);
    }

    /** Loads when the phone has a network connection. */
    public static void load(String placementId, IUnityAdsLoadListener l) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            post(() -> l.onUnityAdsAdLoaded(placementId));
        } else {
            post(() -> l.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No connection"));
        }
    }

    /** The user watches to the end. */
    public static void show(Activity a, String placementId, UnityAdsShowOptions o,
            IUnityAdsShowListener l) {
        post(() -> {
            l.onUnityAdsShowStart(placementId);
            l.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
