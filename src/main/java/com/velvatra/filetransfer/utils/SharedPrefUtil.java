/*
 * Keeps the app's settings in one private SharedPreferences file behind a static instance: init
 * must run before getInstance is used, and the typed getters and setters then read and write keys
 * of that file. Each write is its own apply(), so later reads see it at once while the disk write
 * happens in the background.
 */
package com.velvatra.filetransfer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file. getInstance() is null until init runs.
 */
public class SharedPrefUtil {

    private static final String PREFS_NAME = "file_transfer_prefs";
    private static SharedPrefUtil sInstance = null;

    private final SharedPreferences mPrefs;

    private SharedPrefUtil(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Calling init again replaces the instance.
        sInstance = new SharedPrefUtil(context);
    }

    public static SharedPrefUtil getInstance() {
        return sInstance;
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
