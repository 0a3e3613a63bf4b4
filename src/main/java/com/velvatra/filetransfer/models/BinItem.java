/*
 * Holds two path strings, and two instances are equal only when both strings match by content.
 */
package com.velvatra.filetransfer.models;

public class BinItem {

    public String path = null;
    public String pathReal = null;

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof BinItem))
            return false;

        BinItem item = (BinItem) o;
        return path.equals(item.path) && pathReal.equals(item.pathReal);
    }
}
