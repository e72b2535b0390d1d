/* Stand-in for the Google Mobile Ads SDK (not the SDK itself): only what the app calls. */
package com.google.android.gms.ads;

/** The app only keeps a field of this type; nothing is called on it. */
public final class AdView {
}
