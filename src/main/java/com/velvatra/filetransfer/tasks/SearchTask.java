/*
 * Searches for files whose names contain a query, ignoring case, on a background thread. Each
 * match goes to a listener as it is found, and the full list follows when the task ends.
 * doInBackground picks the source: a recursive walk of curPath, of the downloads folder or of the
 * recycle-bin folder, or a flat list of files returned for a shortcut type. Both search overloads
 * append to the shared list and call publishProgress, so onUpdateSearch runs once per match on the
 * UI thread and onPostSearch receives that same list. A listener set after execute misses any
 * matches published before it.
 */
package com.velvatra.filetransfer.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velvatra.filetransfer.adapters.ShortcutsAdapter;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.FileUtils;
import com.velvatra.filetransfer.utils.Flog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchTask extends AsyncTask<Void, FileItem, ArrayList<FileItem>> {

    private static final String TAG = SearchTask.class.getSimpleName();

    /**
     * Held weakly, so this reference does not keep the caller's Context alive; if it has been
     * collected when the work starts, nothing is searched.
     */
    private WeakReference<Context> context = null;
    /**
     * Overwritten in doInBackground when a shortcut type is given; null there means no directory
     * walk.
     */
    private String curPath = null;
    private String input = "";
    /**
     * Filled on the background thread and returned as the result, so getListSearched hands out the
     * same list, which grows while the task runs.
     */
    private ArrayList<FileItem> list = new ArrayList<>();
    private int curShortcutType = ShortcutsAdapter.NONE;

    private SearchTaskListener<ArrayList<FileItem>> listener = null;

    /**
     * Substring match after lowercasing both sides, so "Report.PDF" matches input "pdf"; an empty
     * input matches every name.
     */
    private SearchFilter searchFilter = new SearchFilter() {
        @Override
        public boolean searchFilter(String fileName) {
            return fileName.toLowerCase().contains(input.toLowerCase());
        }
    };

    public SearchTask(Context context, String curPath, String input, int curShortcutType) {
        this.context = new WeakReference<>(context);
        this.curPath = curPath;
        this.input = input;
        this.curShortcutType = curShortcutType;
    }

    @Override
    public void onProgressUpdate(FileItem... item) {
        // Updates arriving after cancel are dropped here, so the listener gets no matches once the
        // task is cancelled.
        if (!isCancelled() && listener != null) {
            // Only item[0] is read, since every publishProgress call in this class passes a single
            // item.
            listener.onUpdateSearch(
                    item[0],
                    input);
        }
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... voids) {
        if (list == null) {
            list = new ArrayList<FileItem>();
        }
        Context context = this.context.get();
        // A cancel before start or a collected Context skips the search and returns the list
        // untouched.
        if (!isCancelled() && context != null) {
            Flog.d(TAG, "start searchDir: " + input + " at " + curPath);
            Flog.d(TAG, "start searchDir: type=" + curShortcutType);
            list.clear();

            // NONE means a plain directory search at curPath. Any shortcut type replaces curPath.
            if (curShortcutType != ShortcutsAdapter.NONE) {
                // Downloads and the recycle bin are searched as folders, anything else as a shortcut
                if (curShortcutType == ShortcutsAdapter.DOWNLOADS) {
                    curPath = FileUtils.getFileDownloads().getAbsolutePath();
                } else if (curShortcutType == ShortcutsAdapter.RECYCLE_BIN) {
                    curPath = DeleteRestoreTask.getPathToRecycleBinDir();
                } else {
                    curPath = null;
                    // curPath is nulled so the directory walk below is skipped and only the
                    // shortcut's files are filtered.
                    searchShortcut(context, curShortcutType);
                }
            }

            if (this.curPath != null) {
                searchDir(this.curPath);
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> result) {
        Flog.d(TAG, "searched numOfs=" + result.size());
        if (listener != null) {
            listener.onPostSearch(result);
        }
    }

    private void searchShortcut(Context context, int type) {
        // The files returned for the shortcut are filtered flat, without descending into any
        // folders among them.
        search(ShortcutsAdapter.getFilesShortcut(context, type), searchFilter);
    }

    private void searchDir(final String dir) {
        search(dir, searchFilter);
    }

    private void search(final String dir, final SearchFilter filter) {
        // A folder that cannot be listed is only logged; the walk carries on with its siblings.
        if (FileUtils.canListFiles(new File(dir))) {
            FileUtils.getFilesList(dir, new FileUtils.OnFileFound() {
                @Override
                public void onFileFound(FileItem item) {
                    // Directories are tested like files before being entered, so a matching folder
                    // shows up in the results as well as its matching contents.
                    if (filter.searchFilter(item.getName())) {
                        list.add(item);
                        publishProgress(item);
                    }

                    // Depth-first recursion inside the callback; checking isCancelled stops new
                    // subfolders from being entered, but the entries of the current folder can
                    // still be matched and published.
                    if (item.isDirectory() && !isCancelled()) {
                        search(item.getPath(), filter);
                    }
                }
            });
        } else {
            Flog.d(TAG, "Cannot searchDir " + dir + ": Permission Denied");
        }
    }

    /**
     * No recursion: only the given items are tested, in list order.
     */
    private void search(ArrayList<FileItem> items, SearchFilter filter) {
        Flog.d(TAG, "search shortcut " + curShortcutType + "_size=" + items.size());
        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            if (filter.searchFilter(item.getName())) {
                list.add(item);
                publishProgress(item);
            }
        }
    }

    /**
     * Returns this so the call can be chained, as in new SearchTask(...).setListener(l).execute().
     */
    public SearchTask setListener(SearchTaskListener<ArrayList<FileItem>> listener) {
        this.listener = listener;
        return this;
    }

    public ArrayList<FileItem> getListSearched() {
        return list;
    }

    public interface SearchTaskListener<T> {
        void onUpdateSearch(FileItem itemSearchedLast, String input);

        void onPostSearch(T result);
    }

    public interface SearchFilter {
        boolean searchFilter(String input);
    }
}
