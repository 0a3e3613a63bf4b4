/*
 * Shared constants: keys for saved preferences and intent extras, a request code for the document
 * tree picker, and a threshold of 300 for the gap between two clicks.
 */
package com.velvatra.filetransfer.utils;

public class Contants {
    public static final int REQUEST_CODE_OPEN_DOCUMENT_TREE = 93;
    public static final String PREFERENCE_VIEW_MODE = "PREFERENCE_VIEW_MODE";
    /**
     * The stored key is "PREF_URI", not the constant's name; changing the string would hide values
     * saved under the old one.
     */
    public static final String PREFERENCE_URI = "PREF_URI";
    public static final String PREFERENCE_SORT_BY_MODE = "PREFERENCE_SORT_BY_MODE";
    public static final String PREFERENCE_DIRECTORY_SORT_MODE = "PREFERENCE_DIRECTORY_SORT_MODE";
    public static final long TIME_THRESHOLD_BETWEEN_TWO_CLICKS = 300;

    public static final String LANGUAGE = "LANGUAGE";
    public static final String EXTRA_CURRENT_COLOR_PICKER = "EXTRA_CURRENT_COLOR_PICKER";
    public static final String EXTRA_CURRENT_POSITION_PICKER = "EXTRA_CURRENT_POSITION_PICKER";
    public static final String PREFERENCE_COLOR_PRIMARY = "PREFERENCE_COLOR_PRIMARY";
    public static final String PREFERENCE_COLOR_POSITION = "PREFERENCE_COLOR_POSITION";
}
