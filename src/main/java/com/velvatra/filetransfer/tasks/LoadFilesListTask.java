/*
 * Loads the entries of one folder path, or the files of one shortcut category, on a background
 * thread. It sorts them with SortUtil and hands the list to the listener on the main thread. The
 * constructor decides the source, because a non-null path takes priority over the shortcut type.
 */
package com.velvatra.filetransfer.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velvatra.filetransfer.adapters.ShortcutsAdapter;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.Contants;
import com.velvatra.filetransfer.utils.FileUtils;
import com.velvatra.filetransfer.utils.SharedPrefUtil;
import com.velvatra.filetransfer.utils.SortUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadFilesListTask extends AsyncTask<Void, Void, ArrayList<FileItem>> {

    private String path = null;
    private int shortcutType = ShortcutsAdapter.NONE;
    private OnAsyncTaskFinished<ArrayList<FileItem>> listener = null;
    private WeakReference<Context> context = null;

    public LoadFilesListTask(Context context, int typeShortCuts) {
        this.context  	 	 = new WeakReference<>(context);
        this.path  			 = null;
        this.shortcutType 	 = typeShortCuts;
    }

    public LoadFilesListTask(Context context, String path) {
        this.context  		 = new WeakReference<>(context);
        this.path  			 = path;
        this.shortcutType 	 = ShortcutsAdapter.NONE;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... voids) {
        ArrayList<FileItem> listFileList = new ArrayList<>();
        // A cancelled task returns an empty list rather than null.
        if (isCancelled()) return listFileList;
        if (path != null)
            listFileList = FileUtils.getFilesList(path, null);
        else {
            Context context = this.context.get();
            // If the context has been collected, the list stays empty but is still sorted and
            // delivered.
            if (context != null)
                listFileList = ShortcutsAdapter.getFilesShortcut(context, shortcutType);
        }

        // The return value is ignored, so the list is sorted in place before it is returned.
        SortUtil.sort(listFileList);
        return listFileList;
    }

    public void changeSortMode(int mode) {
        // Only stores the mode in shared preferences. It does not re-sort a list this task has
        // already built.
        SharedPrefUtil.getInstance().putInt(Contants.PREFERENCE_SORT_BY_MODE, mode);
    }

    public interface OnAsyncTaskFinished<T> {
        void onAsyncTaskFinished(T param);
    }

    public LoadFilesListTask setListener(OnAsyncTaskFinished<ArrayList<FileItem>> listener) {
        this.listener = listener; return this;
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> fileItems) {
        // With no listener set, the loaded list is simply dropped.
        if (listener != null)
            listener.onAsyncTaskFinished(fileItems);
    }

}
