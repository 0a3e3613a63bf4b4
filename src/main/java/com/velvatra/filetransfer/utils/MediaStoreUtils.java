/*
 * Answers the shortcut categories' lists and counts without keeping any state between calls. For
 * media formats, queryPaths builds a selection for the format, reads each row's path from the
 * external files index, and keeps the paths whose file exists. getListOfFileTypes turns those
 * paths into FileItems through FileUtils.modelizeFile, and getNumberOfFileTypes counts them by
 * running the same query again. Downloads are listed from the Download folder through
 * FileUtils.getFilesList, and favourites come straight from FavoriteDb.getAll.
 */
package com.velvatra.filetransfer.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.db.FavoriteDb;

import java.io.File;
import java.util.ArrayList;

/**
 * Shortcut categories. Images, audio, videos, APKs and documents come from the device's media
 * index; downloads are the Download folder's entries; favourites come from FavoriteDb.
 */
public class MediaStoreUtils {
    private static final String TAG = MediaStoreUtils.class.getSimpleName();

    /**
     * Keys matched by the switch in queryPaths, which compares them case-sensitively, so "Image"
     * falls to the empty default; a null format throws NullPointerException at the switch.
     */
    public static final String FORMAT_IMAGE = "image";
    public static final String FORMAT_AUDIO = "audio";
    public static final String FORMAT_VIDEO = "video";
    public static final String FORMAT_APK = "apk";
    public static final String FORMAT_DOCUMENT = "document";

    /**
     * Passed as the selection arguments of the document query, one per placeholder, in this order.
     */
    private static final String[] MIME_DOCUMENTS = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "text/plain",
    };

    /**
     * Files of the format that are still on disk; index rows whose file is gone are left out.
     */
    public static ArrayList<FileItem> getListOfFileTypes(Context context, String format) {
        ArrayList<FileItem> list = new ArrayList<>();
        for (String path : queryPaths(context, format)) {
            list.add(FileUtils.modelizeFile(new File(path)));
        }
        return list;
    }

    public static int getNumberOfFileTypes(Context context, String format) {
        return queryPaths(context, format).size();
    }

    /**
     * Paths from the media index whose files exist. An unknown format or a missing index gives an
     * empty list.
     */
    private static ArrayList<String> queryPaths(Context context, String format) {
        ArrayList<String> paths = new ArrayList<>();
        String selection;
        String[] selectionArgs;
        switch (format) {
            case FORMAT_IMAGE:
                // Images, audio and video are chosen by the index's media type column, whose
                // integer constant is bound as a string argument.
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
                selectionArgs = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)};
                break;
            case FORMAT_AUDIO:
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
                selectionArgs = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)};
                break;
            case FORMAT_VIDEO:
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
                selectionArgs = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
                break;
            case FORMAT_APK:
                // APKs have no media type of their own, so they are matched by exact MIME type.
                selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
                selectionArgs = new String[]{MimeTypes.APK};
                break;
            case FORMAT_DOCUMENT:
                StringBuilder in = new StringBuilder();
                // Builds one placeholder per MIME type: with three entries this gives "?,?,?", and
                // with the eight here the selection becomes MIME_TYPE IN (?,?,?,?,?,?,?,?).
                for (int i = 0; i < MIME_DOCUMENTS.length; i++) {
                    in.append(i == 0 ? "?" : ",?");
                }
                selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN (" + in + ")";
                selectionArgs = MIME_DOCUMENTS;
                break;
            default:
                return paths;
        }

        // The "external" files table holds rows of every kind, so one URI serves both the
        // media-type and the MIME-type filters.
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        // The resolver gives null when no provider answers; that case is logged and treated as no
        // matches.
        if (cursor == null) {
            Flog.d(TAG, "no media index for " + format);
            return paths;
        }
        try {
            // Throws if the path column is absent, and the finally block still closes the cursor.
            int column = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(column);
                // The path may be null and an index row can outlive its file, so both cases are
                // dropped; the count and the list therefore agree for the same index state.
                if (path != null && new File(path).exists()) {
                    paths.add(path);
                }
            }
        } finally {
            cursor.close();
        }
        Flog.d(TAG, format + " found " + paths.size());
        return paths;
    }

    public static ArrayList<FileItem> getListOfDownloads() {
        File downloads = FileUtils.getFileDownloads();
        // A null or absent Download folder gives an empty list rather than null, as does a null
        // result from getFilesList below.
        if (downloads == null || !downloads.exists()) return new ArrayList<>();
        ArrayList<FileItem> list = FileUtils.getFilesList(downloads.getAbsolutePath(), null);
        return list != null ? list : new ArrayList<FileItem>();
    }

    public static int getNumOfDownloads() {
        // Counts by building the whole list.
        return getListOfDownloads().size();
    }

    public static ArrayList<FileItem> getListOfFavorites() {
        return FavoriteDb.getAll();
    }

    /**
     * Favourites whose files still exist, unlike FavoriteDb.size().
     */
    public static int getNumOfFavorites() {
        return FavoriteDb.getAll().size();
    }
}
