/*
 * Keeps native ads in one process-wide list so they can be added, read by index or as a whole, and
 * released together. getInstance builds the single instance on first use. destroy calls destroy on
 * every held ad and then empties the list, which leaves the same instance ready to be refilled.
 */
package com.cyraro.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class PreloadNativeAdsList {

    private static PreloadNativeAdsList sInstance;

    private List<UnifiedNativeAd> unifiedNativeAdList;

    public static PreloadNativeAdsList getInstance() {
        if (sInstance == null) {
            synchronized (PreloadNativeAdsList.class) {
                if (sInstance == null) {
                    sInstance = new PreloadNativeAdsList();
                }
            }
        }
        return sInstance;
    }

    private PreloadNativeAdsList() {
        unifiedNativeAdList = new ArrayList<>();
    }

    public void add(UnifiedNativeAd ad) {
        unifiedNativeAdList.add(ad);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
     */
    public UnifiedNativeAd get(int index) {
        return unifiedNativeAdList.get(index);
    }

    public List<UnifiedNativeAd> getAll() {
        return unifiedNativeAdList;
    }

    public void destroy() {
        for (UnifiedNativeAd ad : unifiedNativeAdList) {
            ad.destroy();
        }
        unifiedNativeAdList.clear();
    }
}
