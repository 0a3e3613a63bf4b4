/*
 * Moves selected items into a bin folder, deletes items or a whole folder permanently, or restores
 * bin items to their recorded original paths, all on a background thread. doInBackground picks the
 * branch from mMode. Each branch copies or deletes through FileHelper, counts successes in mCount,
 * collects failed sources in mListFileFailed and updates BinDb through modifyBinDb. Progress
 * reaches the listener as a percentage of the selected item count, and onPostExecute turns the
 * RecycleBinStatus into a permission guide, a size alert, or failure and success callbacks.
 */
package com.velvatra.filetransfer.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.filetransfer.models.BinItem;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.FileHelper;
import com.velvatra.filetransfer.utils.FileUtils;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.db.BinDb;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class DeleteRestoreTask extends AsyncTask<Void, File, Void> {

    /**
     * Mode values are passed to the constructor and sent back unchanged in every listener
     * callback, so one listener can serve all three operations.
     */
    public static final int DELETE_TO_RECYCLE_BIN = 0;
    public static final int DELETE_PERMANTLY	  = 1;
    public static final int RESTORE				  = 2;
    /**
     * Appended to the parent directory by getPathToRecycleBinDir to form the bin folder path.
     */
    private static final String FOLDER_CACHE_DIR = ".bsoft_fm";

    /**
     * This is 20 * 1024 * 1024 = 20,971,520 bytes. Only a selection whose total is strictly
     * greater is refused, so a selection of exactly this size still moves.
     */
    private static final long THRESHOLD_SIZE_FILE_CAN_MOVE_TO_RECYCLE_BIN = 20 * 1024 * 1024; //Byte
    private static final String TAG = DeleteRestoreTask.class.getSimpleName();

    private ArrayList<FileItem> mListFileSelected;
    /**
     * Holds the source file of every copy or delete that reported failure. informFailed and
     * isAllFilesOk read it after the work ends.
     */
    private ArrayList<File>	 mListFileFailed;
    private WeakReference<AppCompatActivity> activityWeakRef = null;
    private int  mMode  = 0;
    /**
     * Goes up once per copied file or created empty directory, not once per selected item, so a
     * directory move can push it past mTotalCount.
     */
    private int  mCount = 0;
    /**
     * Fixed in the constructor from the selection size and used as the divisor for the progress
     * percentage.
     */
    private int  mTotalCount = 0;
    private OnDeleteTaskListenner listener = null;
    /**
     * Written by doInBackground and read by onPostExecute. Restore never sets it, so it stays NONE
     * in that mode.
     */
    private RecycleBinStatus mRecycleBinStatus = RecycleBinStatus.NONE;
    /**
     * The folder or file path that is handed to the permission guide dialog when the status is
     * PERMISSION.
     */
    private String mPathNeedPermission = null;

    /**
     * When this is non-null in DELETE_PERMANTLY mode, the whole folder is deleted and recreated
     * instead of deleting the items one by one.
     */
    private String mCurPath = null;

    /**
     * Static and shared by every task. When it is null, the bin sits under the external storage
     * root, and changing it moves where all bin reads and writes look.
     */
    public static String PATH_CACHE_DIR_APP = null;

    /**
     * The caller's list is stored by reference and must be non-null, because its size is read
     * right away.
     */
    public DeleteRestoreTask(AppCompatActivity activity, ArrayList<FileItem> listFileSelected, int mode) {
        this.activityWeakRef = new WeakReference<>(activity);
        initEmptyLists();
        this.mListFileSelected = listFileSelected;
        this.mMode 		   	= mode;
        this.mTotalCount 	= mListFileSelected.size();
    }

    /**
     * For example, with PATH_CACHE_DIR_APP set to /data/x this gives /data/x/.bsoft_fm.
     */
    public static String getPathToRecycleBinDir() {
        return getParentRecycleBinDir() + File.separator + FOLDER_CACHE_DIR;
    }

    private static String getParentRecycleBinDir() {
        Flog.d(TAG, "PATH_CACHE_DIR_APP=" + PATH_CACHE_DIR_APP);
        return PATH_CACHE_DIR_APP == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : PATH_CACHE_DIR_APP;
    }

    /**
     * Counts the moved items in the bin, one per item rather than per file; the empty folders that
     * restored or deleted items leave are not counted, and a missing bin gives 0.
     */
    public static int sizeBin() {
        return getFilesFromCacheDir().size();
    }

    /**
     * Scans two levels, bin/<millis>/<name>, and turns each entry in each timestamp folder into a
     * FileItem, so every item in the bin is returned at its own level.
     */
    public static ArrayList<FileItem> getFilesFromCacheDir() {
        ArrayList<FileItem> listItems = new ArrayList<>();

        File[] listPkg = getCachedFile().listFiles();
        // A missing bin makes listFiles return null, which gives an empty list.
        if (listPkg == null) return listItems;

        for (int i = 0; i < listPkg.length; i++) {
            // A plain file at the top level also gives null here and is skipped.
            File[] listFilePkg = listPkg[i].listFiles();
            if (listFilePkg == null || listFilePkg.length < 0) continue;
            for (int j=0; j< listFilePkg.length; j++) {
                FileItem item = FileUtils.modelizeFile(listFilePkg[j]);
                listItems.add(item);
            }
        }

        return listItems;
    }

    private static File getCachedFile() {
        String dirLocation = getPathToRecycleBinDir();
        return new File(dirLocation);
    }

    private void initEmptyLists() {
        mListFileSelected 	= new ArrayList<>();
        mListFileFailed 	= new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The activity is held weakly. If it has been collected, no work is done.
        AppCompatActivity activity = activityWeakRef.get();
        if (activity == null) return null;

        Flog.d(TAG, "Delete follow " + mMode);

        if (mMode == DELETE_PERMANTLY) {
            if (mCurPath != null) {
                mRecycleBinStatus = deleteFolder(activity);
            } else {
                mRecycleBinStatus = deletePermantly(activity);
            }
        } else if(mMode == DELETE_TO_RECYCLE_BIN) {
            mRecycleBinStatus = moveToRecycleBin(activity);
        } else if (mMode == RESTORE) {
            restore(activity);
        }

        return null;
    }

    /**
     * A check result of 2 is treated as needing permission, and the task stops before touching
     * anything. Otherwise the BinDb records of the selected items are removed first, then the
     * whole folder is deleted as one unit.
     */
    private RecycleBinStatus deleteFolder(AppCompatActivity activity) {
        mListFileFailed.clear();

        File curDir = new File(mCurPath);
        int value = FileUtils.checkWriteFolderSimple(activity, curDir);
        Flog.d("TEST_FOLDER", "moveTo to permantly folder: " + value);

        if (value == 2) {
            mPathNeedPermission = mCurPath;
            return RecycleBinStatus.PERMISSION;
        } else {
            for (int i = 0; i < mListFileSelected.size(); i++) {
                String path = mListFileSelected.get(i).getPath();
                File srcFile = new File(path);
                // Removes each record keyed by its original path and its bin path, the same pair
                // that modifyBinDb stored during the move.
                modifyBinDb(new File(BinDb.getPathOrg(path)), srcFile);
            }
        }

        // Reset so the single folder deletion shows as one step of progress.
        mCount = 0;
        if (FileHelper.deleteFile(activity, curDir)) {
            mCount++;
            publishProgress(curDir);
            // Recreates the folder empty, so it still exists after its contents are gone.
            FileHelper.mkdirs(activity, curDir);
        } else {
            mListFileFailed.add(curDir);
        }

        // Returns NONE even when the delete failed. The failure travels through mListFileFailed
        // instead.
        return RecycleBinStatus.NONE;
    }

    /**
     * Each bin item goes back to the original path stored in BinDb. Directories are copied into
     * that path's parent, and copyFileOrDirectory adds the item name. For example, bin/123/photos
     * is restored to /sdcard/photos because its parent /sdcard is passed.
     */
    private void restore(AppCompatActivity activity) {
        for (int i = 0; i < mListFileSelected.size(); i++) {
            String path = mListFileSelected.get(i).getPath();
            File srcDir = new File(path);

            String pathOrg = BinDb.getPathOrg(path);
            File dstDir = new File(pathOrg);

            // The original parent may no longer exist, so it is created before any copy.
            FileHelper.mkdirs(activity, dstDir.getParentFile());
            Flog.d(TAG, "bin_copying.. " + i + "_a_" + srcDir.getAbsolutePath() + "_srcDir=" + srcDir.isDirectory());
            Flog.d(TAG, "bin_copying.. " + i + "_b_" + dstDir.getAbsolutePath());
            if (srcDir.isDirectory()) {
                copyFileOrDirectory(activity, srcDir.getAbsolutePath(), dstDir.getParentFile().getAbsolutePath());
            } else {
                boolean success = FileHelper.startCopy(activity, false, srcDir, dstDir);
                updateProgress(success, srcDir, dstDir);
                deleteToMove(activity, success, srcDir, dstDir);
            }
        }
    }

    /**
     * The size check comes first, so an oversized selection never creates the bin or touches any
     * file.
     */
    private RecycleBinStatus moveToRecycleBin(AppCompatActivity activity) {
        if (checkSizeExceeded()) return RecycleBinStatus.EXCEED_SIZE;
        File dirCached = getCachedFile();
        boolean creted = dirCached.exists() ? true : dirCached.mkdirs();
        if (!creted) return RecycleBinStatus.FAILED;
        boolean success = moveTo(activity, dirCached);
        // moveTo returns false only from its permission checks. Per-file copy failures still give
        // SUCCESS and are listed in mListFileFailed.
        return success ? RecycleBinStatus.SUCCESS : RecycleBinStatus.PERMISSION;
    }

    private boolean moveTo(AppCompatActivity activity, File dstDir) {
        // Checks that the bin folder is writable before any item is processed.
        int value = FileUtils.checkWriteFolderSimple(activity, dstDir);
        Flog.d("TEST_FOLDER", "moveTo to bin: " + value);

        if (value == 2) {
            mPathNeedPermission = dstDir.getAbsolutePath();
            return false;
        } else {
            return actionMove(activity, dstDir);
        }
    }

    /**
     * Each item gets its own folder named by the current millisecond, or the next one not taken, so
     * the same name moved twice lands at different paths: bin/<millis>/<name>.
     */
    private boolean actionMove(AppCompatActivity activity, File dstDir) {
        for (int i = 0; i < mListFileSelected.size(); i++) {
            FileItem item = mListFileSelected.get(i);
            File srcDir = new File(item.getPath());

            //create folder new
            long milisecond = Calendar.getInstance().getTimeInMillis();
            File dstMillisDir = new File(dstDir.getAbsolutePath(), String.valueOf(milisecond));
            while (dstMillisDir.exists()) dstMillisDir = new File(dstDir.getAbsolutePath(), String.valueOf(++milisecond));
            // The result is only logged. A failed mkdirs shows up later as a failed copy.
            boolean creted = FileHelper.mkdirs(activity, dstMillisDir);
            Flog.d(TAG, "moveToRecycleBin: dst=" + dstMillisDir.getAbsolutePath() + "_name=" + milisecond + "_created=" + creted);

            File dstItem = new File(dstMillisDir.getAbsolutePath() + File.separator + item.getName());
            Flog.d(TAG, "bin_copying.. " + i + "_" + srcDir.getAbsolutePath() + "_srcDir=" + srcDir.isDirectory());

            //test folder
            File curDir = srcDir.getParentFile();
            // The source's parent must be writable so the original can be deleted after copying. A
            // result of 2 stops the loop, and the items already handled stay in the bin.
            int value = FileUtils.checkWriteFolderSimple(activity, curDir);
            Flog.d("TEST_FOLDER", "moveTo to bin: " + value);
            if (value == 2) {
                mPathNeedPermission = srcDir.getParentFile().getAbsolutePath();
                return false;
            } else {
                if (srcDir.isDirectory()) {
                    // The timestamp folder is passed as the target. copyFileOrDirectory adds the
                    // item name, so the copy ends up at dstItem.
                    copyFileOrDirectory(activity, srcDir.getAbsolutePath(), dstItem.getParentFile().getAbsolutePath());
                } else {
                    boolean success = FileHelper.startCopy(activity, false, srcDir, dstItem);
                    updateProgress(success, srcDir, dstItem);
                    deleteToMove(activity, success, srcDir, dstItem);
                }
            }
        }

        return true;
    }

    /**
     * Recurses with dst set to dstDir plus the source name. Files are copied, counted and deleted
     * once copied, and directories are walked child by child. If src.list() returns null, reading
     * its length throws, and the catch below records src as failed.
     */
    private void copyFileOrDirectory(AppCompatActivity activity, String srcDir, String dstDir) {
        File src = new File(srcDir);
        File dst = new File(dstDir, src.getName());
        try {
            if (src.isDirectory()) {
                String files[] = src.list();
                int filesLength = files.length;

                for (int i = 0; i < filesLength; i++) {
                    File srcFile 	   = new File(src, files[i]);
                    String srcFilePath = srcFile.getPath();
                    String dstFilePath = dst.getPath();
                    copyFileOrDirectory(activity, srcFilePath, dstFilePath);
                }

                // Only empty directories count as a progress step themselves. Non-empty ones are
                // counted through their children.
                if (filesLength <= 0) {
                    boolean success = FileHelper.mkdirs(activity, dst);
                    updateProgress(success, src, dst);
                }

                // The source directory is deleted and recorded once all its children have moved
                // out. A move that left some behind still records the copy, so it can be restored.
                String[] left = src.list();
                if (left == null || left.length == 0) deleteToMove(activity, true, src, dst);
                else if (mMode == DELETE_TO_RECYCLE_BIN) modifyBinDb(src, dst);
            } else {
                boolean success = copyFile(activity, src, dst);
                Flog.d(TAG, "coping path=" + src.getAbsolutePath() + "_ok=" + success);
                updateProgress(success, src, dst);
                deleteToMove(activity, success, src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateProgress(false, src, dst);
        }
    }

    /**
     * Runs only after a successful copy. The delete result is not checked, and BinDb is updated
     * whether or not the delete worked.
     */
    private void deleteToMove(AppCompatActivity activity, boolean success, File src, File dst) {
        if (!success) return;

        FileHelper.deleteFile(activity, src);
        modifyBinDb(src, dst);
    }

    private void updateProgress(boolean success, File src, File dst) {
        if (success) {
            mCount++;
            publishProgress(src);
        } else {
            mListFileFailed.add(src);
        }
    }

    /**
     * Creates the missing parent directory and an empty target file, then copies. startCopy runs
     * even if a creation step failed, and the result is true only if every step reported true.
     */
    private boolean copyFile(Context activity, File srcFile, File dstFile) throws IOException {
        boolean successDir = true;
        if (!dstFile.getParentFile().exists()) {
            successDir = FileHelper.mkdirs(activity, dstFile.getParentFile());
        }

        Flog.d(TAG, "mkdirs=" + successDir);

        if (!dstFile.exists()) {
            successDir &= FileHelper.mkfiles(activity, dstFile);
        }

        Flog.d(TAG, "mkfiles=" + successDir);

        boolean success = FileHelper.startCopy(activity, false, srcFile, dstFile);
        return successDir & success;
    }

    private boolean checkSizeExceeded() {
        // For example, 15 MB plus 6 MB is 22,020,096 bytes, which is above the threshold and
        // returns true.
        long filesSize 		= FileUtils.getTotalBytes(mListFileSelected);
        return filesSize > THRESHOLD_SIZE_FILE_CAN_MOVE_TO_RECYCLE_BIN;
    }

    private RecycleBinStatus deletePermantly(AppCompatActivity activity) {
        mListFileFailed.clear();
        mCount = 0;
        for (int i = 0; i < mListFileSelected.size(); i++) {
            String path = mListFileSelected.get(i).getPath();
            File srcFile = new File(path);

            //test folder
            File curDir = srcFile.getParentFile();
            // A result of 2 ends the run with PERMISSION at the first such item. Items earlier in
            // the list are already deleted.
            int value = FileUtils.checkWriteFolderSimple(activity, curDir);
            Flog.d("TEST_FOLDER", "moveTo to permantly: " + value);
            if (value == 2) {
                mPathNeedPermission = path;
                return RecycleBinStatus.PERMISSION;
            }

            if (FileHelper.deleteFile(activity, srcFile)) {
                mCount++;
                publishProgress(srcFile);
            } else {
                mListFileFailed.add(srcFile);
            }

            // Runs whether or not the delete succeeded, so the bin record for this path is removed
            // either way.
            modifyBinDb(new File(BinDb.getPathOrg(path)), srcFile);
        }

        return RecycleBinStatus.NONE;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        if (values == null || values.length <= 0) return;
        File file = values[0];

        Flog.d(TAG, "onProgressUpdate: file" + file.getName() + "_cnt=" + mCount + "_tot=" + mTotalCount);

        // Directory moves count every file, so mCount can exceed the item count; clamped to keep
        // the percentage at 100 or below. Locals only: the background thread still counts.
        int count = Math.min(mCount, mTotalCount);

        // A total of 0 would divide by zero, so 1 is used instead. For example, 1 of 3 gives 100 /
        // 3 = 33 through integer division, and the message is "33%" followed by the file name.
        int total = mTotalCount <= 0 ? 1 : mTotalCount;

        String percent 		= String.valueOf((count * 100) / total) + "%";
        String message 		= percent + "\n" + file.getName();

        if (listener != null)
            listener.onUpdatePercentDeleteRestore(mMode, message);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The finished callback fires first for every outcome. The status-specific reporting comes
        // after it.
        mCurPath = null;
        if (listener != null)
            listener.onDeleteRestoreTaskFinished(mMode);

        if (mRecycleBinStatus == RecycleBinStatus.PERMISSION) {
            AppCompatActivity activity = activityWeakRef.get();
            // The guide dialog needs a live activity. Without one, the permission outcome is
            // dropped.
            if (activity == null) return;

            FileUtils.guideDialogForLEXA(activity, mPathNeedPermission);
            return;
        } else if (mRecycleBinStatus == RecycleBinStatus.EXCEED_SIZE && listener != null) {
            listener.onAleartExceedSizeRecycleBinDialog();
            return;
        } else if(mRecycleBinStatus == RecycleBinStatus.FAILED) {
            return;
        }

        Flog.d(TAG, "mRecycleBinStatus=" + mRecycleBinStatus.name());

        //test path cache dir
        debugCacheDir(false);

        // NONE and SUCCESS reach this point. Failures are reported first, and the all-success
        // callback fires only when nothing failed.
        informFailed();
        informAllSuccess();
    }

    private void debugCacheDir(boolean runDebug) {
        // Called with false, so it returns at once and logs only when a caller passes true.
        if (!runDebug) return;
        Flog.d(TAG, "debugCacheDir");
        if (activityWeakRef == null) return;
        AppCompatActivity activity = activityWeakRef.get();
        if (activity == null) return;
        File dir = getCachedFile();
        File[] listPkg = dir.listFiles();
        Flog.d(TAG, "getCacheDir_size=" + (listPkg != null ? listPkg.length : 0));
        if (listPkg != null) {
            for (int i = 0; i < listPkg.length; i++) {
                File pkg = listPkg[i];
                Flog.d(TAG, "getCacheDir_cached_file " + i + ": " + pkg.getAbsolutePath());
            }
        }
        Flog.d(TAG, "getCacheDir_________________________________________");
    }

    /**
     * For moves and permanent deletes, src is the original location and dst the bin location.
     * Restore passes them the other way round, so they are swapped to match the stored record.
     */
    private void modifyBinDb(File src, File dst) {
        BinItem item = new BinItem();
        // path always holds the original location and pathReal the bin location. For example,
        // moving /sdcard/a.txt into bin/123 stores path=/sdcard/a.txt and pathReal=bin/123/a.txt,
        // and restoring it swaps the arguments back to the same pair.
        item.path = (mMode == RESTORE ? dst : src).getAbsolutePath();
        item.pathReal = (mMode == RESTORE ? src : dst).getAbsolutePath();

        Flog.d(TAG, "modifyBinDb_mMode=" + mMode + "_putToPrefs: path=" + item.path + "_real=" + item.pathReal);

        // Moves add a record, while restores and permanent deletes remove the matching one.
        if (mMode == DELETE_TO_RECYCLE_BIN)
            BinDb.add(item);
        else if (mMode == RESTORE || mMode == DELETE_PERMANTLY)
            BinDb.delete(item);
    }

    /**
     * Returns the selected items whose path matches no failed file. Each item scans the whole
     * failed list.
     */
    private ArrayList<FileItem> getFilesSuccessList() {
        ArrayList<FileItem> listFiles = new ArrayList<>();
        for (int i = 0; i < mListFileSelected.size(); i++) {
            FileItem file = mListFileSelected.get(i);
            if (!checkInValidItem(file)) {
                listFiles.add(file);
            }
        }

        return listFiles;
    }

    private boolean checkInValidItem(FileItem file) {
        for (int i=0; i < mListFileFailed.size(); i++) {
            File f = mListFileFailed.get(i);
            // Compares the item's path string with the failed file's absolute path, so a relative
            // item path never matches.
            if (file.getPath().equals(f.getAbsolutePath()))
                return true;
        }

        return false;
    }

    public DeleteRestoreTask setListener(OnDeleteTaskListenner listener) {
        this.listener = listener; return this;
    }

    private void informFailed() {
        if (mListFileFailed.size() <= 0) return;
        //inform
        String message = FileHelper.getMessageListFile(mListFileFailed);
        if (listener != null)
            listener.onAleartDeleteRestoreFailedDialog(mMode, message);
    }

    private void informAllSuccess() {
        if (isAllFilesOk()) {
            if (listener != null)
                listener.onSuccessDeleteRestoreAllFiles(mMode, mTotalCount);
        }
    }

    private boolean isAllFilesOk() {
        return mListFileFailed.size() <= 0;
    }

    /**
     * Must be called before execute to choose the whole-folder delete. onPostExecute clears it.
     */
    public void setCurPath(String path) {
        mCurPath = path;
    }

    private enum RecycleBinStatus {
        /**
         * NONE is the default and what permanent deletes and restores end with. SUCCESS comes only
         * from a completed move.
         */
        NONE, EXCEED_SIZE, SUCCESS, FAILED, PERMISSION;
    }

    /**
     * Progress and finish callbacks run on the main thread, from onProgressUpdate and
     * onPostExecute.
     */
    public interface OnDeleteTaskListenner {
        void onDeleteRestoreTaskFinished(int mode);
        void onUpdatePercentDeleteRestore(int mode, String message);
        void onAleartDeleteRestoreFailedDialog(int mode, String message);
        void onSuccessDeleteRestoreAllFiles(int mode, int totalCount);
        void onAleartExceedSizeRecycleBinDialog();
    }

}
