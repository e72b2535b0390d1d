/* Stand-in for the Google Mobile Ads SDK (not the SDK itself): only what the app calls. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context c, String unitId, AdRequest r, InterstitialAdLoadCallback cb) {
        // The unit id and the request are ignored, whereas the SDK loads an ad for that ad unit.
        MobileAds.load(c, new InterstitialAd(), cb::onAdLoaded, cb::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    /** The user closes the ad. */
    public void show(Activity a) {
        MobileAds.post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
