/*
 * Plain holder that pairs a text label with an int icon value.
 */
package com.velvatra.filetransfer.models;

public class FHandlerItem {

    public String label = null;
    public int icon;
}
