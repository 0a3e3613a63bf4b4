package com.velvatra.filetransfer.utils;

import com.velvatra.filetransfer.models.FileItem;

import java.util.Comparator;

/**
 * Orders FileItems first by where directories go, then by the chosen sort key multiplied by asc.
 */
public class FileListSorter implements Comparator<FileItem> {

    private int dirsOnTop = 0; // 0 or 1 or 2
    private int sort = 0;
    private int asc = 1;

    /*
    dirsOnTop:  0 = dir on top; 1= dir on bottom; 2= no order
    sort:       files sort by: 0=name, 1=date, 2=size, 3=type
    asc:        sort order: 1=ascending, -1 = descending
     */
    public FileListSorter(int dirsOnTop, int sort, int asc) {
        this.dirsOnTop = dirsOnTop;
        this.asc = asc;
        this.sort = sort;
    }

    @Override
    public int compare(FileItem o1, FileItem o2) {
        int res = 0;

        // directory vs file order & asc/desc order
        if (this.dirsOnTop == 0) {
            // Mode 2 skips both branches, so directories mix with files under the sort key
            // (by size and by type they still come first).
            if (isDirectory(o1) && !isDirectory(o2)) {
                return -1;
            }
            if (isDirectory(o2) && !isDirectory(o1)) {
                return 1;
            }
        } else if (this.dirsOnTop == 1) {
            if (isDirectory(o1) && !isDirectory(o2)) {
                return 1;
            }
            if (isDirectory(o2) && !isDirectory(o1)) {
                return -1;
            }
        }

        // 2nd order determined by user's sort value
        if (this.sort == BY_NAME_ASC) {
            res = asc * o1.getName().compareToIgnoreCase(o2.getName());

        } else if (this.sort == BY_DATE_ASC) {
            res = asc * Long.valueOf(o1.getDate()).compareTo(o2.getDate());

        } else if (this.sort == BY_SIZE_ASC) {
            // When either item is a directory, folders come first and are compared by name in
            // ascending order regardless of asc.
            if (o1.isDirectory() || o2.isDirectory()) {
                if (o1.isDirectory() != o2.isDirectory()) return o1.isDirectory() ? -1 : 1;
                // Folders always sorted by name
                return o1.getName().compareToIgnoreCase(o2.getName());

            } else {
                res = asc * Long.valueOf(o1.getSize()).compareTo(o2.getSize());
            }

        } else if (this.sort == BY_TYPE_ASC) {
            if (o1.isDirectory() || o2.isDirectory()) {
                if (o1.isDirectory() != o2.isDirectory()) return o1.isDirectory() ? -1 : 1;
                // Folders always sorted by name
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            String ext1 = getExtension(o1.getName());
            String ext2 = getExtension(o2.getName());
            // Case-insensitive because getExtension lowercases. Ties fall through to the name
            // comparison.
            res = asc * ext1.compareTo(ext2);
            if (res != 0) {
                return res;
            }

            // Order by name if extension is the same
            res = asc * o1.getName().compareToIgnoreCase(o2.getName());
        }

        return res;
    }


    // SortType: 0 = A-Z; 1 = date; 2= size; 3 = type;
    public static final int BY_NAME_ASC = 0;
    public static final int BY_DATE_ASC = 1;
    public static final int BY_SIZE_ASC = 2;
    public static final int BY_TYPE_ASC = 3;
    public static final int BY_NAME_DES = 4;
    public static final int BY_DATE_DES = 5;
    public static final int BY_SIZE_DES = 6;
    public static final int BY_TYPE_DES = 7;

    private boolean isDirectory(FileItem a) {
        return a.isDirectory();
    }

    private static String getExtension(String name) {
        // Examples: "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc". With no dot, lastIndexOf
        // returns -1, so the whole name is returned lowercased, e.g. "README" gives "readme".
        return name.substring(name.lastIndexOf(".") + 1).toLowerCase();
    }
}
