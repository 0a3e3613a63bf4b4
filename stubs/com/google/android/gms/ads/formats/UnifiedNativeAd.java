// A plain stand-in for Google Mobile Ads' UnifiedNativeAd, which this machine lacks (not served by
// the registries). Only the members the app calls.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();

    public abstract void destroy();
}
