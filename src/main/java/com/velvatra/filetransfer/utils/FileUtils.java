package com.velvatra.filetransfer.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.models.FileItem;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    public interface OnFileFound {
        void onFileFound(FileItem item);
    }

    public static boolean canListFiles(File f) {
        return f.canRead() && f.isDirectory();
    }

    /**
     * Null when the folder can't be read.
     */
    public static File[] listFiles(File f) {
        return f.listFiles();
    }

    public static FileItem modelizeFile(File f) {
        boolean isDir = f.isDirectory();
        String path = f.getAbsolutePath();
        FileItem item = new FileItem(path, f.getName(), f.lastModified(), isDir ? 0 : f.length(), isDir,
                Icons.getTypeOfFile(path, isDir));
        item.setPermissions((f.canRead() ? "r" : "-") + (f.canWrite() ? "w" : "-") + (f.canExecute() ? "x" : "-"));
        return item;
    }

    /**
     * The folder's entries, each also handed to the listener (when given) as it is made. An
     * unreadable folder gives an empty list.
     */
    public static ArrayList<FileItem> getFilesList(String path, OnFileFound listener) {
        ArrayList<FileItem> list = new ArrayList<>();
        File[] files = listFiles(new File(path));
        if (files == null) {
            Flog.d(TAG, "cannot list " + path);
            return list;
        }
        for (File f : files) {
            FileItem item = modelizeFile(f);
            list.add(item);
            if (listener != null) listener.onFileFound(item);
        }
        return list;
    }

    public static File getFileDownloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * "/storage/emulated/0" gives {"/", "/storage", "/storage/emulated", "/storage/emulated/0"}.
     * A path not starting with "/" is refused.
     */
    public static String[] getPathsInPath(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("not an absolute path: " + path);
        }
        String[] names = getFolderNamesInPath(path);
        String[] paths = new String[names.length];
        paths[0] = "/";
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < names.length; i++) {
            builder.append("/").append(names[i]);
            paths[i] = builder.toString();
        }
        return paths;
    }

    /**
     * "/storage/emulated/0" gives {"/", "storage", "emulated", "0"}, matching getPathsInPath.
     */
    public static String[] getFolderNamesInPath(String path) {
        ArrayList<String> names = new ArrayList<>();
        names.add("/");
        for (String name : path.split("/")) {
            if (!name.isEmpty()) names.add(name);
        }
        return names.toArray(new String[0]);
    }

    public static String getTextOnNumItems(Context context, int n) {
        return context.getResources().getQuantityString(R.plurals.num_items, n, n);
    }

    /**
     * Bytes of the files, folders walked through.
     */
    public static long getTotalBytes(ArrayList<FileItem> items) {
        long total = 0;
        for (FileItem item : items) {
            total += getBytes(new File(item.getPath()));
        }
        return total;
    }

    private static long getBytes(File f) {
        if (!f.isDirectory()) return f.length();
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) total += getBytes(child);
        }
        return total;
    }

    /**
     * Files counted through the folders; an empty folder counts as one, as it is one unit of
     * CopyMoveTask's progress.
     */
    public static int getTotalCounts(ArrayList<FileItem> items) {
        int total = 0;
        for (FileItem item : items) {
            total += getCounts(new File(item.getPath()));
        }
        return total;
    }

    private static int getCounts(File f) {
        if (!f.isDirectory()) return 1;
        File[] children = f.listFiles();
        if (children == null || children.length == 0) return 1;
        int total = 0;
        for (File child : children) total += getCounts(child);
        return total;
    }

    /**
     * 1: the folder (or, when it doesn't exist yet, its nearest existing parent) can be written
     * directly; 0: it can't, but the tree granted under Contants.PREFERENCE_URI covers it;
     * 2: neither, a grant is needed (guideDialogForLEXA).
     */
    public static int checkWriteFolderSimple(Context context, File folder) {
        File existing = folder;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing != null && existing.canWrite()) return 1;
        if (FileHelper.isCoveredByTree(context, folder)) return 0;
        return 2;
    }

    /**
     * Explains why a grant is needed for path, then opens the system folder picker; the result
     * comes back to the activity with Contants.REQUEST_CODE_OPEN_DOCUMENT_TREE.
     */
    public static void guideDialogForLEXA(final AppCompatActivity activity, String path) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.need_sd_permission_title)
                .setMessage(activity.getString(R.string.need_sd_permission_text) + "\n\n" + path)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        activity.startActivityForResult(intent, Contants.REQUEST_CODE_OPEN_DOCUMENT_TREE);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Opens the file in an app chosen by its MIME type (any type when unknown).
     */
    public static void openunknown(File f, Context c, boolean forcechooser, boolean newTask) {
        Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".provider", f);
        String type = MimeTypes.getMimeType(f.getAbsolutePath(), f.isDirectory());
        if (type == null) type = "*/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent start = forcechooser ? Intent.createChooser(intent, null) : intent;
        if (newTask) start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(start);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }
}
