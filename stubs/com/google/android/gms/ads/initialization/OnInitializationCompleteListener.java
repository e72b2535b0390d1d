/* Stand-in for the Google Mobile Ads SDK (not the SDK itself): only what the app calls. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
