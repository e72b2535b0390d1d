/*
 * Reports how a full-screen ad ended to the web page as window.onAdResult with 'earned', 'closed'
 * or 'failed', using the activity's rewardEarned flag, then calls the activity's loadRewarded
 * after each outcome.
 */
package in.calleria.app;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class FullScreenCallback extends FullScreenContentCallback {
    final MainActivity.Bridge bridge;
    FullScreenCallback(MainActivity.Bridge b) { this.bridge = b; }
    @Override public void onAdDismissedFullScreenContent() {
        bridge.activity().js("window.onAdResult('" +
                (bridge.activity().rewardEarned ? "earned" : "closed") + "')");
        bridge.activity().loadRewarded();
    }
    @Override public void onAdFailedToShowFullScreenContent(AdError e) {
        bridge.activity().js("window.onAdResult('failed')");
        bridge.activity().loadRewarded();
    }
}
