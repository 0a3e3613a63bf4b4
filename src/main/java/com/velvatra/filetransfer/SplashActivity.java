package com.velvatra.filetransfer;

import android.content.Context;
import android.content.Intent;

import com.cyraro.core.StartActivity;
import com.velvatra.filetransfer.utils.AppUtils;

/**
 * The launcher: the start-up ad attempt of StartActivity, then the main screen.
 */
public class SplashActivity extends StartActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtils.wrapLocale(newBase));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void loadFullAdFinished() {
        showFullAd();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected String getFullAdId() {
        return getString(R.string.full_ad_id);
    }

    /**
     * There is no purchase code in the app, so every user is unpaid.
     */
    @Override
    protected boolean isPremium() {
        return false;
    }
}
