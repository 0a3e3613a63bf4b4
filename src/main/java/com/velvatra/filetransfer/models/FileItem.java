/*
 * Mutable record for a file or directory entry. It holds the raw date and size along with display
 * strings that callers format and set. Equality rests on the path alone, and copy builds a
 * separate instance with the same values.
 */
package com.velvatra.filetransfer.models;

public class FileItem {

    /**
     * Public, and also reachable through isChecked and setChecked; both access this same field.
     */
    public boolean isChecked = false;

    /**
     * Changed only through setAd; copy does not carry it over, so every copy starts false.
     */
    private boolean isAd = false;
    private String path = null;
    private String name = null;
    /**
     * The permission and formatted strings are left null by the constructor and filled only
     * through their setters.
     */
    private String permissions = null;
    private String dateFormated = null;
    private String sizeFormated = null;

    private long date = 0;
    private long size = 0;
    private boolean isDirectory = false;
    /**
     * Starts at -1, but the constructor always overwrites it with its argument.
     */
    private int filetype = -1;

    public FileItem(String path, String name, long date, long size, boolean isDirectory, int filetype) {
        this.path = path;
        this.name = name;
        this.date = date;
        this.size = size;
        this.isDirectory = isDirectory;
        this.filetype = filetype;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean b) {
        isAd = b;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public int getFiletype() {
        return filetype;
    }

    public void setFiletype(int filetype) {
        this.filetype = filetype;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public String getDateFormated() {
        return dateFormated;
    }

    public void setDateFormated(String dateFormated) {
        this.dateFormated = dateFormated;
    }

    public String getSizeFormated() {
        return sizeFormated;
    }

    public void setSizeFormated(String sizeFormated) {
        this.sizeFormated = sizeFormated;
    }

    @Override
    public String toString() {

        // Prints the formatted date and size, not the raw numbers, so both show null until their
        // formatted setters have been called.
        return FileItem.class.getSimpleName()
                + ":"
                + "\n\tlabel=" + name + "\n\tpath=" + path
                + "\n\tdate=" + dateFormated
                + "\n\tsize=" + sizeFormated
                + "\n\tisDir=" + isDirectory
                + "\n\ttype=" + filetype
                + "\n\tpermission=" + permissions;
    }

    /**
     * Two items are equal when their paths match by content, whatever their name, size or checked
     * state. As a result, list lookups such as contains and indexOf match on path alone.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof FileItem)) {
            return false;
        }
        FileItem item = (FileItem) o;
        return getPath().equals(item.getPath());
    }

    /**
     * Rebuilds through the constructor and then copies the permissions, formatted strings and
     * checked state. The String fields are shared, which is harmless because strings are
     * immutable.
     */
    public FileItem copy() {

        FileItem item = new FileItem(path, name, date, size, isDirectory, filetype);
        item.setPermissions(permissions);
        item.setDateFormated(dateFormated);
        item.setSizeFormated(sizeFormated);
        item.isChecked = isChecked;

        return item;
    }
}
