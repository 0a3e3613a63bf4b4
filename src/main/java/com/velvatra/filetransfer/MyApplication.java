/*
 * Initializes SharedPrefUtil with the application context when the process starts, before any
 * activity is created.
 */
package com.velvatra.filetransfer;

import android.app.Application;

import com.velvatra.filetransfer.utils.SharedPrefUtil;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPrefUtil.init(getApplicationContext());
    }
}
