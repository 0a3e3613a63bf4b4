/*
 * Single-method callback interface that hands a path string to its implementer.
 */
package com.velvatra.filetransfer.interfaces;

public interface OnSearchBackListener {

    public void onReloadAdaptive(String path);
}
