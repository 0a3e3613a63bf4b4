// A plain stand-in for Google Mobile Ads' AdListener, which this machine lacks (not served by the
// registries). Only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
