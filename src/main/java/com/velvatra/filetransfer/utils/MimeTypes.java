/*
 * Maps a file path to a MIME type by its extension: the text after the final dot of the last path
 * segment is lower-cased, looked up in a fixed table, and then in the platform's MimeTypeMap if
 * the table lacks it. APK is also the value MediaStoreUtils matches when it queries for APKs.
 */
package com.velvatra.filetransfer.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;

public class MimeTypes {

    public static final String APK = "application/vnd.android.package-archive";

    // Own table first, since the platform map may be empty (as under Robolectric).
    private static final HashMap<String, String> MIME_TYPES = new HashMap<>();

    static {
        // Keys are lower-case extensions without the dot, to match the lower-cased lookup; jpg and
        // jpeg both map to one type.
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("apk", APK);
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("rar", "application/x-rar-compressed");
        MIME_TYPES.put("7z", "application/x-7z-compressed");
    }

    /**
     * Null for a folder and for a name without a known extension.
     */
    public static String getMimeType(String path, boolean isDirectory) {
        // The directory flag is tested first, so a folder named "x.pdf" still gets null.
        if (isDirectory || path == null) return null;
        // Only the last segment counts, so for "/a.b/readme" the name is "readme", dot is -1 and
        // the result is null.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        // For example, "/sdcard/Photo.JPG" gives dot 5 and ext "jpg", and the table returns
        // image/jpeg. Locale.ROOT keeps the case mapping the same in every locale, and a trailing
        // dot yields an empty ext, which the table lacks.
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MIME_TYPES.get(ext);
        if (type == null) {
            // The platform map returns null for an unknown extension, and that null is returned as
            // is.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type;
    }
}
