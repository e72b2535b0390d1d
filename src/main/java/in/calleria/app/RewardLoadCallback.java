/*
 * Stores the result of a rewarded-ad load on the activity: the loaded ad on success, null on
 * failure, so a failed load clears any earlier ad.
 */
package in.calleria.app;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

class RewardLoadCallback extends RewardedAdLoadCallback {
    final MainActivity activity;
    RewardLoadCallback(MainActivity a) { this.activity = a; }
    @Override public void onAdLoaded(RewardedAd ad) { activity.rewarded = ad; }
    @Override public void onAdFailedToLoad(LoadAdError e) { activity.rewarded = null; }
}
