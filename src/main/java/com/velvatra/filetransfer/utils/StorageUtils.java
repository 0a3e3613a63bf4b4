package com.velvatra.filetransfer.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StorageUtils {

    private static final String APP_DATA_DIR = "/Android/data";

    /**
     * The primary external storage first, then the root of every other volume, found by cutting
     * each app files folder (<volume>/Android/data/<package>/files) at /Android/data.
     */
    public static ArrayList<String> getStorageDirectories(Context context) {
        ArrayList<String> dirs = new ArrayList<>();
        dirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs == null) return dirs;
        for (File appDir : appDirs) {
            // A volume that is not mounted gives null.
            if (appDir == null) continue;
            String path = appDir.getAbsolutePath();
            int idx = path.indexOf(APP_DATA_DIR);
            if (idx <= 0) continue;
            String root = path.substring(0, idx);
            if (!dirs.contains(root)) dirs.add(root);
        }
        return dirs;
    }
}
