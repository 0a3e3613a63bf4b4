package com.cyraro.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Start-up settings of the core part, in a preferences file of its own.
 */
public class PreferenceHelper {

    private static final String PREFS_NAME = "core_prefs";
    private static final String KEY_LAUNCH_APP_COUNT = "launch_app_count";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getLaunchAppCount(Context context) {
        return getPrefs(context).getInt(KEY_LAUNCH_APP_COUNT, 0);
    }

    public static void setLaunchAppCount(Context context, int count) {
        getPrefs(context).edit().putInt(KEY_LAUNCH_APP_COUNT, count).apply();
    }
}
