/*
 * Base for a launch screen that may load an interstitial ad before handing control to the
 * subclass. onCreate sets the subclass layout and calls init, which runs loadFullAd. That path
 * ends in loadFullAdFinished in one of two ways: from the ad listener once loading succeeds or
 * fails, or from a delayed post when no ad is wanted. The subclass then chooses when to call
 * showFullAd, which does nothing unless an ad has finished loading.
 */
package com.cyraro.core;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public abstract class StartActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        init();
    }

    protected void init() {
        loadFullAd();
    }

    protected void loadFullAd() {
        int launchAppCount = PreferenceHelper.getLaunchAppCount(this);

        // Non-premium users only get an interstitial once the launch count reaches five.
        if (!isPremium() && launchAppCount >= 5) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getFullAdId());
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    loadFullAdFinished();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    loadFullAdFinished();
                }
            });
        } else {
            // The launch count grows only in this branch, so a non-premium user's count stops
            // advancing once it reaches five, while premium users keep counting.
            PreferenceHelper.setLaunchAppCount(this, launchAppCount + 1);
            // Even with no ad, the callback arrives after 1000 ms rather than at once, unless the
            // screen is destroyed first.
            mHandler.postDelayed(this::loadFullAdFinished, 1000);
        }
    }

    protected void showFullAd() {
        // mInterstitialAd stays null for premium users and for counts below five, so this check
        // also covers those cases.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    protected abstract int getLayoutResId();

    protected abstract void loadFullAdFinished();

    protected abstract String getFullAdId();

    protected abstract boolean isPremium();

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
