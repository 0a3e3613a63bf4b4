package com.velvatra.filetransfer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.Locale;

public class AppUtils {

    // Same as @color/colorPrimary; the theme screen replaces it with the chosen colour.
    public static int COLOR_PRIMARY_APP = 0xFF1976D2;

    /**
     * Gives -1 when the text is not a number.
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Gives 0 when the text is not a number.
     */
    public static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * For attachBaseContext: a context whose resources use the language saved under
     * Contants.LANGUAGE ("en" when none). Before SharedPrefUtil is initialised, base is returned.
     */
    public static Context wrapLocale(Context base) {
        SharedPrefUtil prefs = SharedPrefUtil.getInstance();
        if (prefs == null) return base;
        Locale locale = new Locale(prefs.getString(Contants.LANGUAGE, "en"));
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
