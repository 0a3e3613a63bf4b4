// A plain stand-in for Google Mobile Ads' NativeAd, which this machine lacks (not served by the
// registries). Only the members the app calls.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
