package com.velvatra.filetransfer.utils;

import com.velvatra.filetransfer.models.FileItem;

import java.util.ArrayList;
import java.util.Collections;

public class SortUtil {

    /**
     * Sorts in place by the saved modes: sort mode 0-3 ascending by name/date/size/type, 4-7 the
     * same keys descending (FileListSorter.BY_*); folders 0 first, 1 last, 2 mixed.
     */
    public static void sort(ArrayList<FileItem> list) {
        SharedPrefUtil prefs = SharedPrefUtil.getInstance();
        int mode = prefs.getInt(Contants.PREFERENCE_SORT_BY_MODE, FileListSorter.BY_NAME_ASC);
        int dirMode = prefs.getInt(Contants.PREFERENCE_DIRECTORY_SORT_MODE, 0);
        Collections.sort(list, new FileListSorter(dirMode, mode % 4, mode < 4 ? 1 : -1));
    }
}
