/*
 * Counts files in each shortcut category in the background and passes the counts to a listener on
 * the main thread. The result is a seven-slot list indexed by the ShortcutsAdapter category
 * constants. Only the slot for the requested type is filled, or every slot when the type is ALL,
 * and the rest stay null.
 */
package com.velvatra.filetransfer.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velvatra.filetransfer.adapters.ShortcutsAdapter;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.MediaStoreUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GetSizeShortcutTask extends AsyncTask<Void, Void, ArrayList<Integer>> {

    private static final String TAG = GetSizeShortcutTask.class.getSimpleName();

    /**
     * Held weakly so the task does not keep the context alive. A collected context gives a null
     * result.
     */
    private WeakReference<Context> context = null;
    // ALL counts every shortcut type
    private int type = ShortcutsAdapter.ALL;
    private OnGetSizeShortcutTaskListener listener = null;

    public GetSizeShortcutTask(Context context, int type) {
        this.context 	= new WeakReference<>(context);
        this.type 		= type;
    }

    @Override
    protected ArrayList<Integer> doInBackground(Void... params) {
        Context context = this.context.get();
        // Returns null, not a list, when the task is cancelled or the context is gone, so the
        // listener must handle a null list.
        if (isCancelled() || context == null) return null;
        ArrayList<Integer> listSize = new ArrayList<>();
        // Slots 0 through 6 are pre-filled with null so set() can write by index. This assumes
        // each category constant falls in that range. For example, type AUDIOS fills only the
        // AUDIOS slot and leaves six nulls.
        for (int i=0; i<= 6; i++)
            listSize.add(null);

        if (type == ShortcutsAdapter.IMAGES ||
                type == ShortcutsAdapter.ALL) {
            listSize.set(ShortcutsAdapter.IMAGES, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_IMAGE));
        }

        if (type == ShortcutsAdapter.AUDIOS ||
                type == ShortcutsAdapter.ALL) {
            listSize.set(ShortcutsAdapter.AUDIOS, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_AUDIO));
        }

        if (type == ShortcutsAdapter.VIDEOS ||
                type == ShortcutsAdapter.ALL) {
            listSize.set(ShortcutsAdapter.VIDEOS, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_VIDEO));
        }

        if (type == ShortcutsAdapter.APKS ||
                type == ShortcutsAdapter.ALL) {
            listSize.set(ShortcutsAdapter.APKS, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_APK));
        }

        if (type == ShortcutsAdapter.DOWNLOADS ||
                type == ShortcutsAdapter.ALL) {
            // The downloads and favorites counts are obtained without the context.
            listSize.set(ShortcutsAdapter.DOWNLOADS, MediaStoreUtils.getNumOfDownloads());
        }

        if (type == ShortcutsAdapter.DOCUMENTS ||
                type == ShortcutsAdapter.ALL) {
            listSize.set(ShortcutsAdapter.DOCUMENTS, MediaStoreUtils.getNumberOfFileTypes(context, MediaStoreUtils.FORMAT_DOCUMENT));
        }

        if (type == ShortcutsAdapter.FAVORITES ||
                type == ShortcutsAdapter.ALL) {
            listSize.set(ShortcutsAdapter.FAVORITES, MediaStoreUtils.getNumOfFavorites());
        }

        return listSize;
    }

    @Override
    protected void onPostExecute(ArrayList<Integer> integers) {
        // A null result is logged as size 0.
        Flog.d(TAG, "onGetSizeShortcutFinished=" + (integers != null ? integers.size() : 0));

        // Called with false, so it returns at once. When enabled, it would read all seven slots
        // and needs a non-null list.
        debug(false, integers);

        if (listener != null)
            listener.onGetSizeShortcutFinished(type, integers);
    }

    private void debug(boolean runDebug, ArrayList<Integer> integers) {
        if (!runDebug) return;
        Flog.d(TAG, "--------------size shortcut-----------" + "\n");
        Flog.d(TAG, "-1-Image: " 		+ integers.get(0));
        Flog.d(TAG, "-2-Audio: " 		+ integers.get(1));
        Flog.d(TAG, "-3-Video: " 		+ integers.get(2));
        Flog.d(TAG, "-4-Apk: " 			+ integers.get(3));
        Flog.d(TAG, "-5-Download: " 	+ integers.get(4));
        Flog.d(TAG, "-6-Document: " 	+ integers.get(5));
        Flog.d(TAG, "-7-Favourite: " 	+ integers.get(6));
    }


    public interface OnGetSizeShortcutTaskListener {
        void onGetSizeShortcutFinished(int type, ArrayList<Integer> listSize);
    }

    public GetSizeShortcutTask setListener(OnGetSizeShortcutTaskListener listener) {
        this.listener = listener; return this;
    }
}
