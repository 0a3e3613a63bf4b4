// A plain stand-in for Google Mobile Ads' AdRequest, which this machine lacks (not served by the
// registries). Only the members the app calls.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
