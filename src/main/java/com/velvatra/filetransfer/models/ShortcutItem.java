/*
 * Mutable row data for ShortcutsAdapter; numberOf is rewritten whenever counts finish loading.
 */
package com.velvatra.filetransfer.models;

public class ShortcutItem {

    public int resIcon;
    public int numberOf = 0;
    public int backgroundColor;
    public String title = null;
}
