/*
 * Shows a fixed list of category shortcuts in a RecyclerView. Each type constant is also the index
 * of that category's ShortcutItem in the backing list and the index of its count in task results.
 * Static helpers map a type to its title and to the files behind it, using MediaStoreUtils or the
 * recycle-bin cache. loadSizeOfShortcut runs a GetSizeShortcutTask on the thread pool. Its
 * callback writes counts into the shared ShortcutItem objects, refreshes the affected rows, and
 * then tells the listener, which also receives row clicks.
 */
package com.velvatra.filetransfer.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.models.ShortcutItem;
import com.velvatra.filetransfer.tasks.DeleteRestoreTask;
import com.velvatra.filetransfer.tasks.GetSizeShortcutTask;
import com.velvatra.filetransfer.utils.MediaStoreUtils;
import com.velvatra.filetransfer.utils.UXUtils;

import java.util.ArrayList;

public class ShortcutsAdapter extends RecyclerView.Adapter<ShortcutsAdapter.MyViewHolder>
        implements GetSizeShortcutTask.OnGetSizeShortcutTaskListener {

    /**
     * Sentinels outside the 0 to 8 range; ALL makes onGetSizeShortcutFinished update every counted
     * category in one pass.
     */
    public static final int NONE = -1;
    public static final int ALL = -2;

    /**
     * Category ids; each value is also the row position of that category in mList and the index of
     * its count in task results, so the list passed in must follow this order.
     */
    public static final int IMAGES = 0;
    public static final int AUDIOS = 1;
    public static final int VIDEOS = 2;
    public static final int APKS = 3;
    public static final int DOWNLOADS = 4;
    public static final int DOCUMENTS = 5;
    public static final int FAVORITES = 6;
    public static final int GAME_ADS = 7;
    public static final int RECYCLE_BIN = 8;

    private static final String TAG = ShortcutsAdapter.class.getSimpleName();

    private Context mContext = null;
    private ArrayList<ShortcutItem> mList = null;
    private OnShortcutsAdapterListener listener = null;
    /**
     * Icon inset in pixels, applied on all four sides of every row except the one at the GAME_ADS
     * position.
     */
    private int mPadding = 0;

    public ShortcutsAdapter(Context context, ArrayList<ShortcutItem> list) {

        mContext = context;
        mList = list;

        // getDimension returns pixels as a float, and the cast drops the fraction.
        mPadding = (int) context.getResources().getDimension(R.dimen.margin_large_size);
    }

    /**
     * Only the five media-like categories have a MediaStoreUtils format; DOWNLOADS, FAVORITES,
     * GAME_ADS, RECYCLE_BIN and the sentinels give null.
     */
    private static String getFormatAdaptive(int type) {

        switch (type) {
            case IMAGES:
                return MediaStoreUtils.FORMAT_IMAGE;
            case AUDIOS:
                return MediaStoreUtils.FORMAT_AUDIO;
            case VIDEOS:
                return MediaStoreUtils.FORMAT_VIDEO;
            case APKS:
                return MediaStoreUtils.FORMAT_APK;
            case DOCUMENTS:
                return MediaStoreUtils.FORMAT_DOCUMENT;
        }
        return null;
    }

    /**
     * Downloads, favorites and the recycle bin each have their own source, and the other types go
     * through a format query. A type with no format, such as GAME_ADS or ALL, returns the initial
     * empty list, not null.
     */
    public static ArrayList<FileItem> getFilesShortcut(Context context, int type) {

        ArrayList<FileItem> list = new ArrayList<>();
        switch (type) {
            case DOWNLOADS:
                list = MediaStoreUtils.getListOfDownloads();
                break;
            case FAVORITES:
                list = MediaStoreUtils.getListOfFavorites();
                break;
            case RECYCLE_BIN:
                list = DeleteRestoreTask.getFilesFromCacheDir();
                break;
            default:
                String format = getFormatAdaptive(type);
                if (format != null) {
                    list = MediaStoreUtils.getListOfFileTypes(
                            context,
                            format);
                }
                break;
        }
        return list;
    }

    /**
     * GAME_ADS, RECYCLE_BIN and the sentinels fall through to null, so callers must handle a
     * missing title.
     */
    public static String getTitleShortcut(Context context, int type) {

        switch (type) {
            case IMAGES:
                return context.getString(R.string.images);
            case AUDIOS:
                return context.getString(R.string.audio);
            case VIDEOS:
                return context.getString(R.string.videos);
            case APKS:
                return context.getString(R.string.apk);
            case DOWNLOADS:
                return context.getString(R.string.downloads);
            case DOCUMENTS:
                return context.getString(R.string.documents);
            case FAVORITES:
                return context.getString(R.string.favorite);
        }
        return null;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, des;

        private ImageView ivIcon;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_title);
            des = view.findViewById(R.id.tv_des);
            ivIcon = view.findViewById(R.id.iv_icon);

            // The description is hidden when the holder is built and nothing in this adapter shows
            // it again.
            des.setVisibility(View.GONE);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_shortcut, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        final ShortcutItem item = mList.get(position);

        holder.ivIcon.setImageResource(item.resIcon);

        // Compares the row position, not the item, against GAME_ADS, so the row at index 7 shows
        // its icon edge to edge. Both branches tint the icon background with the item colour using
        // SRC_IN, which keeps the background's shape and replaces its colour.
        if (position == GAME_ADS) {
            holder.ivIcon.getBackground().setColorFilter(item.backgroundColor, PorterDuff.Mode.SRC_IN);
            holder.ivIcon.setPadding(0, 0, 0, 0);
        } else {
            holder.ivIcon.getBackground().setColorFilter(item.backgroundColor, PorterDuff.Mode.SRC_IN);
            holder.ivIcon.setPadding(mPadding, mPadding, mPadding, mPadding);
        }

        UXUtils.displayTextView(holder.title, item.title);

        // A new click listener is set on every bind. The adapter listener is read at click time,
        // so one set later through setListener still gets clicks. The position passed on is the
        // value captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemShortcutClicked(position, item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        return mList.size();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ShortcutsAdapter setListener(OnShortcutsAdapterListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The task runs on the shared thread pool, so several loads can run at once. Each result
     * returns through onGetSizeShortcutFinished with the same type; pass ALL to refresh every
     * counted category.
     */
    public void loadSizeOfShortcut(int type) {

        new GetSizeShortcutTask(mContext, type)
                .setListener(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the type constant as the index into both mList and list, so for ALL list needs entries
     * 0 to 6. RECYCLE_BIN and GAME_ADS counts are never written here. Example: for type VIDEOS,
     * mList.get(2).numberOf takes list.get(2) and only row 2 is redrawn.
     */
    @Override
    public void onGetSizeShortcutFinished(int type, ArrayList<Integer> list) {

        if (type == IMAGES || type == ALL) {
            mList.get(IMAGES).numberOf = list.get(IMAGES);
        }
        if (type == AUDIOS || type == ALL) {
            mList.get(AUDIOS).numberOf = list.get(AUDIOS);
        }
        if (type == VIDEOS || type == ALL) {
            mList.get(VIDEOS).numberOf = list.get(VIDEOS);
        }
        if (type == APKS || type == ALL) {
            mList.get(APKS).numberOf = list.get(APKS);
        }
        if (type == DOWNLOADS || type == ALL) {
            mList.get(DOWNLOADS).numberOf = list.get(DOWNLOADS);
        }
        if (type == DOCUMENTS || type == ALL) {
            mList.get(DOCUMENTS).numberOf = list.get(DOCUMENTS);
        }
        if (type == FAVORITES || type == ALL) {
            mList.get(FAVORITES).numberOf = list.get(FAVORITES);
        }

        // A single type redraws just its own row, because the type equals its row position.
        if (type == ALL) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(type);
        }

        // Runs after the rows are notified, so the host sees counts that are already stored.
        if (listener != null) {
            listener.onGetSizeShortcutFinished();
        }
    }

    /**
     * Callbacks registered through setListener for row clicks and finished count loads. The load
     * callback carries no data because the counts are already stored in the shared ShortcutItem
     * objects.
     */
    public interface OnShortcutsAdapterListener {
        public void onItemShortcutClicked(int position, ShortcutItem item);

        public void onGetSizeShortcutFinished();
    }
}
