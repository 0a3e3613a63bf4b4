/*
 * Lists favourite files and folders and picks each row's icon by kind. Folders get a tinted folder
 * icon, files whose type Icons.isTakenFromFile accepts get an image that Glide loads from their
 * own path, and all other files get a tinted icon chosen from their path. A tap reaches the
 * registered listener after a debounce that all rows share. setList swaps in a new list and
 * rebinds every row.
 */
package com.velvatra.filetransfer.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Contants;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.Icons;

import java.util.ArrayList;

public class FavouriteAdapter extends RecyclerView.Adapter<FavouriteAdapter.MyViewHolder> {

    private static final String TAG = FavouriteAdapter.class.getSimpleName();

    private Context mContext = null;
    private ArrayList<FileItem> mList = null;
    /**
     * Uptime of the last accepted tap. Every row shares it, so a tap on one row also blocks taps
     * on the other rows until the threshold passes.
     */
    private long mLastClickTime;

    public FavouriteAdapter(Context context, ArrayList<FileItem> list) {
        this.mContext = context;
        this.mList = list;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvLabel;

        private MyViewHolder(View view) {
            super(view);
            ivIcon = view.findViewById(R.id.iv_favourite);
            tvLabel = view.findViewById(R.id.tv_favourite);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favourite, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        FileItem item = mList.get(position);
        final boolean isDirectory = item.isDirectory();
        Flog.d(TAG, "adapter_favourite position=" + position
                + ": " + item.getFiletype()
                + "_path: " + item.getPath());
        if (isDirectory) {
            // Each branch sets or clears the color filter because holders are recycled. Without
            // this, a tint left over from an earlier folder row would color a loaded image.
            holder.ivIcon.setColorFilter(AppUtils.COLOR_PRIMARY_APP, PorterDuff.Mode.SRC_IN);
            Glide.with(mContext).load(R.drawable.ic_folder).into(holder.ivIcon);
        } else if (Icons.isTakenFromFile(item.getFiletype())) {
            holder.ivIcon.clearColorFilter();
            // Loads the file's own path as the image, without a tint. thumbnail(0.6f) first shows
            // a copy at 60 percent of full size while the full image loads.
            Glide.with(mContext)
                    .load(item.getPath())
                    .thumbnail(0.6f)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // On failure the broken image icon is shown with the app tint.
                            // Returning true tells Glide the failure is handled, so Glide sets no
                            // error drawable of its own.
                            holder.ivIcon.setColorFilter(AppUtils.COLOR_PRIMARY_APP, PorterDuff.Mode.SRC_IN);
                            holder.ivIcon.setImageResource(R.drawable.ic_broken_image);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded drawable into the view as
                            // usual.
                            return false;
                        }
                    })
                    .into(holder.ivIcon);
        } else {
            holder.ivIcon.setColorFilter(AppUtils.COLOR_PRIMARY_APP, PorterDuff.Mode.SRC_IN);
            Glide.with(mContext).load(Icons.loadMimeIcon(item.getPath(), false)).into(holder.ivIcon);
        }
        holder.tvLabel.setText(item.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap within Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS of the last accepted tap
                // on any row is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // position is the value captured at bind time and is not read again on click.
                if (listener != null)
                    listener.onItemFavouriteClicked(position, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private OnFavouriteAdapterListener listener = null;

    public interface OnFavouriteAdapterListener {
        void onItemFavouriteClicked(int position, FileItem item);
    }

    public FavouriteAdapter setListener(OnFavouriteAdapterListener li) {
        this.listener = li;
        return this;
    }

    /**
     * Keeps the caller's list by reference and calls notifyDataSetChanged, so every visible row is
     * rebound from the new list.
     */
    public void setList(ArrayList<FileItem> favouriteItemsList) {
        this.mList = favouriteItemsList;
        notifyDataSetChanged();
    }
}
