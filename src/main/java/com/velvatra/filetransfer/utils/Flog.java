package com.velvatra.filetransfer.utils;

import android.util.Log;

public class Flog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
