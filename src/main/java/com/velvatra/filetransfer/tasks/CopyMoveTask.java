/*
 * Copies a list of selected files and folders into one destination folder on a background thread.
 * When the action code is 18, it also deletes each source after that source is copied.
 * doInBackground first checks free space at the destination. It then marks the selected folder
 * that contains the destination and any selected name that already exists there, and copies
 * everything else through perform, which recurses into folders. Progress, failed, duplicate and
 * overlap state live in shared fields that are filled in the background and read on the main
 * thread, where they become listener calls. setDoForAllMode must be called before the task runs
 * for it to affect duplicate detection.
 */
package com.velvatra.filetransfer.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.FileHelper;
import com.velvatra.filetransfer.utils.FileUtils;
import com.velvatra.filetransfer.utils.Flog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * No input, a File progress value naming the item just finished, and no result; outcomes reach
 * callers only through OnCopyMoveTaskListener.
 */
public class CopyMoveTask extends AsyncTask<Void, File, Void> {

    private static final String TAG = CopyMoveTask.class.getSimpleName();
    /**
     * Indexes held in mListIdxDuplicated and mIdxOverlapFolder are positions in this list.
     */
    private ArrayList<FileItem> mListFileSelected = null;
    /**
     * Positions of selected items whose name already exists in the destination; perform skips them
     * and informDuplicated lists them.
     */
    private ArrayList<Integer> mListIdxDuplicated = null;
    /**
     * -1 means no selected folder contains the destination.
     */
    private int mIdxOverlapFolder = -1;
    /**
     * Sources whose copy or folder creation failed, including files found while recursing into a
     * selected folder.
     */
    private ArrayList<File> mListFileFailed = null;
    private File mDstDir = null;
    /**
     * Only 18 makes deleteIfNeeds remove sources; the default and any other value leave them in
     * place.
     */
    private int mAction = 16;
    private WeakReference<Context> contextWeakRef = null;
    /**
     * Written in the background and read in onPostExecute, where it takes priority over every
     * other report.
     */
    private boolean mIsInSufficientMemory = false;
    private OnCopyMoveTaskListener listener = null;

    /**
     * With REPLACE no duplicates are recorded, so items whose names already exist are copied like
     * any other item instead of being skipped.
     */
    private DO_FOR_ALL_ELEMENTS mDoForAllMode = DO_FOR_ALL_ELEMENTS.DO_NOT_REPLACE;
    /**
     * Denominator of the progress percentage, counted only over non-conflicting items.
     */
    private int mTotalCount = 0;
    /**
     * Numerator of the progress percentage: successful items so far.
     */
    private int mCount = 0;

    public enum DO_FOR_ALL_ELEMENTS {
        DO_NOT_REPLACE,
        REPLACE;
    }


    public CopyMoveTask(Context context, ArrayList<FileItem> listFileSelected, String dstDir,
        int action) {
        super();
        contextWeakRef = new WeakReference<>(context);
        // Creates the duplicate and failed lists so later code needs no null checks; the selected
        // list it also creates is replaced on the next line.
        initEmptyLists();
        mListFileSelected = listFileSelected;
        mDstDir = new File(dstDir);
        mAction = action;
    }

    private void initEmptyLists() {
        mListFileSelected = new ArrayList<>();
        mListIdxDuplicated = new ArrayList<>();
        mListFileFailed = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The Context is held weakly. If it has been collected, nothing is done, and onPostExecute
        // finds no conflicts or failures and reports success with a count of 0.
        Context context = contextWeakRef.get();
        if (context == null)
            return null;
        Flog.d(TAG, "dstDir=" + mDstDir.getAbsolutePath());
        // Runs before anything is copied, so when space is short nothing is written.
        mIsInSufficientMemory = checkInSufficientMemory();
        if (mIsInSufficientMemory) {
            return null;
        }
        // The overlap index must be known before findDuplicateIdxs, which leaves that index out of
        // the duplicate list.
        mIdxOverlapFolder = getOverlapFolderIndex();
        if (mDoForAllMode == DO_FOR_ALL_ELEMENTS.DO_NOT_REPLACE) {
            findDuplicateIdxs();
        } else
            mListIdxDuplicated.clear();
        // Counting after both conflict checks lets the total exclude skipped items.
        countTotalFiles();
        perform(context);
        return null;
    }

    private void countTotalFiles() {
        ArrayList<FileItem> listFileSelected = new ArrayList<>();
        for (int i = 0; i < mListFileSelected.size(); i++) {
            FileItem fi = mListFileSelected.get(i);
            // Uses the same checkConflict test as perform, so the total matches the items actually
            // attempted.
            if (!checkConflict(i)) {
                listFileSelected.add(fi);
            }
        }
        Flog.d(TAG, "countTotalFiles 1=" + listFileSelected.size());
        mTotalCount = FileUtils.getTotalCounts(listFileSelected);
        Flog.d(TAG, "countTotalFiles 2=" + mTotalCount);
    }

    @Override
    protected void onProgressUpdate(File... values) {
        if (values == null || values.length <= 0)
            return;
        File fileDone = values[0];
        Flog.d(TAG,
            "onProgressUpdate: file" + fileDone.getName() + "_cnt=" + mCount + "_tot=" + mTotalCount);
        // mCount can pass the counted total, and a zero total is raised to 1 to avoid dividing by
        // zero. Example: 3 of 8 done gives 300 / 8 = 37, sent as "37%", a newline, then the file
        // name.
        if (mCount > mTotalCount)
            mCount = mTotalCount;
        if (mTotalCount <= 0)
            mTotalCount = 1;
        String percent = String.valueOf((100 * mCount) / mTotalCount);
        percent += "%";
        StringBuilder builder = new StringBuilder(percent).append("\n").append(fileDone.getName());
        if (listener != null) {
            listener.onUpdatePercentDone(builder.toString());
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The finished callback always comes first; when space was short, the space alert is the
        // only other call.
        if (listener != null) {
            listener.onCopyMoveTaskFinished();
        }
        if (mIsInSufficientMemory) {
            if (listener != null) {
                listener.onAleartInsuffMemoryDialog();
            }
            return;
        }
        // Each report fires only when its own condition holds, so one run can raise several
        // alerts. Success is reported only when none of the others had anything to report.
        informFailed();
        informDuplicated();
        informOverlaped();
        informAllSuccess();
    }

    private void informFailed() {
        if (mListFileFailed.size() <= 0)
            return;
        String msg = FileHelper.getMessageListFile(mListFileFailed);
        if (listener != null) {
            listener.onAleartFailedFilesDialog(msg);
        }
    }

    private void informAllSuccess() {
        if (isAllFilesOk()) {
            if (listener != null) {
                listener.onSuccessCopyMoveAllFiles(mTotalCount);
            }
        }
    }

    private void informDuplicated() {
        if (mListIdxDuplicated.size() <= 0)
            return;
        StringBuilder builder = new StringBuilder();
        int cnt = 0;
        ArrayList<FileItem> duplicated = new ArrayList<>();
        for (int i = 0; i < mListFileSelected.size(); i++) {
            if (mListIdxDuplicated.contains(i)) {
                FileItem fi = mListFileSelected.get(i);
                Flog.d(TAG, "duplicated " + i + "_" + fi.getPath());
                cnt++;
                // Builds one numbered line per duplicate, for example "1. a.txt" then "2. c.txt".
                builder = builder.append(cnt).append(". ")
                    .append(fi.getName())
                    .append("\n");
                duplicated.add(fi);
            }
        }

        String duplicatedFiles = builder.toString();
        if (listener != null) {
            listener.onAleartDuplicatedFileDialog(duplicatedFiles, duplicated);
        }
    }

    private void informOverlaped() {
        if (mIdxOverlapFolder > -1) {
            FileItem fi = mListFileSelected.get(mIdxOverlapFolder);
            Flog.d(TAG, "folder overlap " + mIdxOverlapFolder + "_" + fi.getPath());
            if (listener != null) {
                listener.onAleartOverlapSubdirDialog(fi);
            }
        }
    }

    /**
     * True only with no overlap, no duplicates and no failures.
     */
    private boolean isAllFilesOk() {
        return mIdxOverlapFolder == -1 && mListIdxDuplicated.size() <= 0 && mListFileFailed.size() <= 0;
    }

    private void perform(Context context) {
        mListFileFailed.clear();
        mCount = 0;
        for (int i = 0; i < mListFileSelected.size(); i++) {
            if (checkConflict(i))
//  skip duplicated & overlaped idxs
                continue;
            FileItem fi = mListFileSelected.get(i);
            File src = new File(fi.getPath());
            // The destination is the item's name placed directly under mDstDir.
            File dst = new File(mDstDir.getAbsolutePath() + File.separator + fi.getName());
            Flog.d(TAG, "copying.. " + i + "src_" + src.getAbsolutePath() + "_srcDir=" + src.isDirectory());
            Flog.d(TAG, "copying.. " + i + "dst_" + dst.getAbsolutePath() + "_dstDir=" + dst.isDirectory());
            if (src.isDirectory()) {
                // Passes the destination folder itself, the parent of dst, because
                // copyFileOrDirectory appends the source name.
                copyFileOrDirectory(context, src.getAbsolutePath(), dst.getParentFile().getAbsolutePath());
            } else {
                boolean status = FileHelper.startCopy(context, false, src, dst);
                // A single file counts once toward progress on success, or goes to the failed
                // list.
                updateProgress(status, src);
                moveIf(context, status, src, dst);
            }
        }
    }

    private void moveIf(Context context, boolean status, File src, File dst) {
        if (src.equals(dst))            // 같은 경로인 경우에는 복사만 한다.
            return;
        if (status)
            deleteIfNeeds(context, src);
    }

    private void updateProgress(boolean status, File file) {
        if (status) {
            mCount++;
            // publishProgress hands the file to onProgressUpdate on the main thread.
            publishProgress(file);
        } else {
            mListFileFailed.add(file);
        }
    }

    private void deleteIfNeeds(Context context, File src) {
        // only action 18 removes the source after it was copied
        switch (mAction) {
            case 17:
                break;
            case 18:
                FileHelper.deleteFile(context, src);
                break;
        }
    }

    /**
     * Recursive. For a folder it copies each child into dst and creates dst only if the folder is
     * empty, then calls moveIf with true for the folder itself. A file is copied and recorded
     * once. Any exception records the current path as failed.
     */
    private void copyFileOrDirectory(Context context, String srcDir, String dstDir) {
        File src = new File(srcDir);
        File dst = new File(dstDir, src.getName());
        try {
            if (src.isDirectory()) {
                String[] fileList = src.list();
                // If list() returns null, the resulting exception is caught below and this folder
                // is recorded as failed.
                int childrenSize = fileList.length;
                for (int i = 0; i < childrenSize; i++) {
                    copyFileOrDirectory(context, new File(src, fileList[i]).getPath(), dst.getPath());
                }
                // Empty folders are recreated and counted as one item; non-empty folders count
                // only through their files.
                if (childrenSize <= 0) {
                    boolean status = FileHelper.mkdirs(context, dst);
                    updateProgress(status, src);
                }
                moveIf(context, true, src, dst);
            } else {
                boolean status = copyFile(context, src, dst);
                updateProgress(status, src);
                moveIf(context, status, src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateProgress(false, src);
        }
    }

    /**
     * Makes sure the parent folder and an empty target file exist, then copies. The
     * non-short-circuit & means the copy still runs after a creation failure, but the result is
     * then false.
     */
    private boolean copyFile(Context context, File src, File dst) throws IOException {
        boolean isDirectoryCreated = true;
        if (!dst.getParentFile().exists()) {
//  경로가 없으면 생성한다.
            isDirectoryCreated = FileHelper.mkdirs(context, dst.getParentFile());
        }
        Flog.d(TAG, "mkdirs=" + isDirectoryCreated);
        if (!dst.exists()) {
            // &= keeps an earlier parent-folder failure in the result.
            isDirectoryCreated &= FileHelper.mkfiles(context, dst);
        }
        Flog.d(TAG, "mkfiles=" + isDirectoryCreated);

//  파일 복사
        boolean isFileCopied = FileHelper.startCopy(context, false, src, dst);
        return isFileCopied & isDirectoryCreated;
    }

    /**
     * An item that is either the overlap folder or a duplicate is never copied or counted.
     */
    private boolean checkConflict(int i) {
        if (i == mIdxOverlapFolder)
//  overlapped idx
            return true;
        if (mListIdxDuplicated.contains(i))
//  duplicated idx
            return true;
        return false;
    }

    private void findDuplicateIdxs() {
        mListIdxDuplicated.clear();
        // Only names are compared, so a file and a folder with the same name also count as a
        // duplicate.
        File[] list = mDstDir.listFiles();
        for (int i = 0; i < mListFileSelected.size(); i++) {
            String name = mListFileSelected.get(i).getName();
            for (File file : list) {
                if (file.getName().equals(name)) {
                    if (i != mIdxOverlapFolder) {
//  overlapped idx does not add here as duplicated.
                        mListIdxDuplicated.add(i);
                        break;
                    }
                }
            }
        }
    }

    private int getOverlapFolderIndex() {
        // Both paths get a trailing separator so only whole path components match: selected "/a/b"
        // matches destination "/a/b" or "/a/b/c", but not "/a/bc".
        String dstDir = mDstDir.getAbsolutePath();
        for (int i = 0; i < mListFileSelected.size(); i++) {
            FileItem fi = mListFileSelected.get(i);
            String path = fi.getPath();
            // Only the first selected folder that is the destination or one of its parents is
            // recorded. Copying it would put the folder inside itself, so it is skipped and
            // reported instead.
            if (fi.isDirectory() && (dstDir + File.separator).startsWith(path + File.separator)) {
                return i;
            }
        }
        return -1;
    }

    private boolean checkInSufficientMemory() {
        // Sums the whole selection, including items later skipped as conflicts, and compares it
        // with usable space at the destination.
        long selectedSize = FileUtils.getTotalBytes(mListFileSelected);
        long dstSpace = mDstDir.getUsableSpace();
        return dstSpace < selectedSize;
    }

    /**
     * Setters return this so they can be chained after construction.
     */
    public CopyMoveTask setDoForAllMode(DO_FOR_ALL_ELEMENTS mode) {
        mDoForAllMode = mode;
        return this;
    }

    public CopyMoveTask setListener(OnCopyMoveTaskListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Every callback is invoked on the main thread, from onProgressUpdate or onPostExecute.
     */
    public interface OnCopyMoveTaskListener {

        void onAleartFailedFilesDialog(String msg);

        void onAleartDuplicatedFileDialog(String duplicatedFiles, ArrayList<FileItem> duplicated);

        void onAleartOverlapSubdirDialog(FileItem fi);

        void onAleartInsuffMemoryDialog();

        void onSuccessCopyMoveAllFiles(int counts);

        /**
         * Receives the percent-and-name text built in onProgressUpdate, not just a file name.
         */
        void onUpdatePercentDone(String filename);

        void onCopyMoveTaskFinished();
    }

}
