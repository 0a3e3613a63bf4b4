package com.velvatra.filetransfer.utils;

import com.velvatra.filetransfer.R;

public class Icons {

    // File type codes kept in FileItem.filetype (and saved with favourites and selections).
    public static final int FOLDER = 0;
    public static final int IMAGE = 1;
    public static final int AUDIO = 2;
    public static final int VIDEO = 3;
    public static final int APK = 4;
    public static final int DOCUMENT = 5;
    public static final int COMPRESSED = 6;
    public static final int OTHER = 7;

    public static int getTypeOfFile(String path, boolean isDir) {
        if (isDir) return FOLDER;
        String mime = MimeTypes.getMimeType(path, false);
        if (mime == null) return OTHER;
        if (mime.startsWith("image/")) return IMAGE;
        if (mime.startsWith("audio/")) return AUDIO;
        if (mime.startsWith("video/")) return VIDEO;
        if (mime.equals(MimeTypes.APK)) return APK;
        if (mime.contains("zip") || mime.contains("compressed")) return COMPRESSED;
        if (mime.startsWith("text/") || mime.equals("application/pdf") || mime.equals("application/json")
                || mime.contains("msword") || mime.contains("ms-excel") || mime.contains("ms-powerpoint")
                || mime.contains("officedocument")) {
            return DOCUMENT;
        }
        return OTHER;
    }

    /**
     * Images and videos show a picture of their own content instead of a type icon.
     */
    public static boolean isTakenFromFile(int filetype) {
        return filetype == IMAGE || filetype == VIDEO;
    }

    /**
     * The type icon of a file; list and grid use the same icons.
     */
    public static int loadMimeIcon(String path, boolean grid) {
        switch (getTypeOfFile(path, false)) {
            case IMAGE:
                return R.drawable.ic_image;
            case AUDIO:
                return R.drawable.ic_audio;
            case VIDEO:
                return R.drawable.ic_video;
            case APK:
                return R.drawable.ic_apk;
            case DOCUMENT:
                return R.drawable.ic_document;
            case COMPRESSED:
                return R.drawable.ic_zip;
            default:
                return R.drawable.ic_file;
        }
    }
}
