/* Stand-in for the Google Mobile Ads SDK (not the SDK itself): only what the app calls. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context c, String unitId, AdRequest r, RewardedAdLoadCallback cb) {
        // The unit id and the request are ignored, whereas the SDK loads an ad for that ad unit.
        MobileAds.load(c, new RewardedAd(), cb::onAdLoaded, cb::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    /** The user watches to the end: the reward, then the dismissal. */
    public void show(Activity a, OnUserEarnedRewardListener l) {
        MobileAds.post(() -> {
            l.onUserEarnedReward(new RewardItem());
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
